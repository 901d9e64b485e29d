package com.melsanor.jvueserver;

import com.melsanor.core.SessionID;
import com.melsanor.jvueserver.util.DocInfo;
import com.melsanor.jvueserver.util.SessionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * SessionProxy represents SessionInfo in a way that JMX understands.
 */
public class SessionProxy {
    // ----------------------------------------------------------------
    // Instance variables
    // ----------------------------------------------------------------
    final ServerMonitor monitor;
    /**
     * Holds a snapshot taken when the list was built, except for the document count, which is read
     * from the live session.
     */
    final SessionInfo   info;
    
    // ----------------------------------------------------------------
    // Constructors/initialization
    // ----------------------------------------------------------------
    SessionProxy(ServerMonitor monitor, SessionInfo info) {
        this.monitor = monitor;
        this.info = info;
    }

    // ----------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------
    /**
     * Returns the session ID
     * @return session ID
     */
    public long getID() {
        // Returns 0 when there is no info or session id, so 0 cannot be told apart from a real id
        // of 0.
        long id = 0;
        if (info != null) {
            SessionID sid = info.getSessionID();
            if (sid != null) {
                id = sid.getSessionID();
            }
        }
        return id;
    }

    /**
     * Returns the user name for the session
     * @return user name
     */
    public String getUserName() {
        String name = null;
        if (info != null) {
            name = info.getUserName();
        }
        return name;
    }

    /**
     * Returns the OS user name for the session
     * @return os user name
     */
    public String getOSUserName() {
        String name = null;
        if (info != null) {
            name = info.getOSUserName();
        }
        return name;
    }

    /**
     * Returns the current number of documents for the session
     * @return number of documents
     */
    public int getDocumentCount() {
        int docCount = 0;
        if (monitor != null && info != null) {
            // If the session has ended since the snapshot, the lookup finds nothing and the count
            // is 0.
            Session session = monitor.getSession(info.getSessionID());
            if (session != null) {
                docCount = session.getDocumentCount();
            }
        }
        return docCount;
    }

    /**
     * Returns the time the session was created
     * @return time session created
     */
    public Date getLoginTime() {
        Date date = null;
        if (info != null) {
            // The snapshot's log time is used as the login time, in epoch milliseconds.
            date = new Date(info.getLoginTime());
        }
        return date;
    }

    /**
     * Returns a list of DocumentProxy objects representing the documents for the session
     * @return list of documents
     */
    public List getDocuments() {
        List docs = new ArrayList();
        // Unlike the other getters, this does not check info for null.
        List docInfoList = info.getDocuments();
        for (Iterator iter = docInfoList.iterator(); iter.hasNext();) {
            DocInfo docInfo = (DocInfo) iter.next();
            // The server is taken from DocInfo, which Session.getSessionInfo fills with null.
            docs.add(new DocumentProxy(
                    docInfo.getDocID().getDocID(), 
                    docInfo.getDocID().getDocName(), 
                    docInfo.getDocID().getOriginalUrl(),
                    docInfo.getDocServer()));
        }
        return docs;
    }

}
