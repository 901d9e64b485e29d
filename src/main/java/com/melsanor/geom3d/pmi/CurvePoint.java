/*
 * Holds one point read from a stream, together with a parameter value and a mode byte. It presents
 * that point through the primitive interface as a single control point with no segments and zero
 * length. read fills the fields after the base class read succeeds. The start, end and midpoint
 * queries all resolve to that same point through evaluate, which fills a working point the caller
 * supplies or allocates one.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * Represents a point on a curve.
 */
public class CurvePoint extends GeometryPrimitive
{
	public static final int CODE_0  = 0;
	public static final int CODE_1  = 1;
	public static final int CODE_2  = 2;
	public static final int CODE_3  = 3;
	public static final int CODE_4  = 4;
	public static final int CODE_5  = 5;
	public static final int CODE_6  = 6;
	public static final int CODE_7  = 7;
	public static final int CODE_8  = 8;	
	public static final int CODE_9  = 9;
	public static final int CODE_10 = 10;
	public static final int CODE_11 = 11;
	public static final int CODE_12 = 12;
	public static final int CODE_13 = 13;
	public static final int CODE_14 = 14;
	public static final int CODE_15 = 15;
	

	/**
	 * One-slot array that getControlPoints creates on first use; every later call returns this
	 * same array.
	 */
	private PAN_CtlPoint[] pointArray = null;
	private PAN_CtlPoint point = null;
	/**
	 * Stays -1 until read stores the value from the stream.
	 */
	private double parameter = -1;
	private int mode = 0;
	
	public CurvePoint()
	{
		this.point = null;
		this.pointArray = null;
	}
	
	public CurvePoint( CurvePoint curvePoint )
	{
		super(curvePoint);
		this.point = new PAN_CtlPoint(curvePoint.point);
		this.parameter = curvePoint.parameter;
	}
	
	public GeometryPrimitive copy()
	{
		return new CurvePoint(this);
	}
	
	/**
	 * After the base record, reads the point (reusing the current object when one is present),
	 * then a double for the parameter and one byte for the mode.
	 */
	public boolean read(ConvertedInputStream stream) throws IOException
	{
		boolean ret = super.read(stream);
		if (ret == false)
		{
			return(false);
		}
		
		point = stream.readPoint(point);
		parameter = stream.readDouble();
		mode = stream.readByte();
		return true;
	}
	
	public int getSegmentCount()
	{
		return 0;
	}

	public int getPointCount()
	{
		return 1;
	}

	public int getTypeCode()
	{
		return 6;
	}
	
	public PAN_CtlPoint[] getControlPoints()
	{
		if (pointArray == null)
		{
			pointArray = new PAN_CtlPoint[1];
		}
		// The slot is refreshed on each call, so it tracks the point object that the latest read
		// left.
		pointArray[0] = point;
		return pointArray;
	}
	
	public int[] getIndices()
	{
		return new int[0];
	}
	
	public double getLength()
	{
		return 0;
	}
	
	public void accept(ShapeVisitor visitor)
	{
		visitor.visit(this);
	}

	public boolean isLarge()
	{
		return false;
	}

	public PAN_CtlPoint getPoint()
	{
		return point;
	}

	public double getParameter()
	{
		return parameter;
	}

	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Returns null when no point has been read. Otherwise it returns a copy of the point: a new
	 * object when working is null, or else working overwritten in place.
	 */
	private PAN_CtlPoint evaluate(PAN_CtlPoint working)
	{
		if (this.point == null)
			working = null;
		else if (working == null)
			working = new PAN_CtlPoint(this.point);
		else
			working.setPoint(this.point);
		return working;
	}
	
	public PAN_CtlPoint getStart(PAN_CtlPoint working)
	{
		return evaluate(working);
	}
	
	public PAN_CtlPoint getEnd(PAN_CtlPoint working)
	{
		return evaluate(working);
	}

	public PAN_CtlPoint getMidpoint(PAN_CtlPoint working)
	{
		return evaluate(working);
	}
}
