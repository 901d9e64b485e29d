package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;

/**
 * <code>PointNearestVisitor</code> handles a return to a series of geometry
 * visits to a point instance.
 */
class PointNearestVisitor extends NearestVisitor {

    private Pan2DPoint queryPoint = null;
    
    private PAN_CtlPoint scratchPoint = new PAN_CtlPoint();

    /**
     * Set the point instance used for the visitor.
     * 
     * @param pt visitor point
     */
    public void setQueryPoint(Pan2DPoint pt) {
        queryPoint = pt;
    }
    
    /**
     * returns the visitor geometry.
     * 
     * @return  the visitor geometry
     */
    @Override
    public Pan2DGeometry getGeometry() {
        return queryPoint;
    }

    /**
     * Returns the closest point to the visited point if it's within 
     * the limit distance from the source point.
     * 
     * @param pt compared point
     */
    @Override
    public void visitPoint(Pan2DPoint pt) {
        double d = queryPoint.distanceFrom(pt);
        // The comparison is strict, so a point exactly at the limit is not reported.
        if (d < limit) {
            distance = d;
            sourcePoint.setPoint(queryPoint);
            targetPoint.setPoint(pt);
        }
    }

    /**
     * Returns the closest point to the visited line if it's within 
     * the limit distance from the source point.
     * 
     * @param ln line
     */
    @Override
    public void visitLine(Pan2DLine ln) {
        // The line's own infinite flag selects whether it is clipped as a segment, a ray, or
        // treated as unbounded.
        double d = pointToLineDistance(ln, queryPoint, ln.getInfinite(), limit, scratchPoint);
        if (d != NO_RESULT) {
            sourcePoint.setPoint(queryPoint);
            targetPoint.setPoint(scratchPoint);
            distance = d;
        }
    }

    /**
     * Returns the closest point to the visited arc if it's within 
     * the limit distance from the source point.
     * 
     * @param arc compared arc
     */
    @Override
    public void visitArc(Pan2DArc arc) {
        double d = pointToArcDistance(arc, queryPoint, limit, scratchPoint); 
        if (d != NO_RESULT) {
            sourcePoint.setPoint(queryPoint);
            targetPoint.setPoint(scratchPoint);
            distance = d;
        }
    }

}
