package com.melsanor.graphics;

import com.melsanor.core.Transform;

/**
 * The mapping between page (world) coordinates and the device that markup is drawn on, e.g. the
 * page of a print job. A page transform in force answers {@link #isIdentity()} true, as the 3D
 * page's pair does: it is what the markup entities ask as enabled, and they then map their points
 * and bounds through it; the view's own {@link ViewTransform} answers false, and the entities work
 * on the page in world units. Subclasses tell which view state it belongs to.
 */
public abstract class PageTransform extends TransformPair {

	/**
	 * @param forward maps page coordinates to the device
	 * @param inverse maps device coordinates back to the page
	 */
	public PageTransform(Transform forward, Transform inverse) {
		// forward and inverse are meant to undo each other: a point mapped forward and then back
		// through inverse should come out where it started.
		super(forward, inverse);
	}
}
