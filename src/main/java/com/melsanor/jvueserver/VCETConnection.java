/*
 * Serves the remote client interface on the server side. Each call is checked against its session
 * and open documents, then handed to the Document or routed to one of three data sources (native,
 * DMS, package file), which getDataSource picks from the DocID's original. fileDownload places
 * files in the cache of the document's control host before fileOpen gives them to the session
 * manager. Closing files or sessions queues sessions on metaSessions; one background thread drains
 * that queue to build metafiles, and a shutdown hook waits on the same lock until metaPending
 * clears. Markups, package files, archives and collaboration reuse these routing and cache steps.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.AttributeData;
import com.melsanor.core.Authorization;
import com.melsanor.core.BandListData;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.DMSContext;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.EntityListData;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RasterData;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ResourceFile;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.core.SessionID;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskRequest;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.Vue3DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.VueRemoteMarkupAccessException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.collaboration.CollaborationManager;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.packagefile.PackageFileCryptoInfo;
import com.melsanor.jvueserver.packagefile.PackageFileInfo;
import com.melsanor.jvueserver.packagefile.PackageFileManager;
import com.melsanor.jvueserver.packagefile.PackageFileUpdateInfo;
import com.melsanor.jvueserver.util.IOUtil;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.Product;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.UserProfile;
import com.melsanor.util.ArchiveUtil;
import com.melsanor.util.Crypto;
import com.melsanor.util.Decrypter;
import com.melsanor.util.SystemFlags;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/* package */
class VCETConnection implements RemoteObject {

    /**
     * Static, so that the static stripUrlAuthorization can log as well as every instance. All
     * messages go to the management logger category named here.
     */
    private final static JVueLogger logger = JVueLogger.getJVueLogger(
            "com.melsanor.jvueserver.management");

    /**
     * Used only to turn a byte count into whole megabytes for an error message. Integer division
     * drops the remainder, so 1,572,864 bytes is reported as 1 MB.
     */
    private static final long BYTES_PER_MB = 1024 * 1024;
    /**
     * The format to be used for a HSF rendition.
     */
    private static final String HSF_FORMAT = "PC3D_HSF";
    /**
     * The owning server. Settings, session manager, administrator, licence manager, authenticator
     * and collaboration manager are fetched through it on each call instead of being copied into
     * fields here.
     */
    private final JVueServer server;
    /**
     * Queue of sessions whose documents still need metafiles. It is also the monitor for
     * metaPending, for the worker's wait and for the shutdown hook's wait, and every access in
     * this class happens inside synchronized (metaSessions).
     */
    private Vector metaSessions = new Vector();
    /**
     * Set to true whenever a session is queued and cleared by the worker only when it finds the
     * queue empty after a pass. The shutdown hook keeps waiting while this is true. It is read and
     * written only under the metaSessions lock.
     */
    private boolean metaPending = false;
    /**
     * Assigned once in the constructor. The private accessors below read it by fixed index, so the
     * array order and the accessors must change together.
     */
    private DataSource[] dataSources;

    /**
     * Cache on this host. Caches on other hosts are reached over RMI by getCache(String); this one
     * is also passed to the package file source when it is built.
     */
    private Cache localCache;

    /**
     * One MarkupManager is built here and given to all three data sources, so markup handling is
     * shared whichever source serves a document.
     */
    public VCETConnection(JVueServer server)
            throws InstantiationException, VueRemoteException, RemoteException {
        this.server = server;

        // Settings are read once for construction; later code reads them again from the server
        // through getSettings().
        JVueSettings settings = server.getSettings();

        // Built before the data sources because the package file source takes it as a constructor
        // argument.
        localCache = new CacheImpl(settings);
        // The manager gets this connection as well as the settings, and the same instance goes to
        // every source in the array below.
        MarkupManager markupManager = new MarkupManager(this, settings);
        // The order of this array is fixed: index 0 is native, 1 is DMS and 2 is the package file
        // source, as the accessors below assume.
        dataSources = new DataSource[]{
                new NativeDataSource(settings, markupManager),
                new DMSDataSource(settings, markupManager),
                new PackageFileDataSource(settings, markupManager, localCache)
        };

        // The metafile worker thread is started from the constructor and runs for the life of the
        // process.
        startMetafileThread();
    }

    /**
     * Static so that static methods such as stripUrlAuthorization can log.
     */
    static JVueLogger getLogger() {
        return logger;
    }

    /**
     * These accessors cache nothing: each call asks the server again. getCollaborationManager may
     * return null, and every collaboration method below checks for that before using it.
     */
    final JVueServer getServer() {
        return server;
    }

    final JVueSettings getSettings() {
        return server.getSettings();
    }

    final SessionManager getSessionManager() {
        return server.getSessionManager();
    }

    final ServerAdministrator getServerAdministrator() {
        return server.getServerAdministrator();
    }

    final CollaborationManager getCollaborationManager() {
        return server.getCollaborationManager();
    }

    /**
     * Index 0 of dataSources. It is also the fallback of getDataSource for null and non-DMS
     * contexts.
     */
    private DataSource getNativeDataSource() {
        return dataSources[0];
    }

    /**
     * Index 1. Callers that need DMS-only operations, such as the DMS list and chat saving, cast
     * the result to DMSDataSource.
     */
    private DataSource getDmsDataSource() {
        return dataSources[1];
    }

    /**
     * Index 2. getPackageFileManager casts the result to PackageFileDataSource to reach the
     * package file manager.
     */
    private DataSource getPackageFileDataSource() {
        return dataSources[2];
    }

    /**
     * Chooses the data source by context. The original DocID is checked first so that derived
     * documents (clones, extracted files) follow their source. Package files take precedence over
     * DMS, and a null context or a non-DMS one falls back to the native source.
     */
    DataSource getDataSource(DMSContext dmsContext) {
        // After this step only the original's flags decide. A derived DocID whose own flags differ
        // from its original is therefore routed with its original.
        if (dmsContext instanceof DocID) {
            dmsContext = ((DocID) dmsContext).getOriginalDocID();
        }
        // The instanceof test keeps other contexts, such as a DMSInfo or a collaboration session
        // ID, away from the package source; they can only reach the DMS or native source.
        if (dmsContext != null && dmsContext instanceof DocID &&
                ((DocID) dmsContext).isPackageFile()) {
            return getPackageFileDataSource();
        }
        // A null context falls to the native source, whether it was passed in or came from
        // getOriginalDocID.
        if (dmsContext != null && dmsContext.isDMS()) {
            return getDmsDataSource();
        } else {
            return getNativeDataSource();
        }
    }

    Cache getLocalCache() {
        return localCache;
    }

    /**
     * Returns the cache of the server that controls the document, or the local cache when the
     * document has no control host.
     */
    private Cache getCache(SessionID sessionID, DocID docID) throws VueRemoteException {
        // getDocument throws for an unknown session or document instead of returning null. The
        // local-cache fallback below is therefore reached mainly when the document has no control
        // host.
        Document doc = getDocument(sessionID, docID);
        if (doc != null) {
            String controlHostName = doc.getControlHostName();
            // A null control host selects the local cache at the end of the method.
            if (controlHostName != null)
                return getCache(controlHostName);
        }
        return getLocalCache();
    }

    /**
     * A host other than this server is reached through its RMI registry under the name "Cache"; a
     * lookup failure becomes a VueRemoteException naming the host.
     */
    Cache getCache(String controlHostName) throws VueRemoteException {
        // Comparing with this server's own name keeps RMI out of local requests, and a null name
        // also selects the local cache.
        if (controlHostName != null && !controlHostName.equals(getSettings().getServerName())) {
            String url = "rmi://" + controlHostName + "/Cache";
            try {
                // Every failure here is wrapped below, including a bound object of another type
                // that fails the cast to Cache.
                return (Cache) Naming.lookup(url);
            } catch (Exception e) {
                throw new VueRemoteException("Failed to get cache for server: " + controlHostName, e);
            }
        } else {
            return getLocalCache();
        }
    }

    /**
     * Rejects clients whose version string differs from the server's after trimming. A null
     * version, sent by older clients through the overloads without a version, is always rejected
     * and reported as "pre 20.2.1".
     */
    private final void validateVersion(String version) throws VueRemoteException {
        // Both sides are trimmed before comparing, so a client value that differs only by
        // surrounding spaces still matches. The message below prints the server value without
        // trimming.
        if (version == null || !version.trim().equals(getSettings().getJVueVersion().trim())) {
            if (version == null) {
                version = "pre 20.2.1";
            }
            // The message starts with the INCOMPATIBLE_CLIENT token on a line of its own, then an
            // explanation and both versions, each on its own line.
            throw new VueRemoteException("INCOMPATIBLE_CLIENT\n" +
                    "Client and server versions do not match\n" +
                    "client = " + version + "\n" +
                    "server = " + getSettings().getJVueVersion());
        }
    }

    // RemoteObject: unsynchronized methods
    public String getHost(String host, String service) throws VueRemoteException {
        // The overload without a version passes null, so it always ends in the incompatible-client
        // error from validateVersion.
        return getHost(host, service, null);
    }

    public String getHost(String host, String service, String version)
            throws VueRemoteException {
        validateVersion(version);
        // The host lookup is handed to the server administrator only after the version check has
        // passed.
        return server.getServerAdministrator().getHost(host, service);
    }

    public byte[] getPK() throws VueRemoteException {
        return getPK(null);
    }

    /**
     * Returns the public half of the key that decryptObject uses, through the same Decrypter, to
     * decrypt credentials sent to sessionOpen.
     */
    public byte[] getPK(String version) throws VueRemoteException {
        validateVersion(version);

        try {
            return Decrypter.getDecrypter().getPublicKey();
        } catch (Exception e) {
            // Only the message of the original exception is kept; its cause and stack trace are
            // not attached.
            throw new VueRemoteException(e.getMessage());
        }
    }

    // RemoteObject: session methods
    public boolean serverGetState() {
        // If this method runs at all the server has answered, so it returns true without checking
        // anything.
        return true;
    }

    public String serverGetStateDescription() throws VueRemoteException {
        // The form without arguments asks for the brief description.
        return serverGetStateDescription(Boolean.TRUE);
    }

    public String serverGetStateDescription(Boolean brief) throws VueRemoteException {
        // Boolean.TRUE.equals treats a null flag as false, so null gets the full description.
        return server.getLicenseManager().displayServerLoad(Boolean.TRUE.equals(brief));
    }

    public Integer serverGetNumberOfUsers() throws VueRemoteException {
        // Boxed because the remote method returns an Integer.
        return new Integer(getServerAdministrator().getNumberOfUsers());
    }

    public void sessionSetLastError(SessionID sessionID, String error) throws VueRemoteException {
        getSessionManager().setSessionLastError(sessionID, error);
    }

    public String sessionGetLastError(SessionID sessionID) throws VueRemoteException {
        return getSessionManager().getSessionLastError(sessionID);
    }


    /**
     * Maps the primitive result onto the shared Boolean constants.
     */
    public Boolean sessionGetState(SessionID sessionID) throws VueRemoteException {
        if (getSessionManager().sessionGetState(sessionID)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Opens a client session and returns a two-element array of the session ID and the effective
     * user name. Authentication comes from the plugin authenticator, or from the DMS when it
     * reports a non-blank user name, and the DMS name then replaces the one the client sent.
     */
    public Object[] sessionOpen(String userName, String clientID, String product, DMSInfo dmsInfo,
                                Authorization dmsAuthorization, Hashtable properties, byte credentials[])
            throws VueRemoteException {

        // Set by a plugin authenticator that returns normally, or by a DMS that reports a
        // non-blank user name. It is tested only when not in direct mode.
        boolean verified = false;

        // Read before any authentication work, but consulted only after the plugin and DMS paths
        // have both run.
        boolean isDirect = getSettings().isDirectConnection();
        // With no authenticator, verified can be set only by the DMS path further down.
        Authenticator auth = getServer().getAuthenticator();
        if (auth != null) {
            // The authenticator is expected to throw on bad credentials; reaching the next line
            // counts as success.
            auth.authenticate(decryptObject(credentials));
            getLogger().debug("Client authentication successful.");
            verified = true;
        }

        // Assigned only in the DMS branch, and only used to decide whether the client's name is
        // replaced.
        String dmsUserName;
        SessionID dmsSessionID = null;
        // Without DMS information the client's user name stays as sent, and no temporary session
        // ID is made.
        if (dmsInfo != null) {
            try {
                // A temporary session ID is used for the DMS lookup because the real session is
                // not opened until after authentication; updateSessionID later moves the DMS state
                // onto the real ID.
                dmsSessionID = getSessionManager().getNewSessionId();
                // The client's DMS authorization is attached to the temporary ID, so the property
                // lookup below runs with it.
                if (dmsAuthorization != null) {
                    setAuthorization(dmsSessionID, dmsInfo, dmsAuthorization);
                }
                // The property requested is CSI_UserName. A non-blank value replaces the user name
                // the client sent and counts as verification.
                Property userNameProperty =
                        new Property("CSI_UserName");
                // The returned Property replaces the request object. A null return leaves both the
                // user name and verified unchanged.
                userNameProperty = getDataSource(dmsInfo).
                        fileGetProperty(dmsSessionID, dmsInfo, userNameProperty);
                if (userNameProperty != null) {
                    dmsUserName = userNameProperty.getValue();
                    // A name made only of whitespace counts as no name, so the client's name stays
                    // and verified is not set.
                    if (dmsUserName != null && dmsUserName.trim().length() > 0) {
                        userName = dmsUserName;
                        // DMS authentication if successful, should bypass the plugin one
                        verified = true;
                    }
                }
            } catch (VueRemoteException ex) {
                // A DMS error that carries GUI elements must reach the client so it can show a
                // login prompt or similar; any other failure only drops the DMS user name and is
                // logged.
                DMSRemoteException dmsException = DMSRemoteException.getInnerDMSRemoteException(ex);
                if (dmsException != null && dmsException.getGuiElements() != null) {
                    throw ex;
                }
                // dmsSessionID stays set after a failure that happens after it was issued, so
                // updateSessionID still runs once the real session exists.
                getLogger().warn("Could not query DMS user name", ex);
            }
        }

        // Direct connections skip the authentication requirement entirely; otherwise an unverified
        // client is refused when authentication is enabled.
        if (isDirect) {
            getLogger().debug("Bypassing isAuthenticationEnabled() in direct mode");
        } else if (verified == false && getSettings().isAuthenticationEnabled()) {
            throw new VueRemoteException("ERROR_UNAUTHENTICATED");
        }

        // A local session ID, when the administrator can give one, is passed to openSession; with
        // no administrator it stays null.
        ServerAdministrator serverAdministrator = getServerAdministrator();

        SessionID sessionID;
        SessionID localSessionID = null;
        if (serverAdministrator != null) {
            localSessionID = serverAdministrator.getLocalSessionID(userName, product);
        }

        // The effective user name is used here, so a name reported by the DMS becomes the
        // session's user.
        sessionID = getSessionManager().openSession(
                localSessionID, userName,
                clientID, product, properties);
        // A null or null-valued session ID from the session manager means no licence slot was
        // available.
        if (sessionID == null || sessionID.isNullSessionID()) {
            // The client receives the ERROR_LICENSEOVERLOAD token as the message.
            throw new VueRemoteException("ERROR_LICENSEOVERLOAD");
        }

        if (dmsSessionID != null) {
            // The same dmsInfo picks the data source again, so the source that got the temporary
            // ID is also the one told about the real ID.
            getDataSource(dmsInfo).updateSessionID(dmsSessionID, sessionID, dmsInfo);
        }

        // Element 0 is the new SessionID and element 1 the user name the session was opened under,
        // which may be the DMS name.
        return new Object[]{sessionID, userName};
    }

    /**
     * Turns the encrypted credential bytes sent by the client into an object for the
     * authenticator. Null input returns null without decrypting. A decryption failure and a
     * failure to rebuild the object are reported as separate errors.
     */
    private Object decryptObject(byte encryptedObjectBytes[]) throws VueRemoteException {
        Object credentials = null;
        if (encryptedObjectBytes == null) {
            // A null return is passed by sessionOpen straight to the authenticator.
            return credentials;
        }

        byte decryptedBytes[] = null;
        try {
            // The decrypted bytes must hold a serialized object stream that CredentialInputStream
            // accepts.
            decryptedBytes = Decrypter.getDecrypter().decrypt(encryptedObjectBytes);
            credentials = null;
        } catch (Exception e) {
            // decryptedBytes is still null when decrypt throws, so this wipes nothing in that
            // path; it only matters if assignment order changes.
            Crypto.obliterate(decryptedBytes);
            // Only the exception message is copied; the cause is not attached to the new
            // exception.
            throw new VueRemoteException("Object decryption failed:  " + e.getMessage());
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
            // The restricted stream checks every class descriptor before it is resolved, see
            // resolveClass below.
            ObjectInputStream objStream = new CredentialInputStream(bais);
            // Exactly one object is read; any bytes after it are ignored.
            credentials = objStream.readObject();
        } catch (Exception e) {
            // This message is separate from the decryption failure above: here the bytes were
            // decrypted but did not form an acceptable object.
            throw new VueRemoteException("Reconstruction of decrypted Object failed:  " + e.getMessage());
        }
        return credentials;
    }

    /**
     * Object stream used for decrypted client credentials; it accepts nothing but byte[][] and the
     * Object[]{String, char[]} of a user name and password, so that deserialization cannot reach
     * other classes.
     */
    private class CredentialInputStream extends ObjectInputStream {
        /**
         * ObjectInputStream reads the stream header in its constructor, so a short or corrupt
         * buffer already fails here, inside decryptObject's try block.
         */
        public CredentialInputStream(InputStream is) throws IOException {
            super(is);
        }

        @Override
        protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            // Only a two-dimensional byte array with its byte[] rows, an Object[] and a char[] may be deserialized from
            // the decrypted credentials (strings are read without a class); any other class name
            // fails before it is resolved or instantiated, so a crafted stream cannot build
            // arbitrary objects.
            if (!desc.getName().equals(byte[][].class.getName()) && !desc.getName().equals(Object[].class.getName())
                    && !desc.getName().equals(byte[].class.getName())
                    && !desc.getName().equals(char[].class.getName())) {
                // The exception names the rejected class, and the catch in decryptObject turns it
                // into the reconstruction error.
                throw new InvalidClassException(desc.getName(), "Invalid Credentials Type. Expecting byte[][] or Object[]{String, char[]}");
            }
            // Names that pass the check are resolved by the standard ObjectInputStream lookup.
            return super.resolveClass(desc);
        }
    }


    /**
     * Closes the session and, when the user is known, removes it from collaboration. Authorization
     * is kept while metafiles are still queued for generation, since the worker thread needs it;
     * the worker removes it once the session has gone.
     */
    public void sessionClose(
            SessionID sessionID, UserID userID, WIN_INIENTRY[] entries, DocID docIDs[]
    ) throws VueRemoteException {
        // The session manager closes the session first and returns the Session, or null, so its
        // remaining documents can be inspected below.
        Session session = getSessionManager().closeSession(sessionID, entries, docIDs);
        CollaborationManager collaborationManager = getCollaborationManager();
        // Collaboration cleanup is keyed by the user, not by the session. It is skipped for a null
        // user or when collaboration is off.
        if (collaborationManager != null && userID != null) {
            collaborationManager.globalSessionClose(userID);
        }

        // A null return skips both the metafile queue and the authorization removal.
        if (session != null) {
            if (session.hasMetaDocuments()) {
                addMetaRequest(session);
            } else {
                // A session that still has documents keeps its authorization.
                if (session.getDocumentCount() == 0) {
                    removeAuthorization(sessionID);
                }
            }
        }
    }

    /**
     * Called at the start of most collaboration methods below, and, in clbGetRemoteEvents, only
     * while the user is in a collaboration session.
     */
    void sessionTouch(SessionID sessionID) throws VueRemoteException {
        getSessionManager().sessionTouch(sessionID);
    }

    // RemoteObject: sessionID-related methods
    public byte[][] sessionRevise(SessionID sessionID, WIN_INIENTRY[] entries, byte[] key) throws VueRemoteException {
        // This and the profile and UI calls below go straight to the session manager; no session
        // or version check is made here.
        return getSessionManager().sessionRevise(sessionID, entries, key);
    }

    public byte[] sessionGetUI(SessionID sessionID, String key) throws VueRemoteException {
        return getSessionManager().sessionGetUI(sessionID, key);
    }

    public void sessionWriteProfile(SessionID sessionID, WIN_INIENTRY[] entries) throws VueRemoteException {
        getSessionManager().sessionWriteProfile(sessionID, entries);
    }

    public WIN_INIENTRY[] sessionReadProfile(SessionID sessionID, WIN_INIENTRY[] entries) throws VueRemoteException {
        return getSessionManager().sessionReadProfile(sessionID, entries);
    }

    /**
     * Streams a file to the client. IntelliStamp images are resolved through the data source of
     * the base document passed in flags[1]; every other name must resolve inside the client
     * directory, and only its last path segment is used there.
     */
    public byte[] sessionDownloadServerFile(SessionID sessionID, String file, Object flags[])
            throws VueRemoteException {
        // An unknown session skips to the refusal at the end of the method instead of throwing
        // from getSession.
        if (getSessionManager().getSession(sessionID) != null) {
            // This flag is computed but not used further down.
            boolean convertToWMF = (flags != null && flags.length > 1
                    && "CONVERT_TO_WMF".equals(flags[0]));

            // The prefix test is case-sensitive, so a name starting with "intellistamp." takes the
            // client-directory branch.
            if (file.startsWith("INTELLISTAMP.")) {
                // Example: "INTELLISTAMP.logo.png" gives the image name "logo.png".
                String imageName = file.substring("INTELLISTAMP.".length());
                // For this prefix flags must have at least two elements with a DocID in slot 1. A
                // null or shorter array, or another type in that slot, fails with an unchecked
                // exception.
                DocID baseDocID = (DocID) flags[1];
                Cache localCache = getLocalCache();
                // The null fourth argument is the DMS ID slot that setIntelliStampOptions fills,
                // so here the image is found by name alone.
                file = getDataSource(baseDocID).getIntelliStampImageFile(
                        sessionID, baseDocID, imageName, null, localCache);
            } else {
                // The check runs on the full name the client sent, but the joined path uses only
                // the last segment. Example: "sub/a.txt" is read as clientDir/a.txt.
                if (FileUtil.isValidFileInFolder(getSettings().getClientDir(), file)) {
                    file = FileUtil.joinPath(getSettings().getClientDir(), getFileName(file));
                } else {
                    throw new VueRemoteException("*** Security Warning: The client is attempting to" +
                            " access outside  " + getSettings().getClientDir() + ": " + file);
                }
            }
            // With throwOnError true, a failure to open the file is thrown to the client rather
            // than turned into null.
            ServerInputStream in = createServerInputStream(file, true, true);

            if (in != null) {
                try {
                    byte[] ret = in.readAllAndClose();
                    // The whole file has already been read into memory before this size check.
                    // Example: with a 10 MB threshold, a 12,582,912-byte file is reported as "12
                    // MB".
                    if (ret.length > getSettings().getStreamThreshold()) {
                        throw new VueRemoteException("Attempting to stream " +
                                ret.length / BYTES_PER_MB + " MB");

                    }
                    return ret;

                } catch (IOException e) {
                    // Read failures are wrapped with the IOException kept as the cause.
                    throw new VueRemoteException("Exception while reading server input stream",
                            e);
                }

            }
            // Reached only when no stream could be created.
            return null;
        }
        throw new VueRemoteException("Invalid session, request refused.");
    }

    /**
     * Always asks the DMS source, whatever source getDataSource would choose for this DocID.
     */
    private DocID queryDMSDocID(SessionID sessionID, DocID docID, Authorization dmsAuthorization)
            throws DMSRemoteException {
        return getDmsDataSource().queryDMSDocID(sessionID, docID, dmsAuthorization);
    }

    public void setAuthorization(SessionID sessionID, DMSContext dmsInfo,
                                 Authorization dmsAuthorization) throws VueRemoteException {
        // Routed through getDataSource, so package file and native contexts store their
        // authorization with their own source.
        getDataSource(dmsInfo).setAuthorization(sessionID, dmsInfo, dmsAuthorization);
    }

    /**
     * Authorization can be held by any of the three data sources, so all of them are cleared.
     */
    public void removeAuthorization(SessionID sessionID) {
        getDmsDataSource().removeAuthorization(sessionID);
        getNativeDataSource().removeAuthorization(sessionID);
        getPackageFileDataSource().removeAuthorization(sessionID);
    }

    /**
     * Defaults: deleteOnClose false, throwOnError false and allowMtimeChange false, so a failure
     * gives null.
     */
    private final ServerInputStream createTempInputStream(String remoteFile)
            throws VueRemoteException {
        return createTempInputStream(remoteFile, false);
    }

    private final ServerInputStream createTempInputStream(String remoteFile, boolean allowMtimeChange)
            throws VueRemoteException {
        return createServerInputStream(remoteFile, false, false, allowMtimeChange);
    }

    /**
     * Same as the four-argument form with allowMtimeChange false.
     */
    private final ServerInputStream createServerInputStream(
            String remoteFile, boolean deleteOnClose, boolean throwOnError)
            throws VueRemoteException {

        return createServerInputStream(remoteFile, deleteOnClose, throwOnError, false);
    }

    /**
     * Creates a stream over a server file. On failure the error is logged and, unless throwOnError
     * is set, null is returned, so callers must check for null.
     */
    private final ServerInputStream createServerInputStream(
            String remoteFile, boolean deleteOnClose, boolean throwOnError, boolean allowMtimeChange)
            throws VueRemoteException {

        // Stays null. It is returned only when construction failed and throwOnError is false.
        ServerInputStream stream = null;

        try {
            return new ServerInputStream(remoteFile, deleteOnClose, allowMtimeChange);
        } catch (VueRemoteException e) {
            getLogger().error("Unable to create ServerInputStream, file = " +
                    remoteFile, e);
            if (throwOnError) {
                // The original exception is rethrown unchanged, so its message and cause reach the
                // caller.
                throw e;
            }
        }

        return stream;
    }  // end of createServerInputStream()


    /**
     * The argument order here differs from the file-path overload: throwOnError comes before
     * deleteOnClose.
     */
    private final ServerInputStream createServerInputStream(
            byte[] fileContent, boolean throwOnError, boolean deleteOnClose)
            throws VueRemoteException {

        ServerInputStream stream = null;

        try {
            return new ServerInputStream(fileContent, deleteOnClose);
        } catch (VueRemoteException e) {
            // Only the buffer length is logged, never its content; a null buffer is logged as size
            // 0.
            int length = 0;
            if (fileContent != null) {
                length = fileContent.length;
            }
            getLogger().error("Unable to create ServerInputStream.  " +
                    "Data stream size = " + length, e);
            if (throwOnError) {
                throw e;
            }
        }

        return stream;
    }

    /**
     * Key used to name a document remotely. It is the DMS ID when there is one and the document is
     * not a package file; otherwise it is the original URL.
     */
    static final String getRemoteName(DocID docID) {
        // Example: a DocID with DMS ID "D42" that is not a package file gives "D42"; the same
        // DocID flagged as a package file gives its original URL. Null in gives null out.
        String remoteFile = null;
        if (docID != null) {
            if (docID.getDMSDocID() != null && !docID.isPackageFile()) {
                remoteFile = docID.getDMSDocID();
            } else {
                remoteFile = docID.getOriginalUrl();
            }
        }
        return remoteFile;
    }

    public DocID fileCreate(SessionID sessionID, DocID docID, WIN_INIENTRY entries[])
            throws VueRemoteException {
        // getSession checks the session first and throws for an unknown one before anything is
        // written.
        Session session = getSession(sessionID);
        getLogger().debug("Create file: " + docID);
        if (entries != null && entries.length > 0) {
            // Profile entries sent with the request are written before the document is created.
            sessionWriteProfile(sessionID, entries);
        }
        // A null preferred host leaves the choice of control host to createDocument.
        String controlHost = getPreferredServer(sessionID, docID);
        return getSessionManager().createDocument(sessionID, docID, controlHost);
    }

    /**
     * Makes the document available as a local file and returns its path. The source is tried in
     * this order: xref lookup, archive extraction, Mobile Pack parent, then the collaboration
     * upload and finally the data source. A file that turns out to be a package file is re-fetched
     * as a package and takes the base file's DMS identity and name.
     */
    private String fileDownload(SessionID sessionID, DocID docID, Authorization auth,
                                String controlHost, DocID rootDocID) throws VueRemoteException, RemoteException {
        // rootDocID names the document that collaboration resources are recorded on. Imports and
        // compares pass the host document, so their resources go onto it.
        if (rootDocID == null) {
            rootDocID = docID;
        }
        String localFile = null;
        // Xrefs, archive entries and Mobile Pack renditions are found from their parent, so none
        // of them needs the DMS authorization or DMS ID lookup done in the else branch.
        if (docID.isXRef()) {
            // controlHost picks the cache in which the xref is searched.
            localFile = getLocalXRefFile(sessionID, docID, controlHost);
        } else if (ArchiveUtil.isArchiveUrl(getRemoteName(docID))) {
            // The parent archive may be opened for a moment and closed again inside this call.
            localFile = getLocalArchiveFile(sessionID, docID, controlHost);
            if (localFile == null) {
                // Clears the "extracting" status so that polling clients stop waiting on the
                // failed archive.
                getDocument(sessionID, docID).setPrerequisiteStatus(null);
                throw new VueRemoteException("Invalid archive file name " + docID);
            }
        } else if (ArchiveUtil.isMobilePackUrl(getRemoteName(docID))) {
            // The parent's original URL is taken as the local file for now. Further down, when the
            // parent is a package file, the pack's rendition takes its place.
            localFile = docID.getParent().getOriginalUrl();
        } else {
            if (auth != null) {
                // Authorization is stored before the DMS ID query so that the query can use it.
                setAuthorization(sessionID, docID, auth);
            }

            if (docID.getDMSDocID() == null) {
                queryDMSDocID(sessionID, docID, auth);
            }
        }

        // The cache is chosen by controlHost, not by the session, so a document controlled by
        // another host is fetched into that host's cache.
        Cache cache = getCache(controlHost);
        if (localFile == null) {
            // The upload path is tried only in a collaboration session and only when collaboration
            // is enabled.
            if (sessionID.getClbSessionID() != null && getCollaborationManager() != null) {
                localFile = downloadCollaborationLocalFile(sessionID, docID, cache, rootDocID);
            }

            if (localFile == null) {
                // The data source is the last resort when no earlier step produced a file.
                localFile = getDataSource(docID).getLocalFile(sessionID, docID, cache);
            }
        }

        DocID parentDocID = docID.getParent();
        // A child of a package file that is itself a Mobile Pack URL is served from the pack's
        // rendition rather than the downloaded file.
        if (parentDocID != null && parentDocID.isPackageFile()) {
            if (ArchiveUtil.isMobilePackUrl(getRemoteName(docID))) {
                PackageFileManager packageFileManager = getPackageFileManager(cache);
                String packFilePath = docID.getParent().getOriginalUrl();
                localFile = packageFileManager.getRenditionFile(sessionID, packFilePath);
                String fileName = packageFileManager.getRenditionFileName(sessionID, packFilePath);
                if (fileName != null) {
                    docID.setDocName(fileName);
                }
            }
        } else if (localFile != null && docID.getDMSDocID() == null) {
            getSessionManager().getSession(sessionID);
            // Package files are detected only when the licensed product type supports them, and
            // only for files with a local copy and no DMS ID.
            int productType = getServer().getLicenseManager().getLicense().getProductType();
            if (Product.isPackageFileSupported(productType)) {
                PackageFileManager packageFileManager = getPackageFileManager(cache);
                if (packageFileManager != null && packageFileManager.isPackageFile(docID.getOriginalUrl())) {
                    // The flag is set before fetching again, because getDataSource decides by it
                    // whether the package source serves the document.
                    docID.setPackageFile(true);
                    localFile = getDataSource(docID).getLocalFile(sessionID, docID, cache);
                    DocID baseDocID = packageFileManager.getBaseFileDocID(
                            sessionID, docID.getOriginalUrl());
                    // getBaseFileDocID is assumed here to return a non-null value.
                    if (baseDocID.getDMSDocID() != null) {
                        docID.setDMSDocID(baseDocID.getDMSDocID());
                        docID.setDMSInfo(baseDocID.getDMSInfo());
                    }
                    // The document takes the base file's name even when the base file has no DMS
                    // ID.
                    docID.setDocName(baseDocID.getDocName());
                }
            }
        }

        return localFile;
    }


    private String downloadCollaborationLocalFile(SessionID sessionID, DocID docID,
                                                  Cache cache, DocID rootDocID) {
        String localFile = null;
        try {
            String url = docID.getOriginalUrl();
            int idx = url.indexOf("://");
            String protocol = null;
            if (idx >= 0) {
                protocol = url.substring(0, idx);
            }
            if (protocol != null && protocol.equalsIgnoreCase("upload")) {
                // An upload already in this cache is reused without a transfer.
                localFile = cache.getLocalName(url);
                // The display name becomes the last path segment of the upload URL.
                docID.setDocName(getFileName(url));
                if (localFile == null) {
                    try {
                        localFile = cache.getFileCacheName(url, -1L, -1, null);
                        if (localFile != null) {
                            // A failed transfer removes the cache entry reserved above so that no
                            // empty file is later taken as cached.
                            if (!server.getFileTransferManager().uploadRemoteFile(url, localFile)) {
                                cache.deleteCacheFile(url);
                                localFile = null;
                            }
                        }
                    } catch (RemoteException e) {
                        getLogger().error("Failed to download file" + docID, e);
                    }
                }
                // Resources are fetched only once the main file is present.
                if (localFile != null) {
                    PAN_RESOURCEINFO[] resourceInfos =
                            getCollaborationManager().getResolvedResources(
                                    sessionID.getClbSessionID(), docID);
                    // activeDocFile is null for the root document and the downloaded path for any
                    // other document, such as an imported model.
                    downloadCollaborationLocalFileResources(
                            sessionID, rootDocID, cache, resourceInfos,
                            rootDocID.getRemoteName().equals(docID.getRemoteName())
                                    ? null : localFile);
                }
            }
        } catch (Exception e) {
            // Every failure, including one from the collaboration manager, is logged. The method
            // then returns whatever localFile held; if that is null, the caller falls back to the
            // data source.
            getLogger().error("Failed to synchronize server cache for " + docID, e);
        }
        return localFile;
    }

    /**
     * For each resource with at least one selected file that could be cached, records the server
     * path and pushes that resource into the root document. Resources with nothing downloaded are
     * left untouched.
     */
    private void downloadCollaborationLocalFileResources(SessionID sessionID, DocID rootDocID,
                                                         Cache cache, PAN_RESOURCEINFO[] xrefs, String activeDocFile) throws RemoteException {
        if (xrefs == null || xrefs.length == 0) {
            return;
        }

        Document doc = null;

        try {
            // A missing root document is logged and ends the method, and no resources are
            // recorded.
            doc = getDocument(sessionID, rootDocID);
        } catch (VueRemoteException e) {
            getLogger().error("Failed to get document " + rootDocID, e);
        }
        if (doc == null) {
            return;
        }

        for (int i = 0; i < xrefs.length; i++) {
            PAN_RESOURCEINFO xref = xrefs[i];
            ResourceFile[] xrefFiles = xref.getResolvedFiles();
            boolean downloaded = false;
            // A null file list counts as empty, so the resource is left as it is.
            for (int j = 0; xrefFiles != null && j < xrefFiles.length; j++) {
                ResourceFile resourceFile = xrefFiles[j];

                // Files the client did not select are never transferred.
                if (resourceFile.isSelected()) {
                    String url = resourceFile.getResolvedPath();
                    String localFile = cache.getLocalName(url);
                    if (localFile == null) {
                        localFile = cache.getFileCacheName(url, -1L, -1, null);
                        if (localFile != null) {
                            // Same reserve-then-transfer steps as for the main file: a failed
                            // transfer deletes the reserved entry so no empty file is taken as
                            // cached.
                            if (!server.getFileTransferManager().uploadRemoteFile(url, localFile)) {
                                cache.deleteCacheFile(url);
                                localFile = null;
                            }
                        }
                    }
                    if (localFile != null) {
                        resourceFile.setServerResolvedPath(localFile);
                        downloaded = true;
                    }
                }
            }
            // Each resource is sent in its own array, so one failed update is logged and the
            // remaining resources are still processed.
            if (downloaded) {
                try {
                    PAN_RESOURCEINFO resourceArray[] = new PAN_RESOURCEINFO[]{xref};
                    doc.updateResolvedResources(resourceArray, activeDocFile);
                } catch (VueRemoteException e) {
                    getLogger().error("Failed to update resolved resources", e);
                }
            }
        }
    }

    private PAN_RESOURCEINFO[] downloadXRefs(SessionID sessionID, DocID docID, String controlHost)
            throws VueRemoteException {
        // The cache follows controlHost, as in fileDownload.
        Cache cache = getCache(controlHost);
        // A null result means there is nothing to record, and callers check for it.
        return getDataSource(docID).downloadXrefs(sessionID, docID, cache);
    }

    public DocID fileOpen(
            SessionID sessionID, DocID docID, Authorization docIDAuth, byte docData[],
            Map properties, TaskProgressListener listener
    ) throws VueRemoteException {
        // Calls from the client always allow resource resolving; only the internal reopen of a
        // parent archive passes false.
        return fileOpen(sessionID, docID, docIDAuth, docData, properties, listener, true);
    }

    /**
     * Opens a document. allowResourceResolving is false when a parent archive is re-opened
     * internally. On any failure the document is released; non-DMS failures also set the
     * "ERROR_PAGE" status first so polling clients learn of the error.
     */
    private DocID fileOpen(
            SessionID sessionID, DocID docID, Authorization docIDAuth, byte docData[],
            Map properties, TaskProgressListener listener, boolean allowResourceResolving
    ) throws VueRemoteException {
        if (docID == null) {
            throw new VueRemoteException("Null document ID was sent");
        }

        getLogger().debug("Open file: " + docID);

        // Timed only for the debug message after loading.
        long startTime = System.currentTimeMillis();

        try {
            // Throws for an unknown document, so the document must already have been created, for
            // example by fileCreate.
            Document doc = getDocument(sessionID, docID);
            String localFile;

            String controlHost = doc.getControlHostName();
            // A null rootDocID makes docID its own root.
            localFile = fileDownload(sessionID, docID, docIDAuth, controlHost, null);

            // Xrefs are fetched after the main file and from the same control host.
            PAN_RESOURCEINFO xrefs[] = downloadXRefs(sessionID, docID, controlHost);
            if (xrefs != null) {
                doc.updateResolvedResources(xrefs, null);
            }
            if (!allowResourceResolving || docID.isDMS() || docID.isPackageFile() || docID.getOriginalUrl().toLowerCase().startsWith("server://")) {
                doc.fileSetResourceResolvingEnabled(false);
            }

            String metafile = null;
            if (getSettings().isMetafileCachingEnabled()) {
                // With caching disabled, setFile gets a null metafile name.
                metafile = getCachedMetafile(sessionID, docID, controlHost);
            }

            // Must follow the download, because the temp folder is derived from where the cached
            // file was placed.
            setupTempFilesFolder(sessionID, docID, controlHost);

            // These flags reach setFile inside the caller's map; a null map means none of them is
            // sent.
            if (properties != null) {
                properties.put("UPLOAD_PROTOCOL", isUploadProtocol(docID) ? Boolean.TRUE : Boolean.FALSE);
                properties.put("EXTRACTED_FILE",
                        ArchiveUtil.isArchiveUrl(getRemoteName(docID)) ? Boolean.TRUE : Boolean.FALSE);
                // The xref array is passed as is, even when it is null.
                properties.put("CSI_XREFS", xrefs);
            }

            // setFile gets the downloaded path, the metafile cache name and any bytes the client
            // sent.
            getSessionManager().setFile(
                    sessionID, docID, localFile, metafile, docData, properties, listener);
            // Clearing the status stops getPartialResults from reporting a loading state that has
            // already ended.
            doc.setPrerequisiteStatus(null);
            // Stored after fileDownload, which may have changed the name, the package file flag
            // and the DMS identity.
            doc.setDocID(docID);

            long time = System.currentTimeMillis() - startTime;
            getLogger().debug("Open file: " + docID + ", time: " + time);

            // Credentials embedded in an ftp URL are removed before the DocID goes back to the
            // client.
            if (isFtpUrl(docID.getOriginalUrl())) {
                docID.setOriginalUrl(stripUrlAuthorization(docID.getOriginalUrl()));
            }
            return docID;

        } catch (DMSRemoteException ex) {
            if (docID != null) {
                // For DMS failures the document is released, but no error status is set.
                getSessionManager().releaseDocument(sessionID, docID);
            }
            getLogger().error("Unexpected DMS Exception while opening file", ex);
            // The DocID is attached so the client can tell which document the DMS error belongs
            // to.
            ex.setDMSDocID(docID);
            throw ex;

        } catch (Throwable ex) {
            getLogger().error("Failed to open file", ex);
            if (docID != null) {
                // getDocument returns null here if the document was never registered or is
                // already closed; then there is no status to set.
                Document doc = getSessionManager().getDocument(
                        getSessionManager().getSession(sessionID), docID);
                if (doc != null) {
                    doc.setPrerequisiteStatus("ERROR_PAGE");
                }
                getSessionManager().releaseDocument(sessionID, docID);
            }
            // Remote exceptions pass through unchanged; anything else, including errors, is
            // wrapped.
            if (ex instanceof VueRemoteException) {
                throw (VueRemoteException) ex;
            }
            throw new VueRemoteException("Unable to open file", ex);
        }
    }

    /**
     * Finds a local copy of an xref. Order: data source, then the parent's extraction folder by
     * full URL and then by bare name, then (in desktop mode only) the profile's XREFPATHS. Throws
     * when nothing is found.
     */
    private String getLocalXRefFile(SessionID sessionID, DocID docID, String controlHost)
            throws VueRemoteException {
        String url = docID.getOriginalUrl();
        // Example: the URL "dir/part.dwg" gives xref_name "part.dwg".
        String xref_name = getFileName(url);

        Cache cache = getCache(controlHost);
        String localFile = getDataSource(docID).getLocalXRefFile(sessionID, docID, cache);
        if (localFile == null) {
            // The parent's remote name is the key of the cache folder the parent was extracted to.
            String baseFile = getRemoteName(docID.getParent());

            // Try parent's "extracted" folder
            try {
                localFile = cache.directoryFileSearch(baseFile, url);
                // The second search, by bare name, is skipped when the URL already is a bare name.
                if (localFile == null && !url.equals(xref_name)) {
                    localFile = cache.directoryFileSearch(baseFile, xref_name);
                }
            } catch (RemoteException e) {
                getLogger().debug("Failed to search in base file's cache", e);
            }
        }

        if (localFile == null && isHeavyVersion()) {
            // Search in XRefPaths
            Session session = getSessionManager().getSession(sessionID);
            // The paths are read from the session profile under section Options; a missing value
            // skips this search.
            String xRefPaths = session.getProfile().getValue("Options", "XREFPATHS");
            if (xRefPaths != null) {
                try {
                    localFile = cache.searchXRefDirectories(url, xRefPaths);
                    if (localFile == null && !url.equals(xref_name)) {
                        localFile = cache.searchXRefDirectories(xref_name, xRefPaths);
                    }
                } catch (RemoteException e) {
                    getLogger().debug("Failed to search in xref directories", e);
                }
            }
        }
        if (localFile != null) {
            getLogger().debug("Loading XRef " + localFile + " from cache for XRef: " + xref_name);
        } else {
            // The message uses the bare xref name, and a FileNotFoundException is attached as the
            // cause.
            throw new VueRemoteException("Can't open XRef: " + xref_name,
                    new FileNotFoundException("XRef file " + xref_name + " not found"));
        }
        return localFile;
    }

    /**
     * Returns the local path of an archive entry. When the parent archive is not open in this
     * session it is opened temporarily and closed again afterwards.
     */
    private String getLocalArchiveFile(SessionID sessionID, DocID docID, String controlHost)
            throws VueRemoteException {
        DocID parentDocID = docID.getParent();
        // Without a parent DocID, one is rebuilt from the archive URL of the entry.
        if (parentDocID == null) {
            parentDocID = new DocID(ArchiveUtil.getArchiveParentUrl(docID.getOriginalUrl()));
        }

        if (getSessionManager().getDocument(sessionID, parentDocID) == null) {
            getLogger().debug("Re-opening parent document " + parentDocID);
            parentDocID = getSessionManager().createDocument(sessionID, parentDocID, controlHost);
            // This internal open runs without authorization, data, properties or listener, and
            // with resource resolving turned off.
            fileOpen(sessionID, parentDocID, null, null, null, null, false);
        }

        String localFile = null;

        try {
            // documentInfo reads fileInfo with reset FALSE.
            DocumentInfo baseFileInfo = documentInfo(sessionID, parentDocID);
            // If the base file is an archive, find the desired file locally.
            if (baseFileInfo.getType() == 6) {
                localFile = getExtractedFileName(sessionID, docID, parentDocID, docID.getOriginalUrl());
                // The display name becomes the entry's path relative to the archive's extraction
                // folder.
                docID.setDocName(getRelativeExtractedFile(localFile,
                        docID.getParent() != null ? getRemoteName(docID.getParent()) :
                                ArchiveUtil.getArchiveParentUrl(docID.getOriginalUrl()),
                        getCache(controlHost)));
            } else {
                // localFile stays null here, and fileDownload then reports an invalid archive
                // name.
                getLogger().warn("Trying to open files inside non-archive files " + docID);
            }
        } catch (RemoteException e) {
            getLogger().debug("Failed to get extracted file name " + parentDocID, e);
        }

        // A parent that differs from docID's own parent was created above and is closed again;
        // equals is used because the object was replaced.
        if (parentDocID != null && !parentDocID.equals(docID.getParent())) {
            getLogger().debug("Closing re-opened document " + parentDocID);
            // Closing also queues any metafile work the close produces.
            fileClose(sessionID, parentDocID);
        }

        return localFile;
    }

    /**
     * Last path segment after either separator. For example "a/b\\c.dwg" gives "c.dwg", and a name
     * with no separator is returned whole.
     */
    private String getFileName(String name) {
        return name.substring(getLastPath(name).length());
    }

    /**
     * Keeps the trailing separator: for a/b\c.dwg the result is a/b\. With no separator, max(-1,
     * -1) + 1 is 0 and the result is empty.
     */
    private String getLastPath(String name) {
        return name.substring(
                0, Math.max(name.lastIndexOf("/"), name.lastIndexOf("\\")) + 1);
    }

    /**
     * Returns the host that should control a new document. Archive entries follow their parent's
     * host, or this server when none is known. Upload and server URLs must stay on this server.
     * For all others, null leaves the choice open.
     */
    private String getPreferredServer(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        String url = docID.getOriginalUrl();
        if (ArchiveUtil.isArchiveUrl(url) && docID.getParent() != null) {
            Document parent = getSessionManager().getDocument(sessionID, docID.getParent());
            String controlHost = (parent == null ? getSettings().getServerName() : parent.getControlHostName());
            return (controlHost == null ? getSettings().getServerName() : controlHost);
        }

        // Same parsing as isUploadProtocol: the text before the first "://", compared without
        // regard to case.
        int idx = url.indexOf("://");
        String protocol = null;
        if (idx >= 0) {
            protocol = url.substring(0, idx);
        }

        if ("upload".equalsIgnoreCase(protocol)
                || "server".equalsIgnoreCase(protocol)) {
            return getSettings().getServerName();
        }
        // Null lets createDocument choose the host.
        return null;
    }

    /**
     * Points the document's TempFilesFolder option at the directory of its cached file. A cache
     * lookup failure is only logged and the option is left unset.
     */
    private void setupTempFilesFolder(SessionID sessionID, DocID docID, String controlHost)
            throws VueRemoteException {
        Cache cache = getCache(controlHost);
        // The key joins the document's remote name with the DocID, as getCachedMetafile does for
        // its lookups.
        String url = DataSource.getRemoteKey(docID.getRemoteName(), docID);
        String localFile = null;
        try {
            localFile = cache.getLocalName(url);
        } catch (RemoteException e) {
            getLogger().error("Failed to get local file for " + url, e);
        }
        if (localFile != null) {
            // Example: a cached file /cache/ab/x.dwg gives /cache/ab/ as TempFilesFolder, trailing
            // separator included.
            String tempPath = getLastPath(localFile);
            Document doc = getDocument(sessionID, docID);
            doc.updateProfile("Options",
                    "TempFilesFolder", tempPath);
        }
    }

    /**
     * Probes the document's VCET process. If it does not answer, the document is closed and FALSE
     * is returned; an unknown document also returns FALSE.
     */
    public Boolean fileGetState(SessionID sessionID, DocID docID) throws VueRemoteException {
        // Uses the session manager directly, so an unknown document gives FALSE instead of an
        // exception.
        Document doc = getSessionManager().getDocument(sessionID, docID);
        if (doc != null) { // Document exists, test if it still valid

            Exception ex = null;
            try {

                // If the VCET does not answer, we assume document is disconnected
                doc.getVcetControl().getProcessID();
                return Boolean.TRUE;
            } catch (RemoteException e) {
                ex = e;
            }

            // Document is disconnected
            getLogger().info("Cleaning up disconnected document (server went down?)\n" +
                    "session  = " + sessionID + "\n" +
                    "document = " + docID, ex);

            try {
                // ex is reset so that a close that works logs with no exception attached.
                ex = null;
                // Closing also queues any metafile work for the document.
                fileClose(sessionID, docID); // Close the document
            } catch (VueRemoteException e) {
                // Ignore exceptions
                ex = e;
            }

            getLogger().debug("Closed down document", ex);
        }
        return Boolean.FALSE;
    }


    public void fileClose(SessionID sessionID, DocID docID) throws VueRemoteException {
        // closeFile may return a session with metafile work; addMetaRequest ignores null and
        // sessions without it.
        addMetaRequest(getSessionManager().closeFile(sessionID, docID));
    }

    /**
     * True when the document can be brought into the local cache. This downloads it as a side
     * effect and uses the local host.
     */
    public boolean fileExists(SessionID sessionID, DocID docID, Authorization auth)
            throws VueRemoteException {
        String localFile = null;
        try {
            // A VueRemoteException from the download is not caught and reaches the caller; only a
            // RemoteException turns into false.
            localFile = fileDownload(sessionID, docID, auth, null, null);
        } catch (RemoteException e) {
            getLogger().error("Failed to download file " + docID, e);
        }
        return localFile != null;
    }

    /**
     * Opens a stream for the client to upload into the local cache. A description, when given, is
     * used as a cache-name prefix. The cached file keeps the client's modification date.
     */
    public ServerOutputStream sessionGetServerOutputStream(
            SessionID sessionID, PAN_CtlFileInfo info) throws VueRemoteException {
        if (getSessionManager().getSession(sessionID) != null) {
            Cache cache = getLocalCache();
            String cacheName = null;
            try {
                // The description, when not empty, goes into the five-argument call, and the name,
                // date and size are passed in both forms.
                String prefix = info.getDescription();
                // If description contains "prefix" information, try to use it
                if (prefix != null && prefix.length() > 0) {
                    cacheName = cache.getFileCacheName(
                            prefix, null, info.getFileName(), info.getDate(), info.getFileSize());
                } else {
                    cacheName = cache.getFileCacheName(
                            info.getFileName(), info.getDate(), info.getFileSize(), null);
                }
            } catch (RemoteException e) {
                throw new VueRemoteException("Unable to getFileCacheName", e);
            }

            ServerOutputStream outStream = null;
            try {
                outStream = new ServerOutputStream(cacheName, 2);
            } catch (Exception e) {
                throw new VueRemoteException("Unable to create ServerOutputStream", e);
            }
            // Set before the stream is returned; sessionGetFileCacheInfo later matches cached
            // files by name, date and size.
            outStream.setLastModified(info.getDate());
            // The stream is tied to this connection and to the caller's session ID.
            outStream.synchronizeWith(this, sessionID);
            return outStream;
        }
        throw new VueRemoteException("Invalid session, request refused.");
    }

    /**
     * Returns info when the file is already cached, info with its date set to -1 when it is too
     * large to cache, and null when the client should upload it.
     */
    public PAN_CtlFileInfo sessionGetFileCacheInfo(SessionID sessionID, PAN_CtlFileInfo info)
            throws VueRemoteException {
        if (getSessionManager().getSession(sessionID) != null) {
            Cache cache = getLocalCache();
            try {
                // A match on name, date and size counts as cached, and the same info object is
                // returned unchanged.
                if (cache.isCached(info.getFileName(), info.getDate(), info.getFileSize())) {
                    return info;            // File already exists locally
                } else if (cache.isTooBigToBeCached(info.getFileSize())) {
                    // File is too big to be cached
                    getLogger().warn("File " + info.getFileName() + " is too big to be uploaded, size = " +
                            info.getFileSize() + ".\n" + "  Check chache size");
                    info.setDate(-1);
                    return info;
                }
            } catch (RemoteException e) {
                throw new VueRemoteException("Unable to check cached version", e);
            }
            // Null asks the client to upload; the info is not changed in this case.
            return null; // File does not exist locally
        }
        throw new VueRemoteException("Invalid session, request refused.");
    }

    /**
     * Unlike getSessionManager().getSession, never returns null; the message covers both a timeout
     * and a restart.
     */
    private final Session getSession(SessionID sessionID)
            throws VueRemoteException {
        Session session = getSessionManager().getSession(sessionID);
        if (session != null) {
            return session;
        }
        throw new VueRemoteException(
                "Invalid session identifier (timeout or server restarted): " + sessionID);
    }

    /**
     * The session is checked first, so an unknown session and an unknown document give different
     * messages; getPartialResults tells them apart by this text.
     */
    private final Document getDocument(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        Session session = getSession(sessionID);
        Document doc = getSessionManager().getDocument(session, docID);
        if (doc != null) {
            return doc;
        }
        throw new VueRemoteException("Invalid document identifier: " + docID + "\n" +
                "for session " + sessionID + "\n" +
                "Reason: Document already closed (on error or timeout), " +
                "AutoVue server restarted or doc server crashed.");
    }

    /**
     * reset must not be null. For package files, the rendition flag is added; for type 5 files
     * with the "Unknown Format" description, whether a metafile is included in the pack is also
     * recorded.
     */
    public PAN_CtlFileInfo fileInfo(
            SessionID sessionID, DocID docID, Boolean reset, Boolean includeLayerPageList,
            TaskProgressListener listener)
            throws VueRemoteException {
        // Any non-null reset passes, FALSE included, and the value itself is passed on to the
        // document.
        if (reset != null) {
            Document doc = getDocument(sessionID, docID);
            PAN_CtlFileInfo fileInfo = doc.fileInfo(reset, includeLayerPageList, listener);
            if (docID.isPackageFile()) {
                // Package file facts come from the manager belonging to the cache of the
                // document's control host.
                Cache cache = getCache(sessionID, docID);
                try {
                    PackageFileManager packageFileManager = getPackageFileManager(cache);
                    if (packageFileManager != null) {
                        fileInfo.setRendition(packageFileManager.getRenditionFileName(
                                sessionID, docID.getOriginalUrl()) != null);
                        if (fileInfo.getType() == 5 &&
                                "Unknown Format".equals(fileInfo.getDescription())) {
                            fileInfo.setFromMetafile(packageFileManager.isMetafileIncluded(
                                    sessionID, docID.getOriginalUrl()));
                        }
                    }
                } catch (RemoteException e) {
                    throw new VueRemoteException("Unable to get rendition for Mobile Pack", e);
                }
            }
            return fileInfo;
        }
        throw new VueRemoteException("Invalid forceFileLoad flag");
    }

    public DocumentInfo documentInfo(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        // Passes FALSE for both reset and includeLayerPageList, with no listener.
        PAN_CtlFileInfo fileInfo = fileInfo(sessionID, docID, Boolean.FALSE, Boolean.FALSE, null);
        return new DocumentInfo(fileInfo);
    }

    public Object fileGetGlobalAttributeInfo(SessionID sessionID, DocID docID,
                                             String tag, Object defaultValue)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetGlobalAttributeInfo(tag, defaultValue);
    }

    /**
     * The page is set before reading info so that the info describes that page. The bound check
     * only applies when the page count is positive.
     */
    public PageInfo pageInfo(SessionID sessionID, DocID docID, Integer page, Boolean reset,
                             Boolean nodePath, TaskProgressListener listener)
            throws VueRemoteException {
        // The page is changed through the user-initiated path, and fileSetPage throws if the
        // document does not stay on it.
        fileSetPage(sessionID, docID, page, Boolean.TRUE);
        PAN_CtlFileInfo fileInfo = fileInfo(sessionID, docID, reset, nodePath, listener);
        // Example: with 3 pages, page 4 is refused; a page count of 0 lets any page through.
        if (fileInfo.getPagesNumber() > 0 && page > fileInfo.getPagesNumber()) {
            throw new VueRemoteException("Page " + page + " is out of bounds. numpages = " + fileInfo.getPagesNumber());
        }
        return new PageInfo(fileInfo);
    }

    public DocID fileClone(SessionID sessionID, DocID docID) throws VueRemoteException {
        // The session manager makes the clone, and its new DocID is returned.
        return getSessionManager().cloneDocument(sessionID, docID);
    }

    public PAN_VIEWPORT[] fileGetViewportsState(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetViewportsState();
    }

    public void fileSetViewportsState(SessionID sessionID, DocID docID, PAN_VIEWPORT viewports[])
            throws VueRemoteException {
        getDocument(sessionID, docID).fileSetViewportsState(viewports);
    }

    public PAN_LAYER[] fileGetLayersState(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetLayersState();
    }

    public void fileSetLayersState(SessionID sessionID, DocID docID, PAN_LAYER layers[])
            throws VueRemoteException {
        getDocument(sessionID, docID).fileSetLayersState(layers);
    }

    public PAN_XREF[] fileGetXRefsState(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetXRefsState();
    }

    public void fileSetXRefsState(SessionID sessionID, DocID docID, PAN_XREF xrefs[])
            throws VueRemoteException {
        getDocument(sessionID, docID).fileSetXRefsState(xrefs);
    }

    public PAN_BLOCK[] fileGetBlocksNames(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetBlocksNames();
    }

    public Integer fileGetBlock(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        // Boxed because the remote method returns an Integer.
        return new Integer(getDocument(sessionID, docID).fileGetBlock());
    }

    public void fileSetBlock(SessionID sessionID, DocID docID, Integer index,
                             TaskProgressListener listener)
            throws VueRemoteException {
        // A null index is refused before the document is looked up.
        if (index != null) {
            getDocument(sessionID, docID).fileSetBlock(index, listener);
        } else {
            throw new VueRemoteException("Null block index");
        }
    }

    public void fileAddEntityHighlight(SessionID sessionID, DocID docID, PAN_CtlShowEntity[] data)
            throws VueRemoteException {
        getDocument(sessionID, docID).fileAddEntityHighlight(data);
    }

    public void fileRemoveEntityHighlight(SessionID sessionID, DocID docID,
                                          PAN_CtlShowEntity[] data)
            throws VueRemoteException {
        getDocument(sessionID, docID).fileRemoveEntityHighlight(data);
    }

    public void fileClearEntityHighlight(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        getDocument(sessionID, docID).fileClearEntityHighlight();
    }

    public PAN_VIEW[] fileGetViewsNames(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetViewsNames();
    }

    public PAN_VIEW fileGetView(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetView();
    }

    public void fileSetView(
            SessionID sessionID, DocID docID, PAN_VIEW view, Integer index,
            TaskProgressListener listener
    ) throws VueRemoteException {
        // A null view index is refused before the document is looked up; the view itself is passed
        // on even if null.
        if (index != null) {
            getDocument(sessionID, docID).fileSetView(view, index, listener);
        } else {
            throw new VueRemoteException("Null view index");
        }
    }

    public void fileSetPage(
            SessionID sessionID, DocID docID, Integer page, Boolean userInitiated
    ) throws VueRemoteException {
        if (page != null) {
            Document doc = getDocument(sessionID, docID);
            // userInitiated is passed to the document unchanged.
            doc.fileSetPage(page, userInitiated);
            // The document may keep its previous page when the requested one is invalid; the
            // read-back catches that.
            if (doc.fileGetPage() != page.intValue()) {
                throw new VueRemoteException("Invalid page number");
            }
        } else {
            throw new VueRemoteException("Null page number ");
        }
    }

    private void fileSetPage(SessionID sessionID, DocID docID, Integer page)
            throws VueRemoteException {
        // Page changes made by this class are marked as not user initiated.
        fileSetPage(sessionID, docID, page, Boolean.FALSE);
    }

    public void fileSetRotate(SessionID sessionID, DocID docID, Integer rotate)
            throws VueRemoteException {
        if (rotate != null) {
            getDocument(sessionID, docID).fileSetRotate(rotate);
        } else {
            throw new VueRemoteException("Null rotation angle");
        }
    }

    public void fileSetFlip(SessionID sessionID, DocID docID, Integer flip)
            throws VueRemoteException {
        if (flip != null) {
            getDocument(sessionID, docID).fileSetFlip(flip);
        } else {
            throw new VueRemoteException("Invalid document identifier\n");
        }
    }

    public Long fileGetImageEx(SessionID sessionID, DocID docID, Integer key)
            throws VueRemoteException {
        if (key != null) {
            // The key is passed as a primitive int and the result is boxed for the remote return
            // type.
            return new Long(getDocument(sessionID, docID).fileGetImageEx(key.intValue()));
        } else {
            throw new VueRemoteException("fileGetImageEx: invalid arguments");
        }
    }

    public void fileSetImageEx(SessionID sessionID, DocID docID, Integer key, Long value)
            throws VueRemoteException {
        // Both must be present; otherwise the document is not looked up.
        if (key == null || value == null) {
            throw new VueRemoteException("fileSetImageEx: invalid arguments\n");
        }

        getDocument(sessionID, docID).fileSetImageEx(key, value);
    }

    public void fileSetTileMode(SessionID sessionID, DocID docID, Integer mode)
            throws VueRemoteException {
        if (mode != null) {
            getDocument(sessionID, docID).fileSetTileMode(mode);
        } else {
            throw new VueRemoteException("fileSetTileMode: invalid arguments\n");
        }
    }

    public void fileSetBaseFont(SessionID sessionID, DocID docID, Font font)
            throws VueRemoteException {
        if (font != null) {
            getDocument(sessionID, docID).fileSetBaseFont(font);
        } else {
            throw new VueRemoteException("fileSetBaseFont: Invalid argument");
        }
    }

    public void fileEnableModes(SessionID sessionID, DocID docID, Integer modes,
                                Boolean on)
            throws VueRemoteException {
        if (modes != null && on != null) {
            getDocument(sessionID, docID).fileEnableModes(modes, on);
        } else {
            throw new VueRemoteException("fileEnableModes: invalid arguments\n");
        }
    }

    public void fileEnableOptions(SessionID sessionID, DocID docID, Integer options,
                                  Integer value)
            throws VueRemoteException {
        if (options != null && value != null) {
            getDocument(sessionID, docID).fileEnableOptions(options, value);
        } else {
            throw new VueRemoteException("fileEnableOptions: invalid arguments\n");
        }
    }

    public PAN_RESOURCEINFO[] fileGetResourceInfoState(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        PAN_RESOURCEINFO[] xrefsState =
                getDocument(sessionID, docID).fileGetResourceInfoState();

        // Direct connections skip the name shortening below.
        boolean direct = getSettings().isDirectConnection();
        if (xrefsState != null && !direct) {
            for (int i = 0; i < xrefsState.length; i++) {
                PAN_RESOURCEINFO xref = xrefsState[i];
                // Only resources in state 1 are reduced to a bare file name, so server paths are
                // hidden from remote clients. Direct connections keep the full paths.
                if (xref.getState() != 1) {
                    continue;
                }
                String name = xref.getName();
                // Example: "dir/sub/y.dwg" gives "y.dwg". The backslash is tried only when there
                // is no slash, so "a\b/c" gives "c".
                int j = name.lastIndexOf('/');
                if (j < 0) {
                    j = name.lastIndexOf('\\');
                }
                // j > 0 leaves a name that starts with its only separator unchanged.
                if (j > 0) {
                    xref.setName(name.substring(j + 1));
                }
            }
        }

        // Convert file paths to relative names
        if (xrefsState != null && docID.getOriginalDocID().isPackageFile()) {
            // This runs for every resource whatever its state, and also for direct connections.
            // Example: /cache/x/part.dwg becomes part.dwg.
            for (int i = 0; i < xrefsState.length; i++) {
                ResourceFile[] xrefFiles = xrefsState[i].getResolvedFiles();
                for (int j = 0; xrefFiles != null && j < xrefFiles.length; j++) {
                    String path = xrefFiles[j].getResolvedPath();
                    if (path != null) {
                        xrefFiles[j].setResolvedPath(getFileName(path));
                    }
                }
            }
        }
        return xrefsState;
    }

    public PAN_CtlSearchInfo fileSearch(SessionID sessionID, DocID docID, PAN_CtlSearchInfo info)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileSearch(info);
    }

    public String[] fileGetStrings(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetStrings();
    }

    public ServerFontMetrics[] fileGetFontMetrics(SessionID sessionID, DocID docID, int[] codes)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetFontMetrics(codes);
    }

    public PAN_BOOKMARK[] fileGetBookmarks(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetBookmarks();
    }

    public PAN_LINK[] fileGetLinks(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetLinks();
    }

    public int[][] fileGetSpreadSheetDimensions(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        // A null PrintInfo is passed to the document.
        return fileGetSpreadSheetDimensions(sessionID, docID, null);
    }

    public int[][] fileGetSpreadSheetDimensions(SessionID sessionID, DocID docID, PrintInfo info)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetSpreadSheetDimensions(info);
    }

    public byte[] fileGetDrawingInfo(
            SessionID sessionID, DocID docID, byte[] buffer, String name, PAN_CtlRange range)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetDrawingInfo(buffer, name, range);
    }

    public PAN_Format[] fileGetConvertFormats(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetConvertFormats();
    }

    /**
     * Always returns null.
     */
    byte[] convertToWMF(byte bytes[]) throws VueRemoteException {
        return null;
    }

    /**
     * Maps each "Markup" property to its local cache file; other properties are skipped. Returns
     * null rather than an empty array when there are none.
     */
    private String[] getLocalMarkupNames(
            SessionID sessionID, DocID docID, Property markups[]
    ) throws VueRemoteException {
        // markups must not be null, since its length is read without a check. The cache is that of
        // the document's control host.
        Cache cache = getCache(sessionID, docID);
        Vector markupList = new Vector();
        for (int i = 0; i < markups.length; i++) {
            String tag = markups[i].getName();
            if ("Markup".equals(tag)) {
                // Each markup's local cache file name comes from the data source of the document.
                markupList.addElement(getDataSource(docID).getMarkupCacheFile(
                        sessionID, docID, markups[i], cache));
            }
        }
        String[] localMarkups = null;
        if (markupList.size() > 0) {
            localMarkups = new String[markupList.size()];
            // copyInto keeps the order of the Markup entries.
            markupList.copyInto(localMarkups);
        }

        return localMarkups;
    }

    /**
     * Renders a document. For EMF output the result file is streamed back; if that stream exceeds
     * DirectRenderLimit KB (30720 by default, i.e. 31,457,280 bytes) and the document is not type
     * 4, it is rendered again as DIB and the smaller of the two results is returned.
     */
    public Object fileRender(SessionID sessionID, DocID remoteFile,
                             RenderOptions renderOptions)
            throws VueRemoteException {
        Document doc = getDocument(sessionID, remoteFile);
        String directRedraw = null;
        PrintInfo printInfo = renderOptions.getPrintInfo();
        if (printInfo != null && printInfo.properties != null) {
            // Markup descriptors become local cache file names before rendering; printInfo.markups
            // becomes null when none of them is a Markup.
            printInfo.markups = getLocalMarkupNames(sessionID, remoteFile, printInfo.properties);
        }
        OverlayInfo[] overlays = null;
        if (printInfo != null) {
            overlays = printInfo.overlays;
        }
        // The session manager pairs the overlays; a null overlay list is passed as is.
        Hashtable overlayVcetPairs = getSessionManager().getOverlaysVcetPairs(sessionID, overlays);
        String fileName = null;
        // A render straight to a named server file is honoured only when SystemFlags is enabled,
        // and in that case nothing is streamed.
        if (renderOptions.getPrintInfo() != null
                && renderOptions.getPrintInfo().fileName != null
                && SystemFlags.isEnabled()) {
            fileName = renderOptions.getPrintInfo().fileName;
        }
        // For EMF a String result is taken as a cache file name. Any other format or result type
        // is returned unchanged.
        Object result = doc.fileRender(overlayVcetPairs, renderOptions, fileName);

        String format = renderOptions.getFormat();
        if (result instanceof String &&
                "EMF".equals(format)) {
            if (fileName != null) {
                return null;
            }
            try {
                CacheFileInputStream cacheFileInputStream =
                        new CacheFileInputStream(getCache(sessionID, remoteFile), (String) result, false, true);
                ServerInputStream stream = new ServerInputStream(cacheFileInputStream, false);

                Session session = getSessionManager().getSession(sessionID);
                UserProfile profile = session.getProfile();
                // Kilobytes; it is multiplied by 1024 before the comparison below.
                long directRenderLimit = 30720L;
                try {
                    String renderLimit = profile.getValue(
                            "OPTIONS", "DirectRenderLimit");
                    if (renderLimit != null) {
                        // An unparseable limit is ignored and the default is kept.
                        directRenderLimit = Long.parseLong(renderLimit);
                    }
                } catch (Exception e) {
                    // ignore
                }

                // Example: with the default 30720, a 40,000,000-byte EMF exceeds 31,457,280 and
                // triggers the DIB retry, while a 20,000,000-byte one is returned directly.
                // Without a PrintInfo there is no retry.
                if (printInfo != null && stream.length() > directRenderLimit * 1024 &&
                        documentInfo(sessionID, remoteFile).getType() != 4) {
                    // forceUseDIB stays set on the caller's PrintInfo after this call.
                    printInfo.forceUseDIB = true;
                    renderOptions.setPrintInfo(printInfo);
                    directRedraw = null;
                    try {
                        // If the retry fails it is logged and the EMF stream is kept.
                        directRedraw = (String) doc.fileRender(overlayVcetPairs, renderOptions, fileName);
                    } catch (VueRemoteException e) {
                        getLogger().warn("Could not render with forceUseDIB enabled", e);
                    }
                    if (directRedraw != null) {
                        ServerInputStream directRedrawServerInputStream =
                                new ServerInputStream(new CacheFileInputStream(
                                        getCache(sessionID, remoteFile), directRedraw, false, true),
                                        false);
                        // On a tie the EMF stream is kept and the DIB stream is closed.
                        if (directRedrawServerInputStream.length() < stream.length()) {
                            stream.close();
                            stream = directRedrawServerInputStream;
                        } else {
                            directRedrawServerInputStream.close();
                        }
                    }
                }
                result = stream;
            } catch (IOException e) {
                throw new VueRemoteException("Failed to initialize stream", e);
            }
        }

        return result;
    }

    /**
     * Converts a document. An HSF rendition is written to a "mobile" cache path; other formats go
     * through convert. A rendition is saved back to the data source as a new document with no DMS
     * ID; otherwise the file is streamed, unless it was written to a named file.
     */
    public ServerInputStream fileConvert(
            SessionID sessionID, DocID remoteFile, ConvertOptions options,
            TaskProgressListener listener)
            throws VueRemoteException {
        if (options == null) {
            throw new VueRemoteException("Null covert options");
        }

        String fileName = null;
        // A named output is honoured only with SystemFlags enabled; otherwise fileName stays null
        // and the result is streamed.
        if (SystemFlags.isEnabled()
                && options.getFileName() != null) {
            fileName = options.getFileName();
        }
        String renditionFile = null;
        if (HSF_FORMAT.equals(options.getFormat())) {
            try {
                // The property asks the data source for a path ending in .hsf in the "mobile" area
                // of the document's cache.
                Property property = new Property("CSI_RenditionType", HSF_FORMAT);
                property.addChildProperty("CSI_DocName", ".hsf");
                renditionFile = getDataSource(remoteFile)
                        .getCacheFilePath(sessionID, remoteFile, property, "mobile",
                                getCache(sessionID, remoteFile));
            } catch (Exception e) {
                throw new VueRemoteException("Failed to get a temporary file name from the cache", e);
            }
            // The document writes the rendition to renditionFile. It gets options.getFileName()
            // directly, without the SystemFlags check applied to other formats.
            getDocument(sessionID, remoteFile).createMobileRendition(
                    options.getFileName(), renditionFile, getSettings());
        } else {
            renditionFile = convert(sessionID, remoteFile, options, fileName, listener);
        }
        if (renditionFile != null) {
            try {
                Cache cache = getCache(sessionID, remoteFile);
                // A rendition file that is missing from the cache makes the method return null
                // without an error.
                if (cache.fileExists(renditionFile, -1)) { // file exists
                    if (options.isRendition()) {
                        CacheFileInputStream cacheFileInputStream =
                                new CacheFileInputStream(cache, renditionFile, false, true);
                        // The saved rendition records its format, that it is compressed, and the
                        // DMS ID of the original base document.
                        Property[] properties = new Property[]{
                                new Property("CSI_RenditionType", options.getFormat()),
                                new Property("CSI_Compression", "true"),
                                new Property("CSI_BaseDocID", remoteFile.getOriginalDocID().getDMSDocID())
                        };
                        DocID savedRenditionID = new DocID(remoteFile);
                        savedRenditionID.setDMSDocID(null);
                        Property saveProperty = null;
                        try {
                            saveProperty = getDataSource(remoteFile).fileSave(
                                    sessionID, savedRenditionID, cacheFileInputStream, properties);
                        } finally {
                            // The stream is closed even when saving throws.
                            cacheFileInputStream.close();
                        }
                        if (saveProperty == null) {
                            throw new VueRemoteException("Save failed, returned null id");
                        }
                        return null;
                    } else {
                        if (fileName != null) {
                            return null;
                        }

                        CacheFileInputStream cacheFileInputStream =
                                new CacheFileInputStream(cache, renditionFile, false, true);
                        // The client receives a stream over the cached result.
                        return new ServerInputStream(cacheFileInputStream, false);
                    }
                }
            } catch (IOException e) {
                // DMS errors are passed on unchanged so the client still receives their details.
                if (e instanceof DMSRemoteException) {
                    throw (VueRemoteException) e;
                }
                throw new VueRemoteException("Failed to stream converted file", e);
            }
        } else {
            throw new VueRemoteException("Failed to convert file");
        }
        return null;
    }

    /**
     * Options that are not 2D are assumed to be 3D; passing any other subclass fails with a
     * ClassCastException.
     */
    private String convert(SessionID sessionID, DocID remoteFile, ConvertOptions options,
                           String fileName, TaskProgressListener listener)
            throws VueRemoteException {
        String convertedFile;
        Document session = getDocument(sessionID, remoteFile);
        if (options instanceof ConvertOptions2D) {
            // Markup properties become local cache names before the 2D conversion, as in
            // fileRender.
            if (((ConvertOptions2D) options).getProperties() != null) {
                Property[] markups = ((ConvertOptions2D) options).getProperties();
                ((ConvertOptions2D) options).setMarkups(getLocalMarkupNames(sessionID, remoteFile, markups));
            }
            OverlayInfo[] overlays = ((ConvertOptions2D) options).getOverlays();
            // Overlays are paired as in fileRender.
            Hashtable overlayVcetPairs = getSessionManager().getOverlaysVcetPairs(sessionID, overlays);
            convertedFile = session.fileConvert((ConvertOptions2D) options, overlayVcetPairs,
                    fileName, listener);
        } else {
            // The 3D conversion takes no overlays or markups.
            convertedFile = session.fileConvert3D((ConvertOptions3D) options,
                    fileName, listener);
        }
        return convertedFile;
    }

    public Boolean fileCanCreateMetafile(SessionID sessionID, DocID remoteFile)
            throws VueRemoteException {
        Document doc = getDocument(sessionID, remoteFile);
        // TRUE when the document already uses a metafile or could create one under the current
        // settings.
        if (doc.usesMetafile() || doc.canCreateMetafile(getSettings())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * client controls creating the metafile (default true), mobile also converts it to an HSF
     * rendition, and stream controls returning it (default true). Clones cannot create metafiles.
     */
    public ServerInputStream fileGetMetafile(
            SessionID sessionID, DocID remoteFile, Boolean client, Boolean mobile,
            Boolean stream) throws VueRemoteException {
        Document doc = getDocument(sessionID, remoteFile);

        // Example: all three arguments null means create and stream, with no mobile rendition.
        boolean createFile = (client == null || client.booleanValue());
        boolean render = (mobile != null && mobile.booleanValue());
        boolean streamToClient = (stream == null || stream.booleanValue());

        ServerInputStream inputStream = null;
        // Read before creation; the same name is used for streaming and for the rendition check
        // after the document has been destroyed.
        String filename = doc.getMetafileName();
        if (createFile) {
            if (!doc.usesMetafile()) {
                try {
                    // Clones are refused even when the settings would allow a metafile.
                    if (!doc.canCreateMetafile(getSettings()) ||
                            doc.isClone()) {
                        throw new VueRemoteException("Metafile creation not supported");
                    } else {
                        // The fourth argument is true only when the caller does not want the file
                        // streamed.
                        getDataSource(remoteFile).createMetafile(
                                doc, getSessionManager().getSession(sessionID), remoteFile,
                                !streamToClient, getLocalCache());
                    }
                } finally {
                    // The document is destroyed after an attempt to create its metafile, whether
                    // or not it succeeded.
                    doc.destroy();
                }
            }
            if (streamToClient) {
                // Both deleteOnClose and throwOnError are true here.
                inputStream = createServerInputStream(filename, true, true);
            }
        }

        if (render) {
            // Mobile renditions are saved back through the DMS, so non-DMS documents are refused.
            if (!remoteFile.isDMS()) {
                throw new VueRemoteException(
                        "Mobile Rendition is not supported within a non integrated deployment");
            }
            try {
                Cache cache = getCache(doc.getControlHostName());
                // A length of zero or less means the metafile is missing or empty, and no
                // rendition is attempted.
                if (cache.getLocalFileLength(filename) <= 0) {
                    throw new VueRemoteException(
                            "Cannot create mobile rendition from invalid " + "streaming file");
                }
            } catch (RemoteException e) {
                throw new VueRemoteException(
                        "Remote Exception received while trying to access the streaming file", e);
            }
            // These options send fileConvert into its HSF branch and then into the rendition save.
            ConvertOptions renditionOptions = new ConvertOptions3D();
            renditionOptions.setRendition(true);
            renditionOptions.setFormat(HSF_FORMAT);
            renditionOptions.setOverwrite(true);
            renditionOptions.setCancelable(null);
            // fileConvert passes this name to createMobileRendition as the source file.
            renditionOptions.setFileName(filename);
            // The result is not needed: a rendition is saved, not streamed.
            fileConvert(sessionID, remoteFile, renditionOptions, null);
        }
        return inputStream;
    }

    public Boolean fileMarkupExists(SessionID sessionID, DocID docID, Property markup)
            throws VueRemoteException {
        // Called only to check the session and the document; it throws if either is unknown.
        getDocument(sessionID, docID);
        fileMarkupCheckProperty(markup);
        // The lookup uses the local cache, whatever the document's control host.
        boolean exists = getDataSource(docID).fileMarkupExists(
                sessionID, docID, markup, getLocalCache());
        if (exists) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public Property fileMarkupGetList(SessionID sessionID, DocID docID, Boolean complete)
            throws VueRemoteException {
        getDocument(sessionID, docID);
        // complete must not be null, because it is unboxed directly.
        return getDataSource(docID).fileMarkupGetList(sessionID, docID, complete.booleanValue());
    }

    public Property fileMarkupGetListFromDMS(SessionID sessionID, DocID docID, Boolean complete)
            throws VueRemoteException {
        DocID baseDocID = null;
        Cache cache = getCache(sessionID, docID);
        try {
            PackageFileManager packageFileManager = getPackageFileManager(cache);
            // The pack stores the base file's DocID, so the list comes from the base document's
            // own source.
            baseDocID = packageFileManager.getBaseFileDocID(sessionID, docID.getOriginalUrl());
        } catch (RemoteException e) {
            throw new VueRemoteException("Failed to get base file's DMS DocID from the Mobile Pack.", e);
        }
        if (baseDocID != null) {
            try {
                return getDataSource(baseDocID).fileMarkupGetList(
                        sessionID, baseDocID, complete.booleanValue());
            } catch (VueRemoteException ex) {
                DMSRemoteException dmsException = DMSRemoteException.getInnerDMSRemoteException(ex);
                if (dmsException != null && dmsException.getDMSDocID() == null) {
                    // The base DocID is set on the DMS error only when the error names none yet,
                    // so an inner document identity is kept.
                    dmsException.setDMSDocID(baseDocID);
                }
                throw ex;
            }
        }
        return null;
    }

    private void fileMarkupCheckProperty(Property markup) throws VueRemoteException {
        // The name comparison is exact and case-sensitive.
        if (markup == null || !markup.getName().equals("Markup")) {
            throw new VueRemoteException("Invalid markup property: " + markup);
        }
    }

    /**
     * Returns the markup's content. Package file markups come straight from the pack. CSI markups
     * are read from their file. Other markup formats are converted to target format 0 when markup
     * conversion is enabled, and refused otherwise.
     */
    public byte[] fileMarkupOpen(SessionID sessionID, DocID docID, Property markup)
            throws VueRemoteException {
        getDocument(sessionID, docID);
        fileMarkupCheckProperty(markup);
        DataSource dataSource = getDataSource(docID);
        // Decided by the source that getDataSource chose, so any DocID routed to the package
        // source is read from the pack.
        if (dataSource instanceof PackageFileDataSource) {
            byte[] markupContent = dataSource.fileMarkupData(
                    sessionID, docID, markup, getLocalCache());
            if (markupContent == null) {
                throw new VueRemoteException("Markup " + markup + " is not in the list");
            } else {
                return markupContent;
            }
        } else {
            String fileName = getDataSource(docID).fileMarkupOpen(
                    sessionID, docID, markup, getLocalCache());
            if (fileName == null) {
                throw new VueRemoteException("Markup " + markup + " is not in the list");
            } else if (MarkupManager.isCSIMarkup(fileName)) {
                // Read and return the markup's content
                ServerInputStream in = createServerInputStream(fileName, true, true);
                if (in != null) {
                    try {
                        return in.readAllAndClose();
                    } catch (Exception e) {
                        throw new VueRemoteException("Unable to read markup", e);
                    }
                }
            } else {
                if (getSettings().isMarkupConvertEnabled()) {
                    try {
                        // A document that is not open leaves the method to return null at the end.
                        Document doc = getSessionManager().getDocument(sessionID, docID);
                        if (doc != null) {
                            // throwOnError is false here, so a failed open gives null and the read
                            // inside the try fails as "Unable to read markup".
                            ServerInputStream in = createServerInputStream(fileName, true, false);
                            try {
                                byte[] markupContent = in.readAllAndClose();
                                MarkupConvertOptions options = new MarkupConvertOptions();
                                // Format 0 is requested, and the document does the conversion.
                                options.setTargetFormat(0);
                                markupContent = doc.fileConvertMarkup(markupContent, options);
                                // The converted bytes are wrapped in a stream and read back whole.
                                return createServerInputStream(markupContent, true, true).readAllAndClose();
                            } catch (Exception e) {
                                throw new VueRemoteException("Unable to read markup", e);
                            }
                        }
                    } catch (IOException e) {
                        throw new VueRemoteException("Exception while reading server input stream", e);
                    }
                } else {
                    Property nameProperty = markup.getFirstChildWithName("CSI_DocName");
                    // The error text uses the markup's CSI_DocName when present, else the
                    // property's value.
                    String name = nameProperty != null ? nameProperty.getValue() : markup.getValue();
                    throw new VueRemoteException("Unsupported markup: " + name);
                }
            }
        }
        return null;
    }

    /**
     * With overwrite, the markup is committed to the data source under the session user. Without
     * it, the data is only written to the local markup cache file.
     */
    public Property fileMarkupSave(SessionID sessionID, DocID docID, Property markup,
                                   byte[] data, Boolean overwrite)
            throws VueRemoteException {
        getDocument(sessionID, docID);
        try {
            fileMarkupCheckProperty(markup);
            // overwrite must not be null, because it is unboxed directly.
            if (overwrite.booleanValue()) {
                Session session = getSessionManager().getSession(sessionID);
                // The returned Property replaces the caller's and is what the client gets back.
                markup = getDataSource(docID).fileMarkupSave(sessionID, session.getUserName(), docID, markup, data);
            } else {
                Cache cache = getCache(sessionID, docID);
                // Temporary saves go to the cache of the document's control host.
                String fileName = getDataSource(docID).getMarkupCacheFile(
                        sessionID, docID, markup, cache);
                getDataSource(docID).saveMarkupDataToFile(data, fileName, cache);
            }
            return markup;
        } catch (DMSRemoteException ex) {
            getLogger().error("DMS Exception occured during markup save", ex);
            ex.setDMSDocID(docID);
            throw ex;
        } catch (Exception e) {
            // Any other failure, a bad markup property included, is logged and wrapped.
            getLogger().error("Unable to commit save", e);
            throw new VueRemoteException("Unable to commit save", e);
        }
    }

    public void fileDeleteTempMarkups(SessionID session, DocID docID, Property[] markups)
            throws VueRemoteException {
        // Empty or null input returns before the document is even checked.
        if (markups == null || markups.length == 0)
            return;

        getDocument(session, docID);
        Cache cache = getCache(session, docID);
        for (int i = 0; i < markups.length; i++) {
            try {
                String name = (getDataSource(docID).createMarkupFileName(session, docID, markups[i]));
                cache.deleteCacheFile(name);
            } catch (RemoteException e) {
                getLogger().warn("Unable to delete temp markup: " + markups[i], e);
                // The first failure stops the loop, so later markups are not deleted.
                throw new VueRemoteException("Unable to delete temp markup: " + markups[i], e);
            }
        }
    }

    public byte[] fileConvertMarkup(SessionID sessionID, DocID docID, String remoteMarkupName,
                                    MarkupConvertOptions options)
            throws VueRemoteException {

        try {
            Cache cache = getLocalCache();
            // remoteMarkupName must already be in the local cache; nothing is downloaded here.
            String fileName = cache.getLocalName(remoteMarkupName);
            if (fileName != null) {
                Document doc = getSessionManager().getDocument(sessionID, docID);
                if (doc != null) {
                    ServerInputStream in = createServerInputStream(fileName, true, false);
                    try {
                        byte[] markupContent = in.readAllAndClose();
                        // Uses the caller's options, whereas fileMarkupOpen always asks for format
                        // 0.
                        return createServerInputStream(doc.fileConvertMarkup(markupContent, options), true, true).readAllAndClose();
                    } catch (Exception e) {
                        throw new VueRemoteException("Unable to read markup", e);
                    }
                }
            } else {
                throw new VueRemoteException("File " + remoteMarkupName + " is not cached");
            }
        } catch (IOException e) {
            throw new VueRemoteException("Exception while reading server input stream", e);
        }
        // Reached when the document is not open in the session.
        return null;
    }

    /**
     * Action 0 rewrites the file list to local cache names. Action 3 deletes the library. Action 1
     * deletes the library being edited and replaces its name with its file name before the
     * document rebuilds it. Libraries are reloaded only on success.
     */
    public Boolean[] fileProcessSymbolLibrary(
            SessionID sessionID, DocID docID, SymbolLibraryRequest request,
            TaskProgressListener listener
    ) throws VueRemoteException, RemoteException {
        // Example: action 0 with files r1 and r2 builds a new request listing their local cache
        // names; a name not in the cache becomes null.
        if (request.getAction() == 0) {
            Cache cache = getCache(sessionID, docID);
            int numFiles = request.getNumFiles();
            String[] localFiles = new String[numFiles];
            for (int i = 0; i < numFiles; i++) {
                String remoteName = request.getFile(i);
                localFiles[i] = cache.getLocalName(remoteName);
            }
            // The rebuilt request keeps the library's name, description, author, keywords and
            // action.
            request = new SymbolLibraryRequest(
                    request.getLibraryName(), request.getLibraryDescription(),
                    request.getLibraryAuthor(), request.getLibraryKeywords(),
                    request.getAction(), localFiles);
        }

        if (request.getAction() == 3) {
            // This delete passes true, while action 1 below passes false.
            boolean success = getDataSource(docID)
                    .getMarkupManager().getSymbolManager().deleteLibrary(
                            request.getLibraryName(), true);
            return new Boolean[]{new Boolean(success)};
        } else {
            if (request.getAction() == 1) {
                MarkupManager manager = getDataSource(docID).getMarkupManager();
                // The file name is read before the library entry is deleted.
                String libFileName = manager.getSymbolManager().getFileName(
                        request.getEditLibrary());
                manager.getSymbolManager().deleteLibrary(request.getEditLibrary(), false);
                if (libFileName != null) {
                    request.setEditLibrary(libFileName);
                }
            }
            Document doc = getSessionManager().getDocument(sessionID, docID);
            // The symbol directory from the settings goes with the request.
            if (doc.fileProcessSymbolLibrary(request, getSettings().getSymbolDir(), listener)) {
                getDataSource(docID).getMarkupManager().getSymbolManager().updateLibraries();
                return new Boolean[]{Boolean.TRUE};
            } else {
                return new Boolean[]{Boolean.FALSE};
            }
        }
    }

    /**
     * Builds a Mobile Pack from the document. When the client excluded resources, a temporary
     * document is created without them for the metafile and the rendition; it is released, and its
     * temporary metafile deleted, in the finally block.
     */
    public ServerInputStream fileCreatePackageFile(SessionID sessionID, DocID docID,
                                                   MobilePackOptions mobilePackOptions)
            throws VueRemoteException {
        Cache cache = getCache(sessionID, docID);
        String packageFileName = null;
        String packageMetaFileName = null;
        DocID docIDToSave = null;
        try {
            PackageFileInfo packageFileInfo = new PackageFileInfo();
            // The base file is fetched through the document's own source into the cache of its
            // control host.
            String baseFile = getDataSource(docID).getLocalFile(sessionID, docID, cache);
            packageFileInfo.setBaseFile(baseFile);
            packageFileInfo.setBaseFileDocID(docID);
            // All document properties, with their current values, go into the pack.
            Property listProp = getListAllProperty(sessionID, docID);
            packageFileInfo.setBaseFileProperty(listProp);
            // "skip" is the inverse here: including the streaming file leaves the base file out of
            // the pack.
            boolean skipBaseFile = mobilePackOptions.isStreamingFileIncluded();
            packageFileInfo.setBaseFileIncluded(!skipBaseFile);
            if (mobilePackOptions.isStreamingFileIncluded()) {
                if (isResourceSettingChanged(mobilePackOptions)) {
                    docIDToSave = createDocument(sessionID, docID, mobilePackOptions.getResources());
                    if (docIDToSave == null) {
                        throw new DMSRemoteException("Pack'n'Go file creation failed: unable to create metafile.");
                    }
                    Document document = getDocument(sessionID, docIDToSave);
                    // The temporary document gets its own metafile name so that the original
                    // document's metafile is not overwritten.
                    packageMetaFileName = document.getMetafileName() + ".packagefile";
                    document.setMetafileName(packageMetaFileName);
                }
                String metaFileName = getMetafile(sessionID, docID, docIDToSave);
                if (metaFileName == null) {
                    throw new DMSRemoteException("Pack'n'Go file creation failed: unable to create metafile.");
                }

                packageFileInfo.setMetafile(metaFileName);
            }
            ConvertOptions renditionOptions = mobilePackOptions.getConvertOptions();
            if (renditionOptions != null) {
                // When the metafile step already made a temporary document, the rendition reuses
                // it.
                if (docIDToSave == null && isResourceSettingChanged(mobilePackOptions)) {
                    docIDToSave = createDocument(sessionID, docID, mobilePackOptions.getResources());
                    if (docIDToSave == null) {
                        throw new DMSRemoteException("Pack'n'Go file creation failed: unable to create rendition.");
                    }
                }
                String renditionFileName = getRendition(
                        sessionID, docIDToSave != null ? docIDToSave : docID,
                        renditionOptions);
                if (renditionFileName == null) {
                    throw new DMSRemoteException("Pack'n'Go file creation failed: unable to create rendition.");
                } else {
                    packageFileInfo.setRendition(
                            renditionFileName, renditionOptions.getFormat());
                }
            }
            packageFileInfo.setResources(mobilePackOptions.getResources());
            // The list is read with complete FALSE, and only its first GUI child is kept.
            Property[] markupInfos = fileMarkupGetList(
                    sessionID, docID, Boolean.FALSE).
                    getChildrenWithName("GUI");
            if (markupInfos != null && markupInfos.length > 0) {
                packageFileInfo.setMarkupGUI(markupInfos[0]);
            }
            Property[] markups = mobilePackOptions.getMarkups();
            if (markups != null) {
                packageFileInfo.setMarkupList(mobilePackOptions.getMarkups());
                for (int i = 0; i < markups.length; i++) {
                    // Each markup's bytes are read the same way a client reads them; a null result
                    // is skipped.
                    byte[] markupData = fileMarkupOpen(sessionID, docID, markups[i]);
                    if (markupData != null) {
                        packageFileInfo.setMarkupData(markups[i], markupData);
                    }
                }
            }
            Session session = getSessionManager().getSession(sessionID);
            UserProfile profile = session.getProfile();
            Property markupPolicy = null;
            DataSource dataSource = getDataSource(docID);
            try {
                markupPolicy = dataSource.fileGetProperty(sessionID, docID, new Property("CSI_MarkupPolicy"), profile);
            } catch (VueRemoteException e) {
                if (!profile.getBoolean("AutoVueMobile", "EnforceMarkupPolicy", false)) {
                    // The markup policy could not be queried; the package is created
                    // without markup policy information unless the EnforceMarkupPolicy
                    // profile option is set, in which case the exception is rethrown
                } else {
                    throw e;
                }
            }
            packageFileInfo.setMarkupPolicy(markupPolicy);
            setIntelliStampOptions(sessionID, docID, packageFileInfo);
            // set the PackageFileCryptoInfo
            PackageFileCryptoInfo cryptoInfo = new PackageFileCryptoInfo(3);
            if (mobilePackOptions.getEncryptionAlgorithm() != null) {
                cryptoInfo.setEncryptionAlgorithm(mobilePackOptions.getEncryptionAlgorithm());
            }
            // A key size of zero or less keeps the default.
            if (mobilePackOptions.getEncryptionKeySize() > 0) {
                cryptoInfo.setEncryptionKeySize(mobilePackOptions.getEncryptionKeySize());
            }
            if (mobilePackOptions.getHashAlgorithm() != null) {
                cryptoInfo.setHashAlgorithm(mobilePackOptions.getHashAlgorithm());
            }
            // Zero iterations is accepted; only a negative value keeps the default.
            if (mobilePackOptions.getHashIterations() >= 0) {
                cryptoInfo.setHashIterations(mobilePackOptions.getHashIterations());
            }
            if (mobilePackOptions.getHashSalt() != null) {
                cryptoInfo.setHashSalt(mobilePackOptions.getHashSalt());
            }
            packageFileInfo.setCryptoInfo(cryptoInfo);
            // Set the password.
            packageFileInfo.setPassword(mobilePackOptions.getPassword());
            // Set the expiry date.
            packageFileInfo.setExpiryDate(mobilePackOptions.getExpiryDate());
            // Set the markup passwords.
            packageFileInfo.setMarkupPasswords(getMarkupPasswords(mobilePackOptions));
            PackageFileManager packageFileManager = getPackageFileManager(cache);
            String fileName = null;
            // The pack is written under a caller-chosen name only when SystemFlags is enabled, and
            // then nothing is streamed back.
            if (SystemFlags.isEnabled()) {
                fileName = mobilePackOptions.getFileName();
            }
            // The manager writes the pack and returns its cache path, or null.
            packageFileName = packageFileManager.createPackageFile(packageFileInfo, fileName);
            // A null path or a file missing from the cache leads to the null at the end.
            if (packageFileName != null && cache.fileExists(packageFileName, -1)) {
                if (fileName != null) {
                    return null;
                }
                CacheFileInputStream is = new CacheFileInputStream(cache, packageFileName, false, true);
                ServerInputStream serverInputStream = new ServerInputStream(is, false);
                // The stream carries the pack file's modification time from disk.
                serverInputStream.setLastModified(new File(packageFileName).lastModified());
                return serverInputStream;
            }
        } catch (RemoteException e) {
            throw new VueRemoteException("Pack'n'Go file creation failed.", e);
        } catch (DMSRemoteException e) {
            throw e;
        } catch (VueRemoteException e) {
            throw new VueRemoteException("Pack'n'Go file creation failed.", e);
        } catch (IOException e) {
            throw new VueRemoteException("Pack'n'Go file creation failed.", e);
        } finally {
            if (docIDToSave != null) {
                // Released in every case, success or failure.
                getSessionManager().releaseDocument(sessionID, docIDToSave);
            }
            if (packageMetaFileName != null) {
                // Set only when a temporary document was made, so only its private metafile is
                // removed.
                File file = new File(packageMetaFileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return null;
    }

    /**
     * Maps markup document names to their passwords. Markups without a password are left out. The
     * result is non-null, possibly empty, once any markup has a CSI_DocName, and null otherwise.
     */
    private HashMap getMarkupPasswords(MobilePackOptions mobilePackOptions) {
        HashMap result = null;
        Property[] markups = mobilePackOptions.getMarkups();
        if (markups != null) {
            for (int i = 0; i < markups.length; i++) {
                Property markupDocNameProp = markups[i].getFirstChildWithName("CSI_DocName");
                if (null != markupDocNameProp) {
                    String markupDocName = markupDocNameProp.getValue();
                    // Get the markup password for this markup.
                    byte[] markupPassword = mobilePackOptions.getMarkupPassword(markupDocName);
                    if (null == result) {
                        result = new HashMap();
                    }
                    if (null != markupPassword) {
                        result.put(markupDocName, markupPassword);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only 2D options produce a rendition; other types return null, which the caller reports as a
     * failure.
     */
    private String getRendition(SessionID sessionID, DocID docID, ConvertOptions options)
            throws VueRemoteException {
        Document doc = getDocument(sessionID, docID);
        String renditionFileName = null;
        if (options instanceof ConvertOptions2D) {
            ConvertOptions2D renditionOptions = (ConvertOptions2D) options;
            // Each Markup entry is opened from the data source, and a markup that cannot be found
            // stops the rendition.
            if (((ConvertOptions2D) options).getProperties() != null) {
                Property[] markups = renditionOptions.getProperties();
                Cache cache = getCache(sessionID, docID);
                if (markups != null) {
                    // The array keeps the caller's positions, so non-Markup entries leave null
                    // slots, unlike getLocalMarkupNames, which drops them.
                    String[] localMarkups = new String[markups.length];
                    for (int i = 0; i < markups.length; i++) {
                        String tag = markups[i].getName();
                        if ("Markup".equals(tag)) {
                            String fileName = getDataSource(docID).fileMarkupOpen(
                                    sessionID, docID, markups[i], cache);
                            if (fileName == null) {
                                throw new VueRemoteException("Markup " + markups[i] + " is not in the list");
                            } else {
                                localMarkups[i] = fileName;
                            }
                        }
                    }
                    renditionOptions.setMarkups(localMarkups);
                }
            }
            // Resource resolving is switched off during the conversion and restored afterwards,
            // but it is not restored if fileConvert throws.
            boolean resourceResolvingEnabled = doc.isResourceResolvingEnabled();
            if (resourceResolvingEnabled) {
                doc.fileSetResourceResolvingEnabled(false);
            }

            // No overlays, file name or listener are used for pack renditions.
            renditionFileName = doc.fileConvert(renditionOptions, null, null, null);

            if (resourceResolvingEnabled) {
                doc.fileSetResourceResolvingEnabled(true);
            }
            if (renditionFileName == null) {
                throw new VueRemoteException("Can not generate rendition");
            }
        }
        return renditionFileName;
    }

    /**
     * True when any resolved file is marked as excluded, meaning the pack needs a separate
     * document without those resources.
     */
    private boolean isResourceSettingChanged(MobilePackOptions options) {
        PAN_RESOURCEINFO[] resourceInfos = options.getResources();
        if (resourceInfos == null) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < resourceInfos.length; i++) {
            ResourceFile[] resolvedFiles = resourceInfos[i].getResolvedFiles();
            if (resolvedFiles != null) {
                for (int j = 0; j < resolvedFiles.length; j++) {
                    // The first excluded file ends the search.
                    if (resolvedFiles[j].isResourceExcluded()) {
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    return changed;
                }
            }
        }
        return changed;
    }

    private DocID createDocument(
            SessionID sessionID, DocID docID, PAN_RESOURCEINFO[] resourceinfo)
            throws VueRemoteException {
        // Throws if the document is not open; the open document is passed with the resource list.
        Document doc = getDocument(sessionID, docID);
        return getSessionManager().createDocument(sessionID, docID, doc, resourceinfo);
    }

    /**
     * Metafile for the pack. The temporary document is used when there is one; otherwise an
     * existing metafile is reused or a new one is generated.
     */
    private String getMetafile(SessionID sessionID, DocID docID, DocID tempDocID)
            throws VueRemoteException, RemoteException {
        String metaFileName = null;
        if (tempDocID != null) {
            // The temporary document always generates a new metafile.
            metaFileName = getMetafile(sessionID, tempDocID);
        } else {
            Document doc = getDocument(sessionID, docID);
            if (doc.usesMetafile()) {
                // An existing metafile is reused without checking its length.
                metaFileName = doc.getMetafileName();
            } else {
                metaFileName = getMetafile(sessionID, docID);
            }
        }
        return metaFileName;
    }

    private String getMetafile(SessionID sessionID, DocID docID)
            throws VueRemoteException, RemoteException {
        String metaFileName = null;
        Document doc = getDocument(sessionID, docID);
        // Without metafile support null is returned, and the pack creation then fails.
        if (doc.canCreateMetafile(getSettings())) {
            Session session = getSessionManager().getSession(sessionID);
            Cache cache = getCache(sessionID, docID);
            // Runs in the caller's thread, not through the worker queue.
            getDataSource(docID).createMetafile(
                    doc, session, docID, true, cache);
            // A generated metafile of zero length counts as a failure and null is returned.
            if (cache.getLocalFileLength(doc.getMetafileName()) > 0) {
                metaFileName = doc.getMetafileName();
            }
        }
        return metaFileName;
    }

    /**
     * Adds IntelliStamp definition and images to the pack. Any failure to read the property
     * silently skips IntelliStamps. Non-DMS images must be inside the client directory and are
     * skipped otherwise.
     */
    private void setIntelliStampOptions(
            SessionID sessionID, DocID docID, PackageFileInfo packageFileInfo)
            throws VueRemoteException {
        Session session = getSessionManager().getSession(sessionID);
        UserProfile profile = session.getProfile();
        Property property = null;
        try {
            property = getDataSource(docID).fileGetProperty(sessionID, docID,
                    new Property("CSI_IntelliStamp"), profile);
        } catch (Exception e) {
            // can not get intellistamp information, ignore it
        }
        if (property == null) {
            return;
        }
        Property definition = property.getFirstChildWithName(
                "CSI_IntelliStamp_Definition");
        if (definition == null) {
            return;
        }
        packageFileInfo.setIntelliStampDefinition(definition);

        Property imageList = property.getFirstChildWithName(
                "CSI_IntelliStamp_Images");
        if (imageList == null) {
            return;
        }
        Property[] images = imageList.getChildren();
        if (images == null) {
            return;
        }
        DataSource dataSource = getDataSource(docID);
        Cache cache = getCache(sessionID, docID);
        for (int i = 0; i < images.length; i++) {
            // Each image must have a CSI_DocName child; its value names the image.
            String docName = images[i].getFirstChildWithName(
                    "CSI_DocName").getValue();
            Property docIDProp = images[i].getFirstChildWithName("CSI_DocID");
            String dmsDocID = null;
            if (docIDProp != null) {
                dmsDocID = docIDProp.getValue();
            }
            String imageFile = null;
            if (dmsDocID == null) {
                // Both the check and the join use only the last segment of the name.
                if (FileUtil.isValidFileInFolder(getSettings().getClientDir(), getFileName(docName))) {
                    imageFile = FileUtil.joinPath(getSettings().getClientDir(), getFileName(docName));
                } else {
                    getLogger().error("Error while " +
                            " invoking setIntelliStampOptions with file " + getFileName(docName));
                    continue;
                }
            } else {
                // DMS images are resolved by their DMS ID into the document's cache.
                imageFile = dataSource.getIntelliStampImageFile(
                        sessionID, docID, docName, dmsDocID, cache);
            }
            if (imageFile != null) {
                // Images are keyed by their full CSI_DocName.
                packageFileInfo.addIntelliStampImage(docName, imageFile);
            }
        }
    }

    /**
     * Returns the list of all properties with each entry replaced by its current value; entries
     * the data source did not return keep their listed value.
     */
    private Property getListAllProperty(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        // fileGetProperty checks the document first.
        Property listAllProperty = fileGetProperty(sessionID, docID, "CSI_ListAllProperties");
        if (listAllProperty != null) {
            Property[] propList = listAllProperty.getChildren();
            if (propList != null) {
                String[] propNames = new String[propList.length];
                for (int i = 0; i < propList.length; i++) {
                    propNames[i] = propList[i].getName();
                }
                Property[] updatedProps = fileGetProperties(sessionID, docID, propNames);
                if (updatedProps != null) {
                    // Example: list [a, b] with updates [b'] gives [a, b']. Names match exactly
                    // and the first match wins.
                    for (int i = 0; i < propList.length; i++) {
                        for (int j = 0; j < updatedProps.length; j++) {
                            if (propList[i].getName().equals(updatedProps[j].getName())) {
                                propList[i] = updatedProps[j];
                                break;
                            }
                        }
                    }
                }
                // A new Property with the same name replaces the listed one.
                listAllProperty = new Property(listAllProperty.getName(), propList);
            }
        }

        return listAllProperty;
    }

    private PackageFileManager getPackageFileManager(Cache cache)
            throws VueRemoteException, RemoteException {
        // The manager is looked up by the cache's host name.
        return ((PackageFileDataSource) getPackageFileDataSource()).
                getPackageFileManager(cache.getHost());
    }

    public ServerInputStream fileGetPackageFile(SessionID sessionID, DocID docID)
            throws VueRemoteException, RemoteException {
        Cache cache = getCache(sessionID, docID);
        String updatedPackFile = null;
        try {
            // The pack's original URL is the cache key of the updated pack.
            updatedPackFile = cache.getLocalName(docID.getOriginalUrl());
        } catch (RemoteException e) {
            throw new VueRemoteException("Failed to locate the updated Mobile Pack on server side", e);
        }
        if (updatedPackFile != null) {
            try {
                CacheFileInputStream is = new CacheFileInputStream(
                        cache, updatedPackFile, true, true);
                ServerInputStream serverInputStream = new ServerInputStream(is, false);
                // Modification time of the cached file on disk.
                serverInputStream.setLastModified(new File(updatedPackFile).lastModified());
                return serverInputStream;
            } catch (IOException e) {
                throw new VueRemoteException("Failed to stream the Mobile Pack", e);
            }
        }
        return null;
    }

    /**
     * Writes changed markups and properties into the pack held on the server. It returns null in
     * every case, including when the pack or its base document cannot be found. "Save as" markups
     * are renamed and lose their DMS ID so they are stored as new markups.
     */
    public MobilePackSyncOptions fileUpdatePackageFile(
            SessionID sessonID, DocID packageDocID, MobilePackSyncOptions mobilePackSyncOptions)
            throws VueRemoteException {
        Cache cache = getCache(sessonID, packageDocID);
        try {
            PackageFileManager packageFileManager = getPackageFileManager(cache);
            // For a URL that is not a package file nothing is updated.
            if (!packageFileManager.isPackageFile(packageDocID.getOriginalUrl())) {
                return null;
            }
            Property[] pending2UpdateMarkups = mobilePackSyncOptions.getUpdatedMarkups();
            Property[] pending2DeleteMarkups = mobilePackSyncOptions.getDeletedMarkups();
            Property[] pending2UpdateProperties = mobilePackSyncOptions.getUpdatedProperties();
            Property[] pending2DeleteProperties = mobilePackSyncOptions.getDeletededProperties();
            if (pending2UpdateMarkups == null && pending2UpdateProperties == null &&
                    pending2DeleteMarkups == null && pending2DeleteProperties == null) {
                return null;
            }
            PackageFileUpdateInfo packageFileUpdateInfo = new PackageFileUpdateInfo();
            packageFileUpdateInfo.setPackFileDocID(packageDocID);
            packageFileUpdateInfo.setUpdatedMarkups(pending2UpdateMarkups);
            packageFileUpdateInfo.setDeletedMarkups(pending2DeleteMarkups);
            packageFileUpdateInfo.setUpdatedProps(pending2UpdateProperties);
            packageFileUpdateInfo.setDeletedProps(pending2DeleteProperties);

            DocID baseDocID = mobilePackSyncOptions.getDocID();
            if (baseDocID == null) {
                baseDocID = packageFileManager.getBaseFileDocID(
                        sessonID, packageDocID.getOriginalUrl());
                // A DMS base file with no DMS ID is resolved first.
                if (baseDocID.isDMS() && baseDocID.getDMSDocID() == null) {
                    baseDocID = queryDMSDocID(sessonID, baseDocID, null);
                }
            }
            if (baseDocID == null) {
                return null;
            }
            packageFileUpdateInfo.setBaseFileDocID(baseDocID);
            DataSource dataSource = getDataSource(baseDocID);
            if (dataSource == null) {
                return null;
            }

            if (pending2UpdateMarkups != null) {
                for (int i = 0; i < pending2UpdateMarkups.length; i++) {
                    // Opened from the base document into the local cache, before any rename below.
                    String markup = dataSource.fileMarkupOpen(sessonID, baseDocID,
                            pending2UpdateMarkups[i], getLocalCache());

                    // see if markup should be Saved as first
                    Property updatingMarkup = pending2UpdateMarkups[i];
                    // Example: a markup with MarkupSaveAsName "rev2" gets CSI_DocName "rev2" and
                    // loses CSI_DocID and MarkupSaveAsName.
                    if (updatingMarkup.getFirstChildWithName("MarkupSaveAsName") != null) {
                        updatingMarkup = Property.replaceChildProperty(updatingMarkup,
                                "CSI_DocName",
                                updatingMarkup.getFirstChildWithName("MarkupSaveAsName").getValue());
                        updatingMarkup = Property.deleteChildProperty(updatingMarkup, "CSI_DocID");
                        updatingMarkup = Property.deleteChildProperty(updatingMarkup, "MarkupSaveAsName");
                        pending2UpdateMarkups[i] = updatingMarkup;
                    }

                    if (markup == null) {
                        throw new VueRemoteException("Can not open Markup: " + pending2UpdateMarkups[i]);
                    } else if (MarkupManager.isCSIMarkup(markup)) {
                        try {
                            byte[] markupContent = IOUtil.getFileDataInBytes(markup);
                            if (markupContent != null) {
                                packageFileUpdateInfo.setMarkupData(
                                        pending2UpdateMarkups[i], markupContent);
                            }
                        } catch (Exception e) {
                            throw new VueRemoteException("Unable to read markup data", e);
                        }

                    }
                }
            }
            // One update covers the markup data gathered above and the deletions and properties.
            packageFileManager.updatePackageFile(sessonID, packageFileUpdateInfo);

            return null;
        } catch (RemoteException e) {
            throw new VueRemoteException("Failed to access Mobile Pack", e);
        }
    }

    /**
     * Pushes pack changes back to the base document, one markup at a time starting at the saved
     * index. When a markup cannot be accessed, the options are returned with that index and the
     * exception, so the client can resolve it and call again to resume.
     */
    public MobilePackSyncOptions fileSyncPackageFile(SessionID sessionID, DocID packageDocID,
                                                     MobilePackSyncOptions mobilePackSyncOptions)
            throws VueRemoteException {
        Property[] pending2UpdateMarkups = mobilePackSyncOptions.getUpdatedMarkups();
        Property[] pending2DeleteMarkups = mobilePackSyncOptions.getDeletedMarkups();
        Property[] pending2UpdateProperties = mobilePackSyncOptions.getUpdatedProperties();
        Property[] pending2DeleteProperties = mobilePackSyncOptions.getDeletededProperties();
        if (pending2UpdateMarkups == null && pending2UpdateProperties == null &&
                pending2DeleteMarkups == null && pending2DeleteProperties == null) {
            return null;
        }
        Cache cache = getCache(sessionID, packageDocID);
        DocID baseDocID = mobilePackSyncOptions.getDocID();
        if (baseDocID == null) {
            try {
                PackageFileManager packageFileManager = getPackageFileManager(cache);
                baseDocID = packageFileManager.getBaseFileDocID(
                        sessionID, packageDocID.getOriginalUrl());
                if (baseDocID.isDMS() && baseDocID.getDMSDocID() == null) {
                    baseDocID = queryDMSDocID(sessionID, baseDocID, null);
                }
                // Kept in the options, so a resumed call skips this lookup.
                mobilePackSyncOptions.setDocID(baseDocID);
            } catch (RemoteException e) {
                throw new VueRemoteException("Failed to access Mobile Pack", e);
            }
        }
        if (baseDocID == null) {
            return null;
        }
        DataSource dataSource = getDataSource(baseDocID);
        if (dataSource == null) {
            return null;
        }
        if (mobilePackSyncOptions.getAuthorization() != null) {
            // Set on the DMS source directly, whatever source baseDocID routes to.
            getDmsDataSource().setAuthorization(
                    sessionID, baseDocID, mobilePackSyncOptions.getAuthorization());
        }
        DocID toBeSavedDocID = new DocID(baseDocID);
        // The copy carries the package file flag into fileMarkupSave and fileSetProperties.
        toBeSavedDocID.setPackageFile(true);
        if (pending2UpdateMarkups != null) {
            PackageFileUpdateInfo packageFileUpdateInfo = new PackageFileUpdateInfo();
            packageFileUpdateInfo.setPackFileDocID(packageDocID);
            packageFileUpdateInfo.setBaseFileDocID(toBeSavedDocID);
            // Only updated markups go into this update.
            packageFileUpdateInfo.setDeletedMarkups(null);
            packageFileUpdateInfo.setUpdatedProps(null);
            packageFileUpdateInfo.setDeletedProps(null);
            ArrayList updateMarkups = new ArrayList();
            // Example: three markups with a saved index of 1 start at the second.
            int start = mobilePackSyncOptions.getNextMarkupIndex();
            for (int i = start; i < pending2UpdateMarkups.length; i++) {
                // Recorded before the attempt, so a failure returns this index for the retry.
                mobilePackSyncOptions.setNextMarkupIndex(i);
                VueRemoteMarkupAccessException markupAccessException = null;
                byte[] markupContent = null;
                try {
                    // Opened from the pack document, not from the base.
                    markupContent = fileMarkupOpen(sessionID, packageDocID,
                            pending2UpdateMarkups[i]);
                } catch (VueRemoteMarkupAccessException e) {
                    markupAccessException = e;
                } catch (IOException e) {
                    // The IOException is not attached as a cause.
                    throw new VueRemoteException("Can not synchronize markup");
                }
                // Set on every pass so that a successful markup clears an exception from an
                // earlier call.
                mobilePackSyncOptions.setVueRemoteException(markupAccessException);
                if (markupAccessException != null) {
                    // Markups saved before this one stay saved, and pack updates gathered so far
                    // are not written.
                    return mobilePackSyncOptions;
                }
                if (markupContent != null) {
                    Property markup = pending2UpdateMarkups[i];
                    boolean markupSaveAs = false;
                    if (markup.getFirstChildWithName("MarkupSaveAsName") != null) {
                        markup = Property.replaceChildProperty(markup,
                                "CSI_DocName",
                                markup.getFirstChildWithName("MarkupSaveAsName").getValue());
                        markup = Property.deleteChildProperty(markup, "CSI_DocID");
                        markup = Property.deleteChildProperty(markup, "MarkupSaveAsName");
                        markupSaveAs = true;
                    }
                    // Saved to the base document with a null user name.
                    Property markup2Update = dataSource.fileMarkupSave(sessionID, null,
                            toBeSavedDocID, markup, markupContent);
                    // Renamed markups are not written back to the pack; only in-place updates are
                    // mirrored when updating after sync is enabled.
                    if (!markupSaveAs && mobilePackSyncOptions.isUpdateAfterSynchEnabled() &&
                            markup2Update != null &&
                            markup2Update.getName().equals("Markup")) {
                        updateMarkups.add(markup2Update);
                        try {
                            ByteArrayInputStream byteArrayInputStream =
                                    new ByteArrayInputStream(markupContent);
                            // The markup content read from the pack is gzip-compressed and is
                            // stored uncompressed in the update.
                            GZIPInputStream zipInputStream = new GZIPInputStream(byteArrayInputStream);
                            byte[] ret = IOUtil.getByteData(zipInputStream);
                            zipInputStream.close();
                            packageFileUpdateInfo.setMarkupData(markup2Update, ret);
                        } catch (IOException e) {
                            throw new VueRemoteException("Synch Package File: Zip/Unzip IO exception", e);
                        }
                    }

                }
            }
            // The pack is updated once, after the loop, with every markup mirrored.
            if (mobilePackSyncOptions.isUpdateAfterSynchEnabled() && updateMarkups.size() > 0) {
                Property[] updatedMarkups = new Property[updateMarkups.size()];
                updateMarkups.toArray(updatedMarkups);
                packageFileUpdateInfo.setUpdatedMarkups(updatedMarkups);
                try {
                    getPackageFileManager(cache).updatePackageFile(sessionID, packageFileUpdateInfo);
                } catch (RemoteException e) {
                    throw new VueRemoteException("Failed to access Mobile Pack", e);
                }
            }
        }
        if (pending2UpdateProperties != null && pending2UpdateProperties.length > 0) {
            // Properties are pushed after all markups.
            dataSource.fileSetProperties(sessionID, toBeSavedDocID, pending2UpdateProperties);
        }
        // Null on completion; a non-null return always carries a markup access exception.
        return null;
    }

    public MarkupPolicy fileGetMarkupPolicy(
            SessionID sessionID, DocID docID, HashMap properties)
            throws VueRemoteException {
        // No document check; the source is chosen from docID alone.
        return getDataSource(docID).getMarkupPolicy(sessionID, docID, properties);
    }

    public DMSInfo[] getAvailableDMSList(SessionID sessionID) throws VueRemoteException {
        // The session is not consulted.
        return ((DMSDataSource) getDmsDataSource()).getAvailableDMSList();
    }

    public Property[] getDocProperties(SessionID sessionID, DocID docID, Property properties[])
            throws VueRemoteException {
        try {
            // No document check here, unlike fileGetProperties.
            return getDataSource(docID).fileGetProperties(sessionID, docID, properties);
        } catch (VueRemoteException ex) {
            DMSRemoteException dmsException = DMSRemoteException.getInnerDMSRemoteException(ex);
            if (dmsException != null && dmsException.getDMSDocID() == null) {
                dmsException.setDMSDocID(docID);
            }
            throw ex;
        }
    }

    public Property[] fileGetProperties(SessionID sessionID, DMSContext docID,
                                        Property properties[]) throws VueRemoteException {
        // Only DocID contexts are checked against open documents; other DMS contexts pass straight
        // through.
        if (docID instanceof DocID) {
            getDocument(sessionID, (DocID) docID);
        }
        return getDataSource(docID).fileGetProperties(sessionID, docID, properties);
    }

    public Property[] fileGetProperties(SessionID sessionID, DMSContext docID,
                                        String tag[]) throws VueRemoteException {
        if (docID instanceof DocID) {
            getDocument(sessionID, (DocID) docID);
        }
        return getDataSource(docID).fileGetProperties(sessionID, docID, tag);
    }

    public Property fileGetProperty(SessionID sessionID, DMSContext docID,
                                    String name) throws VueRemoteException {
        if (docID instanceof DocID) {
            getDocument(sessionID, (DocID) docID);
        }
        return getDataSource(docID).fileGetProperty(sessionID, docID, name);
    }

    public Property fileGetProperty(SessionID sessionID, DMSContext docID,
                                    Property property) throws VueRemoteException {
        if (docID instanceof DocID) {
            getDocument(sessionID, (DocID) docID);
        }
        // This overload also hands the user's profile to the source.
        Session session = getSessionManager().getSession(sessionID);
        UserProfile profile = session.getProfile();
        return getDataSource(docID).fileGetProperty(sessionID, docID, property, profile);
    }

    public void fileSetProperties(SessionID sessionID, DocID docID, Property[] property)
            throws VueRemoteException {
        getDocument(sessionID, docID);
        getDataSource(docID).fileSetProperties(sessionID, docID, property);
    }

    public void fileSetProperty(SessionID sessionID, DocID docID, Property property)
            throws VueRemoteException {
        getDocument(sessionID, docID);
        getDataSource(docID).fileSetProperty(sessionID, docID, property);
    }

    public Property[] fileGetPropertiesFromDMS(SessionID sessionID, DocID docID, Property properties[])
            throws VueRemoteException {
        DocID baseDocID = null;
        Cache cache = getCache(sessionID, docID);
        try {
            PackageFileManager packageFileManager = getPackageFileManager(cache);
            baseDocID = packageFileManager.getBaseFileDocID(
                    sessionID, docID.getOriginalUrl());
        } catch (RemoteException e) {
            throw new VueRemoteException("Failed to get base file's DMS DocID from the Mobile Pack.", e);
        }

        // A base file that is not a DMS document gives null.
        if (baseDocID != null && baseDocID.isDMS()) {
            try {
                return getDataSource(baseDocID).fileGetProperties(
                        sessionID, baseDocID, properties);
            } catch (VueRemoteException ex) {
                DMSRemoteException dmsException = DMSRemoteException.getInnerDMSRemoteException(ex);
                if (dmsException != null && dmsException.getDMSDocID() == null) {
                    dmsException.setDMSDocID(baseDocID);
                }
                throw ex;
            }
        }
        return null;
    }

    public Object fileGetPropertyObject(SessionID sessionID, DocID docID, Property objectProperty)
            throws VueRemoteException {
        Document doc = getDocument(sessionID, docID);
        // The open document goes to the source with the request.
        return getDataSource(docID).fileGetPropertyObject(
                sessionID, docID, doc, objectProperty);
    }

    public void fileDeletePropertyObject(SessionID sessionID, DocID docID, Property objectProperty)
            throws VueRemoteException {
        getDocument(sessionID, docID);
        getDataSource(docID).fileDeletePropertyObject(sessionID, docID, objectProperty);
    }

    public byte[] fileGetOpenGLLibrary(SessionID sessionID, String pan_os,
                                       String osVersion, String osHardwareType, String fileType)
            throws VueRemoteException {
        getLogger().debug("Getting OpenGL library " + fileType + " for os=" +
                pan_os + " version=" + osVersion + " arch=" + osHardwareType);
        // The file is chosen from the OpenGL directory by OS name, version, hardware type and file
        // type.
        String fileName = OpenGLServerLoader.getLocalFile(
                getSettings().getOpenGLDir(), pan_os, osVersion, osHardwareType, fileType);

        // The whole library is read into memory.
        ServerInputStream in = createServerInputStream(fileName, true, true);
        if (in != null) {
            try {
                return in.readAllAndClose();
            } catch (IOException e) {
                throw new VueRemoteException("Exception while reading server input stream", e);
            }
        }

        return null;
    }

    public byte[] fileGet3DEntityDefinitions(
            SessionID sessionID, DocID docID, Integer page, Integer numAttributes
    ) throws VueRemoteException {
        // Each 3D method that takes a page sets it first through the internal path; a null page
        // fails there.
        fileSetPage(sessionID, docID, page);
        return getDocument(sessionID, docID).fileGet3DEntityDefinitions(page, numAttributes);
    }

    public byte[] fileGet3DTree(
            SessionID sessionID, DocID docID, Integer page, Integer numAttributes
    ) throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        return getDocument(sessionID, docID).fileGet3DTree(page, numAttributes);
    }

    public ModelDataResponse fileGet3DModelData(
            SessionID sessionID, DocID docID, Integer page, ModelDataRequest[] requests,
            Boolean needGeometry, Boolean needAttributes, Byte detailLevel
    ) throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        Document doc = getDocument(sessionID, docID);
        // Model data beyond 5 MB (5,242,880 bytes) goes to a file that is streamed back instead of
        // being inlined; with SystemFlags enabled there is no limit.
        long maxInlineSize = SystemFlags.isEnabled() ? Long.MAX_VALUE : 5 * 1024 * 1024;
        ModelDataResponse response = doc.fileGet3DModelData(
                page, requests, needGeometry, needAttributes, detailLevel, maxInlineSize);
        String fileName = response.getLocalDataFile();
        if (fileName != null) {
            try {
                CacheFileInputStream is = new CacheFileInputStream(
                        getCache(sessionID, docID), fileName, false, false);
                // The local path is cleared once the stream is attached.
                response.setRemoteObject(new ServerInputStream(is, false));
                response.setLocalDataFile(null);
            } catch (IOException e) {
                throw new VueRemoteException("Failed to stream the file that contains 3D model data.", e);
            }

        }
        return response;
    }

    public void fileShow3DEntity(SessionID sessionID, DocID docID, Integer page,
                                 Vue3DShowEntity[] showData) throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        Document doc = getDocument(sessionID, docID);
        // Action 6 removes an imported file; any metafile work the removal queues is passed to the
        // worker thread.
        for (int i = 0; i < showData.length; i++) {
            if (showData[i].getAction() == 6) {
                addMetaRequest(getSessionManager().deleteImportedFile(
                        sessionID, docID, showData[i].getID()));
            }
        }
        // Runs after any imported-file removals have been queued.
        doc.fileShow3DEntity(page, showData);
    }

    /**
     * Imports a model into the page. The import file is downloaded relative to this document's
     * host, and its xrefs and metafile are prepared first. A failed download only shows up as the
     * "Can't find import" error below.
     */
    public PAN_CtlImportFile fileImport3DModel(
            SessionID sessionID, DocID docID, Integer page, PAN_CtlImportFile importFile,
            TaskProgressListener listener)
            throws VueRemoteException {
        fileSetPage(sessionID, docID, page);

        DocID importDocID = importFile.getDocID();
        PAN_RESOURCEINFO[] xrefs;

        String controlHost = getDocument(sessionID, docID).getControlHostName();
        String remoteImportModelName = null;
        String localImportModelName = null;
        try {
            // The host document is passed as the root, so collaboration resources are recorded on
            // it.
            localImportModelName = fileDownload(sessionID, importDocID,
                    null, controlHost, docID);
        } catch (RemoteException e) {
            getLogger().error("Failed to download file " + importDocID, e);
        }

        // Load xref for import model
        xrefs = downloadXRefs(sessionID, importDocID, controlHost);
        if (xrefs != null) {
            // Import xrefs are recorded on the host document against the import's local path.
            getDocument(sessionID, docID).updateResolvedResources(
                    xrefs, localImportModelName);
        }

        // Load metafile for import model
        String localImportMetaName = null;
        try {
            // The metafile name is reserved before the check below, even if the import is then not
            // found.
            localImportMetaName = getCachedMetafile(sessionID, importDocID, controlHost);
        } catch (RemoteException e) {
            getLogger().error("Failed to get cached metafile " + importDocID, e);
        }

        remoteImportModelName = getRemoteName(importDocID);
        if (localImportModelName == null) {
            getLogger().error("Can't find import file " + remoteImportModelName);
            throw new VueRemoteException("Can't find import " + remoteImportModelName,
                    new FileNotFoundException("Can't find import " + remoteImportModelName));
        } else {
            getLogger().debug("Found local file " + localImportModelName + " for import "
                    + remoteImportModelName);
        }

        PAN_CtlImportFile ret =
                getDocument(sessionID, docID).fileImport3DModel(importFile, localImportModelName,
                        localImportMetaName, listener);
        // The returned info shows the import's URL and name rather than server paths.
        if (ret.getFileInfo() != null) {
            ret.getFileInfo().setFileName(importDocID.getOriginalUrl());
            ret.getFileInfo().setDocName(importDocID.getDocName());
        }
        return ret;
    }

    public void fileEndCompare(SessionID sessionID, DocID docID, Integer page)
            throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        getDocument(sessionID, docID).fileEndCompare(page);
    }

    public PAN_CtlCompareFile fileCompare3DModel(
            SessionID sessionID, DocID docID, Integer page, PAN_CtlCompareFile compareFile,
            TaskProgressListener listener)
            throws VueRemoteException {
        fileSetPage(sessionID, docID, page);

        DocID compareDocID = compareFile.getDocID();
        PAN_RESOURCEINFO[] xrefs;

        // Same steps as fileImport3DModel, with the compared model in place of the import.
        String controlHost = getDocument(sessionID, docID).getControlHostName();
        String remoteCompareModelName = null;
        String localCompareModelName = null;
        try {
            localCompareModelName = fileDownload(sessionID, compareDocID,
                    null, controlHost, docID);
        } catch (RemoteException e) {
            getLogger().error("Failed to download file " + compareDocID, e);
        }
        // Load xref for compared model
        xrefs = downloadXRefs(sessionID, compareDocID, controlHost);
        if (xrefs != null) {
            getDocument(sessionID, docID).updateResolvedResources(
                    xrefs, localCompareModelName);
        }

        // Load metafile for compared model
        String localCompareMetaName = null;
        try {
            localCompareMetaName = getCachedMetafile(sessionID, compareDocID, controlHost);
        } catch (RemoteException e) {
            getLogger().error("Failed to get cached metafile " + compareDocID, e);
        }

        remoteCompareModelName = getRemoteName(compareDocID);
        if (localCompareModelName == null) {
            getLogger().error("Can't find import file " + remoteCompareModelName);
            throw new VueRemoteException("Can't find import " + remoteCompareModelName,
                    new FileNotFoundException("Can't find import " + remoteCompareModelName));
        } else {
            getLogger().debug("Found local file " + localCompareModelName +
                    " for import " + remoteCompareModelName);
        }

        PAN_CtlCompareFile ret =
                getDocument(sessionID, docID).fileCompare3DModel(
                        compareFile, localCompareModelName, localCompareMetaName, listener);
        if (ret.getFileInfo() != null) {
            ret.getFileInfo().setFileName(compareDocID.getOriginalUrl());
            ret.getFileInfo().setDocName(compareDocID.getDocName());
        }
        return ret;
    }

    public byte[] fileGet3DEntityAttributes(
            SessionID sessionID, DocID docID, int[] entityIDs) throws VueRemoteException {

        return getDocument(sessionID, docID).fileGet3DEntityAttributes(entityIDs);
    }

    public AttributeData fileGet3DAttributeData(
            SessionID sessionID, DocID docID, AttributeData attributeData) throws VueRemoteException {
        return getDocument(sessionID, docID).fileGet3DAttributeData(attributeData);
    }

    public double[] fileGet3DModelViewTransform(
            SessionID sessionID, DocID docID, Integer page) throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        return getDocument(sessionID, docID).fileGet3DModelViewTransform();
    }

    public void fileSet3DState(SessionID sessionID, DocID docID, Integer page,
                               TreeModifier modifier) throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        getDocument(sessionID, docID).fileSet3DState(modifier);
    }

    public void fileRestore3DState(SessionID sessionID, DocID docID, Integer page,
                                   int[] nodeIDs) throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        getDocument(sessionID, docID).fileRestore3DState(nodeIDs);
    }

    public final TaskResults fileGet3DCollisions(
            SessionID sessionID, DocID docID, Integer page, PAN_CtlEntityHeader[] primaryFilter,
            PAN_CtlEntityHeader[] secondaryFilter, Double tolerance,
            Boolean complete, Boolean bvOnly, TreeModifier modifier,
            TaskProgressListener listener) throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        return getDocument(sessionID, docID).fileGet3DCollisions(
                page, primaryFilter, secondaryFilter, tolerance, complete, bvOnly, modifier, listener);
    }

    public final void fileSimplifyModel(SessionID sessionID, DocID docID, PAN_CtlReleaseData simplifyData)
            throws VueRemoteException {
        getDocument(sessionID, docID).fileSimplifyModel(simplifyData);
    }

    public final PAN_CtlMinimumDistance fileGet3DMinimumDistance(
            SessionID sessionID, DocID docID, Integer page, PAN_CtlEntityHeader[] primaryFilter,
            PAN_CtlEntityHeader[] secondaryFilter) throws VueRemoteException {
        fileSetPage(sessionID, docID, page);
        return getDocument(sessionID, docID).fileGet3DMinimumDistance(page, primaryFilter, secondaryFilter);
    }

    public String getAuthorization(SessionID sessionId, DocID docID)
            throws VueRemoteException, UnsupportedEncodingException {
        // No session or document check is made.
        DataSource dataSource = getDataSource(docID);
        return dataSource.getAuthorization(sessionId, docID);
    }

    //////////////////////////////////////////////////////////////////
    // VCET-collaboration methods
    //////////////////////////////////////////////////////////////////

    public User clbRegisterUser(SessionID sessionId, User callback, Boolean localizeControlEvents)
            throws VueRemoteException {
        // The session is touched even when collaboration is off, unlike most methods below, which
        // check first.
        sessionTouch(sessionId);
        if (getCollaborationManager() == null) {
            return null;
        }
        return getCollaborationManager().createNewUser(callback, localizeControlEvents);
    }

    public void clbUnregisterUser(SessionID sessionId, UserID userId) throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        getCollaborationManager().unregisterUser(userId);
    }

    public CollaborationSessionInfo clbInitSession(SessionID sessionId, UserID userID,
                                                   CollaborationSessionInfo sessionInfo,
                                                   byte[] initUserData) throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return null;
        }
        sessionTouch(sessionId);
        // This local sessionID is a collaboration session ID, separate from the parameter
        // sessionId.
        CollaborationSessionID sessionID = sessionInfo.getSessionID();
        // For DMS-backed sessions the DMS session ID is fetched first so that the collaboration
        // manager and the notifications use it.
        if (sessionID != null && sessionID.isDMS()) {
            // CSI_ClbSessionID from the DMS becomes the collaboration session's DMS session ID.
            Property prop = getDataSource(sessionID).fileGetProperty(sessionId, sessionID,
                    "CSI_ClbSessionID");
            if (prop != null) {
                sessionID.setDMSSessionID(prop.getValue());
            }
        }
        CollaborationSessionInfo ret = getCollaborationManager().initSession(userID, sessionInfo, initUserData);
        CollaborationSessionID ssid = ret != null ? ret.getSessionID() : null;
        if (ssid != null) {
            // The DMS is told about the new session with its DMS session ID.
            notifyDMS(sessionId, ssid, "CSI_ClbInitSession", ssid.getDMSSessionID());
            Document doc = getDocument(sessionId, ret.getDocID());
            if (doc != null) {
                // Resources already resolved for the document, and for each imported file, are
                // added to the new collaboration session.
                PAN_RESOURCEINFO[] resourceInfos = doc.getResolvedResources(ret.getDocID());
                if (resourceInfos != null && resourceInfos.length > 0) {
                    getCollaborationManager().addResolvedResources(ssid, ret.getDocID(), resourceInfos);
                }
                PAN_CtlImportFile[] importedFiles = doc.getImportedFiles();
                if (importedFiles != null && importedFiles.length > 0) {
                    for (int i = 0; i < importedFiles.length; i++) {
                        DocID importedDocID = importedFiles[i].getDocID();
                        resourceInfos = doc.getResolvedResources(importedDocID);
                        if (resourceInfos != null && resourceInfos.length > 0) {
                            getCollaborationManager().addResolvedResources(ssid, importedDocID, resourceInfos);
                        }
                    }
                }
            }
        }
        return ret;
    }

    public CollaborationSessionInfo clbJoinSession(SessionID sessionId, UserID userID,
                                                   CollaborationSessionID sessionID,
                                                   byte[] initUserData,
                                                   Boolean followHost,
                                                   Integer joinControl) throws VueRemoteException {
        CollaborationManager collaborationManager = getCollaborationManager();
        if (collaborationManager == null) {
            return null;
        }
        sessionTouch(sessionId);
        if (sessionID != null && sessionID.isDMS()) {
            Property prop = getDataSource(sessionID).fileGetProperty(sessionId, sessionID,
                    "CSI_ClbSessionID");
            if (prop != null) {
                sessionID.setDMSSessionID(prop.getValue());
            }
        }
        CollaborationSessionInfo ret = collaborationManager.joinSession(
                userID, sessionID, initUserData, followHost, joinControl);
        CollaborationSessionID ssid = ret != null ? ret.getSessionID() : null;
        // The user is read after joining; a null user skips the notification.
        User user = collaborationManager.getUserFromID(userID);
        if (ssid != null && user != null) {
            notifyDMS(sessionId, ssid, "CSI_UserJoined", user.getName());
        }
        return ret;
    }

    public void clbCloseSession(SessionID sessionId, UserID userID, String userName, byte[] chatLog)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        // Returns the collaboration session the user left, or null.
        CollaborationSessionID sessionID = getCollaborationManager().closeSession(userID, userName);
        try {
            // The chat is saved only when the matching DMS collaboration session has
            // CSI_ClbSaveChat set to "true"; any failure here is logged and does not stop the
            // close.
            if (chatLog != null && getDmsDataSource() instanceof DMSDataSource) {
                boolean needSave = false;
                if (sessionID != null && sessionID.isDMS()) {
                    Property clbProp = getDataSource(sessionID).fileGetProperty(sessionId,
                            sessionID, "CSI_Collaboration");
                    // Example: of two session children, the one whose CSI_ClbSessionID equals this
                    // session's DMS ID is used, and its first CSI_ClbSaveChat decides.
                    Property[] sessions = clbProp.getChildrenWithName("session");
                    for (int i = 0; i < sessions.length; i++) {
                        Property sessionIDProp =
                                sessions[i].getChildrenWithName("CSI_ClbSessionID")[0];
                        String dmsSessionID = sessionIDProp.getValue();
                        if (sessionID.getDMSSessionID().equals(dmsSessionID)) {
                            Property[] saveChatProperties = sessions[i].getChildrenWithName(
                                    "CSI_ClbSaveChat");
                            if (saveChatProperties != null && saveChatProperties.length > 0) {
                                needSave = "true".equals(saveChatProperties[0].getValue());
                                break;
                            }
                        }
                    }
                }
                if (needSave) {
                    ((DMSDataSource) getDmsDataSource()).fileChatSave(sessionId, sessionID, chatLog);
                }
            }
        } catch (Exception e) {
            getLogger().error("Cannot save the chat transcript in DMS.", e);
        }
        if (sessionID != null) {
            // The DMS is notified even when saving the chat failed.
            notifyDMS(sessionId, sessionID, "CSI_ClbCloseSession", sessionID.getDMSSessionID());
        }
    }

    public void clbLeaveSession(SessionID sessionId, UserID userID) throws VueRemoteException {
        CollaborationManager collaborationManager = getCollaborationManager();
        if (collaborationManager == null) {
            return;
        }
        sessionTouch(sessionId);
        CollaborationSessionID sessionID = collaborationManager.leaveSession(userID);
        // The user is read after leaving; a null user skips the notification.
        User user = collaborationManager.getUserFromID(userID);
        if (sessionID != null && user != null) {
            notifyDMS(sessionId, sessionID, "CSI_UserLeft", user.getName());
        }
    }

    public User[] clbInviteUsers(SessionID sessionId, UserID userID, User[] invitees)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return null;
        }
        sessionTouch(sessionId);
        return getCollaborationManager().inviteUsers(userID, invitees);
    }

    public User[] clbGetActiveUsers(SessionID sessionId, UserID userID)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return null;
        }
        sessionTouch(sessionId);
        return getCollaborationManager().getActiveUsers();
    }

    public CollaborationSessionInfo[] clbGetSessions(SessionID sessionId, UserID userID)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return null;
        }
        sessionTouch(sessionId);
        return getCollaborationManager().getSessions(userID);
    }

    public CollaborationSessionInfo clbRecoverSessionFromCheckPoint(SessionID sessionId,
                                                                    UserID userID,
                                                                    CollaborationSessionInfo clbSessionInfo,
                                                                    byte[] checkPointData) throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return null;
        }
        sessionTouch(sessionId);
        return getCollaborationManager().recoverSessionFromCheckPoint(
                userID, clbSessionInfo, checkPointData);
    }

    public void clbRequestControl(SessionID sessionId, UserID userID) throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        getCollaborationManager().requestControl(userID);
    }

    public void clbGrantControl(SessionID sessionId, UserID userID, User controllee)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        getCollaborationManager().grantControl(userID, controllee);
    }

    public void clbDenyControl(SessionID sessionId, UserID userID, User controllee)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        getCollaborationManager().denyControl(userID, controllee);
    }

    public void clbAssignHost(SessionID sessionId, UserID userID, User host)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        getCollaborationManager().assignHost(userID, host);
    }

    public void clbNotifyRemoteListeners(SessionID sessionId, UserID userID, RemoteEvent[] events)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        getCollaborationManager().notifyRemoteListeners(events);
    }

    public RemoteEvent[] clbGetRemoteEvents(SessionID sessionId, UserID userID)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return null;
        }
        // Polling touches the session only while the user is in a collaboration session.
        if (getCollaborationManager().getCollaborationSessionFromUser(userID) != null) {
            sessionTouch(sessionId);
        }
        return getCollaborationManager().getRemoteEvents(userID);
    }

    public void clbRequestSetFilePermission(SessionID sessionId, UserID userID, DocID docID)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        // Only DocIDs without a DMS ID are queried, and the name is then refreshed from
        // CSI_DocName.
        if (docID != null && docID.getDMSDocID() == null) {
            queryDMSDocID(sessionId, docID, null);
            // The DMS ID is read from docID again after the query.
            if (docID != null && docID.getDMSDocID() != null) {
                Property docNameProp = getDataSource(docID).fileGetProperty(sessionId, docID, "CSI_DocName");
                if (docNameProp != null) {
                    String docName = docNameProp.getValue();
                    if (docName != null) {
                        docID.setDocName(docName);
                    }
                }
            }
        }
        getCollaborationManager().requestSetFilePermission(userID, docID);
    }

    public void clbDenySetFilePermission(SessionID sessionId, UserID userID, DocID docID)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        getCollaborationManager().denySetFilePermission(userID, docID);
    }

    public void clbGrantSetFilePermission(SessionID sessionId, UserID userID, DocID docID)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        getCollaborationManager().grantSetFilePermission(userID, docID);
    }

    public void clbMarkupSaved(SessionID sessionId, UserID userID, String markupName)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        CollaborationSessionID sessionID = getCollaborationManager().markupSaved(userID, markupName);
        if (sessionID != null) {
            // The notification carries the markup name.
            notifyDMS(sessionId, sessionID, "CSI_MarkupSaved", markupName);
        }
    }

    public void clbSetFile(SessionID sessionId, UserID userID, DocID docID)
            throws VueRemoteException {
        if (getCollaborationManager() == null) {
            return;
        }
        sessionTouch(sessionId);
        CollaborationSessionID sessionID = getCollaborationManager().setFile(userID, docID);
        if (sessionID != null) {
            // Carries the document's DMS ID, which may be null.
            notifyDMS(sessionId, sessionID, "CSI_DocumentSet", docID.getDMSDocID());
        }
    }

    /**
     * Sends one CSI_Notifications property with a single child tag and value to the data source
     * for the context.
     */
    private void notifyDMS(SessionID sessionId, DMSContext dmsContext,
                           String tag, String value) throws VueRemoteException {
        Property[] children = new Property[1];
        children[0] = new Property(tag, value);
        // The parent property has a null value and the single notification as its only child.
        Property property = new Property("CSI_Notifications", (String) null, children);
        getDataSource(dmsContext).fileSetProperty(sessionId, dmsContext, property);
    }

    public byte[] fileGetExtentsForEntityRange(
            SessionID sessionID, DocID docID, String entityDefinition, Integer startPage, Integer endPage)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetExtentsForEntityRange(entityDefinition, startPage, endPage);
    }

    public byte[] fileGetEntityDefinitions(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetEntityDefinitions();
    }

    public Double fileGetMinAcuteAngle(SessionID sessionID, DocID docID, String type)
            throws VueRemoteException {
        double angle = getDocument(sessionID, docID).fileGetMinAcuteAngle(type);
        return new Double(angle);
    }

    public EntityListData[] fileGetEntityLists(
            SessionID sessionID, DocID docID, EntityListData[] entityData,
            Integer minPage, Integer maxPage) throws VueRemoteException {
        boolean pageWasSet = false;
        // For a page range the first page is set before the call and the last page afterwards.
        if (minPage.intValue() != maxPage.intValue()) {
            fileSetPage(sessionID, docID, minPage);
            pageWasSet = true;
        }
        EntityListData[] ret = getDocument(sessionID, docID).fileGetEntityLists(entityData);
        if (pageWasSet) {
            fileSetPage(sessionID, docID, maxPage);
        }
        return ret;
    }

    public void fileSetEntityAttributes(SessionID sessionID, DocID docID, String[] handles,
                                        Hashtable[] entityData) throws VueRemoteException {
        getDocument(sessionID, docID).fileSetEntityAttributes(handles, entityData);
    }

    public byte[] fileSetHighlight(
            SessionID sessionID, DocID docID, Vec2DShowEntity[] highlightData)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileSetHighlight(highlightData);
    }

    public Pan2DHitInfo fileGetHits(SessionID sessionID, DocID docID, PAN_Snap snap)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetHits(snap);
    }

    public int[] fileGetLinkHits(SessionID sessionID, DocID docID, PAN_CtlRange range)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetLinkHits(range);
    }

    public void fileReleaseCachedData(SessionID sessionID, DocID docID, int type)
            throws VueRemoteException {
        getDocument(sessionID, docID).fileReleaseCachedData(type);
    }

    public DRCViolation[] fileGetDRCViolationDetails(
            SessionID sessionID, DocID docID, DRCViolation[] data)
            throws VueRemoteException {
            return getDocument(sessionID, docID).fileGetDRCViolationDetails(data);
    }

    public TaskResults fileGetDesignRuleViolations(
            SessionID sessionID, DocID docID, DRCRequest request, TaskProgressListener listener)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetDesignRuleViolations(request, listener);
    }

    public int fileGetPageForEntity(SessionID sessionID, DocID docID, String entityID, String type)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetPageForEntity(entityID, type);
    }

    public RasterData fileGetRasterData(SessionID sessionID, DocID docID, RasterData data)
            throws VueRemoteException {
            return getDocument(sessionID, docID).fileGetRasterData(data);
    }

    public BandListData[] fileGetMetafileBandListData(
            SessionID sessionID, DocID docID, BandListData[] bandListData,
            Integer minPage, Integer maxPage) throws VueRemoteException {
        boolean pageWasSet = false;
        // Example: minPage 2 and maxPage 5 set page 2, read the data, then set page 5; equal pages
        // set nothing.
        if (minPage.intValue() != maxPage.intValue()) {
            fileSetPage(sessionID, docID, minPage);
            pageWasSet = true;
        }
        BandListData[] ret = getDocument(sessionID, docID).fileGetMetafileBandListData(bandListData);
        if (pageWasSet) {
            fileSetPage(sessionID, docID, maxPage);
        }
        return ret;
    }

    public Vec2DMinimumDistance fileGetMinimumDistance(SessionID sessionID, DocID docID,
                                                       Vec2DMinimumDistance distanceData) throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetMinimumDistance(distanceData);
    }

    private void startMetafileThread() {
        // One worker serves the whole queue, so metafiles are built one at a time.
        Thread metaThread = new Thread("Metafile Creator") {

            @Override
            public void run() {
                metaCreator();
            }
        };
        metaThread.start();
    }

    /**
     * Worker loop for queued metafile generation. It waits for sessions, generates a metafile for
     * each queued document and destroys each one afterwards. When the queue is empty it clears
     * metaPending and wakes the shutdown hook. ThreadDeath is rethrown so the thread can stop;
     * every other error is logged and the loop continues.
     */
    private void metaCreator() {
        while (true) {
            try {
                Session session = null;
                synchronized (metaSessions) {
                    // Waiting releases the metaSessions lock, so addMetaRequest can enqueue and
                    // notify.
                    if (metaSessions.size() == 0) {
                        metaSessions.wait();
                    }
                    // Taken from the front, so sessions are served in the order they were queued.
                    session = (Session) metaSessions.firstElement();
                    metaSessions.removeElementAt(0);
                }

                if (session != null) {
                    // The user name is added to the logging context of every message about this
                    // session.
                    JVueLogger.putMDC("User", session.getUserName());
                    Document doc = null;
                    // Every pending document of the session is handled before the next session.
                    while ((doc = session.getNextMetaDocument()) != null) {
                        DocID docID = doc.getDocID();
                        JVueLogger.putMDC("Document", docID.getShortDocName());
                        try {
                            if (doc.canCreateMetafile(getSettings())) {
                                // The cache is that of the document's control host.
                                Cache cache = getCache(doc.getControlHostName());
                                getLogger().debug("Generating metafile for document: " + docID.getDocName());
                                long startTime = System.currentTimeMillis();
                                getDataSource(docID).createMetafile(doc, session, docID, true, cache);
                                long time = System.currentTimeMillis() - startTime;
                                getLogger().debug("Generated metafile for document: " +
                                        docID.getDocName() + ", time: " + time + " ms");
                            }
                        } catch (Exception e) {
                            getLogger().error("Failed to generate metafile", e);
                        } finally {
                            // Each document is destroyed whether or not generation succeeded.
                            doc.destroy();
                        }
                    }

                    // The session is not available if closed on the client side, in which case
                    // the authorization is no longer needed.
                    if (getSessionManager().getSession(session.getSessionID()) == null) {
                        removeAuthorization(session.getSessionID());
                    }
                }
            } catch (ThreadDeath e) {
                throw e;
            } catch (Throwable t) {
                getLogger().error("Metafile creation failed", t);
            } finally {
                synchronized (metaSessions) {
                    // Runs after every pass, failed ones included; metaPending is cleared only
                    // once nothing is queued.
                    if (metaSessions.size() == 0) {
                        metaPending = false;
                        metaSessions.notifyAll();
                    }
                }
                // The logging context is cleared, so the next pass starts without it.
                JVueLogger.removeMDC("User");
                JVueLogger.removeMDC("Document");
            }
        }
    }

    /**
     * Queues a session for metafile generation. metaPending is set before notifying so that the
     * shutdown hook waits for this work.
     */
    private void addMetaRequest(Session session) {
        // A null session or one with no metafile documents is ignored.
        if (session != null && session.hasMetaDocuments()) {
            synchronized (metaSessions) {
                metaPending = true;
                metaSessions.addElement(session);
                // notifyAll wakes the worker and any waiting shutdown hook; the hook checks
                // metaPending again.
                metaSessions.notifyAll();
            }
        }
    }

    /**
     * Hook that blocks JVM shutdown until the metafile queue has drained or the wait is
     * interrupted.
     */
    Thread getMetaShutdownHook() {
        return new Thread("Metafile Shutdown Hook") {

            @Override
            public void run() {
                synchronized (metaSessions) {
                    try {
                        // Loops on metaPending, so a wake-up while work remains waits again.
                        while (metaPending) {
                            getLogger().debug("Waiting for pending metafile generation");
                            // Woken by metaCreator when the queue empties.
                            metaSessions.wait();
                        }
                    } catch (InterruptedException e) {
                        getLogger().debug("Metafile generation shutdown hook interrupted", e);
                    }
                }
                getLogger().debug("Exiting metafile generation shutdown hook");
            }
        };
    }

    void cleanup() throws VueRemoteException {
        // Each session returned by the session manager is handled as in sessionClose.
        Session[] sessions = getSessionManager().cleanup(false);
        for (int i = 0; sessions != null && i < sessions.length; i++) {
            Session session = sessions[i];
            // Add metafile generation request
            if (session.hasMetaDocuments()) {
                addMetaRequest(session);

                // Clean up the authorization.  If there is no metafile generation request,
                // the authorization can be safely removed.
            } else {
                if (session.getDocumentCount() == 0) {
                    removeAuthorization(session.getSessionID());
                }
            }
        }
    }

    /**
     * Path of an extracted file relative to the archive's extraction folder. If the folder does
     * not appear in the path, indexOf gives -1 and start is folder.length() - 1, which is positive
     * for any folder longer than one character.
     */
    private String getRelativeExtractedFile(String arcFileName, String arcName, Cache cache)
            throws RemoteException {
        // Example: folder /c/arc.extracted/ and file /c/arc.extracted/sub/a.dwg give sub/a.dwg.
        String folder = cache.getExtractionDir(arcName, true);
        int start = arcFileName.indexOf(folder) + folder.length();
        if (start > 0) {
            return arcFileName.substring(start);
        }
        return null;
    }

    /**
     * Extracts the parent archive into arcDir and reports the "extracting" and then "loading"
     * status to clients. Errors other than VueRemoteException are swallowed and return null.
     */
    private String[] getCompressedFiles(
            SessionID sessionID, DocID docID, DocID parentDocID, String arcDir)
            throws VueRemoteException {
        String[] compressedFiles = null;
        Document doc = getDocument(sessionID, docID);
        try {
            doc.setPrerequisiteStatus("STATE_EXTRACTING");
            // The parent document extracts into arcDir and returns the extracted paths.
            compressedFiles = (getDocument(sessionID, parentDocID)).fileExtractTo(arcDir);
            doc.setPrerequisiteStatus("STATE_LOADING");
        } catch (VueRemoteException e) {
            doc.setPrerequisiteStatus(null);
            throw new VueRemoteException("Failed to extract files in " + docID.getDocName(), e);
        } catch (Throwable t) {
            // Other throwables leave compressedFiles null, and the caller then reports the archive
            // index as not found.
            doc.setPrerequisiteStatus(null);
        }
        return compressedFiles;
    }

    /**
     * Extracts the parent archive, registers every extracted entry in the cache under its archive
     * entry name, and returns the entry selected by the URL's 1-based index. An index of zero or
     * less means the entry is found by its path under ".extracted".
     */
    private String getExtractedFileName(
            SessionID sessionID, DocID docID, DocID parentDocID, String url)
            throws VueRemoteException, RemoteException {
        String arcName = getRemoteName(parentDocID);
        Cache cache = getCache(sessionID, parentDocID);
        String arcDir = cache.getExtractionDir(arcName, true);
        String[] compressedFiles = getCompressedFiles(sessionID, docID, parentDocID, arcDir);

        String filename = null;
        int index = ArchiveUtil.archiveEntryIndex(url);
        // An index equal to the length is still valid because the index is 1-based.
        if (compressedFiles == null || index > compressedFiles.length) {
            throw new VueRemoteException("Error finding archive index " + index);
        }
        for (int i = 0; i < compressedFiles.length; i++) {
            // Null or empty slots are skipped but keep their position, so entry numbers stay
            // matched to array slots.
            if (compressedFiles[i] == null || compressedFiles[i].length() <= 0) {
                continue;
            }
            String arcEntryName = ArchiveUtil.archiveEntryName(arcName, i + 1);
            String cacheName = cache.getLocalName(arcEntryName);
            // An entry is registered only when it is not cached or its cached name differs from
            // the extracted path.
            if (cacheName == null || !cacheName.equals(compressedFiles[i])) {
                cache.getFileCacheName(arcName,
                        cache.getExtractionDir(arcName, false) +
                                getRelativeExtractedFile(compressedFiles[i], arcName, cache),
                        arcEntryName, 0, (int) cache.getLocalFileLength(compressedFiles[i]));
            }
        }

        // There might be multiples files with the same name.  If there is no index,
        // perform a search for the desired file.
        String path = null;
        if (index <= 0) {
            // Extract file name from URL and replace '/' with the system file separator
            path = ArchiveUtil.archiveEntryPath(url).replace("/", File.separator).replace("\\", File.separator);
            filename = path;
            for (int i = 0; i < compressedFiles.length; i++) {
                String compressedFile = compressedFiles[i];
                // The first file whose path ends with the entry path wins, and its 1-based number
                // becomes the index.
                if (compressedFile != null && compressedFile.endsWith(".extracted" + File.separator + path)) {
                    index = i + 1;
                    filename = compressedFile;
                    break;
                }
            }
        } else {
            // Example: index 2 selects compressedFiles[1].
            filename = compressedFiles[index - 1];
        }

        // When the search finds nothing, filename still holds the entry path, so this check fails
        // only for an empty path or an empty slot.
        if (filename == null || filename.length() == 0) {
            throw new VueRemoteException("Error during extraction of file " + index + " in the archive");
        }

        getLogger().debug("Opening extracted file " + index + " " + filename);
        String baseFile = getRemoteName(parentDocID);
        try {
            // The document's name becomes its path inside the archive.
            docID.setDocName(getRelativeExtractedFile(filename, baseFile, cache));
        } catch (RemoteException e) {
            getLogger().debug("Failed to get archive file name", e);
        }

        int last = filename.lastIndexOf(File.separator);
        // The metafile name is the entry's file name followed by the metafile suffix.
        String metafile = ((last >= 0) ? filename.substring(last + 1) : filename) + Cache.CSI_METAFILE_CACHE;
        // The entry's metafile is fetched into the archive's cache under that name.
        getDataSource(docID).downloadMetafile(sessionID, docID, metafile, cache);
        return filename;
    }

    /**
     * Returns the cache name of the document's metafile, reserving one when none is cached yet.
     * Archive entries use their extraction folder. Mobile Pack renditions sit next to the pack.
     * Other pack contents use the pack's extraction folder. Plain files use only the suffix.
     */
    private String getCachedMetafile(SessionID sessionID, DocID docID, String controlHost)
            throws VueRemoteException, RemoteException {
        Cache cache = getCache(controlHost);
        String srcName = getRemoteName(docID);
        String srcPath = null;
        String cacheName = null;
        if (ArchiveUtil.isArchiveUrl(srcName) && docID.getParent() != null) {
            String localName = cache.getLocalName(srcName);
            // An entry not yet in the cache has no metafile location, so null is returned.
            if (localName == null) {
                return null;
            }

            // File comes from an archive: the metafile lives in the archive's extraction folder
            String arcName = getRemoteName(docID.getParent());
            srcPath = cache.getExtractionDir(arcName, false) +
                    getRelativeExtractedFile(localName, arcName, cache) + Cache.CSI_METAFILE_CACHE;
            cacheName = srcName + Cache.CSI_METAFILE_CACHE;
            // The archive's name, not the entry's, is the source key for the entry reserved below.
            srcName = arcName;
        } else if (docID.getOriginalDocID().isPackageFile()) {
            // if file is from mobilepack
            String packageFileName = null;
            // for Mobile Pack rendition file, search the same directory
            if (ArchiveUtil.isMobilePackUrl(docID.getOriginalUrl())) {
                packageFileName = getDataSource(docID).getLocalFile(sessionID, docID, cache);
                srcPath = packageFileName + Cache.CSI_METAFILE_CACHE;
                cacheName = srcName + Cache.CSI_METAFILE_CACHE;
            } else { // for resource/markup/streaming file of Mobile Pack, search "extracted" directory
                srcName = getRemoteName(docID.getOriginalDocID());
                packageFileName = getDataSource(docID).getLocalFile(sessionID, docID, cache);
                PackageFileManager packageFileManager = getPackageFileManager(cache);
                String metaFileName = packageFileManager.getMetaFileName(sessionID, docID.getOriginalUrl());
                // The return value is not used.
                getRelativeExtractedFile(packageFileName, srcName, cache);
                srcPath = cache.getExtractionDir(srcName, false) +
                        (metaFileName != null ? metaFileName : Cache.CSI_METAFILE_CACHE);
                cacheName = srcName + Cache.CSI_METAFILE_CACHE;
            }
        } else {
            srcPath = Cache.CSI_METAFILE_CACHE;
            cacheName = srcName + Cache.CSI_METAFILE_CACHE;
        }

        // Both lookups use getRemoteKey with this DocID, and an existing entry is reused.
        String metafile = cache.getLocalName(DataSource.getRemoteKey(cacheName, docID));
        if (metafile == null) {
            metafile = cache.getFileCacheName(DataSource.getRemoteKey(srcName, docID), srcPath,
                    DataSource.getRemoteKey(cacheName, docID), 0, -1);
        }
        return metafile;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Asynch task methods
    /////////////////////////////////////////////////////////////////////////////////////

    public void cancelCurrentTask(SessionID sessionID, DocID docID) throws VueRemoteException {
        getDocument(sessionID, docID).cancelCurrentTask();
    }

    /**
     * Polled by the client during long tasks. A pending status such as "STATE_EXTRACTING" or
     * "ERROR_PAGE" is returned once and then cleared. Resources the client resolved are mapped to
     * cached files, and resources it left unresolved are resolved on the server. A closed document
     * and other errors return null; only an invalid session is reported.
     */
    public TaskResults getPartialResults(SessionID sessionID, DocID docID, Object request)
            throws VueRemoteException {
        // A null DocID gives null, like a closed document.
        if (docID == null) {
            return null;
        }
        try {
            Document doc = getDocument(sessionID, docID);
            // The document now loading, not docID, gets the server-side resolution and
            // collaboration updates below.
            DocID childDocID = doc.getCurrentlyLoadingDocID();
            // Reading and clearing the status under its lock ensures each status is delivered to
            // only one poll.
            synchronized (doc.getPrerequisiteStatusLock()) {
                String status = doc.prerequisiteStatus();
                if (status != null) {
                    TaskResults taskResults = new TaskResults();
                    taskResults.setResults(new String[]{status});
                    doc.setPrerequisiteStatus(null);
                    return taskResults;
                }
            }
            // Only TaskRequest objects carry client-resolved resources; other requests go straight
            // to the document.
            if (request instanceof TaskRequest) {
                Cache cache = getCache(sessionID, docID);
                PAN_RESOURCEINFO[] resourceInfos =
                        ((TaskRequest) request).getResolvedResources();
                for (int i = 0; resourceInfos != null && i < resourceInfos.length; i++) {
                    ResourceFile[] resourceFiles = resourceInfos[i].getResolvedFiles();
                    if (resourceFiles != null && resourceFiles.length > 0) {
                        for (int j = 0; j < resourceFiles.length; j++) {
                            ResourceFile resourceFile = resourceFiles[j];
                            String resourceName = resourceFile.getResolvedPath();
                            try {
                                // Example: a client path already uploaded to the cache gets its
                                // server path and is selected; an uncached one stays as sent.
                                String fileName = cache.getLocalName(resourceName);
                                if (fileName != null) {
                                    resourceFile.setServerResolvedPath(fileName);
                                    resourceFile.setSelected(true);
                                }
                            } catch (RemoteException e) {
                                getLogger().debug("Failed to get local name for file: " + resourceName, e);
                            }
                        }
                    } else {
                        Session session = getSessionManager().getSession(sessionID);
                        UserProfile profile = session.getProfile();
                        // Resolved through docID's source but recorded for the loading document.
                        getDataSource(docID).resolveResource(
                                sessionID, childDocID, resourceInfos[i], profile, cache);
                        resourceFiles = resourceInfos[i].getResolvedFiles();
                        if (resourceFiles != null && resourceFiles.length > 0) {
                            for (int j = 0; j < resourceFiles.length; j++) {
                                ResourceFile resourceFile = resourceFiles[j];
                                // Only files the server could resolve are selected.
                                if (resourceFile.getServerResolvedPath() != null) {
                                    resourceFile.setSelected(true);
                                }
                            }
                        }
                    }
                }
                // Added to the collaboration session under the loading document's ID.
                if (sessionID.getClbSessionID() != null && getCollaborationManager() != null &&
                        resourceInfos != null && resourceInfos.length > 0) {
                    getCollaborationManager().addResolvedResources(
                            sessionID.getClbSessionID(), childDocID, resourceInfos);
                }
            }
            return doc.getPartialResults(request);
        } catch (VueRemoteException e) {
            // Matches text produced by getDocument and getSession, so changing those messages
            // changes this behaviour.
            if (e.getMessage().contains("Invalid document identifier")) {
                return null;
            } else if (e.getMessage().contains("Invalid session identifier")) {
                // Rebuilt with the same text, without the original cause.
                throw new VueRemoteException(
                        "Invalid session identifier (timeout or server restarted): " + sessionID);
            } else {
                return null;
            }
        }
    }

    public Object execLengthyTask(
            SessionID sessionID, DocID docID, long taskTimeout, long pollInterval)
            throws VueRemoteException {
        return getDocument(sessionID, docID).execLengthyTask(taskTimeout, pollInterval);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // BOM methods
    ////////////////////////////////////////////////////////////////////////////////////
    public Object[] fileGetBomAttributes(
            SessionID sessionID, DocID docID, Boolean async, TaskProgressListener listener)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetBomAttributes(async, listener);
    }

    public Object[] fileGetBom(
            SessionID sessionID, DocID docID, String key[], Boolean async,
            TaskProgressListener listener) throws VueRemoteException {
        return getDocument(sessionID, docID).fileGetBom(key, async, listener);
    }

    /**
     * Always refuses; server file browsing is not offered.
     */
    public RemoteFileData sessionGetServerFiles(SessionID sessionID, RemoteFileData path)
            throws VueRemoteException {
        throw new VueRemoteException("Unauthorized access to server files.");
    }

    public ServerInputStream sessionFileDownload(SessionID sessionID, DocID remoteFile)
            throws VueRemoteException {
        if (remoteFile == null) {
            throw new VueRemoteException("Null doc ID!");
        }

        getLogger().debug("Download file: " + remoteFile);
        String localFile = null;
        try {
            // This server's cache host is the control host, so the file is fetched into the local
            // cache.
            localFile = fileDownload(sessionID, remoteFile, null, getLocalCache().getHost(), null);
        } catch (RemoteException e) {
            getLogger().error("Failed to download file " + remoteFile, e);
        }
        if (localFile == null) {
            return null;
        }

        // deleteOnClose, throwOnError and allowMtimeChange are all true.
        return createServerInputStream(localFile, true, true, true);
    }

    public boolean fileIsPrintingUsesDIB(SessionID sessionID, DocID docID)
            throws VueRemoteException {
        return getDocument(sessionID, docID).fileIsPrintingUsesDIB();
    }

    public PAN_Configuration fileGet3DConfiguration(
            SessionID sessionID, DocID docID) throws VueRemoteException {
        return getDocument(sessionID, docID).fileGet3DConfiguration();
    }

    public DocID fileCreateMetafileDocument(
            SessionID sessionID, DocID docID, WIN_INIENTRY entries[])
            throws VueRemoteException {
        Session session = getSession(sessionID);
        getLogger().debug("Create metafile document: " + docID);
        if (entries != null && entries.length > 0) {
            sessionWriteProfile(sessionID, entries);
        }
        String controlHost = getPreferredServer(sessionID, docID);
        // Same flow as fileCreate, but the session manager creates a metafile document.
        return getSessionManager().createMetafileDocument(sessionID, docID, controlHost);
    }

    public void fileCreateMetafile(SessionID sessionID, DocID doc, Authorization auth)
            throws VueRemoteException {
        Session session = getSessionManager().getSession(sessionID);

        // The document must already exist; it is opened and its metafile built in this thread.
        Document document = getDocument(sessionID, doc);
        try {
            Cache cache = getCache(document.getControlHostName());
            getLogger().debug("Generating metafile for document: " + doc.getDocName());
            long startTime = System.currentTimeMillis();
            DocID docID = fileOpen(sessionID, doc, null, null, null, null);
            // time covers only the open, not the generation.
            long time = System.currentTimeMillis() - startTime;
            // Uses the Document found before opening, with the DocID the open returned.
            getDataSource(docID).createMetafile(document, session, docID, true, cache);
            getLogger().debug("Generated metafile for document: " +
                    docID.getDocName() + ", time: " + time + " ms");
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().error("Failed to generate metafile", e);
            throw new VueRemoteException("Failed to generate metafile", e);
        }
    }

    private boolean isFtpUrl(String url) {
        return (url.indexOf("ftp://") == 0);
    }

    /**
     * Removes "user:password@" from a URL. A URL that cannot be parsed is returned unchanged.
     */
    public static String stripUrlAuthorization(String url) {
        // Strip the user information from the URL if present (ie. login:passwd@)
        String newUrl = url;
        try {
            URL parsedUrl = new URL(url);
            // getAuthority includes any user info, so an "@" marks credentials.
            String authority = parsedUrl.getAuthority();
            int userIndex = authority.indexOf("@");
            // userIndex > 0 leaves an authority that starts with "@" unchanged.
            if (userIndex > 0) {
                newUrl = new URL(
                        parsedUrl.getProtocol(),
                        parsedUrl.getHost(),
                        parsedUrl.getPort(),
                        parsedUrl.getFile()).toString();
            }
        } catch (Exception ex) {
            // A URL with no authority fails inside the try and lands here, leaving the URL
            // unchanged.
            getLogger().error("Unable to strip authorization info from URL.", ex);
        }

        return newUrl;
    }

    String getUserName(SessionID sessionID) {
        // Returns null for an unknown session instead of throwing.
        Session session = getSessionManager().getSession(sessionID);
        if (session != null) {
            return session.getUserName();
        }
        return null;
    }

    ////////////////////// Server Instrumentation & Monitoring ///////////
    public StringBuffer getDiagnosticsReport(Tagger tagger) {
        StringBuffer diagnostics = new StringBuffer();

        try {
            // Cache failures are logged, and the session part is still added.
            diagnostics.append(getLocalCache().getDiagnosticsReport(tagger));
        } catch (RemoteException e) {
            getLogger().error("Failed to get diagnostics report from cache", e);
        }
        diagnostics.append(getSessionManager().getDiagnosticsReport(tagger));

        return diagnostics;
    }

    /**
     * Desktop mode, set by the system property autovue.desktop=true; it enables the XREFPATHS
     * search.
     */
    private static boolean isHeavyVersion() {
        // Read on every call, so a change to the property takes effect at once.
        return "true".equalsIgnoreCase(System.getProperty("autovue.desktop"));
    }

    private boolean isUploadProtocol(DocID docID) {
        String remoteFile = docID.getOriginalUrl();
        int idx = remoteFile.indexOf("://");
        String protocol = null;
        if (idx >= 0) {
            protocol = remoteFile.substring(0, idx);
        }

        return (protocol != null
                && protocol.equalsIgnoreCase("upload"));
    }
}
