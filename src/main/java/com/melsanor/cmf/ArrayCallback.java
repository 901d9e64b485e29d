package com.melsanor.cmf;

/**
 * Callback interface used to notify a caller when a band or a line
 * is about to start rendering or has just finished rendering.
 */
public interface ArrayCallback
{
	/**
	 * Notifies that (part of) the data in the passed array is about to be
	 * replaced.
	 *
	 * @param array	a reference to the array that is being rendered into
	 */
	public void onBegin(int[] array);

	/**
	 * Notifies that (part of) the data in the passed array has just been
	 * modified.
	 *
	 * @param array	a reference to the array that is being rendered into
	 */
	public void onEnd(int[] array);
}
