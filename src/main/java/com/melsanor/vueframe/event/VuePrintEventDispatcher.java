package com.melsanor.vueframe.event;

import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles dispatching of VuePrintEvents
 * 
 */
public class VuePrintEventDispatcher {

    /**
     * Created lazily on the first add; null means no listener was ever registered, so every method
     * checks for it first.
     */
    private Vector listeners = null;

    /**
     * Add a new listener
     * 
     * @param listener
     *            listener to be added
     */
    public void addListener(VuePrintListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new Vector();
        }

        // Duplicates are ignored, so a listener added twice is notified once and a single
        // removeListener detaches it.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * Remove a listener
     * 
     * @param listener
     *            the listener to be removed
     */
    public void removeListener(VuePrintListener listener) {
        if ((listener == null) || (listeners == null)) {
            return;
        }
        listeners.removeElement(listener);
    }

    /**
     * Remove all listeners
     */
    public void removeAllListeners() {
        if (listeners != null) {
            listeners.removeAllElements();
        }
    }

    /**
     * Fire a new print event
     * 
     * @param event
     *            event to be fired
     */
    public void fireVuePrintEvent(final VuePrintEvent event) {
        // Delivery is deferred through the GUI utilities. Listeners run after this method returns
        // and see the listener list as it is at that time, not as it was when the event was fired.
        GUIFactory.getUtilities().invokeLater(new Runnable() {
            public void run() {
                if (listeners != null) {
                    // Notify to all listeners
                    Enumeration enu = listeners.elements();
                    while (enu.hasMoreElements()) {
                        VuePrintListener listener = (VuePrintListener)enu.nextElement();
                        // protect listener notification from listener
                        // failure
                        try {
                            listener.onVuePrintEvent(event);
                        } catch (Exception e) {
                            Messages.debugMsg(10, "Error while notifying listener " + listener, e);
                        }
                    }
                }
            }
        });
    }

}
