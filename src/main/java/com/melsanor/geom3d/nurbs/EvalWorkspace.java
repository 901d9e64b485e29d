/*
 * Holds reusable scratch arrays for curve evaluation and Romberg integration, so repeated calls
 * avoid allocating. Buffers are sized from a degree and only ever grow; callers call
 * ensureCapacity or ensureRombergCapacity before use.
 */
package com.melsanor.geom3d.nurbs;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Workspace structure for repeated evaluation operations.
 */
public class EvalWorkspace
{
    public PAN_CtlPoint[]   pointBuffer = null;
    public double[]         knotBuffer = null;
    public double[]         weightBuffer = null;
    
    public double[]           rombergPrev = null;
    public double[]           rombergCurr = null;
    
    /**
     * Fixed at three points, filled by the constructor and never resized.
     */
    public PAN_CtlPoint[] scratchPoints = new PAN_CtlPoint[3];

    public EvalWorkspace()
    {
        this( 3 );
    }
    
    public EvalWorkspace( int degree )
    {
        ensureCapacity( degree );
        for ( int i = 0; i < scratchPoints.length; i++ )
            scratchPoints[i] = new PAN_CtlPoint();
    }

    public void ensureCapacity( int degree )
    {
        // Growing copies the old references, so the new slots stay null and users must create
        // points there.
        if ( this.pointBuffer == null || this.pointBuffer.length < degree + 1 )
        {
            PAN_CtlPoint[] temp = new PAN_CtlPoint[degree + 1];
            if ( this.pointBuffer != null )
                System.arraycopy( this.pointBuffer, 0, temp, 0, this.pointBuffer.length );

            this.pointBuffer = temp;
        }
        
        // Degree 3 gives a knot buffer of 6, while the point and weight buffers hold 4.
        if ( this.knotBuffer == null || this.knotBuffer.length < 2 * degree )
            this.knotBuffer = new double[2 * degree];
        
        if ( this.weightBuffer == null || this.weightBuffer.length < degree + 1 )
            this.weightBuffer = new double[degree + 1];
    }
    
    public void ensureRombergCapacity( int capacity )
    {
        // Reallocation discards the old contents, since each row is rewritten on use.
        if ( this.rombergPrev == null || this.rombergPrev.length < capacity )
            this.rombergPrev = new double[capacity];
        
        if ( this.rombergCurr == null || this.rombergCurr.length < capacity )
            this.rombergCurr = new double[capacity];        
    }
}
