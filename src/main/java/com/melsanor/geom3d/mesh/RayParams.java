package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A ray to intersect with a mesh: origin, direction, the distance within which a triangle counts
 * as hit, and the number of hits wanted. Kept in the geometry context to be reused.
 */
class RayParams {
	PAN_CtlPoint origin = null;

	PAN_CtlPoint direction = null;

	/** hit tolerance in model units, when the tolerance is not relative */
	double tolerance = 0.0;

	/** true if the tolerance is a part of the distance to the hit and the direction is a unit */
	boolean relativeTolerance = false;

	int maxHits = 1;

	/**
	 * @param origin the origin of the ray
	 * @param direction the direction of the ray
	 * @param tolerance the hit tolerance, 0 or less for a tolerance relative to the distance
	 * @param allHits true for every hit, false for the first one only
	 */
	void set(PAN_CtlPoint origin, PAN_CtlPoint direction, double tolerance, boolean allHits) {
		// The points are copied, so later changes to the caller's points do not move the ray.
		this.origin = new PAN_CtlPoint(origin);
		this.direction = new PAN_CtlPoint(direction);
		this.tolerance = tolerance;
		// A tolerance of zero or less switches to the relative mode.
		this.relativeTolerance = tolerance <= 0.0;
		// Integer.MAX_VALUE stands for no limit on the number of hits.
		this.maxHits = allHits ? Integer.MAX_VALUE : 1;
	}
}
