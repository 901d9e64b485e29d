package com.melsanor.jvue3d.constraints;

import com.melsanor.core.PAN_CtlPoint;

/**
 * The geometry of an entity as seen by the constraints: its kind (1 point, 2 line, 3 arc axis,
 * 4 to 7 the face shapes), a location and a direction, in model coordinates.
 */
class ConstraintGeometry {
	private final int geometryType;

	private final PAN_CtlPoint location;

	/** null for a point */
	private final PAN_CtlPoint direction;

	/**
	 * The points are kept as given, not copied, so a caller must not change them afterwards.
	 */
	ConstraintGeometry(int geometryType, PAN_CtlPoint location, PAN_CtlPoint direction) {
		this.geometryType = geometryType;
		this.location = location;
		this.direction = direction;
	}

	int getGeometryType() {
		return geometryType;
	}

	PAN_CtlPoint getLocation() {
		return location;
	}

	PAN_CtlPoint getDirection() {
		return direction;
	}
}
