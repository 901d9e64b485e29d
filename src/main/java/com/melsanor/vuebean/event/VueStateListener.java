package com.melsanor.vuebean.event;

/**
 * Receives the state events of a {@link VueEventBroadcaster}.
 */
public interface VueStateListener
{
    /**
     * Called on the notifying thread; the event is never null.
     */
    public void onStateEvent(VueEvent event);
}
