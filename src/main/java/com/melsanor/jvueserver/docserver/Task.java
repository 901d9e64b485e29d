package com.melsanor.jvueserver.docserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the cancel state and the pending results of a task.
 */
public class Task {
	/**
	 * Once set, the cancel flag is never cleared, so a Task cannot be reused after cancel().
	 */
	private boolean canceled = false;
	/**
	 * Results waiting to be collected. Every accessor is synchronized on this Task, so producers
	 * and the collector may run on different threads.
	 */
	private List results = new ArrayList();
	
	public synchronized void cancel() {
		canceled = true;
	}
	public synchronized boolean isCanceled() {
		return canceled;
	}
	public synchronized void addResult(Object result) {
		results.add(result);
	}
	public synchronized Object[] getResults() {
		return getResults(null);
	}
	public synchronized Object[] getResults(Object[] reusableArray) {
		// A null return means nothing new has arrived since the last call. Callers must expect
		// null and must not treat it as an error.
		if (results.size() == 0) return null; // DO NOT make this an error, it is valid!
		// toArray(reusableArray) returns reusableArray itself only when it is large enough.
		// Otherwise a new array of its component type is returned.
		Object[] currentResults = reusableArray != null ? results.toArray(reusableArray) : results.toArray();
		// Returned results are removed from the pending list
		results.clear();
		// Each result is handed out exactly once, because the list is cleared in the same
		// synchronized call that copied it.
		return currentResults;
	}
}
