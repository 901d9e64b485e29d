package com.melsanor.vuebean.event;

/**
 * Receives the view events of a {@link VueEventBroadcaster}.
 */
public interface VueViewListener
{
    /**
     * Called on the notifying thread; the event is never null.
     */
    public void onViewEvent(VueEvent event);
}
