/*
 * Serves both ends of an RMI link. Built with only a manager, it is the local receiving endpoint
 * that RMIConnectionProxy calls. Built with a proxy and an address, it sends ServerMessages to a
 * peer's exported object. Messages on the primary channel carry a peer address to connect to, and
 * all other messages go to the ConnectionManager.
 */
package com.melsanor.jvueserver.connection.rmi;

import com.melsanor.jvueserver.connection.Connection;
import com.melsanor.jvueserver.connection.ConnectionManager;
import com.melsanor.jvueserver.event.ServerMessage;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.io.IOException;

class RMIConnection implements Connection
{
    //--------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------

    private static final int unusedSize = 42;
    
    //--------------------------------------------------------------
    // Member Variables
    //--------------------------------------------------------------

    private ConnectionProxy proxy;
    private ConnectionManager manager;
    private boolean dispatcherStarted = false;
    private String serverAddress = null;
    
    //--------------------------------------------------------------
    // Static Variables
    //--------------------------------------------------------------

    static final int primaryChannel = -1;
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration.rmi");
    
    //--------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------

    RMIConnection(ConnectionManager manager)
    {
        getLogger().debug("Creating RMIConnection with manager " + manager + " = " + this);
        this.manager = manager;
    }
    
    /**
     * serverAddress is kept so reconnect can look up the same peer again.
     */
    RMIConnection(ConnectionManager manager, ConnectionProxy proxy, String address)
    {
        getLogger().debug("Creating RMIConnection with connection " + proxy + " = " + this);
        this.manager = manager;
        this.proxy = proxy;
        this.serverAddress = address;
    }
    
    private static JVueLogger getLogger()
    {
        return logger;
    }
    
    //--------------------------------------------------------------
    // Public Interface
    //--------------------------------------------------------------

    @Override
    public void send(ServerMessage message) throws IOException
    {
        // Any failure, including RemoteException or a null proxy, becomes an IOException whose
        // message includes the failure's text.
        try
        {
            proxy.notifyMessage(message);
        }
        catch (Exception e)
        {
            throw new IOException("Problem connecting to RMI Pipe " + e);
        }
    }

    @Override
    public void onMessageReceived(ServerMessage message)
    {
        // On the primary channel the content is cast to String and linked as a primary server. If
        // connecting fails, only connect's warning is logged.
        if (message.getChannel() == primaryChannel)
        {
            getLogger().debug("Received request to connect to " + message.getContent());
            String hostName = (String)message.getContent();
            
            Connection connection = RMIConfiguration.getInstance().connectToServer(hostName);

            if (connection != null)
            {
                getManager().addPrimaryServer(hostName, connection);
                getLogger().debug("request successful... connected to primary server " + message.getContent());
            }
        }
        else
        {
            // Every other channel goes to the manager unchanged.
            getManager().eventReceived(message);
        }
    }

    private ConnectionManager getManager()
    {
        return manager;
    }
    
    private boolean isDispatcherStarted()
    {
        return dispatcherStarted;
    }
    
    /**
     * Replaces the stub with a fresh lookup of serverAddress. If the lookup fails, proxy becomes
     * null and each send throws IOException until a later reconnect succeeds.
     */
    @Override
    public void reconnect()
    {
        // reconnect and retrieve remote stub
        proxy = RMIConfiguration.getInstance().connect(serverAddress);
    }
}
