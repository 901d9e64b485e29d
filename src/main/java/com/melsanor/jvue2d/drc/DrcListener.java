package com.melsanor.jvue2d.drc;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;

/**
 * Provides the feedback channel used by DRC helpers to exchange progress and results.
 */
public interface DrcListener {

	/**
	 * Returns the current clearance threshold being evaluated.
	 */
	public double getThreshold();

	/**
	 * Retrieves the configured distance limit for the current rule set.
	 */
	public double getLimit();

	/**
	 * Updates the cached distance limit based on a minimum distance.
	 */
	public void updateLimit(double minimumDistance);

	/**
	 * Reports a pair of entities discovered to be within the supplied distance.
	 */
	public void reportPair(Vue2DEntity entity1, Vue2DEntity entity2, Vec2DMinimumDistance distance);

	/**
	 * Indicates whether checking should continue for additional combinations.
	 */
	public boolean shouldContinue();

	/**
	 * Identifies whether a filter is currently applied to entity enumeration.
	 */
	public boolean isFiltered();

	/**
	 * Identifies whether a selected rule is enabled.
	 */
	public boolean isEnabled();

	/**
	 * Identifies whether the checker should examine every available pair or only the closest one.
	 */
	public boolean isCheckingAll();
}
