package com.melsanor.core;

import java.io.Serializable;

/**
 * A named view of a document. For a 2D page it is the area between its two view points; for a 3D
 * model it also holds the view matrix (world to view coordinates), the view flags (0x1 zoom to
 * height, 0x4 perspective, 0x10 apply the model transform), the view type (2 keeps the current
 * camera) and the modifiers applied to the model tree.
 */
public class PAN_VIEW implements Serializable {

	static final long serialVersionUID = 2148632716573409950L;

	private int id;
	private String name;
	private PAN_CtlPoint[] viewPoints;
	/**
	 * Null until setViewMatrix is called. A 2D view has none.
	 */
	private HMatrix viewMatrix = null;
	private int type = 0;
	private long viewFlags = 0L;
	private NodeModifier[] nodeModifiers = null;

	/**
	 * Creates a view.
	 * @param id ID of the view (-1 for the default view)
	 * @param name name of the view
	 * @param p1 first corner of the view area
	 * @param p2 opposite corner of the view area
	 */
	public PAN_VIEW(int id, String name, PAN_CtlPoint p1, PAN_CtlPoint p2) {
		this.id = id;
		this.name = name;
		// The array is new, but the two points are stored, not copied.
		viewPoints = new PAN_CtlPoint[] {p1, p2};
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Returns the two corners of the view area. */
	public PAN_CtlPoint[] getViewPoints() {
		// Returns the array held by the view, so changing it changes the view.
		return viewPoints;
	}

	/** Returns a new range between the two view points, or null if they are not set. */
	public PAN_CtlRange getViewExtents() {
		// Null when either corner is missing, so a view with no area has no extents.
		if (viewPoints == null || viewPoints.length < 2 || viewPoints[0] == null || viewPoints[1] == null)
			return null;
		// A new range is made on every call.
		return new PAN_CtlRange(viewPoints[0], viewPoints[1]);
	}

	/** Returns the matrix from world to view coordinates, or null. */
	public HMatrix getViewMatrix() {
		return viewMatrix;
	}

	public void setViewMatrix(HMatrix matrix) {
		viewMatrix = matrix;
	}

	public int getType() {
		return type;
	}

	public long getViewFlags() {
		return viewFlags;
	}

	/** Returns the modifiers of the model tree, or null. */
	public NodeModifier[] getNodeModifiers() {
		return nodeModifiers;
	}
}
