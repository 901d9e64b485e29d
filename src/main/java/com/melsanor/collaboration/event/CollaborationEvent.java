package com.melsanor.collaboration.event;

/**
 * An event of a collaboration session (control changed, message, remote view, model or markup
 * event received, ...). The event number tells what happened; the parameter carries the data,
 * for example the User for control events or the remote event that was received.
 */
public class CollaborationEvent
{
    private final int event;
    private final Object parameter;

    /**
     * @param source the collaboration object that fires the event; listeners do not read it
     */
    public CollaborationEvent(int event, Object source, Object parameter)
    {
        // The source is not kept; only the event number and the parameter are stored.
        this.event = event;
        this.parameter = parameter;
    }

    public int getEvent()
    {
        return event;
    }

    public Object getParameter()
    {
        // The type of the parameter depends on the event number, so listeners cast it by that
        // number.
        return parameter;
    }
}
