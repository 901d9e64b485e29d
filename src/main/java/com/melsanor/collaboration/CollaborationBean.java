package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventBroadcaster;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ClbBeanInfo;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEntitySpec;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.ViewState;
import com.melsanor.core.VueRemoteException;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.markupbean.AutoCadColor;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Util;
import com.melsanor.util.ValueEvaluator;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Convenience class used by client applications to establish collaboration 
 * between separate sessions (CollaborationBeans). Each CollaborationBean is 
 * based on an instance of a VueBean.
 */
final public class CollaborationBean
{
    /** Provides a unique ID for new CollaborationBeans. */
    private static long      lastBeanCounter = 0;

    private VueBean          vueBean;
    private CollaborationBean parentBean                = null;
    private Vector           childBeans                 = null;
    private ClbBeanID        clbBeanID                  = ClbBeanID.TOP_LEVEL_ID;

    /** Collaboration dispatcher used to poll events from the server. */
    private RemoteEventDispatcher pollingTask                = null;
    /** Collaboration notifying listener for events from the server. */
    private RemoteEventNotifier   notificationListener       = null;

    /** Proxy connection to the server for a given collaboration session. */
    private CollaborationClient serverProxy;
    private JobGroup         jobGroup;
    private CollaborationSessionInfo sessionInfo             = null;
    /** Notification list for collaboration events. */
    private CollaborationEventBroadcaster eventBroadcaster;
    private boolean          viewLocked                 = true;
    private Object           viewLock                   = new Object();
    private final Vector     pendingRecoveryEvents       = new Vector();
    private boolean          flushingQueuedEvents        = false;

    private final Vector     userSessions               = new Vector();

    private final Object     pollingLock                = new Object();
    private final Vector     localEvents                = new Vector();

    private Configuration    sessionConfiguration       = null;
    private byte[]           sessionData;
    private final Vector     entitiesToRestore          = new Vector();
    private EntityIdRemapper stateHandler               = null;
    private Hashtable        childHandlers              = null;

    /**
     * Handles input properties inside a VueBean object. The evaluator is passed 
     * to the CollaborationBean so that it can access information such as additional
     * configuration parameters, etc.
     */
    private ValueEvaluator   inputHandler               = null;
    /** Collection with beans that are in this session. */
    private Hashtable        childBeanInfos             = null;
    private Color            savedEntityColor           = null;

    private boolean   fileSetInProgress  = false;
	private Object    fileSetLock        = new Object();
	private boolean   fileSetDone        = true;
    
    /**
     * Constructs a CollaborationBean attached to the VueBean and connected to 
     * the server.
     * @param vueBean The VueBean that is the core of the Collaboration Bean 
     *        object.
     * @param sessionName Session name passed to the server connection.
     * @throws CollaborationDisabledException Thrown when server-side collaboration 
     *         is disabled.
     */
    public CollaborationBean(VueBean vueBean, String sessionName)
            throws CollaborationDisabledException, VueRemoteException
    {
        try
        {
            this.vueBean = vueBean;
            this.vueBean.addComponentListener(new ComponentAdapter()
            {
                public void componentResized(ComponentEvent e)
                {
                    // On resize, a non-controller with a locked view snaps back to the
                    // controller's recorded extents.
                    if (!isController() && isViewLocked())
                    {
                        syncViewToController();
                    }
                }
            });
            // Create connection object to server to manage collaboration.
            this.serverProxy = new CollaborationClient(this.getVueBean()
                    .getServerControl(), sessionName);
            // Create object to notify collaboration listeners.
            this.eventBroadcaster = new CollaborationEventBroadcaster();
            // Create job group.
            this.jobGroup = new JobGroup(this.getVueBean().getRootJobGroup(),
                    "Collaboration", 3, 5);
            //Create entity id remapper object.
            this.stateHandler = new EntityIdRemapper();

            // Polling starts right away, at the idle interval until a session is joined.
            this.setPollingEnabled(true);
        }
        catch (VueRemoteException e)
        {
            // A remote failure during construction is logged and passed on, so no bean is left
            // without a connection, job group or polling task.
            Messages.error("Failed to create CollaborationBean", e);
            throw e;
        }
    }

    /**
     * Constructs a CollaborationBean which acts as a child in the given 
     * parentBean.
     * @param vueBean The VueBean that is the core of the Collaboration Bean 
     *        object.
     * @param parentBean Reference to the parent of this collaboration bean.
     * @param id Unique identifier for the new bean. If null, a new id will be 
     *        generated for the bean.
     * @throws CollaborationDisabledException Thrown when server-side collaboration 
     *         is disabled.
     */
    public CollaborationBean(VueBean vueBean, CollaborationBean parentBean,
            ClbBeanID id) throws CollaborationDisabledException
    {
        this.vueBean = vueBean;
        if (parentBean != null)
        {
            this.parentBean = parentBean;
            // Set a unique id for the CollaborationBean.
            if (id != null)
            {
                this.clbBeanID = new ClbBeanID(id);
            }
            else
            {
                this.clbBeanID = this.newBeanId();
            }
            // Create object to notify collaboration listeners.
            this.eventBroadcaster = new CollaborationEventBroadcaster();
            // A child shares the parent's job group and server connection, and its own polling
            // task is not added to the job group.
            this.jobGroup = parentBean.getJobGroup();
            // Set parent's collaboration connection object.
            this.serverProxy = parentBean.getServerProxy();

            this.pollingTask = new RemoteEventDispatcher(this);
            this.parentBean.addChildBean(this);
            //Create entity id remapper object.
            this.stateHandler = new EntityIdRemapper();
            // Registers this child's remapper at the top-level bean, where incoming events are
            // remapped.
            this.putChildHandler(this.clbBeanID, this.stateHandler);
        }
    }

    /**
     * Gets this bean's collaboration id.
     * @return The bean's collaboration id. This ID uniquely identifies this
     *         bean in the containing collaborative session.
     */
    public ClbBeanID getClbBeanID()
    {
        return (clbBeanID);
    }

    /**
     * Enables or disables internal job used to poll remote events.
     * @param enabled Flag indicating if remote polling should be enabled or 
     *        disabled.
     */
    private void setPollingEnabled(boolean enabled)
    {
        synchronized (this.getPollingLock())
        {
            if (enabled)
            {
                if (this.pollingTask == null)
                {
                    this.pollingTask = new RemoteEventDispatcher(this);
                    this.getJobGroup().add(this.pollingTask);
                }
                else
                {
                    Messages.debugMsg("Polling already enabled");
                }
            }
            else
            {
                if (this.pollingTask != null)
                {
                    this.pollingTask.cancel();
                    this.pollingTask = null;
                }
            }
        }
    }

    /**
     * Provides an updated list with all the users registered in the server. Note 
     * that this list may contain users participating in a different session than
     * the current one.
     * @return The current list of users registered in the server. The current 
     *         user is the first user in the resulting list.
     */
    public User[] getActiveUsers()
    {
        User[] users;
        if (this.getParentBean() != null)
        {
            users = this.getParentBean().getActiveUsers();
        }
        else
        {
            try
            {
                users = this.getServerProxy().getActiveUsers();
                if (users != null)
                {
                    // Search for current user in the array.
                    int pos = -1;
                    // Users are matched by id, not by object identity.
                    for (int i = 0; i < users.length; i++)
                    {
                        if (users[i].getID().equals(this.getUser().getID()))
                        {
                            pos = i;
                            break;
                        }
                    }
                    // If current user was found, put it at first array position.
                    if (pos != -1)
                    {
                        User currentUser = users[pos];
                        // Shifts the earlier entries right by one so the current user ends up
                        // first and the others keep their relative order. Example: [A, B, Me, C]
                        // becomes [Me, A, B, C].
                        for (int i = pos; i > 0; i--)
                        {
                            users[i] = users[i - 1];
                        }
                        users[0] = currentUser;
                    }
                }
            }
            catch (VueRemoteException e)
            {
                Messages.error("Failed to getActiveUsers", e);
                this.handleRemoteError(e);
                users = null;
            }
        }
        return (users);
    }

    /**
     * Provides an updated list with all the existing collaborative sessions supported 
     * by the server.
     * @return A list of session info objects corresponding to each of the 
     *         sessions registered in the current server.
     */
    public CollaborationSessionInfo[] getSessions()
    {
        CollaborationSessionInfo[] sessions = null;
        if (this.getParentBean() != null)
        {
            sessions = this.getParentBean().getSessions();
        }
        else
        {
            try
            {
                sessions = this.getServerProxy().getSessions();
            }
            catch (VueRemoteException e)
            {
                Messages.error("Failed to get sessions", e);
                this.handleRemoteError(e);
            }
        }
        return (sessions);
    }

    /**
     * Initializes a new collaboration session during which all VueBeans connected 
     * to the given server will have the possibility to join this session, under 
     * the given title.
     * @param sessionId Unique identifier for the new collaboration session.
     * @param title Title for the new collaboration session.
     * @param userList List of users that will join the newly created session.
     * @param shareCurrentFile Sharing flag stored in the session info.
     * @param controllerData Additional information specific to the collaboration 
     *        session, sent to the server when initializing it.
     * @param hostData Additional data object stored in the session info.
     * @param usersData Flags passed to the session info to color by users.
     */
    public void initSession(CollaborationSessionID sessionId, String title,
            User[] userList, boolean shareCurrentFile, byte[] controllerData,
            Object hostData, boolean[] usersData)
    {
        // Get the current file being applied to the VueBean.
        DocID docId = this.getVueBean().getDocID();
        if (docId == null)
        {
            Messages.error("Trying to initiate collaboration session without file set.");
            return;
        }
        // Resolved before the session info is built, so all clients see a plain file name instead
        // of a URL.
        docId = this.resolveDocName(docId);

        // Provide collaboration session info to defined session, taking into
        // account that the host will be in the first position of the list above.
        CollaborationSessionInfo sessionInfo = new CollaborationSessionInfo(
                sessionId, title, docId, userList[0], userList, shareCurrentFile,
                hostData);

        sessionInfo.setColorByUsers(usersData);
        sessionInfo.addFile(docId);

        // Initialize the session using the provided session info.
        this.initSession(sessionInfo, controllerData);
    }

    /**
     * Initializes a new collaboration session during which all VueBeans connected 
     * to the given server will have the possibility to join this session.
     * @param sessionInfo Information object holding all the relevant collaboration 
     *        setup parameters.
     * @param controllerData Additional information specific to the collaboration 
     *        session, sent to the server when initializing it.
     */
    public void initSession(CollaborationSessionInfo sessionInfo, byte[] controllerData)
    {
        try
        {
            sessionInfo.setDocID(this.resolveDocName(sessionInfo.getDocID()));
            // Keep current configuration of bean.
            this.sessionConfiguration = this.buildConfiguration(true, true);
            // Create the checkpoint for the new session.
            CheckPoint cp = this.createConfigurationCheckPoint(this.sessionConfiguration);
            sessionInfo.setCheckPoint(cp);
            this.sessionInfo = this.getServerProxy().initSession(sessionInfo,
                    controllerData);
            // Associate collaboration session ID for current VueBean in the server.
            this.getVueBean().getServerControl().setClbSessionID(
                    this.sessionInfo.getSessionID());
            this.sessionData = controllerData;

            // Enable collaboration markup support.
            this.getVueBean().setMarkupModeEnabled(true);
            // Create necessary layers in the markup.
            this.createSessionMarkup(this.sessionInfo.getTitle(), this.sessionInfo
                    .getUsers());

            // Clear markup undo history.
            this.getVueBean().getMarkupBean().clearUndoStack();
            // Prepare for notifying markup actions to server.
            this.saveMarkupEntityColor();
            this.clearMarkupEntityColor();
            // Enable collaboration listener.
            this.setNotifyingEnabled(true);
            // Assumes polling was enabled by the top-level constructor; a bean created without
            // polling would throw here.
            this.getPollingTask().useActiveInterval();
            // Update VueBean states lists.
            this.updateSessionPageMaps();
            // Notify current page state to server.
            try
            {
            	// A failure to send the initial state is logged only and does not abort session
            	// start.
            	this.sendRemoteEvents(this.getNotificationListener()
                        .getCurrentStateEvents());
            }
            catch (Exception e)
            {
            	Messages.error("Failed to notify current page state", e);
            }
            //Notify listeners of session start
            this.fireEvent(5);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to initiate collaboration session", e);
            this.handleRemoteError(e);
            this.restoreMarkupEntityColor();
        }
    }

    /**
     * Joins an existing collaborative session on the server to which this object 
     * is connected to.
     * @param sessionId Identifies the collaborative session to be joined.
     * @param userData Additional user specific data needed to join the collaborative session.
     * @param isObserver True if the user wants to be observer, false otherwise.
     * @param claimCheck Claim check passed to the server when joining.
     * @return The session info returned by the server, or <b>null</b> 
     *         if the session could not be joined.
     */
    public CollaborationSessionInfo joinSession(CollaborationSessionID sessionId,
            byte[] userData, boolean isObserver, int claimCheck)
    {
        if (this.getParentBean() != null)
        {
            return this.joinExistingSession();
        }
        // Kept so a join that cannot open the session's file leaves the previous session info in
        // place.
        CollaborationSessionInfo prevSessionInfo = this.sessionInfo;
        CollaborationSessionInfo sessionInfo = null;
        try
        {
            // Polling is held off while joining. It resumes through useActiveInterval on the UI
            // thread, or useIdleInterval on failure.
            this.getPollingTask().suspendPolling();
            sessionInfo = this.getServerProxy().joinSession(sessionId, userData,
                    isObserver, claimCheck);
            if (sessionInfo != null)
            {
                this.sessionInfo = sessionInfo;
                this.sessionInfo.addFile(sessionInfo.getDocID());
                // Associate collaboration session ID for current VueBean in the server.
                this.getVueBean().getServerControl().setClbSessionID(sessionInfo.getSessionID());
                this.sessionData = userData;
                // Get current configuration of bean.
                this.sessionConfiguration = this.buildConfiguration(true, true);
                // Check for different files.
                DocID docId = this.getVueBean().getDocID();
                // A null local document or a different remote name forces loading the session's
                // file. The in-progress flag makes getFileSetPermission allow this load.
                if (docId == null
                        || !docId.getRemoteName().equals(sessionInfo.getDocID().getRemoteName()))
                {
                    try
                    {
                        this.setFileSetInProgress(true);
                        this.getVueBean().setFile(sessionInfo.getDocID());
                    }
                    finally
                    {
                        this.setFileSetInProgress(false);
                    }
                }
                // If the file still differs after loading, the join is abandoned locally, but the
                // server's session info is still returned, so callers cannot use a non-null result
                // as proof of success.
                if (!this.getVueBean().getDocID().getRemoteName().equals(
                        sessionInfo.getDocID().getRemoteName()))
                {
                    // Restore previous session info.
                    this.sessionInfo = prevSessionInfo;
                    return (sessionInfo);
                }
                // Enable markup support.
                this.getVueBean().setMarkupModeEnabled(true);
                // Create necessary markup layers in the markup.
                this.getMarkupBean2().setAuthorName(this.getUser().getName());
                this.createSessionMarkup(sessionInfo.getTitle(), sessionInfo.getUsers());
                // Prepare for notifying markup actions to server.
                this.saveMarkupEntityColor();
                this.clearMarkupEntityColor();
                // Must run after the checkpoint id scan is possible and before notifying is
                // enabled, so entities created locally after joining get ids above those already
                // in the session.
                MarkupEntityImpl.setMinEntityID(this.nextMarkupEntityID());

                final CheckPoint chkPoint = sessionInfo.getCheckPoint();
                // Checkpoint replay and listener activation are deferred to the UI thread, after
                // the file and markup set up here.
                GUIFactory.getUtilities().invokeLater(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Update VueBean states lists.
                            CollaborationBean.this.updateSessionPageMaps();
                            // Process check point information (including markup events).
                            CollaborationBean.this.applyCheckPoint(chkPoint, false);

                            if (chkPoint != null)
                            {
                                // Indicate polling task to apply checkpoint.
                                CollaborationBean.this.getPollingTask()
                                        .applyCheckPoint(chkPoint);
                            }
                        }
                        catch (Exception e)
                        {
                            Messages.debugMsg("Failed to process checkpoint", e);
                        }
                        finally
                        {
                        	// Clear redo/undo stack for markup operations.
                            MarkupBean markupBean = CollaborationBean.this.getMarkupBean2();
                            if (markupBean != null)
                            {
                                markupBean.clearUndoStack();
                            }
                            // Enable collaboration listeners.
                            CollaborationBean.this.getPollingTask().useActiveInterval();
                            // Notifying is enabled last, so events produced while replaying the
                            // checkpoint are not sent back to the server.
                            CollaborationBean.this.setNotifyingEnabled(true);
                        }
                    }
                });
                // Disable view scroll bars if not controller and view is locked.
                this.getVueBean().setScrollbarsEnabled((this.isController() || !this.isViewLocked()));
                //Notify listeners of session start
                this.fireEvent(6);
            }
            else
            {
                this.getPollingTask().useIdleInterval();

            }
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to join collaboration session", e);
            this.handleRemoteError(e);
            this.getPollingTask().useIdleInterval();
            this.restoreMarkupEntityColor();
        }
        catch (Exception e)
        {
            Messages.error("Unexpected exception while joining collaboration session", e);
            // Only unexpected exceptions clear the session info; a remote exception leaves
            // whatever was set before the failure.
            this.sessionInfo = null;
            this.getPollingTask().useIdleInterval();
            this.restoreMarkupEntityColor();
        }
        return (sessionInfo);
    }

    /**
     * Quits the current collaboration session to which this CollaborationBean 
     * is connected to.
     */
    public void leaveSession()
    {
        this.endSession(true);
    }

    /**
     * End current collaboration session.
     * @param closeFile Whether to close the session file or not.
     */
    private void endSession(boolean closeFile)
    {
        // Children always leave first. A child bean then returns here, because it was a child
        // before leaveChildSessions detached it from its parent.
        boolean isChild = (this.getParentBean() != null);
        this.leaveChildSessions();
        if (isChild)
        {
            return;
        }
        try
        {
            // The color is restored before the state reset and the server call, so it is reset
            // even if the server call fails.
            this.restoreMarkupEntityColor();
            // Update current client state.
            this.resetSessionState();
            // Local state is reset before the server is told, so a remote failure still leaves
            // this client out of session.
            this.getVueBean().setMarkupModeEnabled(false);
            // Call server method to leave session.
            this.getServerProxy().leaveSession();
            // Disassociate collaboration session ID for current VueBean in the server.
            this.getVueBean().getServerControl().setClbSessionID(null);
            // Close current file if requested.
            if (closeFile)
            {
                this.getVueBean().closeFile();
            }
            // Notify listeners of session end.
            this.fireEvent(7);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to leave collaboration session", e);
            this.handleRemoteError(e);
        }
    }

    /**
     * Closes the current user session. This is equivalent to calling 
     * closeSession<i>(remark, null)</i>
     * @param remark Remarks corresponding to the closing of the current 
     *        collaboration session.
     */
    public void closeSession(String remark)
    {
        this.closeSession(remark, null);
    }

    /**
     * Closes the current user session, sending the remarks and markup 
     * data to the server.
     * @param remark Remarks corresponding to the closing of the current collaboration 
     *        session.
     * @param markupData Markup data sent to the server.
     */
    public void closeSession(String remark, byte[] markupData)
    {
        try
        {
            this.restoreMarkupEntityColor();
            // Notify children beans to leave session.
            this.leaveChildSessions();
            // Update current client state.
            this.resetSessionState();
            this.getVueBean().setMarkupModeEnabled(false);
            // Call server method to close session.
            this.getServerProxy().closeSession(remark, markupData);
            // Disassociate collaboration session ID for current VueBean in the server.
            this.getVueBean().getServerControl().setClbSessionID(null);
            
            // Close current file
            this.getVueBean().closeFile();
            // Notify listeners of session end.
            this.fireEvent(7);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to close collaboration session", e);
            this.handleRemoteError(e);
        }
    }

    /**
     * Removes the indicated child. Sends a bean removal event if controller.
     * @param child Child bean to be removed.
     */
    public void removeChild(CollaborationBean child)
    {
        // The handler is removed before the removal event is sent, so later events of the removed
        // bean no longer find its remapper.
        this.removeChildHandler(child.getClbBeanID());
        this.removeChildBean(child);
        if (this.isController())
        {
            this.sendBeanInfoEvent(new ClbBeanInfo(null, child.getClbBeanID(),
                    this.getClbBeanID(), 2));
        }
    }

    /**
     * Invites the specified users to the current collaboration session.
     * @param users Users to be invited.
     */
    public void inviteUsers(User[] users)
    {
        try
        {
            // The server's returned array replaces the argument, so only users the server accepted
            // are added.
            users = this.getServerProxy().inviteUsers(users);
            // Update user list.
            for (int i = 0; i < users.length; i++)
            {
                this.sessionInfo.addUser(users[i], false);
            }
            this.addLayersForUsers(users);
            // Fire event.
            this.fireEventWithData(20, users);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to invite users", e);
            this.handleRemoteError(e);
        }
    }

    /**
     * Get current user sessions invited to. 
     * @return A list of session info objects, <b>null</b> if there are no sessions.
     */
    public CollaborationSessionInfo[] getUserSessions()
    {
        CollaborationSessionInfo[] sessions = null;
        synchronized (this.userSessions)
        {
            int size = this.userSessions.size();
            if (size > 0)
            {
                sessions = new CollaborationSessionInfo[size];
                this.userSessions.copyInto(sessions);
            }
        }
        return (sessions);
    }

    /**
     * Requests control from the collaboration session host.
     */
    public void requestControl()
    {
        try
        {
        	this.getServerProxy().requestControl();
            // Fire event.
            this.fireEventWithData(10, this.getUser());
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to request control", e);
            this.handleRemoteError(e);
        }
    }

    /**
     * Grants control to the specified user.
     * @param user User to be granted control.
     */
    public void grantControl(User user)
    {
        try
        {
            this.getServerProxy().grantControl(user);
            this.onControllerChanged(user);
            // Fire event.
            this.fireEventWithData(11, user);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to grant control", e);
            this.handleRemoteError(e);
        }
    }

    /**
     * Denies control to the specified user.
     * @param user User to be denied control.
     */
    public void denyControl(User user)
    {
        try
        {
            this.getServerProxy().denyControl(user);
            // Fire event.
            this.fireEventWithData(17, user);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to deny control", e);
            this.handleRemoteError(e);
        }
    }

    /**
     * Assigns the host role to the specified user.
     * @param user User to be granted host role.
     */
    public void assignHost(User user)
    {
        try
        {
            this.getServerProxy().assignHost(user);
            this.onHostChanged(user);
            // Fire event.
            this.fireEventWithData(15, user);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to assign host", e);
            this.handleRemoteError(e);
        }
    }

    /**
     * Broadcasts a String message, triggering a receive message event for each 
     * listening client.
     * @param message Message to be sent.
     */
    public void sendMessage(String message)
    {
        this.sendMessage(message, null);
    }

    /**
     * Sends a String message to the specified users, triggering a receive message 
     * event for each listening client.
     * @param message Message to be sent.
     * @param userIDs List of user IDs defining message recipients.
     */
    public void sendMessage(String message, UserID[] userIDs)
    {
        if (message == null)
        {
            return;
        }
        if (this.getNotificationListener() != null)
        {
            this.getNotificationListener().sendMessageToUsers(message, userIDs);
        }
    }

    /**
     * Sets the given document in the collaboration session.
     * @param fileUrl File name or file url path to the document to be loaded.
     * @param docId Secure document identifier for the document to be loaded. 
     *        If null, an identifier is created from the file URL.
     */
    public void setFile(String fileUrl, DocID docId)
    {
        if (docId == null)
        {
            docId = new DocID(fileUrl);
        }
        this.setFile(docId);
    }

    /**
     * Sets the given document in the collaboration session.
     * @param docId Secure document identifier for the document to be loaded.
     */
    public void setFile(DocID docId)
    {
        // Set file in the session info and the server-side connection.
        try
        {
            this.getSessionInfo().setDocID(docId);
            this.getSessionInfo().addFile(docId);
            this.getServerProxy().setFile(docId);
            this.stateHandler.clear();
        }
        catch (VueRemoteException e)
        {
            // A failure is only logged and recovered from; the file event below fires in either
            // case.
            Messages.error("Failed to set file", e);
            this.handleRemoteError(e);
        }
    	// Notify listeners so UI elements are updated.
        this.fireEventWithData(21, docId);
    }

    /**
     * Sets the expression evaluator object used for input properties.
     * @param inputHandler The evaluator for the input handler.
     */
    public void setInputHandler(ValueEvaluator inputHandler)
    {
        this.inputHandler = inputHandler;
    }

    /**
     * Obtains the expression evaluator object used for input properties.
     * @return The evaluator for the input handler.
     */
    public ValueEvaluator getInputHandler()
    {
        return (this.inputHandler);
    }

    /**
     * Returns the notification list associated with this collaboration client.
     * @return The object used to notify collaboration listeners.
     */
    public CollaborationEventBroadcaster getClbEventBroadcaster()
    {
        return (this.eventBroadcaster);
    }

    /**
     * Sets the broadcaster object that will be used to notify collaboration listeners.
     * @param eventBroadcaster New event broadcaster object.
     */
    public void setClbEventBroadcaster(CollaborationEventBroadcaster eventBroadcaster)
    {
        // Listeners registered on the old broadcaster are carried over to the new one before it is
        // replaced.
        if (this.eventBroadcaster != null)
        {
            this.eventBroadcaster.copyListeners(eventBroadcaster);
        }
        this.eventBroadcaster = eventBroadcaster;
    }

    /**
     * Gets information about the user of the current VueBean.
     * @return Current user information.
     */
    public User getUser()
    {
        return (this.getServerProxy().getUser());
    }

    /**
     * Determines whether the user is assigned the controller role in the session.
     * @return <b>true</b> if the user is assigned controller role, <b>false</b> 
     *         otherwise.
     */
    public boolean isController()
    {
        // All role checks read session info through the parent when one exists, so a child reports
        // the top-level bean's roles.
        CollaborationSessionInfo sessionInfo = this.getSessionInfo();
        if (sessionInfo != null)
        {
            User user = sessionInfo.getUser(this.getUser().getID());
            if (user != null)
            {
                return (user.isController());
            }
        }
        return (false);
    }

    /**
     * Determines whether the user is assigned the host role.
     * @return <b>true</b> if the user is assigned the host role, <b>false</b> 
     *         otherwise.
     */
    public boolean isHost()
    {
        CollaborationSessionInfo sessionInfo = this.getSessionInfo();
        if (sessionInfo != null)
        {
            User user = sessionInfo.getUser(this.getUser().getID());
            if (user != null)
            {
                return (user.isHost());
            }
        }
        return (false);
    }

    /**
     * Determines whether the user is assigned the observer role in the session.
     * @return <b>true</b> if the user is assigned observer role, <b>false</b> 
     *         otherwise.
     */
    public boolean isObserver()
    {
        CollaborationSessionInfo sessionInfo = this.getSessionInfo();
        if (sessionInfo != null)
        {
            User user = sessionInfo.getUser(this.getUser().getID());
            if (user != null)
            {
                return (user.isObserver());
            }
        }
        return (false);
    }

    /**
     * Looks up a user of the current session by id. 
     * @param id Unique id of the user.
     * @return The user with the given id, or <b>null</b> if the user cannot be found.
     */
    public User getUserInSession(long id)
    {
        if (this.getParentBean() != null)
        {
            return this.getParentBean().getUserInSession(id);
        }
        if (this.sessionInfo == null)
            {
            return null;
            }
        User[] users = this.sessionInfo.getUsers();
        User user = null;
        for (int i = 0; i < users.length; i++)
        {
            if (id == users[i].getID().getID())
            {
                user = users[i];
                break;
            }
        }
        return (user);
    }

    /**
     * Gets the users of the current session. 
     * @return The users, or <b>null</b> if not in session.
     */
    public User[] getUsersInSession()
    {
        if (this.getParentBean() != null)
        {
            return this.getParentBean().getUsersInSession();
            }
        if (this.sessionInfo != null)
            {
            return this.sessionInfo.getUsers();
            }
        Messages.debugMsg("There is no user at all");
        return (null);
        }

    /**
     * Gets a client side copy of the information maintained about the collaboration 
     * session. For further details, check CollaborationSessionInfo documentation.
     * @return The session info object for the current collaboration session.
     */
    public CollaborationSessionInfo getSessionInfo()
    {
        if (this.getParentBean() != null)
        {
            return (this.getParentBean().getSessionInfo());
        }
        return (this.sessionInfo);
    }

    /**
     * Determines whether the user is in a current collaboration session.
     * @return <b>true</b> if the user has joined a collaboration session, <b>false</b> 
     *         otherwise.
     */
    public boolean isInSession()
    {
        return (this.getSessionInfo() != null);
    }

    /**
     * Retrieves one or more properties from the server-side session.
     * @param propNames Array of String containing the property names to be fetched.
     * @return An array of properties; <b>null</b> if current user is not in session.
     */
    Property[] getSessionProperties(String[] propNames)
    {
        CollaborationSessionInfo sessionInfo = this.getSessionInfo();
        if (sessionInfo != null)
        {
            try
            {
                return (this.getServerProxy().getProperties(
                        sessionInfo.getSessionID(), propNames));
            }
            catch (VueRemoteException e)
            {
                Messages.error("Failed to get properties", e);
                this.handleRemoteError(e);
            }
        }
        return (null);
    }

    /**
     * Destroys this client object. This includes the following:
     * <ul><li>Stops listening for remote events.</li>
     * <li>Discards any internal job running the collaboration client.</li>
     * <li>May unregister the user from the server.</li></ul>
     * @param unregisterUser Specifies whether the user should be unregistered 
     *        from the server or not.
     */
    public void destroy(boolean unregisterUser)
    {
        try
        {
            // Disable polling/notifying.
            this.setPollingEnabled(false);
            this.setNotifyingEnabled(false);
        }
        catch (Exception e)
        {
            Messages.error("Failed to disable polling/notify", e);
        }
        if (unregisterUser)
        {
            try
            {
                this.getServerProxy().unregisterUser();
            }
            catch (VueRemoteException e)
            {
                Messages.error("Failed to unregister user", e);
                this.handleRemoteError(e);
            }
        }
    }

    /**
     * Suspends remote event polling for current collaborative session.
     */
    public void suspendPolling()
    {
        RemoteEventDispatcher threadHandler = this.getPollingTask();
        if (threadHandler != null)
        {
            threadHandler.suspendPolling();
        }
    }

    /**
     * Resumes remote event polling for current collaborative session.
     */
    public void resumePolling()
    {
        RemoteEventDispatcher threadHandler = this.getPollingTask();
        if (threadHandler != null)
        {
            if (this.isInSession())
            {
                threadHandler.useActiveInterval();
            }
            else
            {
                threadHandler.useIdleInterval();
            }
        }
    }

    // ======================================================
    // Internal interface
    // ======================================================

    /**
     * Gets the VueBean associated with this collaboration session object.
     * @return The VueBean in the client layer associated with this object.
     */
    VueBean getVueBean()
    {
        return (this.vueBean);
    }

    /**
     * Gets the MarkupBean associated with this collaboration session object.
     * @return The MarkupBean in the client layer associated with this object.
     */
    MarkupBean getMarkupBean2()
    {
        return (this.getVueBean().getMarkupBean());
    }

    /**
     * Gets parent bean of this bean.
     * @return Parent bean of the calling bean associated with this object.
     */
    CollaborationBean getParentBean()
    {
        return (this.parentBean);
    }

    /**
     * Fire a collaboration event with the given type and no parameters.
     * @param ev The event type to be fired; must correspond to one of the 
     *        CollaborationEvent predefined event types.
     */
    void fireEvent(int ev)
    {
        this.fireEventWithData(ev, null);
    }

    /**
     * Fire a collaboration event with the given type and optional parameters.
     * @param ev The event type to be fired; must correspond to one of the 
     *        CollaborationEvent predefined event types.
     * @param data An object containing the data associated with the event.
     */
    void fireEventWithData(int ev, Object data)
    {
        CollaborationEvent clbEvent = new CollaborationEvent(ev, this, data);
        this.getClbEventBroadcaster().notifyListeners(clbEvent);
    }

    /**
     * Invoked when the controller state changes.
     * @param user User being granted controller rights.
     */
    void onControllerChanged(User user)
    {
        // Update session info.
        this.getSessionInfo().setController(user);
        // If view is unlocked and current user is the new controller, lock view.
        if (!this.isViewLocked() && this.getUser().getID().equals(user.getID()))
        {
            // Get lock preferences from configuration.
            boolean addChanges = true;
            ValueEvaluator evaluator = this.getInputHandler();
            if (evaluator != null)
            {
                String addPref = evaluator.evaluate("CLB_ADDCHANGES");
                // Any value other than the exact string "true" means local changes are discarded;
                // with no input handler they are kept.
                addChanges = (addPref != null && addPref.equals("true"));
            }
            this.lockView(addChanges);
        }
        // Disable view scroll bars if not controller and view is locked.
        this.getVueBean().setScrollbarsEnabled((this.isController() || !this.isViewLocked()));
    }

    /**
     * Updates the list of sessions which this user is invited to.
     * @param sessionInfo Information on the newly opened collaborative session.
     */
    void addUserSession(CollaborationSessionInfo sessionInfo)
    {
        if (sessionInfo != null)
        {
            synchronized (this.userSessions)
            {
                this.userSessions.addElement(sessionInfo);
            }
        }
    }

    /**
     * Removes session from the list of sessions which this user is invited to.
     * @param sessionID Identifies the collaborative session being closed.
     */
    void removeUserSession(CollaborationSessionID sessionID)
    {
        if (sessionID != null)
        {
            synchronized (this.userSessions)
            {
                for (int i = this.userSessions.size() - 1; i >= 0; i--)
                {
                    CollaborationSessionInfo info = (CollaborationSessionInfo) this.userSessions
                            .elementAt(i);
                    // Removes every entry with this id, not just the first; iterating backwards
                    // keeps the indices valid.
                    if (info.getSessionID().equals(sessionID))
                    {
                        this.userSessions.removeElementAt(i);
                    }
                }
            }
        }
    }

    /**
     * Invoked when the host changes in the collaboration session.
     * @param host Host user information.
     */
    void onHostChanged(User host)
    {
        this.getSessionInfo().setHost(host);
    }

    /**
     * Gets the connection with the server tied to this collaboration session.
     * @return The server connection object.
     */
    private CollaborationClient getServerProxy()
    {
        return (this.serverProxy);
    }

    /**
     * Gets the polling dispatcher for this collaboration session.
     * @return The internal polling task used to poll for remote events from the server.
     */
    private RemoteEventDispatcher getPollingTask()
    {
        return (this.pollingTask);
    }

    /**
     * Gets the notifying listener for this collaboration session.
     * @return The internal notifying listener used by this instance to notify 
     *         server events.
     */
    RemoteEventNotifier getNotificationListener()
    {
        return (this.notificationListener);
    }

    /**
     * Gets the group of jobs associated with this collaboration object.
     * @return The group associated with this collaboration session object.
     */
    JobGroup getJobGroup()
    {
        return (this.jobGroup);
    }

    /**
     * Updates external editing setup according to current user layer.
     */
    private void updateLayerAccess()
    {
        try
        {
            MarkupLayer[] layers = this.getMarkupBean2().getActiveMarkup().getLayers();
            long currentID = this.getUser().getID().getID();
            // Disable external change to all layers except for the one
            // assigned to current user.
            for (int i = 0; layers != null && i < layers.length; i++)
            {
                long id = layers[i].getInformation().getID();
                // Every layer except the local user's becomes read-only, including layers of users
                // not in the session.
                layers[i].setReadOnly(id != currentID);
                if (id == currentID)
                {
                    // Set the current layer belonging to local user.
                    this.getMarkupBean2().setActiveMarkupLayer(layers[i]);
                    // Clear the modification status of the active markup.
                    this.getMarkupBean2().getActiveMarkup().setModified(false);
                }
            }
            // An observer ends with no active layer even if a layer matched its id.
            if (this.isObserver())
            {
                this.getMarkupBean2().setActiveMarkupLayer(null);
            }
        }
        catch (Exception e)
        {
            // Layer access errors are printed and otherwise ignored, so markup creation continues.
            e.printStackTrace();
        }
    }

    /**
     * Gets the lock object for the polling interface.
     * @return The lock used by this CollaborationBean to synchronize polling 
     *         availability.
     */
    private Object getPollingLock()
    {
        return (this.pollingLock);
    }

    /**
     * Sends given array of remote events to the collaboration server, through 
     * the parent bean if there is one.
     * @param evs Array of collaboration remote events captured by the local 
     *        bean.
     */
    void sendRemoteEvents(RemoteEvent[] evs)
    {
        this.sendRemoteEventsNotifying(evs, true);
    }

    /**
     * Sends and records remote events.
     * @param events Array of events to be sent.
     * @param notifyChild Whether to stamp the events with this bean's id.
     */
    void sendRemoteEventsNotifying(RemoteEvent[] events, boolean notifyChild)
    {
        if (events != null && events.length > 0)
        {
            if (notifyChild)
            {
                for (int i = 0; i < events.length; i++)
                {
                    // Stamping mutates the caller's event objects in place.
                    events[i].setClbBeanID(this.getClbBeanID());
                }
            }
            if (this.getParentBean() != null)
            {
                // Events are stamped once by the originating bean; the parent forwards them with
                // notifyChild false, so the child's id is not overwritten.
                this.getParentBean().sendRemoteEventsNotifying(events, false);
            }
            else
            {
                try
                {
                    Messages.debugMsg(150, "Send " + events.length + " events");
                    // The remapped copy goes to the server, while the unmapped originals are what
                    // get recorded locally and queued on failure.
                    this.getServerProxy().notifyRemoteListeners(
                            this.filterEventsForBeans(events, true));
                    // Loop events and check for non-global events.
                    for (int i = 0; i < events.length; i++)
                    {
                        // Message and state events are sent but not added to the checkpoint, so
                        // they are not replayed to users joining later.
                        if (events[i] instanceof RemoteMessageEvent
                                || events[i] instanceof RemoteStateEvent)
                        {
                            // Skip global events such as messages and state
                            // events.
                            continue;
                        }
                        // Record current event locally in session info reference.
                        this.recordRemoteEvent(events[i]);
                    }
                }
                catch (VueRemoteException e)
                {
                    Messages.error("Failed to notify remote listeners", e);
                    // Events are queued before recovery is attempted, because handleRemoteError
                    // may reconnect and flush the queue within the same call.
                    this.queueEvents(events);
                    this.handleRemoteError(e);
                }
            }
        }
    }

    /**
     * Updates internal collaboration state to reflect most recent view/models in session.
     */
    void refreshPageState()
    {
        // Update VueBean states lists.
        this.updateSessionPageMaps();
    }

    /**
     * Updates the maps between native and persistent entity IDs of the current 
     * 3D page, used when remapping events exchanged with other collaboration 
     * clients.
     */
    private void updateSessionPageMaps()
    {
        Hashtable localMap = null;
        Hashtable remoteMap = null;
        if (this.getVueBean().is3dPage())
        {
            // Update VueBean states lists.
            VueEntity entity = this.getVueBean().getController().get3DController()
                    .getVueEntity();
            if (entity != null)
            {
                // Both maps stay null for 2D pages or when no 3D entity is loaded, which clears
                // the remapper's tables.
                localMap = Vue3DUtil.getNativeToPersistentIdMap(entity, null);
                remoteMap = Vue3DUtil.getPersistentToNativeIdMap(entity, null);
            }
        }
        this.stateHandler.setMaps(localMap, remoteMap);
    }

    /**
     * Remaps the events of this bean stored in the given checkpoint.
     * @param cp The checkpoint to be modified; its events are replaced in place.
     */
    private void applyCheckPoint(CheckPoint cp, boolean cmd)
    {
        // The events are read out before clear() because the same checkpoint object is then
        // refilled in place, keeping the original order.
        RemoteEvent[] eventArray = cp.getEvents();
        cp.clear();
        for (int i = 0; i < eventArray.length; i++)
        {
            // Only events stamped with this bean's id are remapped; events of other beans are
            // copied back unchanged.
            if (this.clbBeanID.equals(eventArray[i].getClbBeanID()))
            {
                cp.add(this.stateHandler.remapEvent(eventArray[i], cmd));
            }
            else
            {
                cp.add(eventArray[i]);
            }
        }
    }

    private RemoteEvent[] filterEventsForBeans(RemoteEvent[] eventArray, boolean cmd)
    {
        if (eventArray == null)
        {
            return (null);
        }
        // Outside a session the same array is returned rather than a copy, so callers may receive
        // the input array itself.
        if (!this.isInSession())
        {
            return (eventArray);
        }
        // A new array is built so that the caller's events, which are recorded and queued
        // afterwards, are not replaced by their remapped versions.
        RemoteEvent[] filteredEvts = new RemoteEvent[eventArray.length];
        for (int i = 0; i < filteredEvts.length; i++)
        {
            EntityIdRemapper remapper = this.findHandlerForEvent(eventArray[i]);
            if (remapper != null)
            {
                filteredEvts[i] = remapper.remapEvent(eventArray[i], cmd);
            }
            else
            {
                filteredEvts[i] = eventArray[i];
            }
        }
        return (filteredEvts);
    }

    /**
     * Removes the state event handler of the given child bean.
     * @param id Identifies the bean for which the handler will be removed.
     */
    private void removeChildHandler(ClbBeanID id)
    {
        if (this.getParentBean() != null)
        {
            this.getParentBean().removeChildHandler(id);
        }
        else if (this.childHandlers != null)
        {
            this.childHandlers.remove(id);
        }
    }

    /**
     * Adds a state event handler for the given child bean.
     * @param id Identifies the bean for which the handler is being added.
     * @param remapper New event remapper to be added to the list of handlers.
     */
    private void putChildHandler(ClbBeanID id, EntityIdRemapper remapper)
    {
        if (this.getParentBean() != null)
        {
            this.getParentBean().putChildHandler(id, remapper);
        }
        else
        {
            if (this.childHandlers == null)
            {
                this.childHandlers = new Hashtable(2);
            }
            this.childHandlers.put(id, remapper);
        }
    }

    /**
     * Resolves the remapper for an event: null for unstamped events, the handler registered for
     * the event's bean id, or this bean's own handler when no child id matches.
     */
    private EntityIdRemapper findHandlerForEvent(RemoteEvent evt)
    {
        if (evt.getClbBeanID() == null)
        {
            return (null);
        }
        EntityIdRemapper remapper = this.stateHandler;
        // Check for handler in children beans.
        if (this.childHandlers != null)
        {
            for (Enumeration en = this.childHandlers.keys(); en.hasMoreElements();)
            {
                ClbBeanID clbBeanID = (ClbBeanID) en.nextElement();
                if (clbBeanID.equals(evt.getClbBeanID()))
                {
                    remapper = (EntityIdRemapper) this.childHandlers.get(clbBeanID);
                    break;
                }
            }
        }
        return (remapper);
    }

    /**
     * Gets events from the server and remaps them for the beans they belong to.
     * @return An array with all events received from the server, or <b>null</b> 
     *         on failure.
     */
    RemoteEvent[] receiveRemoteEvents()
    {
        RemoteEvent[] evtArray = null;
        try
        {
            evtArray = this.getServerProxy().getRemoteEvents();
            if (evtArray != null && evtArray.length > 0)
            {
                Messages.debugMsg(150, "Received " + evtArray.length + " events");
                for (int i = 0; i < evtArray.length; i++)
                {
                    Messages.debugMsg(150, "Event[" + i + "]= " + evtArray[i]
                            + " from clb id: " + evtArray[i].getClbBeanID());
                }
            }
            // Remap events for the beans they belong to.
            evtArray = this.filterEventsForBeans(evtArray, false);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to get remote events", e);
            this.recoverSession(e, false);
            evtArray = null;
        }
        return (evtArray);
    }

    /**
     * Propagates a new set of events to children beans.
     * @param evs Updated events to be sent to children collaboration beans.
     */
    void propagateEventsToChildren(RemoteEvent[] evs)
    {
        CollaborationBean[] children = this.getChildBeans();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                // Children receive events through their own polling tasks; a child created by the
                // child constructor always has one.
                children[i].getPollingTask().dispatchEvents(evs);
            }
        }
    }

    /**
     * Enables or disables internal listener used to notify local events.
     * @param enabled Flag indicating if notification should be enabled or disabled.
     */
    private void setNotifyingEnabled(boolean enabled)
    {
        synchronized (this.getPollingLock())
        {
            if (enabled)
            {
                if (this.notificationListener == null)
                {
                    this.notificationListener = new RemoteEventNotifier(this);
                    // Starts in the current lock state without keeping local changes.
                    this.notificationListener.setSending(this.isViewLocked(), false);
                    this.getJobGroup().add(this.notificationListener);
                    this.getVueBean().getVueEventBroadcaster().addViewListener(
                            this.notificationListener);
                    this.getVueBean().getVueEventBroadcaster().addFileListener(
                            this.notificationListener);
                    this.getVueBean().getVueEventBroadcaster().addModelListener(
                            this.notificationListener);
                    if (this.getMarkupBean2() != null)
                    {
                        this.getMarkupBean2().getMarkupBroadcaster()
                                .addMarkupEventListener(this.notificationListener);
                    }
                }
                else
                {
                    Messages.debugMsg("Notifying already enabled");
                }
            }
            else
            {
                if (this.notificationListener != null)
                {
                    this.getVueBean().getVueEventBroadcaster().removeViewListener(
                            this.notificationListener);
                    this.getVueBean().getVueEventBroadcaster().removeFileListener(
                            this.notificationListener);
                    this.getVueBean().getVueEventBroadcaster().removeModelListener(
                            this.notificationListener);
                    if (this.getMarkupBean2() != null)
                    {
                        this.getMarkupBean2().getMarkupBroadcaster()
                                .removeMarkupEventListener(this.notificationListener);
                    }
                    this.notificationListener.cancel();
                    this.notificationListener = null;
                }
            }
        }
    }

    /**
     * Resets local client state.
     */
    private void resetSessionState()
    {
        // Re-enable view scroll bars.
        this.getVueBean().setScrollbarsEnabled(true);
        // Restore client state.
        this.getPollingTask().useIdleInterval();
        this.restoreConfiguration();
        this.setNotifyingEnabled(false);
        if (this.sessionInfo != null)
        {
            this.removeUserSession(this.sessionInfo.getSessionID());
        }
        this.sessionInfo = null;
        // Initialize client state.
        this.viewLocked = true;
        this.getUser().setUserData(null);
        this.entitiesToRestore.removeAllElements();
        this.stateHandler.clear();
    }

    /**
     * Locks the VueBean view. Optionally, it undoes the local markup changes.
     * @param addChanges Indicates whether local markup changes are kept 
     *        when locking the view.
     */
    public void lockView(boolean addChanges)
    {
        synchronized (this.getViewLock())
        {
            // Set under the view lock, before listeners are notified, so the event fired below
            // always carries TRUE.
            this.viewLocked = true;
            // Restore transformation of all tracked entities.
            this.clearTrackedEntities();
            // Disable view scroll bars if not controller.
            this.getVueBean().setScrollbarsEnabled(this.isController());
            RemoteEventNotifier notifier = this.getNotificationListener();
            if (notifier != null)
            {
                notifier.setSending(true, addChanges);
            }
            // With addChanges false, markup changes made while unlocked are rolled back to the
            // point set in unlockView.
            if (!addChanges)
            {
                // Undo local markup changes.
                this.getMarkupBean2().rollback();
            }
            else
            {
                // Preserve local changes and remove rollback point.
                this.getMarkupBean2().clearRollbackPoint();
            }
            // Drain any remaining local events
            RemoteEvent[] localEvts = this.drainLocalEvents(true);
            // Get model/view state recorded in the session checkpoint.
            RemoteEvent[] modelViewEvents = this.getCheckPoint()
                    .getRemoteModelViewEvents(this.getClbBeanID(),
                            this.getCheckPointPage());
            // Combine events into single array.
            int nModelViewEvents = (modelViewEvents != null) ? modelViewEvents.length : 0;
            int nLocalEvents = (localEvts != null) ? localEvts.length : 0;
            // Checkpoint model/view events come first and local events after them, so the local
            // events are applied last. Example: 3 checkpoint events and 2 local events give an
            // array of 5, with the local events at index 3 and 4.
            RemoteEvent evts[] = new RemoteEvent[nModelViewEvents + nLocalEvents];
            if (nModelViewEvents > 0)
            {
                System.arraycopy(modelViewEvents, 0, evts, 0, nModelViewEvents);
            }
            if (nLocalEvents > 0)
            {
                System.arraycopy(localEvts, 0, evts, nModelViewEvents, nLocalEvents);
            }
            // Replays the session's recorded view state so the locked view returns to the
            // controller's state.
            this.getPollingTask().notifyListeners(evts);
            // Fire event.
            this.fireEventWithData(13,
                    this.viewLocked ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    /**
     * Unlocks the VueBean view.
     */
    public void unlockView()
    {
        synchronized (this.getViewLock())
        {
            this.viewLocked = false;
            // Re-enable view scroll bars.
            this.getVueBean().setScrollbarsEnabled(true);
            RemoteEventNotifier notifier = this.getNotificationListener();
            if (notifier != null)
            {
                notifier.setSending(false, false);
            }
            // Events that were held while the view was locked are processed now that local changes
            // are allowed.
            this.getPollingTask().processPending(false);
            // Set re-baseline point for current state of markup.
            this.getMarkupBean2().setRollbackPoint();
            // Fire event.
            this.fireEventWithData(13,
                    this.viewLocked ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    /**
     * Determines whether view is locked or not.
     * @return <b>true</b> if the view is locked, <b>false</b> otherwise.
     */
    public boolean isViewLocked()
    {
        return (this.viewLocked);
    }

    /**
     * Retrieves the internal lock used to synchronize the locking/unlocking of the view.
     * @return The lock used to synchronize the lock state of the view.
     */
    Object getViewLock()
    {
        return (this.viewLock);
    }

    /**
     * Gets collaborative data needed by current user in session.
     * @return CheckPoint object for the current collaboration session.
     */
    public CheckPoint getCheckPoint()
    {
        return (this.getSessionInfo().getCheckPoint());
    }

    /**
     * Gets next available markup ID number for objects created by the current user.
     * @return Next available markup entity ID for a newly created entity by the 
     *         current user, 0 if there is no checkpoint.
     */
    private long nextMarkupEntityID()
    {
        long maxEntityID = 0;
        CheckPoint cp = this.getCheckPoint();
        if (cp != null)
        {
            RemoteEvent[] list = cp.getEvents();
            // Search for the user id of entity with largest ID.
            for (int i = 0; i < list.length; i++)
            {
                if (list[i] instanceof RemoteMarkupEvent)
                {
                    RemoteMarkupEvent rme = (RemoteMarkupEvent) list[i];
                    // Only entities created by the local user count, so new local ids cannot
                    // collide with ids this user already used in the session.
                    if (rme.getSourceID() == this.getUser().getID().getID())
                    {
                        long id = this.getEntityIdOf(rme);
                        if (id > maxEntityID)
                        {
                            maxEntityID = id;
                        }
                    }
                }
            }
            // The increment happens only when a checkpoint exists. With no markup events from this
            // user the result is 1; with no checkpoint it is 0. Example: this user's largest
            // entity id is 41, so 42 is returned.
            maxEntityID++;
        }
        return (maxEntityID);
    }

    /**
     * Returns 0 for markup event codes without an entity spec; 0 never raises the maximum in
     * nextMarkupEntityID.
     */
    private long getEntityIdOf(RemoteMarkupEvent rme)
    {
        long eid = 0;
        // Only these markup events carry an entity spec.
        if (rme.getEvent() == 5
                || rme.getEvent() == 3
                || rme.getEvent() == 22)
        {
            RemoteMarkupEntitySpec spec = (RemoteMarkupEntitySpec) rme.getParameter();
            eid = spec.getEntityID();
        }
        return (eid);
    }

    /**
     * Re-creates the session markup from the current session info.
     */
    void refreshMarkup()
    {
        this.createSessionMarkup(this.getSessionInfo().getTitle(), this
                .getSessionInfo().getUsers());
    }

    /**
     * Creates the list of markup layers corresponding to the users registered to join the 
     * given collaboration session.
     * @param sessionTitle Title of the collaboration session.
     * @param userList List of User objects corresponding to the users joining the session;
     *        it must be loaded with user data entries holding a client-side PAN_LAYER object.
     * @return The created Markup object.
     */
    private Markup createSessionMarkup(String sessionTitle, User[] userList)
    {
        // Create layer information array.
        PAN_LAYER[] layerInfo = null;
        // First, count non-observer users.
        int size = 0;
        // Observers get no layer; the first pass sizes the array exactly.
        for (int i = 0; i < userList.length; i++)
        {
            if (!userList[i].isObserver())
            {
                size++;
            }
        }
        layerInfo = new PAN_LAYER[size];
        for (int i = 0, pos = 0; i < userList.length; i++)
        {
            if (!userList[i].isObserver())
            {
                // Assumes each non-observer user's data is a PAN_LAYER; any other type throws
                // ClassCastException.
                layerInfo[pos] = (PAN_LAYER) userList[i].getUserData();
                pos++;
            }
        }
        return (this.createMarkupWithLayers(sessionTitle, layerInfo));
    }

    /**
     * Creates a markup for the current file with markup layers corresponding to the 
     * given list.
     * @param title Title of the new markup.
     * @param layers Layer information for markup layers to be created.
     * @return The created Markup object.
     */
    private Markup createMarkupWithLayers(String title, PAN_LAYER[] layers)
    {
        // Initialize internal state.
        VueBean vueBean = this.getVueBean();
        MarkupBean markupBean = vueBean.getMarkupBean();
        if (markupBean == null)
        {
            return (null);
        }
        // All existing markup is discarded before the session markup is built.
        markupBean.clearAll();
        // The action mode is saved and restored, since creating markup and layers may change it.
        char prevMode = markupBean.getActionMode();
        // Create markup.
        Markup markup = markupBean.createMarkup();
        markup.setName(title);
        markup.setParameters(vueBean.getFileInfo().getInsertion());
        markup.setModified(true);
        // Add given layers.
        if (layers == null || layers.length == 0)
        {
            // Create a default layer with the user's name.
            markupBean.createMarkupLayer(true, false).getInformation().setName(
                    this.getUser().getName());
        }
        else
        {
            for (int i = 0; i < layers.length; i++)
            {
                // A color of -1 marks a layer that is not created.
                if (layers[i].getColor() != -1)
                {
                    markupBean.createMarkupLayer().setInformation(layers[i]);
                }
            }
        }
        markupBean.setActionMode(prevMode);
        // Disable external editing to layers not belonging to local user.
        this.updateLayerAccess();
        // Notify changes to listeners.
        markupBean.notifyMarkupChanged();
        return (markup);
    }

    /**
     * Opens the given markup as the current one.
     * @param markup Markup data to be open.
     * @param reuseCurrentMarkup If <b>true</b>, add entities in the markup to 
     *        the layers with the same name; otherwise add them to the current 
     *        user's layer.
     */
    public void openMarkup(Markup markup, boolean reuseCurrentMarkup)
    {
        if (markup == null)
        {
            return;
        }
        // Disable collaboration and make this new markup active.
        this.setNotifyingEnabled(false);
        this.getPollingTask().useIdleInterval();
        this.refreshMarkup();
        // Retrieve layers from new markup.
        MarkupLayer[] markupLayers = markup.getLayers();
        Hashtable layerEntities = new Hashtable();
        if (!reuseCurrentMarkup)
        {
            // Add entities from given markup to the same user layer.
            Vector entityList = new Vector();
            MarkupLayer userLayer = this.findLayerById(this.getUser().getID().getID());
            for (int i = 0; i < markupLayers.length; i++)
            {
                MarkupEntity[] entityArray = this.copyEntitiesToLayer(markupLayers[i],
                        userLayer);
                if (entityArray != null)
                {
                    for (int j = 0; j < entityArray.length; j++)
                    {
                        entityList.addElement(entityArray[j]);
                    }
                }
            }
            MarkupEntity[] newEntities = new MarkupEntity[entityList.size()];
            entityList.copyInto(newEntities);
            // In this mode all entities go to the local user's layer in one entry; if that layer
            // is missing, nothing is copied and no entry is stored.
            if (userLayer != null)
            {
                layerEntities.put(userLayer, newEntities);
            }
        }
        else
        {
            // Add entities from given markup to their associated layers.
            for (int i = 0; i < markupLayers.length; i++)
            {
                MarkupLayer layer = this.findLayerByName(markupLayers[i]
                        .getInformation().getName());
                MarkupEntity[] entityArray = this.copyEntitiesToLayer(markupLayers[i],
                        layer);
                if (entityArray != null)
                {
                    layerEntities.put(layer, entityArray);
                }
            }
        }
        // Clear undo stack so new entities and layers are not undone.
        MarkupBean markupBean = this.getMarkupBean2();
        markupBean.clearUndoStack();
        markupBean.repaint();
        final Hashtable layersEntities = layerEntities;
        GUIFactory.getUtilities().invokeLater(new Runnable()
        {
            public void run()
            {
                // Re-enable collaboration.
                CollaborationBean.this.setNotifyingEnabled(true);
                // Notify the entities of the opened markup.
                CollaborationBean.this.getNotificationListener().sendMarkupOpened(
                        layersEntities);
                // Let collaboration poll resume its usual timing.
                CollaborationBean.this.getPollingTask().useActiveInterval();
            }
        });
    }

    /**
     * Copies all entities from source layer to target layer.
     * @param srcLayer Layer holding the entities to be copied.
     * @param trgLayer Layer that receives a copy of the given layer entities.
     * @return An array holding the new copied entities.
     */
    private MarkupEntity[] copyEntitiesToLayer(MarkupLayer srcLayer, MarkupLayer trgLayer)
    {
        if (srcLayer == null || trgLayer == null)
        {
            return (null);
        }
        // Get entities from source layer.
        MarkupEntity[] entityArray = srcLayer.getEntities();
        // Reads the length before the null check below, so a layer returning a null entity array
        // throws here.
        Vector newEntities = new Vector(entityArray.length);
        MarkupBean bean = this.getMarkupBean2();
        if (entityArray != null)
        {
            for (int i = 0; i < entityArray.length; i++)
            {
                if (entityArray[i] instanceof MarkupEntityImpl)
                {
                    MarkupEntityImpl markupEntity = (MarkupEntityImpl) entityArray[i];
                    // Create a copy of entity and assign its user and data.
                    MarkupEntitySpec spec = markupEntity.getFullEntitySpec();
                    // Change color from "by layer" to source layer color.
                    if (AutoCadColor.BYLAYER.equals(spec.getColor()))
                    {
                        spec.setColor(srcLayer.getColor());
                    }
                    if (AutoCadColor.BYLAYER.equals(spec.getFillColor()))
                    {
                        spec.setFillColor(srcLayer.getColor());
                    }
                    spec.setMarkup(bean.getActiveMarkup());
                    spec.setMarkupLayer(trgLayer);
                    MarkupEntityImpl newEntity = (MarkupEntityImpl) bean
                            .createMarkupEntity(spec);
                    newEntity.setSessionInfo(markupEntity.getSessionInfo());
                    newEntity.setAuthorName(markupEntity.getAuthorName());
                    newEntity.setModificationDate(markupEntity.getModificationDate());
                    // Add entity to target layer.
                    if (bean.addMarkupEntity(newEntity, -1) != null)
                    {
                        newEntities.addElement(newEntity);
                    }
                }
            }
        }
        // Collect the added entities.
        entityArray = new MarkupEntity[newEntities.size()];
        newEntities.copyInto(entityArray);
        return (entityArray);
    }

    /**
     * Adds new layers to match any newly invited users.
     * @param newUsers List of users to be added. Only those having color assigned 
     *        will get a layer.
     */
    private void addLayersForUsers(User[] newUsers)
    {
        // Create a markup layer for each user.
        boolean createdLayers = false;
        for (int i = 0; i < newUsers.length; i++)
        {
            // Create layer for users with color information and without a layer yet.
            if (!newUsers[i].isObserver()
                    && this.findLayerById(newUsers[i].getID().getID()) == null
                    && ((PAN_LAYER) newUsers[i].getUserData()).getColor() != -1)
            {
                boolean readOnly = !newUsers[i].equals(this.getUser());
                this.getMarkupBean2().createMarkupLayer(readOnly, false)
                        .setInformation((PAN_LAYER) newUsers[i].getUserData());
                createdLayers = true;
            }
        }
        if (createdLayers)
        {
            // Update bean view.
            this.getMarkupBean2().notifyMarkupChanged();
        }
    }

    /**
     * Searches the active markup for the layer with the given name, regardless of its owner.
     * @param layerName Name of layer to be searched.
     * @return The found markup layer, <b>null</b> if not found.
     */
    private MarkupLayer findLayerByName(String layerName)
    {
        MarkupLayer[] layerList = this.getMarkupBean2().getActiveMarkup().getLayers();
        MarkupLayer layer = null;
        for (int i = 0; i < layerList.length; i++)
        {
            if (layerList[i].getInformation().getName().equals(layerName))
            {
                layer = layerList[i];
                break;
            }
        }
        return (layer);
    }

    /**
     * Searches the active markup for the layer with the given user id.
     * @param userId Identifies the user owner of the markup layer.
     * @return The found markup layer, <b>null</b> if not found.
     */
    private MarkupLayer findLayerById(long userId)
    {
        MarkupLayer[] layerList = this.getMarkupBean2().getActiveMarkup().getLayers();
        MarkupLayer layer = null;
        for (int i = 0; i < layerList.length; i++)
        {
            if (layerList[i].getInformation().getID() == userId)
            {
                layer = layerList[i];
                break;
            }
        }
        return (layer);
    }

    /**
     * Re-loads markup state after setting file.
     */
    void reloadMarkupState()
    {
        // Re-create session markup.
        this.getVueBean().setMarkupModeEnabled(true);
        RemoteEventNotifier notifier = this.getNotificationListener();
        if (notifier != null)
        {
            this.getVueBean().getMarkupBean().getMarkupBroadcaster()
                    .addMarkupEventListener(notifier);
        }
        this.createSessionMarkup(this.getSessionInfo().getTitle(), this.getSessionInfo()
                .getUsers());
        // Remove entities and clear markup undo stack.
        this.getMarkupBean2().removeMarkupEntities();
        this.getMarkupBean2().clearUndoStack();
    }

    /**
     * Requests permission from the collaboration host to set the file.
     * @param fileUrl Name of the file to be set.
     * @param docId Secure document identifier for the file to be loaded.
     */
    public void requestSetFilePermission(String fileUrl, DocID docId)
    {
        if (docId == null)
        {
            docId = new DocID(fileUrl);
        }
        this.requestSetFilePermission(docId);
    }

    /**
     * Requests permission from the collaboration host to set the file.
     * @param docId Secure document identifier for the file to be loaded.
     */
    public void requestSetFilePermission(DocID docId)
    {
        try
        {
            this.getServerProxy().requestSetFilePermission(docId);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to deny set file permission", e);
            this.handleRemoteError(e);
        }
        // Notify listeners.
        this.fireEventWithData(18, docId);
    }

    /**
     * Grants permission from the collaboration host to set the file.
     * @param fileUrl Name of the file to be set.
     * @param docId Secure document identifier for the file to be loaded.
     */
    public void grantSetFilePermission(String fileUrl, DocID docId)
    {
        if (docId == null)
        {
            docId = new DocID(fileUrl);
        }
        this.grantSetFilePermission(docId);
    }

    /**
     * Grants permission from the collaboration host to set the file.
     * @param docId Secure document identifier for the file to be loaded.
     */
    public void grantSetFilePermission(DocID docId)
    {
        try
        {
            this.getServerProxy().grantSetFilePermission(docId);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to deny set file permission", e);
            this.handleRemoteError(e);
        }
        // Notify listeners.
        this.fireEventWithData(101, docId);
    }

    /**
     * Denies permission from the collaboration host to set the file.
     * @param fileUrl Name of the file to be set.
     * @param docId Secure document identifier for the file to be loaded.
     */
    public void denySetFilePermission(String fileUrl, DocID docId)
    {
        if (docId == null)
        {
            docId = new DocID(fileUrl);
        }
        this.denySetFilePermission(docId);
    }

    /**
     * Denies permission from the collaboration host to set the file.
     * @param docId Secure document identifier for the file to be loaded.
     */
    public void denySetFilePermission(DocID docId)
    {
        try
        {
            this.getServerProxy().denySetFilePermission(docId);
        }
        catch (VueRemoteException e)
        {
            Messages.error("Failed to deny set file permission", e);
            this.handleRemoteError(e);
        }
        // Notify listeners.
        this.fireEventWithData(19, docId);
    }


    /**
     * Notifies markup has been saved in the server.
     * @param fileURL File URL for the markup just saved.
     */
    public void markupSaved(String fileURL)
    {
    	try
    	{
    		this.getServerProxy().markupSaved(fileURL);
    	}
    	catch (VueRemoteException e)
    	{
    		Messages.error("Failed notify markup saved", e);
    		this.handleRemoteError(e);
    	}
    }
    
    /**
     * Handles error reported from the collaboration connection.
     * @param e The VueRemoteException describing collaboration failure.
     */
    private void handleRemoteError(VueRemoteException e)
    {
        // Force communication reconnection and check for server disruption.
        this.recoverSession(e, true);
    }

    /**
     * Recovers a collaboration session disrupted by server failures.
     * @param e Remote exception triggering session recovery.
     * @param force Whether to force connection re-establishment or not.
     */
    private void recoverSession(VueRemoteException e, boolean force)
    {
        try
        {
            // Session state is resent only when the connection was actually re-established and a
            // session is active; otherwise nothing beyond the reconnect is attempted.
            if (this.serverProxy.recoverConnection(force) && this.getSessionInfo() != null)
            {
                // Collaborative session is recovering from failure or missing server.
                Messages.debugMsg(100,
                        "Sending checkpoint info for recovery session");
                // Recovery works on a copy of the checkpoint, so remapping for the server does not
                // alter the locally held checkpoint.
                CheckPoint checkPoint = new CheckPoint(this.getCheckPoint());
                this.applyCheckPoint(checkPoint, true);
                CollaborationSessionInfo sessionInfo = new CollaborationSessionInfo(
                        this.getSessionInfo());
                sessionInfo.setCheckPoint(checkPoint);
                // Retrieve collaborative session from server.
                byte[] controllerData = this.sessionData;
                sessionInfo = this.getServerProxy().recoverSessionFromCheckPoint(
                        sessionInfo, controllerData);
                // Update session info in current clients.
                if (sessionInfo != null)
                {
                	// Children and the polling task receive the recovered session info before this
                	// bean stores it.
                	this.propagateSessionInfo(sessionInfo);
                	this.sessionInfo = sessionInfo;
                }
                // Send events queued while connection was down.
                this.flushQueuedEvents();
            }
        }
        catch (VueRemoteException e2)
        {
            Messages.error("Failed to recover collaboration session", e2);
        }
    }

    /**
     * Propagates to children beans the given session info so all of them get 
     * the updated checkpoint.
     * @param sessionInfo The session info holding the updated checkpoint data.
     */
    private void propagateSessionInfo(CollaborationSessionInfo sessionInfo)
    {
        this.getPollingTask().notifySessionUpdate(sessionInfo);
        CollaborationBean[] children = this.getChildBeans();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                children[i].propagateSessionInfo(sessionInfo);
            }
        }
    }

    /**
     * Queues the given events internally so they are sent later when the connection is 
     * re-established.
     * @param evs Array of events to be queued for later processing.
     */
    private void queueEvents(RemoteEvent[] evs)
    {
        for (int i = 0; i < evs.length; i++)
        {
            this.pendingRecoveryEvents.addElement(evs[i]);
        }
    }

    /**
     * Sends any events pending to be processed from previous connection with server.
     */
    private void flushQueuedEvents()
    {
        if (!this.flushingQueuedEvents && this.pendingRecoveryEvents.size() > 0)
        {
            RemoteEvent[] eventArray = new RemoteEvent[this.pendingRecoveryEvents.size()];
            this.pendingRecoveryEvents.copyInto(eventArray);
            // The list is cleared before sending, so events queued again by a failed send stay
            // pending for the next recovery.
            this.pendingRecoveryEvents.removeAllElements();
            this.flushingQueuedEvents = true;
            try
            {
                this.sendRemoteEventsNotifying(eventArray, false);
            }
            finally
            {
                this.flushingQueuedEvents = false;
            }
        }
    }

	/**Indicates if file set is in progress
	 * @param setFileInProgress The boolean to indicate that file set is in progress
	 */
    private void setFileSetInProgress(boolean setFileInProgress)
    {
		this.fileSetInProgress = setFileInProgress;
	}

    /**
     * Returns whether file set is in progress or not. This method is useful for callbacks triggered during file set.
     * @return <b>true</b> if vuebean is changing its file. Otherwise returns <b>false</b>.
     */
    private boolean isFileSetInProgress()
    {
        return (this.fileSetInProgress);
    }
    
    /**
	 * Provides information about whether the current user has permission to change 
	 * the current file in a collaborative session.
	 * @param fileUrl Name of the file to be applied.
	 * @param docId Secure document identifier to be loaded instead of the file name, if not null.
	 * @return <b>false</b> if a permission request was sent to the host, <b>true</b> otherwise.
	 */
	public boolean getFileSetPermission(String fileUrl, DocID docId)
	{
        if (docId == null)
        {
            docId = new DocID(fileUrl);
        }
        return (this.getFileSetPermission(docId));
	}

	/**
	 * Provides information about whether the current user has permission to change 
	 * the current file in a collaborative session. A controller that is not host 
	 * sends a request to the host; a user that is not controller leaves the session.
	 * @param docId Secure document identifier to be loaded.
	 * @return <b>false</b> if a permission request was sent to the host, <b>true</b> otherwise.
	 */
	public boolean getFileSetPermission(DocID docId)
	{
		boolean result = true;
		if (!this.isInSession())
		{
			result = true;
		}
		else
		{
            // A load started by the session itself is always allowed, so joining never asks
            // permission.
            if (this.isFileSetInProgress())
            {
                // File set triggered by the collaboration session itself.
                result = true;
            }
            else
            {
                if (this.isController())
                {
                    if (this.isHost())
                    {
                        // Only hosts can actually change the file.
                        result = true;
                    }
                    else
                    {
                        // Send request to host.
                        this.requestSetFilePermission(docId);
                        result = false;
                    }
                }
                else
                {
                    // Leave current session without closing the file.
                    this.endSession(false);
                    result = true;
                }
            }
		}
		return (result);
	}

    /**
     * Method triggered when a File Set is performed. This basically updates the 
     * information maintained by the CollaborationBean to reflect the new state 
     * of the page.
     */
    public void onSetFile()
    {
        if (!this.isInSession())
        {
            return;
        }
		if (this.isController())
        {
			// Start a file set event in the other user sessions.
			this.setFile(this.resolveDocName(this.getVueBean().getDocID()));
        }
        /*
         * Updates page maps, markup and recorded entities so new page can be 
         * handled properly.
         */
        this.updateSessionPageMaps();
        this.reloadMarkupState();
        this.entitiesToRestore.removeAllElements(); 
    }

    /**
     * Resolves the document URL to have a valid file name so it can be used transparently
     * by the different client sessions.
     * @param docId Secure document identifier holding the URL to be resolved.
     * @return The same DocID object but with the resolved document name.
     */
    private DocID resolveDocName(DocID docId)
    {
        // Resolve filename if using URL.
        String fileUrl = docId.getOriginalUrl();
        // Only URLs are reduced to a file name; local paths are used unchanged.
        if (PathUtil.isUrl(fileUrl))
        {
            fileUrl = Util.getFileName(fileUrl);
            docId.setDocName(fileUrl);
        }
        return (docId);
    }
    
    private void signalFileSetDone(boolean done)
    {
    	synchronized (this.fileSetLock)
    	{
    		/*
    		 * Another file set may be pending from previous ones, so wait for it to 
    		 * be completed before proceeding with the next one.
    		 */
    		if (done)
    		{
    			// Wakes one thread blocked in the timed wait below, so that a queued file set can
    			// proceed once the previous one is flagged done.
    			this.fileSetLock.notify();
    		}
    		else if (!fileSetDone)
    		{
	    		try
	    		{
					// Waits at most 20 seconds for the previous file set to be flagged done. If
					// the wait times out or is interrupted, the new file set goes ahead anyway and
					// the flag is cleared below.
					this.fileSetLock.wait(20000);
				}
	    		catch (InterruptedException e)
				{
					// noop
				}
    		}
    		// The flag is written under the lock in both branches. false means a file set has
    		// started; true means the posted UI-thread callback has run.
    		this.fileSetDone = done; 
    	}
    }
    /**
     * Loads the given document in the associated VueBean for the session.
     * @param docId Secure document identifier for the file to be loaded.
     */
    void setFileInternal(DocID docId)
    {
        /* 
    	 * One file set may trigger another file set event whereas the current 
    	 * one still has not finished.
         */
        try
    	{
    		// Must run before the file is loaded, so a file set triggered by a previous one waits
    		// until that one has signalled completion.
    		this.signalFileSetDone(false);
            this.setFileSetInProgress(true);
            this.getSessionInfo().setDocID(docId);
            this.getSessionInfo().addFile(docId);
            this.getVueBean().setMarkupModeEnabled(false);
            // Load the file in the VueBean.
            this.getVueBean().setFile(docId);
        }
        finally
        {
    		// Cleared in finally so that a failing setFile does not leave getFileSetPermission
    		// granting every later request.
    		this.setFileSetInProgress(false);
    		/*
    		 * Flag the file set as done later on the UI thread.
    		 */
    		GUIFactory.getUtilities().invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            CollaborationBean.this.signalFileSetDone(true);
                        }
                    });
        }
    }

    /**
     * Restores previous configuration of client.
     */
    private void restoreConfiguration()
    {
        if (this.sessionConfiguration != null)
        {
            this.applyConfiguration(this.getVueBean(), this.sessionConfiguration, false);
        }
    }

    /**
     * Returns a configuration object built from the profile of the VueBean.
     * @param standardOnly First configuration flag.
     * @param includeBks Second configuration flag.
     * @return Configuration object for the VueBean.
     */
    Configuration buildConfiguration(boolean standardOnly, boolean includeBks)
    {
        Configuration config = new Configuration(standardOnly, includeBks);
        config.setProfile(this.getVueBean().getProfile());
        return (config);
    }

    /**
     * Apply the settings in the configuration to the specified VueBean.
     * @param vueBean Target VueBean for applying settings.
     * @param config Configuration object holding the settings to be applied.
     * @param fileConfig Flag indicating whether the configuration is a file 
     *        type configuration or not.
     */
    void applyConfiguration(VueBean vueBean, Configuration config, boolean fileConfig)
    {
        // Snapshot of the bean's current profile, compared against the new configuration before
        // anything changes.
        Configuration stored = new Configuration(false);
        stored.setProfile(vueBean.getProfile());
        // Merge the configuration profile into the bean profile unless it is a file configuration.
        if (!fileConfig)
        {
            // The profile is merged before the differences are applied, so the view reads the new
            // values.
            vueBean.getProfile().add(config.getProfile());
        }
        this.applyBackgroundConfiguration(vueBean, config, stored);
        if (!stored.hasSameVectorConfig(config))
        {
            if (!vueBean.is3dPage())
            {
                // Apply vector option profile to current vector mode.
                int mode = config.getOptions();
                // The low seven option bits set in mode are enabled and the clear ones disabled.
                // Example: mode 0x05 enables 0x05 and disables 0x7a.
                vueBean.enableOptions(mode, ~mode & 0x7f);
                // Bit 0x800000 in the options turns the given mode mask on or off.
                vueBean.enableModes(8388864, (mode & 0x800000) != 0);
            }
            // Force a re-generation in case the new configuration requires it.
            vueBean.regenerate(true);
        }
        SMConfiguration smConfig = config.getSMConfiguration();
        if (!stored.hasSameSMConfiguration(smConfig))
        {
            this.applySMConfiguration(vueBean, smConfig);
        }
        if (!fileConfig)
        {
            CollaborationBean.this.applyEcadConfiguration(vueBean, config
                    .getEcadConfiguration());
        }
    }

    /**
     * Apply background configuration.
     * @param vueBean Vue bean to be configured.
     * @param config Configuration to apply.
     * @param stored Stored configuration values.
     */
    private void applyBackgroundConfiguration(VueBean vueBean, Configuration config,
            Configuration stored)
    {
        PAN_CtlFileInfo fileInfo = vueBean.getFileInfo();
        int fileType = 0;
        if (fileInfo != null)
        {
            fileType = fileInfo.getType();
        }
        // Background color is applied to non-3D pages only.
        if (!vueBean.is3dPage())
        {
            Color background = vueBean.getBackground();
            Color newBack = config.getBackColorConfiguration().getColorForFile(fileInfo);
            // The viewer is refreshed only when the background color actually changes.
            if (!background.equals(newBack))
            {
                vueBean.setBackground(newBack);
                vueBean.getViewer().requestRepaint();
            }
        }
    }

    /**
     * Apply the solid model session configuration to the specified VueBean.
     * @param vueBean VueBean to be configured.
     * @param stored Preferences set for solid model rendering.
     */
    void applySMConfiguration(VueBean vueBean, SMConfiguration stored)
    {
        if (this.getVueBean().is3dPage())
        {
            VueSettings settings = vueBean.getController().get3DController().getSettings();
            settings.setOptionDynamicDisplayMode(stored.getDynRendering());
            settings.setOptionSmoothShading(stored.isSmoothShading());
            settings.setOptionBackFaceCulling(stored.isBackFaceRemoval());
            settings.setOptionShowAxes(stored.isAxesShow());
            settings.setOptionLineStyle(stored.isLineStyleEnabled());
            // Set rendering colors.
            int color = stored.getColorProfile().getColor(0);
            settings.setOptionBackgroundColor(Util.isRGB(color) ? new Color(color) : null);
            // Set section colors.
            color = stored.getColorProfile().getColor(3);
            settings.setOptionSectionEdgeColor(Util.isRGB(color) ? new Color(color) : null);
            color = stored.getColorProfile().getColor(4);
            settings.setOptionSectionFillHatchColor(Util.isRGB(color) ? new Color(color) : null);
            color = stored.getColorProfile().getColor(5);
            // Section fill color -1 leaves the fill color unset; the other colors rely on
            // Util.isRGB alone.
            settings.setOptionSectionFillColor((color != -1 && Util.isRGB(color)) ? new Color(color) : null);
            // Set default foreground color.
            color = stored.getColorProfile().getColor(1);
            settings.setOptionDefaultForegroundColor(Util.isRGB(color) ? new Color(color) : null);
            // Set PMI rendering style.
            settings.setPmiTextRenderingStyle(stored.getPmiRenderingStyle());
            vueBean.regenerate(true);
        }
    }

    /**
     * Apply the ECAD configuration to the specified VueBean.
     * @param vueBean VueBean to be configured.
     * @param stored ECAD preferences to be applied.
     */
    void applyEcadConfiguration(VueBean vueBean, EcadConfiguration stored)
    {
        if (vueBean.isEcadPage())
        {
            boolean refresh = false;
            Vue2DController controller = vueBean.getController().get2DController();
            Vue2DHighlight ecadHighlight = controller.getHighlight();
            Vue2DSelector ecadSelector = controller.getSelector();
            EcadConfiguration prefs = new EcadConfiguration();
            prefs.setProfile(vueBean.getProfile());
            // Apply change of selection highlight only if highlight color or mode has changed.
            int prevColor = prefs.getSelectionColor();
            int color = stored.getSelectionColor();
            int prevMode = prefs.getSelectionHighlight();
            int mode = stored.getSelectionHighlight();
            if (prevColor != color || prevMode != mode)
            {
                // Highlight mode 1 clears the explicit selection color.
                ecadHighlight.setColor((mode == 1) ? null
                        : new Color(color));
                refresh = true;
            }
            // Set dim level only if it has changed.
            double oldDimLevel = prefs.getUnselectedDimlevel();
            double dimLevel = stored.getUnselectedDimlevel();
            if (oldDimLevel != dimLevel)
            {
                ecadHighlight.setUnselectedDimLevel(dimLevel);
                refresh = true;
            }
            // Set highlight mode only if it has changed.
            int oldMode = prefs.getHighlightMode();
            mode = stored.getHighlightMode();
            if (oldMode != mode)
            {
                ecadHighlight.setMode(mode);
                refresh = true;
            }
            ecadSelector.setSnapRadius(stored.getSnapRadius());
            ecadSelector.setSnapLimit(stored.getSnapLimit());
            // If needed, refresh selection.
            if (refresh)
            {
                Vector highlighted = new Vector();
                for (Enumeration en = ecadHighlight.getHighlightedEntities(); en
                        .hasMoreElements();)
                {
                    highlighted.addElement(en.nextElement());
                }
                Vue2DEntity[] selection = new Vue2DEntity[highlighted.size()];
                highlighted.copyInto(selection);
                // When the previous selection mode was 0, the highlight is cleared before it is
                // re-applied with the new settings.
                if (prevMode == 0)
                {
                    ecadHighlight.set(null);
                }
                // The profile is merged only when something changed; the snap settings above are
                // applied in either case.
                vueBean.getProfile().add(stored.getProfile());
                ecadHighlight.set(selection);
            }
            vueBean.getClientArea().repaint(100);
        }
    }

    /**
     * Adds a collaboration event to the checkpoint of the current session.
     * @param evt The remote event to be tracked.
     */
    void recordRemoteEvent(RemoteEvent evt)
    {
        // With no session or no checkpoint the event is dropped silently.
        if (this.getSessionInfo() == null || this.getCheckPoint() == null)
        {
            // No session established, not an error.
            return;
        }
        this.getCheckPoint().addRemoteEvent(evt);
        if (evt instanceof RemoteViewEvent && evt.getEvent() == 7001)
        {
        }
    }

    /**
     * Markup events are not collected from the markup entities.
     * @return Always <b>null</b>.
     */
    public RemoteMarkupEvent[] getMarkupEvents()
    {
    	return (null);
    }

    /**
     * Creates a checkpoint holding the given configuration.
     * @param config The configuration object stored in the checkpoint.
     * @return New checkpoint holding the configuration options event.
     */
    private CheckPoint createConfigurationCheckPoint(Configuration config)
    {
        CheckPoint cp = new CheckPoint();
        // Code 7008 stores the serialized configuration, so joining clients can apply the host's
        // settings.
        cp.setOptionsRemoteEvent(this.getClbBeanID(), new RemoteViewEvent(
                7008, this.getUser().getID().getID(),
                this.getCurrentPage2(), Util.objectToBytes(config)));
        return (cp);
    }

    /**
     * Stores the given event for later retrieval.
     * @param evt Collaboration event to be stored.
     */
    void queueRemoteEvent(RemoteEvent evt)
    {
        if (evt == null)
        {
            return;
        }
        // Callers of queueRemoteEvent and drainLocalEvents may run on different threads, so the
        // queue is accessed only under its own monitor.
        synchronized (this.localEvents)
        {
            // A state event with code 13 discards everything queued so far and becomes the first
            // entry.
            if (evt instanceof RemoteStateEvent
                    && evt.getEvent() == 13)
            {
                // This state event resets all local events.
                this.clearLocalEvents();
            }
            else
            {
                // Remove local events made obsolete by current event.
                this.trackMarkupEvent(evt);
            }
            // Add current event to list.
            this.localEvents.addElement(evt);
        }
    }

    /**
     * Gets queued local collaboration events and optionally resets the queue.
     * @param resetList Whether to reset or not the list of local events.
     * @return An array of collaboration events previously queued.
     */
    private RemoteEvent[] drainLocalEvents(boolean resetList)
    {
        RemoteEvent[] evtArray;
        synchronized (this.localEvents)
        {
            // Get array with queued events.
            evtArray = new RemoteEvent[this.localEvents.size()];
            this.localEvents.copyInto(evtArray);
            if (resetList)
            {
                // Clear queued events array.
                this.clearLocalEvents();
            }
        }
        return (evtArray);
    }

    private void clearLocalEvents()
    {
        synchronized (this.localEvents)
        {
            this.localEvents.removeAllElements();
        }
    }

    /**
     * Removes local events made obsolete by current event.
     * @param evt The new event.
     */
    private void trackMarkupEvent(RemoteEvent evt)
    {
        if (evt instanceof RemoteMarkupEvent)
        {
            this.removeSupersededMarkupEvents((RemoteMarkupEvent) evt);
        }
    }

    /**
     * Removes local markup events superseded by the given one.
     * @param rme New markup event.
     */
    private void removeSupersededMarkupEvents(RemoteMarkupEvent rme)
    {
        switch (rme.getEvent())
        {
        // Event codes other than these four never remove earlier local events.
        case 3:
        case 5:
        case 19:
        case 22:
            // Remove previous events of the same source involving same entity,
            // or all of the source's events for event 19.
            for (int i = this.localEvents.size() - 1; i >= 0; i--)
            {
                if (this.localEvents.elementAt(i) instanceof RemoteMarkupEvent)
                {
                    RemoteMarkupEvent cmevt = (RemoteMarkupEvent) this.localEvents
                            .elementAt(i);
                    // A previous event is dropped when it comes from the same source and either
                    // has the same id, or the new event is code 19, which drops all of that
                    // source's markup events.
                    if (cmevt.getSourceID() == rme.getSourceID()
                            && (cmevt.getID() == rme.getID()
                            || rme.getEvent() == 19))
                    {
                        this.localEvents.removeElement(cmevt);
                    }
                }
            }
            break;
        }
    }

    /**
     * Applies the view extents recorded in the checkpoint for the current page.
     */
    private void syncViewToController()
    {
        try
        {
            if (!this.isInSession())
            {
                return;
            }
            RemoteEvent[] evtArray = this.getCheckPoint().getRemoteModelViewEvents(
                    this.getClbBeanID());
            // Apply the first view extents event of the current page.
            VueBean vueBean = this.getVueBean();
            int currentPage = vueBean.getPage();
            // Only the first code-7003 view event for the current page is applied; later ones for
            // that page are ignored.
            for (int i = 0; i < evtArray.length; i++)
            {
                if (evtArray[i] instanceof RemoteViewEvent
                        && evtArray[i].getEvent() == 7003)
                {
                    RemoteViewEvent evt = (RemoteViewEvent) evtArray[i];
                    if (evt.getPage() == currentPage)
                    {
                        ViewState viewSpec = (ViewState) evt.getParameter();
                        if (vueBean.is3dPage())
                        {
                            vueBean.getController().get3DController().setViewExtents(
                                    viewSpec.getViewExtents());
                        }
                        else
                        {
                            vueBean.setViewExtents(viewSpec.getViewExtents());
                        }
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are only logged at debug level, since this runs from a resize callback.
            Messages.debugMsg("Failed to synchronize collaboration bean. " + e);
        }
    }

    /**
     * Gets the current page of the associated VueBean.
     * @return The current page being held by the VueBean.
     */
    int getCurrentPage2()
    {
        return (this.vueBean.getPage());
    }

    /**
     * Gets the checkpoint page of this bean.
     * @return The checkpoint page corresponding to current bean.
     */
    int getCheckPointPage()
    {
        // -1 means no page is recorded for this bean in the checkpoint.
        int page = this.getCheckPoint().getCurrentPage(this.getClbBeanID());
        if (page == -1)
        {
            // No page recorded for this bean, so use the insertion page.
            page = this.vueBean.getFileInfo().getInsertion().page;
        }
        return (page);
    }

    /**
     * Tracks the given entity so its user transform and attributes can be reset 
     * when locking the view.
     * @param entity Entity to be tracked.
     */
    void trackEntity(VueEntity entity)
    {
        synchronized (this.entitiesToRestore)
        {
            // Each entity is tracked at most once.
            if (!this.entitiesToRestore.contains(entity))
            {
                this.entitiesToRestore.addElement(entity);
            }
        }
    }

    /**
     * Restores the transformation for all the tracked entities.
     */
    private void clearTrackedEntities()
    {
        synchronized (this.entitiesToRestore)
        {
            // For pages that are not 3D the tracked entities are discarded without being reset.
            if (this.getVueBean().is3dPage())
            {
                // Perform actual transformation reset.
                for (int i = 0; i < this.entitiesToRestore.size(); i++)
                {
                    VueEntity entity = (VueEntity) this.entitiesToRestore.elementAt(i);
                    // Unload current transform.
                    entity.getEntityTransform().setUserTransform(null);
                    // Reset user appearance attributes.
                    VueEntityAttributes attributes = entity.getEntityAttributes();
                    attributes.setUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY, null);
                    attributes.setUserAttribute(VueEntityAttributes.ATTRIB_COLOR, null);
                    attributes.setUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE, null);
                    attributes.setUserAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY,
                            null);
                    attributes.setUserAttribute(VueEntityAttributes.ATTRIB_SECTION, null);
                }
            }
            // Clear internal list.
            this.entitiesToRestore.removeAllElements();
        }
    }

    /**
     * Gets a new collaboration ID bean.
     * @return Return unique identifier for bean.
     */
    private ClbBeanID newBeanId()
    {
        if (this.getParentBean() != null)
        {
            return (this.getParentBean().newBeanId());
        }
        // Ids combine the user id with a counter shared by all beans in this JVM, so ids stay
        // unique across users and local beans. Example: user 7 creating its third bean gets (7,
        // 3).
        return (new ClbBeanID(this.getUser().getID().getID(),
                ++CollaborationBean.lastBeanCounter));
    }

    /**
     * Adds a new child bean. Sends a bean added event if controller.
     * @param child Child bean to be added.
     */
    private void addChildBean(CollaborationBean child)
    {
        if (this.childBeans == null)
        {
            this.childBeans = new Vector();
        }
        this.childBeans.addElement(child);
        // Only the controller announces the new child (code 1) to other clients.
        if (this.isController())
        {
            this.sendBeanInfoEvent(new ClbBeanInfo(child.getVueBean().getDocID(), child
                    .getClbBeanID(), this.getClbBeanID(), 1));
        }
    }

    /**
     * Removes a child bean when no longer in session or removed by user.
     * @param child Child bean to be removed.
     */
    private void removeChildBean(CollaborationBean child)
    {
        if (this.childBeans != null)
        {
            this.childBeans.removeElement(child);
        }
    }

    /**
     * Sends event indicating that a child bean was added or removed.
     * @param beanInfo Object containing ID and context information about child 
     *        bean.
     */
    private void sendBeanInfoEvent(ClbBeanInfo beanInfo)
    {
        RemoteEvent evt = new RemoteViewEvent(8000, this
                .getUser().getID().getID(), this.getCurrentPage2(), beanInfo);
        this.sendRemoteEvents(new RemoteEvent[] { evt });
    }

    /**
     * Gets all beans inside this collaboration bean.
     * @return Array with all children beans, <b>null</b> if there are none.
     */
    private CollaborationBean[] getChildBeans()
    {
        if (this.childBeans == null || this.childBeans.size() == 0)
        {
            return (null);
        }
        CollaborationBean[] beans = new CollaborationBean[this.childBeans.size()];
        this.childBeans.copyInto(beans);
        return (beans);
    }

    /**
     * Makes all child beans, and this bean if it is a child, leave the session.
     */
    private void leaveChildSessions()
    {
        CollaborationBean[] beans = this.getChildBeans();
        if (beans != null && beans.length > 0)
        {
            for (int i = 0; i < beans.length; i++)
            {
                beans[i].leaveChildSessions();
            }
        }
        if (this.getParentBean() != null)
        {
            // NOTE: the child is removed BEFORE firing the event.
            this.getParentBean().removeChildBean(this);
            // Re-enable view scroll bars.
            this.getVueBean().setScrollbarsEnabled(true);
            // Restore client state.
            this.restoreConfiguration();
            this.setNotifyingEnabled(false);
            this.entitiesToRestore.removeAllElements();
            this.removeChildHandler(this.getClbBeanID());
            this.getVueBean().setMarkupModeEnabled(false);
            // Cleared last; methods above still route through the parent.
            this.parentBean = null;
            // Fire event.
            this.fireEvent(7);
        }
    }

    /**
     * Joins the session of the parent bean.
     * @return The session info of the joined session.
     */
    private CollaborationSessionInfo joinExistingSession()
    {
        // Get already set session info object.
        CollaborationSessionInfo sessionInfo = this.getSessionInfo();
        // Set collaborative session ID in server.
        this.getVueBean().getServerControl().setClbSessionID(sessionInfo.getSessionID());

        // Check for different files.
        ClbBeanInfo beanInfo = this.getParentBean().getBeanInfo(this.clbBeanID);
        if (beanInfo != null)
        {
            DocID docId = beanInfo.getDocID();
            DocID vueBeanDocId = this.getVueBean().getDocID();
            // Open required file for session if different from current one.
            if (vueBeanDocId == null
                    || !vueBeanDocId.getRemoteName().equals(docId.getRemoteName()))
            {
                try
                {
                    // NOTE we add the file to the session info so it can be
                    // used in future file comparisons.
                    sessionInfo.addFile(docId);
                    this.setFileSetInProgress(true);
                    this.getVueBean().setFile(docId);
                }
                finally
                {
                    this.setFileSetInProgress(false);
                }
            }
        }
        // Enable markup support.
        this.getVueBean().setMarkupModeEnabled(true);
        // Create necessary markup layers in the markup.
        this.getMarkupBean2().setAuthorName(this.getUser().getName());
        this.createSessionMarkup(sessionInfo.getTitle(), sessionInfo.getUsers());
        // Prepare for notifying markup actions to server.
        this.saveMarkupEntityColor();
        this.clearMarkupEntityColor();

        /*
         * Process the checkpoint later on the UI thread.
         */
        final CheckPoint chkPoint = sessionInfo.getCheckPoint();
        GUIFactory.getUtilities().invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Update VueBean states lists.
                    CollaborationBean.this.updateSessionPageMaps();
                    if (chkPoint != null)
                    {
                        // Process checkpoint information (including markup events).
                        CollaborationBean.this.applyCheckPoint(chkPoint, false);
                        // Indicate polling task to apply checkpoint.
                        CollaborationBean.this.getPollingTask().applyCheckPoint(chkPoint);
                    }
                }
                catch (Exception e)
                {
                    Messages.debugMsg("Failed to process checkpoint", e);
                }
                // Clear redo/undo stack for markup operations.
                MarkupBean markupBean = CollaborationBean.this.getMarkupBean2();
                if (markupBean != null)
                {
                    markupBean.clearUndoStack();
                }
                // Enable collaboration listeners.
                CollaborationBean.this.setNotifyingEnabled(true);
                // Only the controller pushes its page state once the child has joined.
                if (CollaborationBean.this.isController())
                {
                    try
                    {
                        // Notify current page state to server.
                        CollaborationBean.this.sendRemoteEvents(CollaborationBean.this
                                .getNotificationListener().getCurrentStateEvents());
                    }
                    catch (Exception e)
                    {
                        Messages.error("Failed to notify current page state", e);
                    }
                }
            }
        });
        // Disable view scroll bars if not controller and view is locked.
        this.getVueBean().setScrollbarsEnabled((this.isController() || !this.isViewLocked()));
        this.fireEvent(6);
        return (sessionInfo);
    }

    /**
     * Saves the information about a collaboration bean.
     * @param id Collaboration bean id.
     * @param beanInfo Collaboration bean information.
     */
    void putBeanInfo(ClbBeanID id, ClbBeanInfo beanInfo)
    {
        if (this.childBeanInfos == null)
        {
            this.childBeanInfos = new Hashtable();
        }
        this.childBeanInfos.put(id, beanInfo);
    }

    /**
     * Gets the information about a collaboration bean based on the collaboration id.
     * @param id Collaboration bean id.
     * @return Collaboration bean information, or <b>null</b> if bean with given id was not found.
     */
    ClbBeanInfo getBeanInfo(ClbBeanID id)
    {
        // Returns null until any bean info has been stored.
        return (this.childBeanInfos == null)? null : (ClbBeanInfo) this.childBeanInfos.get(id);
    }

    /**
     * Removes the information about a collaboration bean.
     * @param id Collaboration bean id.
     * @return Removed collaboration bean information, or <b>null</b> if bean with given id was not found.
     */
    ClbBeanInfo removeBeanInfo(ClbBeanID id)
    {
        return (this.childBeanInfos == null)? null : (ClbBeanInfo) this.childBeanInfos.remove(id);
    }

    /**
     * Stores the current markup entity color so it can be restored after 
     * leaving collaboration.
     */
    private void saveMarkupEntityColor()
    {
        this.savedEntityColor = this.getVueBean().getMarkupBean().getMarkupEntitySpec()
                .getColor();
    }

    /**
     * Clears the markup entity color so color is defined by layer.
     */
    private void clearMarkupEntityColor()
    {
        // BYLAYER makes new entities take the color of their user's layer.
        this.getVueBean().getMarkupBean().getMarkupEntitySpec().setColor(
                AutoCadColor.BYLAYER);
    }

    /**
     * Restores the markup entity color.
     */
    private void restoreMarkupEntityColor()
    {
        // Restores only once per save; later calls do nothing until the color is saved again.
        if (this.savedEntityColor != null)
        {
            this.getVueBean().getMarkupBean().getMarkupEntitySpec().setColor(
                    this.savedEntityColor);
            this.savedEntityColor = null;
        }
    }
}
