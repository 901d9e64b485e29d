package com.melsanor.collaboration.event;

/**
 * Receives the events of a {@link CollaborationEventBroadcaster}.
 */
public interface CollaborationEventListener
{
    /**
     * Called on the thread that calls notifyListeners, in the order of registration.
     */
    public void onCollaborationEvent(CollaborationEvent event);
}
