package com.melsanor.vuebean.event;

/**
 * Receives the model events of a {@link VueEventBroadcaster}.
 */
public interface VueModelListener
{
    /**
     * Called on the notifying thread; the event is never null.
     */
    public void onModelEvent(VueModelEvent event);
}
