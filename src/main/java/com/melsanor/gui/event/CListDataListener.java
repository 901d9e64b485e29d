package com.melsanor.gui.event;

import java.util.EventObject;

/**
 * Listener told when the data of a list changes.
 */
public interface CListDataListener {

    /**
     * @param event The event
     */
    void contentsChanged(EventObject event);
}
