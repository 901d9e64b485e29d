package com.melsanor.util;

import java.util.NoSuchElementException;

/**
 * <p>Title: IntIterator</p>
 * <p>Description: Similar to the Java Iterator interface, but returns ints, not Objects.</p>
 */
public interface IntIterator
{
	/**
	 * Callers check hasNext before calling next. Otherwise next throws.
	 */
	public boolean hasNext();
	public int next() throws NoSuchElementException;
}
