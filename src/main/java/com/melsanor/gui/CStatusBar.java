package com.melsanor.gui;

import java.awt.Component;

/**
 * A status bar created through {@link GUIFactory#createStatusBar()}.
 */
public interface CStatusBar extends CContainer {

    /**
     * Adds a GUI object to the end of the status bar.
     * @param comp The object to add
     * @return The added component
     */
    Component add(CComponent comp);

    /**
     * Removes a GUI object from the status bar.
     * @param comp The object to remove
     */
    void remove(CComponent comp);

    /**
     * false stops the bar from being dragged out of its window.
     */
    void setFloatable(boolean floatable);
}
