/*
 * Base of the record types: each subclass reads its payload from a DataInput in read, hands itself
 * to a visitor in accept, and reports its bounds into a rectangle the caller passes in. The
 * protected helpers decode the common payload pieces (points, rectangles, sizes, point lists,
 * colors, transforms, regions). They write into objects the caller supplies instead of returning
 * new ones.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.meta.attributes.RegionAttributes;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

public abstract class EmfRecord
{
	public EmfRecord()
	{
	}

	public abstract void read(DataInput in, RecordState state)
		throws IOException;

	public abstract void accept(RecordVisitor visitor) throws InterruptedException;

	public abstract PAN_Rectangle boundsInto(PAN_Rectangle bounds);

	protected static final void readPoint(DataInput in, PAN_CtlPoint point)
		throws IOException
	{
		// Reads x then y, each as a 32-bit int; Java evaluates the arguments left to right, which
		// keeps that order.
		point.setPoint(in.readInt(), in.readInt());
	}

	protected final void readRectangle(DataInput in, PAN_Rectangle bounds)
		throws IOException
	{
		// Stored as left, top, right, bottom and converted to width and height, e.g. 10, 20, 110,
		// 70 gives a 100 by 50 rectangle at (10, 20).
		int left = in.readInt(), top = in.readInt();
		bounds.setRectangle(left, top, in.readInt() - left, in.readInt() - top);
	}

	protected final void readSize(DataInput in, Dimension size)
		throws IOException
	{
		size.width = in.readInt();
		size.height = in.readInt();
	}

	protected final void readPoints16(DataInput in, int count,
		PAN_CtlPolygon intoPoly, PAN_CtlPoint lastPoint) throws IOException
	{
		// A negative count throws before the polygon is touched; a count of zero yields an empty
		// polygon, or one holding only lastPoint.
		if (count < 0)
		{
			throw new IOException("Invalid point count: " + count);
		}
		// When lastPoint is given it becomes the first vertex, so the list has count + 1 points
		// and starts at the current position.
		if (lastPoint != null)
		{
			intoPoly.reset(count + 1);
			intoPoly.addPoint(lastPoint);
		}
		else
		{
			intoPoly.reset(count);
		}
		for (int i = 0; i < count; i++)
		{
			// Each coordinate is a signed 16-bit value.
			intoPoly.addPoint(in.readShort(), in.readShort());
		}
	}

	protected final void readPoints32(DataInput in, int count,
		PAN_CtlPolygon intoPoly, PAN_CtlPoint lastPoint) throws IOException
	{
		if (count < 0)
		{
			throw new IOException("Invalid point count: " + count);
		}
		if (lastPoint != null)
		{
			intoPoly.reset(count + 1);
			intoPoly.addPoint(lastPoint);
		}
		else
		{
			intoPoly.reset(count);
		}
		for (int i = 0; i < count; i++)
		{
			// Same layout as readPoints16, but each coordinate is a 32-bit int.
			intoPoly.addPoint(in.readInt(), in.readInt());
		}
	}

	public void readColorRef(DataInput in, ColorAttribute color) throws IOException {
		// The low 24 bits go to the rgb value and the top byte to alpha, e.g. 0x01FF8000 gives rgb
		// 0xFF8000 and alpha 1.
		int colorRef = in.readInt();
		color.setRgb(colorRef&0xFFFFFF);
		color.setAlpha((colorRef>>>24)&0xFF);
	}

	/**
	 * Reads the COLORREF of a pen.
	 */
	protected final void readPenColor(DataInput in, ColorAttribute pen) throws IOException {
		readColorRef(in, pen);
	}

	/**
	 * Reads the COLORREF of a brush.
	 */
	protected final void readBrushColor(DataInput in, ColorAttribute brush) throws IOException {
		readColorRef(in, brush);
	}

	protected final void readTransform(DataInput in, Transform2D transform)
		throws IOException
	{
		double m00 = in.readFloat(), m01 = in.readFloat(), m10 = in
			.readFloat(), m11 = in.readFloat(), dx = in.readFloat(), dy = in
			.readFloat();
		// XFORM maps row vectors (x' = x*m00 + y*m10 + dx); Transform2D maps column vectors.
		transform.setMatrix(m00, m10, m01, m11);
		transform.setOffset(dx, dy);
	}

	protected final void readRegion(DataInput in, RegionAttributes ra, PAN_Rectangle bounds)
			throws IOException {
		// Header fields come in the order size, type, rectangle count, size; then come the bounds
		// rectangle and count further rectangles.
		int rgnSize = in.readInt();
		int type = in.readInt();
		int count = in.readInt();
		ra.setRectangleCount(count);
		int rgnSize2 = in.readInt();
		readRectangle(in, bounds);
		ra.setBounds(bounds);
		// bounds is reused for every rectangle, so on return it holds the last rectangle read, or
		// the region bounds when count is 0.
		for (int i = 0; i < count; i++) {
			readRectangle(in, bounds);
			ra.addRectangle(bounds);
		}
	}
}
