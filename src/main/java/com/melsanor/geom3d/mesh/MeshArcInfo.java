/*
 * Holds one arc's center, major and minor axes, start and end angles and ratio, fixed at
 * construction, and serves them through VueArcInfo. Each point getter copies the stored value into
 * the caller's point when one is given, or into a new point when it is null, so callers never
 * receive the internal objects.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueArcInfo;

/**
 * Arc description attached to a mesh entity.
 */
class MeshArcInfo implements VueArcInfo
{
  /* ===================== Instance Members ==================== */

  private int index;
  /**
   * Stored as given by the constructor; the getters only copy from these, they never hand them
   * out.
   */
  private PAN_CtlPoint center;
  private PAN_CtlPoint majorAxis;
  private PAN_CtlPoint minorAxis;
  private double startAngle;
  private double endAngle;
  private double ratio;

  /* ====================== Constructors ======================= */

  /**
   * Class constructor
   */
  public MeshArcInfo(int index, PAN_CtlPoint c, PAN_CtlPoint a, PAN_CtlPoint b, double s, double e, double r)
  {
    this.index = index;
    center = c;
    majorAxis = a;
    minorAxis = b;
    startAngle = s;
    endAngle = e;
    ratio = r;
  }

  /* ====================== Methods ============================= */

  public int getIndex() { return index; }

  @Override
  public PAN_CtlPoint getCenter(PAN_CtlPoint center)
  {
    if (center == null)
      center = new PAN_CtlPoint(this.center);
    else
      center.setPoint(this.center);
    return center;
  }

  @Override
  public PAN_CtlPoint getMajorAxis(PAN_CtlPoint center)
  {
    if (center == null)
      center = new PAN_CtlPoint(majorAxis);
    else
      center.setPoint(majorAxis);
    return center;
  }

  @Override
  public PAN_CtlPoint getMinorAxis(PAN_CtlPoint center)
  {
    if (center == null)
      center = new PAN_CtlPoint(minorAxis);
    else
      center.setPoint(minorAxis);
    return center;
  }

  @Override
  public PAN_CtlPoint getNormal(PAN_CtlPoint center)
  {
    // The normal is the cross product major × minor, with the result placed according to
    // PAN_CtlPoint.cross and the caller's point.
    return majorAxis.cross(minorAxis, center);
  }

  @Override
  public double getStartAngle() { return startAngle; }

  @Override
  public double getEndAngle() { return endAngle; }

  @Override
  public double getRatio() { return ratio; }
}
