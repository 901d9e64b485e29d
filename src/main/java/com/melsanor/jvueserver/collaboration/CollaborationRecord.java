package com.melsanor.jvueserver.collaboration;

import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.RemoteEvent;
import com.melsanor.jvueserver.event.ServerStateEvent;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Description: Record of collaboration/sync state. These objects record the state of
 * collaboration and synchronization. They record only the last command encountered for
 * a given event. An end event (such as logoff) clear the state of the last event.</p>
 */
public final class CollaborationRecord
    {

    /**
     * List of user events.
     */
    private final List userEvents = new ArrayList();

    /**
     * List of session events.
     */
    private final List sessionEvents = new ArrayList();

    /**
     * Logger for the class.
     */
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration");

    /**
     * Logger accessor.
     *
     * @return logger for this package.
     */
    private static JVueLogger getLogger()
        {
        return logger;
        }

    /**
     * Constructor.
     */
    public CollaborationRecord()
        {
        }

    /**
     * Record an event.
     *
     * @param event collaboration/sync event to record.
     */
    public void recordEvent(RemoteEvent event)
        {
        if (event instanceof ServerStateEvent)
            {
            recordLog((ServerStateEvent) event);
            }
        }

    /**
     * Implementation of recording method.
     *
     * @param event server event to record.
     */
    private void recordLog(ServerStateEvent event)
        {
        // Only the latest state per user or session is kept, so replaying getRecordedEvents
        // rebuilds the current state.
        switch (event.getEvent())
            {
            // user status events
            case 1:
            case 2:
            case 3:
                {
                synchronized (this.userEvents)
                    {
                    // A user's earlier status is dropped before the new one is stored; status 3 is
                    // not stored, so it clears the user from the record.
                    CollaborationRecord.this.removeLogForUser(event.getSourceID());
                    if (event.getEvent() != 3)
                        {
                        this.userEvents.add(event);
                        }
                    break;
                    }
                }
            // session announced
            case 4:
                {
                synchronized (this.sessionEvents)
                    {
                    // For code 4 the parameter is an array whose first element is the session
                    // info.
                    CollaborationRecord.this.removeLogForSession(((CollaborationSessionInfo) ((Object[]) event.getParameter())[0]).getSessionID().getSessionID());
                    this.sessionEvents.add(event);
                    }
                break;
                }
            // session closed
            case 5:
                synchronized (sessionEvents)
                    {
                    // A close replaces the announce for the same session, so the record keeps the
                    // close event rather than nothing.
                    CollaborationRecord.this.removeLogForSession(((CollaborationSessionID)((Object[])event.getParameter())[0]).getSessionID());
                    sessionEvents.add(event);
                    }
                break;
            }
        }

    /**
     * @return an array of all recorded events.
     */
    public RemoteEvent[] getRecordedEvents()
        {
        // User events come first in the result, then session events.
        RemoteEvent[] recordUserEvents;
        synchronized (this.userEvents)
            {
            recordUserEvents = new RemoteEvent[this.userEvents.size()];
            recordUserEvents = (RemoteEvent[]) this.userEvents.toArray(recordUserEvents);
            }
        RemoteEvent[] recordSessionEvents;
        synchronized (this.sessionEvents)
            {
            recordSessionEvents = new RemoteEvent[this.sessionEvents.size()];
            recordSessionEvents = (RemoteEvent[]) this.sessionEvents.toArray(recordSessionEvents);
            }

        RemoteEvent[] recorded = new RemoteEvent[recordUserEvents.length + recordSessionEvents.length];
        for (int i = 0; i < recordUserEvents.length; i++)
            {
            recorded[i] = recordUserEvents[i];
            }
        int length = recordUserEvents.length;
        for (int i = 0; i < recordSessionEvents.length; i++)
            {
            recorded[length + i] = recordSessionEvents[i];
            }
        return recorded;
        }

    /**
     * Remove all log entries related to a user ID.
     *
     * @param userID user ID for which to remove all log entries.
     */
    private void removeLogForUser(long userID)
        {
        for (Iterator it = this.userEvents.iterator(); it.hasNext();)
            {
            ServerStateEvent event = (ServerStateEvent) (it.next());
            if (userID == event.getSourceID())
                {
                it.remove();
                }
            }
        }

    /**
     * Remove all log entries related to a session ID.
     *
     * @param sessionID session ID for which to remove all log entries.
     */
    private void removeLogForSession(long sessionID)
        {
        for (Iterator it = this.sessionEvents.iterator(); it.hasNext();)
            {
            ServerStateEvent event = (ServerStateEvent) it.next();
            Object o = event.getParameter();

            CollaborationSessionID sessionID2 = null;

            // Code 4 and code 5 events hold an Object[] parameter, and other events may hold a
            // session info or an ID directly.
            if (event.getEvent() == 4)
                {
                Object[] array = (Object[])o;
                sessionID2 = ((CollaborationSessionInfo)array[0]).getSessionID();
                }
            else if (event.getEvent() == 5)
                {
                sessionID2 = (CollaborationSessionID) ((Object[]) o)[0];
                }
            else if (o instanceof CollaborationSessionInfo)
                {
                sessionID2 = ((CollaborationSessionInfo) o).getSessionID();
                }
            else if (o instanceof CollaborationSessionID)
                {
                sessionID2 = ((CollaborationSessionID) o);
                }

            if (null != sessionID2)
                {
                if (sessionID == sessionID2.getSessionID())
                    {
                    getLogger().debug("Removing session from record : " + sessionID2);
                    it.remove();
                    }
                }
            else
                {
                // An event whose session cannot be found is kept and only logged.
                getLogger().error("Session ID not found removing log from session (event=" + event + ")");
                }
            }
        }
    }
