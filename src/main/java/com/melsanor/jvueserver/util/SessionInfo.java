package com.melsanor.jvueserver.util;

import com.melsanor.core.SessionID;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * Contains info about the session itself.
 */
public class SessionInfo implements Serializable {

    /**
     * Serial Version Unique ID.
     */
    static final long serialVersionUID = 3744705058807540463L;

    private final SessionID m_id;
    private final String m_userName;
    private final String m_osUserName;
    private final String m_clientHostName;
    private final int m_documentCount;
    private final long m_loginTime;
    private final List m_documents;
    private String m_serverHostName;
    private DocInfo m_closedDoc = null;

    /**
     * Constructor
     *
     * @param   id        the session ID value
     * @param   uid       the user name
     * @param   osUid     the OS user name
     * @param   host      the client host
     * @param   docCount  the number of open documents
     * @param   time      the login time in ms
     */
    public SessionInfo(SessionID id, String uid, String osUid, String host, int docCount, long time) {
        m_id = id;
        m_userName = uid;
        m_osUserName = osUid;
        m_clientHostName = host;
        // This count is fixed at construction and does not follow addDocument calls.
        m_documentCount = docCount;
        m_loginTime = time;
        // A Vector is used, so single add and get calls are synchronized.
        m_documents = new Vector();
    }

    /**
     * Gets the session ID
     *
     * @return a <code>SessionID</code> value
     */
    public final SessionID getSessionID() {
        return m_id;
    }

    /**
     * Gets the user name.
     *
     * @return <code>String</code> value
     */
    public final String getUserName() {
        return m_userName;
    }

    /**
     * Gets the OS user name.
     *
     * @return <code>String</code> value
     */
    public final String getOSUserName() {
        return m_osUserName;
    }

    /**
     * The host name of the client that started this session.
     */
    public final String getClientHostName() {
        return m_clientHostName;
    }

    /**
     * The usual session param string, userName@hostname
     */
    public final String getSessionParam() {
        return getUserName() + "@" + getClientHostName();
    }

    /**
     * The number of open documents in the session
     */
    public final int getDocumentCount() {
        return m_documentCount;
    }

    /**
     * The time in ms since 1970 when the session was started.
     */
    public final long getLoginTime() {
        return m_loginTime;
    }

    public void addDocument(DocInfo docInfo) {
        m_documents.add(docInfo);
    }

    public List getDocuments() {
        // This returns the live list, not a copy.
        return m_documents;
    }

    public void setServerHostName(String hostName) {
        m_serverHostName = hostName;
    }

    public String getServerHostName() {
        return m_serverHostName;
    }


    public int hashCode() {
        // Identity rests only on the session ID, which matches equals. The ID must therefore not
        // be null once the object is hashed or compared.
        return getSessionID().hashCode();
    }

    public boolean equals(SessionInfo session) {
        return session != null && getSessionID().equals(session.getSessionID());
    }

    public boolean equals(Object obj) {
        if (obj instanceof SessionInfo) {
            return equals((SessionInfo) obj);
        } else {
            return false;
        }
    }

    public void setClosedDocument(DocInfo docInfo) {
        m_closedDoc = docInfo;
    }

    public DocInfo getClosedDocument() {
        return m_closedDoc;
    }
}
