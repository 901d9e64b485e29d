package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;

/**
 * <code>LineNearestVisitor</code> handles a return to a series of geometry
 * visits to a line instance.
 */
class LineNearestVisitor extends NearestVisitor {

    private Pan2DLine line = null;

    private Pan2DPoint pointCopy = new Pan2DPoint();
        
    private PAN_CtlPoint normal = new PAN_CtlPoint();
    
    private PAN_CtlPoint closestPoint = new PAN_CtlPoint();

    private PAN_CtlPoint originBuffer = new PAN_CtlPoint();

    private PAN_CtlPoint directionBuffer = new PAN_CtlPoint();

    private PAN_CtlPoint otherOriginBuffer = new PAN_CtlPoint();

    private PAN_CtlPoint otherDirectionBuffer = new PAN_CtlPoint();

    /**
     * Set the line instance used for the visitor.
     * 
     * @param line visitor line
     */
    public void setLine(Pan2DLine line) {
        this.line = line;
    }
    
    /**
     * returns the visitor geometry.
     * 
     * @return  the visitor geometry
     */
    @Override
    public Pan2DGeometry getGeometry() {
        return line;
    }

    /**
     * Returns the closest point to the visited point, if it's within
     * the limit distance from the source line.
     * 
     * @param pt visiting point
     */
    @Override
    public void visitPoint(Pan2DPoint pt) {
        PointNearestVisitor visitor = getPointVisitor();
        visitor.setQueryPoint(pt);
        visitor.setLimit(limit);
        line.accept(visitor);
        if (visitor.isFound()) {
            distance = visitor.getDistance();
            targetPoint.setPoint(visitor.getSourcePoint());
            sourcePoint.setPoint(visitor.getTargetPoint());
        }
    }

    /**
     * Returns the closest point to the visited line, if it's within the limit 
     * distance from the source line.  If the visited line is a point, delegates 
     * work to a point visitor.
     * 
     * @param ln1 line
     */
    @Override
    public void visitLine(Pan2DLine ln1) {                        
        // A zero-length line is handled as a point, because its direction could not be normalized.
        if (ln1.p2.x == ln1.p1.x && ln1.p2.y == ln1.p1.y) {
            Pan2DPoint pointCopy = this.pointCopy;
            pointCopy.setPoint(ln1.p1);
            this.visitPoint(pointCopy);
        } else {
            PAN_CtlPoint origin0 = line.getOrigin(originBuffer);
            PAN_CtlPoint direction0 = line.getDirection(directionBuffer).normalize();
    
            PAN_CtlPoint origin1 = ln1.getOrigin(otherOriginBuffer);
            PAN_CtlPoint direction1 = ln1.getDirection(otherDirectionBuffer).normalize();
    
            // find normal vector with respect to direction0 
            PAN_CtlPoint normal = this.normal;
            normal.setPoint(-direction0.y, direction0.x);
    
            // This is the sine of the angle between the lines. It is near zero when they are
            // parallel.
            double denominator = normal.x * direction1.x + normal.y * direction1.y;
            
            if (Math.abs(denominator) <= EPSILON) { // close to parallel
                // getOrigin is called again because the same buffer, origin0, may be offset in the
                // other branch.
                PAN_CtlPoint origin0Copy = line.getOrigin(originBuffer);
                // distance from the origin of this line to the other, infinite line
                double calcDistance = pointToLineDistance(ln1, origin0Copy, 1, limit, closestPoint);
                if (calcDistance != NO_RESULT) { // if found, use located points of proximity 
                    sourcePoint.setPoint(origin0Copy);
                    targetPoint.setPoint(closestPoint);
                    distance = calcDistance;  
                }
            } else {
                // Non-parallel lines always meet when treated as infinite, so the crossing is
                // solved for on ln1 and the distance is zero.
                origin0.offset(origin1);
                direction1.scale((origin0.x * normal.x + origin0.y * normal.y) / denominator);
                sourcePoint.setPoint(origin1.x + direction1.x, origin1.y + direction1.y);
                targetPoint.setPoint(sourcePoint);
                distance = 0.0;
            }                 
        }
    }

    /**
     * Returns the closest point to the visited arc, if it's within the limit
     * distance from the source line.
     * 
     * @param arc visiting arc
     */
    @Override
    public void visitArc(Pan2DArc arc) {
        ArcNearestVisitor visitor = getArcVisitor();
        visitor.setArc(arc);
        visitor.setLimit(limit);
        // The source and target are swapped after this call so that the source stays on this
        // visitor's line.
        line.accept(visitor);
        if (visitor.isFound()) {
            distance = visitor.getDistance();
            targetPoint.setPoint(visitor.getSourcePoint());
            sourcePoint.setPoint(visitor.getTargetPoint());
        }
    }

}
