/*
 * A record with no payload of its own: read consumes nothing, and accept just hands the record to
 * the visitor.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class RealizePaletteRecord extends PointRecord
{
	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		// No record data is read.
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF RealizePalette";
	}
}
