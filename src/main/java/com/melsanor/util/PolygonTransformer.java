/*
 * Maps each source point through a Transform into a target polygon, creating the target when it is
 * null, and returns the target; a null transform or source yields null.
 */
package com.melsanor.util;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.Transform;

public class PolygonTransformer
{

  public PolygonTransformer()
  {
  }

  public static final PAN_CtlPolygon transformPolygon(Transform transform, PAN_CtlPolygon ctlpolygon, PAN_CtlPolygon ctlpolygon1)
  {
    if(transform == null || ctlpolygon == null)
      return null;
    if(ctlpolygon1 == null)
      ctlpolygon1 = new PAN_CtlPolygon(ctlpolygon.npoints);
    int i = ctlpolygon.npoints;
    ctlpolygon1.ensureCapacity(i);
    // Bounds are cleared because the points are about to change.
    ctlpolygon1.bounds = null;
    // Each target point is handed to transform as its destination, and whatever it returns is
    // stored back.
    for(int j = 0; j < i; j++)
      ctlpolygon1.points[j] = transform.transform(ctlpolygon.points[j], ctlpolygon1.points[j]);

    ctlpolygon1.npoints = i;
    return ctlpolygon1;
  }
}
