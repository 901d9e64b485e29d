package com.melsanor.jvueserver;

import java.util.List;

/**
 * Interface to the JMX MBean containing methods to get server data for JMX clients.
 */
public interface ServerMonitorMXBean {
    
    /**
     * Returns the version of this JVue server
     * @return JVue server version
     */
    String getAvRelease();
   
    /**
     * Returns the build number of this JVue server
     * @return JVue server build number
     */
    String getAvBuild();

    /**
     * Returns the number of sessions on this server
     * @return number of sessions
     */
    int getSessionCount();

    /**
     * Returns the total number of representations on this server
     * @return number of documents
     */
    int getDocumentCount();
    
    /**
     * Returns the name of this JVue server
     * @return JVue server name
     */
    String getAvServerName();

    /**
     * Returns the number of different document servers that are currently being used
     * to load representations on this JVue server instance.
     * @return the count of unique doc servers used by this JVue server
     */
    int getDocumentServerCount();

    /**
     * Returns a list of all active sessions on this server
     * @return list of Session BEANS with their info
     */
    List getSessions();
    
}
