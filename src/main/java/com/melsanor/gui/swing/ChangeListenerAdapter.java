/*
 * Wraps a CChangeListener so Swing can call it: stateChanged forwards each ChangeEvent unchanged,
 * and getListener returns the wrapped instance.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * Converts a CChangeListener to Swing's built in ChangeListener.
 *
 */
class ChangeListenerAdapter implements ChangeListener {

    private CChangeListener listener;

    ChangeListenerAdapter(CChangeListener listener) {
        this.listener = listener;
    }

    public void stateChanged(ChangeEvent event) {
        listener.stateChanged(event);
    }

    public CChangeListener getListener() {
        return listener;
    }
}
