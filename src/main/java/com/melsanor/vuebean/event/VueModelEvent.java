package com.melsanor.vuebean.event;

/**
 * An event about the document model: a page, layer, entity selection, attribute or dialog state
 * changed. The type tells what changed, the target is the changed object (a page model, a layer,
 * an entity or an entity array), and the argument carries the detail (an attribute key, a state
 * object, a flag). Any of source, target and argument may be null.
 */
public class VueModelEvent
{
    private final int type;
    private final Object source;
    private final Object target;
    private final Object argument;
    private final boolean inheritable;

    public VueModelEvent(int type, Object source, Object target)
    {
        this(type, source, target, null);
    }

    public VueModelEvent(int type, Object source, Object target, Object argument)
    {
        // The shorter constructors leave the argument null and inheritable false.
        this(type, source, target, argument, false, false);
    }

    /**
     * @param inheritable true when the change applies to the children of the target as well
     * @param blocking true when the sender waits for the listeners; listeners are always called
     *                 on the sender's thread, so the flag needs no further handling
     */
    public VueModelEvent(int type, Object source, Object target, Object argument,
            boolean inheritable, boolean blocking)
    {
        this.type = type;
        this.source = source;
        this.target = target;
        this.argument = argument;
        // The blocking flag is not stored; only inheritable is kept.
        this.inheritable = inheritable;
    }

    public int getType()
    {
        return type;
    }

    public Object getSource()
    {
        return source;
    }

    public Object getTarget()
    {
        return target;
    }

    public Object getArgument()
    {
        return argument;
    }

    /**
     * @return true when the change applies to the children of the target as well
     */
    public boolean isInheritable()
    {
        return inheritable;
    }
}
