package com.melsanor.core;

/**
 * Something a lengthy operation checks periodically to learn whether it should stop.
 */
public interface Cancelable
{
	/**
	 * Test whether the operation was canceled.
	 *
	 * @return boolean - true if the operation should stop
	 */
	boolean isCanceled();
}
