/*
 * Reads a polyline and closes it into a polygon; accept is overridden so visitors receive
 * visit(PolygonRecord), not the polyline overload.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

public class PolygonRecord extends PolylineRecord {

	private int[] pointIndices = { 0 };

	public PolygonRecord() {
		setName("Polygon");
	}

	@Override
	public void read(DataInput in, RecordHeader header) throws IOException {

		super.read(in, header);
		// Appends the first point's coordinates again, so A,B,C becomes A,B,C,A; an empty list is
		// left alone.
		if (polygon.npoints >= 1) {
			PAN_CtlPoint firstPoint = polygon.points[0];
			polygon.addPoint(firstPoint.x, firstPoint.y);
		}
	}

	@Override
	public void accept(RecordVisitor v) throws IOException,
			InterruptedException {
		v.visit(this);
	}
}
