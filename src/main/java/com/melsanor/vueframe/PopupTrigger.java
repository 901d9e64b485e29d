package com.melsanor.vueframe;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * Something that shows a popup menu of the user interface: it names the components the frame
 * watches for popup clicks, and for a click the popup menu to show.
 */
public interface PopupTrigger
{
    /**
     * @return the name of the popup menu for the click, or null for none
     */
    public String getPopupName(MouseEvent e);

    /**
     * @return the index-th component whose clicks open the popup
     */
    public Component getPopupComponent(int index);

    /**
     * Components are asked for by index from 0 up to this count minus one.
     */
    public int getNumPopupComponents();
}
