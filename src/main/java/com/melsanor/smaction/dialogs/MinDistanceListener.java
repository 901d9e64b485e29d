package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlMinimumDistance;

/**
 * Told when the minimum distance page has computed a minimum distance.
 */
public interface MinDistanceListener {
	/**
	 * @param minDistance the result, or null if none was found
	 */
	public void onMinDistanceComputed(PAN_CtlMinimumDistance minDistance);
}
