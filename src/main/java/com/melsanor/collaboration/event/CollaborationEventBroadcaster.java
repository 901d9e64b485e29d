package com.melsanor.collaboration.event;

import java.util.Vector;

/**
 * Hands collaboration events to the registered listeners, on the caller's thread and in the
 * order they were added. A listener may add or remove listeners while it is called.
 */
public class CollaborationEventBroadcaster
{
    private final Vector listeners = new Vector();

    public void addCollaborationEventListener(CollaborationEventListener listener)
    {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so a listener is called at most once per
            // event. The lock makes the check and the add one step.
            if (listener != null && !listeners.contains(listener))
                listeners.addElement(listener);
        }
    }

    public void removeCollaborationEventListener(CollaborationEventListener listener)
    {
        listeners.removeElement(listener);
    }

    public void notifyListeners(CollaborationEvent event)
    {
        // This snapshot lets a listener add or remove listeners during the call. Such changes take
        // effect from the next event.
        final Object[] current = listeners.toArray();
        for (int i = 0; i < current.length; i++)
            ((CollaborationEventListener) current[i]).onCollaborationEvent(event);
    }

    /**
     * Registers every listener of this broadcaster with the given one as well.
     */
    public void copyListeners(CollaborationEventBroadcaster target)
    {
        if (target == null || target == this)
            return;
        // Works on a snapshot, so changes made to this broadcaster meanwhile do not disturb the
        // copy.
        final Object[] current = listeners.toArray();
        for (int i = 0; i < current.length; i++)
            target.addCollaborationEventListener((CollaborationEventListener) current[i]);
    }
}
