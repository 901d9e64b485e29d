/*
 * Single-method contract through which an implementer reports an integer count.
 */
package com.melsanor.markupbean;

public interface CountProvider
{

	public int getCount();
}
