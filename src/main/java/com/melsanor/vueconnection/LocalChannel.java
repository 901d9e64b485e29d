package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;
import com.melsanor.util.ChannelRequestExec;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The "direct://" channel of the desktop edition: the server runs in this JVM and the requests
 * are handed to it without serialization. The address is the server's properties file, for
 * example direct:///opt/viewer/bin/server.properties. Each properties file starts one server per
 * JVM; later channels to the same file share it.
 */
class LocalChannel extends RemoteChannel
{
    /**
     * The server class is loaded by name, so this class compiles without it on the class path.
     */
    private static final String SERVER_CLASS = "com.melsanor.jvueserver.JVueServer";

    /** In-process servers by properties file. */
    private static final Map servers = new HashMap();

    private ChannelRequestExec server = null;

    LocalChannel(JobGroup jobGroup, String propertiesFile) throws VueRemoteException
    {
        connect(propertiesFile);
        setJobGroup(jobGroup);
    }

    /**
     * Starts the in-process server for the properties file, or takes the one already started.
     */
    @Override
    public synchronized void connect(String propertiesFile) throws VueRemoteException
    {
        // The map lock is held for the whole start, so two channels opening the same file at once
        // start only one server.
        synchronized (servers) {
            // Keys are the address strings as given, so two spellings of one file start two
            // servers.
            ChannelRequestExec exec = (ChannelRequestExec) servers.get(propertiesFile);
            if (exec == null) {
                try {
                    final Class serverClass = Class.forName(SERVER_CLASS);
                    exec = (ChannelRequestExec) serverClass.getMethod("initDirectServer",
                            new Class[] { String.class }).invoke(null, new Object[] { propertiesFile });
                }
                catch (InvocationTargetException e) {
                    // Unwrapping gives the server's own startup failure as the cause instead of
                    // the reflection wrapper.
                    throw new VueRemoteException("Could not start the local server with "
                            + propertiesFile, e.getTargetException());
                }
                catch (Exception e) {
                    throw new VueRemoteException("Could not start the local server with "
                            + propertiesFile, e);
                }
                // A failed start is not stored, so a later connect tries again.
                if (exec == null)
                    throw new VueRemoteException("The local server accepts no direct requests");
                servers.put(propertiesFile, exec);
            }
            server = exec;
        }
    }

    /**
     * Detaches from the in-process server; the server keeps running for later channels.
     */
    @Override
    public synchronized void close() throws VueRemoteException
    {
        // Only this channel detaches. Requests then fail until connect is called again.
        server = null;
    }

    @Override
    protected ChannelResponse[] execute(ChannelRequest[] chReq) throws VueRemoteException
    {
        if (server == null)
            throw new VueRemoteException("Local channel is closed");
        return server.exec(chReq);
    }

    @Override
    public int getDefaultPort()
    {
        return 0;
    }
}
