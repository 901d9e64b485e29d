package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * An elliptic arc: center, axes, normal and the angular range.
 */
public interface VueArcInfo {
	public PAN_CtlPoint getCenter(PAN_CtlPoint result);

	public PAN_CtlPoint getMajorAxis(PAN_CtlPoint result);

	public PAN_CtlPoint getMinorAxis(PAN_CtlPoint result);

	public PAN_CtlPoint getNormal(PAN_CtlPoint result);

	/**
	 * The start and end angles bound the arc on the ellipse given by the center and axes.
	 */
	public double getStartAngle();

	public double getEndAngle();

	/**
	 * @return the ratio of the minor to the major axis
	 */
	public double getRatio();
}
