/*
 * Holds a single point read from a stream, an int that getNestedCount reports, and a visibility
 * flag set at construction. As a primitive it exposes no control points, segments or length.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * A single point.
 */
public class PointPrimitive extends GeometryPrimitive
{
	private PAN_CtlPoint point = null;
	private int index = 0;
	/**
	 * True by default; the factory builds hidden instances with false for its range of hidden
	 * tags.
	 */
	private boolean visible;

	public PointPrimitive()
	{
		this(true);
	}

	public PointPrimitive(boolean visible)
	{
		point = null;
		index = 0;
		this.visible = visible;
	}

	public PointPrimitive(PointPrimitive pointPrimitive)
	{
		super(pointPrimitive);
		this.point = new PAN_CtlPoint(pointPrimitive.point);
		this.index = pointPrimitive.index;
		this.visible = pointPrimitive.visible;
	}

	public GeometryPrimitive copy()
	{
		return new PointPrimitive(this);
	}

	public boolean read(ConvertedInputStream stream) throws IOException
	{
		boolean ret = super.read(stream);
		if (ret == false)
		{
			return false;
		}

		// Reads the point, reusing the current object when one is present, then the int that
		// getNestedCount returns; visibility is not part of the record.
		point = stream.readPoint(point);
		index = stream.readInt();
		return true;
	}

	public PAN_CtlPoint getPoint()
	{
		return point;
	}

	/**
	 * @return the number of primitives nested in this point, which follow it in the stream
	 */
	public int getNestedCount()
	{
		return index;
	}

	public int getSegmentCount()
	{
		return 0;
	}

	public int getPointCount()
	{
		return 0;
	}

	public int getTypeCode()
	{
		return 7;
	}

	public PAN_CtlPoint[] getControlPoints()
	{
		return new PAN_CtlPoint[0];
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
	
	public boolean isVisible()
	{
		return visible;
	}
	
	void setVisible(boolean visible){
		this.visible = visible;
	}
}
