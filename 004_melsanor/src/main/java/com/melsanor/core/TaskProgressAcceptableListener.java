package com.melsanor.core;

/**
 * A progress listener that can tell whether it wants progress data at the moment.
 */
public interface TaskProgressAcceptableListener extends TaskProgressListener
{
	/**
	 * Test whether progress data is wanted now.
	 *
	 * @return boolean - true if partial results should be delivered
	 */
	boolean acceptProgressData();
}
