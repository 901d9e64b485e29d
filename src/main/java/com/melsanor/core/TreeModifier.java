package com.melsanor.core;

import java.io.Serializable;

/**
 * The state to apply to a 3D model tree: the modifiers of its nodes, the model transform, the
 * camera, the lights and some view settings.
 */
public class TreeModifier implements Serializable {

	static final long serialVersionUID = 3592711806327165190L;

	/**
	 * The setters keep the arrays and objects passed, not copies.
	 */
	private NodeModifier[] nodeModifiers = null;
	private HMatrix modelTransform = null;
	private PAN_CtlPoint cameraPosition = null;
	private PAN_CtlPoint cameraTargetPosition = null;
	private PAN_CtlPoint cameraUpDirection = null;
	private boolean perspectiveMode = false;
	private boolean walkthroughMode = false;
	private int pmiTextRenderingStyle = 0;
	private boolean isLightSet = false;
	private double ambientLight = 0.0;
	private int numLightSources = 0;
	private int[] lightColors = null;
	private PAN_CtlPoint[] lightPositions = null;

	/** Creates an empty modifier. */
	public TreeModifier() {
	}

	/**
	 * Creates a copy of a modifier; the node modifiers are copied one by one.
	 * @param m the modifier to copy, or null for an empty one
	 */
	public TreeModifier(TreeModifier m) {
		if (m == null)
			return;
		// Only the node modifiers and the model transform are copied. The camera points and light
		// arrays are shared with m.
		nodeModifiers = copy(m.nodeModifiers);
		modelTransform = m.modelTransform == null ? null : new HMatrix(m.modelTransform);
		cameraPosition = m.cameraPosition;
		cameraTargetPosition = m.cameraTargetPosition;
		cameraUpDirection = m.cameraUpDirection;
		perspectiveMode = m.perspectiveMode;
		walkthroughMode = m.walkthroughMode;
		pmiTextRenderingStyle = m.pmiTextRenderingStyle;
		isLightSet = m.isLightSet;
		ambientLight = m.ambientLight;
		numLightSources = m.numLightSources;
		lightColors = m.lightColors;
		lightPositions = m.lightPositions;
	}

	private static NodeModifier[] copy(NodeModifier[] mods) {
		if (mods == null)
			return null;
		NodeModifier[] result = new NodeModifier[mods.length];
		for (int i = 0; i < mods.length; i++)
			result[i] = mods[i] == null ? null : new NodeModifier(mods[i]);
		return result;
	}

	public void setNodeModifiers(NodeModifier[] mods) {
		nodeModifiers = mods;
	}

	public void setModelTransform(HMatrix matrix) {
		modelTransform = matrix;
	}

	public void setCameraPosition(PAN_CtlPoint p) {
		cameraPosition = p;
	}

	public void setCameraTargetPosition(PAN_CtlPoint p) {
		cameraTargetPosition = p;
	}

	public void setCameraUpDirection(PAN_CtlPoint p) {
		cameraUpDirection = p;
	}

	public void setPerspectiveMode(boolean on) {
		perspectiveMode = on;
	}

	public void setWalkthroughMode(boolean on) {
		walkthroughMode = on;
	}

	public void setPmiTextRenderingStyle(int style) {
		pmiTextRenderingStyle = style;
	}

	/** Tells whether the lights below replace the lights of the model. */
	public void setIsLightSet(boolean set) {
		isLightSet = set;
	}

	public void setAmbientLight(double level) {
		ambientLight = level;
	}

	public void setNumLightSources(int count) {
		numLightSources = count;
	}

	public void setLightColors(int[] colors) {
		lightColors = colors;
	}

	public void setLightPositions(PAN_CtlPoint[] positions) {
		lightPositions = positions;
	}

	/**
	 * Merges another modifier into this one. The node modifiers of the other are merged into the
	 * node modifiers of the same node ID (see <code>NodeModifier.merge</code>) or added as copies;
	 * the model transform, the camera and the lights of the other are taken where this modifier
	 * has none, or always when <code>overwrite</code> is true.
	 * @param other the modifier to merge (null changes nothing)
	 * @param overwrite true to let the values of the other win
	 */
	public void merge(TreeModifier other, boolean overwrite) {
		if (other == null)
			return;
		// A null array in other leaves this modifier's nodes unchanged. A null array here is
		// treated as empty.
		if (other.nodeModifiers != null) {
			java.util.ArrayList merged = new java.util.ArrayList();
			for (int i = 0; nodeModifiers != null && i < nodeModifiers.length; i++)
				merged.add(nodeModifiers[i]);
			for (int i = 0; i < other.nodeModifiers.length; i++) {
				NodeModifier o = other.nodeModifiers[i];
				// Null entries of other are skipped. Null entries already here are kept in the
				// result.
				if (o == null)
					continue;
				NodeModifier same = null;
				// Linear search, so merging n modifiers into m costs about n times m comparisons.
				// The first entry with the ID wins, and copies added earlier in this loop are
				// searched too. Two entries of other with the same ID therefore end up as one
				// merged entry.
				for (int j = 0; j < merged.size() && same == null; j++) {
					NodeModifier m = (NodeModifier) merged.get(j);
					if (m != null && m.getID() == o.getID())
						same = m;
				}
				// same is the object held in this modifier, or the copy made above, so merge
				// changes it in place.
				if (same != null)
					same.merge(o, overwrite);
				else
					merged.add(new NodeModifier(o));
			}
			// Always a new array, so the array passed to setNodeModifiers is not written to,
			// though its elements may have been merged into.
			nodeModifiers = (NodeModifier[]) merged.toArray(new NodeModifier[merged.size()]);
		}
		// Copied, so later changes to other's matrix do not reach this modifier.
		if (other.modelTransform != null && (modelTransform == null || overwrite))
			modelTransform = new HMatrix(other.modelTransform);
		// The camera position decides for the whole camera group. Target, up direction and both
		// modes are taken with it, even when they are null in other.
		if (other.cameraPosition != null && (cameraPosition == null || overwrite)) {
			cameraPosition = other.cameraPosition;
			cameraTargetPosition = other.cameraTargetPosition;
			cameraUpDirection = other.cameraUpDirection;
			perspectiveMode = other.perspectiveMode;
			walkthroughMode = other.walkthroughMode;
		}
		// The lights are taken as one block, and only when other has them set. The arrays are
		// shared, not copied.
		if (other.isLightSet && (!isLightSet || overwrite)) {
			isLightSet = true;
			ambientLight = other.ambientLight;
			numLightSources = other.numLightSources;
			lightColors = other.lightColors;
			lightPositions = other.lightPositions;
		}
	}
}
