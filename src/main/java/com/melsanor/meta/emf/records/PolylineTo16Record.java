/*
 * Works like the 16-bit polyline, but the point list starts with the current position taken from
 * RecordState, so the line continues from there.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class PolylineTo16Record extends Polyline16Record
{
	public PolylineTo16Record(RecordState2 state)
	{
		super(state);
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		readRectangle(in, getBounds());
		int count = in.readInt();
		// With a last point set the list holds count + 1 points; with none it holds only the
		// points read.
		readPoints16(in, count, getPoints(), state.getLastPoint());
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF PolylineTo16: " + getPoints();
	}
}
