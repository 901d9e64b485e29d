/*
 * Wraps at most one other primitive, whose type code and data follow its own record in the stream;
 * it has no points, segments or length of its own.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * A primitive that wraps another primitive read from the stream.
 */


public class NestedPrimitive extends GeometryPrimitive
{
	private GeometryPrimitive nested = null;

	public NestedPrimitive()
	{
		nested = null;
	}

	public NestedPrimitive(NestedPrimitive nestedPrimitive)
	{
		super(nestedPrimitive);
		// Deep copy: the nested primitive is copied rather than shared; a missing one stays null.
		this.nested = (nestedPrimitive.nested != null) ? nestedPrimitive.nested.copy() : null;
	}

	public GeometryPrimitive copy()
	{
		return new NestedPrimitive(this);
	}

	public boolean read(ConvertedInputStream stream) throws IOException
	{
		boolean ret = super.read(stream);
		if (ret == false)
		{
			return false;
		}
		
		// A leading int of 1 means a type code and a nested record follow. Any other value means
		// none follows: nested keeps its current value and the read succeeds.
		if (stream.readInt() == 1)
		{
			int typecode = stream.readInt();
			// createPrimitive returns a fresh object, so the wrapped primitive is never one of the
			// factory's shared instances. An unknown code yields null and fails the read.
			nested = PrimitiveFactory.createPrimitive(typecode);
			if (nested != null)
			{
				ret = nested.read(stream);
			}
			else
			{
				ret = false;
			}
		}
		return ret;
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
		return 10;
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
	
		public GeometryPrimitive getNested()
	{
		return nested;
	}

}
