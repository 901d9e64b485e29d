package com.melsanor.vuebean.event;

/**
 * Receives the markup events of a {@link VueEventBroadcaster}.
 */
public interface VueMarkupListener
{
    /**
     * Called on the notifying thread; the event is never null.
     */
    public void onMarkupEvent(VueEvent event);
}
