/*
 * Keeps the server's table of client sessions, keyed by random SessionID values, and ties each
 * session's profile, UI and document requests to the DocumentManager while tracking which document
 * IDs each session owns. openSession creates a session from the current license. The profile is
 * then read, revised and written through the profile calls and sessionRevise. closeSession, or
 * cleanup once a session is idle, removes a session as soon as no documents remain in it, and then
 * closes the listed documents one by one through closeFile. Compound changes to the session table
 * run under sessionListLock and per-session state under the Session object's own monitor; document
 * creation and cloning run outside those locks with the session's pending-document count raised
 * meanwhile. Lifecycle and document changes are broadcast as ServerEvent objects, and per-session
 * and server-wide error strings are kept in a separate table.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.DocID;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.SessionID;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.docserver.DocServerProxy;
import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.event.ServerEventBroadcaster;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.Diagnostics;
import com.melsanor.jvueserver.util.DocInfo;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.License;
import com.melsanor.jvueserver.util.Product;
import com.melsanor.jvueserver.util.SessionInfo;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/** <p/>
 * | <p/>
 * | Internal class SessionManager
 * | <p/>
 * | Manages sessions between JVueServer and clients.
 * <p/>
 **/
class SessionManager {
    /**
     * Divisor that turns a byte length into whole megabytes for the oversize UI-file message;
     * integer division drops the remainder, so 5,500,000 bytes reports as 5 MB.
     */
    private static final long bytesPerMegabyte = 1024 * 1024;

    /**
     * Key for the error that belongs to no session, so server-wide and per-session errors share
     * the sessionErrors table.
     */
    private final static Object globalErrorKey = SessionID.NULLID;

    /**
     * Separator between the user name and the numeric session ID in a hint string; both hint
     * parsers split at its last occurrence.
     */
    public static final String USER_SESSION_SEPARATOR = "_";

    public static final String SESSION_TIME_SEPARATOR = "=";

    public static final String SESSION_VALUE_SEPARATOR = ",";

    /**
     * Maps SessionID to the last error text for that session, plus one entry under globalErrorKey;
     * removeSession drops a session's entry when it closes.
     */
    private final Hashtable sessionErrors = new Hashtable();

    /**
     * Monitor that serializes use of the shared SecureRandom in getNewSessionId.
     */
    private final Object sessionIndexLock = new Object();

    /**
     * Monitor held across compound operations on the sessions table (open, close, cleanup and
     * document cleanup), so a scan and the inserts or removals it decides on are not interleaved
     * with another such operation; single lookups go straight to the Hashtable.
     */
    private final Object sessionListLock = new Object();

    /**
     * Maps SessionID to Session; addSession inserts, removeSession deletes, and every lookup in
     * this class goes through getSession.
     */
    private final Hashtable sessions = new Hashtable();

    private final JVueServer server;

    private final DocumentManager documentManager;

    /**
     * SHA1PRNG generator for session IDs; it stays null when that algorithm is unavailable, which
     * the constructor only logs.
     */
    private SecureRandom random = null;

    private boolean initialized = false;

    public SessionManager(JVueServer server,
                          DocumentManager documentManager) {
        // Both collaborators are required; settings, license and event broadcaster are all reached
        // through server, so it must be assigned before cleanupTempProfiles runs at the end of the
        // constructor.
        if ((server == null) || (documentManager == null))
            throw new IllegalArgumentException("Null license or document manager");
        this.server = server;
        this.documentManager = documentManager;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException nsae) {
            getLogger().error("Failed to initialize SessionManager.");
            random = null;
        }
        // clean up all the temporary profiles saved inside user folder
        cleanupTempProfiles();
    }

    private static JVueLogger getLogger() {
        return Session.getLogger();
    }

    private final Object getSessionListLock() {
        return sessionListLock;
    }

    /**
     * Returns null for a null ID as well as for an unknown one, so callers treat both the same
     * way.
     */
    Session getSession(SessionID sid) {
        if (sid == null) return null;
        return (Session) sessions.get(sid);
    }

    DocumentManager getDocumentManager() {
        return documentManager;
    }

    private LicenseManager getLicenseManager() {
        return server.getLicenseManager();
    }

    private JVueSettings getSettings() {
        return server.getSettings();
    }

    private ServerEventBroadcaster getEventBroadcaster() {
        return server.getEventBroadcaster();
    }

    /**
     * Size of the sessions table at call time; other threads can change it right after.
     */
    final int getSessionCount() {
        return sessions.size();
    }

    /**
     * //##
     * |  Session / State Services
     * //##
     **/

    public final boolean sessionGetState(SessionID sid) {
        // True only while the ID is a key in the sessions table; innerCloseSession makes it false
        // before the session's documents are closed.
        if (sid == null) return false;
        return sessions.containsKey(sid);
    }

    public final String getSessionLastError(SessionID sid) {
        // A null ID falls through to the server-wide error stored under globalErrorKey.
        if (sid == null) return getSessionLastError();
        return (String) sessionErrors.get(sid);
    }

    public final String getSessionLastError() {
        return (String) sessionErrors.get(globalErrorKey);
    }

    public final void setSessionLastError(SessionID sid,
                                          String lastError) {
        // A null ID sets the server-wide error, null text clears the session's entry, and any
        // other text replaces it.
        if (sid == null)
            setSessionLastError(lastError);
        else if (lastError == null)
            sessionErrors.remove(sid);
        else
            sessionErrors.put(sid, lastError);
    }

    public final synchronized void setSessionLastError(String lastError) {
        // A null message removes the entry instead of storing it, since a Hashtable rejects null
        // values.
        if (lastError == null)
            sessionErrors.remove(globalErrorKey);
        else sessionErrors.put(globalErrorKey, lastError);
    }

    /**
     * Returns null when there are no sessions; otherwise a snapshot of each session's info,
     * enriched with the server host name and the doc server handling each open document.
     */
    SessionInfo[] getSessionState() {
        int count = getSessionCount();
        if (count < 1) return null;
        // The count only sizes the Vector; buildSessionInfo collects from the live table.
        SessionInfo[] infos = buildSessionInfo(new Vector(count));
        for (int i = 0; i < infos.length; i++) {
            addControlHostToSessionInfo(infos[i]);
        }
        return infos;
    }

    /**
     * The server host name is set even when the session has no documents; each DocInfo in the list
     * is updated in place by updateDocInfo.
     */
    private void addControlHostToSessionInfo(SessionInfo info) {
        List l = info.getDocuments();
        info.setServerHostName(getSettings().getServerName());
        if (l == null || l.isEmpty()) return;
        for (int i = 0; i < l.size(); i++) {
            updateDocInfo((DocInfo) l.get(i));
        }
    }

    /**
     * Labels which doc server handles a document: di comes back untouched when the document is
     * unknown, otherwise its format classes accessed and a doc-server label are set.
     */
    private DocInfo updateDocInfo(DocInfo di) {
        DocID docID = di.getDocID();
        Document document = documentManager.getDocument(docID);
        if (document == null) return di;
        // Starts as an empty string, so a VueRemoteException from getControlHostName leaves ""
        // rather than null for the proxy lookup and the label.
        String ctrlHost = "";
        try {
            ctrlHost = document.getControlHostName();
            if (ctrlHost == null) {
                ctrlHost = getSettings().getServerName();
            }
        } catch (VueRemoteException ex) {
        }
        // Proxies are looked up with the full host string, port included, before the port is
        // stripped for display.
        List dsList = documentManager.getDocServerProxies(ctrlHost);
        // Strips a port suffix: "docs01:5099" becomes "docs01"; a colon at index 0, or no colon,
        // leaves the string as is.
        int pos = ctrlHost.indexOf(":");
        if (pos > 0) {
            ctrlHost = ctrlHost.substring(0, pos);
        }
        // The first proxy whose control the document uses replaces the host label; a proxy with
        // index 2 and process ID 4711 gives "Process 2 (4711)". With no match the bare host name
        // is kept.
        for (int i = 0; dsList != null && i < dsList.size(); i++) {
            DocServerProxy dsProxy = (DocServerProxy) dsList.get(i);
            if (document.isUsingControl(dsProxy.getVcetControl())) {
                ctrlHost = "Process " + dsProxy.getIndex() + " (" +
                        dsProxy.getProcessID() + ")";
                break;
            }
        }
        di.setFormatClassesAccessed(document.getFormatClassesAccessed());
        di.setDocServer(ctrlHost);
        return di;
    }

    /**
     * Appends the SessionInfo of each session to the given Vector and returns them as an array, or
     * null when there are none; Hashtable enumeration order is unspecified, so the array order is
     * too.
     */
    private SessionInfo[] buildSessionInfo(Vector list) {
        for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
            Session session = (Session) e.nextElement();
            SessionInfo sessionInfo = session.getSessionInfo();
            list.addElement(sessionInfo);
        }
        if (list.size() > 0) {
            SessionInfo[] array = new SessionInfo[list.size()];
            list.copyInto(array);
            return array;
        }
        return null;
    }


    /**
     * //##
     * |  Session Services
     * //##
     **/

    public final SessionID openSession(SessionID oid, String userName,
                                       String fullUserName, String workingRoot,
                                       Hashtable clientProp)
            throws VueRemoteException {
        //Step 1: open a session
        getLogger().debug("Opening a session for user " + userName);
        // The whole open runs under the session list lock, so creating and registering the session
        // cannot interleave with a close or cleanup scan.
        synchronized (getSessionListLock()) {
            SessionID sid = null;
            Session session = null;
            // A null user name yields a null ID after an error log, and no session is created.
            if (userName == null) {
                getLogger().error("SessionManager.openSession UserName is null");
                return null;
            }
            //Create internal session (Session instance, not sessionID)
            session = createSessionFromScratch(userName, fullUserName, workingRoot);
            if (session != null) {
                getLogger().debug("SM.OpenSession: Session successfully created from Scratch");
                // The public ID is rebuilt from the raw ID value that addSession assigned during
                // creation.
                sid = new SessionID(session.getSid());
            }
            // Client properties are attached after creation; createDocument and setFile later read
            // "AllowedFormatClasses" from them.
            if (session != null)
                session.setClientProperties(clientProp);
            if (sid == null) {
                getLogger().error("SessionManager.openSession returns null SID");
            } else
                notify(session, 1);
            JVueLogger logger = getLogger();
            if (logger.isInfoEnabled()) {
                // Logs "null" as the ID when creation failed.
                logger.info("Session.Open," + sid + "," + userName);
            }
            return sid;
        }
    }

    /**
     * //%%
     * sessionReadProfile()
     * <p/>
     * Retrieves the .INI profile for the session
     * <p/>
     * //%%
     *
     * @param sid The Session ID corresponding to the user for whom the profile is being read
     * @return WIN_INIENTRY[] An array of INI entries
     **/
    public final WIN_INIENTRY[] sessionReadProfile(SessionID sid, WIN_INIENTRY[] sections)
            throws VueRemoteException {
        WIN_INIENTRY[] profile = null;
        WIN_INIENTRY[] server = null;
        Vector list = new Vector();
        // An unknown session only logs an error, and the copy below then yields an empty array
        // rather than null.
        Session session = getSession(sid);
        if (session != null) {
            // The profile entries for the requested sections come first, followed by the
            // server-side entries from getAdditionalInfo, both read under the session lock.
            synchronized (session) {
                profile = session.getProfile().getEntries(sections);
                server = getAdditionalInfo(session);
                for (int i = 0; profile != null && i < profile.length; i++) {
                    list.addElement(profile[i]);
                }
                for (int i = 0; server != null && i < server.length; i++) {
                    list.addElement(server[i]);
                }
            }
        } else
            getLogger().error("SessionManager.sessionReadProfile received invalid session id");
        profile = new WIN_INIENTRY[list.size()];
        list.copyInto(profile);
        return profile;
    }

    /**
     * Builds the server-side entries appended to each profile read: RUNTIME values from the
     * session, license, settings and OS; OEM texts, per-language HELP files and an UPDATE URL are
     * read from settings properties with an empty default. sessionWriteProfile drops the RUNTIME,
     * OEM and HELP sections when the client sends them back.
     */
    private WIN_INIENTRY[] getAdditionalInfo(Session session)
            throws VueRemoteException {
        WIN_INIENTRY[] entries = null;
        WIN_INIENTRY entry = null;
        Vector data = new Vector();
        // The session type is the session's state string; the serial number and product name below
        // come from the current license.
        data.addElement(createEntry("RUNTIME", "SESSIONTYPE", session.getStateString(), null));
        data.addElement(createEntry("RUNTIME", "SERIALNUMBER", getLicenseManager().getLicense().getSerialNumber(), null));
        data.addElement(createEntry("RUNTIME", "BUILDINFO", getSettings().getBuildInfo(), null));
        data.addElement(createEntry("RUNTIME", "SERVEROS", System.getProperty("os.name"), null));
        data.addElement(createEntry("RUNTIME", "JVUEVERSION", getSettings().getJVueVersion(), null));
        String dllInfo = this.getDllFileVersionInfo();
        // The DLL version entry is added only when settings provide version data.
        if (dllInfo != null) {
            data.addElement(createEntry("RUNTIME", "DLLFILEVERSIONINFO", dllInfo, null));
        }
        String productName = getLicenseManager().getLicense().getProductName();
        // An empty product name is replaced by a fixed default before "_LONGNAME" is appended, so
        // a product name "Viewer" yields "Viewer_LONGNAME".
        if (productName.length() == 0)
            productName = "AVPRO";
        data.addElement(createEntry("RUNTIME", "JVUE_LONGNAME", productName + "_LONGNAME", null));
        //Values for OEM variables are read from the JVue settings.
        data.addElement(createEntry("OEM", "NOTICE_COPYRIGHT", "", "oem.copyright.notice"));
        data.addElement(createEntry("OEM", "PURCHASE_CONTACT", "", "oem.purchase.contact"));
        // One HELP entry per language code, keyed FILE_<code>; the thirteen codes give thirteen
        // entries, each read from the matching jvueserver.help.file.<code> setting.
        String lan[] = {"en", "ch", "da", "de", "es", "fr", "it", "ja", "ko", "no", "pt", "ru", "tw"};
        for (int i = 0; i < lan.length; i++) {
            data.addElement(createEntry("HELP", "FILE_" + lan[i], "", "jvueserver.help.file." + lan[i]));
        }
        data.addElement(createEntry("UPDATE", "XML_URL", "", "jvueserver.update.xml.url"));
        if (data.size() > 0) {
            entries = new WIN_INIENTRY[data.size()];
            data.copyInto(entries);
        }
        return entries;
    }

    /**
     * Flattens the settings' version data into one newline-separated string. Elements at indexes
     * 0, 3, 6 and so on are treated as file paths and cut down to their last name part. Any null
     * or empty element becomes a single space, so each element keeps its own line.
     */
    private String getDllFileVersionInfo() {
        String[] fileInfo = getSettings().getDllFileVersionInfo();
        if (fileInfo == null || fileInfo.length == 0) return null;
        char separatorChar = File.separatorChar;
        String info = "";
        for (int i = 0; i < fileInfo.length; i++) {
            String fileName = fileInfo[i];
            if (i % 3 == 0 && fileName != null) {
                // extract file name
                int slash = fileName.lastIndexOf(separatorChar);
                // A separator at index 0 is not stripped, so on a system using '/' "/lib.so" stays
                // whole while "/opt/lib.so" becomes "lib.so".
                if (slash > 0)
                    fileName = fileName.substring(slash + 1);
            }
            if (fileName == null || fileName.equals("")) fileName = " ";
            // On a '/' system, {"/opt/a.so", "1.2", ""} yields "a.so\n1.2\n \n".
            info += fileName + "\n";
        }
        return info;
    }

    /**
     * With a property key, the value is read from that settings property and the passed value
     * serves as the default; without one, the passed value is used directly.
     */
    private WIN_INIENTRY createEntry(String section, String key, String value, String oemPropKey)
            throws VueRemoteException {
        WIN_INIENTRY entry = null;
        value = (oemPropKey != null) ? getSettings().getStringProperty(oemPropKey, value) : value;
        entry = new WIN_INIENTRY(section, key, value);
        return entry;
    }

    /**
     * Writes the client's profile entries, saves the whole session and returns the supported
     * features and regions for the license product and the given frame sizes as a two-element
     * array. Returns null for an unknown session or when the feature lookup throws.
     */
    public final byte[][] sessionRevise(SessionID sid, WIN_INIENTRY[] entries, byte[] frameSizes)
            throws VueRemoteException {
        boolean newSession = false;
        byte[][] featureData = null;
        byte[] supportedFeatures = null;
        byte[] regions = null;
        Session session = getSession(sid);
        if (session == null)
            newSession = true;
        if (session != null) {
            synchronized (session) {
                sessionWriteProfile(session, entries);
                // false saves the full session, not only the user profile as innerCloseSession
                // does.
                saveInternalSession(session, false);
                if (newSession)
                    notify(session, 1);
                // get supported features
                int productType = getLicenseManager().getLicense().getProductType();
                try {
                    featureData = Product.getSupportedFeatures(productType, frameSizes);
                    supportedFeatures = featureData[0];
                    regions = featureData[1];
                    return new byte[][]{supportedFeatures, regions};
                } catch (Exception ex) {
                    getLogger().error("Failed to get the supported feature data", ex);
                }
            }
        } else
            getLogger().error("SessionManager.sessionRevise received invalid session id");
        return null;
    }

    /**
     * Closes with no profile update and the session's own current document list, so the session is
     * removed once no documents remain in it; returns null for an unknown ID.
     */
    public final Session closeSession(SessionID sid)
            throws VueRemoteException {
        Session session = null;
        session = getSession(sid);
        if (session != null) {
            session = closeSession(sid, null, session.getDocumentList());
        }
        return session;
    }

    /**
     * Under both locks, writes the profile, detaches the listed documents and removes the session
     * only if it then holds no documents. The listed documents are closed afterwards, outside both
     * locks, whether or not the session was removed. Returns the session, or null for an unknown
     * ID.
     */
    public final Session closeSession(SessionID sid, WIN_INIENTRY[] profile, DocID[] docList)
            throws VueRemoteException {
        Session session = null;
        synchronized (getSessionListLock()) {
            session = getSession(sid);
            if (session != null) {
                synchronized (session) {
                    sessionWriteProfile(session, profile);
                    // Towards closing all files associated with the session
                    for (int i = 0; docList != null && i < docList.length; i++) {
                        session.removeDocument(docList[i]);
                    }
                    // A session stays registered while any document remains; closing two of three
                    // documents leaves it open.
                    if (session.getDocumentCount() == 0) {
                        // Removal happens while the list lock is still held, so open and cleanup
                        // cannot see a half-removed session.
                        innerCloseSession(session);
                    }
                }
            }
        }
        // With a null session each closeFile call only logs and returns, so an unknown ID closes
        // nothing.
        closeDocuments(session, docList);
        return session;
    }

    /**
     * Order matters: the session leaves the table and the error map first, so no new request finds
     * it; then only its user profile is saved, and then listeners get state code 2.
     */
    private void innerCloseSession(Session session)
            throws VueRemoteException {
        if (session != null) {
            SessionID sid = session.getSessionID();
            removeSession(sid);
            saveInternalSession(session, true);
            notify(session, 2);
            if (getLogger().isInfoEnabled()) {
                getLogger().info("Session.Close," + sid + "," + session.getUserName());
            }
        }
    }

    /**
     * Does nothing for a null or empty list; each document goes through closeFile, which also
     * notifies listeners.
     */
    private final void closeDocuments(Session session, DocID[] docList)
            throws VueRemoteException {
        if (docList == null || docList.length == 0) return;
        for (int i = 0; i < docList.length; i++) {
            closeFile(session, docList[i]);
        }
    }

    /**
     * Builds a fresh SessionInfo with doc-server labels before broadcasting; a null session sends
     * nothing.
     */
    private final void notify(Session session, int state) {
        if (session == null) return;
        SessionInfo sessionInfo = session.getSessionInfo();
        addControlHostToSessionInfo(sessionInfo);
        notify(sessionInfo, state);
    }

    /**
     * Wraps the info, the state code and this server's name in a ServerEvent whose first argument
     * is 2, and passes it to the broadcaster's notifyListeners; null info sends nothing.
     */
    private final void notify(SessionInfo sessionInfo, int state) {
        if (sessionInfo == null)
            return;
        getEventBroadcaster().notifyListeners(new ServerEvent(2, state,
                getSettings().getServerName(), sessionInfo));
    }

    /**
     * //%%
     * Gets the UI file designated for the client by the forms profile parameter
     * otherwise, the default UI file from the VCet.ini profile is used
     *
     * @return byte[]
     * <p/>
     * //%%
     **/
    public final byte[] sessionGetUI(SessionID sid, String guiFile)
            throws VueRemoteException {
        byte[] uiByte = null;
        // A UI file is served only to a registered session; getUI resolves the requested name
        // inside the user directory.
        Session session = getSession(sid);
        if (session == null) return null;
        uiByte = getUI(getSettings(), guiFile);
        return uiByte;
    }

    /**
     * This method gets the UI file designated for the client by the forms profile parameter
     * otherwise, the default UI file from the VCet.ini profile is used
     *
     * @param jVueSettings
     * @param guiFileName
     * @return
     */
    private final byte[] getUI(JVueSettings jVueSettings,
                               String guiFileName)
            throws VueRemoteException {
        // The default UI file in the client directory must pass validation first; if it fails,
        // null is returned even when a valid custom file was named.
        byte[] uiByte = null;
        File settingsUIFile = new File(jVueSettings.getClientDir(),
                jVueSettings.getDefaultUIFile());
        //Verify if UIFile is a valid file
        if (!FileUtil.isValidFileInFolder(jVueSettings.getClientDir(), jVueSettings.getDefaultUIFile())) {
            getLogger().error("Error while  invoking getUI with DefaultUIFile" + jVueSettings.getDefaultUIFile());
            return null;
        }
        // A null, empty or whitespace-only name means no custom file.
        if (guiFileName != null && guiFileName.trim().length() > 0) {
            File guiFile = new File(jVueSettings.getUserDir(), guiFileName);
            // A named custom file that fails validation returns null at once, without falling back
            // to the default.
            if (!FileUtil.isValidFileInFolder(jVueSettings.getUserDir(), guiFileName)) {
                getLogger().error("Error while  invoking getUI with guiFile" + guiFileName);
                return null;
            }
            uiByte = readUIFile(guiFile);
        }
        // Falls back to the default file when the custom file was absent, unreadable, too large or
        // failed to read, since readUIFile returns null in each of those cases.
        if (uiByte == null) {
            uiByte = readUIFile(settingsUIFile);
        }
        return uiByte;
    }

    /**
     * Returns the file's content GZIP-compressed, not the raw bytes, or null when the file is
     * missing, unreadable, over the stream threshold or fails to read.
     */
    private byte[] readUIFile(File uiFile) {
        if (uiFile == null || !uiFile.exists() || !uiFile.canRead())
            return null;
        try {
            long fileSize = uiFile.length();
            // The size check throws inside the try, so the catch below turns an oversized file
            // into a logged error and a null result.
            if (fileSize > getSettings().getStreamThreshold()) {
                throw new VueRemoteException("Attempting to stream " +
                        (fileSize / bytesPerMegabyte) + " MB");
            }
            // Reads in 100,000-byte chunks; a read of 0 bytes writes nothing, and only -1 ends the
            // loop.
            byte[] buffer = new byte[100000];
            int sizeRead;
            FileInputStream is = new FileInputStream(uiFile);
            ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutStream = new GZIPOutputStream(baOutStream);
            do {
                sizeRead = is.read(buffer, 0, buffer.length);
                if (sizeRead > 0)
                    gzipOutStream.write(buffer, 0, sizeRead);
            } while (sizeRead != -1);
            // Closing the GZIP stream writes its trailer, so it must happen before the byte array
            // is taken.
            gzipOutStream.close();
            is.close();
            return baOutStream.toByteArray();
        } catch (Exception e) {
            getLogger().error("Session: Could not read UI file: " + uiFile + " ", e);
            return null;
        }
    }

    // This method is called in response to requests done by client, including
    // component query and retrieval.
    public final void sessionTouch(SessionID sid) {
        // Refreshes the session's idle timer under its lock; an unknown ID is ignored silently.
        Session session = getSession(sid);
        if (session != null) {
            synchronized (session) {
                session.touch();
            }
        }
    }

    /**
     * //%%
     * cleanup()
     * <p/>
     * Closes the sessions that timed out, or all sessions when force is set,
     * unless one of their documents is still in use.
     * <p/>
     * //%%
     * param force    Close sessions whether or not they timed out.
     */
    public final Session[] cleanup(boolean force)
            throws VueRemoteException {
        SessionID sid = null;
        Vector sidsToClose = new Vector();
        // The same timeout, in milliseconds, is used for the session's own idle check and for each
        // document's last access time.
        long timeout = getSettings().getIdleTimeout();
        // Candidates are only collected here. Closing happens after the list lock is released, and
        // closeSession takes the lock again for each session.
        synchronized (getSessionListLock()) {
            for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
                sid = (SessionID) e.nextElement();
                Session session = getSession(sid);
                if (session == null) continue;
                boolean needsClosing = false;
                synchronized (session) {
                    // Even with force set, a session is kept while any of its documents is still
                    // working or was accessed within the timeout; with a 600000 ms timeout, a
                    // document last touched 120000 ms ago keeps its session alive.
                    if (force || session.isTimedOut(timeout)) {
                        needsClosing = true;
                        // check documents associated with this session
                        DocID[] ids = session.getDocumentList();
                        if (ids != null) {
                            long now = System.currentTimeMillis();
                            Document doc = null;
                            for (int i = 0; i < ids.length; i++) {
                                // Null entries in the document list are skipped, and documents the
                                // manager no longer knows do not keep the session open.
                                if (ids[i] == null) continue;
                                doc = documentManager.getDocument(ids[i]);
                                if (doc != null) {
                                    if (now - doc.getAccessTime() < timeout ||
                                            doc.isWorking()) {
                                        getLogger().debug("doc " + doc + " is still alive");
                                        needsClosing = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (needsClosing) {
                        sidsToClose.addElement(sid);
                    }
                }
            }
        }
        int count = sidsToClose.size();
        Vector closedSessions = new Vector();
        // A failure closing one session is logged and the loop moves on to the rest.
        for (int i = 0; i < count; i++) {
            sid = (SessionID) sidsToClose.elementAt(i);
            try {
                Session session = closeSession(sid);
                if (session != null)
                    closedSessions.addElement(session);
            } catch (Throwable e) {
                getLogger().error("Unable to close session " + sid, e);
            }
        }
        // Null rather than an empty array when nothing was closed; an ID that closeSession no
        // longer finds is not counted.
        Session[] sessions = null;
        if (!closedSessions.isEmpty()) {
            sessions = new Session[closedSessions.size()];
            closedSessions.copyInto(sessions);
        }
        return sessions;
    }

    /**
     * sessionWriteProfile()
     * <p/>
     * Tells the server that a new USER.INI file should be written.
     *
     * @param sid     The Session ID associated with the active session writing the profile
     * @param entries The list of INI entries to save to the USER.INI file
     **/
    public final void sessionWriteProfile(SessionID sid, WIN_INIENTRY[] entries)
            throws VueRemoteException {
        // Looks up the session and writes under its lock; an unknown ID only logs.
        Session session = getSession(sid);
        if (session != null) {
            synchronized (session) {
                sessionWriteProfile(session, entries);
            }
        } else
            getLogger().error("Failed to write profile: session not found");
    }

    /**
     * //%%
     * sessionWriteProfile()
     * Writes the session's profile to permanent storage.
     * Updates the session's user profile from the given entries
     *
     * @param session - The Session instance, the profile of which is to be written
     * @param entries - The session's current profile.
     **/
    private final void sessionWriteProfile(Session session, WIN_INIENTRY[] entries)
            throws VueRemoteException {
        // A null session or null entries returns before any filter is compiled; closeSession(sid)
        // relies on this when it passes no profile.
        if (session == null || entries == null) {
            getLogger().debug(" write ABORTED entries = " + entries + " session = " + session);
            return;
        }
        getLogger().debug("Writing session profile");
        Pattern opcPattern = null, mupPattern = null;
        Matcher opcMatcher = null, mupMatcher = null;
        // The filters are read from settings on each call and compiled case-insensitive; a null or
        // blank filter turns off blocking for its section.
        String opcFilter = getSettings().getProfileOptionsFilter();
        if (opcFilter != null && opcFilter.trim().length() > 0) {
            opcPattern = Pattern.compile(opcFilter, Pattern.CASE_INSENSITIVE);
        }
        String mupFilter = getSettings().getProfileMarkupsFilter();
        if (mupFilter != null && mupFilter.trim().length() > 0) {
            mupPattern = Pattern.compile(mupFilter, Pattern.CASE_INSENSITIVE);
        }
        synchronized (session) {
            // if entries are sent by client then we need to alter User Profile
            // otherwise, we can skip this as we might lose the already changed data
            WIN_INIENTRY[] iniEntryArray = new WIN_INIENTRY[1];
            UserProfile userProfile = session.getProfile();
            if (entries != null && entries.length > 0) {
                // iterate over entries to change this for user profile
                for (int i = 0; i < entries.length; i++) {
                    // The section name is upper-cased, so "Options" and "options" both reach the
                    // filter checks and the skipped-section check below.
                    String sectName = entries[i].getSection().toUpperCase();
                    String key = entries[i].getKey();
                    // Key filtering is skipped for null keys and when isHeavyVersion is true.
                    if (key != null && !isHeavyVersion()) {
                        if (opcPattern != null && sectName.equals("OPTIONS")) {
                            // One matcher per filter is created lazily and reset for each key.
                            // matches() needs the whole key to fit: a filter "Save.*" blocks
                            // "savedir", while a filter "Save" does not block "SaveDir".
                            if (opcMatcher == null)
                                opcMatcher = opcPattern.matcher(key);
                            else opcMatcher.reset(key);
                            if (opcMatcher.matches()) {
                                getLogger().warn("*** Security Warning: The client is attempting to " +
                                        "update the profile entry \"" + key + "\" in [Options] section. " +
                                        "This operation was blocked using \"jvueserver.profile.options.filter\".");
                                // A blocked entry is logged and skipped; the remaining entries are
                                // still applied.
                                continue;
                            }
                        }
                        if (mupPattern != null && sectName.equals("MARKUP OPTIONS")) {
                            if (mupMatcher == null)
                                mupMatcher = mupPattern.matcher(key);
                            else mupMatcher.reset(key);
                            if (mupMatcher.matches()) {
                                getLogger().warn("*** Security Warning: The client is attempting to " +
                                        "update the profile entry \"" + key + "\" in [Markup Options] section. " +
                                        "This operation was blocked using \"jvueserver.profile.markups.filter\".");
                                continue;
                            }
                        }
                    }
                    // Sections that getAdditionalInfo sends to the client are not written back to
                    // the user profile.
                    if (sectName.equals("RUNTIME") ||
                            sectName.equals("OEM") ||
                            sectName.equals("HELP")) {
                        // we don't want to save RUNTIME and OEM sections in user profile
                        // these entries are used for passing server side info
                        continue;
                    }
                    // Entries are applied one at a time through a reused one-element array.
                    iniEntryArray[0] = entries[i];
                    userProfile.update(iniEntryArray);
                }
                try {
                    // Saved once after all entries are applied; an IOException is logged and not
                    // passed to the caller.
                    userProfile.saveSessionProfile();
                } catch (IOException ex) {
                    getLogger().error("Failed to save user profile", ex);
                }
            }
        }
    }

    /**
     * Maps each overlay's document ID value to the document's control value as Long pairs.
     * Overlays not found in this session are logged and left out, and a null or empty overlay
     * array returns null.
     */
    public Hashtable getOverlaysVcetPairs(SessionID sid, OverlayInfo[] overlays) {
        Hashtable idPairs = null;
        if (overlays == null || overlays.length <= 0) return null;
        idPairs = new Hashtable();
        Document document = null;
        for (int i = 0; overlays != null && i < overlays.length; i++) {
            // Goes through getDocument, so only documents owned by this session count, and each
            // hit refreshes the session's idle timer.
            document = getDocument(sid, overlays[i].docID);
            if (document != null)
                idPairs.put(new Long(overlays[i].docID.getDocID()), new Long(document.getVcetCtrl()));
            else
                getLogger().error("ERROR SessionManager.getIdsPairs: Overlay not found");
        }
        return idPairs;
    }

    /**
     * //##
     * |  Session Services
     * //##
     **/

    private Object getSessionIndexLock() {
        return sessionIndexLock;
    }

    final SessionID getNewSessionId() {
        // Draws a 64-bit value from the shared generator while holding the index lock.
        synchronized (getSessionIndexLock()) {
            long rn = random.nextLong();
            SessionID sid = new SessionID(rn);
            return sid;
        }
    }

    /**
     * Returns everything before the last "_", so "ops_team_987" gives "ops_team"; a null hint, or
     * one without "_", comes back unchanged.
     */
    private String getUserNameFromHint(String hint) {
        if (hint != null) {
            int idx = hint.lastIndexOf(USER_SESSION_SEPARATOR);
            if (idx >= 0 && idx < hint.length()) {
                hint = hint.substring(0, idx);
            }
        }
        return hint;
    }

    private static boolean isHeavyVersion() {
        // True only when the system property named here is "true" in any letter case;
        // sessionWriteProfile then skips its key filters.
        return "true".equalsIgnoreCase(System.getProperty("autovue.desktop"));
    }

    /**
     * Parses the part after the last "_" as a long, so "ops_team_987" gives SessionID 987. Returns
     * null when the hint is null, has no "_", or ends in text that is not a number, such as
     * "ops_x" or "ops_".
     */
    static SessionID getSessionIDFromHint(String hint) {
        if (hint != null) {
            int idx = hint.lastIndexOf(USER_SESSION_SEPARATOR);
            if (idx >= 0 && idx < hint.length()) {
                hint = hint.substring(idx + 1);
                long sessionID = -1;
                try {
                    sessionID = Long.parseLong(hint);
                    return new SessionID(sessionID);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return null;
    }

    /**
     * A null ID gets a fresh random one; the session receives its ID and the settings before it is
     * put in the table.
     */
    private final SessionID addSession(Session session, SessionID sid)
            throws VueRemoteException {
        if (sid == null)
            sid = getNewSessionId();
        session.setSessionID(sid, getSettings());
        sessions.put(sid, session);
        return sid;
    }

    /**
     * Also forgets the session's last error, so getSessionLastError returns null for that ID
     * afterwards.
     */
    private void removeSession(SessionID sid) {
        if (sid != null) {
            sessions.remove(sid);
            sessionErrors.remove(sid);
        }
    }

    private Session createSessionFromScratch(String userName, String fullUserName,
                                             String workingRoot)
            throws VueRemoteException {
        // A null license returns null. A failed license update is only logged, and the current
        // license is used. An expired license throws ERROR_DEMO_EXPIRED.
        License license = getLicenseManager().getLicense();
        if (license == null) return null;
        //try to update license
        try {
            getLicenseManager().updateLicense(license);
        } catch (VueRemoteException vex) {
            getLogger().debug("Failed to update license", vex);
        }
        // expired?
        if (license.expired())
            throw new VueRemoteException("ERROR_DEMO_EXPIRED");
        //Internal session. SessionID is not yet created.
        Session session = new Session(userName, fullUserName, workingRoot,
                license.getExpirationDate(),
                System.currentTimeMillis());
        // A license type of 0 marks the session as demo; the session is registered under a new
        // random ID before it is returned.
        if (license.getType() == 0) session.setDemo();
        addSession(session, null);
        return session;
    }

    /**
     * userProfileOnly is true on close to save only the profile, and false from sessionRevise to
     * save the whole session; returns true once a non-null session has been saved.
     */
    private final boolean saveInternalSession(Session session, boolean userProfileOnly)
            throws VueRemoteException {
        if (session == null) return false;
        synchronized (session) {
            session.save(getSettings(), userProfileOnly);
        }
        return true;
    }

    /**
     * //##
     * |  Document Services
     * //##
     **/

    public final DocID cloneDocument(SessionID sid, DocID docID)
            throws VueRemoteException {
        // Only a document owned by this session can be cloned; an unknown session or document
        // gives null.
        Session session = getSession(sid);
        if (session == null) return null;
        Document document = null;
        synchronized (session) {
            document = getDocument(sid, docID);
            // The pending-document count is raised under the session lock, and the clone itself
            // then runs without holding that lock.
            session.incPendingDocuments();
        }
        if (document == null) return null;
        DocID newDocID = null;
        try {
            newDocID = documentManager.cloneDocument(document);
        } finally {
            synchronized (session) {
                session.decPendingDocuments();
                if (newDocID != null) {
                    session.addDocument(newDocID);
                    notify(session, 3);
                }
            }
        }
        return newDocID;
    }

    /**
     * Computes the closed document's info and has the document manager close it, attaching any
     * returned meta documents to the session. Then, even when closing throws, it detaches the
     * document and sends listeners state code 4 with the closed document's info.
     */
    public final Session closeFile(Session session, DocID docID)
            throws VueRemoteException {
        if (session != null) {
            getLogger().info("Document.Close," + session.getSessionID() + "," + session.getUserName() + "," + docID);
            // Built before the close, while updateDocInfo can still look the document up and label
            // its doc server.
            DocInfo closedDocInfo = updateDocInfo(new DocInfo(docID, null, ""));
            try {
                Document[] metaDocs = documentManager.closeDocument(docID);
                if (metaDocs != null) {
                    for (int i = 0; i < metaDocs.length; i++) {
                        session.addMetaDocument(metaDocs[i]);
                    }
                }
            } finally {
                session.removeDocument(docID);
                SessionInfo sessionInfo = session.getSessionInfo();
                addControlHostToSessionInfo(sessionInfo);
                sessionInfo.setClosedDocument(closedDocInfo);
                notify(sessionInfo, 4);
            }
        } else
            getLogger().debug("SessionManager.closeFile: session null ");
        return session;
    }

    public final Session closeFile(SessionID sid, DocID docID)
            throws VueRemoteException {
        return closeFile(getSession(sid), docID);
    }

    /**
     * An unknown session returns null without touching the manager; a document returned by the
     * deletion is kept as a meta document of the session.
     */
    public final Session deleteImportedFile(SessionID sid, DocID sourceDocID, int importIndex)
            throws VueRemoteException {
        Session session = getSession(sid);
        Document doc = null;
        if (session != null) {
            doc = documentManager.deleteImportedFile(sourceDocID, importIndex);
            if (doc != null)
                session.addMetaDocument(doc);
        }
        return session;
    }

    /**
     * //##
     * |  Utility Accessor/Update Functions
     * //##
     **/

    /**
     * getDocument()
     * Returns the document that is associated with the specified session and document ID's
     * <p/>
     * This can return null if there is no valid document associated with the session / document ID's
     *
     * @param sessInfo The Session Info
     * @param imgID    The Document ID of the document of interest
     * @return Document A valid document reference or null
     **/
    public final Document getDocument(SessionID sessInfo, DocID imgID) {
        return getDocument(getSession(sessInfo), imgID);
    }

    /**
     * Returns null unless the session owns the ID and the manager knows it; a successful lookup
     * refreshes the session's idle timer.
     */
    public final Document getDocument(Session session, DocID imgID) {
        if (session == null || !session.hasDocument(imgID))
            return null;
        Document document = documentManager.getDocument(imgID);
        if (document != null)
            session.touch();
        return document;
    }

    public final int[] getDocServerStates() {
        return documentManager.getDocServerStates();
    }

    public String[] getDocServerProcessIDs() {
        return documentManager.getDocServerProcessIDs();
    }

    /**
     * Runs on the cleaner thread. Under the locks it maps each listed document to the session that
     * owns it, and closes those through closeFile once the locks are released. Documents no
     * session owns are then closed directly through the manager. Matched entries are removed from
     * the caller's list as it goes.
     */
    void cleanupDocuments(ArrayList listDocuments) {
        getLogger().info("Disconecting " + listDocuments.size() + " documents");
        Hashtable sessionDocs = new Hashtable();
        Session session = null;
        synchronized (getSessionListLock()) {
            for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
                SessionID sid = (SessionID) e.nextElement();
                session = getSession(sid);
                if (session == null) continue;
                synchronized (session) {
                    DocID[] ids = session.getDocumentList();
                    DocID docID = null;
                    for (int i = 0; ids != null && i < ids.length; i++) {
                        docID = ids[i];
                        // index is an int, so remove(index) removes by position; a document leaves
                        // the list at its first owner, so it is closed at most once through a
                        // session.
                        int index = listDocuments.indexOf(docID);
                        if (index != -1) {
                            ArrayList sessionDocList = (ArrayList) sessionDocs.get(session);
                            if (sessionDocList == null) {
                                sessionDocList = new ArrayList();
                                sessionDocs.put(session, sessionDocList);
                            }
                            sessionDocList.add(docID);
                            listDocuments.remove(index);
                        }
                    }
                }
            }
        }
        for (Enumeration en = sessionDocs.keys(); en.hasMoreElements();) {
            session = (Session) en.nextElement();
            ArrayList sessionDocList = (ArrayList) sessionDocs.get(session);
            DocID docID = null;
            for (int i = 0; sessionDocList != null && i < sessionDocList.size(); i++) {
                docID = (DocID) sessionDocList.get(i);
                try {
                    // Each failure is logged as a warning, and the remaining documents still get
                    // closed.
                    closeFile(session, docID);
                } catch (VueRemoteException ex) {
                    getLogger().warn("Exception (expected) thrown while removing " +
                            "document from list \n" +
                            "session  = " + session.getSessionID() + " user = " +
                            session.getUserName() + "\n" +
                            "document = " + docID,
                            ex);
                }
            }
        }
        // Whatever no session claimed is closed directly, with no session bookkeeping or
        // notification.
        if (listDocuments.size() > 0) {
            getLogger().warn("Ended up with " + listDocuments.size() +
                    " documents not attached to any session\n" +
                    "Cleaning up separately, document count on console might not be correct");
            for (int i = 0; i < listDocuments.size(); i++) {
                DocID docID = (DocID) listDocuments.get(i);
                getLogger().info("Removing document from list \n" + docID);
                try {
                    documentManager.closeDocument(docID);
                } catch (VueRemoteException ex) {
                    getLogger().warn("Exception (expected) thrown while removing " +
                            "orphan document from list \n" +
                            "document = " + docID,
                            ex);
                }
            }
        }
    }

    public void onServerEvent(ServerEvent event) {
        // The manager returns the documents the event affects; declared final so the anonymous
        // thread class below can use it.
        final ArrayList listDocuments = documentManager.onServerEvent(event);
        if (listDocuments != null && listDocuments.size() > 0) {
            // Closing runs on a new thread, so the caller delivering the event does not wait for
            // it.
            Thread cleanUpThread = new Thread("Docserver cleaner") {
                @Override
                public void run() {
                    cleanupDocuments(listDocuments);
                }
            };
            cleanUpThread.start();
        }
    }

    public void onServerDown(String host) {
        documentManager.onServerDown(host);
    }

    /**
     * Registers a document the caller built: throws for an unknown session, raises the pending
     * count while the manager creates it, and in finally adds the new ID to the session and logs
     * the open only when one was produced. Unlike cloneDocument, no notification is sent.
     */
    public final DocID createDocument(SessionID sid, DocID docID, Document document,
                                      PAN_RESOURCEINFO[] resources)
            throws VueRemoteException {
        Session session = getSession(sid);
        if (session == null) throw new VueRemoteException("Invalid session ID: " + sid);
        DocID newDocID = null;
        synchronized (session) {
            session.incPendingDocuments();
        }
        try {
            newDocID = documentManager.createDocument(docID, document, resources);
        } finally {
            synchronized (session) {
                session.decPendingDocuments();
                if (newDocID != null) {
                    session.addDocument(newDocID);
                    getLogger().info("Document.open," + sid + "," + session.getUserName() + "," + newDocID);
                }
            }
        }
        return newDocID;
    }

    public final DocID createDocument(SessionID sid, DocID docID,
                                      String localDocument) throws VueRemoteException {
        return createDocument(sid, docID, localDocument, false);
    }

    /**
     * Copies the document list, user name and profile under the session lock and raises the
     * pending count, then creates the document once that lock is released.
     */
    private final DocID createDocument(SessionID sid, DocID docID, String localDocument,
                                       boolean isMetafile)
            throws VueRemoteException {
        Session session = getSession(sid);
        if (session == null) throw new VueRemoteException("Invalid session ID: " + sid);
        DocID[] docList = null;
        String userName = null;
        UserProfile userProfile = null;
        synchronized (session) {
            docList = session.getDocumentList();
            userName = session.getUserName();
            userProfile = session.getProfile();
            session.incPendingDocuments();
        }
        // The client's allowed format classes, or "" when not given, are put in the profile's
        // Options section before the manager reads the profile.
        String classesAllowed = (String) session.getClientProperties().get("AllowedFormatClasses");
        //Adding classesAllowed in a profile
        userProfile.putValue("Options", "AllowedFormatClasses", (classesAllowed == null) ? "" : classesAllowed);
        DocID newDocID = null;
        try {
            newDocID = documentManager.createDocument(docID, localDocument,
                    docList, userName, userProfile, isMetafile);
        } finally {
            synchronized (session) {
                session.decPendingDocuments();
                if (newDocID != null) {
                    session.addDocument(newDocID);
                    getLogger().info("Document.open," + sid + "," + session.getUserName() + "," + newDocID);
                }
            }
        }
        return newDocID;
    }

    public final DocID createMetafileDocument(SessionID sid, DocID docID,
                                              String localDocument) throws VueRemoteException {
        // Same path as the public createDocument, with the metafile flag set.
        return createDocument(sid, docID, localDocument, true);
    }

    /**
     * Any Throwable from the manager is logged, and the session forgets the document in finally
     * regardless; unlike closeFile, no listener is notified.
     */
    public final void releaseDocument(SessionID sid, DocID docID) {
        Session session = getSession(sid);
        if (session == null) {
            getLogger().error("Invalid session ID: " + sid);
            return;
        }
        try {
            documentManager.releaseDocument(docID);
        } catch (Throwable t) {
            getLogger().error("Failed to release document", t);
        } finally {
            synchronized (session) {
                session.removeDocument(docID);
            }
        }
    }

    /**
     * Passes the session's allowed format classes to the manager and notifies listeners with state
     * code 3 after a successful call; an exception skips the notification.
     */
    public final void setFile(SessionID sid, DocID docID,
                              String fName, String fType,
                              byte[] fData, Map annotations,
                              TaskProgressListener taskProgressListener)
            throws VueRemoteException {
        Session session = getSession(sid);
        if (session == null) throw new VueRemoteException("Invalid session ID: " + sid);
        documentManager.setFile(docID, fName, fType, fData, annotations,
                (String) session.getClientProperties().get("AllowedFormatClasses"),
                taskProgressListener);
        notify(session, 3);
    }

    public int getTotalLoad() {
        return documentManager.getTotalLoad();
    }

    /**
     * Deletes each file ending in ".tmp" in the user directory during construction; failed
     * deletions are ignored, and a missing directory does nothing.
     */
    private void cleanupTempProfiles() {
        File userDir = new File(getSettings().getUserDir());
        if (userDir.exists()) {
            File[] files = userDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".tmp");
                }
            });
            // listFiles returns null when the directory cannot be listed, which the loop condition
            // covers.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    void shutdownProcess(int index) {
        documentManager.shutdownProcess(index);
    }

    /**
     * Builds a tagged report: the session count, then for each session its own text and the
     * doc-server info of each of its documents, then general diagnostics inside "Session Server",
     * followed by the document manager's report after that tag is closed.
     */
    public StringBuffer getDiagnosticsReport(Tagger t) {
        StringBuffer report = new StringBuffer();

        t.startTag(report, "Session Server", 2);
        t.addElement(report, "Session count", "" + getSessionCount());
        t.startTag(report, "Sessions", sessions.size());
        // The raw Hashtable values are cast to a typed collection for the enhanced for loop, and
        // are read without the session list lock.
        for (Session session : (Collection<Session>) sessions.values()) {
            report.append(session.toString(t));
            DocID[] docIDs = session.getDocumentList();
            if (null != docIDs) {
                t.startTag(report, "documents", docIDs.length);
                for (int y = 0; y < docIDs.length; y++) {
                    report.append(updateDocInfo(new DocInfo(docIDs[y], null,
                            "")).toString(t));
                }
                t.endTag(report, "documents");
            }
            t.endTag(report, "Session");
        }
        t.endTag(report, "Sessions");
        report.append(Diagnostics.getReport(t));
        t.endTag(report, "Session Server");

        report.append(getDocumentManager().getDiagnosticsReport(t));
        return report;
    }
}
