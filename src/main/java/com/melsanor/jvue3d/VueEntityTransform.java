package com.melsanor.jvue3d;

import com.melsanor.core.HMatrix;

/**
 * The transforms of an entity: the part transform sent with the model, the user transform set on
 * the client and the complete transform from the entity to model coordinates.
 */
public interface VueEntityTransform {
	/**
	 * Set on the client only; the part transform comes with the model and has no setter here.
	 */
	public void setUserTransform(HMatrix transform);

	public HMatrix getUserTransform(HMatrix result);

	public HMatrix getPartTransform(HMatrix result);

	public HMatrix getCompleteTransform(HMatrix result);
}
