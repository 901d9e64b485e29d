package com.melsanor.markupbean.event;

import java.util.Vector;

/**
 * Hands markup events to the registered listeners, on the caller's thread in the order they were
 * added. A listener may add or remove listeners while it is called.
 */
public class MarkupBroadcaster {
    /**
     * Vector synchronizes each single call on itself.
     */
    private final Vector listeners = new Vector();

    public void addMarkupEventListener(MarkupEventListener listener) {
        synchronized (listeners) {
            // Null and listeners already present are ignored, so each listener gets an event once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    public void removeMarkupEventListener(MarkupEventListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Adds the listeners of this broadcaster to the given one.
     *
     * @param target the broadcaster that takes over the listeners
     */
    public void copyListeners(MarkupBroadcaster target) {
        // Null or this broadcaster itself is ignored.
        if (target == null || target == this) {
            return;
        }
        Object[] list = listeners.toArray();
        for (int i = 0; i < list.length; i++) {
            target.addMarkupEventListener((MarkupEventListener) list[i]);
        }
    }

    public void notifyListeners(MarkupEvent event) {
        if (event == null) {
            return;
        }
        // Notifies a snapshot, so listeners added or removed during a call take effect from the
        // next event.
        Object[] list = listeners.toArray();
        for (int i = 0; i < list.length; i++) {
            ((MarkupEventListener) list[i]).onMarkupEvent(event);
        }
    }
}
