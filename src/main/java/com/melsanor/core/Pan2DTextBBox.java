package com.melsanor.core;

/**
 * The box around a text of 2D drawing geometry, held as the closed polygon of its corners.
 */
public class Pan2DTextBBox extends Pan2DPoly {

	static final long serialVersionUID = 2270416617850902379L;

	/** Creates an empty box. */
	public Pan2DTextBBox() {
		// Closed from the start, so the box outline returns to its first corner.
		setClosed(true);
	}

	@Override
	public int getGeometryType() {
		return TYPE_TEXTBBOX;
	}

	@Override
	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitTextBBox(this);
	}
}
