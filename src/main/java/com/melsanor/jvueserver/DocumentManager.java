/*
 * Tracks open documents by DocID and routes their creation to document server proxies, which are
 * grouped per server key, with an optional separate metafile-creator proxy per server.
 * initDocServers registers the local pool; onServerEvent then adds, reconnects, reloads or
 * disconnects proxies of other servers as their events arrive, and onServerDown drops them.
 * Creating a document picks a proxy by document count, a load threshold and recent execution time,
 * and can balance across servers by reported load. On close, when metafile caching is allowed, the
 * document and its imported files become Document objects handed back to the caller for metafile
 * creation instead of being destroyed. Document ids come from one counter guarded by docIndexLock.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.docserver.DocServerProxy;
import com.melsanor.jvueserver.docserver.JVcetControl;
import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.ServerInfo;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DocumentManager
{

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.document");
    /**
     * Guards nextDocId, and also serializes proxy selection in the second createDocument so that
     * selections run one at a time.
     */
    private final Object docIndexLock;
    /**
     * Next id handed out by getNewDocId: the first document gets 10, the next 11, and so on.
     */
    private long nextDocId = 10;
    private JVueSettings settings;
    /**
     * Set from settings in the constructor. While false, getMetafileCreator yields null,
     * closeDocument and deleteImportedFile schedule no metafiles, and setFile withholds the
     * original URL.
     */
    private boolean allowMetafileCacheFile;
    /**
     * Maps DocID to Document for each registered document. It is wrapped by
     * Collections.synchronizedMap, so single calls are synchronized, but iterating its views must
     * hold the map's lock.
     */
    private final Map documents;
    /**
     * Maps a server key to a List of DocServerProxy, with lists created on demand by
     * getDocServerProxies. The local pool sits under the local server name and remote pools under
     * address:rmiPort.
     */
    private final Map docServerProxies;
    /**
     * Maps a server key to that server's single metafile-creator proxy. It is kept apart from the
     * pool lists, so document counts and host lookups over docServerProxies do not include it.
     */
    private final Map metafileCreators;
    /**
     * Caps how many lost DocIDs are written into one server-down log entry.
     */
    private static final int maxDisplayedDocuments = 20;

    private static JVueLogger getLogger()
    {
        return logger;
    }

    /**
     * Handles type 1 events from other servers. It returns the DocIDs whose control ran on a
     * document server that went down; the list is empty in every other case, and null is returned
     * for events from this server. Code 1 updates a proxy's load, code 2 registers and connects a
     * remote pool, code 10 logs and disconnects a dead server, and code 12 reconnects one.
     */
    public ArrayList onServerEvent(ServerEvent event)
    {
        // ignore events from local server
        if (getSettings().getServerName().equals(event.getSource())) return null;

        ArrayList lostDocuments = new ArrayList();
        switch (event.getType()) {
        case 1: {
            DocServerProxy proxy;
            switch (event.getCode()) {
            case 1:
                // obtain server's load info
                proxy = getProxyForServer(event.getSource());
                if (proxy != null && !proxy.isProcessManager()) {
                    // This load drives cross balancing in getMinLoadDocServer(Document) and the
                    // threshold check in closeDocument. Process-manager proxies are skipped.
                    int load = ((Integer) event.getParameter()).intValue();
                    proxy.setLoad(load);
                }
                break;
            case 2:
                ServerInfo serverInfo = (ServerInfo) event.getParameter();
                int poolSize = serverInfo.getPoolSize();
                // Key for the remote server's proxy list and metafile creator; each proxy's own
                // URL uses its pool port instead.
                String proxyKey = serverInfo.getAddress() + ":" + serverInfo.getRMIPort();
                // Pool process i listens on rmiPort + i. For example, address a, rmiPort 5000 and
                // pool size 3 give a:5001 to a:5003 with indices 1 to 3. A proxy already found by
                // that URL is reused and only reconnected, so a repeated event adds no duplicate.
                for (int i = 1; i <= poolSize; i++) {
                    int port = serverInfo.getRMIPort() + i;
                    String serverUrl = serverInfo.getAddress() + ":" + port;
                    try {
                        // create and connect the docserver proxy if we did not already
                        proxy = getProxyForServer(serverUrl);
                        if (proxy == null) {
                            proxy = new DocServerProxy(serverUrl, i, getSettings(), false);
                            getDocServerProxies(proxyKey).add(proxy);
                        }
                        proxy.connect();
                    } catch (Exception e) {
                        getLogger().error("Failed to connect to proxy: " + serverUrl, e);
                    }
                }
                // server is using metafiles
                if (serverInfo.isMetafileCachingEnabled() && poolSize > 0) {
                    // The metafile creator takes the port after the pool, 5004 in the example
                    // above, and index poolSize + 1.
                    int port = serverInfo.getRMIPort() + poolSize + 1;
                    String serverUrl = serverInfo.getAddress() + ":" + port;
                    try {
                        proxy = getMetafileCreator(proxyKey);
                        if (proxy == null) {
                            proxy = new DocServerProxy(serverUrl, poolSize + 1, getSettings(), false);
                            metafileCreators.put(proxyKey, proxy);
                        }
                        proxy.connect();
                    } catch (Exception e) {
                        getLogger().error("Failed to connect to proxy: " + serverUrl, e);
                    }
                }
                break;
            case 10:
                // The proxy is looked up before the shutdown check so that it can be disconnected
                // in either branch below.
                proxy = getProxyForServer(event.getSource());
                if (!JVueServer.isShuttingDown()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Server : " + event.getSource());
                    int exitCode = -1;
                    // The parameter may be an array of index, process id and an optional Integer
                    // exit code. Any other value leaves exitCode at -1, which is logged as an
                    // error.
                    if (event.getParameter() instanceof Object[]) {
                        // information = [index, pid, status]
                        Object[] info = (Object[]) event.getParameter();
                        sb.append("\nindex = " + info[0] + "\nprocess id = " + info[1]);
                        if (info != null && info.length > 2) {
                            if (info[2] instanceof Integer) {
                                exitCode = ((Integer) info[2]).intValue();
                                sb.append("\nexit code = " + exitCode);
                            }
                        }
                    } else if (event.getParameter() == null) {
                        // disregard this error case for the moment.
                    }
                    sb.append("\n");
                    // if we can find proxy, display the list of open documents.
                    if (proxy != null) {
                        JVcetControl vcetControl = proxy.getVcetControl();
                        // build the list of lost documents
                        synchronized(documents) {
                            Iterator iter = documents.keySet().iterator();
                            while (iter.hasNext()) {
                                DocID id = (DocID) iter.next();
                                Document doc = (Document) documents.get(id);
                                if (doc.isUsingControl(vcetControl))
                                    lostDocuments.add(id);
                            }
                        }
                        if (lostDocuments.size() > 0) {
                            sb.append("There were " + lostDocuments.size() + " document(s) on the document server\n");
                            // sometimes, we have too many documents, display them sparingly, up to some limit.
                            int shownCount = Math.min(maxDisplayedDocuments, lostDocuments.size());
                            if (shownCount < lostDocuments.size())
                                sb.append("Too many documents, displaying information for " + shownCount + " documents only");
                            for (int i = 0; i < shownCount; i++)
                                sb.append("[" + i + "] :" + lostDocuments.get(i) + "\n");
                        } else {
                            sb.append("No documents");
                        }
                    } else {
                        sb.append("Can not find proxy, unable to generate the list of open documents.\n");
                    }
                    // log an error unless the exit code reports a reboot
                    if (exitCode != 202)
                        getLogger().error("Document server went down\n" + sb.toString());
                    else {
                        if (lostDocuments.size() > 0)
                            getLogger().warn("Document server rebooted\n" + sb.toString());
                        else
                            getLogger().info("Document server rebooted\n" + sb.toString());
                    }
                } else {
                    // when we are shutting down disregard documents
                    getLogger().info("Document server went down " + event.getSource());
                }
                // Disconnecting happens whether or not the server is shutting down; a later code
                // 12 event for the same source reconnects the proxy.
                if (proxy != null && !proxy.isProcessManager())
                    proxy.disconnect();
                break;
            case 12:
                proxy = getProxyForServer(event.getSource());
                if (proxy != null && !proxy.isProcessManager()) {
                    proxy.connect();
                }
                break;
            default:
                break;
            }
            break;
        }
        default:
            // nothing else to do
            break;
        }

        return lostDocuments;
    }

    /**
     * Forgets every pool proxy and the metafile creator registered under hostName, disconnecting
     * each, then has each local pool proxy destroy the controls tied to that host. The key must
     * match the one used when the proxies were registered, such as address:rmiPort for remote
     * pools.
     */
    public void onServerDown(String hostName)
    {
        List proxies = (List) docServerProxies.remove(hostName);
        if (proxies != null) {
            for (Iterator i = proxies.iterator(); i.hasNext(); ) {
                DocServerProxy proxy = (DocServerProxy) i.next();
                proxy.disconnect();
            }
        }

        DocServerProxy proxy = (DocServerProxy) metafileCreators.remove(hostName);
        if (proxy != null) {
            proxy.disconnect();
        }

        // destroy controls in the local server.
        proxies = getLocalProxies();
        for (Iterator i = proxies.iterator(); i.hasNext(); ) {
            proxy = (DocServerProxy) i.next();
            proxy.destroyControls(hostName);
        }
    }

    /**
     * Registers the local pool under the local server name and, if enabled, the local metafile
     * creator. Without this the local list stays empty, and local selection in createDocument
     * finds no proxy. Any failure is wrapped in a VueRemoteException.
     */
    public void initDocServers() throws VueRemoteException
    {
        try {
            int poolSize = getSettings().getProcessPoolSize();

            // create local proxies
            List localProxies = getDocServerProxies(getSettings().getServerName());

            // launch document servers
            if (poolSize > 0) {
                // Local process i gets port rmiPort + i and index i, the same layout that remote
                // servers announce in code 2 events.
                for (int i = 1; i <= poolSize; i++)
                {
                    int port = getSettings().getRMIPort() + i;
                    String serverName = getSettings().getHostName() + ":" + port;
                    DocServerProxy proxy = new DocServerProxy(serverName, i, getSettings(), true);
                    localProxies.add(proxy);
                }
            } else {
                // With no pool, one proxy with index 0 is registered under the server name itself.
                localProxies.add(new DocServerProxy(getSettings().getServerName(), 0, getSettings(), false));
            }

            // initialize the metafile creator
            if (isAllowMetafileCacheFile() && getSettings().isMetafileProcessEnabled() && ((poolSize > 0) || getSettings().isDirectConnection())) {
                int port = getSettings().getRMIPort() + poolSize + 1;
                String serverName = getSettings().getHostName() + ":" + port;
                DocServerProxy proxy = new DocServerProxy(serverName, poolSize + 1, getSettings(), true);
                metafileCreators.put(getSettings().getServerName(), proxy);
            }
        } catch (Exception e) {
            throw new VueRemoteException("Failed to create doc servers", e);
        }
    }

    /**
     * Starts from the best local proxy. With cross balancing on, it compares each registered
     * server's best proxy by reported load and keeps the lowest. A null local result counts as
     * Integer.MAX_VALUE, and the scan stops once a load of 0 is reached.
     */
    private DocServerProxy getMinLoadDocServer(Document templateDoc)
    {
        DocServerProxy minProxy = getMinLoadDocServer(getSettings().getServerName(), templateDoc);

        if (getSettings().isDocumentCrossBalancingEnabled()) {
            // perform cross balancing across all other servers
            int minLoad = minProxy != null ? minProxy.getLoad() : Integer.MAX_VALUE;
            for (Iterator i = docServerProxies.keySet().iterator(); minLoad > 0 && i.hasNext() ; ) {
                String serverName = (String) i.next();
                DocServerProxy proxy = getMinLoadDocServer(serverName, templateDoc);
                if (proxy != null) {
                    int load = proxy.getLoad();
                    if (load < minLoad) {
                        minLoad = load;
                        minProxy = proxy;
                    }
                }
            }
        }

        return minProxy;
    }

    /**
     * Ranks the host's proxies by document count, treating a proxy that is down or fails to answer
     * as Integer.MAX_VALUE. It keeps those within docserver.load.threshold of the lowest count
     * and, among them, returns the live one with the lowest recent execution time. It returns null
     * when the host has no proxies or no candidate answers.
     */
    private DocServerProxy getMinLoadDocServer(String hostName, Document templateDoc)
    {
        // get a minLoadedProxy that can be used with a template document.
        List candProxies = new ArrayList();

        List proxies = getDocServerProxies(hostName);
        int size = proxies.size();
        if (size == 0) return null;

        // Each row pairs a proxy's list position with its count, so after sorting each count still
        // points back to its proxy.
        int[][] minLoadedProxies = new int[size][2];
        for (int i = 0; i < size; i++) {
            minLoadedProxies[i][0] = i;
            minLoadedProxies[i][1] = Integer.MAX_VALUE;
            DocServerProxy proxy = (DocServerProxy) proxies.get(i);
            if (proxy.isServerUp()) {
                try {
                    // get total load on the server
                    minLoadedProxies[i][1] = proxy.getDocumentCount();
                } catch (Exception e) {
                    getLogger().error("Unexpected exception while getting min load DocServer",e);
                }
            }
        }

        Arrays.sort(
            minLoadedProxies,
            new Comparator() {
                public int compare(Object first, Object second)
                {
                    int firstLoad = ((int[]) first)[1];
                    int secondLoad = ((int[]) second)[1];
                    if (firstLoad < secondLoad) return -1;
                    else if (firstLoad > secondLoad) return 1;
                    else return 0;
                }
            }
        );

        // obtain pontential candidates.
        int minLoad = minLoadedProxies[0][1];
        // Example: counts 4, 2, down and 3 sort to 2, 3, 4, MAX. With threshold 1 the candidates
        // are the proxies at 2 and 3; with the default 0, only the proxy at 2. The loop can stop
        // at the first row above the limit because the rows are sorted.
        int threshold = getSettings().getIntegerProperty("docserver.load.threshold", 0);
        for (int i = 0; i < minLoadedProxies.length && minLoadedProxies[i][1] <= (minLoad + threshold); i++ )
            candProxies.add(proxies.get(minLoadedProxies[i][0]));

        // select the one with the lowest recent execution time
        DocServerProxy minProxy = null;
        long minExecTime = Long.MAX_VALUE;
        for (int i = 0; i < candProxies.size(); i++) {
            DocServerProxy candidate = (DocServerProxy) candProxies.get(i);
            // Checked again because the server may have gone down since it was counted. If no
            // candidate is up, or every call fails, the result stays null.
            if (candidate.isServerUp()) {
                try {
                    long execTime = candidate.getVcetControl().getDocServerStats().getRecentExecTime();
                    if (execTime < minExecTime) {
                        minExecTime = execTime;
                        minProxy = candidate;
                    }
                } catch (Exception e) {
                    getLogger().error("Unexpected exception while getting min load DocServer",e);
                }
            }
        }
        if (minProxy == null)
            getLogger().warn("Failed to find min load DocServer for server: " + hostName);

        return minProxy;
    }

    /**
     * Returns null both when caching is not allowed and when no creator is registered under
     * hostName.
     */
    private DocServerProxy getMetafileCreator(String hostName)
    {
        DocServerProxy proxy;
        if (!isAllowMetafileCacheFile()) return null;

        if (null != ((proxy = (DocServerProxy) metafileCreators.get(hostName))))
            return proxy;

        return null;
    }

    private JVueSettings getSettings()
    {
        return settings;
    }

    /**
     * Starts with empty registries; proxies exist only once initDocServers or code 2 events add
     * them.
     */
    public DocumentManager(JVueSettings settings) throws VueRemoteException
    {
        docIndexLock = new Object();
        nextDocId = 10;
        docServerProxies = new HashMap();
        metafileCreators = new HashMap();

        this.settings = settings;
        documents = Collections.synchronizedMap(new HashMap());
        setAllowMetafileCacheFile(settings.isMetafileCachingEnabled());
    }

    public void setAllowMetafileCacheFile(boolean allow)
    {
        allowMetafileCacheFile = allow;
    }

    public boolean isAllowMetafileCacheFile()
    {
        return allowMetafileCacheFile;
    }

    /**
     * Destroys each registered document and empties the registry; the proxies stay registered.
     */
    public void destroy() throws VueRemoteException
    {
        Iterator iter = documents.keySet().iterator();
        while (iter.hasNext()) {
            Document doc = (Document) documents.get(iter.next());
            doc.destroy();
        }
        documents.clear();
    }

    /**
     * Asks each up proxy of every registered server for its document count on every call. Metafile
     * creators are not counted because they live in a separate map.
     */
    public final int getDocumentCount()
    {
        // sum the documents of all known doc servers that are up
        int nDocs = 0;
        for (Iterator i = docServerProxies.values().iterator(); i.hasNext();) {
            List proxies = (List) i.next();
            for (Iterator j = proxies.iterator(); j.hasNext(); ) {
                DocServerProxy proxy = (DocServerProxy) j.next();
                if (proxy.isServerUp())
                    nDocs += proxy.getDocumentCount();
            }
        }

        return nDocs;
    }

    /**
     * Registers a copy under a fresh id. The DocID is copied from doc's with only its numeric id
     * replaced, and the new Document is built by Document(DocID, Document).
     */
    public final DocID cloneDocument(Document doc) throws VueRemoteException
    {
        long newId = getNewDocId();
        DocID docID = new DocID(doc.getDocID());
        docID.setDocID(newId);
        doc = new Document(docID, doc);
        documents.put(docID, doc);
        return docID;
    }

    /**
     * Unregisters the document and returns the Documents that should produce metafiles, or null
     * when there are none. Without caching, the document is just destroyed. Otherwise each
     * imported file not already from a metafile yields a document, and the main document is added
     * if canCreateMetafile allows. Whatever is not returned is destroyed here, and the caller
     * takes over what is returned.
     */
    public Document[] closeDocument(DocID docID) throws VueRemoteException
    {
        Document doc = (Document) documents.remove(docID);
        if (doc == null) return null;

        // Any running task is cancelled before the document is destroyed or handed back.
        if (doc.isWorking())
            doc.cancelCurrentTask();

        if (!isAllowMetafileCacheFile()) {
            doc.destroy();
            return null;
        }

        // start by creating metafile for imported files
        ArrayList result = new ArrayList();
        PAN_CtlImportFile[] file = doc.getImportedFiles();
        if (file != null) {
            for (int i=0; i < file.length; i++) {
                // Null slots in the import array are skipped.
                if (file[i] == null) continue;

                // do not recreate metafiles and CVF files for raster documents
                if (file[i].getFileInfo().isFromMetafile()) continue;

                // schedule metafiles to be created
                result.add(createImportedFileDoc(doc, file[i]));

                getLogger().debug("Scheduled metafile creation, imported file: " + file[i].getDocID().getOriginalUrl());
            }
        }

        // create metafiles for the main document
        boolean canCreateMetafile = false;
        try {
            // A failure is logged and treated as unable to create, so the document is destroyed
            // below rather than aborting the close.
            canCreateMetafile = doc.canCreateMetafile(getSettings());
        } catch (VueRemoteException e) {
            getLogger().error("Failed to close document " + docID, e);
        }
        if (canCreateMetafile) {

            // get the host server that manages this document
            String hostName = doc.getControlHostName();
            // A document with no control host is treated as belonging to the local server.
            if (hostName == null)
                hostName = getSettings().getServerName();

            DocServerProxy metafileCreator = getMetafileCreator(hostName);
            String sState = "original";
            boolean replaceWithMetafileCreator = false;
            // Only a document that is not already on the metafile creator is considered for moving
            // to it.
            if (metafileCreator != null && !doc.isUsingControl(metafileCreator.getVcetControl())) {
                // check the load of the main server before using the metafile creator
                List localProxies = getDocServerProxies(hostName);
                // If any pool proxy of that host has a load at or below the threshold, the
                // document stays on its own control; it moves only when every proxy exceeds the
                // threshold or the host has none. For example, with threshold 2 and loads 5 and 3,
                // where this document is on the second proxy, 3 counts as 2, so the document
                // stays.
                int threshold = getSettings().getMetafileThreshold();
                for (Iterator i = localProxies.iterator(); i.hasNext(); ) {
                    DocServerProxy localProxy = (DocServerProxy) i.next();
                    int nDocuments = localProxy.getLoad();
                    // discount this document, if used by this application
                    if (doc.isUsingControl(localProxy.getVcetControl()))
                        nDocuments--;
                    if (nDocuments <= threshold) {
                        replaceWithMetafileCreator = true;
                        break;
                    }
                }

                if (!replaceWithMetafileCreator) {
                    sState = "metafile creator";
                    // ownership of the document is transferred to use the metafile creator
                    Document clone = new Document(docID, doc.getUserName(), doc.getProfile(), hostName, metafileCreator.getVcetControl());
                    clone.copyDocInfo(doc);
                    doc.destroy();
                    doc = clone;
                }
            }
            result.add(doc);

            getLogger().debug("Scheduled metafile creation, file: " + doc.getOriginalUrl() + ", DocServer: " + sState);
        } else {
            doc.destroy();
        }

        // Returns null rather than an empty array when nothing was scheduled.
        return (result.size() > 0 ? (Document[]) result.toArray(new Document[result.size()]) : null);
    }

    /**
     * Removes import index from the registered document. When caching is allowed and the import
     * did not come from a metafile, it returns a document for building its metafile; otherwise it
     * returns null, as it does for an unknown DocID.
     */
    public Document deleteImportedFile(DocID docID, int index) throws VueRemoteException
    {
        Document doc = (Document) documents.get(docID);
        Document createMetafile = null;

        if (doc == null) return null;

        PAN_CtlImportFile file = doc.getImportedFile(index);

        // start by creating metafile for imported file
        if (isAllowMetafileCacheFile() && (file != null)) {

            // do not recreate metafiles and CVF files for raster documents
            if (!file.getFileInfo().isFromMetafile())
                createMetafile = createImportedFileDoc(doc, file);
        }

        // The import is deleted only after its metafile document has been built from it above.
        doc.deleteImportedFile(index);
        return createMetafile;
    }

    /**
     * Builds a document keyed by the import's own DocID, with the parent's user and profile. It
     * runs on the host's metafile creator if one is registered and otherwise on the parent's
     * control, and setDocInfo fills it from the import and parent.
     */
    private Document createImportedFileDoc(Document doc, PAN_CtlImportFile file) throws VueRemoteException
    {
        String hostName = doc.getControlHostName();
        DocServerProxy metafileCreator = getMetafileCreator(hostName);
        JVcetControl control = (metafileCreator != null ? metafileCreator.getVcetControl() : doc.getVcetControl());
        Document clone = new Document(file.getDocID(), doc.getUserName(), doc.getProfile(), hostName, control);
        clone.setDocInfo(file, doc);
        return clone;
    }

    private final Object getDocIndexLock()
    {
        return docIndexLock;
    }

    /**
     * Each call returns the current value and adds one under docIndexLock, so concurrent callers
     * in one manager get distinct ids.
     */
    private final long getNewDocId()
    {
        synchronized (getDocIndexLock()) {
            return nextDocId++;
        }
    }

    public Document getDocument(DocID docID)
    {
        if (docID == null)
            return null;
        return (Document) documents.get(docID);
    }

    /**
     * Returns one state per local process, or null when there is no pool. Slot 0 is always 10, and
     * slots 1 to poolSize hold the pool proxies in list order. A last slot holds the local
     * metafile creator when caching and the metafile process are enabled. A missing or failing
     * proxy also reports 10. For example, pool 3 with a metafile creator gives 5 slots.
     */
    public final int[] getDocServerStates()
    {
        int poolSize = getSettings().getProcessPoolSize();
        if (poolSize == 0)
            return null;
        boolean usingMetafileCreator = isAllowMetafileCacheFile() && getSettings().isMetafileProcessEnabled();
        if (usingMetafileCreator)
            poolSize++;
        int[] state = new int[poolSize + 1];
        state[0] = 10;
        List localProxies = getLocalProxies();
        for (int i = 0; i < getSettings().getProcessPoolSize(); i++)
            try {
                DocServerProxy proxy = (DocServerProxy) localProxies.get(i);
                state[i + 1] = proxy != null ? proxy.getState() : 10;
            }
            catch (Exception _ex) {
                state[i + 1] = 10;
            }

        if (usingMetafileCreator)
            try {
                DocServerProxy proxy = getMetafileCreator(getSettings().getServerName());
                state[state.length - 1] = proxy != null ? proxy.getState() : 10;
            }
            catch (Exception _ex) {
                state[state.length - 1] = 10;
            }
        return state;
    }

    /**
     * Searches every server's pool linearly and returns the first proxy whose host name equals
     * serverName; metafile creators are not searched.
     */
    private DocServerProxy getProxyForServer(String serverName)
    {
        if (serverName == null) return null;

        // find the doc server proxy corresponding to this host
        for (Iterator i = docServerProxies.values().iterator(); i.hasNext();) {
            List proxies = (List) i.next();
            for (Iterator j = proxies.iterator(); j.hasNext(); ) {
                DocServerProxy proxy = (DocServerProxy) j.next();
                if (serverName.equals(proxy.getHostName()))
                    return proxy;
            }
        }

        // proxy was not found
        return null;
    }

    /**
     * Registers a copy of doc under a fresh id on doc's own control, owned by the local server,
     * with doc's info and the given resources copied in.
     */
    public final DocID createDocument(DocID docID, Document doc, PAN_RESOURCEINFO resources[]) throws VueRemoteException
    {
        long newId = getNewDocId();
        DocID clonedId = new DocID(docID);
        clonedId.setDocID(newId);
        Document clone = new Document(clonedId, doc.getUserName(), doc.getProfile(), getSettings().getServerName(), doc.getVcetControl());
        clone.copyDocInfo(doc, resources);
        documents.put(clonedId, clone);
        return clonedId;
    }

    /**
     * Creates and registers a document under a fresh id. The doc server is chosen in this order of
     * precedence: the overlay parent's proxy, the metafile creator when useMetafileCreator is set,
     * the least loaded proxy of controlHostName, then the least loaded proxy overall. Throws when
     * none is available.
     */
    public final DocID createDocument(DocID docID,
                                      String controlHostName,
                                      DocID[] docIDs,
                                      String userName,
                                      UserProfile userProfile,
                                      boolean useMetafileCreator)
            throws VueRemoteException
    {
        long newId = getNewDocId();
        DocID clonedId = new DocID(docID);
        clonedId.setDocID(newId);
        DocServerProxy minLoadedProxy = null;

        // local host name
        String localHostName = getSettings().getServerName();

        // obtain the min loaded proxy to use this document
        synchronized(getDocIndexLock()) {
            // look for min loaded doc server proxies for this document
            if (useMetafileCreator) {
                // Falls back to the local server's creator when no control host is given; a null
                // result lets the steps below choose.
                minLoadedProxy = getMetafileCreator(controlHostName != null ? controlHostName : localHostName);
            }
            // if this an overlay document in the local server make sure that we use the proper proxy to create the overlay document
            if (docID.isOverlay() && docID.getParent() != null) {
                Document parent = (Document) documents.get(docID.getParent());
                // The new id is marked as an overlay even when the parent is not registered; in
                // that case normal selection below applies.
                clonedId.setOverlay(true);
                if (parent != null) {
                    List proxies = getDocServerProxies(parent.getControlHostName());
                    // The overlay is placed on the proxy whose control its parent uses, found in
                    // the parent host's pool, and this overrides a metafile creator chosen above.
                    for (int i = 0; proxies != null && i < proxies.size(); i++) {
                        DocServerProxy proxy = (DocServerProxy) proxies.get(i);
                        if (parent.isUsingControl(proxy.getVcetControl())) {
                            minLoadedProxy = proxy;
                            break;
                        }
                    }
                }
            }
            // select the doc server that we will be using to create the document.
            Document templateDoc = null;              // use the first document as a template when load balancing
            // Only the first DocID is looked up, and an unknown one leaves templateDoc null.
            if (docIDs != null && docIDs.length > 0)
                templateDoc = getDocument(docIDs[0]);
            // use the provided controlHostName of the parent document, if provided
            if (minLoadedProxy == null && controlHostName != null)
                minLoadedProxy = getMinLoadDocServer(controlHostName, templateDoc);
            // otherwise, revert to using the least loaded doc server.
            if (minLoadedProxy == null)
                minLoadedProxy = getMinLoadDocServer(templateDoc);
        }
        // Checked outside the lock; the document is built on the chosen control only after
        // selection has finished.
        if (minLoadedProxy == null)
            throw new VueRemoteException("No available DocServer");

        // create proper document using the proxy we selected
        Document doc = new Document(clonedId, userName, userProfile, localHostName, minLoadedProxy.getVcetControl());
        // The control is created before registering, so a failure here leaves nothing in the
        // registry.
        doc.createControl();

        // register the document
        documents.put(clonedId, doc);
        return clonedId;
    }

    /**
     * Unregisters and destroys the document with no metafile step; an unknown DocID is ignored.
     */
    public final void releaseDocument(DocID docID) throws VueRemoteException
    {
        Document doc = (Document) documents.remove(docID);
        if (doc != null)
            doc.destroy();
    }

    /**
     * Passes the file to the registered document; without metafile caching, the original URL is
     * withheld from it.
     */
    public final void setFile(DocID docID,
                              String fileName,
                              String originalUrl,
                              byte[] content,
                              Map header,
                              String sequence,
                              TaskProgressListener listener) throws VueRemoteException
    {
        Document doc = (Document) documents.get(docID);

        if (!isAllowMetafileCacheFile())
            originalUrl = null;

        doc.setFile(fileName, originalUrl, content, header, sequence, listener);
    }

    /**
     * Same value as getDocumentCount, summed afresh from the proxies on each call.
     */
    public int getTotalLoad()
    {
        return getDocumentCount();
    }

    /**
     * Returns the live list for hostName and creates and registers an empty one on first use, so
     * even a lookup for an unknown host adds a key. Returns null only for a null host. Callers add
     * proxies to the returned list directly.
     */
    public List getDocServerProxies(String hostName)
    {
        if (hostName == null) return null;

        List proxies = (List) docServerProxies.get(hostName);
        if (proxies == null) {
            proxies = new ArrayList();
            docServerProxies.put(hostName, proxies);
            getLogger().info("Created DocServer list for server: " + hostName);
        }

        return proxies;
    }

    private List getLocalProxies()
    {
        return getDocServerProxies(getSettings().getServerName());
    }

    private DocServerProxy getLocalMetafileCreator()
    {
        return getMetafileCreator(getSettings().getServerName());
    }

    /**
     * Index 1 to poolSize stops the local pool proxy at list position index - 1, index poolSize +
     * 2 stops the local metafile creator, and any other index does nothing.
     */
    void shutdownProcess(int index)
    {
        int poolSize = getSettings().getProcessPoolSize();;
        getLogger().debug("Shutting down process: " + index);

        if ((index > 0) && (index <= poolSize)) {
            DocServerProxy proxy = (DocServerProxy) getDocServerProxies(getSettings().getServerName()).get(index - 1);
            proxy.shutdownProcess();
        } else if (index == (poolSize + 2)) {
            DocServerProxy proxy = getMetafileCreator(getSettings().getServerName());
            proxy.shutdownProcess();
        }
    }

    /**
     * Lists the process IDs of the local pool in list order, with the local metafile creator's ID
     * last when one exists.
     */
    public String[] getDocServerProcessIDs()
    {
        ArrayList result = new ArrayList();
        List proxies = getLocalProxies();
        for (Iterator iter = proxies.iterator(); iter.hasNext(); ) {
            DocServerProxy proxy = (DocServerProxy) iter.next();
            result.add(proxy.getProcessID());
        }

        DocServerProxy metafileCreator = getLocalMetafileCreator();
        if (metafileCreator != null)
            result.add(metafileCreator.getProcessID());

        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * The top tag counts the pool proxies, plus one for a metafile creator. Each server gets its
     * own tag with an id element and its control's report, and a failing server is logged while
     * the rest are still reported.
     */
    public StringBuffer getDiagnosticsReport(Tagger tagger)
    {
        StringBuffer report = new StringBuffer();
        List proxies = getLocalProxies();
        DocServerProxy metafileCreator = getLocalMetafileCreator();
        int nProxies = proxies.size();
        tagger.startTag(report, "Document Servers", (null == metafileCreator ? nProxies : nProxies + 1));
        for (Iterator i = proxies.iterator(); i.hasNext(); ) {
            DocServerProxy proxy = (DocServerProxy) i.next();
            try {
                tagger.startTag(report, "Document Server", 2);
                tagger.addElement(report, "Document Server id", "" + proxy.getIndex());
                report.append(proxy.getVcetControl().getDiagnosticsReport(tagger));
                tagger.endTag(report, "Document Server");
            } catch (Exception e) {
                // try to continue with the other proxies
                getLogger().error("Failed to get diagnostics report from DocServer " + proxy.getIndex(), e);
            }
        }
        if (metafileCreator != null) {
            try {
                tagger.startTag(report, "Metafile Creator", 1);
                report.append(metafileCreator.getVcetControl().getDiagnosticsReport(tagger));
                tagger.endTag(report, "Metafile Creator");
            } catch (Exception e) {
                getLogger().error("Failed to get diagnostics report from Metafile Creator", e);
            }
        }
        tagger.endTag(report, "Document Servers");
        return report;
    }
}
