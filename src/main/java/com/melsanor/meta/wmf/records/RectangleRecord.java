/*
 * Reads a single rectangle given by two corners and reports it as its own bounds; accept routes it
 * to visit(RectangleRecord).
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class RectangleRecord extends WmfRecord {

	private PAN_Rectangle bounds = new PAN_Rectangle();

	public RectangleRecord() {
		setName("Rectangle");
	}

	@Override
	public void read(DataInput in, RecordHeader header) throws IOException {
		// Corners are stored y before x and normalized to the smaller corner with a non-negative
		// size.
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

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle r) {
		r.setRectangle(bounds);
		return r;
	}

	@Override
	public String toString() {
		return super.toString() + bounds;
	}
}
