package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RoundRectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Caches java.awt.geom shapes.  This prevents
 * unnecessary object allocation in performance-critical areas.
 * 
 * Note: If the value returned by any of the get methods is stored outside of
 * this class, it should be copied, as the value will be overwritten the next
 * time it is requested from this class.  The value may however be passed into 
 * other methods of this class and modified.
 */
final class ShapeConverter {


  private Arc2D arc2D = null;
  private Line2D line2D = null;
  private GeneralPathImpl.PathBuilder path = null;
  private Rectangle2D rect2D = null;
  private RoundRectangle2D roundRect2D = null;
  private AffineTransform affineTransform = null;
  private Transform2D transform2D = null;
  private PAN_Arc panArc = null;
  private PAN_Line panLine = null;
  private PAN_Rectangle panRect = null;
  private PAN_CtlPolygon panPolygon = null;
  private PAN_CtlPoint tmpPoint1 = null;
  private PAN_CtlPoint tmpPoint2 = null;
  
  
  /**
   * A connecting line segment will be omitted from the polygon x,y pairs provided 
   * if it's length is shorter than this fractional value (in pixels).
   */
  private final static double TOLERANCE = 0.1;


  /**
   * @return a cached PAN_Arc.
   */
  final PAN_Arc getPanArc() {
    // Each getter lazily creates one instance per converter and hands the same object back every
    // time, so a second call overwrites what the first returned.
    if (panArc == null) {
      panArc = new PAN_Arc();
    }
    return panArc;
  }

  /**
   * @return a cached PAN_Line.
   */
  final PAN_Line getPanLine() {
    if (panLine == null) {
      panLine = new PAN_Line();
    }
    return panLine;
  }

  /**
   * Copy the given PAN_Line into a cached PAN_Line.
   * @param src PAN_Line to copy.
   * @return a cached PAN_Line that contains a copy of the given PAN_Line.
   */
  final PAN_Line copyToPanLine(PAN_Line src) {
    final PAN_Line tmp = getPanLine();
    tmp.setLine(src);
    return tmp;
  }

  /**
   * @return a cached PAN_Rectangle.
   */
  final PAN_Rectangle getPanRectangle() {
    if (panRect == null) {
      panRect = new PAN_Rectangle();
    }
    return panRect;
  }

  /**
   * Copy the given PAN_Rectangle into a cached PAN_Rectangle.
   * @param src PAN_Rectangle to copy.
   * @return a cached PAN_Rectangle that contains a copy of the given PAN_Rectangle.
   */
  final PAN_Rectangle copyToPanRectangle(PAN_Rectangle src) {
    final PAN_Rectangle tmp = getPanRectangle();
    tmp.setRectangle(src);
    return tmp;
  }

  /**
   * @return a cached PAN_CtlPolygon.
   */
  final PAN_CtlPolygon getPanPolygon() {
    if (panPolygon == null) {
      panPolygon = new PAN_CtlPolygon();
    }
    return panPolygon;
  }

  /**
   * Copy the given PAN_CtlPolygon into a cached PAN_CtlPolygon.
   * @param src PAN_CtlPolygon to copy.
   * @return a cached PAN_CtlPolygon that contains a copy of the given PAN_CtlPolygon.
   */
  final PAN_CtlPolygon copyToPanPolygon(PAN_CtlPolygon src) {
    final PAN_CtlPolygon tmp = getPanPolygon();
    tmp.setPolygon(src);
    return tmp;
  }

  /**
   * @return a cached PAN_CtlPoint.
   */
  final PAN_CtlPoint getTmpPoint1() {
    if (tmpPoint1 == null) {
      tmpPoint1 = new PAN_CtlPoint();
    }
    return tmpPoint1;
  }

  /**
   * @return a cached PAN_CtlPoint.
   */
  final PAN_CtlPoint getTmpPoint2() {
    if (tmpPoint2 == null) {
      tmpPoint2 = new PAN_CtlPoint();
    }
    return tmpPoint2;
  }

  /**
   * @return a cached RoundRectangle2D.
   */
  final RoundRectangle2D getRoundRect2D() {
    if (roundRect2D == null) {
      roundRect2D = new RoundRectangle2D.Double();
    }
    return roundRect2D;
  }

  /**
   * @param src PAN_RoundRectancle to convert to a RoundRectangle2D.
   * @return a cached RoundRectangle2D which represents the given PAN_RoundRectangle.
   */
  final RoundRectangle2D toRoundRect2D(PAN_RoundRectangle src) {
    final RoundRectangle2D dst = getRoundRect2D();
    dst.setRoundRect(src.getX(), src.getY(), src.getWidth(),
                     src.getHeight(), src.getArcWidth(), src.getArcHeight());
    return dst;
  }

  /**
   * @return a cached Arc2D.
   */
  final Arc2D getArc2D() {
    if (arc2D == null) {
      arc2D = new Arc2D.Double();
    }
    return arc2D;
  }

  /**
   * Note that the coordinate system of the PAN_Arc class is reversed from the
   * java.awt.geom coordinate system. For example, a positive PAN_Arc angle specifies
   * an clockwise rotation (in the java.awt.geom.Arc2D class, a positive angle
   * specifies an counter-clockwise rotation.  Therefore, when converting an
   * PAN_Arc to an Arc2D a negative angle is passed into the Arc2D constructor for
   * the angles and then the coordinates of the new Arc are computed from the
   * PAN_Arc coordinate points.
   *
   * @param src PAN_Arc to convert to a Arc2D.
   * @return a cached Arc2D which represents the given PAN_Arc.
   */
  final Arc2D toArc2D(PAN_Arc src) {
    // PAN_Arc is defined by its centre and Arc2D by its top-left corner, so half the width and
    // height are subtracted. Both angles are negated because the two classes rotate in opposite
    // directions.
    final double x = src.getCenterX() - src.getWidth() / 2.0;
    final double y = src.getCenterY() - src.getHeight() / 2.0;
    final Arc2D dst = getArc2D();
    dst.setArc(x, y, src.getWidth(), src.getHeight(),
               -src.getAngleStart(), -src.getAngleExtent(), src.getArcType());
    return dst;
  }

  /**
   * Note that the coordinate system of the PAN_Arc class is reversed from the
   * java.awt.geom coordinate system. For example, a positive PAN_Arc angle specifies
   * an clockwise rotation (in the java.awt.geom.Arc2D class, a positive angle
   * specifies an counter-clockwise rotation). Therefore, when converting an
   * Arc2D to an PAN_Arc a negative angle is passed into the PAN_Arc constructor for
   * the angles and then the coordinates of the new PAN_Arc are computed from the
   * Arc2D coordinate points.
   *
   * @param src Arc2D to convert to an PAN_Arc. 
   * @param dst PAN_Arc to place the converted PAN_Arc in. If null, a new PAN_Arc
   * is created to store the converted PAN_Arc.
   * @return a PAN_Arc which represents the given Arc2D.
   */
  final PAN_Arc toPanArc(final Arc2D src, final PAN_Arc dst) {
    final PAN_Arc dst2;
    if (dst == null) {
      dst2 = new PAN_Arc();
    } else {
      dst2 = dst;
    }

    dst2.setArc(src.getCenterX(), src.getCenterY(), src.getWidth(),
                src.getHeight(), -src.getAngleStart(), -src.getAngleExtent(),
                src.getArcType());
    return dst2;
  }

  /**
   * @return a cached Line2D.
   */
  final Line2D getLine2D() {
    if (line2D == null) {
      line2D = new Line2D.Double();
    }
    return line2D;
  }

  /**
   * @param src PAN_Line to convert to a Line2D.
   * @return a cached Line2D which represents the given PAN_Line.
   */
  final Line2D toLine2D(PAN_Line src) {
    return makeLine2D(src.p1.x, src.p1.y, src.p2.x, src.p2.y);
  }

  /**
   * @return a cached Line2D which represents a line with the given coordinates.
   */
  final Line2D makeLine2D(double x1, double y1, double x2, double y2) {
    final Line2D dst = getLine2D();
    dst.setLine(x1, y1, x2, y2);
    return dst;
  }

  /**
   * @param src Line2D to convert to an PAN_Line.
   * @param dst PAN_Line to place the converted PAN_Line in. If null, a new PAN_Line
   * is created to store the converted PAN_Line.
   * @return a PAN_Line which represents the given Line2D.
   */
  final PAN_Line toPanLine(final Line2D src, final PAN_Line dst) {
    final PAN_Line dst2;
    if (dst == null) {
      dst2 = new PAN_Line();
    } else {
      dst2 = dst;
    }

    dst2.setLine(src.getX1(), src.getY1(), src.getX2(), src.getY2());
    return dst2;
  }

  /**
   * @return a cached PathBuilder.
   */
  final GeneralPathImpl.PathBuilder getPath() {
    if (path == null) {
      path = new GeneralPathImpl.PathBuilder();
    }
    return path;
  }

  /**
   * @param src PAN_CtlPolygon to convert to a PathBuilder.
   * @return a PathBuilder which represents the given PAN_CtlPolygon.
   */
  final GeneralPathImpl.PathBuilder toPath(final PAN_CtlPolygon src) {
    final GeneralPathImpl.PathBuilder dst;

    // src isn't a real polygon
    if (src.npoints < 2) {
      return null;
    }

    dst = getPath();
    dst.setWindingRule((src.getWindingRule() == 0) ?
                        GeneralPath.WIND_EVEN_ODD :
                        GeneralPath.WIND_NON_ZERO);

    dst.beginPath();

    final PAN_CtlPoint firstPoint = src.points[0];
    double x = firstPoint.x;
    double y = firstPoint.y;
    dst.moveTo(x, y);

    for (int i = 1; i < src.npoints; ++i) {
      final PAN_CtlPoint p = src.points[i];
      final double px = p.x;
      final double py = p.y;

      // Points closer than TOLERANCE (0.1) on both axes to the last emitted point are skipped. The
      // comparison is with the last point actually drawn, so a run of tiny steps can add up past
      // the tolerance.
      if ((Math.abs(x - px) > TOLERANCE) ||
          (Math.abs(y - py) > TOLERANCE)) {
        dst.lineTo(px,py);
        x = px;
        y = py;
      }
    }

    // If the shape was closed, add an explicit closePath() at its end.
    if (firstPoint.equals(src.points[src.npoints - 1])) {
      dst.closePath();
    }

    return dst;
  }

  /**
   * @param src PAN_Rectangle to convert to a Rectangle2D.
   * @return a cached Rectangle2D which represents the given PAN_Rectangle.
   */
  final Rectangle2D toRect2D(PAN_Rectangle src) {
    return makeRect2D(src.getX(), src.getY(), src.getWidth(), src.getHeight());
  }

  /**
   * @return a cached Rectangle2D
   */
  final Rectangle2D getRect2D() {
    if (rect2D == null) {
      rect2D = new Rectangle2D.Double();
    }
    return rect2D;
  }

  /**
   * @return a cached Rectangle2D
   */
  final Rectangle2D makeRect2D(double x, double y, double w, double h) {
    final Rectangle2D dst = getRect2D();
    dst.setRect(x, y, w, h);
    return dst;
  }

  /**
   * @param src Rectangle2D to convert to an PAN_Rectangle.
   * @param dst PAN_Rectangle to place the converted PAN_Rectangle in. If null, a new PAN_Rectangle
   * is created to store the converted PAN_Rectangle.
   * @return a PAN_Rectangle which represents the given Rectangle2D.
   */
  final PAN_Rectangle toPanRect(final Rectangle2D src, final PAN_Rectangle dst) {
    final PAN_Rectangle dst2;
    if (dst == null) {
      dst2 = new PAN_Rectangle();
    } else {
      dst2 = dst;
    }

    dst2.setRectangle(src.getX(), src.getY(), src.getWidth(), src.getHeight());
    return dst2;
  }

  /**
   * @param src PAN_Shape to convert to a java.awt.geom shape.
   * @return a java.awt.geom shape which represents the given PAN_Shape.
   */
  final Shape toAwtShape(final PAN_Shape src) {
    if (src == null) {
      return null;
    }
    switch (src.getType()) {
      case 6:
        // The type codes follow PAN_Shape's getType values. Type 8, the round rectangle, is
        // handled only on the transformed path and reports an error here.
        return ((AreaImpl)src).getArea();
      case 4:
        return toArc2D((PAN_Arc)src);
      case 3:
        return toPath((PAN_CtlPolygon) src);
      case 7:
        return ((GeneralPathImpl)src).getPath();
      case 1:
        return toLine2D((PAN_Line)src);
      case 2:
        return toRect2D((PAN_Rectangle)src);
      default: {
        Messages.error("No corresponding java.awt.geom shape for " + src);
        return null;
      }
    }
  }

  /**
   * @param src PAN_Shape to transform.
   * @param m Transform2D with which to transform the PAN_Shape (before it is converted
   * to a java.awt.geom shape)
   * @return a transformed java.awt.geom shape which represents the given PAN_Shape.
   */
  final Shape toTransformedAwtShape(final PAN_Shape src, final Transform2D m) {
    if (src == null) {
      return null;
    }
    switch (src.getType()) {
      case 6:
        return transformArea((AreaImpl)src, m);
      case 4:
        return transformArc((PAN_Arc)src, m);
      case 3:
        return transformPolygon((PAN_CtlPolygon)src, m);
      case 7:
        return transformPath((GeneralPathImpl)src, m);
      case 1:
        return transformLine((PAN_Line)src, m);
      case 2:
        return transformRect((PAN_Rectangle)src, m);
      case 8:
        return transformRoundRect((PAN_RoundRectangle)src, m);
      default: {
        Messages.error("No corresponding java.awt.geom shape for " + src);
        return null;
      }
    }
  }

  /*
   * Transform the Line src with the Transform2D m.
   *
   * @param src The Line to transform.
   * @param m The Transform2D with which to transform the Line.
   * @return the transformed Line as a Line2D.
   */
  private Shape transformLine(final PAN_Line src, final Transform2D m) {
    final PAN_Line dst = getPanLine();
    m.transform(src.p1, dst.p1);
    // Transformed coordinates are clamped to the int range so that renderers working in int pixels
    // do not overflow.
    clampToInt(dst.p1);

    m.transform(src.p2, dst.p2);
    clampToInt(dst.p2);

    return toLine2D(dst);
  }

  /*
   * Transform the Rectangle src with the Transform2D m.
   *
   * @param src The Rectangle to transform.
   * @param m The Transform2D with which to transform the Rectangle.
   * @return the transformed Rectangle as an PathBuilder or a Rectangle2D.
   */
  Shape transformRect(final PAN_Rectangle src, final Transform2D m) {
     // If there is no rotation, then simply compute the transformation of
     // two corner points and create a new rectangle from these points.
     if ((m.getM12() == 0.0 && m.getM21() == 0.0) ||
         m.isTrivialRotationMatrix()) {
       PAN_CtlPoint p1 = getTmpPoint1();
       p1.setPoint(src.getX(), src.getY());
       m.transform(p1, p1);
       clampToInt(p1);

       PAN_CtlPoint p2 = getTmpPoint2();
       p2.setPoint(src.getX() + src.getWidth(),
                   src.getY() + src.getHeight());
       m.transform(p2, p2);
       clampToInt(p2);

       return makeRect2D(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                         Math.abs(p2.x - p1.x),
                         Math.abs(p2.y - p1.y));
    } else {
       // Otherwise, convert the rectangle to a polygon, transform its points
       // and build a closed path from them.
       final PAN_CtlPolygon poly = src.to2DPolygon(getPanPolygon());
       for (int i = 0; i < poly.npoints; ++i) {
         m.transform(poly.points[i], poly.points[i]);
         clampToInt(poly.points[i]);
       }
       final GeneralPathImpl.PathBuilder dst = toPath(poly);
       if (dst != null) {
         // The path is closed explicitly in case dropped short segments left the last point
         // unequal to the first, in which case toPath would not have closed it.
         dst.closePath();
       }
       return dst;
    }
  }

  /*
   * Transform the Polygon src with the Transform2D m.
   *
   * @param src The Polygon to transform.
   * @param m The Transform2D with which to transform the Polygon.
   * @return the transformed Polygon as an PathBuilder.
   */
  private Shape transformPolygon(final PAN_CtlPolygon src, final Transform2D m) {
    // src isn't a real polygon
    if (src.npoints < 2) {
      return null;
    }

    final PAN_CtlPolygon pathShape = getPanPolygon();
    pathShape.ensureCapacity(src.npoints);
    // The cached polygon's array is reused, so missing slots are filled below and old points past
    // npoints are ignored.
    pathShape.npoints = src.npoints;

    for (int i = 0; i < src.npoints; ++i) {
      if (pathShape.points[i] == null) {
        pathShape.points[i] = new PAN_CtlPoint();
      }
      m.transform(src.points[i], pathShape.points[i]);
      clampToInt(pathShape.points[i]);
    }

    pathShape.setWindingRule(src.getWindingRule());

    return toPath(pathShape);
  }

  /**
   * Clamp the coordinates of the given point to the range of an int.
   * @param pt the point to clamp
   */
  private void clampToInt(PAN_CtlPoint pt) {
    if (pt.x > Integer.MAX_VALUE) {
      pt.x = (double)Integer.MAX_VALUE;
    }
    else if (pt.x < Integer.MIN_VALUE) {
      pt.x = (double)Integer.MIN_VALUE;
    }
    if (pt.y > Integer.MAX_VALUE) {
      pt.y = (double)Integer.MAX_VALUE;
    }
    else if (pt.y < Integer.MIN_VALUE) {
      pt.y = (double)Integer.MIN_VALUE;
    }

  }

  /*
   * Transform the Arc src with the Transform2D m.
   *
   * @param src The Arc to transform.
   * @param m The Transform2D with which to transform the Arc.
   * @return the transformed Arc as an Arc2D.
   */
  private Shape transformArc(final PAN_Arc src, final Transform2D m) {
    final PAN_CtlPoint c = getTmpPoint1();
    c.setPoint(src.getCenterX(), src.getCenterY());

    final PAN_CtlPoint p = getTmpPoint2();
    p.setPoint(src.getPrincipal(), src.getSecondary());

    // If the principal is different than the secondary, it is an ellipse.
    // In this case, perform an affine transformation on each coordinate.
    if (src.getPrincipal() != src.getSecondary()) {
       // For an ellipse, the radii are turned into an absolute corner point, transformed together
       // with the centre, and then made relative again, so that the offset drops out.
       p.translate(c);
       m.transform(c, c);
       clampToInt(c);
       m.transform(p, p);
       clampToInt(p);
       p.offset(c);
    // If the principal is the same as the secondary (circle), then ignore the
    // translation components of the transformation.
    } else {
       m.transform(c, c);
       clampToInt(c);
       // For a circle only the scale is applied, so the offset cannot distort the radius. Any
       // rotation is picked up through the start angle further down.
       p.scale(m.getScaleX(), m.getScaleY());
    }

    // Rounding here  - so that when we use it the x,y values will be
    // properly rounded
    c.x = Math.rint(c.x);
    c.y = Math.rint(c.y);

    final PAN_Arc tmp = getPanArc();
    tmp.setArc(src);
    tmp.setCenter(c);
    tmp.setPrincipal(Math.abs(p.x));
    tmp.setSecondary(Math.abs(p.y));

    // Circles are the same no matter what their angle start or extent so don't
    // bother processing if the angle extent equals 360.
    if (tmp.getAngleExtent() != 360.0) {
       // The rotation angle is converted from radians to degrees, since the arc angles are in
       // degrees.
       final double rotation = 180 * m.getRotationAngle() / Math.PI;
       // If the transform reflects the coordinates, then reflect the start
       // and extent angles as well.
       if (m.isReflected()) {
          tmp.setAngleStart(-tmp.getAngleStart());
          tmp.setAngleExtent(-tmp.getAngleExtent());
       }
       // Rotate by the rotation angle of m (in degrees).
       final double newStartAngle = tmp.getAngleStart() + rotation;
       tmp.setAngleStart(newStartAngle);
    }
    // Principle and secondary values can't be fractional, as some renderers may 
    // not anti-alias to those accuracies making the border problem worse.
    tmp.setPrincipal(Math.rint(tmp.getPrincipal()));
    tmp.setSecondary(Math.rint(tmp.getSecondary()));

    return toArc2D(tmp);
  }

  /*
   * Transform the Area src with the Transform2D m.
   *
   * @param src The Area to transform.
   * @param m The Transform2D with which to transform the Area.
   * @return the transformed Area as a Shape.
   */
  private Shape transformArea(final AreaImpl src, final Transform2D m) {
     final AffineTransform xform = toAffineTransform(m);
     return xform.createTransformedShape(src.getArea());
  }

  /*
   * Transform the GeneralPath src with the Transform2D m.
   *
   * @param src The GeneralPath to transform.
   * @param m The Transform2D with which to transform the GeneralPath.
   * @return the transformed GeneralPath as a PathBuilder.
   */
  private Shape transformPath(final GeneralPathImpl src, final Transform2D m) {
    final AffineTransform xform = toAffineTransform(m);
    // This allocates a new path on every call, so the result is not overwritten by later calls
    // like the cached shapes are.
    return new GeneralPathImpl.PathBuilder(src, xform);
  }

  /*
   * Transform the RoundRectangle2D src with the Transform2D m.
   *
   * @param src The RoundRectangle2D to transform.
   * @param m The Transform2D with which to transform the RoundRectangle2D.
   * @return the transformed RoundRectangle2D as a Shape.
   */
  private Shape transformRoundRect(final PAN_RoundRectangle src,
                                   final Transform2D m) {

    final AffineTransform xform = toAffineTransform(m);
    return xform.createTransformedShape(toRoundRect2D(src));
  }

  /**
   * @param src java.awt.Shape to convert to an PAN_Shape.
   * @return a PAN_Shape which represents the given java.awt.Shape.
   */
  final PAN_Shape toPanShape(final Shape src) {
    if (src == null) {
      return null;
    } else if (src instanceof Rectangle2D) {
      return toPanRect((Rectangle2D) src, null);
    } else {
      // Every non-rectangle shape becomes an area, so a line or an arc loses its type in the
      // conversion.
      return new AreaImpl(src);
    }
  }

  /**
   * @return a cached AffineTransform.
   */
  final AffineTransform getAffineTransform() {
    if (affineTransform == null) {
      affineTransform = new AffineTransform();
    }
    return affineTransform;
  }

  /**
   * @param src Transform2D to convert to an AffineTransform.
   * @return a cached AffineTransform which contains the given Transform2D.
   */
  final AffineTransform toAffineTransform(final Transform2D src) {
    if (src == null) {
      return null;
    }
    final AffineTransform dst = getAffineTransform();
    // setTransform takes its arguments in the order m00, m10, m01, m11, so M21 comes before M12.
    // Swapping them would transpose the shear.
    dst.setTransform(src.getM11(), src.getM21(),
                     src.getM12(), src.getM22(),
                     src.getXOffset(), src.getYOffset());
    return dst;
  }

  /**
   * @return a cached Transform2D.
   */
  final Transform2D getTransform2D() {
    if (transform2D == null) {
      transform2D = new Transform2D();
    }
    return transform2D;
  }

  /**
   * @param src AffineTransform to convert to a Transform2D.
   * @param dst Transform2D in which to place the converted AffineTransform. If
   * null, a new Transform2D is created to contain the converted AffineTransform.
   * @return a Transform2D which contains the given AffineTransform.
   */
  final Transform2D toTransform2D(final AffineTransform src,
                                  Transform2D dst) {
    if (dst == null) {
      dst = new Transform2D();
    }
    dst.setMatrix(src.getScaleX(), src.getShearX(), src.getShearY(),
                  src.getScaleY());
    dst.setOffset(src.getTranslateX(), src.getTranslateY());
    return dst;
  }

  /**
   * @param numberOfPolygons Number of polygons in the array.
   * @param polygons Array of individual polygon lengths.
   * @param points Array of points.
   * @param windingRule Winding rule (see CPathIterator).
   * @return a PathBuilder which contains the given arrays.
   */
  final GeneralPathImpl.PathBuilder buildPath(final int numberOfPolygons,
                                              final int [] polygons,
                                              final PAN_CtlPoint [] points,
                                              final int windingRule) {

    final GeneralPathImpl.PathBuilder res = getPath();
    res.beginPath();
    appendPolygons(res,numberOfPolygons,polygons,points,windingRule,true);
    return res;
  }

  /**
   * @param path PathBuilder to which to add the given polygons.
   * @param numberOfPolygons Number of polygons in the input arrays.
   * @param polygons Array of individual polygon lengths.
   * @param points Array of points.
   * @param windingRule Winding rule (see CPathIterator).
   * @param omitTinyLines If false, all line segments are added in the new
   * polygon. If true, a connecting line segment may be omitted from
   * the polygon x,y pairs if it's length is shorter than TOLERANCE.
   */
  public static void appendPolygons(final GeneralPathImpl.PathBuilder path,
                                    final int numberOfPolygons,
                                    final int [] polygons,
                                    final PAN_CtlPoint [] points,
                                    final int windingRule,
                                    final boolean omitTinyLines) {
    double x0, y0;
    double x1, y1;

    path.setWindingRule(windingRule);
    // Nothing is appended when polygons is null or empty.
    if (numberOfPolygons > 0 && polygons != null && polygons.length > 0) {
      int start = 0;
      int end = 0;
      for (int n = 0; n < numberOfPolygons; n++) {
        // The sign of a polygon length only marks whether it is closed; the absolute value is its
        // point count. A zero length still reads points[start] and issues a moveTo.
        end = start + Math.abs(polygons[n]);
        PAN_CtlPoint pt = points[start];
        x1 = x0 = pt.x;
        y1 = y0 = pt.y;
        path.moveTo(x0, y0);
        for (start++; start < end; start++) {
          PAN_CtlPoint p = points[start];
          double x = p.x;
          double y = p.y;

          if (!omitTinyLines ||
              ((Math.abs(x1 - x) > TOLERANCE) ||
               (Math.abs(y1 - y) > TOLERANCE))) {
            path.lineTo(x, y);
            x1 = x;
            y1 = y;
          }

        }
        // A positive polygon length means the polygon is closed back to its
        // first point.
        if (polygons[n] > 0) {
          path.lineTo(x0, y0);
        }
      }
    }
  }

}
