/*
 * Reads a list of points, each with a type byte, and replays them onto a path as moves, lines,
 * Bezier curves and closes. The points and path come from RecordState2 at construction. read fills
 * the points, then appendPath walks them together with their type bytes. When RecordState carries
 * a path, drawing goes onto that path instead of this record's own.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

public class PolyDrawRecord extends ShapeRecord
{
	private static final byte CLOSE_FLAG = (byte) 0x01;

	private static final byte LINE_FLAG = (byte) 0x02;

	private static final byte CURVE_FLAG = (byte) 0x04;

	/**
	 * The value 6, with both bits set, marks a move; it is tested by exact equality before the
	 * single-bit tests.
	 */
	private static final byte MOVE_FLAG = LINE_FLAG | CURVE_FLAG;

	private PAN_Rectangle bounds;

	protected PAN_CtlPolygon points;

	protected byte[] pointTypes;

	private CGeneralPath path;

	public PolyDrawRecord(RecordState2 state)
	{
		bounds = state.getBounds();
		points = state.getPolygon();
		path = state.getPath();
	}

	public final PAN_Rectangle getBounds()
	{
		return bounds;
	}

	public final CGeneralPath getPath()
	{
		return path;
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		readRectangle(in, bounds);
		int count = in.readInt();
		CGeneralPath path = state.getPath();
		if (path == null)
		{
			path = getPath();
			path.reset();
		}
		// Bounds and count take 20 bytes, and each point needs 8 coordinate bytes plus one type
		// byte, so a 56-byte payload allows 4 points.
		if (count < 0 || count > (state.getDataSize() - 20) / 9)
		{
			throw new IOException("Invalid point count: " + count);
		}
		readPoints32(in, count, points, null);
		byte[] types = pointTypes;
		if (types == null || types.length < count)
		{
			pointTypes = types = new byte[count];
		}
		// All count type bytes follow all count points in the stream.
		in.readFully(types, 0, count);
		appendPath(path, count, points, types);
	}

	protected final void appendPath(CGeneralPath path, int count,
		PAN_CtlPolygon points, byte[] types)
	{
		PAN_CtlPoint[] ppoints = points.points;
		for (int i = 0; i < count; i++)
		{
			byte type = types[i];
			PAN_CtlPoint point = ppoints[i];
			// Only the exact value 6 is a move; 7 has the line bit set, so it is drawn as a line
			// and then closed.
			if (type == MOVE_FLAG)
			{
				path.moveTo(point.x, point.y);
			}
			else if ((type & LINE_FLAG) != 0)
			{
				path.lineTo(point.x, point.y);
			}
			else if ((type & CURVE_FLAG) != 0)
			{
				// A curve point needs two more entries after it; the three points give the two
				// control points and the end point.
				PAN_CtlPoint cpt1 = ppoints[i + 1];
				PAN_CtlPoint cpt2 = ppoints[i + 2];
				path.curveTo(point.x, point.y,
					cpt1.x, cpt1.y, cpt2.x, cpt2.y);
				// The close flag is taken from the third point of the curve, and i skips the two
				// points already used.
				type = types[i + 2];
				i += 2;
			}
			if ((type & CLOSE_FLAG) != 0)
			{
				path.closePath();
			}
		}
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle boundsInto(PAN_Rectangle bounds)
	{
		bounds.setRectangle(this.bounds);
		return bounds;
	}

	@Override
	public String toString()
	{
		return "EMF PolyDraw: " + path;
	}
}
