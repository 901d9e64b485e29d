package com.melsanor.jvue3d.strategy;

/**
 * Strategy listener interface.
 *
 */
public interface StrategyListener {
	/**
	 * Called on the strategy job thread after every successful applyFilters pass, even with no
	 * filters.
	 */
	public void onStrategyApplied();
}
