package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;
import com.melsanor.core.Pan2DGeometryVisitor;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPath;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.core.Pan2DTextBBox;

/**
 * Computes the minimum distance and the nearest pair of points between
 * two geometry instances.
 */
class DistanceVisitor implements Pan2DGeometryVisitor {
  /**
   * The special distance value that serves as a flag
   * to indicate that the distance has not been measured.
   */
  static final double NO_DISTANCE = -1.0;

  /**
   * Bit mask for geometry kind. If zero, the target is a simple geometry.
   * If non-zero, then the target is a composite geometry.
   * @see Pan2DGeometry#getGeometryType
   */
  static final int GEOMETRY_TYPE_MASK = 7;

  /**
   * The source geometry for the calculation.
   */
  private Pan2DGeometry geometry;

  /**
   * Nested visitor instance.
   */
  private DistanceVisitor nestedVisitor;

  /**
   * Nested visitor instance.
   */
  private PointNearestVisitor pointVisitor;

  /**
   * Nested visitor instance.
   */
  private LineNearestVisitor lineVisitor;

  /**
   * Nested visitor instance.
   */
  private ArcNearestVisitor arcVisitor;

  /**
   * The geometry pool.
   */
  private Pan2DGeometryPool pool;

  /**
   * The tolerance.
   */
  private double tolerance;

  /**
   * The best distance result.
   */
  private double bestDistance;

  /**
   * The point returned by {@link #getFirstPoint}.
   */
  private PAN_CtlPoint secondPoint;

  /**
   * The point returned by {@link #getSecondPoint}.
   */
  private PAN_CtlPoint firstPoint;

  /**
   * <code>true</code> if a minimum distance is found.
   */
  private boolean found;

  /**
   * Constructor.
   */
  DistanceVisitor() {
    this.geometry = null;
    this.nestedVisitor = null;
    this.pointVisitor = new PointNearestVisitor();
    this.lineVisitor = null;
    this.arcVisitor = null;
    this.pool = null;
    this.secondPoint = new PAN_CtlPoint();
    this.firstPoint = new PAN_CtlPoint();
    this.found = false;
  }

  /**
   * Sets the configuration for the calculation.
   * @param geometry The source or query geometry for the calculation
   */
  protected void setGeometry(Pan2DGeometry geometry) {
    this.geometry = geometry;
  }

  /**
   * Sets the initial maximum distance.
   * @param best The maximum value for metric used in the distance search.
   *          A distance not less than this value is not considered a hit.
   */
  protected void setBestDistance(double best) {
    this.bestDistance = best;
  }

  /**
   * Sets the tolerance.
   * This value is used to stop the search process if the distance is not greater
   * than the specified value.
   * @param tolerance the search tolerance
   */
  protected void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }

  /**
   * Resets the distance visitor.
   */
  void reset() {
    this.found = false;
  }

  /**
   * Returns <code>true</code> if the specified geometry is composite.
   * @param geom a geometry instance
   * @return <code>true</code> if the specified geometry is composite, 
   *         <code>false</code> if the geometry is simple
   */
  private boolean isCompound(Pan2DGeometry geom) {
    // A non-zero value in the low three bits marks a composite geometry.
    return (geom.getGeometryType() & GEOMETRY_TYPE_MASK) != 0;
  }

  /**
   * Returns <code>true</code> if a better distance was found.
   * @return <code>true</code> if a distance was found
   */
  public boolean isFound() {
    return found;
  }

  /**
   * Sets the flag that indicates a better distance was found.
   * @param status <code>true</code> if a distance was found
   */
  void setFound(boolean status) {
    found = status;
  }

  /**
   * Returns the point that defines the minimum distance on the first geometry.
   * @return a <code>PAN_CtlPoint</code> containing coordinates
   */
  public PAN_CtlPoint getFirstPoint() {
    // The field names are crossed: the first point is held in secondPoint and the second in
    // firstPoint.
    return secondPoint;
  }

  /**
   * Returns the point that defines the minimum distance on the second geometry.
   * @return a <code>PAN_CtlPoint</code> containing coordinates
   */
  public PAN_CtlPoint getSecondPoint() {
    return firstPoint;
  }

  /**
   * Returns the computed minimum distance between the two geometry instances.
   * The returned value is valid only if 
   * {@link #isFound isFound()} returns <code>true</code>.
   * @return the computed distance
   * @see #isFound
   */
  public double getDistance() {
    return bestDistance;
  }

  /*
   * Pan2DPoint
   */

  /**
   * Visits a Pan2DPoint geometry and computes the minimum value to the
   * target geometry.
   * @param point the geometry to visit
   */
  @Override
  public void visitPoint(Pan2DPoint point) {
    // swap geometry
    Pan2DGeometry swapGeom = geometry;
    // The query geometry is swapped to the visited one so nested calls measure against it; it is
    // restored at the end.
    if (isCompound(geometry)) { // complex geometry specialized visitor
      PointNearestVisitor visitor = pointVisitor;
      visitor.setQueryPoint(point);
      geometry = point;
      measureComposite(visitor, swapGeom, firstPoint, secondPoint);
    }
    else { // simple geometry
      geometry = point;
      measureDistance(swapGeom, firstPoint, secondPoint);
    }
    geometry = swapGeom;
  }

  /*
   * Pan2DLine
   */

  /**
   * Visits a Pan2DLine geometry and computes the set of nearest points
   * to the target geometry.
   * @param line the geometry to visit
   */
  @Override
  public void visitLine(Pan2DLine line) {
    // swap geometry
    Pan2DGeometry swapGeom = geometry;
    if (isCompound(geometry)) { // complex geometry
      LineNearestVisitor visitor = getLineVisitor();
      visitor.setLine(line);
      geometry = line;
      measureComposite(visitor, swapGeom, firstPoint, secondPoint);
    }
    else { // simple geometry get two points
      geometry = line;
      measureDistance(swapGeom, firstPoint, secondPoint);
    }
    // unswap
    geometry = swapGeom;
  }

  /*
   * Pan2DArc
   */

  /**
   * Visits a Pan2DArc geometry and computes the set of nearest points
   * to the target geometry.
   * @param arc the geometry to visit
   */
  @Override
  public void visitArc(Pan2DArc arc) {
    // swap geometry
    Pan2DGeometry swapGeom = geometry;
    if (isCompound(geometry)) {
      ArcNearestVisitor visitor = getArcVisitor();
      visitor.setArc(arc);
      geometry = arc;
      measureComposite(visitor, swapGeom, firstPoint, secondPoint);
    }
    else { // simple geometry get two points
      geometry = arc;
      measureDistance(swapGeom, firstPoint, secondPoint);
    }
    // unswap
    geometry = swapGeom;
  }

  /*
   * Pan2DPoly
   */

  /**
   * Visits a Pan2DPoly geometry and computes the set of nearest points
   * to the target geometry.
   * @param poly the geometry to visit
   */
  @Override
  public void visitPoly(Pan2DPoly poly) {
    // Polygon-type geometries swap the point order compared with the line and arc cases, so the
    // two points end up reversed relative to those paths.
    measureDistance(poly, secondPoint, firstPoint);
  }

  /*
   * Pan2DPolyPolygon
   */

  /**
   * Visits a Pan2DPolyPolygon geometry and computes the set of nearest points
   * to the target geometry.
   * @param poly the geometry to visit
   */
  @Override
  public void visitPolyPolygon(Pan2DPolyPolygon poly) {
    measureDistance(poly, secondPoint, firstPoint);
  }

  /*
   * Pan2DRectangle
   */

  /**
   * Visits a Pan2DRectangle geometry and computes the set of nearest points
   * to the target geometry.
   * @param rect the geometry to visit
   */
  @Override
  public void visitRectangle(Pan2DRectangle rect) {
    measureDistance(rect, secondPoint, firstPoint);
  }

  /*
   * Pan2DTextBBox
   */

  /**
   * Visits a Pan2DTextBBox geometry; it is ignored.
   * @param text the geometry to visit
   */
  @Override
  public void visitTextBBox(Pan2DTextBBox text) {
    // ignored
  }

  /*
   * Pan2DPath
   */

  /**
   * Visits a Pan2DPath geometry; it is ignored.
   * @param path the geometry to visit
   */
  @Override
  public void visitPath(Pan2DPath path) {
    // ignored
  }

  /**
   * Calculates the minimum distance between the specified simple geometry 
   * instance and the target instance and stores the result and point-pair locations.
   * @param geom a simple geometry
   * @param second coordinate location of the source point <code>second</code>
   * @param first coordinate location of the target point <code>first</code>
   */
  private void measureDistance(Pan2DGeometry geom, PAN_CtlPoint second, PAN_CtlPoint first) {
    // No early cut-off when either geometry is filled
    double bound = bestDistance;
    // Filled geometry can yield distance 0 through containment, so no early cut-off is applied and
    // the full search runs.
    if (geometry.isFilled() || geom.isFilled()) {
      bound = Double.MAX_VALUE;
    }
    // Measure against the bounding geometries
    DistanceVisitor nested = getNestedVisitor();
    nested.reset();
    nested.setGeometry(geometry);
    nested.setBestDistance(bound);
    nested.setTolerance(tolerance);
    PAN_CtlPoint nearSecond = new PAN_CtlPoint();
    PAN_CtlPoint nearFirst = new PAN_CtlPoint();
    double d = minDistanceToBounds(nested, geom, nearSecond, nearFirst);
    if ((d >= 0.0) && (d < bound)) {
      // An exact zero is accepted at once, without the containment checks in updateBest.
      if (d == 0.0) {
        bestDistance = d;
        second.setPoint(nearSecond);
        first.setPoint(nearFirst);
        setFound(true);
      }
      else {
        double before = bestDistance;
        updateBest(geometry, geom, d, nearSecond, nearFirst);
        if (bestDistance < before) {
          second.setPoint(nearSecond);
          first.setPoint(nearFirst);
        }
      }
    }
  }

  /**
   * Updates the best result and points.
   * @param geomA the first geometry
   * @param geomB the second geometry
   * @param result the new result
   * @param second the new second point
   * @param first the new first point
   */
  private void updateBest(Pan2DGeometry geomA, Pan2DGeometry geomB, double result, PAN_CtlPoint second, 
      PAN_CtlPoint first) {
    // A point inside a filled geometry means the shapes overlap: the distance becomes 0 and both
    // points are set to the same location.
    if (geomA.isFilled() && geomA.contains(first)) {
      bestDistance = 0.0;
      second.setPoint(first);
      setFound(true);
    }
    else if (geomB.isFilled() && geomB.contains(second)) {
      bestDistance = 0.0;
      first.setPoint(second);
      setFound(true);
    }
    else if (result < bestDistance) {
      bestDistance = result;
      setFound(true);
    }
  }

  /**
   * Computes the minimum distance to the bounding geometries of <code>geom</code>.
   * <p>
   * The best calculated distance value is returned and the nearest points
   * found by the nested visitor are copied into <code>swap</code> and <code>verge</code>.
   * @param nested an instance of the DistanceVisitor class
   * @param geom geometry whose bounding geometries are tested
   * @param swap receives the first point of the nested visitor
   * @param verge receives the second point of the nested visitor
   * @return the minimum distance found
   */
  private double minDistanceToBounds(DistanceVisitor nested, Pan2DGeometry geom, 
      PAN_CtlPoint swap, PAN_CtlPoint verge) {
    // Starts from the nested visitor's current bound, so only bounding pieces that beat it replace
    // the points.
    double work = nested.getDistance();
    int count = geom.getNumBoundingGeometries();
    Pan2DGeometryPool pool = getPool();
    for (int index = 0; index < count; ++index) {
      Pan2DGeometry bounds = geom.getBoundingGeometry(index, pool);
      nested.reset();
      bounds.accept(nested);
      if (nested.isFound()) {
        double d = nested.getDistance();
        if (d < work) { // found new minimum distance better than current point found
          swap.setPoint(nested.getFirstPoint());
          verge.setPoint(nested.getSecondPoint());
          work = d;
          // stop as soon as the tolerance is reached
          if (work <= tolerance) {
            return work;
          }
        }
      }
      // pass on the distance to the next check
      nested.setBestDistance(work);
    }
    return work;
  }

  /**
   * The measureComposite method is invoked to compute a distance
   * where the source geometry is a composite instance.
   * @param composite NearestVisitor instance specialized for the specific composite geometry
   * @param source geometry to test against
   * @param swap receives the point on the composite's geometry
   * @param verge receives the point on <code>source</code>
   */
  private void measureComposite(NearestVisitor composite, Pan2DGeometry source, PAN_CtlPoint swap, 
      PAN_CtlPoint verge) {
    double result;
    // calculate based on an point-point distance calculation
    double bound = bestDistance;
    Pan2DGeometry geom = composite.getGeometry();
    if (geom.isFilled() || source.isFilled()) {
      bound = Double.MAX_VALUE;
    }
    composite.setLimit(bound);
    source.accept(composite);
    double d = composite.getDistance();
    // NO_DISTANCE (-1) means the composite found nothing within the limit.
    if (d == NO_DISTANCE) { // nothing within the limit
      return;
    }
    PAN_CtlPoint p1 = composite.getSourcePoint();
    PAN_CtlPoint p2 = composite.getTargetPoint();
    boolean bdyA = geom.contains(p1);
    boolean bdyB = source.contains(p2);
    PAN_CtlPoint refSwap = swap;
    PAN_CtlPoint refVerge = verge;
    // When both points lie on their geometries the point-to-point result is used directly;
    // otherwise bounding pieces refine it.
    if ((bdyA == true) && (bdyB == true)) {
      // Both points lie on their geometries: use the point-point distance
      if (d > bestDistance) {
        return; // not going to do any better
      }
      swap.setPoint(p1);
      verge.setPoint(p2);
      result = d;
    }
    else { // refine using the bounding geometries
      refSwap = new PAN_CtlPoint();
      refVerge = new PAN_CtlPoint();
      refSwap.setPoint(swap);
      refVerge.setPoint(verge);
      DistanceVisitor nested = getNestedVisitor();
      nested.reset();
      nested.setBestDistance(bound);
      nested.setTolerance(tolerance);
      if (bdyA == true) { // compound A against the bounds of B
        nested.setGeometry(geom);
        bound = minDistanceToBounds(nested, source, refSwap, refVerge);
      }
      else if (bdyB == true) {
        nested.setGeometry(source);
        bound = minDistanceToBounds(nested, geom, refVerge, refSwap);
      }
      else { // test both directions
        nested.setGeometry(geom);
        // The first direction's result is discarded except through the points it writes; the
        // second direction's result decides.
        minDistanceToBounds(nested, source, refSwap, refVerge);
        nested.setGeometry(source);
        bound = minDistanceToBounds(nested, geom, refVerge, refSwap);
      }
      result = bound;
    }
    // Update the overall result
    double before = bestDistance;
    updateBest(geom, source, result, refSwap, refVerge);
    if ((refSwap != swap) && (bestDistance < before)) {
      swap.setPoint(refSwap);
      verge.setPoint(refVerge);
    }
  }

  /**
   * Returns an instance of the DistanceVisitor class.
   * @return a DistanceVisitor instance.
   */
  private DistanceVisitor getNestedVisitor() {
    if (nestedVisitor == null) {
      nestedVisitor = new DistanceVisitor();
    }
    return nestedVisitor;
  }

  /**
   * Returns an instance of the LineNearestVisitor class.
   * @return LineNearestVisitor instance
   */
  private LineNearestVisitor getLineVisitor() {
    if (lineVisitor == null) {
      lineVisitor = new LineNearestVisitor();
    }
    return lineVisitor;
  }

  /**
   * Returns an instance of the PointNearestVisitor class.
   * @return a PointNearestVisitor instance
   */
  private PointNearestVisitor getPointVisitor() {
    if (pointVisitor == null) {
      pointVisitor = new PointNearestVisitor();
    }
    return pointVisitor;
  }

  /**
   * Returns an instance of the ArcNearestVisitor class.
   * @return an ArcNearestVisitor instance
   */
  private ArcNearestVisitor getArcVisitor() {
    if (arcVisitor == null) {
      arcVisitor = new ArcNearestVisitor();
    }
    return arcVisitor;
  }

  /**
   * Returns the pool for geometry reuse.
   * @return a Pan2DGeometryPool instance
   */
  private Pan2DGeometryPool getPool() {
    if (pool == null) {
      pool = new Pan2DGeometryPool();
    }
    return pool;
  }
}
