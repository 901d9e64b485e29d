package com.melsanor.vuebean.event;

/**
 * An event of the viewer. The type tells which listeners receive it (1 file, 2 view, 3 markup,
 * 4 state), the event number tells what happened (for example 4 = file set, 9 = load progress,
 * 18 = page loaded, 3011 = end of paint, 3020 = view changed, 3040 = options changed). The source
 * and the parameter may be null.
 */
public class VueEvent
{
    private final int type;
    private final int event;
    private final Object source;
    private final Object parameter;

    public VueEvent(int type, int event)
    {
        // Source and parameter both stay null.
        this(type, event, null, null);
    }

    public VueEvent(int type, int event, Object source)
    {
        this(type, event, source, null);
    }

    public VueEvent(int type, int event, Object source, Object parameter)
    {
        this.type = type;
        this.event = event;
        this.source = source;
        this.parameter = parameter;
    }

    /**
     * Used for paint events whose parameter (the Graphics being painted) is only valid while the
     * listeners are called. The flag is accepted for those callers; no listener reads it.
     */
    public VueEvent(int type, int event, Object source, Object parameter, boolean callTimeOnly)
    {
        // callTimeOnly is dropped, and the event is built exactly as with four arguments.
        this(type, event, source, parameter);
    }

    /**
     * @return the listener group of this event (1 file, 2 view, 3 markup, 4 state)
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return the event number
     */
    public int getEvent()
    {
        return event;
    }

    /**
     * @return the object that fired the event, or null
     */
    public Object getSource()
    {
        return source;
    }

    /**
     * @return the data attached to the event, or null
     */
    public Object getParameter()
    {
        return parameter;
    }

    /**
     * Gives the name of a well-known event number, or the type and number for any other event.
     *
     * @return a readable name for logs
     */
    public String getEventName()
    {
        // The name depends on the event number alone, whatever the type is.
        switch (event) {
            case 4: return "ONSETFILE";
            case 9: return "ONPROGRESS";
            case 18: return "ONPAGELOADED";
            case 3011: return "ONENDPAINT";
            case 3020: return "ONVIEWCHANGED";
            case 3040: return "ONOPTIONSCHANGED";
            // An unknown number gives a name such as "EVENT(2,3021)" for view event 3021.
            default: return "EVENT(" + type + "," + event + ")";
        }
    }
}
