/*
 * Reads a counted list of control points followed by a weight and a degree, and exposes the points
 * as its control points; it reports no segments and zero length. read grows the point array in
 * steps and reuses both the array and its point objects across reads. pointCount, not the array
 * length, therefore marks how many entries are valid.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * NURBS curve (non-uniform rational B-spline)
 */
public class NurbsCurve extends GeometryPrimitive
{
	private static final int MAX_POINT_COUNT = 20000;
	private int pointCount = 0;
	private PAN_CtlPoint[] points = null;
	private double weight = -1;
	private int degree = 0;
	
	public NurbsCurve()
	{
	}

	public NurbsCurve( NurbsCurve nurbsCurve )
	{
		super(nurbsCurve);
		// The copy holds exactly pointCount entries with its own point objects, as readPoint reuses
		// those of the source; weight and degree are copied as well.
		this.points = new PAN_CtlPoint[nurbsCurve.getPointCount()];
		for (int i = 0; i < nurbsCurve.getPointCount(); i++)
		{
			this.points[i] = new PAN_CtlPoint(nurbsCurve.getControlPoints()[i]);
		}
		this.pointCount = nurbsCurve.getPointCount();
		this.weight = nurbsCurve.getWeight();
		this.degree = nurbsCurve.getDegree();
	}
	
	public GeometryPrimitive copy()
	{
		return new NurbsCurve(this);
	}

	public int getPointCount()
	{
		return pointCount;
	}

	public int getSegmentCount()
	{
		return 0;
	}
	
	public int[] getIndices()
	{
		return new int[0];
	}
	
	public double getLength()
	{
		return 0;
	}
		
	public PAN_CtlPoint[] getControlPoints()
	{
		return points;
	}

	public PAN_CtlPoint[] getPoints()
	{
		return this.points;
	}
	
	/**
	 * Returns the stored first point itself; working is not used.
	 */
	public PAN_CtlPoint getStart(PAN_CtlPoint working)
	{
		return points[0];
	}
	
	public PAN_CtlPoint getEnd(PAN_CtlPoint working)
	{
		return points[pointCount-1];
	}

	public double getWeight()
	{
		return weight;
	}
	
	public int getDegree()
	{
		return degree;
	}
	
	public boolean read(ConvertedInputStream stream) throws IOException
	{
		boolean ret = super.read(stream);
		if(ret == false)
		{
			return false;
		}
		
		// A negative count fails the read before any point, weight or degree changes.
		int count = stream.readInt();
		if (count < 0)
		{
			return false;
		}
		
		boolean grown = false;
		for(int i = 0; i < count; i++)
		{
			// Grows only when the next index falls past the current array. An array left from an
			// earlier, larger read is kept as it is.
			if (points == null || points.length <= i)
			{
				points = growPoints(points, i, count);
				grown = true;
			}
			points[i] = readPoint(stream, points[i]);
		}
		if (grown && points.length > count)
		{
			points = growPoints(points, count, count);
		}
		this.pointCount = count;
		
		this.weight = stream.readDouble();
		this.degree =  stream.readByte();

		return true;
	}

	private static PAN_CtlPoint[] growPoints(PAN_CtlPoint[] old, int index, int count)
	{
		// Capacity doubles from the index, with a floor of 16 and a ceiling of count. It is
		// computed in long so that 2 * index cannot overflow. For count 100 the array grows to 16,
		// 32, 64 and then 100.
		int capacity = (int) Math.min(count, Math.max(16L, 2L * index));
		PAN_CtlPoint[] array = new PAN_CtlPoint[capacity];
		if (old != null)
		{
			System.arraycopy(old, 0, array, 0, Math.min(old.length, capacity));
		}
		return array;
	}

	/**
	 * Reads x, y and z as three floats into the given point, creating a point only when the slot
	 * is empty.
	 */
	private PAN_CtlPoint readPoint(ConvertedInputStream stream, PAN_CtlPoint point) throws IOException
	{
		if (point == null)
		{
			point = new PAN_CtlPoint();
		}
		point.x = stream.readFloat();
		point.y = stream.readFloat();
		point.z = stream.readFloat();
		return point;
	}
		
	public void accept(ShapeVisitor visitor)
	{
		visitor.visit(this);
	}

	public boolean isLarge()
	{
		return (pointCount > MAX_POINT_COUNT ) ? true : false;
	}

	public int getTypeCode()
	{
		return 12;
	}

}
