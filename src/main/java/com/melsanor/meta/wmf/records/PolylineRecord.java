/*
 * Reads a point count and that many x,y short pairs into one reused polygon, which also supplies
 * the bounds and the text form; PolygonRecord builds on this read.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class PolylineRecord extends WmfRecord {

	protected PAN_CtlPolygon polygon = new PAN_CtlPolygon();

	public PolylineRecord() {
		setName("Polyline");
	}

	@Override
	public void read(DataInput in, RecordHeader header) throws IOException {
		// The count is a signed short; the loop in readPolygon runs no iterations when it is zero
		// or negative.
		short numPoints = in.readShort();
		polygon = readPolygon(in, numPoints, polygon);
	}

	@Override
	public void accept(RecordVisitor v) throws IOException,
			InterruptedException {
		v.visit(this);
	}

	public PAN_CtlPolygon getPolygon() {
		return polygon;
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle r) {
		return polygon.getBounds(r);
	}

	@Override
	public String toString() {
		return super.toString() + polygon;
	}
}
