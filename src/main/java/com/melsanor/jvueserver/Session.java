/*
 * Holds one logged-in user's state: identity, client details, access and login times, licence
 * state, open and pending document IDs, a queue of meta documents and a current meta task.
 * setSessionID has to run before any profile work, because it builds the UserProfile from the
 * user's ini, the all-users ini and a per-session temp file; updateProfile, save and
 * generateTempProfile all dereference that profile. Profile file creation and saving are
 * serialised across all sessions through a static, path-keyed lock map. Access time has its own
 * lock so touch and isTimedOut can run from different threads, and transient fields are rebuilt on
 * deserialisation.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.DocID;
import com.melsanor.core.SessionID;
import com.melsanor.core.TaskResults;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.metafile.MetaTask;
import com.melsanor.jvueserver.util.DocInfo;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.SessionInfo;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.TimeBuilder;
import com.melsanor.jvueserver.util.UserProfile;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/* package */ class Session implements Serializable {
    /**
     * State codes kept in m_state; the constructor starts every session as STATE_VALID.
     */
    public static final int STATE_DEMO = 0;
    public static final int STATE_OVERLOADED = 1;
    public static final int STATE_VALID = 2;
    
    public static final String STATE_DEMO_STRING = "DEMO";
    public static final String STATE_OVERLOADED_STRING = "OVERLOADED";
    public static final String STATE_VALID_STRING = "VALID";
    public static final String STATE_EVALUATION_STRING = "EVALUATION";
    
    static final long serialVersionUID = 8271576933032836918L;

    /**
     * Parts of generated profile file names, e.g. session 42 for user bob gives 42_bob.tmp.
     */
    private static final String SEPARATOR = "_";
    private static final String INI_EXTENSION = ".ini";
    private static final String TEMP_EXTENSION = ".tmp";
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.session");

    private String m_username;
    private String m_osUserName;
    private String m_clientHostName;
    private Hashtable m_clientProps;
    private UserProfile m_profile = null;
    private long m_access;
    private long m_logtime;
    private long m_licExpiration;
    private SessionID m_sid;
    private int m_state;
    /**
     * Transient, so readObject replaces it with an empty Vector; open document IDs do not survive
     * serialisation, while m_numPendingDocuments does.
     */
    private transient Vector documents = new Vector();
    private int m_numPendingDocuments = 0;
    /**
     * Guards only m_access; it is transient and recreated in readObject.
     */
    private transient Object accessLock = new Object();
    /**
     * Static, so it is shared by all sessions: it maps a file path to TRUE while some thread holds
     * that path, see lockFile.
     */
    private static final Map fileLocks = new HashMap();
    private Map m_cachedData = new HashMap();
    private MetaTask m_metaTask = null;

    /**
     * FIFO queue of meta documents, added at the end and taken from index 0; every access
     * synchronizes on the list itself.
     */
    private final List m_metaDocs = new ArrayList();

    public Session(String username, String osusername, String clienthostname, long licExp, long logtime) {
        // Only the user name is checked; the OS user name and host name may be null.
        if (username == null) {
            throw new IllegalArgumentException("User name and license are required. name = " + username);
        }
        
        m_username = username;
        m_osUserName = osusername;
        m_clientHostName = clienthostname;
        m_logtime = logtime;
        // Access time starts at creation, so with a positive timeout a new session is not timed
        // out right away.
        m_access = System.currentTimeMillis();    
        m_licExpiration = licExp;
        m_state = STATE_VALID;
        getLogger().debug("Session  " + this + ", state is " + getStateString());
    }

    /**
     * Clears identity and open documents but not the pending count, profile or meta queue, so
     * getDocumentCount afterwards reports only pending documents.
     */
    public void destroy() {
        m_logtime = 0L;
        m_username = null;
        m_osUserName = null;
        documents.clear();
    }

    static JVueLogger getLogger() {
        return logger;
    }

    protected void setUserName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("User name can not be null");
        }
        m_username = name;
    }

    /**
     * Example: with timeout 60000 and the last access 70000 ms ago, the session is timed out.
     * Documents still pending always keep a session alive.
     */
    public boolean isTimedOut(long timeout) {
        long now = System.currentTimeMillis();
        long last = getAccessTime();
        boolean isTimedOut = true;
        // A timeout of zero or less leaves isTimedOut true, so such a session stays only while
        // documents are pending.
        if (timeout > 0L) {
            isTimedOut = (now - last) > timeout;
        }
        // a session with pending documents never times out
        if (!isTimedOut || getNumPendingDocuments()!=0) return false;
        return true;
    }

    /**
     * The pending count adds to getDocumentCount and keeps the session from timing out while it is
     * non-zero.
     */
    public void incPendingDocuments() {
        m_numPendingDocuments++;
    }
    public void decPendingDocuments() {
        m_numPendingDocuments--;
    }
    public int getNumPendingDocuments() {
        return m_numPendingDocuments;
    }

    /**
     * The ID is stored first because profile setup uses m_sid in the temp file name.
     */
    public void setSessionID(SessionID sid, JVueSettings settings) throws VueRemoteException {
        m_sid = sid;
        setProfile(settings);
    }

    /**
     * Throws NullPointerException if no ID has been set, while getSessionID returns null in that
     * case.
     */
    public long getSid() {
        return m_sid.getSessionID();
    }

    public SessionID getSessionID() {
        // Returns a new SessionID built from the stored number, so callers do not share the stored
        // instance.
        return (m_sid == null) ? null : new SessionID(m_sid.getSessionID());
    }

    public String getUserName() {
        return m_username;
    }

    public String getOSUserName() {
        return m_osUserName;
    }

    public void setClientProperties(Hashtable clientprops) {
        m_clientProps = clientprops;
    }

    public Hashtable getClientProperties() {
        return m_clientProps;
    }

    public long getAccessTime() {
        // Read under the same lock that touch writes with, so readers see the latest value
        // written.
        synchronized (getAccessLock()) {
            return m_access;
        }
    }

    public long getLogTime() {
        return m_logtime;
    }

    public UserProfile getProfile() {
        return m_profile;
    }
    
    /**
     * Entries are updated in memory first; a failed save is only logged, so memory and disk can
     * differ afterwards.
     */
    public void updateProfile(WIN_INIENTRY[] entries) throws VueRemoteException {
    	m_profile.update(entries);
        try {
            m_profile.saveSessionProfile();
        }
        catch (IOException e) {
            getLogger().error("Failed to save user profile", e);
        }
    }

    /**
     * Counts both listed and pending documents, e.g. 3 open plus 2 pending gives 5.
     */
    public int getDocumentCount() {
        return documents.size() + getNumPendingDocuments();
    }

    public DocID[] getDocumentList() {
        // Returns null, not an empty array, when no documents are open; the copy is taken while
        // holding the Vector's lock.
        DocID[] rc = null;
        Vector dv = documents;
        synchronized (dv) {
            if (dv.size() > 0) {
                rc = new DocID[dv.size()];
                dv.copyInto(rc);
            }
        }        
        return rc;
    }

    public void addDocument(DocID id) {
    	// Null IDs are ignored without error.
    	if(id != null)
    		documents.addElement(id);
    }
    
    public boolean hasDocument(DocID id) {
    	return documents.contains(id);
    }

    public boolean removeDocument(DocID id) {
        return documents.removeElement(id);
    }
    
    /**
     * Builds the profile in layers: the user's own ini (created from the default ini on first
     * use), then the all-users ini, then writes the merged result to a per-session temp file and
     * records both files on the profile.
     */
    private void setProfile(JVueSettings settings) throws VueRemoteException {
        m_profile = new UserProfile();  
        File myDir = new File(settings.getUserDir());
        // The user name is made file-safe, e.g. dom\bob becomes dom_bob.ini in the user directory.
        File userProfile = new File(myDir, replaceSpecialChars(m_username) + INI_EXTENSION);       
        String allUserIni = settings.getAllUsersIni();       
        File allUsersFile = new File(settings.getConfigDir(), allUserIni);
        // With an invalid all-users path the method stops here, leaving m_profile as a new
        // UserProfile with no files set and no RunTime values.
        if(!FileUtil.isValidFileInFolder(settings.getConfigDir(), allUserIni)){
        	getLogger().error("Error while  invoking setProfile with AllUsersIni" + allUserIni);
        	return;
        }
        
        //create user profile if not yet created based on defaultProfileIni
        lockFile(userProfile.getPath());
        try {
            if (!userProfile.exists()) {
            	userProfile.createNewFile();// Create an empty file before the profile gets written
            	String defaultProfileIni = settings.getDefaultIni();
            	File defaultProfileFile = new File(settings.getConfigDir(), defaultProfileIni);
            	if(!FileUtil.isValidFileInFolder(settings.getConfigDir(), defaultProfileIni)){
            		getLogger().error("Error while  invoking setProfile with defaultProfileIni"+defaultProfileIni);
            		// The finally below still unlocks, but the newly created user ini stays empty
            		// and the all-users and session steps are skipped.
            		return;
            	}            	
                // A missing default ini leaves the new user ini empty, and setup continues.
                if (defaultProfileFile.exists()) {                	                 	
                  m_profile.read(defaultProfileFile, true);
                  m_profile.write(userProfile);
                }
            }
            else {
                m_profile.read(userProfile, true); // read user profile
            }
        }
        catch (IOException e) {
            getLogger().error("Session.setProfile:", e);
        }
        finally{
            unlockFile(userProfile.getPath());
        }
		// Read even if the user profile step failed, since that failure is only logged.
		try {
            m_profile.read(allUsersFile, false); // read allusers profile
		}
        catch (IOException e) {
            getLogger().error("Session.setProfile:", e);
        }
		//create temporary (per session) profile file from user profile
        String sessionProfileName = Long.toString(m_sid.getSessionID()) + SEPARATOR
                + replaceSpecialChars(m_username) + TEMP_EXTENSION;
        // A name like 42_bob.tmp is unique per session through the session ID; deleteOnExit
        // removes it when the JVM exits if nothing deleted it before.
        File sessionProfileFile = new File(myDir, sessionProfileName);
        try {
            sessionProfileFile.createNewFile();
            sessionProfileFile.deleteOnExit();
            m_profile.write(sessionProfileFile);
        }
        catch (IOException e) {
            getLogger().error("Session.setProfile:", e);
        }
        m_profile.setProfiles(userProfile, sessionProfileFile);
        String puState = getStateString();
        // Stores the state string, e.g. VALID, under RunTime/SessionType.
        m_profile.putValue("RunTime", "SessionType", puState);
        if (m_licExpiration > 0) {
            // Integer division truncates, e.g. 3.6 days left gives 3 and half a day past expiry
            // gives 0; a licExp of 0 or less skips this entry.
            long expdays = (m_licExpiration - System.currentTimeMillis()) / 86400000L;//1day=86400000 milliseconds
            m_profile.putValue("RunTime", "LicenseExpireDays", "" + expdays);
        }
    }

    /**
     * Marks activity; isTimedOut measures idle time from this value.
     */
    final void touch() {
        synchronized (getAccessLock()) {
            m_access = System.currentTimeMillis();
        }
    }

    /**
     * Save current user data in session into disk. Any necessary action for when
     * the use is removes ( logout ). It should be called even though it's not
     * explicitly logged out Also prepare/cleanup any data even the user log/
     * logout remotely or cleaned up otherwise.
     */
    public final void save(JVueSettings settings, boolean removesession)
            throws VueRemoteException {
        getLogger().debug("Session save "+this.getSid()+" permanent="+removesession);

        // This check only logs. The profile is saved in every case, and the session file is
        // deleted only when removesession is true.
        if (!removesession && getState() != STATE_VALID) {
            getLogger().debug("Session save: not saved temp data");
        }
        saveSessionProfile(removesession);
    }

    private final Object getAccessLock() {
        return accessLock;
    }

    /**
     * Uses the same static lock map as setProfile, keyed by the common profile path; a failed save
     * is logged and the lock is released in finally.
     */
    private final void saveSessionProfile(boolean deleteSessionFile) {
        UserProfile profile = getProfile();
        lockFile(profile.getCommonProfileFile());
        try {
            profile.saveCommonProfile();
        }
        catch (IOException e) {
            getLogger().error("Failed to save user profile", e);
        }
        finally{
            unlockFile(profile.getCommonProfileFile());
        }
        if (deleteSessionFile)
            profile.deleteSessionProfile();
    }

    /**
     * Deserialization the session object; recreate any lost session data that is
     * transient or is the same for all instances of the object
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Restores the serialised fields, then rebuilds the transient ones, which would otherwise
        // be null and make addDocument and touch throw.
        in.defaultReadObject();
        documents = new Vector(); //transient object
        accessLock = new Object(); //transient object
    }
    public void setOverloaded() {
        m_state = STATE_OVERLOADED;
    }

    public boolean isOverloaded() {
        return m_state == STATE_OVERLOADED;
    }

    public void setDemo() {
        m_state = STATE_DEMO;
    }
    public int getState(){
        return m_state;
    }

    /**
     * Any state other than overloaded or valid, including STATE_DEMO, maps to DEMO.
     */
    public String getStateString(){
        switch(getState()){
            case STATE_OVERLOADED:
                return STATE_OVERLOADED_STRING;
            case STATE_VALID:
                return STATE_VALID_STRING;
        }
        return STATE_DEMO_STRING;
    }

    public final SessionInfo getSessionInfo() {
        // The count includes pending documents, but only listed ones become DocInfo entries, e.g.
        // 2 open and 1 pending give a count of 3 with 2 entries.
        SessionInfo si = new SessionInfo(getSessionID(), getUserName(), getOSUserName(), getClientHostName(),getDocumentCount(), getLogTime());
        for (int i=0;i<documents.size();i++) {
            DocID id = (DocID)documents.elementAt(i);
            si.addDocument(new DocInfo(id, null, ""));
        }
        return si;
     }

    public final String getClientHostName() {
        return m_clientHostName;
    }

    /**
     * Probes names by incrementing the timestamp until one is free, e.g. if 1000_bob.tmp exists it
     * tries 1001_bob.tmp. The path is returned even if creating or writing the file failed.
     */
    public String generateTempProfile(JVueSettings settings) {
        long timestamp = System.currentTimeMillis();
        File profileFile = null;
        boolean done = false;
        while (!done) {
            String profName = "" + timestamp + SEPARATOR + replaceSpecialChars(m_username) + TEMP_EXTENSION;
            profileFile = new File(settings.getUserDir(), profName);
            done = !profileFile.exists();
            timestamp++;
        }
        try {
            profileFile.createNewFile();
            m_profile.write(profileFile);
        }
        catch (IOException e) {
            getLogger().error("Failed to generate temp profile", e);
        }
        return profileFile.getPath();
    }

    /**
     * Add doc (meta) to list to be processed/compiled into references.
     */
    public void addMetaDocument(Document doc) {
        synchronized(m_metaDocs) {
            m_metaDocs.add(doc);
        }
    }

    /**
     * Returns next document (meta) or null if none available.
     */
    public Document getNextMetaDocument() {
        // Checks for empty and removes the oldest entry under one lock, so two callers never get
        // the same document.
        synchronized(m_metaDocs) {
            Document doc = null;
            if (!m_metaDocs.isEmpty()) {
                doc = (Document)m_metaDocs.remove(0);
            }
            return doc;
        }
    }

    /**
     * Returns true is there are documents (meta) to be processed.
     */
    public boolean hasMetaDocuments() {
        synchronized(m_metaDocs) {
            return !m_metaDocs.isEmpty();
        }
    }

    private static void lockFile(String key) {
        // Waits at most once, for up to 5 seconds, then marks the key locked whether or not the
        // holder released it.
        synchronized(fileLocks) {
            Boolean locked = (Boolean)fileLocks.get(key);
            if (locked != null && locked.booleanValue()) {
                try {
                    fileLocks.wait(5000); //wait max of 5 secs, then go ahead
                }
                catch (InterruptedException ex) {}
            }
            fileLocks.put(key, Boolean.TRUE);
        }
    }

    private static void unlockFile(String key) {
        synchronized(fileLocks) {
            // Removes the key so the next caller sees it free, then wakes one waiting thread.
            fileLocks.remove(key);
            fileLocks.notify();
        }
    }

    private String replaceSpecialChars(String filename) {
        // Replaces / : * ? " | and backslash with _, e.g. a:b?c becomes a_b_c.
        String newStr = filename.replaceAll("[/:*?\"|]", "_"); // Replace special characters
        newStr = newStr.replace('\\','_'); // Replace special characters        
        return newStr;
    }

    public Map getCachedData() {
        return m_cachedData;
    }

    public void setMetaTask(MetaTask task) {
        m_metaTask = task;
    }

    /**
     * Returns a new TaskResults object if task is present. Otherwise, returns null.
     */
    public TaskResults getPartialResults(Object requester) throws VueRemoteException {
        // No task set, or the task was dropped after cancellation, so there is nothing to report.
        if (m_metaTask == null) {
            return null;
        }

        TaskResults rc = null;
        try {
            rc = new TaskResults(m_metaTask.getProgress(), m_metaTask.getResults());
        }
        catch (Exception e) {
            // Any failure while reading progress or results is wrapped, with the original kept as
            // the cause.
            throw new VueRemoteException(e.getMessage(), e);
        }
        // Results are still returned once after cancellation; the task is then dropped so later
        // calls return null.
        if (m_metaTask.isCanceled()) {
            m_metaTask = null;
        }
        return rc;
    }

    public void cancelCurrentTask() throws VueRemoteException {
        // Does not clear m_metaTask; getPartialResults clears it on the next call once the task
        // reports canceled.
        if (m_metaTask != null) {
            m_metaTask.cancel();
        }
    }

    /**
     * Appends an opening Session tag and four elements; an unset ID prints as null through string
     * concatenation.
     */
    public String toString(Tagger tagger){
    	
    	StringBuffer sb = new StringBuffer();
    	TimeBuilder tb = new TimeBuilder();
    	tagger.startTag(sb, "Session", 5);
    	
    	tagger.addElement(sb, "Session id", m_sid+"");
    	tagger.addElement(sb, "user name", m_username);
    	tagger.addElement(sb, "os user name", m_osUserName);
    	tagger.addElement(sb, "log time", tb.inMillis(m_logtime).asDate()+"");
    	
    	return sb.toString();
    }
    
}
