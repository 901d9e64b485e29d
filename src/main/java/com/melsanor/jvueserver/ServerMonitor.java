package com.melsanor.jvueserver;

import com.melsanor.core.SessionID;
import com.melsanor.jvueserver.util.SessionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * MBean implementation class. Exposes methods for JMX monitoring.
 */
public class ServerMonitor implements ServerMonitorMXBean {
    
    /** JVue server that this monitor works for */
    private final JVueServer server;
    
    /**
     * Constructor
     * @param server JVue server that this monitor belongs to
     */
    public ServerMonitor(JVueServer server) {
        this.server = server;
    }

    /**
     * Returns the version of this JVue server
     * @return JVue server version
     */
    public String getAvRelease() {
        return server.getSettings().getJVueVersion();
    }

    /**
     * Returns the build number of this JVue server followed by the build date in parentheses
     * @return JVue server build number and date
     */
    public String getAvBuild() {
        // The two spaces before the parenthesis are part of the displayed value, e.g. "1234
        // (build date)".
        return server.getSettings().getBuildNumber() + "  (" + server.getSettings().getBuildDate() + ")";
    }

    /**
     * Returns the number of sessions on this server
     * @return number of sessions
     */
    public int getSessionCount() {
        return server.getSessionManager().getSessionCount();
    }

    /**
     * Returns the total number of representations on this server
     * @return number of documents
     */
    public int getDocumentCount() {
        // Delegate to the document manager
        return server.getSessionManager().getDocumentManager().getDocumentCount();
    }
    
    /**
     * Returns the name of this JVue server
     * @return JVue server name
     */
    public String getAvServerName() {
        return server.getSettings().getServerName();
    }

    /**
     * Returns the number of different document servers that are currently being used
     * to load representations on this JVue server instance.
     * @return the count of unique doc servers used by this JVue server
     */
    public int getDocumentServerCount() {
        // Counts the proxies the document manager returns for this server's name, so the figure is
        // only as wide as that name-keyed lookup.
        return server.getSessionManager().getDocumentManager().getDocServerProxies(getAvServerName()).size();
    }

    /**
     * Returns the session with the specified ID, if any
     * @param sessionID the ID of the session
     * @return session with that ID
     */
    Session getSession(SessionID sessionID) {
        return server.getSessionManager().getSession(sessionID);
    }
    
    /**
     * Returns a list of all active sessions on this server
     * @return list of Session BEANS with their info
     */
    public List getSessions() {
        // First get the internal session info for all sessions
        SessionInfo[] sessionInfos = server.getSessionManager().getSessionState();
        
        // Create a list of session BEANS based on that info
        List sessions = new ArrayList();
        // A null or partly null array from the session manager yields an empty or shorter list,
        // never an exception.
        if (null != sessionInfos) {
            for (int i=0; i < sessionInfos.length; i++) {
                if (null != sessionInfos[i]) {
                    // Each proxy keeps a reference to this monitor so it can look up the live
                    // session later for a current document count.
                    SessionProxy sessionProxy = new SessionProxy(this, sessionInfos[i]);
                    try {
                        // Any failure while adding is swallowed, so one bad entry leaves out that
                        // session rather than failing the whole JMX call.
                        sessions.add(sessionProxy);
                    } catch (Exception e) {} // Not necessary to do anything here
                }
            }
        }
        return sessions;
    }
}
