package com.melsanor.jvue3d.strategy;

import com.melsanor.job.Job;
import com.melsanor.util.Messages;

import java.util.Enumeration;

/**
 * Background job applying the strategy filters.
 *
 */
class StrategyJob extends Job {
	/** Upper bound for the update delay (3 seconds). */
	private static final long MAX_DELAY = 3000L;

	/** Retry interval (1 second). */
	private static final long RETRY_DELAY = 1000L;

	/** Refresh every five minutes. */
	private static final long IDLE_DELAY = 300000L;

	/** the manager. */
	private StrategyManager manager;

	/** The lock for the job.  */
	private Object lock;

	/**
	 * The last time a prioritize was called.
	 */
	private long lastRun;

	/**
	 * The next time a prioritize will be run.
	 */
	private long nextRun;

	/**
	 * Create a strategy job.
	 *
	 * @param manager the manager
	 */
	StrategyJob(StrategyManager manager) {
		this.lock = new Object();
		this.manager = manager;
		this.lastRun = 0;
		this.nextRun = Long.MAX_VALUE;
	}

	/** 
	 * Wakes up the strategy job and deactivates all filters.
	 */
	void wake() {
		synchronized (lock) {
			nextRun = System.currentTimeMillis();
			// avoid wake() bursts
			if (nextRun - lastRun < getStaleThreshold())
				nextRun += computeDelay();
			for (Enumeration fe = manager.getFilters(); fe.hasMoreElements();) {
				BaseFilter bf = (BaseFilter) fe.nextElement();
				bf.setActive(false);
			}
			// Interrupts the wait in doWork so the new nextRun takes effect.
			lock.notify();
		}
	}

	/**
	 * Update the schedule. If all filters are active, deactivate them;
	 * otherwise schedule the next run.
	 *
	 */
	private void updateSchedule() {
		synchronized (lock) {
			boolean complete = true;
			for (Enumeration fe = manager.getFilters(); fe.hasMoreElements();) {
				BaseFilter bf = (BaseFilter) fe.nextElement();
				if (!bf.isActive())
					complete = false;
			}
			// When every filter has run for the current request they are reset, leaving the idle
			// reschedule in place.
			if (complete) {
				for (Enumeration fe = manager.getFilters(); fe.hasMoreElements();) {
					BaseFilter bf = (BaseFilter) fe.nextElement();
					bf.setActive(false);
				}
			}
			else {
				nextRun = System.currentTimeMillis() + computeDelay();
			}
		}
	}

	/** Main manager loop. */
	public void doWork() {
		try {
			for (; !isCanceled();) {
				long now = System.currentTimeMillis();
				synchronized (lock) {
					// Loops because wait can return early or spuriously; cancel notifies to end
					// it.
					while (!isCanceled() && nextRun > now) {
						lock.wait(nextRun - now);
						now = System.currentTimeMillis();
					}

					if (isCanceled())
						return;

					lastRun = now;
					// Default is an idle refresh in five minutes unless a wake or updateSchedule
					// sets it sooner.
					nextRun = now + IDLE_DELAY; // reschedule
				}
		
				if (manager.applyFilters(true))
					updateSchedule();
				else
					nextRun = now + RETRY_DELAY;  
			}
		}
		catch (Exception ex) {
			Messages.debugMsg(10, "Strategy job has been interrupted", ex);
		}
	}

	/** Cancel the job. */
	public void cancel() {
		super.cancel();
		synchronized (lock) {
			lock.notify();
		}
	}

	/** 
	 * Based on the durations to run the individual prioritizers, return the
	 * (variable) update delay.
	 *
	 **/
	private long computeDelay() {
		synchronized (lock) {
			long duration = 0;
			for (Enumeration fe = manager.getFilters(); fe.hasMoreElements();) {
				BaseFilter bf = (BaseFilter) fe.nextElement();
				duration += bf.getDuration(); // add up all run durations
			}
			// 25% above the larger of summed filter durations and the last full run, capped at 3
			// seconds.
			long delay = (long) (1.25 * Math.max(duration, manager.getLastDuration())); // conservative
			return Math.min(delay, MAX_DELAY);
		}
	}

	/** Get the amount of time which is stale after a run. */
	private long getStaleThreshold() {
		// A run within three delays is considered recent for burst suppression.
		return 3 * computeDelay();
	}
}
