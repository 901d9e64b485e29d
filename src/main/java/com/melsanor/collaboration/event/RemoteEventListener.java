package com.melsanor.collaboration.event;

import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.RemoteEvent;

/**
 * Receives the remote events that the collaboration dispatcher polls from the server.
 */
public interface RemoteEventListener
{
    /**
     * Handles one remote event of the listener's bean.
     */
    public void onRemoteEvent(RemoteEvent event);

    /**
     * Handles a change of the session information (users, controller, host).
     */
    public void onSessionUpdate(CollaborationSessionInfo sessionInfo);

    /**
     * Brings the listener to the state recorded in a check point.
     */
    public void processCheckPoint(CheckPoint checkPoint);

    /**
     * Applies the events the listener has queued so far.
     */
    public void processPendingEvents();
}
