package com.melsanor.clbaction.dialogs;

/**
 * Interface for an object that can consume a string 
 */

public interface StringConsumer 
{
	/**
	 * Consume a string.
	 */
	public void accept(String name);
}
