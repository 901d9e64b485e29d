package com.melsanor.geom3d.nurbs;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A NURBS curve defined by control points, a knot vector and optional weights.
 */
public class NurbsCurve
{
    /**
     * Number of rows in the Romberg table. It also caps refinement: the last level samples 2^18
     * midpoints, so each extra level doubles the number of evaluations.
     */
    public static final int MAX_ROMBERG_LEVELS = 20;

    /**
     * Arrays are stored by reference and not copied, so the caller must not change them after
     * construction.
     */
    private final PAN_CtlPoint[] controlPoints;
    private final double[] knots;
    private final double[] weights;
    
    public NurbsCurve( PAN_CtlPoint[] points, double[] knots, double[] weights )
    {
        if ( points == null || knots == null )
            throw new IllegalArgumentException( "Control points and knots must be defined" );
        
        if ( weights != null && weights.length != points.length )
            throw new IllegalArgumentException( "There has to be same amount of control points and weigths" );
        
        // Order is derived as knots minus points, so the equality check that follows can never
        // fail; the real constraint is that there are at least two more knots than points.
        int order = computeOrder( points, knots );
        if ( order < 2 )
            throw new IllegalArgumentException( "Invalid order specified " + order );
        
        if ( order + points.length != knots.length )
            throw new IllegalArgumentException( "Order plus number of control points must equls number of knots " + order );
            
        this.controlPoints = points;
        this.knots = knots;
        this.weights = weights;
    }
    
    public final int getOrder()
    {
        return computeOrder( this.controlPoints, this.knots );
    }

    public static final int computeOrder( PAN_CtlPoint[] points, double[] knots )
    {
        return knots.length - points.length;
    }
    
    public final int getKnotCount()
    {
        return this.knots.length;
    }
    
    public final int getControlPointCount()
    {
        return this.controlPoints.length;
    }
    
    /**
     * Evaluates the point and first derivative.  The derivative may be null.
     * @param u the parameter value.
     * @param point receives the point on the curve.
     * @param derivative receives the first derivative, may be null.
     * @param ws a workspace for temp vars, may be null.
     * @return false if point is null, true otherwise.
     */
    public final boolean evaluate( double u, PAN_CtlPoint point, PAN_CtlPoint derivative, EvalWorkspace ws )
    {
        // There better be a place to return the point.
        if ( point == null )
            return false;
        
        // Order is recomputed from the array lengths on each call; for example, 4 points and 8
        // knots give order 4, degree 3.
        int degree = getOrder() - 1;
        double[] knots = this.knots;
        
        // Figure out what knot interval we're in.
        int uInterval = findKnotSpan( u, knots, degree );
        
        evaluateWithDerivative( this.controlPoints, knots, this.weights, uInterval, u, point, derivative, ws );
        return true;
    }
    
    /**
     * Find what knot interval the given u falls into.
     * 
     * @param u the parameter value for which we wish to find a knot interval.
     * @param knots the knot vector to search.
     * @param degree the degree of the nurbs.
     * @return the interval in knots that the given u falls into.
     */
    public static final int findKnotSpan( double u, double[] knots, int degree )
    {
        // Search from right to left instead of from left to right.
        int uInterval = knots.length - degree - 2;

        // Stops at degree, so a u below the domain maps to the first span instead of a negative
        // index.
        while ( uInterval > degree && knots[uInterval] > u )
            uInterval--;
       
        // Skip back over repeated knots so the lowest of equal knots is chosen.
        while ( uInterval > degree && knots[uInterval] == knots[uInterval + 1] )
            uInterval--; 
   
        return uInterval;
    }

    /**
     * Evaluate given point and derivative using the given knot interval, order and
     * u value.
     * 
     * @param points the control points for the given range.
     * @param knots the knots for the same range as points.
     * @param weights the weights for the same range as points.  May be null.
     * @param uInterval the interval in knots that the given u falls into.
     * @param u the parameter value for which we wish to find the corresponding point.
     * @param point on return it holds the value of this function.
     * @param derivative if not null, then we compute the derivative with respect to U for this point.
     * @param ws a workspace for temp vars, may be null.
     */
    public static final void evaluateWithDerivative( PAN_CtlPoint[] points, double[] knots, double[] weights,
            int uInterval, double u, PAN_CtlPoint point, PAN_CtlPoint derivative, EvalWorkspace ws )
    {
        int order = computeOrder( points, knots );
        int degree = (order - 1);
        // uI and uInc1 bound the span. Their midpoint decides which branch below loads the local
        // points and knots.
        double uI = knots[uInterval];
        double uInc1 = knots[uInterval + 1];

        // A workspace created here is thrown away afterwards, so repeated calls should pass one in
        // to avoid allocating new buffers each time.
        if ( ws == null )
            ws = new EvalWorkspace( degree );
        else
            ws.ensureCapacity( degree );

        double[] ext = ws.knotBuffer;
        double[] w = ws.weightBuffer;
        PAN_CtlPoint[] c = ws.pointBuffer;
        double ratio;
        double alpha, beta;

        if ( (u - uI) <= (uInc1 - u) ) 
        {
            // We're mostly scanning to the right.
            // Thus sample points are left of uInterval.

            // Prime the group on the left.
            for ( int i = -1; i > -degree; i-- )
            {
                // For degree 1 this loop does not run. ext must hold 2*degree knots around the
                // span, which matches knotBuffer's size in EvalWorkspace.
                ext[degree + i - 1] = knots[uInterval + i];
            }

            for ( int i = 0; i <= degree; i++ )
            {
                ext[degree + i - 1] = knots[uInterval + i];
                if ( c[i] == null )
                {
                    // Buffer slots are filled lazily and then reused, so these copies overwrite
                    // any earlier contents of the workspace.
                    c[i] = new PAN_CtlPoint( points[uInterval - degree + i] );
                }
                else
                {
                    c[i].setPoint( points[uInterval - degree + i] );
                }

                if ( weights != null )
                {
                    w[i] = weights[uInterval - degree + i];
                    // Points are pre-multiplied by their weights (homogeneous form); the sum is
                    // divided by the blended weight w[0] after the loop.
                    c[i].scale( w[i] );
                }
            }
        }
        else
        {
            // We're mostly scanning to the left.
            // Thus sample points are right of uInterval.

            // Load the extended knot vector.
            for ( int i = 2; i <= degree; i++ )
                ext[degree + i - 1] = knots[uInterval - i + 1];
            
            // Load control points.
            for ( int i = degree; i >= 0; i-- )
            {
                // In this branch the local points are stored in reverse order, so c[i] maps to
                // points[uInterval - i].
                ext[i] = knots[uInterval + degree - i];
                if ( c[i] == null )
                {
                    c[i] = new PAN_CtlPoint( points[uInterval - i] );
                }
                else
                {
                    c[i].setPoint( points[uInterval - i] );
                }

                if ( weights != null )
                {
                    w[i] = weights[uInterval - i];
                    c[i].scale( w[i] );
                }
            }
        }

        // scratchPoints[0] is only for this evaluation; the arc-length code passes
        // scratchPoints[1] and [2] as outputs so that they do not overlap.
        PAN_CtlPoint tmpPoint = ws.scratchPoints[0];
        
        // Now do our evaluation.
        for ( int r = 1; r <= degree; r++ )
            for ( int i = 0; i <= degree - r; i++ )
            {
                // De Boor blending: each pass r shrinks the live points by one, until c[0] holds
                // the result and c[1] the last partner needed for the derivative.
                ratio = ext[i + degree] - ext[i + r - 1];

                // We may have a multiple knot here as we could
                // be trying to evaluate at an end point, thus we
                // set alpha to 1.
                if ( Math.abs( ratio ) > 1.0e-12 )
                    alpha = (u - ext[i + r - 1]) / ratio;
                else
                    alpha = 1.0;
                
                beta = 1.0 - alpha;
                
                tmpPoint.setPoint( c[i + 1] );
                tmpPoint.scale( alpha );
                c[i].scale( beta );
                c[i].translate( tmpPoint );
                
                if ( weights != null )
                    w[i] = beta * w[i] + alpha * w[i + 1];
            }

        point.setPoint( c[0] );
        
        double divRatio = 1.0;
        // A zero blended weight leaves the point unscaled instead of dividing by zero.
        if ( weights != null && w[0] != 0.0 )
        {
            // Compute the rational form of the point.
            divRatio = 1.0 / w[0];
            point.scale( divRatio );
        }
        
        if ( derivative != null )
        {
            // Save temp  value for derivative calculation.
            ratio = ext[degree] - u;
    
            double deriv;
            if ( Math.abs( ratio ) > 1.0e-12 )
                deriv = degree / ratio;
            else
                deriv = 0.0;

            derivative.setPoint( c[1] );
            derivative.offset( c[0] );
            derivative.scale( deriv );
            
            if ( weights != null )
            {
                // Compute the derivative of the rational form.
                w[1] = deriv * (w[1] - w[0]);
                tmpPoint.setPoint( point );
                tmpPoint.scale( w[1] );
                derivative.offset( tmpPoint );
                derivative.scale( divRatio );
            }
        }
    }

    /**
     * Return the arc length of this curve, using controlPoints, knots and weights
     * as defined.
     *
     * @param ws a workspace for temp vars for the calculation.
     * @return the length of the curve.
     */
    public final double getArcLength( EvalWorkspace ws )
    {
        return computeArcLength( this.controlPoints, this.knots, this.weights, ws );
    }
    
    /**
     * Return the arc length of the given control point, knot and weight data.
     * 
     * @param c the control points of the curve we wish to find the arclength of.
     * @param u the knots of the curve we wish to find the arclength of.
     * @param w the weights of the curve we wish to find the arclength of.  May be null.
     * @param ws a workspace for temp vars for the calculation.
     * @return the arc length.
     */
    public static final double computeArcLength( PAN_CtlPoint[] c, double[] u, double[] w, EvalWorkspace ws )
    {
        int degree = computeOrder( c, u ) - 1;
        // Parametric domain is u[degree] to u[length - degree - 1]; the knots outside that range
        // only support the end spans.
        int topDegree = u.length - (degree + 1);
        double uLo = u[degree];
        double uHi = u[topDegree];
        return solveArcLength( c, u, w, uLo, uHi, ws );
    }
    
    /**
     * Return the parameter at which the arc length from the start of this curve
     * is half of s0.
     * 
     * @param point receives the point at the returned parameter.
     * @param ws a workspace for temp vars.
     * @param s0 the arc length of the curve, or a value not greater than zero to compute it.
     * @return the parameter value.
     */
    public final double findParameterAtLength( PAN_CtlPoint point, EvalWorkspace ws, double s0 )
    {
        return solveParameterAtLength( this.controlPoints, this.knots, this.weights, point, ws, s0 );
    }
    
    /**
     * Find the parameter at which the arc length measured from the start of the
     * curve equals half of s0, using a false position search.
     * 
     * @param c the control point set of the curve.
     * @param u the knot vector of the curve.
     * @param w the weight vector of the curve.  May be null.
     * @param point receives the point at the returned parameter.
     * @param ws a workspace for temp vars.
     * @param s0 the arc length of the curve, or a value not greater than zero to compute it.
     * @return the parameter value, with the point value filled in.
     */
	public static final double solveParameterAtLength( PAN_CtlPoint[] c,
	                                                   double[] u,
	                                                   double[] w, 
	                                                   PAN_CtlPoint point,
	                                                   EvalWorkspace ws,
	                                                   double s0 )
	{
	    int degree = computeOrder( c, u ) - 1;
        int topDegree = u.length - (degree + 1);
  	    double uLo = u[degree];
        double uHi = u[topDegree];

        double s0TParam;
        if ( s0 > 0.0 )
        {
        	// Finds the half-length point, not the point at length s0. Non-positive s0 means the
        	// total length is computed here.
        	s0TParam = 0.5 * s0;
        }
        else
        {
        	s0TParam = 0.5 * solveArcLength( c, u, w, uLo, uHi, ws );
        }
        
        // Convergence tolerance is 1/500 of the target length, for example 0.1 for a curve 100
        // long.
        double s0Tol = s0TParam / 500.0;

        // Bracketing parameters and the arc lengths at them.
        double uLoT = uLo;
        double sLoT = 0.0;
        double uHiT = uHi;
        double sHiT = s0TParam * 2.0;

        // Only true when the target is close to zero, meaning a degenerate curve; the start point
        // is returned.
        if ( Math.abs( s0TParam - sLoT ) <= s0Tol )
        {
            evaluateWithDerivative( c, u, w, findKnotSpan( uLoT, u, degree ), uLoT, point, null, ws );
            return uLoT;
        }

        if ( Math.abs( sHiT - sLoT ) < s0Tol )
        {
            double uT = (uLoT + uHiT) / 2.0;
            evaluateWithDerivative( c, u, w, findKnotSpan( uT, u, degree ), uT, point, null, ws );
            return uT;
        }

        int iters = 0;
        boolean searching;
        double uT;
        do {
            searching = false;

            // Interpolate between the bracketing parameters.
  	    	uT = uLoT + (uHiT - uLoT) * ((s0TParam - sLoT) / (sHiT - sLoT));

        	double arcLTol = solveArcLength( c, u, w, uLo, uT, ws );

            if ( arcLTol - s0TParam > s0Tol )
            {
                uHiT = uT;
                sHiT = arcLTol;
                searching = true;
            }

            if ( s0TParam - arcLTol > s0Tol )
            {
                uLoT = uT;
                sLoT = arcLTol;
                searching = true;
            }
        } while ( searching && (iters++ < 1000) );
        
        evaluateWithDerivative( c, u, w, findKnotSpan( uT, u, degree ), uT, point, null, ws );
        return uT;
	}


	/**
	 * Helper function which we use to compute arclength.
     *
     * @param c the control points of the curve we wish to find the arclength of.
     * @param u the knots of the curve we wish to find the arclength of.
     * @param w the weights of the curve we wish to find the arclength of.  May be null.
     * @param uLo the lower parameter bound.
     * @param uHi the upper parameter bound.
     * @param ws a workspace for temp vars for calcuation.
	 * @return the arclength for the given parameter range.
	 */
    private static final double solveArcLength( PAN_CtlPoint[] c,
                                                double[] u,
                                                double[] w,
                                                double uLo,
                                                double uHi,
                                                EvalWorkspace ws )
    {
    	double retV = 0.0;
    	int innerMinor;
    	int outerMinor;
        // Per-span Romberg tolerance, in absolute length units.
        double menoBigOh = 1.0e-9;

    	int order = computeOrder( c, u );
    	int minorLower;
    	int minorUpper;
    	double uMin;
    	double uMax;

    	minorLower = order - 1;
    	minorUpper = u.length - order;

    	uMin = u[minorLower];
    	uMax = u[minorUpper];

        // Bounds outside the domain throw; uLo greater than uHi is allowed but takes the else
        // branch below.
        if ( uLo < uMin || uLo > uMax || uHi < uMin || uHi > uMax )
            throw new IllegalArgumentException( "Invalid parameter bounds given." );

    	// Find the first knot not below uLo.
    	innerMinor = minorLower;
    	// Integration is split at interior knots, where the speed may have kinks, so that each
    	// Romberg call covers a smooth section.
    	while ( u[innerMinor] < uLo )
    	    innerMinor++;

    	// Find the last knot not above uHi.
    	outerMinor = minorUpper;
    	while ( u[outerMinor] > uHi )
    	    outerMinor--;

    	PAN_CtlPoint[] pt3d = { ws.scratchPoints[1], ws.scratchPoints[2] };

        // No inner coords.
        if ( innerMinor > outerMinor && uLo <= uHi )
            retV = rombergIntegrate( c, u, w, uLo, uHi, menoBigOh, ws, pt3d );
        else
        {
            // Integrate first segment.
            retV = rombergIntegrate( c, u, w, uLo, u[innerMinor], menoBigOh, ws, pt3d );
            
            // Now integrate intervening spans.
            for ( int i = innerMinor; i != outerMinor; i++ )
            {
                // Guards the loop from running past the end when innerMinor is already beyond
                // outerMinor.
                if ( i == u.length - 1 )
                    throw new ArrayIndexOutOfBoundsException( "Couldn't find last knot." );
                retV += rombergIntegrate( c, u, w, u[i], u[i + 1], menoBigOh, ws, pt3d );
            }
            
            // Now the last bit.
            retV += rombergIntegrate( c, u, w, u[outerMinor], uHi, menoBigOh, ws, pt3d );
        }
    	
        return retV;
    }

	
	/** 
	 * Helper method for solve arc length: the speed of the curve at a parameter.
	 * 
	 * @param c the control points.
	 * @param u the knots.
	 * @param w the weights, may be null.
	 * @param tParam the parameter value.
	 * @param ws a workspace for temp vars.
	 * @param pt3d scratch points receiving the point and the derivative.
	 * @return the length of the first derivative.
	 */
    private static double speedAt( PAN_CtlPoint[] c, double[] u, double[] w, 
                                   double tParam, EvalWorkspace ws, PAN_CtlPoint[] pt3d )
    {
        int degree = (computeOrder( c, u ) - 1);

        double accel = 0.0;
        int uInterval = findKnotSpan( tParam, u, degree );
        evaluateWithDerivative( c, u, w, uInterval, tParam, pt3d[0], pt3d[1], ws );
        // Speed is the Euclidean norm of the first derivative.
        accel = Math.sqrt( pt3d[1].dot( pt3d[1] ) );
            
        return accel;
    }

    /**
     * Use Romberg integration to add up speed from knot to knot.
     * 
     * @param c the control points of the interval we wish to integrate our speed over.
     * @param u the knots of the curve we wish to integrate.
     * @param w the weights of the curve we wish to integrate.  May be null.
     * @param uLo the lower parameter bound for calculation.
     * @param uHi the upper parameter bound for calculation.
     * @param uTol the convergence tolerance between successive estimates.
     * @param ws a workspace for temp vars for calculation.
     * @param pt3d a scratch space for temp vars for calculation.
     * @return the integrated length, or the last estimate if it did not converge.
     */
    public static double rombergIntegrate( PAN_CtlPoint[] c,
                                           double[] u,
                                           double[] w, 
                                           double uLo,
                                           double uHi,
                                           double uTol,
                                           EvalWorkspace ws,
                                           PAN_CtlPoint[] pt3d )
    {
        double result = 0.0;
        
        ws.ensureRombergCapacity( MAX_ROMBERG_LEVELS );
        
        double[] rom0 = ws.rombergPrev;
        double[] rom1 = ws.rombergCurr;
        
        double dt;
        
        // It's already done.
        if ( Math.abs( uHi - uLo ) < 1.0e-12 )
            return 0.0;
        
        dt = uHi - uLo;

        // Trapezoidal estimate over the whole interval.
        double timeH = speedAt( c, u, w, uLo, ws, pt3d ) + speedAt( c, u, w, uHi, ws, pt3d );
        // Level 0 uses the trapezoid rule with only the two endpoints.
        rom0[0] = 0.5 * dt * timeH;
    	
    	int expInterval = 1;

    	for ( int i = 1; i < MAX_ROMBERG_LEVELS; i++ )
    	{
            double sum = 0.0;
            
            // Sum the speed at the midpoints of the current subintervals.
            for ( int e = 1; e <= expInterval; e++ )
                sum += speedAt( c, u, w, uLo + ((e - 0.5) * dt), ws, pt3d );
                
            // Refined trapezoidal estimate.
            rom1[0] = 0.5 * ( rom0[0] + dt * sum);
	    	
            expInterval <<= 1;

            // recompute h
            dt = 0.5 * dt;

            // Richardson extrapolation.
            int pow4 = 1;
            for ( int j = 1; j <= i; j++ )
            {
                pow4 *= 4;
                // Row j removes the error term of order h^(2j); pow4 is 4^j, so the divisors run
                // 3, 15, 63 and so on.
                rom1[j] = (pow4 * rom1[j - 1] - rom0[j - 1]) / (pow4 - 1);
            }

            // Needs at least two extrapolated levels before testing. If the table never converges
            // the last estimate is returned.
            result = rom1[i];
            if ( i > 1 && Math.abs( rom1[i] - rom1[i - 1] ) < uTol )
            {
                break;
            }
            
            // Rows are swapped instead of copied; the row just computed becomes the previous one
            // for the next level.
            double[] temp = rom1;
            rom1 = rom0;
            rom0 = temp;
    	}
    	
        return result;
    }
}
