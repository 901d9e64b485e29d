/*
 * Holds an arc given by a center point, a radius and start and sweep angles. read fills these from
 * the record data, and accept hands the record to a visitor. The bounds it reports are the square
 * around the full circle, not just the swept part.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class AngleArcRecord extends ShapeRecord
{
	private PAN_CtlPoint center;

	private double radius, startAngle, sweepAngle;

	public AngleArcRecord(RecordState2 state)
	{
		center = state.getPoint();
	}

	public PAN_CtlPoint getCenter()
	{
		return center;
	}

	public double getRadius()
	{
		return radius;
	}

	public double getStartAngle()
	{
		return startAngle;
	}

	public double getSweepAngle()
	{
		return sweepAngle;
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		// Reads center x and y as ints, then the radius as an int, then the two angles as floats;
		// this order must match the stream.
		readPoint(in, center);
		radius = in.readInt();
		startAngle = in.readFloat();
		sweepAngle = in.readFloat();
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle boundsInto(PAN_Rectangle bounds)
	{
		final double r = getRadius();
		// Example: center (50, 40) with radius 10 gives a frame at x 40, y 30 with width and
		// height 20.
		bounds.setFrame(center.getX() - r, center.getY() - r, r + r, r + r);
		return bounds;
	}

	@Override
	public String toString()
	{
		return "EMF AngleArc: [ ctr pt=" + getCenter() + ", radius="
			+ getRadius() + ", start degrees ccw=" + getStartAngle()
			+ ", sweep degrees ccw=" + getSweepAngle() + " ]";
	}
}
