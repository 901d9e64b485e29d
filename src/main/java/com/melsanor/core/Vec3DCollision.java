package com.melsanor.core;

import java.io.Serializable;

/**
 * The collision of two entities of a 3D model: their minimum distance (0 when they touch or
 * overlap) and the lines along which their surfaces intersect, as pairs of end points (null when
 * they do not intersect).
 */
public class Vec3DCollision implements Serializable {

	static final long serialVersionUID = 1685398024512871036L;

	private PAN_CtlMinimumDistance minimumDistance = null;
	/**
	 * Flat array: points 2k and 2k+1 are the ends of line k. Six points, for example, make three
	 * lines.
	 */
	private PAN_CtlPoint[] intersectionLines = null;

	/** Creates an empty collision. */
	public Vec3DCollision() {
	}

	public PAN_CtlMinimumDistance getMinimumDistance() {
		return minimumDistance;
	}

	public void setMinimumDistance(PAN_CtlMinimumDistance distance) {
		minimumDistance = distance;
	}

	/** Returns the end points of the intersection lines, two per line, or null. */
	public PAN_CtlPoint[] getIntersectionLines() {
		return intersectionLines;
	}
}
