package com.melsanor.core;

/**
 * The view of a 3D page: the extents (clip volume), the camera, the model transform, the
 * walkthrough mode, the rotation axis and the modifiers applied to the model tree.
 */
public class ViewState3D extends ViewState {

	static final long serialVersionUID = -2965127461205513987L;

	/**
	 * All null until set. Getters and setters pass references, not copies, unlike the TreeModifier
	 * copy constructor, which copies the model transform.
	 */
	private HMatrix modelTransform = null;
	private PAN_CtlPoint cameraPosition = null;
	private PAN_CtlPoint cameraTargetPosition = null;
	private PAN_CtlPoint cameraUpDirection = null;
	private PAN_CtlPoint rotationAxis = null;
	private boolean walkthrough = false;
	/**
	 * Kept as passed; null means no modifiers.
	 */
	private NodeModifier[] modifiers = null;

	/**
	 * Creates a 3D view state.
	 * @param extents the extents shown (kept, not copied); may be null
	 */
	public ViewState3D(PAN_CtlRange extents) {
		// For a 3D page the extents act as the clip volume.
		super(extents);
	}

	public HMatrix getModelTransform() {
		return modelTransform;
	}

	public void setModelTransform(HMatrix matrix) {
		modelTransform = matrix;
	}

	public PAN_CtlPoint getCameraPosition() {
		return cameraPosition;
	}

	public void setCameraPosition(PAN_CtlPoint p) {
		cameraPosition = p;
	}

	public PAN_CtlPoint getCameraTargetPosition() {
		return cameraTargetPosition;
	}

	public void setCameraTargetPosition(PAN_CtlPoint p) {
		cameraTargetPosition = p;
	}

	public PAN_CtlPoint getCameraUpDirection() {
		return cameraUpDirection;
	}

	public void setCameraUpDirection(PAN_CtlPoint p) {
		cameraUpDirection = p;
	}

	public void setRotationAxis(PAN_CtlPoint p) {
		rotationAxis = p;
	}

	public boolean isWalkthrough() {
		return walkthrough;
	}

	/**
	 * Stored apart from the camera, so setting it moves no camera point.
	 */
	public void setWalkthrough(boolean walkthrough) {
		this.walkthrough = walkthrough;
	}

	/** Returns the modifiers of the model tree, or null. */
	public NodeModifier[] getModifiers() {
		return modifiers;
	}

	public void setModifiers(NodeModifier[] modifiers) {
		this.modifiers = modifiers;
	}
}
