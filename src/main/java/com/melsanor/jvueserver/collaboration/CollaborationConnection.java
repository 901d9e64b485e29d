package com.melsanor.jvueserver.collaboration;

import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.jvueserver.connection.ConnectionManager;
import com.melsanor.jvueserver.event.RemoteEventListener;
import com.melsanor.jvueserver.event.ServerStateEvent;
import com.melsanor.jvueserver.logger.JVueLogger;

/**
 * CollaborationConnection takes care of sending information to collaboration clients. It sends all events to socket stub
 * which then takes care of where to send them.
 */
public final class CollaborationConnection
    {

    /**
     * Magic Number for message id.
     */
    private static final int MAGIC_NUMBER = 0x002A;

    /**
     * ConnectionManager used to send the collaboration information.
     */
    private ConnectionManager connectionManager;

    /**
     * Logger per package.
     */
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration");

    /**
     * Creates a collaboration connection object.
     *
     * @param connectionManager the connection manager used to send the collaboration information.
     */
    public CollaborationConnection(ConnectionManager connectionManager)
        {

        this.connectionManager = connectionManager;
        }

    /**
     * Logger accessor.
     *
     * @return the stored logger for this package.
     */
    private static JVueLogger getLogger()
        {
        return logger;
        }

    /**
     * Sends an array of remote events on synchronization mode
     *
     * @param events array of remote events
     */
    public void sendSynchronizationEvents(RemoteEvent[] events)
        {
        // Each event is sent on its own, so one failure is logged and the rest are still sent.
        for (int i = 0; i < events.length; i++)
            {
            try
                {
                // mode 2: synchronization
                this.connectionManager.send(2, events[i]);
                }
            catch (Exception e)
                {
                getLogger().error("Error while sending synchronization message ", e);
                }
            }
        }


    /**
     * Announces a collaboration session to SocketStub
     *
     * @param sessionInfo session information
     * @param password    password
     */
    public void announceSession(CollaborationSessionInfo sessionInfo, byte[] password)
        {
        getLogger().debug("Announce session " + sessionInfo);
        // Event code 4 carries the session info and password together; the source ID is the host's
        // user ID.
        this.notifyRemoteListeners(new ServerStateEvent(4,
            sessionInfo.getHost().getID().getID(),
            new Object[]{sessionInfo, password}));
        }

    /**
     * A new user joins a session
     *
     * @param session  collaboration session
     * @param user     user
     * @param password password
     * @return session information object
     */
    public CollaborationSessionInfo joinSession(CollaborationSession session, User user, byte[] password)
        {
        getLogger().debug("User " + user + " joins session " + session);
        if (null != session)
            {
            boolean match = session.comparePassword(password);
            boolean bContained = session.hasUser(user.getID());
            // if the password doesn't match and we're not already in the session,
            // then we need to pass in NULL
            // otherwise, allow this to continue.
            if (match || bContained)
                {
                session.addUser(user);

                // The join is broadcast only after the user has been added, so listeners see a
                // state that already includes the user.
                this.notifyRemoteListeners(new RemoteStateEvent(0,
                    user.getID().getID(),
                    new Object[]{session.getSessionID(), user}));

                return session.getSessionInfo();
                }
            }
        return null;
        }

    /**
     * A user leaves a session
     *
     * @param session    collaboration session
     * @param loggedUser logged user
     */
    public void leaveSession(CollaborationSession session, User loggedUser)
        {
        getLogger().debug("leave session " + "user=" + loggedUser + " session=" + session);

        this.notifyRemoteListeners(new RemoteStateEvent(1,
            loggedUser.getID().getID(),
            new Object[]{session.getSessionID(), loggedUser}));
        }

    /**
     * Close a collaboration session
     *
     * @param session    closed session
     * @param loggedUser logged user
     * @param reason     a close reason
     */
    public void closeSession(CollaborationSession session, UserID loggedUser, String reason)
        {
        getLogger().debug("close session");

        this.notifyRemoteListeners(new ServerStateEvent(5,
            loggedUser.getID(),
            new Object[]{session.getSessionID(), reason}));
        }

    /**
     * Invite users to a session
     *
     * @param loggedUser a logged user
     * @param sessionID  unique ID
     * @param invited    invited users
     */
    public void inviteUsersToSession(UserID loggedUser, CollaborationSessionID sessionID, User[] invited)
        {
        // sessionID is not put in this event; only the inviting user's ID and the invited users
        // are sent.
        this.notifyRemoteListeners(new RemoteStateEvent(14,
            loggedUser.getID(),
            invited));
        }

    /**
     * Send a message from a source to a list of participants
     *
     * @param sessionID       session ID
     * @param source          a message source
     * @param message         a message
     */
    public void sendMessage(CollaborationSessionID sessionID, User source, String message)
        {
        getLogger().debug("send message " + source + " " + message);

        this.notifyRemoteListeners(new RemoteMessageEvent(
            MAGIC_NUMBER,
            source.getID().getID(),
            message));
        }

    /**
     * Notifies remote listeners of status change.
     */
    public void changeStatus(User user,
                             int status)
        {
        // Only status codes 1 to 3 are accepted, and the status itself becomes the event code; any
        // other value throws.
        switch (status)
            {
            case 1:
            case 2:
            case 3:
                {
                this.notifyRemoteListeners(
                    new ServerStateEvent(
                        status,
                        user.getID().getID(),
                        user));
                break;
                }
            default:
                {
                throw new IllegalArgumentException("Unknown value for status change");
                }
            }
        }

    /**
     * Ask for control of the session.
     *
     * @param userID user requesting control
     */
    public void requestControl(UserID userID)
        {
        getLogger().debug("Control request from user " + userID);

        this.notifyRemoteListeners(new RemoteStateEvent(3,
            userID.getID(),
            userID));
        }

    /**
     * Grant control to user.
     *
     * @param oldOwner user losing control if any
     * @param newOwner user gaining control
     */
    public void grantControl(UserID oldOwner, UserID newOwner)
        {
        getLogger().debug("Granting control to user " + newOwner);
        // With no previous owner, the new owner's ID is used as the source ID.
        long userID = (oldOwner != null ? oldOwner.getID() : newOwner.getID());

        this.notifyRemoteListeners(new RemoteStateEvent(4,
            userID,
            newOwner));
        }

    /**
     * Deny control
     */
    public void denyControl(UserID denying, UserID userID)
        {
        getLogger().debug("Denying control to user " + userID);
        // -1 marks a denial with no known denying user.
        long denyingID = (denying != null ? denying.getID() : -1);

        this.notifyRemoteListeners(new RemoteStateEvent(10,
            denyingID,
            userID));
        }

    /**
     * Assign host
     */
    public void assignHost(UserID oldHost, UserID newHost)
        {
        getLogger().debug("Assigning hosst to user " + newHost);
        long oldID = (oldHost != null ? oldHost.getID() : newHost.getID());

        this.notifyRemoteListeners(new RemoteStateEvent(9,
            oldID,
            newHost));
        }


    /**
     * Adds Synchronization listener
     *
     * @param listener listener
     */
    public void addSynchronizationListener(RemoteEventListener listener)
        {
        this.connectionManager.addSynchronizationListener(listener);
        }


    /**
     * Removes the synchronization listener
     */
    public void removeSynchronizationListener()
        {
        this.connectionManager.removeSynchronizationListener();
        }

    /**
     * Accepts synchronization connection from host and client
     *
     * @param host     host
     * @param client   client
     */
    public void acceptSyncRequest(String host, String client)
        {
        getLogger().debug("Accept sync request on " + host + " to synchronize " + client);
        Object[] parms = new Object[]{host, client};

        // Sync events carry no user, so 0 is used as the source ID.
        this.notifyRemoteListeners(new ServerStateEvent(7, 0, parms));
        }

    /**
     * Synchronization Ack
     *
     * @param inPort synchronization input port
     */
    public void sendSyncAck(String inPort)
        {
        getLogger().debug("Send ack " + inPort);
        Object[] parms = new Object[]{inPort};

        this.notifyRemoteListeners(new ServerStateEvent(8, 0, parms));
        }


    /**
     * Client request to set the file
     *
     * @param userID   user who sent the message
     * @param docID    doc ID
     */
    public void requestSetFilePermission(
        UserID userID,
        DocID docID)
        {
        this.notifyRemoteListeners(
            new RemoteStateEvent(
                11,
                userID.getID(),
                docID));
        }

    /**
     * Host has denied a set file request
     *
     * @param userID   user who sent the message
     * @param docID    doc ID
     */
    public void denySetFilePermission(
        UserID userID,
        DocID docID)
        {
        this.notifyRemoteListeners(
            new RemoteStateEvent(
                12,
                (userID == null ? -1 : userID.getID()),
                docID));
        }

    /**
     * Host has granted permission.
     *
     * @param userID   user for whom the request is granted
     * @param docID    doc ID
     */
    public void grantSetFilePermission(UserID userID, DocID docID)
        {
        this.notifyRemoteListeners(
            new RemoteStateEvent(
                101,
                (userID == null ? -1 : userID.getID()),
                docID));
        }

    /**
     * The setFile call has been made.
     *
     * @param userID   user who made the call
     * @param docID    doc ID
     * @param fileCookie fileCookie.
     */
    public void setFile(UserID userID, DocID docID, String fileCookie)
        {
        this.notifyRemoteListeners(
            new RemoteStateEvent(
                13,
                userID.getID(),
                new Object[]{docID, fileCookie}));
        }

    /**
     * Notifies remoteListeners of an array of remote events
     *
     * @param events array of Remote events
     */
    public void notifyRemoteListeners(RemoteEvent[] events)
        {
        // A null array is rejected; a null element is passed on to the single-event method
        // unchecked.
        if (events == null)
            {
            throw new IllegalArgumentException("Cannot send null array of events to remote listeners");
            }

        for (int i = 0; i < events.length; i++)
            {
            this.notifyRemoteListeners(events[i]);
            }
        }

    /**
     * Notifies remoteListeners
     *
     * @param event remote event
     */
    public void notifyRemoteListeners(RemoteEvent event)
        {
        try
            {
            // mode 1: collaboration
            this.connectionManager.send(1, event);
            }
        catch (Exception e)
            {
            getLogger().error("Error while sending collaboration message ", e);
            }
        }

    }
