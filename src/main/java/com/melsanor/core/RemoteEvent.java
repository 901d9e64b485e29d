package com.melsanor.core;

import java.io.Serializable;

/**
 * Event transmitted using the remote event protocol.
 */
public class RemoteEvent implements Serializable
{
    static final long serialVersionUID = -546009793027688706L;

    /**
     * The event to transmit.
     */
    private int m_event;

    /**
     * The ID of the object that originated the event.
     */
    private long m_sourceID;

    /**
     * The list of event observer IDs.  This is a list of IDs to specifically
     * deliver the message.  When not set (null) the message is public,
     * otherwise this list specifies message recipients.
     */
    private long[] m_destinationIDs = null;

    /**
     * The Collaboration Bean ID.  Initially ClbBeanID.TOP_LEVEL_ID.
     */
    private ClbBeanID m_clbBeanID;

    /**
     * Initializes a newly created <code>RemoteEvent</code> object with the
     * fields initialized from the specified parameter.
     *
     * @param event
     *      The event to set.
     *
     * @param id
     *      The ID of the object originating the event.
     */
    public RemoteEvent(int event, long id)
    {
        this(event, id, null); //null means public message.
    }


    /**
     * Initializes a newly created <code>RemoteEvent</code> object with the
     * fields initialized from the specified parameter.
     *
     * @param event
     *      The event to set.
     *
     * @param id
     *      The ID of the object originating the event.
     *
     * @param targetIDs
     *      The array of IDs of the object registered as observers of the
     *      event, otherwise <code>null</code> if all observers should receive
     *      the event.
     */
    public RemoteEvent(int event, long id, long[] targetIDs)
    {
        // Every event starts at the top-level bean ID; callers must use setClbBeanID to direct it
        // elsewhere.
        m_clbBeanID = ClbBeanID.TOP_LEVEL_ID;

        m_event = event;
        m_sourceID = id;
        // The array is kept by reference; an empty array is still a targeted event with no
        // recipients, not a public one.
        m_destinationIDs = targetIDs;
    }


    /**
     * Gets the event to transmit.
     *
     * @return
     *      The event field.
     */
    public int getEvent()
    {
        return m_event;
    }


    /**
     * Gets the ID of the object that originated this event.
     *
     * @return
     *      The event source object ID.
     */
    public long getSourceID()
    {
        return m_sourceID;
    }

    /**
     * Gets the list of target IDs for which this object should be sent.
     * If the event has not been targeted, this list will be
     * <code>null</code> and the event is considered to be public.
     *
     * @return
     *      The target IDs, or <code>null</code> for a public event.
     */
    public long[] getDestinationIDs()
    {
        return m_destinationIDs;
    }


    /**
     * Checks to see if this event is a public event, ie, has no specified
     * receipients.
     *
     * @return
     *      <code>true</code> if the event is public, otherwise
     *      <code>false</code> if the event is directed at a specific set of
     *      receipients.
     */
    public boolean isPublicEvent()
    {
        // Only null means public; an empty destination array makes the event private to nobody.
        return (m_destinationIDs == null);
    }


    /**
     * Gets the Bean ID of this event.
     *
     * @return
     *      The Bean ID of this event.
     */
    public ClbBeanID getClbBeanID()
    {
        return m_clbBeanID;
    }


    /**
     * Sets the Bean ID of this event.
     *
     * @param id
     *      The Bean ID to set.
     */
    public void setClbBeanID(ClbBeanID id)
    {
        m_clbBeanID = id;
    }
}
