package com.melsanor.core;

/**
 * Receives the partial results of a lengthy server task while it runs. Whatever the listener
 * returns (for example a TaskRequest) is sent back to the server with the next request for
 * partial results.
 */
public interface TaskProgressListener
{
	/**
	 * Called with each batch of partial results, and with null when the task has ended.
	 *
	 * @param results - TaskResults the partial results, or null at the end
	 * @return Object - feedback for the server, or null
	 */
	Object onResultsUpdate(TaskResults results);
}
