/*
 * Reads an arrow-decorated line record: a flag byte, four x values and four y values, then arrow
 * width and height only when an arrow flag is set, before passing on to MetaRecord. The x and y
 * groups each hold the start arrow vector, the end arrow vector and the two line endpoints, in
 * that order. buildOutline turns the line and both arrow vectors into a four-point polygon.
 * getBounds keeps that polygon in a field and measures it, so readData must run first to supply
 * its values.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class ArrowLine extends MetaRecord {

	/**
	 * Size of each coordinate group read in readData and of the outline polygon.
	 */
	private static final int pointCount = 4;

	private static final byte startArrowFlag = (byte) 0x1;
	private static final byte endArrowFlag = (byte) 0x2;
	private byte flags;
	private PAN_Line line = new PAN_Line();
	private double arrowWidth;
	private double arrowHeight;
	private PAN_CtlPoint startArrow = new PAN_CtlPoint();
	private PAN_CtlPoint endArrow = new PAN_CtlPoint();
	private double[] coords = new double[pointCount];
	private PAN_CtlPolygon outline = new PAN_CtlPolygon(pointCount);

	public ArrowLine() {
	}

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		// Clears the cached outline so the next getBounds rebuilds it from the coordinates read
		// below.
		outline.reset(pointCount);
		flags = source.readByte();
		// One scratch array serves both reads, so the x values are copied out before the y read
		// overwrites it.
		double[] work = coords;
		ArrayCodec.readDoubleArray(source, pointCount, work);
		startArrow.x = work[0];
		endArrow.x = work[1];
		double x1 = work[2];
		double x2 = work[3];
		ArrayCodec.readDoubleArray(source, pointCount, work);
		startArrow.y = work[0];
		endArrow.y = work[1];
		double y1 = work[2];
		double y2 = work[3];
		line.setLine(x1, y1, x2, y2);

		if (hasStartArrow() || hasEndArrow()) {
			ArrayCodec.readDoubleArray(source, 2, work);
			arrowWidth = work[0];
			arrowHeight = work[1];
		} else {
			arrowHeight = arrowWidth = 0;
		}
		super.readData(source, header);
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		if (outline.npoints != pointCount) {
			buildOutline(outline);
		}
		return outline.getBounds(result);
	}

	public PAN_CtlPolygon buildOutline(PAN_CtlPolygon result) {
		if (result == null) {
			result = new PAN_CtlPolygon(pointCount);
		}
		result.reset(pointCount);
		PAN_Line line = this.line;
		double x1 = line.getX1();
		double y1 = line.getY1();
		double x2 = line.getX2();
		double y2 = line.getY2();
		PAN_CtlPoint startArrow = this.startArrow;
		PAN_CtlPoint endArrow = this.endArrow;

		// Corners run start-minus, end-minus, end-plus, start-plus, so the loop does not cross
		// itself. With line (0,0)-(10,0), start vector (0,2) and end vector (0,4), the corners are
		// (0,-1), (10,-2), (10,2) and (0,1).
		result.addPoint(x1 - startArrow.x / 2.0, y1 - startArrow.y / 2.0);
		result.addPoint(x2 - endArrow.x / 2.0, y2 - endArrow.y / 2.0);
		result.addPoint(x2 + endArrow.x / 2.0, y2 + endArrow.y / 2.0);
		result.addPoint(x1 + startArrow.x / 2.0, y1 + startArrow.y / 2.0);

		return result;
	}

	public PAN_Line getLine() {
		return line;
	}

	public double getArrowWidth() {
		return arrowWidth;
	}

	public double getArrowHeight() {
		return arrowHeight;
	}

	public boolean hasStartArrow() {
		return (flags & startArrowFlag) != 0;
	}

	public boolean hasEndArrow() {
		return (flags & endArrowFlag) != 0;
	}

	public PAN_CtlPoint getStartArrow() {
		return startArrow;
	}

	public PAN_CtlPoint getEndArrow() {
		return endArrow;
	}
}
