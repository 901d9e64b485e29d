package com.melsanor.vuebean.event;

import java.util.Vector;

/**
 * Hands viewer events to the registered listeners. A VueEvent goes to the listeners of its type
 * (1 file, 2 view, 3 markup, 4 state), a VueModelEvent to the model listeners. Listeners are
 * called on the caller's thread in the order they were added; a listener may add or remove
 * listeners while it is called. While broadcasting is off, events are dropped.
 */
public class VueEventBroadcaster
{
    private final Vector fileListeners = new Vector();
    private final Vector viewListeners = new Vector();
    private final Vector markupListeners = new Vector();
    private final Vector stateListeners = new Vector();
    private final Vector modelListeners = new Vector();

    /**
     * Volatile, so a change made on one thread stops or resumes delivery on every thread without
     * locking.
     */
    private volatile boolean broadcast = true;

    public void addFileListener(VueFileListener listener)
    {
        add(fileListeners, listener);
    }

    public void removeFileListener(VueFileListener listener)
    {
        // Removing a listener that is not registered does nothing.
        fileListeners.removeElement(listener);
    }

    public void addViewListener(VueViewListener listener)
    {
        add(viewListeners, listener);
    }

    public void removeViewListener(VueViewListener listener)
    {
        viewListeners.removeElement(listener);
    }

    public void addMarkupListener(VueMarkupListener listener)
    {
        add(markupListeners, listener);
    }

    public void removeMarkupListener(VueMarkupListener listener)
    {
        markupListeners.removeElement(listener);
    }

    public void addStateListener(VueStateListener listener)
    {
        add(stateListeners, listener);
    }

    public void removeStateListener(VueStateListener listener)
    {
        stateListeners.removeElement(listener);
    }

    public void addModelListener(VueModelListener listener)
    {
        add(modelListeners, listener);
    }

    public void removeModelListener(VueModelListener listener)
    {
        modelListeners.removeElement(listener);
    }

    /**
     * Turns delivery on or off. Listeners stay registered while it is off.
     */
    public void setBroadcast(boolean broadcast)
    {
        this.broadcast = broadcast;
    }

    /**
     * Sends the event to the listeners of its type. Events of an unknown type are dropped.
     */
    public void notifyListeners(VueEvent event)
    {
        // Dropped events are not queued, and turning broadcasting back on does not replay them.
        if (!broadcast || event == null) {
            return;
        }
        switch (event.getType()) {
            case 1: {
                // Delivery works on a copy, so a listener may add or remove listeners during the
                // call. Such changes apply from the next event on.
                final Object[] listeners = fileListeners.toArray();
                for (int i = 0; i < listeners.length; i++)
                    ((VueFileListener) listeners[i]).onFileEvent(event);
                break;
            }
            case 2: {
                final Object[] listeners = viewListeners.toArray();
                for (int i = 0; i < listeners.length; i++)
                    ((VueViewListener) listeners[i]).onViewEvent(event);
                break;
            }
            case 3: {
                final Object[] listeners = markupListeners.toArray();
                for (int i = 0; i < listeners.length; i++)
                    ((VueMarkupListener) listeners[i]).onMarkupEvent(event);
                break;
            }
            case 4: {
                final Object[] listeners = stateListeners.toArray();
                for (int i = 0; i < listeners.length; i++)
                    ((VueStateListener) listeners[i]).onStateEvent(event);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends the event to the model listeners.
     */
    public void notifyListeners(VueModelEvent event)
    {
        if (!broadcast || event == null) {
            return;
        }
        // Same copy rule as for typed events.
        final Object[] listeners = modelListeners.toArray();
        for (int i = 0; i < listeners.length; i++)
            ((VueModelListener) listeners[i]).onModelEvent(event);
    }

    /**
     * Drops every listener.
     */
    public void destroy()
    {
        // The broadcast flag is left as it is, so listeners added after this still receive events.
        fileListeners.removeAllElements();
        viewListeners.removeAllElements();
        markupListeners.removeAllElements();
        stateListeners.removeAllElements();
        modelListeners.removeAllElements();
    }

    private static void add(Vector listeners, Object listener)
    {
        // Locking the vector itself, the lock Vector's own methods use, makes the check and the
        // add one step, so a listener is never registered twice.
        synchronized (listeners) {
            // A null listener is ignored.
            if (listener != null && !listeners.contains(listener))
                listeners.addElement(listener);
        }
    }
}
