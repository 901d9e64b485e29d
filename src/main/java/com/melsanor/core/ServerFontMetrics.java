package com.melsanor.core;

import java.io.Serializable;

/**
 * The metrics of a font as measured on the server: the font ID, the height and how it is meant
 * (height type), the ascent, the descent and the internal leading.
 */
public class ServerFontMetrics implements Serializable {

	static final long serialVersionUID = 1094622584160271934L;

	/**
	 * No method of this class assigns these fields, so an instance made with new holds 0 in each.
	 */
	private int fontID;
	private double height;
	private int heightType;
	private double ascent;
	private double descent;
	private double internalLeading;

	public int getFontID() {
		return fontID;
	}

	public double getHeight() {
		return height;
	}

	public int getHeightType() {
		return heightType;
	}

	public double getAscent() {
		return ascent;
	}

	public double getDescent() {
		return descent;
	}

	public double getInternalLeading() {
		return internalLeading;
	}
}
