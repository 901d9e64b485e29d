package com.melsanor.core;

/**
 * A rectangle of 2D drawing geometry, held as the closed polygon of its corners (which may be
 * rotated by a transform).
 */
public class Pan2DRectangle extends Pan2DPoly {

	static final long serialVersionUID = -8127733930436610962L;

	/** Creates an empty rectangle. */
	public Pan2DRectangle() {
		// Closed from the start, so the outline includes the segment from the last corner back to
		// the first.
		setClosed(true);
	}

	@Override
	public int getGeometryType() {
		return TYPE_RECTANGLE;
	}

	@Override
	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitRectangle(this);
	}
}
