/*
 * Links server processes to each other over Java RMI. init exports a local RMIConnection in the
 * RMI registry under the service name. Two background threads then look up peers every five
 * seconds. The primary thread polls the configured host list, leaves out the entry for this host
 * and base port, registers each new link with the ConnectionManager and tells that peer about the
 * other hosts. The secondary thread links sibling processes on the same host at adjacent ports.
 * Both threads share the synchronized connections map, and init must set the manager before either
 * start method is called.
 */
package com.melsanor.jvueserver.connection.rmi;

import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.connection.Connection;
import com.melsanor.jvueserver.connection.ConnectionConfiguration;
import com.melsanor.jvueserver.connection.ConnectionManager;
import com.melsanor.jvueserver.event.ServerMessage;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.net.InetAddress;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RMIConfiguration implements ConnectionConfiguration
{
    //--------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------

    private static final int defaultSize = 42;
    /**
     * Appended to "//host:port" to form every registry URL used here. For example, host "peer"
     * with port 2000 gives "//peer:2000/JVueServerConnection".
     */
    private static final String serviceName = "/JVueServerConnection";

    //--------------------------------------------------------------
    // Member Variables
    //--------------------------------------------------------------

    private final Map connections = Collections.synchronizedMap(new HashMap());
    /**
     * Set when startPrimaryConnectionThread first runs, so later calls never start a second
     * polling thread.
     */
    private boolean primaryStarted = false;
    /**
     * Set while the secondary lookup thread runs and cleared when it ends, so
     * startSecondaryServers can start it again once it has finished.
     */
    private boolean secondaryStarted = false;
    private static boolean initialized = false;
    private ConnectionManager manager;

    //--------------------------------------------------------------
    // Static Variables
    //--------------------------------------------------------------

    private static RMIConfiguration instance;
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration.rmi");

    //--------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------

    private RMIConfiguration()
    {
        // singleton class (to be initialized)
    }


    private static JVueLogger getLogger()
    {
        return logger;
    }
    
    /**
     * Creates the single instance lazily on first use. RMIConnection reaches connectToServer and
     * connect through this method, so it must return the same object whose manager init set.
     */
    public static RMIConfiguration getInstance()
    {
        if (instance == null)
        {
            instance = new RMIConfiguration();
        }
        
        return instance;
    }
    
    /**
     * Repeated calls are ignored by the primaryStarted flag.
     */
    @Override
    public void startPrimaryServer()
    {
        startPrimaryConnectionThread();
    }

    /**
     * While a lookup thread is running, further calls are ignored through the secondaryStarted
     * flag.
     */
    @Override
    public void startSecondaryServers()
    {
        startSecondaryConnectionThread();
    }
    
    /**
     * Must run before either start method, because the port and host helpers read settings through
     * the stored manager. A bind failure is logged but not rethrown, so the process keeps running
     * without being reachable by peers.
     */
    public void init(ConnectionManager manager)
    {
        getLogger().info("Initializing RMI Configuration");
        this.manager = manager;
        
        try
        {
            rebind();
        }
        catch (Exception e)
        {
            getLogger().error("Error on init", e);
        }
    }
    
    private int getRMIBasePort()
    {
        return manager.getSettings().getRMIPort();
    }
    
    /**
     * Exports a receive-only RMIConnection (it has no proxy) wrapped in RMIConnectionProxy.
     * Naming.rebind replaces any earlier binding under the same URL. For example, host "a" with
     * base port 2000 binds "//a:2000/JVueServerConnection".
     */
    private final void rebind() throws VueRemoteException
    {
        String hostName = manager.getSettings().getHostName();
        int rmiBasePort = getRMIBasePort();

        String hostPort = hostName + ":" + rmiBasePort;

        String url = "//" + hostPort + serviceName;
        getLogger().debug("Trying to bind to " + url);
        
        RMIConnection connection = new RMIConnection(manager);
        try
        {
            Naming.rebind(url, new RMIConnectionProxy(connection));
        }
        catch (Exception e)
        {
            getLogger().error("Unable to bind RMIConnection. Aborting.", e);
            throw new VueRemoteException("Unable to bind RMIConnection", e);
        }

        getLogger().info("RMIConnection bound in registry.");
    }
    
    /**
     * Entries are "host" or "host:port", and a missing port defaults to the base port. Returns
     * null when settings give no list, or when nothing is left after this process's own entry is
     * dropped. Otherwise it returns the remaining entries unchanged.
     */
    private String[] getHostList()
    {
        String[] hostsList = manager.getSettings().getHostsList();

        if (hostsList == null)
        {
            // server is not master process    
            getLogger().debug("Server is not master or no other hosts defined...");
            // A null list means this process does not poll any primary peers.
            return null;
        }
        
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < hostsList.length; i++)
        {
            buffer.append("\n   host[" + i + "]=" + hostsList[i]);
        }
        
        getLogger().info("Host List:" + buffer.toString());

        //remove local host in the list.
        //get rmi port for this server
        int rmiBasePort = getRMIBasePort();

        //get the local host ip address.
        InetAddress localHostInetAddr = null;
        try
        {
            // If this lookup fails, localHostInetAddr stays null.
            localHostInetAddr = InetAddress.getLocalHost();
        }
        catch (Exception e)
        {
            getLogger().error("Cannot get local host...", e);
        }
        
        ArrayList validServers = new ArrayList();
        
        for (int i = 0; i < hostsList.length; i++)
        {
            String pName = hostsList[i];
            int pos = pName.indexOf(":");
            String hostName = (pos >= 0) ? pName.substring(0, pos) : pName;
            // A port part that is not numeric makes parseInt throw NumberFormatException, and that
            // exception leaves getHostList.
            int portNum = (pos >= 0) ? Integer.parseInt(pName.substring(pos + 1)) : rmiBasePort;
            
            // remove localhost from the list
            // first get host name and ip address for each host
            // in host list and compare with local host ip address.
            
            InetAddress inetAddr = null;
            try
            {
                inetAddr = InetAddress.getByName(hostName);
            }
            catch (Exception e)
            {
                getLogger().error("Error while connecting to " + pName + " - server not ready yet", e);
            }
            
            // An entry is kept when its name cannot be resolved, so the polling thread retries it
            // later. It is dropped only when both its address and its port match this process.
            // With base port 2000, "self:2000" is dropped while "self:2001" and "peer" are kept.
            if ((inetAddr == null) || (!localHostInetAddr.equals(inetAddr)) || (portNum != rmiBasePort))
            {
                validServers.add(pName);
            }
        }
        
        int validHostsSize = validServers.size();
        String[] validHostsList = null;

        // An empty result is returned as null, so callers use one null check for "no hosts" and
        // "only this host".
        if (validHostsSize > 0)
        {
            validHostsList = (String[])validServers.toArray(new String[validHostsSize]);
        }
        
        return validHostsList;
    }
    
    
    /**
     * Starts the endless primary polling thread. The flag is set before the host list is read, so
     * a null list also stops any later attempt.
     */
    private void startPrimaryConnectionThread()
    {
        if (primaryStarted)
        {
            // primary server already started
            return;
        }

        primaryStarted = true;
        
        final String[] hostList = getHostList();

        if (hostList == null) return;
        
        // Gives the port of the primary process on this host. For example, base port 2003 with
        // process index 3 gives 2000. The resulting localAddress is sent as the source of the
        // forwarded host messages.
        int port = getRMIBasePort() - manager.getSettings().getProcessIndex();
        final String localAddress = manager.getSettings().getHostName() + ":" + port;
        
        Runnable task = new Runnable() 
        {
            public void run()
            {
                // Each pass either tries to link a host that has no map entry, or checks that an
                // existing link still resolves in the registry.
                while (true)
                {
                    for (int i = 0; i < hostList.length; i++)
                    {
                        Connection connection = (Connection) connections.get(hostList[i]);
                        
                        if (connection == null)
                        {
                            // no connection established
                            try
                            {
                                // On success connectToServer also stores the link in connections,
                                // so the next pass takes the liveness branch for this host.
                                Connection conn = connectToServer(hostList[i]);
                                                                                        
                                if (conn != null)
                                {
                                    // connection established                                        
                                    manager.addPrimaryServer(hostList[i], conn);
                                    getLogger().info("Connected to primary server " + hostList[i]);

                                    // send the other primary servers to the new connection
                                    getLogger().debug("sending list of primary servers...");
                                    // Uses the full configured list, not the filtered one, and
                                    // forwards every entry except the host just linked. With list
                                    // {A, B, C}, linking B sends A and C to B, and B then connects
                                    // to each through onMessageReceived.
                                    String[] hostsList = manager.getSettings().getHostsList();
                                    for (int j = 0; j < hostsList.length; j++)
                                    {
                                        // skip the server just connected to
                                        if (!hostList[i].equals(hostsList[j]))
                                        {
                                            sendPrimaryServer(localAddress, conn, hostsList[j]);
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                getLogger().error("Error while connecting to " + hostList[i] + " - server not ready yet", e);
                            }
                        }
                        else
                        {
                            // This lookup only checks liveness, and its result is discarded. On
                            // failure the entry is removed from the map and the manager, so the
                            // next pass reconnects from scratch.
                            if (connect(hostList[i]) == null)
                            {
                                // connection broken
                                getLogger().info("Removing " + hostList[i] + " from the list of connections.");
                                connections.remove(hostList[i]);
                                manager.removePrimaryServer(hostList[i]);
                            }
                        }
                    }
                    
                    try
                    {
                        // Sets the five-second pace of polling. An interrupt is logged and the
                        // loop carries on.
                        Thread.sleep(5000);
                    }
                    catch (Exception e)
                    {
                        getLogger().error("Exception handled while waiting to process connections", e);
                    }
                }
            }
        };
        
        Thread thread = new Thread(task, "PrimaryServerLookupThread");
        thread.start();
    }
    
    /**
     * Runs until enough sibling ports are linked and then ends. The primary process (index 0)
     * links ports base+1 to base+poolSize. A secondary process links only the primary's port.
     */
    private void startSecondaryConnectionThread()
    {
        if (secondaryStarted)
        {
            // thread already started
            return;
        }
        
        secondaryStarted = true;
        
        final String hostName = manager.getSettings().getHostName();
        final int processIndex = manager.getSettings().getProcessIndex();
        final int processPoolSize = manager.getSettings().getProcessPoolSize();
        
        Runnable task = new Runnable()
        {
            public void run()
            {
                boolean stop = false;
                while (!stop)
                {
                    int count = 0;

                    // The loop runs from 0 to processPoolSize inclusive, so it makes poolSize+1
                    // passes.
                    for (int i = 0; i <= processPoolSize; i++)
                    {
                        // Base port minus index is the primary's port. For example, base 2002 at
                        // index 2 gives 2000.
                        int rmiPort = getRMIBasePort() - processIndex;
                        boolean connectToPort = false;
                        
                        if (processIndex != 0)
                        {
                            // process is secondary - connect on the primary server port
                            connectToPort = true;
                        }
                        else
                        {
                            // process is primary - connect only if port is not current primary server port
                            if (i != processIndex)
                            {
                                connectToPort = true;
                                // For the primary, pass i targets base+i. With base 2000 and pool
                                // 3 it tries 2001, 2002 and 2003.
                                rmiPort = rmiPort + i;
                            }
                        }
                        
                        if (connectToPort)
                        {
                            // connect on same port as primary server or next port
                            String port = hostName + ":" + rmiPort;
                            int register = 0;
                           
                            // The pass for this process's own index, and any port that is already
                            // linked, add to count instead of connecting.
                            if ((i != processIndex) && (connections.get(port) == null))
                            {
                                // not already connected
                                Connection connection = connectToServer(port);
                                
                                if (connection != null)
                                {
                                    manager.addSecondaryServer(port, connection);

                                    // Synchronization is requested only when the link is made in
                                    // the i == 0 pass. That pass happens only in a secondary
                                    // process, where it targets the primary.
                                    if (i == 0)
                                    {
                                        // sending synchronization request
                                        manager.requestSynchronization();
                                    }
                                }
                            }
                            else
                            {
                                count++;
                            }

                        }
                    }

                    // For example, with pool 3 on the primary, count reaches 3 once ports 2001 to
                    // 2003 are all linked, and the thread ends.
                    if (count >= processPoolSize)
                    {
                        getLogger().debug("End secondary lookup thread... nb=" + count);
                        stop = true;
                    }

                    if (!stop)
                    {
                        try
                        {
                            Thread.sleep(5000);
                        }
                        catch (Exception e)
                        {
                            getLogger().error("Error - thread awoken", e);
                        }
                    }
                }
                
                // Clearing the flag lets a later startSecondaryServers call start a fresh thread.
                secondaryStarted = false;
            }
        };
        
        Thread thread = new Thread(task, "SecondaryServerLookupThread");
        thread.start();
    }
    
    /**
     * Sends one host address on the primary channel. The receiving RMIConnection treats the
     * content as a host to connect to. A failure is logged, so the caller's loop over the other
     * hosts continues.
     */
    private void sendPrimaryServer(String source, Connection connection, String address)
    {
        try
        {
            getLogger().debug("send primary server " + address);
            connection.send(new ServerMessage(source, false, RMIConnection.primaryChannel, address));
        }
        catch (Exception e)
        {
            getLogger().error("Error while sending primary server information", e);
        }
    }

    /**
     * Package-private so RMIConnection.onMessageReceived can use it. Passing -1 means the string
     * already holds any port part.
     */
    Connection connectToServer(String hostName)
    {
        return connectToServer(hostName, -1);
    }

    private Connection connectToServer(String hostName, int portNumber)
    {
        String hostAddress = hostName;
        if (portNumber >= 0)
        {
            hostAddress = hostName + ":" + portNumber;
        }
        
        ConnectionProxy proxy = connect(hostAddress);
        
        if (proxy != null)
        {
            Connection connection = new RMIConnection(manager, proxy, hostAddress);
            // The map key is hostName as given, not hostAddress with the appended port.
            connections.put(hostName, connection);
            getLogger().info("adding " + hostName + " to list of active connections");
            return connection;
        }
        
        return null;
    }

    /**
     * Returns null on any lookup failure, such as nothing bound, an unreachable host or a bad URL.
     * Only a warning is logged, and callers read null as "peer not available".
     */
    ConnectionProxy connect(String hostAddress)
    {
        String url = "//" + hostAddress + serviceName;

        ConnectionProxy proxy = null;
        
        try
        {
            proxy = (ConnectionProxy)Naming.lookup(url);
        }
        catch (Exception e)
        {
            getLogger().warn("Failed to connect to " + url);
        }

        return proxy;
    }
}
