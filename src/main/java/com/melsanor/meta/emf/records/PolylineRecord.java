/*
 * Reads a bounds rectangle, a point count and that many 32-bit points into the polygon from
 * RecordState2. The stored rectangle, not the points, is the source of the bounds reported.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class PolylineRecord extends ShapeRecord
{
	private PAN_Rectangle bounds;

	private PAN_CtlPolygon points;

	public PolylineRecord(RecordState2 state)
	{
		bounds = state.getBounds();
		points = state.getPolygon();
	}

	public final PAN_Rectangle getBounds()
	{
		return bounds;
	}

	public final PAN_CtlPolygon getPoints()
	{
		return points;
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		readRectangle(in, bounds);
		int count = in.readInt();
		// A negative count makes readPoints32 throw an IOException.
		readPoints32(in, count, points, null);
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle boundsInto(PAN_Rectangle bounds)
	{
		// Sets the caller's rectangle from the stored bounds and returns that same caller object.
		bounds.setRectangle(this.bounds);
		return bounds;
	}

	@Override
	public String toString()
	{
		return "EMF Polyline: " + points;
	}
}
