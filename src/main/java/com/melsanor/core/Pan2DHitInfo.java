package com.melsanor.core;

import java.io.Serializable;

/**
 * The result of a hit test on a 2D drawing: the point hit, the handle of the entity hit, its type
 * and name, the kind of snap that produced the point and the geometry that was hit.
 */
public class Pan2DHitInfo implements Serializable {

	static final long serialVersionUID = 3301750275921938157L;

	private PAN_CtlPoint hitPoint = null;
	/**
	 * -1 means no entity was hit. A new hit starts there until setHandle is called.
	 */
	private int handle = -1;
	private String entityType = null;
	private String entityName = null;
	/**
	 * 0 means the hit point came from no snap.
	 */
	private int snappingType = 0;
	private Pan2DGeometry geometry = null;

	/** Creates an empty hit (handle -1). */
	public Pan2DHitInfo() {
	}

	public PAN_CtlPoint getHitPoint() {
		return hitPoint;
	}

	public void setHitPoint(PAN_CtlPoint p) {
		// The point is stored, not copied, so later changes to it show here.
		hitPoint = p;
	}

	/** Returns the handle of the entity hit, or -1. */
	public int getHandle() {
		return handle;
	}

	public void setHandle(int handle) {
		this.handle = handle;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String type) {
		entityType = type;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String name) {
		entityName = name;
	}

	/** Returns the kind of snap that produced the hit point (0 for none). */
	public int getSnappingType() {
		return snappingType;
	}

	public void setSnappingType(int type) {
		snappingType = type;
	}

	/** Returns the geometry hit, or null. */
	public Pan2DGeometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Pan2DGeometry geom) {
		geometry = geom;
	}
}
