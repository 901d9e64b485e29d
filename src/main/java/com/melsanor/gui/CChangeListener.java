package com.melsanor.gui;

import java.util.EventObject;

/**
 * Listener told when the state of a GUI object changes.
 */
public interface CChangeListener {

    /**
     * @param event The event; its source is the changed object
     */
    void stateChanged(EventObject event);
}
