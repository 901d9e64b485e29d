package com.melsanor.jvue3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

/**
 * The camera of a 3D view: eye, target and up direction, the model transform, the clip volume
 * and the projection. With doUpdate set, the listeners are told of the change.
 */
public interface VueCamera {
	/**
	 * With doUpdate false the change is made without telling the listeners, so several changes can
	 * be made before one update.
	 */
	public void setCamera(PAN_CtlPoint eyePosition, PAN_CtlPoint targetPoint,
		PAN_CtlPoint upDirection, boolean doUpdate);

	public void setCameraPosition(PAN_CtlPoint eyePosition, boolean doUpdate);

	public PAN_CtlPoint getCameraPosition(PAN_CtlPoint result);

	public void setCameraTargetPosition(PAN_CtlPoint targetPoint, boolean doUpdate);

	public PAN_CtlPoint getCameraTargetPosition(PAN_CtlPoint result);

	public void setCameraUpDirection(PAN_CtlPoint upDirection, boolean doUpdate);

	public PAN_CtlPoint getCameraUpDirection(PAN_CtlPoint result);

	public HMatrix getViewTransform(HMatrix result);

	public void setModelTransform(HMatrix modelTransform, boolean doUpdate);

	public HMatrix getModelTransform(HMatrix result);

	public HMatrix getModelViewTransform(HMatrix result);

	public void translate(PAN_CtlPoint translation, boolean doUpdate);

	public void rotate(PAN_CtlPoint pointOnAxis, PAN_CtlPoint axisDirection, double angle,
		boolean doUpdate);

	/**
	 * Unlike the eye and transform setters, the clip setters take no doUpdate flag.
	 */
	public void setClipVolume(PAN_CtlRange range);

	public void setClipPlanes(double zNear, double zFar);

	public PAN_CtlRange getClipVolume(PAN_CtlRange result);

	/**
	 * Walkthrough mode makes isPerspectiveView return true and getClipPlane return a plane.
	 */
	public void setWalkthrough(boolean on);

	public boolean isWalkthrough();

	/**
	 * In walkthrough mode the projection stays perspective whatever is set here.
	 */
	public void setPerspectiveView(boolean on);

	/**
	 * @return true if the projection is perspective; always true in walkthrough mode
	 */
	public boolean isPerspectiveView();

	/**
	 * Points the camera at the center of the range, keeping the view direction.
	 */
	public void lookAt(PAN_CtlRange range);

	/**
	 * @return the near clip plane in walkthrough mode, else null
	 */
	public PAN_CtlPlane getClipPlane();
}
