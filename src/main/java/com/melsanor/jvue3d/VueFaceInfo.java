package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Information about a face entity.
 */
public interface VueFaceInfo extends VueEntityInfo {
	/**
	 * @return the geometric kind of the face surface
	 */
	public int getShape();

	/**
	 * @param target receives the result if not null
	 * @return the center (origin) of the face surface
	 */
	public PAN_CtlPoint getCenter(PAN_CtlPoint target);

	/**
	 * @param target receives the result if not null
	 * @return the direction (normal or axis) of the face surface
	 */
	public PAN_CtlPoint getDirection(PAN_CtlPoint target);
}
