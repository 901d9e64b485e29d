package com.melsanor.jvueserver.collaboration;

import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.connection.ConnectionManager;
import com.melsanor.jvueserver.event.FileTransferEvent;
import com.melsanor.jvueserver.event.RemoteEventListener;
import com.melsanor.jvueserver.event.ServerStateEvent;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * CollaborationManager is the hub of collaboration on a server.
 * <br>• It registers the collaboration users of this server and keeps, for each, the events waiting
 * to be fetched by its client.
 * <br>• It keeps the collaboration sessions and which user is in which session.
 * <br>• Every change is sent as an event through the CollaborationConnection; the events come back
 * from the ConnectionManager, from this server and from the other servers of the farm, to
 * {@link #remoteEventReceived}, which applies them to the sessions and queues them for the users
 * of the session concerned. ServerStateEvents only travel between servers and are never queued
 * for a client.
 */
public final class CollaborationManager implements RemoteEventListener
    {
    /**
     * Logger.
     */
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration");

    private final JVueSettings settings;

    private final ConnectionManager connectionManager;

    private final CollaborationConnection connection;

    /**
     * Latest state of users and sessions, sent to servers asking for synchronization.
     */
    private final CollaborationRecord record = new CollaborationRecord();

    /**
     * Users registered on this server: Long user ID to UserEntry.
     */
    private final Map users = new HashMap();

    /**
     * Users announced online by the other servers: Long user ID to User.
     */
    private final Map remoteUsers = new HashMap();

    /**
     * Sessions: Long session ID to CollaborationSession.
     */
    private final Map sessions = new HashMap();

    /**
     * Resolved resources: Long session ID to a map of document remote name to PAN_RESOURCEINFO[].
     */
    private final Map resources = new HashMap();

    /**
     * Constructs the manager; nothing is received before init.
     *
     * @param settings          the server settings
     * @param connectionManager the connection manager used to exchange the collaboration events
     */
    public CollaborationManager(JVueSettings settings, ConnectionManager connectionManager)
        {
        this.settings = settings;
        this.connectionManager = connectionManager;
        // The connection is built here, but this manager starts listening only in init.
        this.connection = new CollaborationConnection(connectionManager);
        }

    /**
     * Logger accessor
     *
     * @return Logger
     **/
    private static JVueLogger getLogger()
        {
        return logger;
        }

    /**
     * Starts receiving the synchronization events sent by the primary server.
     */
    public void init()
        {
        this.connection.addSynchronizationListener(this);
        }

    /**
     * @return the connection used to send collaboration events.
     */
    public CollaborationConnection getConnection()
        {
        return this.connection;
        }

    //////////////////////////////////////////////////////////////////
    // Users
    //////////////////////////////////////////////////////////////////

    /**
     * Registers a user. A user that already has an ID (a client registering again after losing its
     * connection) keeps it, with its session and pending events; otherwise a new ID is created.
     *
     * @param callback              the user to register
     * @param localizeControlEvents true if control requests and denials are to reach this user only
     *                              when they concern it
     * @return the registered user, with its ID
     * @throws VueRemoteException if no user ID is left
     */
    public synchronized User createNewUser(User callback, Boolean localizeControlEvents) throws VueRemoteException
        {
        long id;
        if (callback.getID() != null)
            {
            // A re-registering client keeps its ID; grabbing it stops the factory from handing it
            // to another user.
            id = callback.getID().getID();
            CollaborationIDFactory.grabUserID(id);
            }
        else
            {
            id = CollaborationIDFactory.createUserID(this.settings.getCollaborationMinRange(),
                this.settings.getCollaborationMaxRange());
            // -1 means no free ID is left in the configured range.
            if (id == -1)
                {
                throw new VueRemoteException("No collaboration user ID available");
                }
            }

        // The returned User is a new object built from the callback, carrying the ID.
        User user = new User(callback);
        user.setID(new UserID(id));

        // An existing entry is reused, so its session and pending events survive re-registration;
        // only the user object and the flag are replaced.
        UserEntry entry = (UserEntry) this.users.get(new Long(id));
        if (entry == null)
            {
            entry = new UserEntry();
            this.users.put(new Long(id), entry);
            }
        entry.user = user;
        // A null flag counts as false.
        entry.localizeControlEvents = Boolean.TRUE.equals(localizeControlEvents);

        getLogger().debug("Registered collaboration user " + user);
        // Status 1 here and 3 in unregisterUser are the numbers that serverStateChanged handles as
        // user online and offline.
        this.connection.changeStatus(user, 1);
        return user;
        }

    /**
     * Removes a user: it leaves its session first.
     *
     * @param userID the user to remove
     */
    public synchronized void unregisterUser(UserID userID)
        {
        UserEntry entry = getEntry(userID);
        if (entry == null)
            {
            return;
            }
        // This must run while the entry is still registered, because leaveSession finds the user
        // through it and hands on host and control.
        leaveSession(userID);
        this.users.remove(new Long(userID.getID()));
        // The ID goes back to the factory and may be given to the next new user.
        CollaborationIDFactory.freeUserID(userID.getID());
        this.connection.changeStatus(entry.user, 3);
        }

    /**
     * The viewer session of the user ended: it leaves collaboration altogether.
     *
     * @param userID the user whose viewer session closed
     */
    public synchronized void globalSessionClose(UserID userID)
        {
        unregisterUser(userID);
        }

    /**
     * @param userID a user ID
     * @return the user of this server or of another server with this ID, or null
     */
    public synchronized User getUserFromID(UserID userID)
        {
        UserEntry entry = getEntry(userID);
        if (entry != null)
            {
            return entry.user;
            }
        // A user of this server wins over a remote entry with the same ID.
        return (User) this.remoteUsers.get(new Long(userID.getID()));
        }

    /**
     * @return the users registered on all servers
     */
    public synchronized User[] getActiveUsers()
        {
        List list = new ArrayList();
        for (Iterator it = this.users.values().iterator(); it.hasNext();)
            {
            list.add(((UserEntry) it.next()).user);
            }
        list.addAll(this.remoteUsers.values());
        return (User[]) list.toArray(new User[list.size()]);
        }

    /**
     * Returns and forgets the events waiting for the user.
     *
     * @param userID the polling user
     * @return the events, null when there are none or for an unknown user
     */
    public synchronized RemoteEvent[] getRemoteEvents(UserID userID)
        {
        UserEntry entry = getEntry(userID);
        if (entry == null || entry.events.isEmpty())
            {
            return null;
            }
        // Each event is handed out once; the queue is emptied on every poll.
        RemoteEvent[] events = (RemoteEvent[]) entry.events.toArray(new RemoteEvent[entry.events.size()]);
        entry.events.clear();
        return events;
        }

    //////////////////////////////////////////////////////////////////
    // Sessions
    //////////////////////////////////////////////////////////////////

    /**
     * @param userID a user of this server
     * @return the session the user is in, or null
     */
    public synchronized CollaborationSession getCollaborationSessionFromUser(UserID userID)
        {
        UserEntry entry = getEntry(userID);
        return (entry == null) ? null : entry.session;
        }

    /**
     * @param userID the asking user
     * @return the public sessions and the sessions the user is invited to
     */
    public synchronized CollaborationSessionInfo[] getSessions(UserID userID)
        {
        List list = new ArrayList();
        for (Iterator it = this.sessions.values().iterator(); it.hasNext();)
            {
            CollaborationSession session = (CollaborationSession) it.next();
            // Closed sessions still waiting for their close event stay listed.
            if (!session.isPrivate() || session.isUserInvited(userID))
                {
                list.add(session.getSessionInfo());
                }
            }
        return (CollaborationSessionInfo[]) list.toArray(new CollaborationSessionInfo[list.size()]);
        }

    /**
     * Creates a session hosted and controlled by the user, with a new session ID, and announces it.
     * Session information sent with no session ID is given one.
     *
     * @param userID       the host
     * @param sessionInfo  the session as set up by the host
     * @param initUserData the session password
     * @return the session information
     * @throws VueRemoteException for an unknown user or when no session ID is left
     */
    public synchronized CollaborationSessionInfo initSession(UserID userID, CollaborationSessionInfo sessionInfo,
                                                             byte[] initUserData) throws VueRemoteException
        {
        UserEntry entry = requireEntry(userID);
        // The host leaves any current session before the new one starts.
        leaveSession(userID);

        // A new ID is always taken, even if the client sent one.
        long id = CollaborationIDFactory.createSessionID(this.settings.getCollaborationMinRange(),
            this.settings.getCollaborationMaxRange());
        if (id == -1)
            {
            throw new VueRemoteException("No collaboration session ID available");
            }
        if (sessionInfo.getSessionID() == null)
            {
            // Rebuilt only to get a CollaborationSessionID object; every other field is carried
            // over.
            CollaborationSessionInfo named = new CollaborationSessionInfo(new CollaborationSessionID(id),
                sessionInfo.getTitle(), sessionInfo.getDocID(), sessionInfo.getHost(), sessionInfo.getUsers(),
                sessionInfo.isPrivate(), sessionInfo.getColorData());
            named.setCheckPoint(sessionInfo.getCheckPoint());
            named.setMaxUsers(sessionInfo.getMaxUsers());
            named.setColorByUsers(sessionInfo.getColorByUsers());
            sessionInfo = named;
            }
        // Written into the session ID object itself, so any ID the client sent is replaced.
        sessionInfo.getSessionID().setSessionID(id);

        CollaborationSession session = startSession(sessionInfo, initUserData, entry);
        session.setHost(userID);
        // A controller chosen by the client is kept; otherwise the host controls.
        if (session.getSessionInfo().getController() == null)
            {
            session.setController(userID);
            }
        // When this announcement comes back through the connection, sessionAnnounced finds the
        // session by ID, keeps it and only queues the invitations.
        this.connection.announceSession(session.getSessionInfo(), initUserData);
        return session.getSessionInfo();
        }

    /**
     * Adds a user to a session when the password matches or the user is already in it.
     *
     * @param userID       the joining user
     * @param sessionID    the session to join
     * @param initUserData the session password
     * @param followHost   true to join as an observer following the host
     * @param joinControl  the role asked for when joining
     * @return the session information, with the checkpoint as the user may see it, or null if the
     *         session could not be joined or no session is named
     * @throws VueRemoteException for an unknown user
     */
    public synchronized CollaborationSessionInfo joinSession(UserID userID, CollaborationSessionID sessionID,
                                                             byte[] initUserData, Boolean followHost,
                                                             Integer joinControl) throws VueRemoteException
        {
        UserEntry entry = requireEntry(userID);
        // A null session ID gives null.
        CollaborationSession session = (sessionID == null) ? null
            : (CollaborationSession) this.sessions.get(new Long(sessionID.getSessionID()));
        // A closed session stays in the map until its close event arrives and cannot be joined in
        // the meantime.
        if (session == null || session.isClosed())
            {
            return null;
            }
        // Joining the session the user is already in does not leave it first.
        if (entry.session != null && entry.session != session)
            {
            leaveSession(userID);
            }
        getLogger().debug("User " + userID + " joins session " + sessionID + " with role " + joinControl);

        // The observer flag is set before the attempt and stays set if the join is refused.
        entry.user.setObserver(Boolean.TRUE.equals(followHost));
        // Null from the connection means the join was refused; a user that left its old session
        // above is then in none.
        if (this.connection.joinSession(session, entry.user, initUserData) == null)
            {
            return null;
            }
        // The entry points at the session only after the connection has accepted the join.
        entry.session = session;
        return getSessionInfo(session, userID);
        }

    /**
     * Brings a user back into a session after its connection was lost. A session this server no
     * longer knows is re-created from the client's copy, under the same ID.
     *
     * @param userID         the user
     * @param clbSessionInfo the session as the client last knew it
     * @param checkPointData the session password
     * @return the session information, or null if the session could not be joined
     * @throws VueRemoteException for an unknown user
     */
    public synchronized CollaborationSessionInfo recoverSessionFromCheckPoint(UserID userID,
                                                                              CollaborationSessionInfo clbSessionInfo,
                                                                              byte[] checkPointData)
        throws VueRemoteException
        {
        UserEntry entry = requireEntry(userID);
        // The client's session info must carry a session ID.
        long id = clbSessionInfo.getSessionID().getSessionID();
        CollaborationSession session = (CollaborationSession) this.sessions.get(new Long(id));
        if (session == null)
            {
            // This keeps the factory from giving the recovered ID to another session.
            CollaborationIDFactory.grabSessionID(id);
            leaveSession(userID);
            // The session is rebuilt from the client's copy and announced again to the other
            // servers.
            session = startSession(clbSessionInfo, checkPointData, entry);
            this.connection.announceSession(session.getSessionInfo(), checkPointData);
            }
        else if (this.connection.joinSession(session, entry.user, checkPointData) == null)
            {
            return null;
            }
        entry.session = session;
        return getSessionInfo(session, userID);
        }

    /**
     * Takes a user out of its session. When the host leaves, the first remaining user becomes
     * host, and takes control if the leaving user had it.
     *
     * @param userID the leaving user
     * @return the session left, or null if the user was in none
     */
    public synchronized CollaborationSessionID leaveSession(UserID userID)
        {
        UserEntry entry = getEntry(userID);
        if (entry == null || entry.session == null)
            {
            return null;
            }
        CollaborationSession session = entry.session;
        // Cleared first, so the user is no longer in the session while host and control are handed
        // on.
        entry.session = null;
        session.removeUser(entry.user);
        this.connection.leaveSession(session, entry.user);

        // Nothing is handed on when the session is left empty, and the session is not removed here
        // either.
        User[] remaining = session.getUsers();
        if (remaining.length > 0)
            {
            User host = session.getSessionInfo().getHost();
            // A session with no host also gets one here. Example: if A hosts and controls and B
            // comes first among the rest, then when A leaves, B becomes host and then controller.
            if (host == null || userID.equals(host.getID()))
                {
                session.setHost(remaining[0].getID());
                // Sent in the name of the leaving user.
                this.connection.assignHost(userID, remaining[0].getID());
                }
            User controller = session.getSessionInfo().getController();
            // Read after the host change above, so control goes to the new host.
            User newController = session.getSessionInfo().getHost();
            // A session with no controller also gets the host as controller.
            if ((controller == null || userID.equals(controller.getID())) && newController != null)
                {
                session.setController(newController.getID());
                this.connection.grantControl(userID, newController.getID());
                }
            }
        return session.getSessionID();
        }

    /**
     * Closes the user's session for everyone; the session is removed when the close event comes
     * back from the connection.
     *
     * @param userID   the closing user
     * @param userName the name of the closing user, sent as the close reason
     * @return the closed session, or null if the user was in none
     */
    public synchronized CollaborationSessionID closeSession(UserID userID, String userName)
        {
        UserEntry entry = getEntry(userID);
        if (entry == null || entry.session == null)
            {
            return null;
            }
        CollaborationSession session = entry.session;
        // Closed here so no one can join it, but it stays in the map, and in the users' entries,
        // until sessionClosed removes it.
        session.close();
        this.connection.closeSession(session, userID, userName);
        return session.getSessionID();
        }

    /**
     * Adds users to the invited users of the session; the users already invited are left out.
     *
     * @param userID   the inviting user
     * @param invitees the users to invite
     * @return the users invited now
     * @throws VueRemoteException if the user is in no session
     */
    public synchronized User[] inviteUsers(UserID userID, User[] invitees) throws VueRemoteException
        {
        CollaborationSession session = requireSession(userID);
        List invited = new ArrayList();
        // Invitees without an ID and users already invited are skipped.
        for (int i = 0; invitees != null && i < invitees.length; i++)
            {
            if (invitees[i].getID() != null && !session.isUserInvited(invitees[i].getID()))
                {
                session.addUser(invitees[i], false);
                invited.add(invitees[i]);
                }
            }
        User[] result = (User[]) invited.toArray(new User[invited.size()]);
        // No event is sent when nobody new was invited.
        if (result.length > 0)
            {
            this.connection.inviteUsersToSession(userID, session.getSessionID(), result);
            }
        return result;
        }

    //////////////////////////////////////////////////////////////////
    // Control and host
    //////////////////////////////////////////////////////////////////

    public synchronized void requestControl(UserID userID) throws VueRemoteException
        {
        // This only checks that the user is in a session; the request itself travels as an event.
        requireSession(userID);
        this.connection.requestControl(userID);
        }

    public synchronized void grantControl(UserID userID, User controllee) throws VueRemoteException
        {
        // Applied locally before sending; applying the returned event again changes nothing.
        requireSession(userID).setController(controllee.getID());
        this.connection.grantControl(userID, controllee.getID());
        }

    public synchronized void denyControl(UserID userID, User controllee) throws VueRemoteException
        {
        requireSession(userID);
        this.connection.denyControl(userID, controllee.getID());
        }

    public synchronized void assignHost(UserID userID, User host) throws VueRemoteException
        {
        requireSession(userID).setHost(host.getID());
        this.connection.assignHost(userID, host.getID());
        }

    //////////////////////////////////////////////////////////////////
    // Documents
    //////////////////////////////////////////////////////////////////

    public synchronized void requestSetFilePermission(UserID userID, DocID docID) throws VueRemoteException
        {
        // The permission calls only check session membership and pass the request on.
        requireSession(userID);
        this.connection.requestSetFilePermission(userID, docID);
        }

    public synchronized void denySetFilePermission(UserID userID, DocID docID) throws VueRemoteException
        {
        requireSession(userID);
        this.connection.denySetFilePermission(userID, docID);
        }

    public synchronized void grantSetFilePermission(UserID userID, DocID docID) throws VueRemoteException
        {
        requireSession(userID);
        this.connection.grantSetFilePermission(userID, docID);
        }

    /**
     * Makes the document the one the user's session collaborates upon.
     *
     * @param userID the user setting the file
     * @param docID  the document
     * @return the session, or null if the user is in none
     */
    public synchronized CollaborationSessionID setFile(UserID userID, DocID docID)
        {
        CollaborationSession session = getCollaborationSessionFromUser(userID);
        if (session == null)
            {
            return null;
            }
        // This is the same change applyState makes for a file-set event from another server.
        session.getSessionInfo().setDocID(docID);
        session.getSessionInfo().addFile(docID);
        this.connection.setFile(userID, docID, null);
        return session.getSessionID();
        }

    /**
     * @param userID     the user who saved a markup
     * @param markupName the markup saved
     * @return the session of the user, whose DMS is told about the markup, or null
     */
    public synchronized CollaborationSessionID markupSaved(UserID userID, String markupName)
        {
        CollaborationSession session = getCollaborationSessionFromUser(userID);
        getLogger().debug("Markup " + markupName + " saved by " + userID);
        // Only logs; the caller uses the returned session ID.
        return (session == null) ? null : session.getSessionID();
        }

    /**
     * Records the resources resolved for a document of the session, for the servers that download
     * the document for other users.
     */
    public synchronized void addResolvedResources(CollaborationSessionID sessionID, DocID docID,
                                                  PAN_RESOURCEINFO[] resourceInfos)
        {
        // Stored here and sent to the other servers; the event coming back stores the same values
        // again.
        putResources(sessionID.getSessionID(), docID.getRemoteName(), resourceInfos);
        this.connection.notifyRemoteListeners(new ServerStateEvent(18, 0,
            new Object[]{sessionID, docID.getRemoteName(), resourceInfos}));
        }

    public synchronized PAN_RESOURCEINFO[] getResolvedResources(CollaborationSessionID sessionID, DocID docID)
        {
        Map documents = (Map) this.resources.get(new Long(sessionID.getSessionID()));
        // Null for an unknown session or document.
        return (documents == null) ? null : (PAN_RESOURCEINFO[]) documents.get(docID.getRemoteName());
        }

    //////////////////////////////////////////////////////////////////
    // Events
    //////////////////////////////////////////////////////////////////

    /**
     * Sends the events of a client to the other users of its session.
     *
     * @param events the events
     */
    public void notifyRemoteListeners(RemoteEvent[] events)
        {
        // Not synchronized, since it only hands the events to the connection.
        this.connection.notifyRemoteListeners(events);
        }

    /**
     * Receives every collaboration and synchronization event, from this server and the others.
     */
    public synchronized void remoteEventReceived(RemoteEvent event)
        {
        if (event instanceof FileTransferEvent)
            {
            // File transfers are not handled by this manager.
            return;
            }
        if (event instanceof ServerStateEvent)
            {
            // Recorded before being applied, so a later synchronization request replays it.
            this.record.recordEvent(event);
            serverStateChanged((ServerStateEvent) event);
            return;
            }

        CollaborationSession session = getEventSession(event);
        if (session == null)
            {
            // Events whose session cannot be found are dropped after logging.
            getLogger().debug("No session for event " + event);
            return;
            }
        if (event instanceof RemoteStateEvent)
            {
            // State is applied before delivery, so deliver already sees a new controller.
            applyState(session, (RemoteStateEvent) event);
            }
        session.recordEvent(event);
        deliver(session, event);
        }

    //////////////////////////////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////////////////////////////

    private UserEntry getEntry(UserID userID)
        {
        // Private helpers do not lock; they rely on the caller holding this manager's lock, which
        // every caller here does.
        return (userID == null) ? null : (UserEntry) this.users.get(new Long(userID.getID()));
        }

    private UserEntry requireEntry(UserID userID) throws VueRemoteException
        {
        UserEntry entry = getEntry(userID);
        if (entry == null)
            {
            throw new VueRemoteException("Unknown collaboration user " + userID);
            }
        return entry;
        }

    private CollaborationSession requireSession(UserID userID) throws VueRemoteException
        {
        CollaborationSession session = requireEntry(userID).session;
        if (session == null)
            {
            throw new VueRemoteException("User " + userID + " is in no collaboration session");
            }
        return session;
        }

    /**
     * Creates and registers a session with the user logged on.
     */
    private CollaborationSession startSession(CollaborationSessionInfo sessionInfo, byte[] password, UserEntry entry)
        {
        // Registered under its ID, replacing any session already stored under that ID.
        CollaborationSession session = new CollaborationSession(sessionInfo, password,
            this.settings.getCollabDMSArgsFilter());
        this.sessions.put(new Long(session.getSessionID().getSessionID()), session);
        session.addUser(entry.user);
        // The session holds the user, and the entry points at it, before the caller sets host or
        // control.
        entry.session = session;
        return session;
        }

    /**
     * A copy of the session information holding the checkpoint as the user may see it.
     */
    private static CollaborationSessionInfo getSessionInfo(CollaborationSession session, UserID userID)
        {
        CollaborationSessionInfo info = new CollaborationSessionInfo(session.getSessionInfo());
        // The checkpoint depends on the user and is set only on the copy.
        info.setCheckPoint(session.getCheckPoint(userID));
        return info;
        }

    private void putResources(long sessionID, String remoteName, PAN_RESOURCEINFO[] resourceInfos)
        {
        // The inner map is created on first use; a later call for the same document replaces its
        // resources.
        Map documents = (Map) this.resources.get(new Long(sessionID));
        if (documents == null)
            {
            documents = new HashMap();
            this.resources.put(new Long(sessionID), documents);
            }
        documents.put(remoteName, resourceInfos);
        }

    /**
     * The session of an event: the one named by a join or leave, otherwise the session the sender
     * is logged on to, or else (a user who just left) the session that lists it.
     */
    private CollaborationSession getEventSession(RemoteEvent event)
        {
        // Join (0) and leave (1) events carry an Object[] whose first element is the session ID.
        if (event instanceof RemoteStateEvent && (event.getEvent() == 0 || event.getEvent() == 1))
            {
            CollaborationSessionID sessionID = (CollaborationSessionID) ((Object[]) ((RemoteStateEvent) event).getParameter())[0];
            return (CollaborationSession) this.sessions.get(new Long(sessionID.getSessionID()));
            }
        CollaborationSession listing = null;
        for (Iterator it = this.sessions.values().iterator(); it.hasNext();)
            {
            CollaborationSession session = (CollaborationSession) it.next();
            // A session the sender is in wins over one that only lists it. Among listing sessions,
            // the first found in HashMap order is taken.
            if (isListed(session.getUsers(), event.getSourceID()))
                {
                return session;
                }
            if (listing == null && isListed(session.getSessionInfo().getUsers(), event.getSourceID()))
                {
                listing = session;
                }
            }
        return listing;
        }

    private static boolean isListed(User[] users, long userID)
        {
        // Users without an ID never match.
        for (int i = 0; i < users.length; i++)
            {
            if (users[i].getID() != null && users[i].getID().getID() == userID)
                {
                return true;
                }
            }
        return false;
        }

    /**
     * Applies a state change made on another server to this server's copy of the session; changes
     * made here are already applied, and applying them again leaves them unchanged.
     */
    private void applyState(CollaborationSession session, RemoteStateEvent event)
        {
        Object parameter = event.getParameter();
        switch (event.getEvent())
            {
            // Parameter shapes: join and leave take Object[]{session ID, user}; control and host
            // take a UserID; file set takes an Object[] with the DocID first; invitations take a
            // User[].
            case 0: // user joined
                session.addUser((User) ((Object[]) parameter)[1]);
                break;
            case 1: // user left
                session.removeUser((User) ((Object[]) parameter)[1]);
                break;
            case 4: // control granted
                session.setController((UserID) parameter);
                break;
            case 9: // host assigned
                session.setHost((UserID) parameter);
                break;
            case 13: // file set
                DocID docID = (DocID) ((Object[]) parameter)[0];
                session.getSessionInfo().setDocID(docID);
                session.getSessionInfo().addFile(docID);
                break;
            case 14: // users invited: the local ones learn about the session
                User[] invited = (User[]) parameter;
                for (int i = 0; i < invited.length; i++)
                    {
                    if (!session.isUserInvited(invited[i].getID()))
                        {
                        session.addUser(invited[i], false);
                        }
                    // Every invitee, whether already invited or not, gets event 2 with the session
                    // info; queue drops users of other servers.
                    queue(invited[i].getID(), new RemoteStateEvent(2, event.getSourceID(), session.getSessionInfo()));
                    }
                break;
            default:
                break;
            }
        }

    /**
     * Queues the event for the users of this server in the session, except its sender. Private
     * events go to their recipients only. A user registered to localize control events receives a
     * control request only when it controls the session and a denial only when it is the one
     * denied.
     */
    private void deliver(CollaborationSession session, RemoteEvent event)
        {
        for (Iterator it = this.users.values().iterator(); it.hasNext();)
            {
            UserEntry entry = (UserEntry) it.next();
            long id = entry.user.getID().getID();
            // Sessions are matched by ID value, not by object, and the sender never gets its own
            // event.
            if (entry.session == null || entry.session.getSessionID().getSessionID() != session.getSessionID().getSessionID()
                || id == event.getSourceID())
                {
                continue;
                }
            // Non-public events reach only the IDs in getDestinationIDs; a null list reaches
            // nobody.
            if (!event.isPublicEvent() && !contains(event.getDestinationIDs(), id))
                {
                continue;
                }
            if (entry.localizeControlEvents && event instanceof RemoteStateEvent)
                {
                User controller = session.getSessionInfo().getController();
                // Event 3 is the control request; with no controller, no localizing user gets it.
                if (event.getEvent() == 3 && (controller == null || !entry.user.getID().equals(controller.getID())))
                    {
                    continue;
                    }
                // Event 10 is the denial; its parameter must equal the user's ID.
                if (event.getEvent() == 10 && !entry.user.getID().equals(((RemoteStateEvent) event).getParameter()))
                    {
                    continue;
                    }
                }
            // Events collect here until the client polls getRemoteEvents.
            entry.events.add(event);
            }
        }

    private static boolean contains(long[] ids, long id)
        {
        for (int i = 0; ids != null && i < ids.length; i++)
            {
            if (ids[i] == id)
                {
                return true;
                }
            }
        return false;
        }

    /**
     * Queues an event for a user of this server; users of other servers are ignored.
     */
    private void queue(UserID userID, RemoteEvent event)
        {
        UserEntry entry = getEntry(userID);
        if (entry != null)
            {
            entry.events.add(event);
            }
        }

    /**
     * Applies the server events: user status, sessions announced and closed, resources and
     * synchronization requests.
     */
    private void serverStateChanged(ServerStateEvent event)
        {
        Object parameter = event.getParameter();
        switch (event.getEvent())
            {
            case 1: // user online
            case 2: // user busy
                // Both statuses put the user in remoteUsers unless it is registered here; the
                // parameter is the User.
                if (!this.users.containsKey(new Long(event.getSourceID())))
                    {
                    this.remoteUsers.put(new Long(event.getSourceID()), parameter);
                    }
                break;
            case 3: // user offline
                this.remoteUsers.remove(new Long(event.getSourceID()));
                break;
            case 4: // session announced
                sessionAnnounced((CollaborationSessionInfo) ((Object[]) parameter)[0], (byte[]) ((Object[]) parameter)[1]);
                break;
            case 5: // session closed
                sessionClosed(event.getSourceID(), (Object[]) parameter);
                break;
            case 6: // a server asks for the current state
                // Only the primary server answers; the others ignore the request.
                if (this.connectionManager.isPrimaryServer())
                    {
                    this.connection.acceptSyncRequest(this.settings.getServerName(), (String) parameter);
                    this.connection.sendSynchronizationEvents(this.record.getRecordedEvents());
                    // The ack is sent after the recorded events.
                    this.connection.sendSyncAck((String) parameter);
                    }
                break;
            case 18: // resources resolved
                Object[] data = (Object[]) parameter;
                // Resources are stored from every server, this one included.
                putResources(((CollaborationSessionID) data[0]).getSessionID(), (String) data[1], (PAN_RESOURCEINFO[]) data[2]);
                break;
            default:
                getLogger().debug("Server event " + event);
                break;
            }
        }

    /**
     * Keeps a copy of a session announced by another server, and tells the invited users of this
     * server about it.
     */
    private void sessionAnnounced(CollaborationSessionInfo sessionInfo, byte[] password)
        {
        Long id = new Long(sessionInfo.getSessionID().getSessionID());
        CollaborationSession session = (CollaborationSession) this.sessions.get(id);
        // A session already known, such as this server's own coming back, is kept as it is; the
        // announced info and password are ignored.
        if (session == null)
            {
            // Grabbed so this server never hands the ID to a session of its own.
            CollaborationIDFactory.grabSessionID(id.longValue());
            session = new CollaborationSession(sessionInfo, password, this.settings.getCollabDMSArgsFilter());
            this.sessions.put(id, session);
            }
        User host = session.getSessionInfo().getHost();
        User[] invited = session.getSessionInfo().getUsers();
        for (int i = 0; i < invited.length; i++)
            {
            // The host is not invited to its own session; without a host the sender ID is -1.
            if (host == null || !invited[i].getID().equals(host.getID()))
                {
                queue(invited[i].getID(), new RemoteStateEvent(2, (host == null) ? -1 : host.getID().getID(),
                    session.getSessionInfo()));
                }
            }
        }

    /**
     * Removes a closed session; its users and invited users of this server, other than the one who
     * closed it, are told.
     */
    private void sessionClosed(long closingUserID, Object[] parameter)
        {
        CollaborationSessionID sessionID = (CollaborationSessionID) parameter[0];
        // Removed first, so a second close of the same session finds nothing and stops.
        CollaborationSession session = (CollaborationSession) this.sessions.remove(new Long(sessionID.getSessionID()));
        if (session == null)
            {
            return;
            }
        session.close();
        // Resources are dropped and the ID is freed for reuse.
        this.resources.remove(new Long(sessionID.getSessionID()));
        CollaborationIDFactory.freeSessionID(sessionID.getSessionID());

        for (Iterator it = this.users.values().iterator(); it.hasNext();)
            {
            UserEntry entry = (UserEntry) it.next();
            boolean inSession = entry.session != null
                && entry.session.getSessionID().getSessionID() == sessionID.getSessionID();
            if (inSession)
                {
                // Users in the closed session are free to join another.
                entry.session = null;
                }
            // The closing user gets no event; everyone else in or invited to the session gets
            // event 7 with the close parameters.
            if ((inSession || session.isUserInvited(entry.user.getID())) && entry.user.getID().getID() != closingUserID)
                {
                entry.events.add(new RemoteStateEvent(7, closingUserID, parameter));
                }
            }
        // Destroyed last, since the loop above still asks the session who is invited.
        session.destroy();
        }

    /**
     * A user of this server: its events waiting to be fetched and its session.
     */
    private static final class UserEntry
        {
        /**
         * Replaced when the user registers again.
         */
        private User user;
        private boolean localizeControlEvents;
        /**
         * Null when the user is in no session.
         */
        private CollaborationSession session;
        /**
         * Guarded by the manager's lock.
         */
        private final List events = new ArrayList();
        }
    }
