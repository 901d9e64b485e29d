package com.melsanor.jvueserver;

import com.melsanor.core.DocID;
import com.melsanor.core.SessionID;
import com.melsanor.jvueserver.metafile.MetaRequest;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.SessionInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The Administrative Manager.
 */
public interface AdminManager extends Remote {
    
    /**
     * Every method here is an RMI call, so any of them can fail with RemoteException when the
     * server cannot be reached, not only when the server reports an error.
     */
    String getBuildInfo() throws RemoteException;
    
    int[] getProcessState() throws RemoteException;
    
    String[] getDocServerProcessIDs() throws RemoteException;
    
    String getLoadInfo() throws RemoteException;
    
    SessionInfo[] getSessionInfo() throws RemoteException;
    
    /**
     * Add meta requests for metafile generation of the specified documents.
     *
     * @param otherMetaRequests Meta requests to be added
     */
    void addMetaRequests(MetaRequest[] otherMetaRequests) throws RemoteException;

    /**
     * Cancels the specified meta requests.
     *
     * @param cancelMetaRequests Meta requests to be canceled
     */
    void cancelMetaRequests(MetaRequest[] cancelMetaRequests) throws RemoteException;
    
    /**
     * Removes the specified meta requests.
     *
     * @param otherMetaRequests array of MetaRequests to be removed
     */
    void removeMetaRequests(MetaRequest[] otherMetaRequests) throws RemoteException;
    
    /**
     * Returns the current meta request objects.
     *
     * @return The currently queued metafile requests.
     */
    MetaRequest[] getMetaRequests() throws RemoteException;
    
    /**
     * The returned SessionID is the one passed to createMetafileDocument, createMetafile,
     * closeDocument and closeSession.
     */
    SessionID openSession(String server) throws RemoteException;

    /**
     * Returns a DocID rather than updating the one passed in; later calls for this document should
     * use the returned value.
     */
    DocID createMetafileDocument(SessionID sessionID, DocID docId) throws RemoteException;

    /**
     * This will make the server generate the metafile for the specified document.
     *
     * @param sessionID Session ID
     * @param docId Document ID
     */
    void createMetafile(SessionID sessionID, DocID docId) throws RemoteException;

    void closeDocument(SessionID sessionID, DocID docId) throws RemoteException;

    /**
     * Takes only the SessionID, so documents opened in the session are closed separately through
     * closeDocument.
     */
    void closeSession(SessionID sessionID) throws RemoteException;
    
    /**
     * Shutdown the server.
     * 
     * @param retries number of retries.
     */
    void shutDownServer(int retries) throws RemoteException;
    
    String[] getCustomerInformation() throws RemoteException;
    
    JVueSettings getSettings() throws RemoteException;
    
    long[] getCacheInfo() throws RemoteException;
    
    /**
     * Remote method for gathering diagnostics information.
     * @return the server diagnostics report.
     * @exception RemoteException
     */
    String generateDiagnosticsReport() throws RemoteException;
    
} /* AdminManager */
