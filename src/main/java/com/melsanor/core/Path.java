package com.melsanor.core;

import java.io.Serializable;

/**
 * A path (outline of an area) as a sequence of segments: the segment tags, the number of tags,
 * the control points and the fill mode (winding rule).
 */
public class Path implements Serializable {

	static final long serialVersionUID = -2290736716520341618L;

	private byte fillMode;
	private byte[] tags;
	private int tagCount;
	private PAN_CtlPoint[] points;

	public byte getFillMode() {
		return fillMode;
	}

	/** Returns the segment tags. */
	public byte[] getTags() {
		return tags;
	}

	public int getTagCount() {
		return tagCount;
	}

	/** Returns the control points. */
	public PAN_CtlPoint[] getPoints() {
		return points;
	}

	/**
	 * Returns the range spanned by the control points.
	 * @param range range that receives it, or null for a new one
	 * @return the range, or null if the path has no points
	 */
	public PAN_CtlRange getBounds(PAN_CtlRange range) {
		// A null or empty point array returns null and leaves the given range untouched.
		if (points == null || points.length == 0)
			return null;
		if (range == null)
			range = new PAN_CtlRange();
		// Seeding with the first point keeps any old extents of the range out of the result; a
		// single point gives a zero-size range.
		range.setRange(points[0], points[0]);
		// Every entry of the point array is included, regardless of tagCount.
		for (int i = 1; i < points.length; i++)
			range.add(points[i]);
		return range;
	}
}
