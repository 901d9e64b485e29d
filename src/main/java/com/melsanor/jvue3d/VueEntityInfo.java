package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlRange;

/**
 * Geometric information about an entity.
 */
public interface VueEntityInfo {
	/**
	 * @param range receives the result if not null
	 * @return the current bounding box of the entity in model coordinates
	 */
	public PAN_CtlRange getBoundingBox(PAN_CtlRange range);

	/**
	 * @param range receives the result if not null
	 * @return the bounding box sent with the model, before any change on the client
	 */
	public PAN_CtlRange getInitialBoundingBox(PAN_CtlRange range);
}
