/*
 * Lists what the cache worker needs from the hosting server: opening and closing sessions,
 * building and inspecting a metafile for a document, closing documents, mapping server URLs to
 * local paths, and settings such as the cache directory.
 */
package com.melsanor.jvueserver.metafile;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.util.JVueSettings;

public interface CacheUtilityManager {

    public SessionID openSession(String sessionName) throws VueRemoteException;

    /**
     * CacheUtility uses the returned DocID in place of the input for every later call on that
     * document.
     */
    public DocID createMetafileDocument(SessionID session, DocID inputID) throws VueRemoteException;

    public void createMetafile(SessionID session, DocID inputID) throws VueRemoteException;

    public PAN_CtlFileInfo getFileInfo(SessionID session, DocID inputID) throws VueRemoteException;

    public void closeDocument(SessionID session, DocID docID) throws VueRemoteException;

    public void closeSession(SessionID session) throws VueRemoteException;

    public String getServerLocalName(String url, String scheme) throws VueRemoteException;

    public JVueSettings getJVueSettings();

}
