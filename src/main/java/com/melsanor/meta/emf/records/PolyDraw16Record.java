/*
 * This is the 16-bit form of the poly-draw record: it has the same layout and path-building as the
 * parent, but each point is two shorts.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

public class PolyDraw16Record extends PolyDrawRecord
{
	public PolyDraw16Record(RecordState2 state)
	{
		super(state);
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		readRectangle(in, getBounds());
		int count = in.readInt();
		CGeneralPath path = state.getPath();
		if (path == null)
		{
			path = getPath();
			path.reset();
		}
		// Bounds and count take 20 bytes, and each point needs 4 bytes plus a type byte, so a
		// 56-byte payload allows at most 7 points.
		if (count < 0 || count > (state.getDataSize() - 20) / 5)
		{
			throw new IOException("Invalid point count: " + count);
		}
		readPoints16(in, count, points, null);
		byte[] types = pointTypes;
		if (types == null || types.length < count)
		{
			// The type buffer grows only when it is too small and is kept between reads, so it may
			// be longer than count.
			pointTypes = types = new byte[count];
		}
		in.readFully(types, 0, count);
		appendPath(path, count, points, types);
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF PolyDraw16: " + getPath();
	}
}
