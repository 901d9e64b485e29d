/*
 * Declares a geometry entity holding indexed solids that can be counted, iterated, transformed by
 * index and cut by a plane into a GeomSurface.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;

/**
 * <p>Title: PAN interface GeomSolid</p>
 */
public interface GeomSolid extends GeometryEntity {
  int getSolidCount();
  com.melsanor.util.IntIterator getSolidIterator();
  void transformSolid(int index, PAN_CtlPoint total, PAN_CtlPoint pnt);
  GeomSurface getSurfaceForPlane(PAN_CtlPlane plane, Tesselator tess);
}
