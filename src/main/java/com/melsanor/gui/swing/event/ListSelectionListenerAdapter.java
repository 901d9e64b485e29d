package com.melsanor.gui.swing.event;

import com.melsanor.gui.event.CListSelectionListener;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Converts a CListSelectionListener to Swing's ListSelectionListener.
 */
public class ListSelectionListenerAdapter implements ListSelectionListener {

    private CListSelectionListener listener;

    public ListSelectionListenerAdapter(CListSelectionListener listener) {
        // The listener is kept as given. A null listener fails on the first selection change.
        this.listener = listener;
    }

    /**
     * The Swing event, adjusting or not, is handed on as it is; its source is the list.
     */
    public void valueChanged(ListSelectionEvent event) {
        // Listeners that want only the final selection should skip events where
        // getValueIsAdjusting is true.
        listener.valueChanged(event);
    }
}
