package com.melsanor.jvueserver;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.metafile.CacheUtility;
import com.melsanor.jvueserver.metafile.CacheUtilityManager;
import com.melsanor.jvueserver.metafile.MetaRequest;
import com.melsanor.jvueserver.util.JVueSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Cache Utility Manager implementation.
 */
public class CacheUtilityManagerImpl implements CacheUtilityManager {

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.streamingfile");

    private ServerAdministrator serverAdmin;
    private CacheUtility cacheUtility;

    /**
     * Constructor.
     *
     * @param serverAdmin The server administrator.
     */
    public CacheUtilityManagerImpl(ServerAdministrator serverAdmin) {
        this.serverAdmin = serverAdmin;
        this.cacheUtility = new CacheUtility(this);
    } /* CacheUtilityManagerImpl(serverAdmin) */

    public void addMetaRequests(MetaRequest []docs) throws VueRemoteException {
        cacheUtility.addMetaRequests(docs);
    } /* addMetaRequests(docs) */

    public void cancelMetaRequests(MetaRequest []docs) throws VueRemoteException {
        cacheUtility.cancelMetaRequests(docs);
    } /* cancelMetaRequests(docs) */

    public void removeMetaRequests(MetaRequest []docs) throws VueRemoteException {
        cacheUtility.removeMetaRequests(docs);
    } /* removeMetaRequests(docs) */

    public MetaRequest[] getMetaRequests() throws VueRemoteException {
        return cacheUtility.getMetaRequests();
    } /* getMetaRequests() */

    public SessionID openSession(String serverName) throws VueRemoteException {
        // Opens a local session with the server name as user name
        return serverAdmin.getSessionManager().openSession(null, serverName, serverName, "localhost", null);

    } /* openSession(serverName) */

    public DocID createMetafileDocument(SessionID sessionId, DocID docId) throws VueRemoteException {
        // options parameter is set to null
        docId = serverAdmin.getJVueServer().getVCETConnection().fileCreateMetafileDocument(sessionId, docId, null);
        // Returns the DocID given back by the connection, which may differ from the one passed in.
        return docId;
    } /* createMetafileDocument(sessionId, docId) */

    public void createMetafile(SessionID sessionId, DocID docId) throws VueRemoteException {
        // options parameter is set to null
        serverAdmin.getJVueServer().getVCETConnection().fileCreateMetafile(sessionId, docId, null);
    } /* createMetafile(sessionId, docId) */

    public PAN_CtlFileInfo getFileInfo(SessionID sessionId, DocID docId) throws VueRemoteException {
        // options parameter is set to null
        return serverAdmin.getJVueServer().getVCETConnection().fileInfo(sessionId, docId, Boolean.FALSE, Boolean.FALSE, null);
    } /* getFileInfo(sessionId, docId) */

    public void closeDocument(SessionID sessionId, DocID docId) throws VueRemoteException {
        serverAdmin.getJVueServer().getVCETConnection().fileClose(sessionId, docId);
    } /* closeDocument(sessionId, docId) */

    public void closeSession(SessionID sessionId) throws VueRemoteException {
        serverAdmin.getSessionManager().closeSession(sessionId, null, null);
     } /* closeSession */

    /**
     * Returns the JVueSettings.
     */
    public JVueSettings getJVueSettings() {
      return serverAdmin.getJVueServer().getSettings();
    } /* getJVueSettings() */

    /**
     *
     * A helper method to get the server file path.
     *
     * @param fileName The file or file path name
     * @param protocol The name of the VCET protocol
     */
    public String getServerLocalName(String fileName, String protocol)
            throws VueRemoteException {

        String s1 = protocol + "://";
        fileName = fileName.substring(s1.length());

        // Without an "@" prefix, server directory 1 is used.
        int index = 1;
        // "@<n>/" prefix selects the server directory index
        if (fileName.startsWith("@")) {
            int index2 = fileName.indexOf("/");
            if (index2 < 0) {
                String msg = "Wrong server file name format: " + fileName;
                throw new VueRemoteException(msg, new FileNotFoundException(msg));
            }

            String s = fileName.substring(1, index2);
            try {
                // E.g. "@2/a/b.tif" gives index 2 and leaves "a/b.tif" as the name.
                index = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                String msg = "Wrong server directory index format: " + s;
                throw new VueRemoteException(msg, new FileNotFoundException(msg));
            }
            fileName = fileName.substring(index2 + 1);
        }

        String serverDir = "";
        // Index 0 leaves serverDir empty, so the name is used unprefixed and the containment check
        // below does not run.
        if (index != 0) {
            serverDir = serverAdmin.getJVueServer().getSettings().getServerDir(index);
        }
        // The fallback to getServerDir(-1) applies only to index 1, whether defaulted or given as
        // "@1".
        if ((serverDir == null) && (index == 1)) {
            serverDir = serverAdmin.getJVueServer().getSettings().getServerDir(-1);
        }
        if (serverDir == null) {
            String msg = "Server directory not configured";
            throw new VueRemoteException(msg, new FileNotFoundException(msg));
        }

        // Plain concatenation, so serverDir must end with a separator: "/data/" + "a/b.tif" gives
        // "/data/a/b.tif".
        String localName = serverDir + fileName;

        // Forward slashes become the platform separator, e.g. backslashes on Windows.
        localName = localName.replace('/', File.separatorChar);

        File file = new File(localName);
        // Rejects names such as "../x" that resolve outside the server directory.
        if ((serverDir.length() > 0) && !isInsideDir(serverDir, file)) {
            String msg = "File with name: " + localName + " is not in the server directory";
            throw new VueRemoteException(msg, new FileNotFoundException(msg));
        }
        // Existence is checked only after the containment check has passed.
        if (!file.exists()) {
            String msg = "File with name: " + localName + " does not exist on the server";
            throw new VueRemoteException(msg, new FileNotFoundException(msg));
        }

        return localName;

    } /* getServerLocalName() */

    /**
     * Checks whether the given file resolves to a location under the given directory.
     *
     * @param dir The directory name
     * @param file The file
     * @return true if the file lies under the directory
     */
    private static boolean isInsideDir(String dir, File file) throws VueRemoteException {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test.
            String base = new File(dir.replace('/', File.separatorChar)).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops "/data/srv" from accepting "/data/srv2/x".
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            // The directory itself does not match, since its canonical path lacks the trailing
            // separator.
            return path.startsWith(base);
        } catch (IOException ex) {
            String msg = "Cannot resolve server file name: " + file.getPath();
            throw new VueRemoteException(msg, new FileNotFoundException(msg));
        }
    } /* isInsideDir() */

} /* class CacheUtilityManagerImpl */
