package com.melsanor.core;

import java.io.Serializable;

/**
 * Oriented bounding box. Unlike the axis-aligned <code>PAN_CtlRange</code>, it supports
 * arbitrary transformations.
 */
public class PAN_CtlOrientedRange implements Serializable {
  /**
   * Corner indices use bit 0 for the positive side of axis 0 (Right), bit 1 for axis 1 (Top) and
   * bit 2 for axis 2 (Back), which is the encoding getCorner expects. For example, 5 is binary 101
   * and gives RightBottomBack.
   */
  public static final int LeftBottomFront = 0;
  public static final int RightBottomFront = 1;
  public static final int LeftTopFront = 2;
  public static final int RightTopFront = 3;
  public static final int LeftBottomBack = 4;
  public static final int RightBottomBack = 5;
  public static final int LeftTopBack = 6;
  public static final int RightTopBack = 7;

  /**
   * Center of the bounding box in world coordinates.
   */
  protected PAN_CtlPoint m_Center = new PAN_CtlPoint();

  /**
   * Unit vectors that point in the directions of the local box axes.
   */
  protected PAN_CtlPoint[] m_Axis = new PAN_CtlPoint[] {
    new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()
  };

  /**
   * Half-width of the bounding box in the 3D. The value are in the order or X, Y and Z
   * respectively. If the box has m_Extents[i] is negative, it mean the box is cleared
   * and empty.
   */
  protected double[] m_Extents = new double[3];


  /**
   * A new box starts cleared, with zero axes and all extents at -1. Call setRange or use another
   * constructor before running any geometry on it.
   */
  public PAN_CtlOrientedRange() {
    clear();
  }


  /**
   * Constructor from a center, three axis directions and the half-widths along them.
   *
   * @param center   center of the box.
   * @param axis0    direction of the first local axis.
   * @param axis1    direction of the second local axis.
   * @param axis2    direction of the third local axis.
   * @param extents  half-widths along the three axes, stored in x, y and z.
   */
  public PAN_CtlOrientedRange(PAN_CtlPoint center, PAN_CtlPoint axis0, PAN_CtlPoint axis1,
                              PAN_CtlPoint axis2, PAN_CtlPoint extents) {
    // The values are copied into points this box already owns, so later changes to the arguments
    // do not affect it. The axes are stored as given; the intersection tests assume they are unit
    // length and mutually orthogonal.
    m_Center.setPoint(center);
    m_Axis[0].setPoint(axis0);
    m_Axis[1].setPoint(axis1);
    m_Axis[2].setPoint(axis2);
    m_Extents[0] = extents.x;
    m_Extents[1] = extents.y;
    m_Extents[2] = extents.z;
  }


  /**
   * Constructor from aligned-box.
   *
   * @param box  input aligned-box, used to initialize the this object internal.
   */
  public PAN_CtlOrientedRange(PAN_CtlRange box) {
    setRange(box);
  }


  /**
   * Constructor from another oriented range.
   */
  public PAN_CtlOrientedRange(PAN_CtlOrientedRange range) {
    setRange(range);
  }


  /**
   * Clone properties of the other oriented range.
   */
  public void setRange(PAN_CtlOrientedRange range) {
    m_Center.setPoint(range.m_Center);
    m_Axis[0].setPoint(range.m_Axis[0]);
    m_Axis[1].setPoint(range.m_Axis[1]);
    m_Axis[2].setPoint(range.m_Axis[2]);
    m_Extents[0] = range.m_Extents[0];
    m_Extents[1] = range.m_Extents[1];
    m_Extents[2] = range.m_Extents[2];
  }


  /**
   * Set properties of the range from an aligned-box.
   *
   * @param box  input aligned-box, used to set the oriented range.
   */
  public void setRange(PAN_CtlRange box) {
    // An aligned box maps onto the world axes. A width of 4 gives a half-width extent of 2.
    m_Center.setPoint(box.center());
    m_Axis[0].setPoint(1.0, 0.0, 0.0);
    m_Axis[1].setPoint(0.0, 1.0, 0.0);
    m_Axis[2].setPoint(0.0, 0.0, 1.0);
    m_Extents[0] = box.width() / 2.0;
    m_Extents[1] = box.height() / 2.0;
    m_Extents[2] = box.depth() / 2.0;
  }


  /**
   * Equality check of two orientated range.
   *
   * @return Whether the input object equals to the object itself.
   */
  @Override
  public boolean equals(Object object) {
    if (object == null) {
      return false;
    }

    if (!(object instanceof PAN_CtlOrientedRange)) {
      return false;
    }

    // Comparison is exact field by field with no tolerance. Two boxes that differ only by rounding
    // are therefore unequal.
    return equals((PAN_CtlOrientedRange)object);
  }
  public boolean equals(PAN_CtlOrientedRange range) {
    return ((m_Extents[0] == range.m_Extents[0]) &&
            (m_Extents[1] == range.m_Extents[1]) &&
            (m_Extents[2] == range.m_Extents[2]) &&

            m_Axis[0].equals(range.m_Axis[0]) &&
            m_Axis[1].equals(range.m_Axis[1]) &&
            m_Axis[2].equals(range.m_Axis[2]) &&

            m_Center.equals(range.m_Center));
  }


  /**
   * Test whether this oriented range intersects another object or not.
   *
   * @param range  input parameter that define the input oriented range
   */
  public boolean intersects(PAN_CtlOrientedRange range) {
    // Considering two boxes A and B, we have to test 15 potential separating
    // axis.  These axes are:
    //   A0, A1, A2, B0, B1, B2, A0xB0, A0xB1, A0xB2, A1xB0, A1xB1,
    //   A1xB2, A2xB0, A2xB1, A2xB2.

    double[][] rot = new double[3][3];
    // rot[i][j] is the cosine between axis i of this box and axis j of the other. absRot holds the
    // absolute values, because a projected radius cannot depend on an axis' sign.
    double[][] absRot = new double[3][3];
    double[] tDot = new double[3];

    double[] extA = m_Extents;
    double[] extB = range.m_Extents;
    PAN_CtlPoint[] axisA = m_Axis;
    PAN_CtlPoint[] axisB = range.m_Axis;

    // diff is the vector from this box's center to the other box's center. tDot holds its
    // components in this box's frame.
    PAN_CtlPoint diff = new PAN_CtlPoint(range.m_Center);
    diff.add(m_Center, -1.0);

    // Test axes A0, A1, and A2.
    for (int i = 0; i < 3; i++) {
      // The dot products between A[i] and each axis of B.
      rot[i][0] = axisA[i].dot(axisB[0]);
      absRot[i][0] = Math.abs(rot[i][0]);
      rot[i][1] = axisA[i].dot(axisB[1]);
      absRot[i][1] = Math.abs(rot[i][1]);
      rot[i][2] = axisA[i].dot(axisB[2]);
      absRot[i][2] = Math.abs(rot[i][2]);

      tDot[i] = axisA[i].dot(diff);

      double t = Math.abs(tDot[i]);
      // Projected half-length of both boxes on axis A[i]: this box contributes extA[i] directly,
      // and the other box adds each of its extents scaled by |cos|. The boxes are disjoint on this
      // axis when the center distance exceeds that sum.
      double radius = extA[i] + ((extB[0] * absRot[i][0]) +
                                 (extB[1] * absRot[i][1]) +
                                 (extB[2] * absRot[i][2]));

      // The 1e-06 tolerance makes boxes that merely touch, or miss by rounding noise, count as
      // intersecting. The same margin is used on every axis.
      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axes B0, B1, and B2.
    for (int j = 0; j < 3; j++) {
      double t = Math.abs(axisB[j].dot(diff));
      double radius = ((extA[0] * absRot[0][j]) +
                       (extA[1] * absRot[1][j]) +
                       (extA[2] * absRot[2][j])) + extB[j];

      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A0xB0.
    {
      // For the cross axis A0xB0, the center distance reduces to a combination of tDot and rot, so
      // no cross product is computed. This relies on orthonormal axes. The remaining eight blocks
      // follow the same pattern with permuted indices.
      double t = Math.abs((rot[1][0] * tDot[2]) - (rot[2][0] * tDot[1]));
      double radius = ((extA[1] * absRot[2][0]) + (extA[2] * absRot[1][0])) +
                    ((extB[1] * absRot[0][2]) + (extB[2] * absRot[0][1]));
      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A0xB1.
    {
      double t = Math.abs((rot[1][1] * tDot[2]) - (rot[2][1] * tDot[1]));
      double radius = ((extA[1] * absRot[2][1]) + (extA[2] * absRot[1][1])) +
                    ((extB[0] * absRot[0][2]) + (extB[2] * absRot[0][0]));
      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A0xB2.
    {
      double t = Math.abs((rot[1][2] * tDot[2]) - (rot[2][2] * tDot[1]));
      double radius = ((extA[1] * absRot[2][2]) + (extA[2] * absRot[1][2])) +
                    ((extB[0] * absRot[0][1]) + (extB[1] * absRot[0][0]));
      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A1xB0.
    {
      double t = Math.abs((rot[2][0] * tDot[0]) - (rot[0][0] * tDot[2]));
      double radius = ((extA[0] * absRot[2][0]) + (extA[2] * absRot[0][0])) +
                    ((extB[1] * absRot[1][2]) + (extB[2] * absRot[1][1]));

      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A1xB1.
    {
      double t = Math.abs((rot[2][1] * tDot[0]) - (rot[0][1] * tDot[2]));
      double radius = ((extA[0] * absRot[2][1]) + (extA[2] * absRot[0][1])) +
                    ((extB[0] * absRot[1][2]) + (extB[2] * absRot[1][0]));

      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A1xB2.
    {
      double t = Math.abs((rot[2][2] * tDot[0]) - (rot[0][2] * tDot[2]));
      double radius = ((extA[0] * absRot[2][2]) + (extA[2] * absRot[0][2])) +
                    ((extB[0] * absRot[1][1]) + (extB[1] * absRot[1][0]));

      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A2xB0.
    {
      double t = Math.abs((rot[0][0] * tDot[1]) - (rot[1][0] * tDot[0]));
      double radius = ((extA[0] * absRot[1][0]) + (extA[1] * absRot[0][0])) +
                    ((extB[1] * absRot[2][2]) + (extB[2] * absRot[2][1]));

      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A2xB1.
    {
      double t = Math.abs((rot[0][1] * tDot[1]) - (rot[1][1] * tDot[0]));
      double radius = ((extA[0] * absRot[1][1]) + (extA[1] * absRot[0][1])) +
                    ((extB[0] * absRot[2][2]) + (extB[2] * absRot[2][0]));

      if (t > radius + 1e-06) {
        return false;
      }
    }

    // Test axis A2xB2.
    {
      double t = Math.abs((rot[0][2] * tDot[1]) - (rot[1][2] * tDot[0]));
      double radius = ((extA[0] * absRot[1][2]) + (extA[1] * absRot[0][2])) +
                    ((extB[0] * absRot[2][1]) + (extB[1] * absRot[2][0]));

      if (t > radius + 1e-06) {
        return false;
      }
    }

    // No separating axis was found among the fifteen candidates, so the boxes overlap.
    return true;
  }


  /**
   * Test whether this oriented range intersects a triangle or not.
   *
   * @param origin    first vertex of the triangle
   * @param vertex1   second vertex of the triangle
   * @param vertex2   third vertex of the triangle
   */
  public boolean intersects(PAN_CtlPoint origin,
                            PAN_CtlPoint vertex1,
                            PAN_CtlPoint vertex2) {
    PAN_CtlPoint[] edge = new PAN_CtlPoint[] {
      new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()
    };
    PAN_CtlPoint triangleNormal = new PAN_CtlPoint();

    // edge[0] = v1 - origin, edge[1] = v2 - origin, and edge[2] = v2 - v1. The normal e0 x e1 is
    // not normalised, so all projections on it are scaled by its length, which is twice the
    // triangle area. A degenerate triangle gives a zero normal, and the first test then always
    // passes.
    edge[0].setPoint(new PAN_CtlPoint(vertex1).add(origin, -1.0));
    edge[1].setPoint(new PAN_CtlPoint(vertex2).add(origin, -1.0));
    edge[2].setPoint(new PAN_CtlPoint(edge[1]).add(edge[0], -1.0));
    triangleNormal.setPoint(edge[0].cross(edge[1]));

    // diff is the triangle origin relative to the box center. Every projection below is measured
    // from the box center.
    PAN_CtlPoint diff = new PAN_CtlPoint(origin);
    diff.add(m_Center, -1.0);

    double[] extent = m_Extents;
    PAN_CtlPoint[] axis = m_Axis;

    // Projections of the triangle normal onto the box axes
    double[] tNormal = new double[3];

    // Test the triangle normal (overlap test of the projection spans of
    // triangle and box onto the triangle normal)
    {
      double newPlaneDist = triangleNormal.dot(diff);
      tNormal[0] = axis[0].dot(triangleNormal);
      tNormal[1] = axis[1].dot(triangleNormal);
      tNormal[2] = axis[2].dot(triangleNormal);
      double obbRadius = (extent[0] * Math.abs(tNormal[0])) +
                         (extent[1] * Math.abs(tNormal[1])) +
                         (extent[2] * Math.abs(tNormal[2]));

      // Both sides of the comparison are scaled by the same normal length, so the test holds
      // without normalising.
      if (Math.abs(newPlaneDist) > obbRadius + 1e-06) {
        return false;
      }
    }

    // Test the box axes and the cross products of box axes and triangle
    // edges. (obbCenter, obbRadius) is the interval of the OBB.
    {
      double[][] pDot = new double[3][3];

      for (int i = 0; i < 3; i++) {
        double obbCenter = axis[i].dot(diff);

        pDot[i][0] = axis[i].dot(edge[0]);
        pDot[i][1] = axis[i].dot(edge[1]);

        // On box axis i, the three vertices project to obbCenter, obbCenter + a.e0 and obbCenter +
        // a.e1. Despite the names, maxVal and minVal are not ordered, which is why min and max are
        // taken over all three.
        double maxVal = obbCenter + pDot[i][0];
        double minVal = obbCenter + pDot[i][1];
        double obbRadius = extent[i];

        if (Math.min(obbCenter, Math.min(maxVal, minVal)) >
            obbRadius + 1e-06) {
          return false;
        }

        if (Math.max(obbCenter, Math.max(maxVal, minVal)) +
            1e-06 < -obbRadius) {
          return false;
        }
      }

      pDot[0][2] = axis[0].dot(edge[2]);
      pDot[1][2] = axis[1].dot(edge[2]);
      pDot[2][2] = axis[2].dot(edge[2]);

      for (int i = 0; i < 3; i++) {
        double obbCenter = axis[0].cross(edge[i]).dot(diff);
        // On the axis a x e, two vertices project to the same value. The third differs by (a x
        // e0).e1 = a.n for e0, and by -a.n for e1 and e2. This is why tNormal is reused instead of
        // projecting a vertex again.
        double normalOffset = (i == 0) ? tNormal[0] : -tNormal[0];
        double maxVal = obbCenter + normalOffset;

        // The box radius on A0 x e is e1|A2.e| + e2|A1.e|, because |(A0 x e).A1| = |A2.e| for a
        // right-handed orthonormal frame. The next two loops permute this for A1 and A2.
        double obbRadius = extent[1] * Math.abs(pDot[2][i]) +
                           extent[2] * Math.abs(pDot[1][i]);

        if (Math.min(obbCenter, maxVal) > obbRadius + 1e-06) {
          return false;
        }

        if (Math.max(obbCenter, maxVal) + 1e-06 < -obbRadius) {
          return false;
        }
      }

      for (int i = 0; i < 3; i++) {
        double obbCenter = axis[1].cross(edge[i]).dot(diff);
        double normalOffset = (i == 0) ? tNormal[1] : -tNormal[1];
        double maxVal = obbCenter + normalOffset;

        double obbRadius = extent[0] * Math.abs(pDot[2][i]) +
                           extent[2] * Math.abs(pDot[0][i]);

        if (Math.min(obbCenter, maxVal) > obbRadius + 1e-06) {
          return false;
        }

        if (Math.max(obbCenter, maxVal) + 1e-06 < -obbRadius) {
          return false;
        }
      }

      for (int i = 0; i < 3; i++) {
        double obbCenter = axis[2].cross(edge[i]).dot(diff);
        double normalOffset = (i == 0) ? tNormal[2] : -tNormal[2];
        double maxVal = obbCenter + normalOffset;

        double obbRadius = extent[0] * Math.abs(pDot[1][i]) +
                           extent[1] * Math.abs(pDot[0][i]);

        if (Math.min(obbCenter, maxVal) > obbRadius + 1e-06) {
          return false;
        }

        if (Math.max(obbCenter, maxVal) + 1e-06 < -obbRadius) {
          return false;
        }
      }
    }

    return true;
  }


  /**
   * Test whether this oriented range intersects a triangle or not.
   *
   * @param origin    one vertex of the triangle
   * @param vertex1   one vertex of the triangle
   * @param vertex2   one vertex of the triangle
   */
  public boolean intersects(PAN_CtlPoint origin,
                            PAN_CtlPoint vertex1,
                            PAN_CtlPoint vertex2,
                            boolean omit) {
    // This variant works in a frame where the box center is at the world origin and its axes are
    // the world axes. It reads only m_Extents and never uses m_Center, m_Axis or the omit flag.
    // Unlike the other overload, its comparisons have no 1e-06 margin, so touching at exactly the
    // boundary still counts as intersecting, but rounding noise does not.
    double[][] edge = new double[3][3];
    double[] triangleNormal = new double[3];

    edge[0][0] = vertex1.x - origin.x;
    edge[0][1] = vertex1.y - origin.y;
    edge[0][2] = vertex1.z - origin.z;
    edge[1][0] = vertex2.x - origin.x;
    edge[1][1] = vertex2.y - origin.y;
    edge[1][2] = vertex2.z - origin.z;
    edge[2][0] = edge[1][0] - edge[0][0];
    edge[2][1] = edge[1][1] - edge[0][1];
    edge[2][2] = edge[1][2] - edge[0][2];

    triangleNormal[0] = edge[0][1] * edge[1][2] - edge[0][2] * edge[1][1];
    triangleNormal[1] = edge[0][2] * edge[1][0] - edge[0][0] * edge[1][2];
    triangleNormal[2] = edge[0][0] * edge[1][1] - edge[0][1] * edge[1][0];

    // With the box at the origin, the triangle origin itself is the offset from the box center.
    double[] diff = new double[] { origin.x, origin.y, origin.z };
    double[] extent = m_Extents;

    // Test the triangle normal (overlap test of the projection spans of
    // triangle and box onto the triangle normal)
    {
      double newPlaneDist = triangleNormal[0] * diff[0] +
                            triangleNormal[1] * diff[1] +
                            triangleNormal[2] * diff[2];

      double obbRadius = (extent[0] * Math.abs(triangleNormal[0])) +
                         (extent[1] * Math.abs(triangleNormal[1])) +
                         (extent[2] * Math.abs(triangleNormal[2]));

      if (Math.abs(newPlaneDist) > obbRadius) {
        return false;
      }
    }

    // Test the box axes and the cross products of box axes and triangle
    // edges. (obbCenter, obbRadius) is the interval of the OBB.
    {
      double[][] pDot = new double[3][3];

      for (int i = 0; i < 3; i++) {
        double obbCenter = diff[i];
        double maxVal = diff[i] + edge[0][i];
        double minVal = diff[i] + edge[1][i];
        double obbRadius = extent[i];

        if (Math.min(obbCenter, Math.min(maxVal, minVal)) > obbRadius) {
          return false;
        }

        if (Math.max(obbCenter, Math.max(maxVal, minVal)) < -obbRadius) {
          return false;
        }
      }

      for (int i = 0; i < 3; i++) {
        // This is the component (axis_x x e_i).origin written out for the world x axis. pDot
        // caches |e_i| components for reuse by the next two loops, so the loop order must be kept.
        double obbCenter = -(edge[i][2] * diff[1]) +
                           (edge[i][1] * diff[2]);
        double tNormal = (i == 0) ? triangleNormal[0] :
                         -triangleNormal[0];
        double maxVal = obbCenter + tNormal;

        pDot[2][i] = Math.abs(edge[i][2]);
        pDot[1][i] = Math.abs(edge[i][1]);
        double obbRadius = extent[1] * pDot[2][i] +
                           extent[2] * pDot[1][i];

        if (Math.min(obbCenter, maxVal) > obbRadius) {
          return false;
        }
        else if (Math.max(obbCenter, maxVal) < -obbRadius) {
          return false;
        }
      }

      for (int i = 0; i < 3; i++) {
        double obbCenter = (edge[i][2] * diff[0]) -
                           (edge[i][0] * diff[2]);
        double tNormal = (i == 0) ? triangleNormal[1] :
                         -triangleNormal[1];
        double maxVal = obbCenter + tNormal;

        pDot[0][i] = Math.abs(edge[i][0]);

        double obbRadius = extent[0] * pDot[2][i] +
                           extent[2] * pDot[0][i];

        if (Math.min(obbCenter, maxVal) > obbRadius) {
          return false;
        }
        else if (Math.max(obbCenter, maxVal) < -obbRadius) {
          return false;
        }
      }

      for (int i = 0; i < 3; i++) {
        double obbCenter = -(edge[i][1] * diff[0]) +
                           (edge[i][0] * diff[1]);
        double tNormal = (i == 0) ? triangleNormal[2] :
                         -triangleNormal[2];
        double maxVal = obbCenter + tNormal;

        double obbRadius = extent[0] * pDot[1][i] +
                           extent[1] * pDot[0][i];

        if (Math.min(obbCenter, maxVal) > obbRadius) {
          return false;
        }
        else if (Math.max(obbCenter, maxVal) < -obbRadius) {
          return false;
        }
      }
    }

    return true;
  }


  /**
   * Clear the oriented range. This operation make the status of the oriented range
   * is an empty box. The deterministic data of this empty box are as the following:
   * position 0,0,0, zero axes, and all extents -1.
   */
  public void clear() {
    // Any negative extent marks the box as cleared. The zero axes mean that transform on a cleared
    // box divides by a zero norm and produces non-finite values.
    m_Center.setPoint(0.0, 0.0, 0.0);
    m_Axis[0].setPoint(0.0, 0.0, 0.0);
    m_Axis[1].setPoint(0.0, 0.0, 0.0);
    m_Axis[2].setPoint(0.0, 0.0, 0.0);
    m_Extents[0] = m_Extents[1] = m_Extents[2] = -1.0;
  }


  /**
   * Check the oriented range whether it is cleared or not.
   *
   * @return Return whether the oriented range is cleared or not.
   */
  public boolean isCleared() {
    // One negative extent is enough, so expandAdd with a negative size or setExtent with a
    // negative length also clears the box.
    return m_Extents[0] < 0.0 || m_Extents[1] < 0.0 || m_Extents[2] < 0.0;
  }


  /**
   * Apply a transformation to the oriented range. You should care about the shearing and scaling.
   * The more shear and scale applied towards to the oriented range, is is more un-accurate for the
   * oriented range.
   *
   * @param matrix  Transformation matrix applied to the oriented range. It may contains any scale,
   *                shear and even perspective. For these case, we hope the use remember that the
   *                oriented range maybe not as you expected.
   */
  public void transform(HMatrix matrix) {
    // Each axis is transformed as a direction and then renormalised. Its length change is moved
    // into the extent: an axis scaled to length 2 doubles that extent. Under shear the axes can
    // stop being orthogonal, and the intersection tests assume they are orthogonal.
    m_Center = matrix.transform(m_Center, m_Center);
    for (int i = 0; i < 3; i++) {
      m_Axis[i] = matrix.transformRelative(m_Axis[i], m_Axis[i]);
      double sqr = m_Axis[i].norm();
      m_Axis[i].scale(1.0 / sqr);
      m_Extents[i] *= sqr;
    }
  }


  /**
   * Get the principal local box axis. The principal axis is the axis of the local box with the
   * largest extent.
   *
   * @return Return index of the principal axis (it may be 0, 1 or 2).
   */
  public int getPrincipalAxis() {
    // When extents are tied, the later index wins. Three equal extents return 2.
    return (m_Extents[1] > m_Extents[0]) ?
           ((m_Extents[1] > m_Extents[2]) ? 1 : 2) :
           ((m_Extents[0] > m_Extents[2]) ? 0 : 2);
  }


  /**
   * Get the a axis direction of the box in world coordinate.
   *
   * @param axis     Index of the axis to be get (the index can be 0, 1 or 2).
   * @param result   Pre-allocated result point.
   */
  public PAN_CtlPoint getAxis(int axis, PAN_CtlPoint result) {
    if (result == null) {
      // A null result allocates a new point. Otherwise the caller's point is overwritten and
      // returned. An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
      result = new PAN_CtlPoint(m_Axis[axis]);
    }
    else {
      result.setPoint(m_Axis[axis]);
    }
    return result;
  }


  /**
   * Get the a edge length of the box.
   *
   * @param axis   Index of the axis to be get (it can be 0, 1 or 2).
   */
  public double getExtent(int axis) {
    // The stored value is the half-width, so this returns the full edge length. A cleared box
    // gives -2.
    return m_Extents[axis] * 2.0;
  }


  /**
   * Set the new edge length of the box.
   *
   * @param axis           Index of the axis to be update (it can be 0, 1 or 2).
   * @param extentLength   New full edge length along the axis.
   */
  public void setExtent(int axis, double extentLength) {
    m_Extents[axis] = extentLength / 2.0;
  }


  /**
   * Set the new edge length of the box.
   *
   * @param extent0  New extent long first axis.
   * @param extent1  New extent long second axis.
   * @param extent2  New extent long third axis.
   */
  public void setExtents(double extent0, double extent1, double extent2) {
    m_Extents[0] = extent0 / 2.0;
    m_Extents[1] = extent1 / 2.0;
    m_Extents[2] = extent2 / 2.0;
  }


  /**
   * Get the center point in the world coordinate.
   *
   * @param result  Pre-allocated point for store the result,
   */
  public final PAN_CtlPoint getCenter(PAN_CtlPoint result) {
    if (result == null) {
      result = new PAN_CtlPoint(m_Center);
    }
    else {
      result.setPoint(m_Center);
    }

    return result;
  }


  /**
   * Set the center point of the box center in the world coordinate.
   *
   * @param center  the center point of the box in the world coordinate.
   */
  public final void setCenter(PAN_CtlPoint center) {
    if (center != null) {
      m_Center.setPoint(center);
    }
  }


  /**
   * Get the square distance from the center to the bounding-box box.
   *
   * @return Return radius of the bounding sphere in squared format.
   */
  public double getSqrRadius() {
    // This is the squared distance from the center to any corner, which is the squared radius of
    // the enclosing sphere.
    return (m_Extents[0] * m_Extents[0]) +
           (m_Extents[1] * m_Extents[1]) +
           (m_Extents[2] * m_Extents[2]);
  }


  /**
   * Get 3D box volume.
   *
   * @return Return the volume of the box. The value maybe less than zero
   */
  public double getVolume() {
    // Negative extents are not filtered out. A cleared box gives (-2)^3 = -8, and two negative
    // extents would give a positive volume.
    return (2.0 * m_Extents[0]) * (2.0 * m_Extents[1]) * (2.0 * m_Extents[2]);
  }


  /**
   * Get a corner of the box in world coordinates.
   *
   * @param cornerIndex  Corner index; bits 0, 1 and 2 select the positive side of each axis.
   * @param result       Pre-allocated result point, may be null.
   *
   * @return Return the corner point.
   */
  public PAN_CtlPoint getCorner(int cornerIndex, PAN_CtlPoint result) {
    if (result == null) {
      result = new PAN_CtlPoint(m_Center);
    }
    else {
      result.setPoint(m_Center);
    }

    // Each set bit selects +extent and each clear bit selects -extent along that axis.
    result.add(m_Axis[0], (cornerIndex & 0x1) != 0 ? m_Extents[0] : -m_Extents[0]);
    result.add(m_Axis[1], (cornerIndex & 0x2) != 0 ? m_Extents[1] : -m_Extents[1]);
    result.add(m_Axis[2], (cornerIndex & 0x4) != 0 ? m_Extents[2] : -m_Extents[2]);

    return result;
  }


  /**
   * Describe the box as a rectangle swept by a sphere: the rectangle spans the two largest
   * axes and the smallest half-width is returned.
   *
   * @param origin   Space for to store the origin information.
   * @param edge1    Space for the first edge information (vector) of the swept square.
   * @param edge2    Space for the second edge information (vector) of the swept square.
   *
   * @return Return the smallest half-width of the box.
   */
  public double computeRectangleSweptSphere(double[] origin,
                                            double[] edge1,
                                            double[] edge2) {
    // search for the smallest factor.
    int depth = (m_Extents[0] < m_Extents[1]) ?
                ((m_Extents[0] < m_Extents[2]) ? 0 : 2) :
                ((m_Extents[1] < m_Extents[2]) ? 1 : 2);


    // dim1 and dim2 are the two axes after depth in cyclic order. For a right-handed frame, edge1
    // x edge2 then points along the depth axis. Ties in the search above choose index 2.
    int dim1 = (depth + 1) % 3;
    int dim2 = (depth + 2) % 3;

    // The origin is the rectangle corner at minus both half-widths. The edges are the full edge
    // lengths, so origin + edge1 + edge2 is the opposite corner of the mid-plane rectangle.
    PAN_CtlPoint originPoint = new PAN_CtlPoint(m_Center);
    originPoint.add(m_Axis[dim1], -m_Extents[dim1]);
    originPoint.add(m_Axis[dim2], -m_Extents[dim2]);
    origin[0] = originPoint.x;
    origin[1] = originPoint.y;
    origin[2] = originPoint.z;

    edge1[0] = m_Axis[dim1].x * m_Extents[dim1] * 2.0;
    edge1[1] = m_Axis[dim1].y * m_Extents[dim1] * 2.0;
    edge1[2] = m_Axis[dim1].z * m_Extents[dim1] * 2.0;

    edge2[0] = m_Axis[dim2].x * m_Extents[dim2] * 2.0;
    edge2[1] = m_Axis[dim2].y * m_Extents[dim2] * 2.0;
    edge2[2] = m_Axis[dim2].z * m_Extents[dim2] * 2.0;

    return m_Extents[depth];
  }


  /**
   * Get the square distance from the other one. The result is never negative.
   *
   * @param range   The other range used to be measured there distance.
   */
  public double distanceSqr(PAN_CtlOrientedRange range) {
    double factor0 = computeRectangleSweptSphere(new double[3], new double[3], new double[3]);
    double factor1 = range.computeRectangleSweptSphere(new double[3], new double[3], new double[3]);

    PAN_CtlPoint centerDiff = new PAN_CtlPoint(range.m_Center);
    centerDiff.add(m_Center, -1.0);
    double dist =  centerDiff.norm() - (factor0 + factor1);
    dist = Math.max(dist, 0.0);

    // return the square distance
    return dist * dist;
  }


  /**
   * Expand the size of the oriented range.
   *
   * @param sizeData   Length value added (in positive direction) to each edge of the box on each
   *                   local axis direction.
   */
  public void expandAdd(double sizeData) {
    // The value is added to every half-width, so each full edge grows by twice sizeData.
    for (int i = 0; i < 3; i++) {
      m_Extents[i] += sizeData;
    }
  }


  /**
   * Get aligned box for the current oriented range.
   *
   * @param result    PAN_CtlRange out of this function. It can be null. Otherwise, it
   *                  stores the result.
   * @param fastMode  Whether the using the fast to get the transformed range (a box
   *                  around the bounding sphere, covering the whole object loosely).
   */
  public PAN_CtlRange getBoundingBox(PAN_CtlRange result,
                                         boolean fastMode) {
    if (result == null) {
      result = new PAN_CtlRange();
    }

    // Absolute values let a cleared box still produce a finite range around its center.
    double extent0 = Math.abs(m_Extents[0]);
    double extent1 = Math.abs(m_Extents[1]);
    double extent2 = Math.abs(m_Extents[2]);

    if (fastMode) {
      // use bounding sphere method, this return a unaccurate result.
      double radius = Math.sqrt((extent0 * extent0) + (extent1 * extent1) + (extent2 * extent2));
      result.min.x = m_Center.x - radius;
      result.max.x = m_Center.x + radius;
      result.min.y = m_Center.y - radius;
      result.max.y = m_Center.y + radius;
      result.min.z = m_Center.z - radius;
      result.max.z = m_Center.z + radius;
    }
    else {
      // This branch uses the extents along world axes and does not read m_Axis.
      result.min.x = m_Center.x - extent0;
      result.max.x = m_Center.x + extent0;
      result.min.y = m_Center.y - extent1;
      result.max.y = m_Center.y + extent1;
      result.min.z = m_Center.z - extent2;
      result.max.z = m_Center.z + extent2;
    }
    return result;
  }


  /**
   * Align the oriented box with a new coordinate system. Note that: It don't
   * make any sense for the scaling, shear or other non-rotational transformation.
   *
   * @param system  input coordinate system.
   */
  public void alignWith(CoordinateSystem system) {
    // A cleared box is left unchanged, because its extents have no meaning to refit.
    if (isCleared()) {
      return;
    }

    // pick up the transformation
    HMatrix matrixT = system.getMatrixData(null).removeTranslation();
    // Only the rotational part of the system is kept. Its inverse maps world directions into the
    // system's frame.
    HMatrix matrixI = matrixT.invert();

    // keep the original center
    PAN_CtlPoint center = getCenter(null);
    matrixI.transform(center, center);

    // calculate the dimension
    PAN_CtlPoint p0 = new PAN_CtlPoint();
    // pt starts at zero, so the new extents are never negative. They become the largest coordinate
    // of any corner among the eight.
    PAN_CtlPoint pt = new PAN_CtlPoint();
    for (int i = 0; i < 8; i++) {
      // transform the corners relative to the centre
      p0 = matrixI.transform(getCorner(i, p0), p0).offset(center);

      // get the maximum value.
      pt.x = Math.max(p0.x, pt.x);
      pt.y = Math.max(p0.y, pt.y);
      pt.z = Math.max(p0.z, pt.z);
    }

    // these are the dimension
    m_Extents[0] = pt.x;
    m_Extents[1] = pt.y;
    m_Extents[2] = pt.z;

    // Retrieve the Axis
    m_Axis[0].setPoint(matrixT.getElement(0, 0),
                       matrixT.getElement(1, 0),
                       matrixT.getElement(2, 0));
    m_Axis[1].setPoint(matrixT.getElement(0, 1),
                       matrixT.getElement(1, 1),
                       matrixT.getElement(2, 1));
    m_Axis[2].setPoint(matrixT.getElement(0, 2),
                       matrixT.getElement(1, 2),
                       matrixT.getElement(2, 2));
  }
}
