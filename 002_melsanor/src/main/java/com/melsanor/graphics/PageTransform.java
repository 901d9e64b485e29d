package com.melsanor.graphics;

import com.melsanor.core.Transform;

/**
 * The mapping between page (world) coordinates and the device that markup is drawn on, e.g. the
 * page of a print job. Subclasses tell whether the mapping is the identity and which view state
 * it belongs to.
 */
public abstract class PageTransform extends TransformPair {

	/**
	 * @param forward maps page coordinates to the device
	 * @param inverse maps device coordinates back to the page
	 */
	public PageTransform(Transform forward, Transform inverse) {
		super(forward, inverse);
	}
}
