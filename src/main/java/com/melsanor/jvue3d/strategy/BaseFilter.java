package com.melsanor.jvue3d.strategy;

/**
 * A filter class applies a specific type of optimization strategy
 * to tree nodes. Filters are processed by the strategy job.<p>
 *
 * Filters are applied in the order they were added to the 
 * <code>StrategyManager</code>.
 *
 */
public abstract class BaseFilter {
	/** When the filter was last run.*/
	private long lastApplied;
	
    /** How long the filter takes to execute. */
	private long duration;

	/** If the filter is associated with a current repaint request. */
	private boolean active;

	/**
	 * Create a generic filter.
	 *
	 */
	public BaseFilter() {
		lastApplied = 0;
		duration = 0;
		active = false;
	}

	/** Universal set routine for time. */
	void setLastApplied(long time) {
		lastApplied = time;
	}

	/** Universal get routine for time. */
	long getLastApplied() {
		return lastApplied;
	}

	void setDuration(long duration1) {
		duration = duration1;
	}

	long getDuration() {
		return duration;
	}

	void setActive(boolean active1) {
		active = active1;
	}

	/** 
	 * Check if the filter is active. A filter is active iff it has been used
	 * for an active request.
	 **/
	boolean isActive() {
		return active;
	}

	/** 
	 * Returns true if an update is due.
	 *
	 * @return true if the filter is inactive and its interval has elapsed
	 */
	boolean isDue() {
		long now = System.currentTimeMillis();
		// A new filter with lastApplied 0 is due at once; an active filter is never due until
		// deactivated.
		return (!active && now - lastApplied > getInterval());
		// may be true if lastApplied == 0
	}

	/** Compute the duration. */
	void measureDuration() {
		long now = System.currentTimeMillis();
		// Measured from the start time set just before apply, so it covers the apply call.
		duration =  now - lastApplied;
	}

	/**
	 * Abstract method to return the update interval.
	 *
	 * @return the update interval
	 */
	protected abstract long getInterval();

	/**
	 * Apply the strategy. 
	 *
	 **/
	public abstract void apply(StrategyContext master);
}
