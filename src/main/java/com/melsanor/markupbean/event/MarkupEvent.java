package com.melsanor.markupbean.event;

import com.melsanor.vuebean.event.VueEvent;

/**
 * An event of the markup model: a markup viewer event (type 3) whose number tells what happened
 * (for example 3 = entity added, 5 = entity removed, 20 = undo or redo) and whose parameter is
 * the markup, entity or data concerned.
 */
public class MarkupEvent extends VueEvent {

    /**
     * @param source the object that fired the event
     * @param event the event number
     * @param parameter the markup, entity or data concerned, or null
     */
    public MarkupEvent(Object source, int event, Object parameter) {
        // Type 3 for every markup event; the event number and parameter are passed on as given.
        super(3, event, source, parameter);
    }
}
