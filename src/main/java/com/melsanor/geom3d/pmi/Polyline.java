package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * A polyline through a list of points, optionally closed.
 */


public class Polyline extends GeometryPrimitive
{
	private PAN_CtlPoint[] points = null;
	private int pointCount = 0;
	private boolean closed = false;

	public Polyline()
	{
	}

	public Polyline( Polyline polyline )
	{
		super(polyline);
		this.points = new PAN_CtlPoint[polyline.getPointCount()];
		for (int i = 0; i < polyline.getPointCount(); i++)
		{
			this.points[i] = new PAN_CtlPoint(polyline.getControlPoints()[i]);
		}
		this.pointCount = polyline.getPointCount();
		this.closed = polyline.closed;
	}

	public GeometryPrimitive copy()
	{
		return new Polyline(this);
	}

	public int getPointCount()
	{
		return pointCount;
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
		return points;
	}

	public PAN_CtlPoint getStart(PAN_CtlPoint working)
	{
		working.setPoint(points[0]);
		return working;
	}

	public PAN_CtlPoint getEnd(PAN_CtlPoint working)
	{
		working.setPoint(points[pointCount-1]);
		return working;
	}

	/**
	 * A loop is closed when the first and last points are equal.
	 */
	private boolean isClosedLoop()
	{
		return points[0].equals(points[pointCount-1]);
	}
	
	public PAN_CtlPoint getMidpoint(PAN_CtlPoint working)
	{		
		// Binary search on the arc length.
		// The points may not be evenly spaced, so the control point count is not a measure of the length.
		
		int loIndex = 0;
		// Uses pointCount, not the array length, so extra capacity in a reused array is not
		// searched.
		int hiIndex = this.pointCount - 1;
		
		// Don't do any work if there is no subdivision.
		if(loIndex == (hiIndex-1))
		{
			working.setPoint(this.points[hiIndex]);
			working.offset(this.points[loIndex]);
			working.scale(0.5d);
			working.translate(this.points[loIndex]);
			return working;
		}
		
		double full = getLength();
		double targetLength = full/2;
		double diff = 0;
		// The search stops once the half length is within 1/500 of the target; e.g. a full length
		// of 100 gives target 50 and threshold 0.1.
		double threshold = targetLength/500;
		
		while (loIndex < (hiIndex - 1))
		{
			// The unsigned shift avoids a negative midpoint if the index sum overflows.
			int m = (loIndex + hiIndex) >>> 1;
			double loLength = arcLength(this.points[0], this.points[m]);
			diff = loLength - targetLength;
			if( diff > threshold)
			{
				hiIndex = m;
			}
			else if(-diff > threshold)
			{
				loIndex = m;
			}
			else
			{
				working.setPoint(this.points[m]);
				return working;
			}
		}
		
		double loLength = arcLength(this.points[loIndex], this.points[hiIndex]);
		// The arc length from the first point is used as the length up to loIndex.
		double start = arcLength(points[0], points[loIndex]);

		// Interpolate.
		double ratio = 0;
		if(loLength > 1.e-12)
		{
			ratio = (targetLength - start)/loLength;
		}
		
		// A ratio outside [0,1] cannot lie between the two bracketing points, so the origin is
		// returned instead.
		if (ratio < 0 || ratio > 1)
		{
			working.setPoint(0,0,0);
			return working;
		}
		working.setPoint(this.points[hiIndex]);
		working.offset(this.points[loIndex]);
		working.scale(ratio);
		working.translate(this.points[loIndex]);
		return working;
	}
	
	private double arcLength(PAN_CtlPoint start, PAN_CtlPoint end)
	{
		// Each end must lie on some segment; otherwise the length is taken as 0.
		int iStart = findSegment(start);
		int iEnd = findSegment(end);
		
		if (iStart < 0 || iEnd < 0)
			return 0;
		
		if (iStart == iEnd)
		{
			PAN_CtlPoint diff = new PAN_CtlPoint(end);
			diff.offset(start);
			return diff.norm();
		}

		double length = 0;
		PAN_CtlPoint segment = new PAN_CtlPoint();
		
		// begin interpolated fractional segment
		segment.setPoint(points[iStart+1]);
		segment.offset(start);
		length += segment.norm();
		
		// middle interior segments
		PAN_CtlPoint prev = new PAN_CtlPoint(points[iStart+1]);
		PAN_CtlPoint tip = new PAN_CtlPoint(points[iStart+1]);
		for (int i = iStart+2 ; i <= iEnd ; ++i)
		{
			prev = tip;
			tip = points[i];
			
			segment.setPoint(tip);
			segment.offset(prev);
			length += segment.norm();
		}
		
		// end interpolated fractional segment
		segment.setPoint(end);
		segment.offset(tip);
		length += segment.norm();
		
		return length;

	}

	private int findSegment(PAN_CtlPoint point)
	{
		// A point is on segment i when it equals points[i+1], or when the directions from
		// points[i] and from points[i+1] match the segment direction and its reverse to within
		// 1e-4. Returns -1 if no segment matches.
		if (point.equals(this.points[0])) // optimize for start point
			return 0;
		
		PAN_CtlPoint e0 = new PAN_CtlPoint(), e1 = new PAN_CtlPoint(), e2 = new PAN_CtlPoint();
		for (int i = 0 ; i < this.pointCount-1 ; ++i) 
		{
			// optimize for points that are control points
			if (point.equals(this.points[i+1])) 
				return i;
			e0.setPoint(this.points[i+1]);
			e0.offset(this.points[i]);
			e1.setPoint(point);
			e1.offset(this.points[i]);
			e2.setPoint(point);
			e2.offset(this.points[i+1]);
			
			e0.normalize(); e1.normalize(); e2.normalize();
			
			if (Math.abs(e0.dot(e1) - 1) < 1.e-4 && Math.abs(e0.dot(e2) + 1) < 1.e-4)
				return i;
		}
		return -1;
	}

	public PAN_CtlPoint getTangentAtStart(PAN_CtlPoint working)
	{
		return tangentAt(getStart(new PAN_CtlPoint()), working);
	}

	public PAN_CtlPoint getTangentAtEnd(PAN_CtlPoint working)
	{
		working.setPoint(this.points[pointCount-1]);
		working.offset(this.points[pointCount-2]);
		working.normalize();
		return working;
	}

	public PAN_CtlPoint getTangentAtMidpoint(PAN_CtlPoint working)
	{
		return tangentAt(getMidpoint(new PAN_CtlPoint()), working);
	}

	/**
	 * Gets the tangent at the given point, which is NOT parametric but is the spatial tangent at the point,
	 * or the zero vector when the point lies on no segment, such as the origin getMidpoint falls back to
	 */
	private PAN_CtlPoint tangentAt(PAN_CtlPoint point, PAN_CtlPoint tangent)
	{
		int i = this.findSegment(point);
		if (i < 0)
		{
			tangent.setPoint(0, 0, 0);
			return tangent;
		}
		tangent.setPoint(this.points[i+1]);
		tangent.offset(this.points[i]);
		tangent.normalize();
		// At an interior vertex the two adjoining unit directions are summed and renormalized to
		// average the incoming and outgoing tangents.
		if(i < this.pointCount-2 && point.equals( this.points[i+1]) )
		{
			PAN_CtlPoint tangent2 = new PAN_CtlPoint(this.points[i+2]);
			tangent2.offset(this.points[i+1]);
			tangent2.normalize();
			tangent.translate(tangent2);
			tangent.normalize();
		}
		return tangent;
	}

	/**
	 * Reads a polyline from the stream 
	 */
	public boolean read(ConvertedInputStream stream) throws IOException
	{
		boolean ret = super.read(stream);
		if (ret == false)
		{
			return false;
		}
		
		int count = stream.readInt();
		if (count < 0)
		{
			return false;
		}
		
		boolean grown = false;
		for (int i = 0; i < count; i++)
		{
			if (points == null || points.length <= i)
			{
				points = growPoints(points, i, count);
				grown = true;
			}
			// Existing point objects are reused by readPoint where the array already holds them.
			points[i] = stream.readPoint(points[i]);
		}
		if (grown && points.length > count)
		{
			points = growPoints(points, count, count);
		}
		pointCount = count;
		closed = stream.readBoolean();
		return true;
	}

	private static PAN_CtlPoint[] growPoints(PAN_CtlPoint[] old, int index, int count)
	{
		// Same growth rule as in NurbsCurve: doubling from 16, capped at count, with long
		// arithmetic to avoid overflow.
		int capacity = (int) Math.min(count, Math.max(16L, 2L * index));
		PAN_CtlPoint[] array = new PAN_CtlPoint[capacity];
		if (old != null)
		{
			System.arraycopy(old, 0, array, 0, Math.min(old.length, capacity));
		}
		return array;
	}

	public double getLength()
	{
		double length = 0;
		// The sum runs over the consecutive points only; the closed flag adds no closing segment.
		for (int i = 1; i < pointCount; i++)
		{
			length += points[i-1].distanceFrom(points[i]);
		}
		return length;
	}
	
	public boolean isClosed()
	{
		return closed;
	}

	public void accept(ShapeVisitor visitor)
	{
		visitor.visit(this);
	}
	
	public boolean isLarge()
	{
		return false;
	}

	public int getTypeCode()
	{
		return 4;
	}

}
