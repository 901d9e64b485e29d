package com.melsanor.cmf;

/**
 * Optional overlay provider to be used by the DisplayList object.
 * 
 *
 */
public interface OverlayProvider
{
	/**
	 * Draw one of the client-defined overlays on the screen or printout.
	 * 
	 * @param overlay overlay to draw
	 * @param g graphics to draw into
	 */
	public boolean paintOverlay(com.melsanor.core.PAN_Overlay overlay, java.awt.Graphics g)  throws InterruptedException;
	
	/**
	 *  Returns the current list of overlays for the model.
	 * 
	 */
	public com.melsanor.core.PAN_Overlay[] getOverlays();
}
