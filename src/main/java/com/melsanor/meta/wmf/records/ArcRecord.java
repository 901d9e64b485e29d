/*
 * Holds one arc record: two control points and a bounding box read from the stream, exposed
 * through getters and passed to a RecordVisitor by accept. getBounds(r) copies the stored box into
 * the caller's rectangle.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class ArcRecord extends WmfRecord {

	protected PAN_Rectangle bounds = new PAN_Rectangle();

	protected PAN_CtlPoint startPoint = new PAN_CtlPoint();

	protected PAN_CtlPoint endPoint = new PAN_CtlPoint();

	public ArcRecord() {
		setName("Arc");
	}

	@Override
	public void read(DataInput in, RecordHeader header) throws IOException {
		// Order matters: start point, end point, then the box, with each point stored y before x.
		// The box corners are normalized, so y1=10, x1=20, y2=4, x2=5 becomes x=5, y=4, w=15, h=6.
		startPoint = readCtlPoint(in, startPoint);
		endPoint = readCtlPoint(in, endPoint);
		bounds = readCornerPanRectangle(in, bounds);
	}

	@Override
	public void accept(RecordVisitor v) throws IOException,
			InterruptedException {
		v.visit(this);
	}

	public PAN_Rectangle getBounds() {
		return bounds;
	}

	public PAN_CtlPoint getStartPoint() {
		return startPoint;
	}

	public PAN_CtlPoint getEndPoint() {
		return endPoint;
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle r) {
		r.setRectangle(bounds);
		return r;
	}

	@Override
	public String toString() {
		return super.toString() + "[" + bounds + ", " + startPoint + ", "
				+ endPoint + "]";
	}
}
