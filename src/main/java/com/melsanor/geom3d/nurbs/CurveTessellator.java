package com.melsanor.geom3d.nurbs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

/**
 * Tessellates NURBS curves into linear segments.
 */
public class CurveTessellator
{
    public static final int MODE_UNIFORM = 0x00;
    public static final int MODE_ADAPTIVE = 0x01;
    
    /**
     * Used to budget points for adaptive mode when the polygon reports no points: for example, 10
     * per span times 8 control points gives 80.
     */
    public static final int DEFAULT_POINTS_PER_SPAN = 10;

    /**
     * Tessellates the given curve into the given polygon, using the given method, between 
     * the given parameters, and with the given tolerance and workspace.
     * @param curve the curve we wish to tesselate.
     * @param polygon the polygon to fill with the sampled points.
     * @param uBegin starting parameter for the tessellation.
     * @param uEnd ending parameter for the tessellation.
     * @param mode how we should choose our tessellation points.  Allowed
     *             are:
     *             <li>MODE_UNIFORM:  Tessellate using uniform splits across spans, or</li>
     *             <li>MODE_ADAPTIVE:  Tessellate using adaptive binary-splitting technique</li>
     * @param uTol the tolerance of the solution.
     * @param ws a workspace for repeated evaluates, may be null.
     * @return true if we succeeded in tessellating the curve.
     */
    public static final boolean tessellate( NurbsCurve curve, PAN_CtlPolygon polygon,
            double uBegin, double uEnd, int mode, double uTol, EvalWorkspace ws )
    {
        boolean retV = false; 
        switch( mode )
        {
            case MODE_UNIFORM:
                // mode, which is MODE_UNIFORM (0), is passed as pointsPerSpan, so that parameter
                // receives 0 here.
                retV = tessellateUniform( curve, polygon, uBegin, uEnd, mode, ws );
                break;
            case MODE_ADAPTIVE:
                // Any other mode value falls through and returns false.
                retV = tessellateAdaptive( curve, polygon, uBegin, uEnd, mode, uTol, ws );
                break;
        }
        return retV;
    }

    /**
     * Tessellates the given curve from start to end and fills the given polyline
     * with the results.
     * <p>
     * This method has not yet been implemented.
     * @param curve the curve we wish to tesselate.
     * @param polygon the polygon to fill with the sampled points.
     * @param uBegin starting parameter for the tessellation.
     * @param uEnd ending parameter for the tessellation.
     * @param pointsPerSpan the number of uniformly-distributed samples points to
     *                      take between each span in the knot vector.
     * @return always false.
     */
    public static final boolean tessellateUniform( NurbsCurve curve, PAN_CtlPolygon polygon,
            double uBegin, double uEnd, int pointsPerSpan, EvalWorkspace ws )
    {
        boolean retV = false;
        return retV;
    }
    
    /**
     * Tessellates the given curve from start to end and fills the given polyline
     * with the results, subdividing spans adaptively against the given tolerance.
     * @param curve the curve we wish to tessellate.
     * @param polygon the polygon to fill with the sampled points.
     * @param uBegin starting parameter for the tesslation.
     * @param uEnd ending parameter for the tessellation.
     * @param mode 
     * @param uTol the tolerance of the approximation.
     * @param ws a cache structure for doing repeated evaluates.  May be null.
     * @return true when everything went ok, false otherwise.
     */
    public static final boolean tessellateAdaptive( NurbsCurve curve, PAN_CtlPolygon polygon,
            double uBegin, double uEnd, int mode, double uTol, EvalWorkspace ws )
    {
        boolean retV = false;
        if ( ws == null )
            ws = new EvalWorkspace();
        
        PAN_CtlPoint point0 = new PAN_CtlPoint();
        PAN_CtlPoint deriv0 = new PAN_CtlPoint();
        PAN_CtlPoint point1 = new PAN_CtlPoint();
        
        if ( curve.evaluate( uBegin, point0, deriv0, ws ) &&
             curve.evaluate( uEnd, point1, null, ws ) )
        {
            // The polygon's current point count becomes the point budget, so a reused polygon
            // limits its own resolution.
            int maxPoints = polygon.getNumPoints();
            if ( maxPoints < 1 )
                maxPoints = DEFAULT_POINTS_PER_SPAN * curve.getControlPointCount();
            
            polygon.ensureCapacity( maxPoints );
            // Clears earlier content; addPoint then appends from index 0.
            polygon.npoints = 0;
            polygon.addPoint( point0 );

            // Two points are reserved for the start and end points added outside the recursion.
            if ( subdivideSpan( curve, polygon, uBegin, uEnd, point0, deriv0, point1, 
                    maxPoints - 2, uTol, ws ) >= 0 )
            {
                polygon.addPoint( point1 );
                retV = true;
            }
        }
        
        return retV;
    }

    /**
     * Binary subdivides the given spans along the given NURBS curve.
     * This method is used exclusively by tessellateAdaptive.
     * <p>
     * This method assumes that point0 has already been added to the polygon.
     * @param curve the curve we wish to tessellate.
     * @param polygon the polygon receiving the points.
     * @param uBegin start parameter of the span.
     * @param uEnd end parameter of the span.
     * @param point0 the point at uBegin.
     * @param deriv0 the derivative at uBegin.
     * @param point1 the point at uEnd.
     * @param maxCount the maximum number of points to add.
     * @param uTol the tolerance.
     * @param ws a workspace for evaluation.
     * @return the number of points added, or -1 if an evaluation failed.
     */
    private static final int subdivideSpan( NurbsCurve curve, PAN_CtlPolygon polygon, 
            double uBegin, double uEnd, PAN_CtlPoint point0, PAN_CtlPoint deriv0, 
            PAN_CtlPoint point1, int maxCount, double uTol, EvalWorkspace ws )
    {
        if ( maxCount <= 0 )
            return 0;
        
        int retV = 0;
        // The midpoint is in parameter space, not arc length.
        double highU = 0.5 * (uBegin + uEnd);

        // Evaluate point and derivative at the midpoint.
        PAN_CtlPoint point = new PAN_CtlPoint();
        PAN_CtlPoint deriv = new PAN_CtlPoint();

        if ( !curve.evaluate( highU, point, deriv, ws ) )
            return -1;
        
        // One test decides for both halves of the span.
        boolean lowEvalIsBad, highEvalIsBad;
        lowEvalIsBad = needsSubdivision( curve, uBegin, point0, deriv0, point, point1, uTol, ws );
        // Both halves take the same verdict, so an accepted span is never split on one side only.
        highEvalIsBad = lowEvalIsBad;
        
        if ( lowEvalIsBad || highEvalIsBad )
        {
            retV++;
            if ( lowEvalIsBad )
            {
                // The budget is split evenly before recursing; an odd remainder goes to the high
                // side, which receives maxCount - retV after the low side returns.
                int lowCount = maxCount - retV;
                if ( highEvalIsBad )
                    lowCount /= 2;
                retV += subdivideSpan( curve, polygon, uBegin, highU, point0, deriv0, 
                        point, lowCount, uTol, ws );
            }
            // Added after the low half and before the high half, so points stay in increasing
            // parameter order.
            polygon.addPoint( point );

            if ( highEvalIsBad )
            {
                // Bad eval on high side, search for more.
                retV += subdivideSpan( curve, polygon, highU, uEnd, point, deriv, 
                        point1, maxCount - retV, uTol, ws );
            }
        }
        
        // A -1 from a child call is added into the count rather than passed up, so a failed
        // evaluation only lowers the total.
        return retV;
    }
    
    /**
     * Returns true if the given span needs further subdivision, i.e. the midpoint
     * deviates from the chord or the tangent deviates from the chord direction
     * by more than the tolerance.
     * 
     * @param curve the curve we're trying to find a segment of.
     * @param uParam the parametric u-value of the segment start.
     * @param start the starting endpoint.
     * @param deriv the tangent at start; normalized in place.
     * @param tentative the midpoint of the reviewed segment.
     * @param end the ending endpoint.
     * @param uTol the tolerance.
     * @param ws a workspace for evaluation.
     * @return true if the span needs subdividing.
     */
    private static final boolean needsSubdivision( NurbsCurve curve, double uParam,
            PAN_CtlPoint start, PAN_CtlPoint deriv, PAN_CtlPoint tentative, PAN_CtlPoint end,
            double uTol, EvalWorkspace ws )
    {
        // A closed or degenerate chord has no direction, so only the midpoint's distance from the
        // start is tested.
        if ( start.equals( end, 1.0e-12 ) )
        {
            // Start equals end on this one, just find the radial distance.
            PAN_CtlPoint dist = new PAN_CtlPoint( tentative ).offset( start );
            // Squared distances are compared directly with uTol, so the tolerance is in squared
            // length units in this test.
            return dist.dot( dist ) > uTol; 
        }
        
        // Get vector from start to end.
        PAN_CtlPoint uVector = new PAN_CtlPoint( end ).offset( start );
        double uMag = uVector.dot( uVector );
        
        // Get vector from start to the tentative point.
        PAN_CtlPoint vp = new PAN_CtlPoint( tentative ).offset( start );
        // Project this on U and subtract projected value from v.
        PAN_CtlPoint scaledU = new PAN_CtlPoint( uVector );
        double vDotU = uVector.dot( vp );
        // If start and end differ by only just over 1e-12, uMag can be tiny and the scale very
        // large.
        double scale = vDotU / uMag;
        scaledU.scale( scale );
        
        vp.offset( scaledU );
        
        if ( vp.dot( vp ) > uTol )
            return true;
        
        // Now do tangent test.
        PAN_CtlPoint deriv1 = deriv;
        // Normalizes the caller's derivative in place; deriv0 is changed for any later use.
        deriv1.normalize( );
        uVector.normalize( );
        
        // Tangent test against 1 - cos of the angle: for example, a 0.01 tolerance allows about 8
        // degrees.
        if ( Math.abs( 1.0 - deriv1.dot( uVector ) ) > uTol )
            return true;

        return false;
    }

}
