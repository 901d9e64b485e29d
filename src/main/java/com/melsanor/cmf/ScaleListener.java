package com.melsanor.cmf;

/** Receives scale progress while rendering.
 *  
 */

public interface ScaleListener
{
	/** Invoked periodically to indicate scale progress while rendering.
	 * 
	 * @param scale progress value
	 */
	public void onScale(double scale);
}
