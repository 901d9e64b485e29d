package com.melsanor.collaboration;

import com.melsanor.core.NodeModifier;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEntitySpec;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.util.Messages;

import java.util.Vector;

/**
 * RemoteEventCollapser provides the logic for collapsing local and remote
 * event sequences.  This class is NOT THREADSAFE.
 */

class RemoteEventCollapser {

    private final Vector events = new Vector();

    /**
     * Markup and view events are collapsed and then appended. Model events are collapsed and
     * placed inside collapseModelEvent, which may reinsert them at an earlier position. Other
     * event types are dropped.
     */
    void add(RemoteEvent event) {
        if (event instanceof RemoteMarkupEvent) {
            collapseMarkupEvent((RemoteMarkupEvent) event);
            events.addElement(event);
        } else if (event instanceof RemoteViewEvent) {
            collapseViewEvent((RemoteViewEvent) event);
            events.addElement(event);
        } else if (event instanceof RemoteModelEvent) {
            collapseModelEvent((RemoteModelEvent) event);
        }
    }

    /**
     * Codes 3, 5 and 22 remove earlier events of code 3 or 22 for the same entity id and source.
     * Only codes 3 and 22 carry an entity spec in the stored events. Any other code logs an error
     * but is still appended by add.
     */
    private void collapseMarkupEvent(RemoteMarkupEvent event) {
        int event_id = event.getEvent();

        switch (event_id) {
            case 3:
            case 5:
            case 22:
                // Remove earlier create or update events for this entity from the same source
                RemoteMarkupEntitySpec spec = null;
                long move_entity_id = ((RemoteMarkupEntitySpec) event.getParameter()).getEntityID();
                // The loop walks backwards so that removing at count-1 does not shift the indices
                // still to be visited.
                for (int count = events.size(); count > 0; count--) {
                    Object queuedEvent = events.elementAt(count - 1);
                    if (queuedEvent instanceof RemoteMarkupEvent) {
                        RemoteMarkupEvent curr_event = (RemoteMarkupEvent) queuedEvent;
                        spec = null;
                        if ((curr_event.getEvent() == 3) || (curr_event.getEvent() == 22)) {
                            spec = (RemoteMarkupEntitySpec) curr_event.getParameter();
                        }
                        if ((spec != null) && (move_entity_id == spec.getEntityID())) {
                            if (curr_event.getSourceID() == event.getSourceID()) {
                                events.removeElementAt(count - 1);
                            }
                        }
                    }
                } // end for
                break;

            default:
                Messages.error("Cannot collapse Markup Event " + event + " - event not recognized");

        } //end switch
    }

    /**
     * Only the newest view event of each code is kept.
     */
    private void collapseViewEvent(RemoteViewEvent event) {
        // Search events to find any with this event type, and if any
        // are found then remove them.
        for (int count = events.size(); count > 0; count--) {
            Object queuedEvent = events.elementAt(count - 1);
            if (queuedEvent instanceof RemoteViewEvent) {
                RemoteViewEvent this_event = (RemoteViewEvent) queuedEvent;
                if (event.getEvent() == this_event.getEvent()) {
                    events.removeElementAt(count - 1);
                }
            }
        }
    }

    /**
     * Earlier events with the same code and entity id are removed. When both carry a NodeModifier,
     * the older one is merged into the new event, which then takes the lowest position of the
     * merged events and keeps its place in order relative to other events.
     */
    private void collapseModelEvent(RemoteModelEvent event) {
        int modifier_insert_location = -1;

        // Search events to find any with this event type and entity, and if any
        // are found then remove them, merging node modifiers into the new event.
        for (int count = events.size(); count > 0; count--) {
            Object queuedEvent = events.elementAt(count - 1);
            if (queuedEvent instanceof RemoteModelEvent) {
                RemoteModelEvent this_event = (RemoteModelEvent) queuedEvent;
                if (event.getEvent() == this_event.getEvent() && event.getEntityID() == this_event.getEntityID()) {
                    if (event.getParameter() instanceof NodeModifier && this_event.getParameter() instanceof NodeModifier) {
                        ((NodeModifier) event.getParameter()).merge((NodeModifier) this_event.getParameter(), false);
                        modifier_insert_location = count - 1;
                    }
                    events.removeElementAt(count - 1);
                }
            }
        }
        // Insert the event at the position of the merged event, if any.
        if (modifier_insert_location > -1 && modifier_insert_location < events.size()) {
            events.insertElementAt(event, modifier_insert_location);
        } else {
            events.addElement(event);
        }
    }

    /**
     * Returns an ordered collapsed list of remote events.
     */
    RemoteEvent[] drain() {
        // Returns null rather than an empty array when nothing is pending. The queue is emptied
        // after copying.
        int count = events.size();
        if (count == 0) {
            return null;
        }

        RemoteEvent[] drainEvents = new RemoteEvent[count];
        events.copyInto(drainEvents);

        events.removeAllElements();
        return drainEvents;
    }

    /**
     * Remove a collapsed event.
     */
    RemoteEvent removeEvent(RemoteEvent event) {
        RemoteEvent returnEvent = null;

        // Remove the first entry that is the given event
        for (int i = 0; i < events.size(); i++) {
            RemoteEvent currEvent = (RemoteEvent) events.elementAt(i);
            // Matches by identity, not equals.
            if (currEvent == event) {
                returnEvent = currEvent;
                events.removeElementAt(i);
                break;
            }
        }
        return returnEvent;
    }

    /**
     * Clear out all pending remote events.
     */
    void clear() {
        events.removeAllElements();
    }

}
