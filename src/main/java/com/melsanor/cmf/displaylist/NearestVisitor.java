package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryVisitor;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPath;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.core.Pan2DTextBBox;
import com.melsanor.util.CtlPointArray;
import com.melsanor.util.GeometryMath;

/**
 * <code>NearestVisitor</code> visits geometric objects from the display list
 * and returns the nearest point in space to the visited geometry.
 */
abstract class NearestVisitor implements Pan2DGeometryVisitor {

    /** The constant indicating no calculation result. */
    public static final double NO_RESULT = -1;

    /** The constant defining the calculation accuracy. */
    public static final double EPSILON = 0.0000001;

    /** The distance limit to test the interaction. */
    protected double limit = Double.MAX_VALUE;
    
    /** The 2D CAD input location. */
    protected PAN_CtlPoint sourcePoint = new PAN_CtlPoint();
    
    /** The 2D visted location. */
    protected PAN_CtlPoint targetPoint = new PAN_CtlPoint();

    /** The default point visitor. */
    protected PointNearestVisitor pointVisitor = null;
    
    private ArcNearestVisitor arcVisitor = null;

    /** The current, lowest calculated distance. */
    protected double distance = NO_RESULT;

    private CtlPointArray hitTester = null;

    private PAN_CtlPoint lineVector = new PAN_CtlPoint();

    private PAN_CtlPoint pointVector = new PAN_CtlPoint();

    private PAN_CtlPoint endpointVector = new PAN_CtlPoint();

    private Pan2DLine radialLine = new Pan2DLine();

    private PAN_CtlPoint radialPoint = new PAN_CtlPoint();

    /**
     * Returns the geometry of the behavior's source.
     * 
     * @return behavior's source
     */
    protected abstract Pan2DGeometry getGeometry();
        
    /**
     * Set the distance limit for the visitor.
     * 
     * @param limit distance limit
     */
    public void setLimit(double limit) {
        this.limit = limit;
    }

    /**
     * Returns the result of the visitor.
     * 
     * @return result of the visitor
     */
    public boolean isFound() {
        // NO_RESULT is -1, which no real distance can equal, so it serves as the "not found"
        // marker.
        return (distance != NO_RESULT);
    }
    
    /**
     * Returns the closest 2D CAD location.
     * 
     * @return closest 2D CAD location
     */
    public PAN_CtlPoint getSourcePoint() {
        return sourcePoint;
    }    

    /** 
     * Returns the closest 2D visited location.
     * 
     * @return closest 2D visited location
     */
    public PAN_CtlPoint getTargetPoint() {
        return targetPoint;
    }
    
    /**
     * Returns the distance result of the visitor.
     * 
     * @return distance result of the visitor.
     */
    public double getDistance() {
        return distance;
    }    
    
    /**
     * The default point visitor code.
     * 
     * @param pt point          
     */
    @Override
    public void visitPoint(Pan2DPoint pt) {}
    
    /**
     * The default line visitor code.
     * 
     * @param line line         
     */
    @Override
    public void visitLine(Pan2DLine line) {}

    /**
     * The default arc visitor code.
     * 
     * @param arc arc  
     */
    @Override
    public void visitArc(Pan2DArc arc) {}

    /**
     * The default polyline visitor code.
     * 
     * @param poly polyline                     
     */
    @Override
    public void visitPoly(Pan2DPoly poly) {}

    /**
     * The default polygon visitor code.
     * 
     * @param polygon polygon                     
     */
    @Override
    public void visitPolyPolygon(Pan2DPolyPolygon polygon) {}

    /**
     * The default rectangle visitor code.
     * 
     * @param rectangle rectangle  
     */
    @Override
    public void visitRectangle(Pan2DRectangle rectangle) {}
    
    /**
     * The default text bounding box visitor code.
     * 
     * @param bbox parameter  
     */
    @Override
    public void visitTextBBox(Pan2DTextBBox bbox) {} 
    
    /**
     * The default path visitor code.
     * 
     * @param path parameter  
     */
    @Override
    public void visitPath(Pan2DPath path) {}

    /**
     * Returns the point visitor.
     *      
     * @return point visitor    
     */
    protected PointNearestVisitor getPointVisitor() {
        if (pointVisitor == null) {
            pointVisitor = new PointNearestVisitor();
        }
        return pointVisitor;
    }

    /*
     * Returns the arc visitor.
     * 
     * @return arc visitor
     */
    protected ArcNearestVisitor getArcVisitor() {
        if (arcVisitor == null) {
            arcVisitor = new ArcNearestVisitor();
        }
        return arcVisitor;
    }    

    /**
     * This function calculate the distance between a point and a line, 
     * segment, or ray.
     * 
     * @param line - line
     * @param point - point to check
     * @param lineType - 0 clips to both endpoints, 2 clips to p1 only,
     *      other values treat the line as infinite
     * @param limit - Max distance
     * @param between - receives the closest point on the line
     * @return the distance, or NO_RESULT if it exceeds the limit
     */
    protected double pointToLineDistance(Pan2DLine line, PAN_CtlPoint point,
        int lineType, double limit, PAN_CtlPoint between) {
        // filter out points outside the rectangle of the line
        if (lineType == 0 && 
            (point.x + limit < Math.min(line.p1.x, line.p2.x) || point.x - limit > Math.max(line.p1.x, line.p2.x) || 
            point.y + limit < Math.min(line.p1.y, line.p2.y) || point.y - limit > Math.max(line.p1.y, line.p2.y))) {    
            return NO_RESULT;
        }    
    
        double weight;
        if (line.p1.x == line.p2.x && line.p1.y == line.p2.y) { // line is a point     
            between.setPoint(line.p1);
            weight = 0.0;
        } else {
            PAN_CtlPoint lineVector = this.lineVector;
            lineVector.setPoint(line.p2);                     // temperary vector from p1 to p2 defining the line
            lineVector.offset(line.p1);        
            PAN_CtlPoint pointVector = this.pointVector;
            pointVector.setPoint(point);
            pointVector.offset(line.p1);        
            // The weight is the projection's fraction along p1 to p2: 0 at p1, 1 at p2, and
            // outside the 0 to 1 range beyond the ends.
            weight = (lineVector.x * pointVector.x + lineVector.y * pointVector.y) / 
                (lineVector.x * lineVector.x + lineVector.y * lineVector.y);
            // projection of the point on the infinite line
            lineVector.scale(weight);
            between.setPoint(line.p1.x + lineVector.x, line.p1.y + lineVector.y);
        }    

        double distance = point.distanceFrom(between);
        // The limit is checked against the infinite-line distance first, since the distance to a
        // clamped endpoint can only be the same or larger.
        if (distance > limit) {
            return NO_RESULT;
        }
        
        if (lineType == 0 || lineType == 2) {
            if (weight < 0.0) {        
                distance = point.distanceFrom(line.p1);
                if (distance < limit) {
                    between.setPoint(line.p1);
                } else {            
                    return NO_RESULT;
                }     
            }
        }     
    
        if (lineType == 0 && weight > 1.0) {
            distance = point.distanceFrom(line.p2);
            if (distance < limit) {
                between.setPoint(line.p2);
            } else {
                return NO_RESULT;
            }
        }    
        return distance; 
    }    

    /**
     * This function calculate the distance between a point and an arc.
     * The <code>through</code> point is set to the point on the arc
     * closest to the given point.
     * 
     * @param arc - arc
     * @param point - point to check
     * @param limit - Max distance
     * @param through - receives the closest point on the arc.
     * @return the distance, or NO_RESULT if it exceeds the limit
     */
    protected double pointToArcDistance(Pan2DArc arc, PAN_CtlPoint point, double limit, PAN_CtlPoint through) { 
        if (!(GeometryMath.projectOnArc(arc, point, limit, through, arc.isFilled(), getHitTester()))) {
        	return NO_RESULT;
        }
        
        if (point.distanceSquareFrom(through) > limit * limit) {
        	return NO_RESULT;
        }
        
        if (arc.isClosed() == false) {
            boolean found = false;
            if (arc.contains(through)) {
                found = true;
            } else {            
                PAN_CtlPoint endPoint = this.endpointVector;
                // For fill mode 2, the two radii from the center to the arc ends are tested. The
                // limit is tightened after the first radius so that the second one only wins when
                // it is closer.
                if (arc.getFillMode() == 2) {
                    // set a line to the end point and calculate distance
                    Pan2DLine line = this.radialLine; 
                    line.setLine(arc.getCenter(), arc.getEndPoint(), (byte) 0);                
                    double d = pointToLineDistance(line, point, 0, limit, through);
                    if (d != NO_RESULT) {
                        limit = d;
                        found = true;
                    }
                    
                    // set a line to the start point and calculate distance
                    line.setLine(arc.getCenter(), arc.getStartPoint(), (byte) 0);                
                    d = pointToLineDistance(line, point, 0, limit, radialPoint);
                    if (d != NO_RESULT) {
                        through.setPoint(radialPoint);
                        found = true;
                    }                
                } else if (arc.getFillMode() == 1) {
                    // For fill mode 1, the chord between the arc's endpoints is tested.
                    endPoint.setPoint(arc.getEndPoint());
                    endPoint.offset(arc.getStartPoint());
                    Pan2DLine line = this.radialLine;                
                    line.setLine(arc.getStartPoint(), arc.getEndPoint(), (byte) 0);
                    double d = pointToLineDistance(line, point, 0, limit, through); 
                    if (d != NO_RESULT) {
                        found = true;
                    }
                } else {
                    // For other fill modes, the nearer arc endpoint is used if it lies within the
                    // limit. Squared distances are compared to avoid square roots.
                    double distance0 = point.distanceSquareFrom(arc.getStartPoint());
                    double distance1 = point.distanceSquareFrom(arc.getEndPoint());
                    double limit2 = limit * limit;
                
                    if (distance0 < limit2 || distance1 < limit2) {
                        through.setPoint(distance0 < distance1 ? arc.getStartPoint() : arc.getEndPoint());
                        found = true;
                    }
                }      
            }
        
            if (found == false) {
                return NO_RESULT;
            }
        }
        // The distance is recomputed from whichever closest point was written last.
        return point.distanceFrom(through);     
    }
    
    /*
     * Returns the hit test buffer.
     *      
     * @return hit test buffer
     */
    private CtlPointArray getHitTester() {
        if (hitTester == null) {
            hitTester = new CtlPointArray(2);
        }
        return hitTester;
    }
}
