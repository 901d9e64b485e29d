package com.melsanor.markupbean.event;

/**
 * Receives the events of the markup model from a MarkupBroadcaster.
 */
public interface MarkupEventListener {

    /**
     * Called on the notifying thread, in the order listeners were added.
     */
    void onMarkupEvent(MarkupEvent event);
}
