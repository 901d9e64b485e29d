package com.melsanor.jvueserver.docserver;

/**
 * Read-only JMX attributes describing one document server process.
 */
public interface DocServerMonitorMXBean {
    
    int getProcessIndex();
    
    int getProcessPoolSize();

    String getServerName();

    int getServerRMIPort();
}
