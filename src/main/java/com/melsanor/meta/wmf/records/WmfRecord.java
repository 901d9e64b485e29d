/*
 * Base for metafile records. Subclasses read their fields from a DataInput after the header,
 * report bounds, and dispatch themselves to a RecordVisitor. The helpers here decode 16-bit
 * coordinates into points, rectangles and polygons, filling and returning the object passed in so
 * callers can reuse instances.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

public abstract class WmfRecord {

	private String name;

	public abstract void read(DataInput in, RecordHeader header)
			throws IOException;

	public abstract void accept(RecordVisitor v) throws IOException,
			InterruptedException;

	public abstract PAN_Rectangle getBounds(PAN_Rectangle r);

	protected void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public final Color readColor(DataInput in) throws IOException {
		return Util.getRGBColor(in.readInt());
	}

	public void readColorAttributes(DataInput in, ColorAttribute strokeColor)
			throws IOException {
		int strokeColorAttr = in.readInt();
		// The low 24 bits are the RGB value and the top byte is alpha, so 0x80FF0000 yields rgb
		// 0xFF0000 and alpha 0x80; >>> binds tighter than &, so the shift happens first.
		strokeColor.setRgb(strokeColorAttr & 0x00FFFFFF);
		strokeColor.setAlpha(strokeColorAttr >>> 0x18 & 0xFF);
	}

	protected final Point readPoint(DataInput in, Point p) throws IOException {
		// The y coordinate comes first in the stream, unlike readPolygon and readPairPanRectangle,
		// which read x first.
		p.y = in.readShort();
		p.x = in.readShort();
		return p;
	}

	protected final PAN_CtlPoint readCtlPoint(DataInput in, PAN_CtlPoint p)
			throws IOException {
		short y = in.readShort();
		short x = in.readShort();
		p.setPoint(x, y);
		return p;
	}

	protected final Rectangle readCornerRectangle(DataInput in, Rectangle r)
			throws IOException {
		short y1 = in.readShort();
		short x1 = in.readShort();
		short y2 = in.readShort();
		short x2 = in.readShort();

		// Corners may arrive in either order; the minimum and the absolute difference give a
		// non-negative size, so x1=20, x2=5 gives x=5, width=15.
		r.x = Math.min(x1, x2);
		r.y = Math.min(y1, y2);
		r.width = Math.abs(x2 - x1);
		r.height = Math.abs(y2 - y1);

		return r;
	}

	protected final PAN_Rectangle readCornerPanRectangle(DataInput in,
			PAN_Rectangle r) throws IOException {
		short y1 = in.readShort();
		short x1 = in.readShort();
		short y2 = in.readShort();
		short x2 = in.readShort();

		r.setFrame(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math
				.abs(y2 - y1));
		return r;
	}

	protected final Rectangle readXywhRectangle(DataInput in, Rectangle r)
			throws IOException {
		// Fields arrive as height, width, y, x and are kept as read, with no normalization, so a
		// negative width stays negative.
		short height = in.readShort();
		short width = in.readShort();
		short y = in.readShort();
		short x = in.readShort();

		r.setBounds(x, y, width, height);
		return r;
	}

	protected final PAN_Rectangle readXywhPanRectangle(DataInput in,
			PAN_Rectangle r) throws IOException {
		short height = in.readShort();
		short width = in.readShort();
		short y = in.readShort();
		short x = in.readShort();

		r.setFrame(x, y, width, height);
		return r;
	}

	protected final PAN_Rectangle readPairPanRectangle(DataInput in,
			PAN_Rectangle r) throws IOException {
		short x1 = in.readShort();
		short y1 = in.readShort();
		short x2 = in.readShort();
		short y2 = in.readShort();

		r.setFrame(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math
				.abs(y2 - y1));
		return r;
	}

	protected final PAN_CtlPolygon readPolygon(DataInput in, int npoints,
			PAN_CtlPolygon p) throws IOException {
		// Reset first so a reused polygon drops earlier points; each point is then read x before
		// y.
		p.reset(npoints);
		for (int i = 0; i < npoints; i++) {
			short x = in.readShort();
			short y = in.readShort();
			p.addPoint(x, y);
		}
		return p;
	}

	@Override
	public String toString() {
		// An unnamed record prints as "null ".
		return getName() + " ";
	}
}
