/*
 * Accepts a scene entity when its bounding box lies inside an axis-aligned box set by two corner
 * points. The constructor sorts the corners into min and max, ok() gets the entity's box from
 * Vue3DUtil, and isWithinRange tests it axis by axis, needing all three axes or any one to pass.
 */
package com.melsanor.smaction.search;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;

public class BoundingBoxFilter
    implements SearchFilter
{
  protected PAN_CtlPoint minCorner = new PAN_CtlPoint();
  protected PAN_CtlPoint maxCorner = new PAN_CtlPoint();
  boolean matchAllAxes = true;

  /**
   * Corners may come in any order: p1 (5,0,0) and p2 (1,3,0) give min (1,0,0) and max (5,3,0).
   */
  public BoundingBoxFilter(PAN_CtlPoint p1, PAN_CtlPoint p2, boolean matchAllAxes)
  {
    this.minCorner.x = Math.min(p1.x, p2.x);
    this.minCorner.y = Math.min(p1.y, p2.y);
    this.minCorner.z = Math.min(p1.z, p2.z);
    this.maxCorner.x = Math.max(p1.x, p2.x);
    this.maxCorner.y = Math.max(p1.y, p2.y);
    this.maxCorner.z = Math.max(p1.z, p2.z);
    this.matchAllAxes = matchAllAxes;
  }

  public boolean ok(VueEntity entity)
  {
    PAN_CtlRange box = Vue3DUtil.getBoundingBox(new VueEntity[] { entity });
    // An entity with no box, or an invalid one, is rejected.
    if ((box == null) || (!box.isValidRange()))
      return false;
    if (this.matchAllAxes) {
      return (isWithinRange(this.minCorner.x, box.getMinX(), box.getMaxX(), this.maxCorner.x)) && (isWithinRange(this.minCorner.y, box.getMinY(), box.getMaxY(), this.maxCorner.y)) && (isWithinRange(this.minCorner.z, box.getMinZ(), box.getMaxZ(), this.maxCorner.z));
    }

    return (isWithinRange(this.minCorner.x, box.getMinX(), box.getMaxX(), this.maxCorner.x)) || (isWithinRange(this.minCorner.y, box.getMinY(), box.getMaxY(), this.maxCorner.y)) || (isWithinRange(this.minCorner.z, box.getMinZ(), box.getMaxZ(), this.maxCorner.z));
  }

  /**
   * Passes when v1 <= v2 and v3 <= v4, or when either end matches within 1e-12; with limits 0..10,
   * a box 2..8 passes and 2..12 fails.
   */
  public static boolean isWithinRange(double v1, double v2, double v3, double v4)
  {
    if ((v1 <= v2) && (v3 <= v4)) {
      return true;
    }
    if (Math.abs(v1 - v2) <= 1.0E-012D) {
      return true;
    }
    if (Math.abs(v4 - v3) <= 1.0E-012D) {
      return true;
    }
    return false;
  }
}
