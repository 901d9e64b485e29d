package com.melsanor.vuebean.event;

/**
 * Receives the file events of a {@link VueEventBroadcaster}.
 */
public interface VueFileListener
{
    /**
     * Called on the notifying thread; the event is never null.
     */
    public void onFileEvent(VueEvent event);
}
