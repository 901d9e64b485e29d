package com.melsanor.core;

/**
 * A mapping of points from one coordinate space to another (implemented by <code>HMatrix</code>
 * and <code>graphics2d.Transform2D</code>).
 */
public interface Transform {

	/**
	 * Transforms a point.
	 * @param src the point to transform
	 * @param dst the point that receives the result; if null, a new point is created. It may be
	 * the same object as src.
	 * @return the transformed point (dst)
	 */
	public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dst);
}
