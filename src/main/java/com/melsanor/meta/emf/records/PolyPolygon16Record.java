/*
 * Same as the 16-bit poly-polyline record, except that read passes true, so each figure is closed
 * after its last point.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class PolyPolygon16Record extends PolyPolyline16Record
{
	public PolyPolygon16Record(RecordState2 state)
	{
		super(state);
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		readPolyFigures(in, state, true);
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF PolyPolygon16: " + getPath();
	}
}
