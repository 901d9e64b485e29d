package com.melsanor.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An information container class used to encapsulate all data that is
 * relavent to a particular collaboration session.  Data elements contained
 * in this object include a collaboration session id (sessionID), the host
 * user, the file which the session collaborates upon (docID), and the
 * collaboration session name (sessionName).
 */
public class CollaborationSessionInfo
	implements Serializable
{
	static final long serialVersionUID = 1270831610309957758L;
	
	private final CollaborationSessionID     m_sessionID;
    private final String     m_title;
    private DocID      		 m_docID = null;
    private final Vector     m_userList;
    private boolean          m_bPrivateSession;
    private long m_startTime;
    private int   m_colorData[];
    private CheckPoint m_checkPoint;
    private int m_maxUsers = Integer.MAX_VALUE;
    private boolean[] m_colorByUsers = null;
    private final Vector m_fileList = new Vector ();

    private Pattern m_DMSArgsFilter = null;

    /**
     * Constructs a new <code>CollaborationSessionInfo</code> with the given
     * data.
     * 
     * @param       sessionID       the new session's id
     * @param       sessionName     a user defined name for the session
     * @param       docID         	the id of the document the session will collaborate upon
     * @param		host			the {@link User} for the initial host
     * @param		user 			the initial set of (@link User})s who are to participate in the session
     * @param       bPrivateSession whether the new session is private or not
     * @param		colorData		the annotation color data (an <code>int[]</code>) for this session
     */
    public CollaborationSessionInfo (final CollaborationSessionID sessionID, final String sessionName, final DocID docID, final User host, final User[] user, final boolean bPrivateSession, final Object colorData)
    {
    	super();
    	m_userList = new Vector ();
    	m_startTime = System.currentTimeMillis ();
        m_sessionID    = sessionID;
        m_title      = sessionName;
        m_docID        = docID;
        m_bPrivateSession = bPrivateSession;
        m_colorData = (int[]) colorData;
        // A null user array throws NullPointerException here. Duplicates are copied as given,
        // unlike addUser.
        for (int i = 0; i < user.length; i++)
            m_userList.addElement (user[i]);
        setHost (host);
        // The host must already be in the user list, because setHost only flags existing entries
        // and never adds one. If it is absent, no user is host and getHost returns null.
        addFile (docID);
    }
    
    /**
     * Copy constructor
     */
    public CollaborationSessionInfo (final CollaborationSessionInfo info)
    {
    	m_userList = new Vector ();
        m_startTime    = info.m_startTime;
        m_sessionID    = info.m_sessionID;
        m_title        = info.m_title;
        m_docID        = info.m_docID;
        for (int i = 0; i < info.m_userList.size (); i++)
            m_userList.addElement (info.m_userList.elementAt(i));
        m_bPrivateSession = info.m_bPrivateSession;
        // The colour arrays are shared with the source, not copied, so writes to them show through
        // both objects.
        m_colorData = info.m_colorData;
        // This throws if the source has no check point set, unless the CheckPoint copy constructor
        // accepts null.
        m_checkPoint = new CheckPoint (info.m_checkPoint);
        // Host is recomputed from the copied users, which are the same User objects as the
        // source's. The call resets their flags, and the change is seen by both sessions.
        setHost(info.getHost());
        m_maxUsers = info.m_maxUsers;
        m_colorByUsers = info.m_colorByUsers;
        for (int i = 0; i < info.m_fileList.size(); i++) {
           m_fileList.addElement (info.m_fileList.elementAt(i));

        }
    }

    /**
     * Returns the id of this session.
     */
    public CollaborationSessionID getSessionID()
    {
        return m_sessionID;
    }
    
    /**
     * Returns the start time of this session.
     */
    public long getStartTime()
    {
        return m_startTime;
    }
    
    /**
     * Returns the session title.
     */
    public String getTitle ()
    {
        return m_title;
    }

    /**
     * Returns the document id of the file the session is collaborating upon.
     */
    public DocID getDocID()
    {
        return m_docID;
    }

    /**
     * set the document id where session is collaborating upon.
     */
    public void setDocID (final DocID docID)
    {
        // The filter is reapplied on every new id, so a stored DocID may differ from the one
        // passed in.
        m_docID        = docID;
        applyDMSArgsFilter();
    }

    /**
     * Returns the current host user.
     */
    public User getHost ()
    {
    	User host = null;
    	
    	User[] users = getUsers();
    	for (int i=0;i<users.length;++i)
    	{
    		User user = users[i];
    		// Returns the first flagged user in list order. If several are flagged, later ones are
    		// ignored.
    		if (user.isHost())
    		{
    			host = user;
    			break;
    		}
    	}
    	
        return host;
    }

    /**
     * sets the current host user based on user id passed.
     */
    public void setHost (final User newHost)
    {
        try {
        	// update host
            final UserID newHostID = newHost.getID ();
            final User[] users = getUsers();

            for (int i = 0; i < users.length; i++)
            {
                final User user = users [i];
                // Marking works by UserID, so exactly the users whose id matches become host and
                // all others are cleared. If none match, the session ends with no host.
                if (user.getID ().equals (newHostID))
                    user.setHost (true);
                else
                    user.setHost (false);
            }
        } catch (Exception ex) {
        	ex.printStackTrace ();
        }
    }
    
    /**
     * Returns the current presenter
     */
    public User getController()
    {
    	User controller = null;
    	
    	User[] users = getUsers();
    	for (int i=0;i<users.length;++i)
    	{
    		User user = users[i];
    		if (user.isController())
    		{
    			controller = user;
    			break;
    		}
    	}
    	
    	return controller;
    }

    /**
     * sets the current controller
     */
    public void setController (final User newController)
    {
    	final UserID newControllerID = newController.getID ();
    	
    	User[] users = getUsers();
        for (int i = 0; i < users.length; i++)
        {
            final User user = users [i];
            // This checks for a null id, which setHost does not. A null newController throws
            // before any flag changes.
            if (user.getID () != null && user.getID ().equals (newControllerID))
                user.setController (true);
            else
                user.setController (false);
        }
    }

    /**
     * Returns a user with the given id.
     * 
     * @param	id	the id of user we are looking for
     * 
     * @return the user for this id, or <code>null</code> if not found
     */
    public User getUser (final UserID id)
    {
    	if (id == null)
    	{
    		throw new IllegalArgumentException ("Cannot get user from null user id");
    	}
    	
    	User found = null;
    	
    	Enumeration e = m_userList.elements();
    	while (e.hasMoreElements())
    	{
    		User user = (User)e.nextElement();
    		if (id.equals(user.getID()))
    		{
    			found = user;
    			break;
    		}
    	}
    	
    	return found;
    }
    
    /**
     * Returns the users in this collaboration session.
     */
    public User[] getUsers()
    {
    	// The returned array is a snapshot. Reordering it does not change the session, but the
    	// User objects are shared, so flag changes made through them do.
    	User[] users = new User [m_userList.size ()];
    	
    	for (int i=0;i<m_userList.size();++i)
    	{
    		users[i] = (User)m_userList.elementAt(i);
    	}
    	
    	return users;
    }

    /**
     * Adds a user (a {@link User} only if not already present) into the session
     * and sets its logged on state.
     * 
     * @param	user	the user to be added
     */
    public void addUser (final User user, final boolean loggedOn)
    {
        // Presence is judged by User.equals, and the logged-on state is set on the argument and
        // on the stored instance when an equal entry already exists.
        if (! m_userList.contains (user) )
            m_userList.addElement (user);
        
        user.setLoggedOn(loggedOn);
        logUser (user, loggedOn);
    }
    
    /**
     * Updates the logged on state of a specified user in the session.
     * 
     * @param	user		identifies the user whose logged on state is to be updated
     * @param	loggedOn	the updated logged on state
     */
    public void logUser (final User user, final boolean loggedOn)
    {
    	// The lookup uses User.equals, and the stored instance is updated rather than the
    	// argument. An unknown user is ignored.
    	int index = m_userList.indexOf (user);
    	if (index != -1)
    	{
    		((User)m_userList.elementAt(index)).setLoggedOn(loggedOn);
    	}
    }
    
    /**
     * Removes a user from the session.
     * 
     * @param	user	identifies the {@link User} to be removed
     */
    public void removeUser (final User user)
    {
    	m_userList.removeElement(user);
    }

    /**
     * Removes a user from the session.
     * 
     * @param	userID	the id of the user that is to be removed
     */
    public void removeUser (final UserID userID)
    {
    	int i=0;
    	// Only the first user with a matching id is removed. A null userID throws
    	// NullPointerException.
    	while (i < m_userList.size())
    	{
    		User user = (User)m_userList.elementAt(i);
    		if (userID.equals(user.getID()))
    		{
    			break;
    		}
    		i++;
    	}
    	
    	if (i < m_userList.size())
    	{
    		m_userList.removeElementAt(i);
    	}
    }
    
    /**
     * Returns the collaboration session check point.
     */
    public CheckPoint getCheckPoint()
    {
        return m_checkPoint;
    }
    
    /**
     * set the collaboration session check point.
     */
    public void setCheckPoint(final CheckPoint checkPoint)
    {
        m_checkPoint = checkPoint;
    }

    /**
     * Returns whether this collaboration session is private.
     */
    public boolean isPrivate ()
    {
    	return m_bPrivateSession;
    }

    /**
     * Retrieve the list of annotation colors color (if any set) fo this session.
     */
    public int[] getColorData ()
    {
    	return m_colorData;
    }
    
    /**
     * set the maximum user limit for this session.
     */
    public void setMaxUsers(int maxUsers)
    {
       m_maxUsers = maxUsers;
    }
    
    /**
     * Returns the maximum user limit for this session.
     */
    public int getMaxUsers()
    {
       return m_maxUsers;
    }
    
    /**
     * set the colored by users list,
     */
    public void setColorByUsers(boolean[] colorByUsers)
    {
       m_colorByUsers = colorByUsers;
    }
    
    /**
     * get the colored by users list.
     */
    public boolean[] getColorByUsers()
    {
       return m_colorByUsers;
    }
    
    /**
     * Returns true if the specified documentid already loaded in the session.
     * 
     * @param	docID		a docID to check loaded flag.
     * 
     */
    public boolean isFileLoaded (final DocID docID)
    {
       if (docID == null)
          throw new IllegalArgumentException ("Null DocID");
       
       final String remoteName = docID.getRemoteName ();
       DocID tmpDocId;
       for (int i=0; i < this.m_fileList.size (); i++) {
          tmpDocId = (DocID) this.m_fileList.elementAt (i);
          // Files are matched only by remote name, so two DocIDs with the same remote name count
          // as one file. A null remote name on the argument throws here.
          if (!remoteName.equals (tmpDocId.getRemoteName ()))
             continue;
          return true;
       }
       
       return false;
    }

    /**
     * Returns the files loaded in this session.
     */
    public DocID[] getFiles()
    {
       DocID[] files = new DocID [m_fileList.size ()];
       for (int i=0;i<m_fileList.size();++i)
       {
          files[i] = (DocID)m_fileList.elementAt(i);
       }

       return files;
    }
    
    /**
     * Adds a file to the session.
     * 
     * @param	docID	the docID of the file to be added
     */
    public void addFile (final DocID docID)
    {
       // Duplicates by remote name are not added, and a null docID throws in isFileLoaded.
       if (!isFileLoaded (docID))
          m_fileList.addElement(docID);
    }

    /**
     * Removes a file from the session.
     * 
     * @param	docID	the docID of the file to be removed
     */
    public void removeFile (final DocID docID)
    {
      // Removal uses DocID.equals, not remote name, so it may fail to remove an entry that addFile
      // treated as the same file.
      m_fileList.removeElement(docID);
    }

    /**
     * equals()
     */
    public boolean equals (final Object object)
    {
       final CollaborationSessionID id = getSessionID ();
       // Equality and hashCode depend only on the session id. Two infos with null ids are never
       // equal, even to themselves.
       if ((id != null) && (object instanceof CollaborationSessionInfo))
          return id.equals (((CollaborationSessionInfo) object).getSessionID ());
       else
          return false;
    }
    
    /**
     * hashCode()
     */
    public int hashCode ()
    {
       final CollaborationSessionID id = getSessionID ();
       return (id != null) ? id.hashCode () : 0;
    }

    /**
     * Returns the string representation of this session.
     */
    public String toString()
    {
       String str = "CollaborationSessionInfo id=" + m_sessionID + " doc=" + m_docID + " private=" + isPrivate() + 
       " title=" + m_title + " host=" + getHost() + " controller=" + getController() + " users=";
       for (int i=0;i<m_userList.size();++i)
       {
          str += m_userList.elementAt(i) + " ";
       }
       return str;
    }
    
    /**
     * set the dms argument filter and applies it to the current document id.
     */
    public void setDMSArgsFilter (final Pattern DMSArgsFilter)
    {
    	m_DMSArgsFilter = DMSArgsFilter;
    	
    	applyDMSArgsFilter ();
    }
    
    /**
     * Applies the DMS args filter: DMS arguments whose names match the filter
     * are removed from a copy of the current document id.
     */
    private void applyDMSArgsFilter ()
    {
      	// With no filter or no document id nothing is changed; setting the filter later still
      	// applies it, because setDMSArgsFilter calls this too.
      	if (m_DMSArgsFilter != null && m_docID != null)
      	{
        	DMSInfo dmsInfo = m_docID.getDMSInfo();
        	if (dmsInfo != null)
        	{
        		Property[] inputArgs = dmsInfo.getDMSArguments();
        		// A null or empty argument list leaves m_docID untouched, so the reference stays
        		// the same object.
        		if (inputArgs != null && inputArgs.length > 0)
        		{
        			ArrayList list = new ArrayList();
        			Property prop = null;
        			Matcher matcher = null;
        			for (int i=0; i < inputArgs.length; i++)
        			{
        				prop = inputArgs[i];
        				matcher = m_DMSArgsFilter.matcher (prop.getName ());
        				// Uses matches(), so the pattern must match the whole argument name to
        				// drop it. A pattern "dms_.*" drops "dms_token" but keeps "x_dms_token".
        				if (!matcher.matches())
        				{
        					list.add (prop);
        				}
        			}
        			// The filter never edits the shared DocID in place: it builds a new DocID and
        			// DMSInfo and swaps the reference, so other holders of the old id keep its
        			// full argument list.
        			DocID newDocID = new DocID (m_docID);
        			DMSInfo newDMSInfo = new DMSInfo (dmsInfo.getUrl (), dmsInfo.getName (), (Property[])list.toArray (new Property[list.size ()]), dmsInfo.getSeedUrl ());
        			newDocID.setDMSInfo (newDMSInfo);
        			m_docID = newDocID;
        		}
        	}
      	}
    }
}
