/*
 * Callback interface whose updated() reports that edited data has changed.
 */
package com.melsanor.designer;

public interface UpdateNotifier
{
	public void updated();
}
