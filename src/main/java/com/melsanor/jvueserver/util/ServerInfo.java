package com.melsanor.jvueserver.util;

import com.melsanor.core.SessionID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains info about a server in the farm.
 */
public class ServerInfo implements Serializable {

    /**
     * Serial Version Unique ID.
     */
    static final long serialVersionUID = 4123163600958800542L;

    private String m_address;
    private int m_rmiPort;
    private int m_socketPort;
    private int m_poolSize;
    private boolean m_metafileCaching;
    private String m_buildInfo;
    private int m_numProcessors;
    private boolean m_valid;
    private final Map m_sessions;

    /**
     * Constructor.
     *
     * @param   address      server address
     * @param   rmiPort      port to get to RMI services
     * @param   socketPort   port to get to socket services
     * @param   poolSize     the size of the thread pool
     * @param   cachingOn    true if metafile caching has been turned on
     * @param   buildInfo    the build info string
     * @param   numProcessors  number of processors on the server machine
     */
    public ServerInfo(String address, int rmiPort, int socketPort, int poolSize,
                      boolean cachingOn, String buildInfo, int numProcessors) {
        m_address = address;
        m_rmiPort = rmiPort;
        m_socketPort = socketPort;
        m_poolSize = poolSize;
        m_metafileCaching = cachingOn;
        m_buildInfo = buildInfo;
        m_numProcessors = numProcessors;
        m_valid = true;
        // The session map is not synchronized; callers that share a ServerInfo across threads must
        // provide their own locking.
        m_sessions = new HashMap();
    }

    public void putSession(SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            // The session ID is the key, so a second put with the same ID replaces the earlier
            // entry.
            m_sessions.put(sessionInfo.getSessionID(), sessionInfo);
        }
    }

    public void updateSession(SessionInfo sessionInfo) {
        // This replaces only a session that is already present; an unknown session is ignored
        // rather than added.
        if (sessionInfo != null && m_sessions.get(sessionInfo.getSessionID()) != null) {
            m_sessions.put(sessionInfo.getSessionID(), sessionInfo);
        }
    }

    public void removeSession(SessionID sessionID) {
        m_sessions.remove(sessionID);
    }

    public SessionInfo getSession(SessionID sessionID) {
        return (SessionInfo) m_sessions.get(sessionID);
    }

    public int getNumSessions() {
        return m_sessions.size();
    }

    public Iterator getSessions() {
        // The iterator is backed by the live map, so changing the sessions while iterating throws
        // ConcurrentModificationException.
        return m_sessions.values().iterator();
    }

    /**
     * Gets the address of the server
     *
     * @return a <code>String</code> value
     */
    public String getAddress() {
        return m_address;
    }

    /**
     * Gets the socket address of the server.
     *
     * @return <code>String</code> in the form "address:port"
     */
    public String getSocketAddress() {
        // The port is appended only when an address is set; a null address gives null rather than
        // "null:port".
        if (m_address != null) {
            return m_address + ":" + m_socketPort;
        } else {
            return null;
        }
    }

    /**
     * Gets the RMI port to use to get to the RMI services on the server
     *
     * @return an <code>int</code> value
     */
    public int getRMIPort() {
        return m_rmiPort;
    }

    /**
     * Gets the socket port of the server.
     *
     * @return an <code>int</code> value
     */
    public int getSocketPort() {
        return m_socketPort;
    }

    /**
     * Gets the size of the thread pool
     *
     * @return an <code>int</code> value
     */
    public int getPoolSize() {
        return m_poolSize;
    }

    /**
     * Gets whether metafile caching has been turned on.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isMetafileCachingEnabled() {
        return m_metafileCaching;
    }

    /**
     * Gets the build info.
     *
     * @return a <code>String</code> value
     */
    public String getBuildInfo() {
        return m_buildInfo;
    }

    /**
     * Gets the number of processors on the server.
     *
     * @return an <code>int</code> value
     */
    public int getNumProcessors() {
        return m_numProcessors;
    }

    /**
     * Gets whether the server info is even valid.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isValid() {
        return m_valid;
    }

    /**
     * Sets whether the server info is even valid.
     *
     * @param   valid  a <code>boolean</code> value
     */
    public void setValid(boolean valid) {
        m_valid = valid;
    }
}
