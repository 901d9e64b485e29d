package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Information about an edge entity.
 */
public interface VueEdgeInfo extends VueEntityInfo {
	/**
	 * @return the geometric kind of the edge curve
	 */
	public int getShape();

	/**
	 * The endpoints of the edge curve. getArcInfo gives the rest of an arc's shape.
	 */
	public PAN_CtlPoint getStartPoint(PAN_CtlPoint result);

	public PAN_CtlPoint getEndPoint(PAN_CtlPoint result);

	public PAN_CtlPoint getMiddlePoint(PAN_CtlPoint result);

	/**
	 * @return the arc data of a circular or elliptic edge, or null
	 */
	public VueArcInfo getArcInfo();
}
