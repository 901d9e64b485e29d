package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;

/**
 * This class visits arc geometry and returns the nearest point in space to
 * the visited geometry.
 */
class ArcNearestVisitor extends NearestVisitor {

    private Pan2DArc arc = null;

    private PAN_CtlPoint projection = new PAN_CtlPoint();

    private PAN_CtlPoint lineP1 = new PAN_CtlPoint();

    private PAN_CtlPoint lineP2 = new PAN_CtlPoint();

    private PAN_CtlPoint centerDirection = new PAN_CtlPoint();

    private PAN_CtlPoint offsetToArc = new PAN_CtlPoint();

    private PAN_CtlPoint offsetToArc1 = new PAN_CtlPoint();

    private PAN_CtlPoint centerOffset = new PAN_CtlPoint();

    private PAN_CtlPoint normal = new PAN_CtlPoint();

    /**
     * Set the arc instance used for the visitor.
     * 
     * @param arc visitor arc
     */
    public void setArc(Pan2DArc arc) {
        this.arc = arc;
    }

    /**
     * returns the visitor geometry.
     * 
     * @return  the visitor geometry
     */
    @Override
    public Pan2DGeometry getGeometry() {
        return arc;
    }

    /**
     * For a given point, return the closest point to the arc if it's
     * within the limit distance.  Delegates the visit to a point
     * visitor.
     *
     * @param pt point              
     */
    @Override
    public void visitPoint(Pan2DPoint pt) {
        // The point visitor is shared and reused, so its query point and limit are reset here
        // before each visit.
        PointNearestVisitor visitor = getPointVisitor();
        visitor.setQueryPoint(pt);
        visitor.setLimit(limit);
        // The arc is visited by the point visitor, so its source is the query point and its target
        // lies on the arc; the two are swapped below so that this visitor's source stays on its
        // own arc.
        arc.accept(visitor);
        if (visitor.isFound()) {
            distance = visitor.getDistance();
            targetPoint.setPoint(visitor.getSourcePoint());
            sourcePoint.setPoint(visitor.getTargetPoint());
        }
    }

    /**
     * For a given infinite line, return the closest point to the arc, if
     * it's within the limit distance.
     *
     * @param line line         
     */
    @Override
    public void visitLine(Pan2DLine line) {
        // When the line crosses the arc's circle, the first crossing is used if it lies within the
        // arc's sweep, and the second one otherwise. The second crossing is not checked against
        // the sweep.
        if (intersectLineArc(arc, line, sourcePoint, targetPoint)) {
            if (arc.contains(sourcePoint)) {
                targetPoint.setPoint(sourcePoint);
            } else {
                sourcePoint.setPoint(targetPoint);
            }
            distance = 0.0;
        } else {
            PAN_CtlPoint projection = this.projection;
            PAN_CtlPoint center = arc.getCenter();
            double radius = arc.getRadius();
            // 1: the line is treated as infinite
            double distToCenter = pointToLineDistance(line, center, 
                1, limit + radius, projection);
            if (distToCenter != NO_RESULT) {
                targetPoint.setPoint(projection);

                // The projection becomes the direction from the center toward the line, so after
                // normalizing, scaling it by the radius gives the nearest point on the circle.
                projection.offset(center);
                projection.normalize();
                sourcePoint.setPoint(center.x + radius * projection.x,
                    center.y + radius * projection.y);

                // This is the gap between the line and the circle. It is positive here, because a
                // line closer than the radius would already have intersected the circle.
                distance = distToCenter - arc.getRadius();
            }
        }
    }

    // calculates the intersection of a line and an arc

    /**
     * Calculates the two points where the infinite line crosses the circle
     * of the arc.
     *
     * @param arc the arc whose intersection we want
     * @param line the line to consider
     * @param point receives the first point of intersection
     * @param point1 receives the second point of intersection
     * @return true if the line reaches the circle, false otherwise
     */
    private boolean intersectLineArc(Pan2DArc arc, Pan2DLine line, 
        PAN_CtlPoint point, PAN_CtlPoint point1) {
        PAN_CtlPoint projection = this.projection;
        // Passing the radius as the limit makes this return NO_RESULT exactly when the line misses
        // the circle, so the square root below never gets a negative argument.
        double dist = pointToLineDistance(line, arc.getCenter(), 1,
            arc.getRadius(), projection);
        if (dist != NO_RESULT) {
            PAN_CtlPoint p1 = this.lineP1;
            p1.setPoint(line.p1);
            PAN_CtlPoint p2 = this.lineP2;
            p2.setPoint(line.p2);
            // This reuses the lineP1 buffer, so p1 now holds the direction vector rather than the
            // first line point.
            PAN_CtlPoint direction = p1.offset(p2);
            direction.normalize();         
            // This is the half-chord length by Pythagoras. For example, radius 5 at a distance of
            // 3 gives 4.
            double length = Math.sqrt(arc.getRadius() * arc.getRadius() - dist * dist);

            // set to nearest point on the line to the arc center
            point.setPoint(projection);
            direction.scale(length);
            point.translate(direction);
    
            // other point
            point1.setPoint(projection);
            // The second crossing is the projection moved by the same half-chord in the opposite
            // direction.
            point1.offset(direction);

            return true;
        }
        return false;
    }

    /**
     * For a given arc, return the closest point to the visited arc.  Set
     * each closest point relative to which arc the geometry is visiting.
     *                 
     * @param arc visited arc
     */
    @Override
    public void visitArc(Pan2DArc arc) {
        // The stored distance is overwritten on every call, including with NO_RESULT when nothing
        // lies within the limit.
        distance = arcArcDistance(this.arc, arc, limit, sourcePoint, targetPoint);
    }

    /**
     * Calculates the distance between the perimeters of two arcs and sets
     * the closest points found.
     *
     * @return the distance, or NO_RESULT if it exceeds the limit
     */
    private double arcArcDistance(Pan2DArc arc0, Pan2DArc arc1, double limit,
        PAN_CtlPoint sourcePoint, PAN_CtlPoint targetPoint) {
        // If the arcs intersect, the intersection points are used as the closest points at
        // distance zero.
        if (intersectArcs(arc0, arc1, sourcePoint, targetPoint)) {
            distance = 0.0;
            return 0.0;
        }

        PAN_CtlPoint center1 = arc0.getCenter();
        double radius1 = arc0.getRadius();
        PAN_CtlPoint center2 = arc1.getCenter();
        double radius2 = arc1.getRadius();

        double centerDistance = center1.distanceFrom(center2);
        // This gives the unit vector pointing from center2 toward center1.
        PAN_CtlPoint direction = this.centerDirection;
        direction.setPoint(center1);
        direction.offset(center2);
        direction.normalize();

        // Circles that are apart by more than the limit are rejected before any points are
        // computed.
        if (centerDistance - radius1 - radius2 > limit) {
            return NO_RESULT;
        } else if (centerDistance > radius1 + radius2) {
            // arcs outside each other: closest points lie on the line
            // through both centers
            sourcePoint.setPoint(center1);
            PAN_CtlPoint offset = this.offsetToArc;
            offset.setPoint(direction);
            offset.scale(radius1);
            sourcePoint.offset(offset);

            targetPoint.setPoint(center2);
            offset = this.offsetToArc1;
            offset.setPoint(direction);
            offset.scale(radius2);
            targetPoint.translate(offset);

            return centerDistance - radius1 - radius2;
        } else {
            // arcs cross, overlap, or one inside the other
            if (radius1 > radius2) { // bigger one first
                if (arc0.isFilled()) {
                    // the smaller arc lies on the filled one
                    targetPoint.setPoint(center2);
                    sourcePoint.setPoint(targetPoint);
                    return 0.0;
                } else {
                    // For nested circles the gap is the difference of the radii minus the distance
                    // between centers. For example, radii 10 and 3 with centers 2 apart leave a
                    // gap of 5.
                    if (radius1 - radius2 - centerDistance < limit) {
                        sourcePoint.setPoint(center1);
                        PAN_CtlPoint offset = this.offsetToArc;
                        offset.setPoint(direction);
                        offset.scale(radius1);
                        sourcePoint.offset(offset);

                        // The inner point is built in centerOffset and then copied into
                        // targetPoint.
                        PAN_CtlPoint centerOffset = this.centerOffset;
                        centerOffset.setPoint(center2);
                        offset.setPoint(direction);
                        offset.scale(radius2);
                        centerOffset.offset(offset);
                        targetPoint.setPoint(centerOffset);
                        return radius1 - radius2 - centerDistance;
                    }
                    return NO_RESULT;
                }
            } else {
                if (arc1.isFilled()) {
                    // the smaller arc lies on the filled one
                    sourcePoint.setPoint(center1);
                    targetPoint.setPoint(sourcePoint);
                    return 0.0;
                } else {
                    if (radius2 - radius1 - centerDistance < limit) {
                        sourcePoint.setPoint(center1);
                        PAN_CtlPoint offset = this.offsetToArc1;
                        offset.setPoint(direction);
                        offset.scale(radius1);
                        sourcePoint.translate(offset);
                        
                        targetPoint.setPoint(center2);
                        offset.setPoint(direction);
                        offset.scale(radius2);
                        targetPoint.translate(offset);
                        return radius2 - radius1 - centerDistance;
                    }
                    return NO_RESULT;
                }
            }
        }
    }

    /**
     * Calculates the intersection of an arc with another arc.  Concentric
     * arcs count as intersecting when one of them is filled or both have
     * the same radius.
     *
     * @return true if the arcs intersect, with the points set in point0
     *         and point1
     */
    private boolean intersectArcs(Pan2DArc arc0, Pan2DArc arc1, 
        PAN_CtlPoint point0, PAN_CtlPoint point1) {
        PAN_CtlPoint center0 = arc0.getCenter();
        double radius0 = arc0.getRadius();
        PAN_CtlPoint center1 = arc1.getCenter();
        double radius1 = arc1.getRadius();        
        double distance = center0.distanceFrom(center1);
        
        // Centers within EPSILON of each other are treated as the same center, which avoids
        // dividing by a distance near zero below.
        if (distance < EPSILON) { // concentric
            // if one is filled, the distance is 0
            if (radius0 > radius1 && arc0.isFilled()) {
                point0.setPoint(center1);
                point1.setPoint(center1);
                return true;
            }    
            if (arc1.isFilled()) {
                point0.setPoint(center0);
                point1.setPoint(center1);
                return true;
            }
            if ((Math.abs(radius0 - radius1) < EPSILON)) {
                // both unfilled with identical radius, pick a point along the major axis
                PAN_CtlPoint majorAxis = arc0.getMajorAxis();
                point0.setPoint(center0.x + majorAxis.x * radius0, 
                    center0.y + majorAxis.y * radius1);
                return true;
            }
            return false;
        } 

        // one outside or tangential
        double scalar = distance - (radius0 + radius1);        
        // The circles touch externally at a single point, so both outputs are set to it.
        if (Math.abs(scalar) < EPSILON) { // tangential: the point lies on arc0 along the direction to arc1

            // find the vector pointing from arc0 to arc1
            PAN_CtlPoint direction = this.centerDirection;
            direction.setPoint(center1);
            direction.offset(center0);
            direction.normalize();
            point0.setPoint(center0);
            point0.translate(direction.scale(radius0));
            point1.setPoint(point0);
            return true;
        }

        // The circles are either separate, or one lies strictly inside the other, so they have no
        // crossing points.
        if (scalar > 0.0 || distance < Math.abs(radius0 - radius1)) {
            return false;    
        }        

        double r02 = radius0 * radius0;
        double r12 = radius1 * radius1;

        // find the vector pointing from arc0 to arc1
        PAN_CtlPoint direction = this.centerDirection;
        direction.setPoint(center1);
        direction.offset(center0);
        direction.normalize();

        // rotate direction vector 90 degrees around the z axis        
        PAN_CtlPoint rotated = this.normal;
        rotated.setPoint(-direction.y, direction.x);

        // get distance from arc0 center to the centerpoint of two intersections
        double s = (distance * distance + r02 - r12) / (2.0 * distance);

        // get distance from this centerpoint to one of the intersections
        double t = Math.sqrt(r02 - s * s);

        // calculate intersections
        direction.scale(s);
        rotated.scale(t);
        point0.setPoint(center0.x + direction.x + rotated.x,
            center0.y + direction.y + rotated.y);
        point1.setPoint(center0.x + direction.x - rotated.x,
            center0.y + direction.y - rotated.y);
        return true;
    }
}
