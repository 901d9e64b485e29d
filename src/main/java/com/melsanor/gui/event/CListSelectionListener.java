package com.melsanor.gui.event;

import java.util.EventObject;

/**
 * Listener told when the selection of a list, tree or button menu changes.
 */
public interface CListSelectionListener {

    /**
     * @param event The event; its source is the list, tree or button menu
     */
    void valueChanged(EventObject event);
}
