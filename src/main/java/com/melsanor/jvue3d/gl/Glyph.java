package com.melsanor.jvue3d.gl;

/**
 * A character of PMI text rasterized at one size, in the format of glBitmap: rows from bottom to
 * top, each row padded to whole bytes, the leftmost pixel in the high bit.
 */
class Glyph {
	private final int width;

	private final int height;

	private final byte[] bitmap;

	/** pixels from the left of the bitmap to the start of the next character, 0 for the width */
	private int rightMargin = 0;

	/** pixels from the baseline to the top of the bitmap, -1 while not known */
	private int topMargin = -1;

	/** the display list drawing the bitmap, 0 if none */
	private int listId = 0;

	Glyph(int width, int height, byte[] bitmap) {
		this.width = width;
		this.height = height;
		this.bitmap = bitmap;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	byte[] getBitmap() {
		return bitmap;
	}

	void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	/**
	 * @return the horizontal move of the raster position after the glyph
	 */
	float getXAdvance() {
		return (rightMargin > 0) ? rightMargin : width;
	}

	/**
	 * @return the pixels of the bitmap below the baseline
	 */
	float getYOrigin() {
		return (topMargin < 0) ? 0 : Math.max(0, height - topMargin);
	}

	int getListId() {
		return listId;
	}

	void setListId(int listId) {
		this.listId = listId;
	}
}
