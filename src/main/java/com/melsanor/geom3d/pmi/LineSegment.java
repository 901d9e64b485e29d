/*
 * Models a straight segment stored as two end points, read in start-then-end order, and derives
 * its midpoint, direction and length from them. The geometric queries write into a working point
 * that the caller supplies; that point must not be null, and the queries assume both end points
 * have been read.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * A straight segment between two end points.
 */


public class LineSegment extends GeometryPrimitive
{
	/**
	 * Slot 0 is the start and slot 1 the end; both stay null until read.
	 */
	private PAN_CtlPoint[] endpoints = new PAN_CtlPoint[2];

	public LineSegment()
	{
	}

	public LineSegment(LineSegment lineSegment)
	{
		super(lineSegment);
		// The end points are copied, as read reuses the point objects of the source.
		for (int i = 0; i < 2; i++)
		{
			if (lineSegment.getControlPoints()[i] != null)
			{
				this.endpoints[i] = new PAN_CtlPoint(lineSegment.getControlPoints()[i]);
			}
		}
	}

	public GeometryPrimitive copy()
	{
		return new LineSegment(this);
	}

	public int getPointCount()
	{
		return (this.endpoints != null) ? this.endpoints.length : 0;
	}

	public int getSegmentCount()
	{
		return 1;
	}

	public int[] getIndices()
	{
		return new int[] { 0 };
	}

	public PAN_CtlPoint[] getControlPoints()
	{
		return endpoints;
	}

	public PAN_CtlPoint getStart(PAN_CtlPoint working)
	{
		working.setPoint(endpoints[0]);
		return working;
	}

	public PAN_CtlPoint getEnd(PAN_CtlPoint working)
	{
		working.setPoint(endpoints[1]);
		return working;
	}

	/**
	 * Computes (end + start) / 2; for ends (0,0,0) and (2,4,0) the result is (1,2,0).
	 */
	public PAN_CtlPoint getMidpoint(PAN_CtlPoint working)
	{
		working.setPoint(endpoints[1]);
		working.translate(endpoints[0]);
		working.scale(0.5);
		return working;
	}

	/**
	 * Takes end minus start and scales it to unit length. A straight segment has this one
	 * direction everywhere, which is why the end and midpoint tangents reuse it.
	 */
	public PAN_CtlPoint getTangentAtStart(PAN_CtlPoint working)
	{
		working.setPoint(endpoints[1]);
		working.offset(endpoints[0]);
		working.normalize();
		return working;
	}

	public PAN_CtlPoint getTangentAtEnd(PAN_CtlPoint working)
	{
		return getTangentAtStart(working);
	}
	
	public PAN_CtlPoint getTangentAtMidpoint(PAN_CtlPoint working)
	{
		return getTangentAtStart(working);
	}

	public double getLength()
	{
		return endpoints[0].distanceFrom(endpoints[1]);
	}

	public void accept(ShapeVisitor visitor)
	{
		if (visitor != null)
			visitor.visit(this);
	}

	public boolean isLarge()
	{
		return false;
	}

	public boolean read(ConvertedInputStream stream) throws IOException
	{
		boolean ret = super.read(stream);
		if(ret == false)
		{
		   return false;
		}
		
		endpoints[0] = stream.readPoint(endpoints[0]);
		endpoints[1] = stream.readPoint(endpoints[1]);

		return true;
	}

	public int getTypeCode()
	{
		return 1;
	}

}
