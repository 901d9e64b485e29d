package com.melsanor.mrkaction.dialogs;

import com.melsanor.smaction.mouseTools.SnapListener;

/**
 * This interface defines what a page must support
 */
public interface MarkupActionPage extends SnapListener {
    
    /**
     * The flag that tells the page whether to add dimensions.
     */
    public void setAddDimensions(boolean value); 
    
    /**
     * Returns the flag set by setAddDimensions.
     */
    public boolean isAddDimensions();
    
    /**
     * Get the current pick type set in the page (not the actual pick type of entity selected)
     * @return the current pick type
     */
    public short getCurrentEntityType();

   /** Open the page */
   public void open();
	/**
	 * Reset the page
	 */
	public void reset();
	/**
	 * Close the page
	 */
	public void close();
    
}
