package com.melsanor.jvue3d;

import com.melsanor.geom3d.GeometryEntity;

/**
 * A node of the 3D model tree: the model sheet, assemblies, parts, bodies, PMI, wires and the
 * faces, edges and vertices of a body. Faces, edges and vertices are addressed by their ID in the
 * geometry of their parent.
 */
public interface VueEntity {
	/** The model (sheet) itself, root of the tree */
	public static final int TYPE_SHEET = 1;
	/**
	 * Types are numbered from 1 and 0 is not used. Vue3DUtil.isDisplayable checks TYPE_PMI and
	 * TYPE_WIRE against the PMI tree.
	 */
	public static final int TYPE_ASSEMBLY = 2;
	public static final int TYPE_PART = 3;
	public static final int TYPE_BODY = 4;
	public static final int TYPE_PMI = 5;
	public static final int TYPE_WIRE = 6;
	public static final int TYPE_FACE = 7;
	public static final int TYPE_EDGE = 8;
	public static final int TYPE_VERTEX = 9;

	/**
	 * @return the ID of the entity; for faces, edges and vertices the index in the parent geometry
	 */
	public int getID();

	public int getGroupID();

	/**
	 * @return one of the TYPE_ constants
	 */
	public int getType();

	/**
	 * For PMI entities this is the code that Vue3DUtil.entSubTypeToProfileType maps to a PMI
	 * category.
	 */
	public int getSubType();

	/**
	 * @return the native (SM) type of the entity
	 */
	public int getSMType();

	public boolean isBOMLeaf();

	/**
	 * @return true if zooming to the entity is not allowed
	 */
	public boolean isNonZoomable();

	/**
	 * Null only for the root. Vue3DUtil walks parents until null to reach the model.
	 */
	public VueEntity getParent();

	/**
	 * @return the nearest ancestor (not this entity) accepted by the filter, or null
	 */
	public VueEntity getAncestor(EntityFilter filter);

	public int getChildCount();

	/**
	 * Callers in this package treat a null array as no children.
	 */
	public VueEntity[] getChildren();

	/**
	 * @return all descendants accepted by the filter; a null filter accepts all
	 */
	public VueEntity[] getDescendants(EntityFilter filter);

	public VueEntityInfo getEntityInfo();

	public VueEntityAttributes getEntityAttributes();

	public VueEntityTransform getEntityTransform();

	public VueAttributeModifiers getAttributeModifiers();

	public GeometryEntity getGeometry();

	public int getLayerIndex();
}
