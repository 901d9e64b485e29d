/*
 * Passes one task from a waiting thread to whichever thread calls run, which performs it while
 * holding the shared lock. performTask stores the task and waits in 100 ms steps until run clears
 * it or the handler is disabled.
 */
package com.melsanor.jvueserver.docserver;

public class BlockedTaskHandler {
	
	private BlockedTask BlockedTask = null;
	private final Object AccessLock = new Object();
	boolean Enabled = false;

	public void run() {
		synchronized(getAccessLock()) {
			if (BlockedTask == null)
				return;
			try {
				BlockedTask.perform();
			} finally {
				BlockedTask = null;
				getAccessLock().notify();
			}
		}
	}

	private Object getAccessLock() {
		return AccessLock;
	}

	public boolean performTask(BlockedTask task) throws InterruptedException {
		boolean done;
		synchronized (getAccessLock()) {
			BlockedTask = task;
			while(BlockedTask != null && isEnabled()) {
				AccessLock.wait(100);
			}
			// If the handler was disabled first, this returns false but leaves the task stored, so
			// a later run can still perform it.
			done = BlockedTask == null;
		}
		return done;
	}
	
	public boolean isEnabled() {
		synchronized (getAccessLock()) {
			return Enabled;
		}
	}
	
	public void setEnabled(boolean enabled) {
		synchronized(getAccessLock()) {
			Enabled = enabled;
			getAccessLock().notify();
		}
	}
}
