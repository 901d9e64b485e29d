package com.melsanor.core;

import java.io.Serializable;

/**
 * A hit test and snap query on a 2D drawing: the point, the hit radius, the snap radius, the hit
 * mode, the kind of snap, the geometry types to snap to (Pan2DGeometry type bits), the entity
 * types to keep (null for all) and whether to snap to the entity itself.
 */
public class PAN_Snap implements Serializable {

	static final long serialVersionUID = -550861722193874802L;

	private PAN_CtlPoint origin;
	private double hitRadius;
	private double snapRadius;
	private int hitMode;
	private int snapMode;
	private int geometryFilter;
	private String[] entityTypeFilters;
	private boolean snapToEntity;
	/**
	 * Defaults to 1.0, so world and device units count as equal until setViewScaleFactor is
	 * called. The constructor never sets it.
	 */
	private double viewScaleFactor = 1.0;

	/**
	 * Creates a query.
	 * @param origin the point tested
	 * @param hitRadius largest distance of a hit
	 * @param snapRadius largest distance of a snap
	 * @param hitMode the hit mode
	 * @param snapMode the kind of snap
	 * @param geometryFilter the geometry types to snap to
	 * @param entityTypeFilters the entity types to keep, or null for all
	 * @param snapToEntity true to snap to the entity itself
	 */
	public PAN_Snap(PAN_CtlPoint origin, double hitRadius, double snapRadius, int hitMode, int snapMode,
		int geometryFilter, String[] entityTypeFilters, boolean snapToEntity) {
		this.origin = origin;
		this.hitRadius = hitRadius;
		this.snapRadius = snapRadius;
		this.hitMode = hitMode;
		this.snapMode = snapMode;
		// A set of Pan2DGeometry TYPE_ bits, e.g. TYPE_LINE | TYPE_ARC = 6.
		this.geometryFilter = geometryFilter;
		// The array is kept, not copied, and getEntityTypeFilters returns it as is. Null keeps all
		// entity types.
		this.entityTypeFilters = entityTypeFilters;
		this.snapToEntity = snapToEntity;
	}

	public PAN_CtlPoint getOrigin() {
		return origin;
	}

	public double getSnapRadius() {
		return snapRadius;
	}

	public int getHitMode() {
		return hitMode;
	}

	public int getGeometryFilter() {
		return geometryFilter;
	}

	public String[] getEntityTypeFilters() {
		return entityTypeFilters;
	}

	public boolean isSnapToEntity() {
		return snapToEntity;
	}

	/** Sets the ratio of world to device units of the view queried. */
	public void setViewScaleFactor(double factor) {
		viewScaleFactor = factor;
	}
}
