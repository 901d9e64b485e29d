/*
 * JMX view of a running DocServer that forwards each attribute read to the server, so values
 * reflect its system properties at read time.
 */
package com.melsanor.jvueserver.docserver;

public class DocServerMonitor implements DocServerMonitorMXBean {

    private final DocServer server;

    public DocServerMonitor(DocServer server) {
        this.server = server;
    }

    @Override
    public int getProcessIndex() {
        return server.getProcessIndex();
    }

    @Override
    public int getProcessPoolSize() {
        return server.getProcessPoolSize();
    }

    @Override
    public String getServerName() {
        return server.getServerName();
    }

    @Override
    public int getServerRMIPort() {
        return server.getProcessRMIPort();
    }
}
