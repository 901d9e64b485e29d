package com.melsanor.jvueserver.collaboration;

import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>CollaboartionSession object.
 * <br>• Contains SessionInfo and current state.
 * <br>• Each event sent within the session gets recorded here.
 * <br>• This is essential to produce a checkpoint upon user request.
 */
public final class CollaborationSession
    {
    /**
     * Main Directory for backup.
     */
    public static final String BACKUP_MAIN_DIRECTORY = ".backup";

    /**
     * file prefix for checkpoints
     */
    public static final String CHECKPOINT_FILE_PREFIX = "session";

    /**
     * Users are stored here.
     */
    private final List users = new ArrayList();

    /**
     * Session information.
     */
    private CollaborationSessionInfo sessionInfo = null;

    /**
     * The password of this session.
     */
    private byte[] password = null;

    /**
     * flag to tell if a session is closed.
     */
    private boolean closed = false;

    /**
     * Logger.
     */
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration");


    /**
     * Constructs a CollaborationSession.
     *
     * @param sessionInfo a session info
     * @param password    a password
     * @param testFilter  test filter
     */
    public CollaborationSession(CollaborationSessionInfo sessionInfo, byte[] password, String testFilter)
        {
        // initialize data
        this.sessionInfo = new CollaborationSessionInfo(sessionInfo);

        // A non-null filter is compiled case-insensitively; an invalid pattern throws from the
        // constructor.
        if (testFilter != null)
            {
            this.sessionInfo.setDMSArgsFilter(Pattern.compile(testFilter, Pattern.CASE_INSENSITIVE));
            }

        // A null password is stored as an empty array, so no password and an empty one compare
        // equal.
        if (password == null)
            {
            password = new byte[0];
            }
        this.password = password;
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
     * @return the BackupDirectory.
     */
    private String getBackupDirectory()
        {
        return "";
        }

    /**
     * @return CheckPoint object
     */
    public CheckPoint getCheckPoint()
        {
        return this.sessionInfo.getCheckPoint();
        }

    /**
     * Produce a checkpoint for a given user.
     *
     * @param userID user ID for which the checkpoint is produced.
     * @return a checkpoint for this user.
     */
    public CheckPoint getCheckPoint(UserID userID)
        {
        CheckPoint cp = getCheckPoint();
        RemoteEvent[] events = cp.getSessionRemoteEvents();

        // filter out the private events for this user.
        List list = new ArrayList();
        for (int i = 0; i < events.length; i++)
            {
            // Public events go to everyone; private ones are kept only when this user is among the
            // destination IDs.
            if (!events[i].isPublicEvent())
                {
                long[] destIDs = events[i].getDestinationIDs();
                for (int j = 0; j < destIDs.length; j++)
                    {
                    if (userID.getID() == destIDs[j])
                        {
                        list.add(events[i]);
                        break;
                        }
                    }

                }
            else
                {
                list.add(events[i]);
                }
            }

        // The filtered events go into a copy, so the session's own checkpoint keeps every event.
        CheckPoint newCheckPoint = new CheckPoint(cp);
        newCheckPoint.setRemoteSessionEvents((RemoteEvent[]) list.toArray(new RemoteEvent[0]));

        return newCheckPoint;
        }

    /**
     * @return CollaborationSessionInfo object
     */
    public CollaborationSessionInfo getSessionInfo()
        {
        return this.sessionInfo;
        }

    /**
     * @return the ColorData. An array of color to be used for this session.
     */
    private int[] getColorData()
        {
        return this.sessionInfo.getColorData();
        }

    /**
     * Returns true if the session is private, false otherwise
     *
     * @return boolean value is private or not
     */
    public boolean isPrivate()
        {
        return this.sessionInfo.isPrivate();
        }

    /**
     * Compares two passwords
     *
     * @param password a new password
     * @return true if compared password matches the stored password or
     *         false otherwise
     */
    public boolean comparePassword(byte[] password)
        {
        if (password == null)
            {
            password = new byte[0];
            }
        return Arrays.equals(password, this.password);
        }

    /**
     * Close a session
     */
    public void close()
        {
        this.closed = true;
        }

    /**
     * @return true if the session is closed. false otherwise.
     */
    public boolean isClosed()
        {
        return this.closed;
        }

    /**
     * Adds a user to collaboration session
     *
     * @param user a user taged to add
     */
    public void addUser(User user)
        {
        addUser(user, true);
        }
    
    public void addUser(User user, boolean loggedOn)
        {
        // First we check if an invited user matches
        User invitedUser = this.sessionInfo.getUser(user.getID());
        // Existing user data with a color is kept; a color is assigned only when the user has no
        // data or the invited entry has color -1.
        PAN_LAYER vueUserData = (PAN_LAYER) user.getUserData();

        // 1. If the user is not already here (invited user), we check if we have the color
        // information or not. If not, we need to get a color.
        // 2. If the invited user has no color yet, we assign one.
        if (invitedUser == null)
            {
            // User is not part of the invited users nor the existing users,
            // we need to assign a color.

            int color = -1;

            if (vueUserData == null)
                {
                color = this.getNextAvailableColor();
                // User did not have any data associated. Create default data.
                user.setUserData(
                    new PAN_LAYER(
                        user.getID().getID(),
                        user.getDisplayName(),
                        color,
                        (byte) 1,
                        false));
                }
            }
        else
            {
            PAN_LAYER vueinvitedUserData = (PAN_LAYER) invitedUser.getUserData();
            // if the invited user exist in the system, we may need to add a color.
            if (vueinvitedUserData.getColor() == -1)
                {
                // color was not set yet.
                int color = -1;
                if (vueUserData == null)
                    {
                    color = this.getNextAvailableColor();

                    // User did not have any data associated. Create default data.
                    user.setUserData(
                        new PAN_LAYER(
                            user.getID().getID(),
                            user.getDisplayName(),
                            color,
                            (byte) 1,
                            false));
                    }
                else
                    {
                    color = vueUserData.getColor();
                    // if user does not have a color yet:
                    if (color == -1)
                        {
                        color = this.getNextAvailableColor();

                        // The user's data has no color yet, so it gets default data carrying the
                        // same new color as the invited entry.
                        if (vueUserData.getColor() == -1)
                            {
                            // User data had no color. Create default data.
                            user.setUserData(
                                new PAN_LAYER(
                                    user.getID().getID(),
                                    user.getDisplayName(),
                                    color,
                                    (byte) 1,
                                    false));
                            }
                        }
                    }
                // Set the color in the copied user data
                vueinvitedUserData = new PAN_LAYER(
                    invitedUser.getID().getID(),
                    invitedUser.getDisplayName(),
                    color,
                    (byte) 1,
                    false);
                // Set user data.
                invitedUser.setUserData(vueinvitedUserData);
                }
            }

        // A copy is stored, so later changes to the caller's User object do not reach the session
        // list.
        User userToSet = new User(user);

        getLogger().debug("User Log On : " + userToSet.getDisplayName() + " on session id " + this.getSessionID());

        boolean foundUser = false;
        // An entry with loggedOn false is added to the session info only, not to the list of
        // active users.
        if (loggedOn)
            {
            synchronized (this.users)
                {
                if (!this.users.contains(userToSet))
                    {
                    this.users.add(userToSet);
                    }
                }
            }


        User[] usersCopy = this.sessionInfo.getUsers();

        for (int i = 0; i < usersCopy.length; i++)
            {
            if (usersCopy[i].equals(userToSet))
                {
                usersCopy[i].setLoggedOn(loggedOn);
                foundUser = true;
                break;
                }
            }

        if (!foundUser)
            {
            userToSet.setLoggedOn(loggedOn);
            this.sessionInfo.addUser(userToSet, loggedOn);
            }
        }

    /**
     * Gets the next available color for the user.
     *
     * @return a color
     */
    private int getNextAvailableColor()
        {
        // Counts how many session users hold each palette color and returns the first least used
        // one; e.g. counts [2,1,1] give index 1. Colors not in the palette are ignored.
        int[] colorData = this.getColorData();
        User[] users = this.sessionInfo.getUsers();

        int[] colorMap = new int[colorData.length];
        for (int i = 0; i < users.length; i++)
            {
            PAN_LAYER vueUser = (PAN_LAYER) users[i].getUserData();

            // Get the user color and compare to colorData
            int color = vueUser.getColor();
            for (int j = 0; j < colorData.length; j++)
                {
                if (color == colorData[j])
                    {
                    // We have found a used color.
                    colorMap[j] = colorMap[j] + 1;
                    break;
                    }
                }
            }

        // Now colorMap has the distribution of the colors.
        // Find the smallest value.
        int min = Integer.MAX_VALUE;
        int pos = 0;
        for (int i = 0; i < colorMap.length; i++)
            {
            if (min > colorMap[i])
                {
                min = colorMap[i];
                pos = i;
                }
            }

        // Return the first least used color.
        return colorData[pos];
        }

    /**
     * Removes a user from collaboration session
     *
     * @param user a user tagged to remove
     */
    public void removeUser(User user)
        {
        getLogger().debug("User Log Off : " + user.getDisplayName() + " on session id " + this.getSessionID());
        synchronized (this.users)
            {
            for (Iterator it = this.users.iterator(); it.hasNext();)
                {
                User current = (User) it.next();
                if (current.equals(user))
                    {
                    it.remove();
                    // Logging off only marks the user in the session info, so invited users stay
                    // known to the session.
                    this.sessionInfo.logUser(user, false);
                    }
                }
            }
        }

    /**
     * Gets an array of collaboration session users
     *
     * @return an array of users
     */
    public User[] getUsers()
        {
        synchronized (this.users)
            {
            User usersInt[] = new User[this.users.size()];
            return (User[]) this.users.toArray(usersInt);
            }
        }

    /**
     * @return the number of users in the session.
     */
    public int getUserCount()
        {
        // Read without the lock on users, so the count may be stale during concurrent changes.
        return this.users.size();
        }

    /**
     * Returns true if the user is already in the session
     *
     * @param userID user ID
     * @return true if a user has already been invited
     */
    public boolean hasUser(UserID userID)
        {
        synchronized (this.users)
            {
            Iterator it = this.users.iterator();
            while (it.hasNext())
                {
                User current = (User) it.next();
                if (userID.equals(current.getID()))
                    {
                    return true;
                    }
                }

            }
        return false;
        }

    /**
     * Returns true if the user has previously been invited to the session
     *
     * @param userID user ID
     * @return true if the user has been invited to this session.
     */
    public boolean isUserInvited(UserID userID)
        {
        User[] invited = sessionInfo.getUsers();
        if (invited != null)
            {
            for (int i = 0; i < invited.length; i++)
                {
                if (invited[i].getID().equals(userID))
                    {
                    return true;
                    }
                }
            }

        return false;
        }

    /**
     * Records an event
     *
     * @param event remote event
     * In case of errors with the event, the recording does not fail, we just log the error
     */
    public void recordEvent(RemoteEvent event)
        {
        try
            {
            this.sessionInfo.getCheckPoint().addRemoteEvent(event);
            }
        catch (Exception ex)
            {
            getLogger().error("Error while recording event " + event + " on session " + this, ex);
            // Continue and ignore error
            }
        }

    /**
     * Retrives recorded events
     *
     * @return an array of remote events
     */
    public RemoteEvent[] getRecordedEvents()
        {
        return this.sessionInfo.getCheckPoint().getEvents();
        }

    /**
     * Gets session ID
     *
     * @return Session ID
     */
    public CollaborationSessionID getSessionID()
        {
        return this.sessionInfo.getSessionID();
        }


    /**
     * Gets a session's host user
     *
     * @return user ID
     */
    public UserID getHost()
        {
        return this.getSessionInfo().getHost().getID();
        }

    /**
     * Sets a session's host user
     *
     * @param hostID user id for the host
     */
    public void setHost(UserID hostID)
        {
        // Find the user in the session.
        User[] users = this.getUsers();
        User foundUser = null;
        // The host must be an active user; an unknown ID leaves the host unchanged.
        for (int i = 0; i < users.length; i++)
            {
            if (users[i].getID().equals(hostID))
                {
                foundUser = users[i];
                break;
                }
            }

        if (foundUser != null)
            {
            this.getSessionInfo().setHost(foundUser);
            }
        }

    /**
     * Get the controller
     *
     * @return UserID
     */
    public UserID getController()
        {
        return this.getSessionInfo().getController().getID();
        }

    /**
     * Set the controller
     *
     * @param controllerID controller ID
     */
    public void setController(UserID controllerID)
        {
        // Find the user in the session.
        User[] users = this.getSessionInfo().getUsers();

        // Exactly one matching user gets control and all others lose it; an unknown ID clears
        // control for everyone.
        for (int i = 0; i < users.length; i++)
            {
            User user = users[i];
            if (user.getID().equals(controllerID))
                {
                user.setController(true);
                }
            else
                {
                user.setController(false);
                }
            }
        }

    /**
     * reset all references that are owned by this session.
     */
    public void destroy()
        {

        }

    /**
     * @return hashcode
     */
    @Override
    public int hashCode()
        {
        // Equality and hash code both follow the session info, keeping the two consistent.
        return this.getSessionInfo().hashCode();
        }

    /**
     * Equals function.
     *
     * @param obj Object to compare to.
     * @return true if objects are equal.
     */
    @Override
    public boolean equals(Object obj)
        {
        if (!(obj instanceof CollaborationSession))
            {
            return false;
            }
        CollaborationSession cs = (CollaborationSession) obj;
        return this.getSessionInfo().equals(cs.getSessionInfo());
        }

    /**
     * To string.
     *
     * @return String.
     */
    @Override
    public String toString()
        {
        return "Collaboration Session id=" + this.sessionInfo + " with " + this.users.size() + " participants";
        }
    }
