package com.melsanor.jvueserver;

import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.event.ServerEventBroadcaster;
import com.melsanor.jvueserver.event.ServerEventListener;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.Diagnostics;
import com.melsanor.jvueserver.util.DocInfo;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.PlainTagger;
import com.melsanor.jvueserver.util.Product;
import com.melsanor.jvueserver.util.ServerInfo;
import com.melsanor.jvueserver.util.SessionInfo;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.XmlTagger;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The ServerAdministrator is the entity that manages the multi-JVS aspects
 * of the complete AutoVue server system. It handles the farming aspects
 * of the software: connecting to the other servers of the farm, keeping
 * track of their state and of the sessions they host.
 */
class ServerAdministrator
        implements ServerEventListener
{
    /** the number of milliseconds between polls of the other servers */
    private static final long serverPollMillis = 1000 * 5;
    /** the number of milliseconds to wait for a server to come back */
    private static final long retryWaitMillis = 1000;
    /** the number of milliseconds to wait if there is nothing to do */
    private static final long idleWaitMillis = 1000 * 60 * 60;

    private static final JVueLogger managementLogger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");

    private static final JVueLogger usageLogger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.licusage");


    /**
     * the static factory for my conduit of logger production
     *
     * @return the Logger for this class
     */
    private static JVueLogger getLogger() {
        return managementLogger;
    }

    /**
     * the logger for license usage
     *
     * @return the usage Logger
     */
    private static JVueLogger getUsageLogger() {
        return usageLogger;
    }

    /**
     * the server i belong to
     */
    private final JVueServer server;

    /**
     * the manager of RMI client connections
     */
    private RMIAdminManager rmiAdminManager;

    /**
     * our process handler, used when a process pool is configured
     */
    private MultiProcessHandler processHandler = null;

    /** our collection of info about the local and remote servers */
    private final Map serverInfos = new HashMap();

    /**
     * the list of hosts waiting to be connected to in the farm
     */
    private final List pendingHosts = new ArrayList();


    /**
     * Constructs the ServerAdministrator
     *
     * @param jvueServer the server to which i belong
     * @throws VueRemoteException if there is a problem with fully
     * initialize myself
     * @throws RemoteException if there is a problem with fully
     * initialize myself
     */
    ServerAdministrator(JVueServer jvueServer)
            throws VueRemoteException,
            RemoteException
    {
        // The server must be set before the broadcaster is registered, since every getter here
        // goes through it and events may arrive as soon as this listener is added.
        server = jvueServer;

        getEventBroadcaster().addServerEventListener(this);
        this.rmiAdminManager = new RMIAdminManager(this);

        //only go there if we want single or multiple processes
        if (getSettings().getProcessPoolSize() > 0) {
            this.processHandler = new MultiProcessHandler(getSettings());
        }

        getEventBroadcaster().setRemoteBroadcastEnabled(true,
                                              getSettings().getServerName(),
                                              getSettings().getHostsList());

        // Runs last so the local ServerInfo is created only after the broadcaster, RMI manager and
        // optional process handler exist.
        initialize();
    }

    /**
     * Initializes me
     *
     * @throws VueRemoteException if there is a problem fully
     * initializing myself
     * @throws RemoteException if there is a problem fully initializing myself
     */
    private void initialize()
            throws VueRemoteException,
            RemoteException
    {
        // The local server is always the first entry, keyed by its own server name;
        // getLocalSessionID reads it back under that key and assumes it is present.
        this.serverInfos.put(getSettings().getServerName(),
                             createServerInfo());

        /* now start listening across the board *****************************/
        rmiAdminManager.start();

        // Present only when the process pool size is above zero, so every use of processHandler
        // checks it for null first.
        if (this.processHandler != null) {
            this.processHandler.start();
        }
    }

    /**
     * Queues the configured farm hosts for connection and starts
     * the connection threads.
     */
    void connect() {
        /* if we have no hosts to connect to, just exit because
         * there's only one machine in the farm
         */
        String[] hosts = getSettings().getHostsList();
        // A null hosts list means a farm of one machine: no hosts are queued and no connection
        // threads are started.
        if (hosts != null) {
            synchronized (pendingHosts) {
                for (int i = 0; i < hosts.length; i++) {
                    pendingHosts.add(hosts[i]);
                }
                // Wakes the ConnectionHandler if it is already waiting on this lock, so new hosts
                // are tried right away instead of after its poll interval.
                pendingHosts.notify();
            }

            // Each call starts a new ConnectionHandler and ConnectionKeeper pair, so calling
            // connect() again leaves more than one pair running.
            startConnectionThread();
        }
    }

    /**
     * Starts the threads that attempt to establish and keep these connections
     * alive.  The ConnectionHandler attempts to make and maintain connections
     * to the other JVueServers while the ConnectionKeeper pings them and
     * ensure that they are there.
     */
    private void startConnectionThread() {
        new Thread(new ConnectionHandler()).start();
        new Thread(new ConnectionKeeper()).start();
    }

    /**
     * Handles a disconnection from a server
     *
     * @param serverName the server to disconnect from
     * @param info the ServerInfo object for that server
     */
    private void onServerDown(String serverName,
                              ServerInfo info)
    {
        //disables remote events
        ServerEventBroadcaster.removeRemoteEventListener(this,
                                                         serverName);

        /* disconnect *******************************************************/
        getEventBroadcaster().disconnectServer(serverName);

        /* remove session handles, don't have to cleanup because we have no way
         * of speaking to it again
         */
        getSessionManager().onServerDown(serverName);

        /* remove attached sessions */
        removeSessionsForServer(info);

        // server state event, server down
        ServerEvent evt = new ServerEvent(1,
                                          4,
                                          getSettings().getServerName(),
                                          info);

        // Sent last, after the session manager and the ServerInfo have dropped the server's
        // sessions, so listeners see the server down only once its sessions are already gone.
        getEventBroadcaster().notifyListeners(evt);
    }

    /**
     * Notifies listeners that this server has closed these sessions
     * down.
     *
     * @param info the ServerInfo object
     * for the server that these sessions lived on
     */
    private void removeSessionsForServer(ServerInfo info) {
        if (info != null) {
            // Every session gets a session-down event before it is removed from the ServerInfo, so
            // listeners still see it while they are notified.
            Iterator itr = info.getSessions();
            SessionInfo sinfo;
            ServerEvent evt;
            while (itr.hasNext()) {
                sinfo = (SessionInfo)itr.next();
                // session state event, session down
                evt = new ServerEvent(2,
                                      2,
                                      getSettings().getServerName(),
                                      sinfo);

                getEventBroadcaster().notifyListeners(evt);
                // Removes through the iterator to avoid a ConcurrentModificationException on the
                // collection being walked.
                itr.remove();
            }
        }
    }

    /**
     * resends an event with this server as its source, keeping its remote flag
     *
     * @param event the event to resend
     */
    private void resendEvent(ServerEvent event) {
        // The source is replaced with this server's name; onServerEvent ignores server-state
        // events from itself, so resent ones are not handled here again.
        ServerEvent evt = new ServerEvent(event.getType(),
                                          event.getCode(),
                                          getSettings().getServerName(),
                                          event.getParameter());

        //preserve remoteness
        if (event.isRemote()) {
            // The remote flag is copied so receivers still treat a relayed event as remote.
            evt.setRemote(true);
        }

        getEventBroadcaster().notifyListeners(evt);
    }

    /**
     * notifies listeners that this server exists
     */
    private void sendServerStateEvent() {
        /* send this server to the local rmi clients **********************/
        // server state event, server up
        ServerEvent evt = new ServerEvent(1,
                                          2,
                                          getSettings().getServerName(),
                                          createServerInfo());

        getEventBroadcaster().notifyListeners(evt);
    }

    /**
     * handles the server and session state events across the farm
     */
    @Override
    public void onServerEvent(ServerEvent event) {

        // Type 1 is server state (codes 2 up, 3 broadcast request, 4 down); type 2 is session
        // state (codes 1 up, 2 down, 3 update, 4 file closed).
        switch (event.getType ()) {

            case 1: // server state event
                //ignore self exported events
                if (getSettings().getServerName().equals(event.getSource()))
                    return;

                getLogger().debug("ON SERVER STATE EVENT: " + event);
                switch (event.getCode()) {
                    case 2: // server up
                        //a new server has joined the farm
                        ServerInfo sinfo = (ServerInfo)event.getParameter();

                        //must guard
                        synchronized (this.serverInfos) {
                            // A repeated server-up from the same source replaces its ServerInfo,
                            // so each server name has one entry.
                            serverInfos.put(event.getSource(), sinfo);
                        }

                        //preserve remoteness
                        if (event.isRemote()) {
                            resendEvent(event);
                        }

                        break;

                    case 3: // broadcast request
                        //either connect back to the source or just resend our state
                        Boolean connectBack = (Boolean)event.getParameter();
                        // True asks this server to connect back to the source without init; false
                        // only resends this server's state.
                        if (connectBack.booleanValue()) {
                            //let them know i'm here
                            connect(event.getSource(), false);
                        } else {
                            sendServerStateEvent();
                        }

                        break;
                    default:;
                }

                //pass it on to the session manager too
                this.server.getSessionManager().onServerEvent(event);
                break;
            case 2: // session state event
                // Session events are filed under the ServerInfo of their source; events from
                // unknown servers are dropped below.
                ServerInfo sourceInfo = (ServerInfo)serverInfos.get(event.getSource());

                //prevent null pointer exceptions
                if (sourceInfo == null) {
                    return;
                }

                // Remote events from other servers are relayed under this server's name. Remote
                // events that already carry this server's name are relays coming back, and
                // stopping them here ends the loop.
                if (!getSettings().getServerName().equals(event.getSource()) && event.isRemote()) {
                    //pass it on as coming from the local server
                    if (sourceInfo.isValid())
                        resendEvent(event);
                } else if (event.isRemote()) {
                    /* go no further for remote events
                     * that have the local server as their source
                     */
                    return;
                }

                getLogger().debug("ON SERVER SESSION EVENT: " + event);

                SessionInfo sinfo = (SessionInfo)event.getParameter();
                switch (event.getCode()) {
                    case 1: // session up
                        sourceInfo.putSession(sinfo);
                        // Usage lines are comma separated: action, farm session total, session id,
                        // user name, OS user name.
                        getUsageLogger().info("Session.Open,"
                                              + getLicenseManager().getTotalNumSessions()
                                              + ","
                                              + sinfo.getSessionID()
                                              + ","
                                              + sinfo.getUserName()
                                              + ","
                                              + sinfo.getOSUserName());

                        break;
                    case 2: // session down
                        sourceInfo.removeSession(sinfo.getSessionID());
                        getUsageLogger().info("Session.Close,"
                                              + getLicenseManager().getTotalNumSessions()
                                              + ","
                                              + sinfo.getSessionID()
                                              + ","
                                              + sinfo.getUserName()
                                              + ","
                                              + sinfo.getOSUserName());
                        break;
                    case 3: // session update
                        sourceInfo.updateSession(sinfo);
                        break;
                    case 4: // file closed
                        sourceInfo.updateSession(sinfo);
                        // the closed document may be null
                        DocInfo docInfo = sinfo.getClosedDocument();
                        // docInfo may be null; logFormatClassUsage then logs nothing.
                        logFormatClassUsage(sinfo, docInfo);
                        break;
                    default:;
                }
                break;
            default:;
        }
    }

    /**
     * Logs format+class usage
     *
     * @param info the SessionInfo object of the session's
     * that closed this file
     * @param docInfo the DocInfo object of the document structure
     * that closed the file
     */
    private void logFormatClassUsage(SessionInfo info,
                                     DocInfo docInfo)
    {
        if (docInfo != null) {
            // tokens will always be in pairs of class and flag.
            int[] tokens = docInfo.getFormatClassesAccessed();
            // The array alternates format class and privilege flag, so its length should be even;
            // an odd length would read one entry past the end.
            int length = tokens.length;
            if (length > 0) {
                // For example, tokens {a, b, c, d} give "FileClosed,A:B | C:D,user,osuser", where
                // each letter is the name looked up for that entry.
                StringBuffer msg = new StringBuffer("FileClosed,");
                for (int j=0; j<length; j += 2) {
                    String clazz = Product.getFormatClassName(tokens[j]);
                    String flag = Product.getPrivilegeFlagsName(tokens[j + 1]);
                    if (j > 0)
                        msg.append(" | ");
                    msg.append(clazz);
                    msg.append(':');
                    msg.append(flag);
                }
                msg.append(',');
                msg.append(info.getUserName());
                msg.append(',');
                msg.append(info.getOSUserName());
                getUsageLogger().info(msg.toString());
            }
        }
    }

    /**
     * Attempts to connect to the given JVueServer in the farm
     * and then sends out this server's state.
     *
     * @param serverURL the url to the remote server object
     * @param init whether or not we are just telling a new server we exist
     * @return true if successful, false otherwise
     */
    public boolean connect (String serverURL, boolean init) {

        getLogger().debug("ONCONNECT: " + serverURL);

        // Stays false when serverURL is null or the listener call throws; this server's state is
        // broadcast in either case.
        boolean ret = false;

        if (serverURL != null) {
            getLogger().debug("ONCONNECT pass1: " + serverURL);
            try {
                ret = ServerEventBroadcaster.addRemoteEventListener(this,
                        serverURL,
                        init,
                        !isSelf (serverURL));
            }
            catch (java.lang.Throwable e) {
                // Any Throwable, Error included, is caught so a failing peer cannot stop the
                // ConnectionHandler loop.
                e.printStackTrace();
            }
            getLogger().debug("ONCONNECT pass2: " + serverURL);
        }


        sendServerStateEvent();
        getLogger().debug("ONCONNECT OUT: " + serverURL);

        return ret;
    }

    /**
     * Creates the ServerInfo for use
     *
     * @return the ServerInfo representing this server
     */
    private ServerInfo createServerInfo() {
        ServerInfo info = new ServerInfo(getSettings().getHostName(),
                                         getSettings().getRMIPort(),
                                         getSettings().getSocketPort(),
                                         getSettings().getProcessPoolSize(),
                                         getSettings().isMetafileCachingEnabled() &&
                                                 getSettings().isMetafileProcessEnabled(),
                                        getSettings().getBuildInfo(),
                                        getLicenseManager().getNumProcessors());

        //add all current sessions to this serverinfo
        SessionInfo[] infos = getSessionManager().getSessionState();
        // A null or empty session list leaves the new ServerInfo without sessions.
        if (infos != null && infos.length > 0) {
            for (int i = 0; i < infos.length; ++i) {
                info.putSession(infos[i]);
            }
        }

        return info;
    }

    ServerEventBroadcaster getEventBroadcaster() {
        return server.getEventBroadcaster();
    }

    SessionManager getSessionManager () {
        return server.getSessionManager();
    }

    LicenseManager getLicenseManager () {
        return server.getLicenseManager();
    }

    JVueServer getJVueServer () {
        return server;
    }

    JVueSettings getSettings () {
        return server.getSettings ();
    }

    /**
     * helper method to determine if the remote farm address
     * specifies the address of this computer
     *
     * @param host the host address
     * @return whether or not this address specifies myself
     */
    private boolean isSelf(String host) {
        try {
            // first get the port of the remote box
            int port;
            // The host must be written as "name:port". Without a colon, or with the colon first,
            // it is never taken as self; a port that is not a number throws and is caught below,
            // also giving false.
            int index = host.indexOf(":");

            if (index > 0) {
                port = Integer.parseInt(host.substring(index + 1));
            } else {
                return false;
            }

            // The port is compared first so that no DNS lookup is made for entries on another
            // port.
            if (port != getSettings().getRMIPort()) {
                return false;
            }

            //acquire the address of the remote box
            InetAddress addr = InetAddress.getByName(host.substring(0, index));

            //acquire all local addresses
            InetAddress[] addrList = InetAddress.getAllByName(getSettings().getHostName());

            //look for the remote address among the local ones
            if (addrList != null) {
                for (int i = 0; i < addrList.length; ++i) {
                    // The entry is self only if it resolves to one of the addresses of the
                    // configured host name.
                    if ((addrList[i]).equals(addr)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * determines the best possible host to connect to
     *
     * @param user the OS user name of the client
     * @param clientHost the client host name
     * @return the socket address of the chosen server
     */
    String getHost(String user, String clientHost) {
        // A server that already has a session for this OS user and client host is preferred,
        // keeping a user on one server.
        String host = getHostServer(user, clientHost);

        if (host != null) {
            return host;
        }

        //me
        host = getHostIP(getSettings().getHostName());
        host += (":" + getSettings().getSocketPort());

        ServerInfo info;
        Iterator itr;
        // Otherwise the least loaded valid server that is up wins. This server's own count is the
        // starting bar and ties keep it, so a peer must have strictly fewer sessions: with 3 local
        // sessions and peers at 3 and 1, the peer at 1 is picked.
        double fewestSessions = (double)getSessionManager().getSessionCount();
        double numSess;

        // This walk is not synchronized on serverInfos, while the event and keeper threads change
        // the map under that lock.
        itr = serverInfos.entrySet().iterator();
        Map.Entry entry;

        while (itr.hasNext()) {
            entry = (Map.Entry)itr.next();

            info = (ServerInfo)entry.getValue();

            if (!info.isValid()) {
                continue;
            }

            numSess = info.getNumSessions();

            if (numSess < fewestSessions && isServerUp((String)entry.getKey())) {
                fewestSessions = numSess;
                host = info.getSocketAddress();
            }
        }

        return host;
    }

    /**
     * Checks to see if the specified server is still up
     */
    private boolean isServerUp(String name) {
        return ServerEventBroadcaster.isServerUp(name);
    }

    /**
     * determines the ip address from a name
     *
     * @param host the machine name
     * @return the ip address
     */
    protected final String getHostIP(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            host = address.getHostAddress();
        } catch (UnknownHostException uhe) {
            // If the name cannot be resolved, the name itself is returned in place of an address.
            uhe.printStackTrace();
        }

        return host;
    }

    /**
     * Returns all of the ServerInfo objects that know
     * the current farm-wide state of the system and each JVS Instance
     *
     * @return the valid ServerInfo objects, or null if there are none known
     */
    public ServerInfo[] getServerInfo () {

        synchronized (serverInfos) {
            // Returns null rather than an empty array when no servers are known; if all servers
            // are invalid, an empty array is returned.
            if (serverInfos.size () == 0) {
                return null;
            }
            ArrayList list = new ArrayList ();
            Iterator it = serverInfos.values().iterator();
            ServerInfo info;

            while (it.hasNext()) {
                info = (ServerInfo)it.next();

                if (info.isValid()) {
                    list.add(info);
                }

            }

            return (ServerInfo[])list.toArray (new ServerInfo [list.size()]);

        }

    }

    /**
     * Returns the number of distinct user names over the sessions
     * of all valid servers in the farm
     *
     * @return the number of users
     */
    public final int getNumberOfUsers () {

        synchronized (serverInfos) {
            HashSet set = new HashSet();
            Iterator its = serverInfos.values().iterator();
            ServerInfo info;
            Iterator userSessions;

            while (its.hasNext()) {
                info = (ServerInfo)its.next();

                if (info.isValid()) {
                    userSessions = info.getSessions();

                    while (userSessions.hasNext()) {
                        // User names are counted once across the whole farm; a user with sessions
                        // on two servers counts as one.
                        set.add(((SessionInfo)userSessions.next()).getUserName());
                    }
                }
            }

            return set.size();
        }
    }

    /**
     * Gets the state of the current set of AutoVue Processes
     *
     * @return the state of them processes
     */
    public int[] getProcessState () {

        int[] states = getSessionManager ().getDocServerStates ();

        if (this.processHandler != null) {

            if (states != null) {
                // Only arrays longer than one get slot 0 replaced by the first process handler
                // state; shorter or null arrays are returned unchanged.
                if (states.length > 1) {
                    //get the docserver states and throw in ours
                    int[] pstate = this.processHandler.getProcessState ();
                    if (pstate.length > 0) {
                        states[0] = pstate[0];
                    }

                }
            }
        }

        return states;
    }

    public String[] getDocServerProcessIDs () {
        return getSessionManager ().getDocServerProcessIDs ();
    }

    /**
     * Returns the session state for all of the clients in the server farm
     *
     * @return the SessionInfo state (a snapshot) in an array form, or null
     *         if there area no clients
     */
    public SessionInfo[] getAllSessionState () {
        Vector allSessions = new Vector ();
        Iterator entries = serverInfos.entrySet().iterator();
        ServerInfo serverInfo;
        Iterator sessions;
        SessionInfo sessionInfo;

        while (entries.hasNext()) {
            serverInfo = (ServerInfo)((Map.Entry)entries.next()).getValue ();

            if (serverInfo.isValid()) {
                sessions = serverInfo.getSessions ();

                while (sessions.hasNext()) {
                    sessionInfo = (SessionInfo)sessions.next ();

                    // Vector.contains uses SessionInfo.equals, so a session listed by two servers
                    // appears once.
                    if (!allSessions.contains (sessionInfo)) {
                        allSessions.addElement (sessionInfo);
                    }

                }

            }

        }

        // Returns null, not an empty array, when no valid server has a session.
        if (allSessions.size() == 0) {
            return null;
        }

        SessionInfo[] infos = new SessionInfo[allSessions.size()];
        allSessions.copyInto(infos);
        return infos;
    }

    /**
     * Shuts down the Servlet JVM
     *
     */
    void shutdownServletProcess () {
        this.processHandler.shutdownProcess(0);
    }


    /**
     * finds the server that already hosts a session for this user and client
     */
    private String getHostServer(String user, String clientHost) {
        Iterator entries = serverInfos.entrySet().iterator();
        ServerInfo info;
        Iterator sessions;
        SessionInfo sinfo;

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();

            info = (ServerInfo)entry.getValue();

            if (!info.isValid()) {
                continue;
            }

            sessions = info.getSessions();

            while (sessions.hasNext()) {
                sinfo = (SessionInfo)sessions.next();

                // The OS user name is matched ignoring case and the client host exactly;
                // getLocalSessionID matches on the user name instead.
                if (sinfo.getOSUserName()
                    .equalsIgnoreCase(user) && sinfo.getClientHostName()
                    .equals(clientHost) && isServerUp((String)entry.getKey())) {

                    String ret = info.getSocketAddress();
                    getLogger().debug("Session with userName " +
                                      user +
                                      " and client " +
                                      clientHost +
                                      " exists on server " +
                                      ret);

                    return ret;
                }
            }
        }
        //no server has this session
        return null;
    }

    /**
     * Returns the local session id for the given user name and client hostname
     *
     * @param user the user name to look for
     * @param clientHost the client hostname to look for
     * @return the corresponding SessionID, or null if there is no
     *      session info that matches the search criteria
     */
    SessionID getLocalSessionID(String user, String clientHost) {
        Iterator itr;
        SessionInfo sinfo;

        String key = getSettings().getServerName();

        // Relies on the entry stored by initialize under this server's own name.
        ServerInfo info = (ServerInfo)serverInfos.get(key);

        itr = info.getSessions();

        while (itr.hasNext()) {
            sinfo = (SessionInfo)itr.next();

            if (sinfo.getUserName()
                    .equalsIgnoreCase(user) && sinfo.getClientHostName()
                    .equals(clientHost) && isServerUp(key)) {

                getLogger().debug("Session " +
                                  sinfo.getSessionID() +
                                  " has userName " + user + " and client " + clientHost);

                return sinfo.getSessionID();
            }

        }

        //no local session matches
        return null;
    }

    /**
     * Interacts with the AutoVue Connection Thread to get some diagnostics
     * information about the operating system and AutoVue.
     *
     * @return the name of the file where the report was written,
     *      or null if it could not be written
     */
    public String generateDiagnosticsReport()
    {
        try {
            SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            // Any format other than exactly "xml" gives plain text.
            Tagger tagger = (getSettings().getDiagnosticsFormat().equals("xml"))
                    ? (Tagger)new XmlTagger()
                    : (Tagger)new PlainTagger();
            // The logs directory is joined to the file name with no separator, so it must already
            // end in one.
            String filename = getSettings().getLogsDir() +
                    "JVueServerDiagnostics_" +
                    format.format(Calendar.getInstance().getTime()) +
                    tagger.extension();
            File file = new File(filename);
            FileWriter writer = new FileWriter(file);
            StringBuffer report = getDiagnosticsReport(tagger);
            writer.write(report.toString());
            // If write throws, the writer is not closed; the exception is logged and null is
            // returned.
            writer.close();
            return file.getAbsolutePath();
        }
        catch (Exception exc) {
            ServerAdministrator.getLogger().error(
                "Failed to generate diagnostics report", exc
            );
            return null;
        }
    }

    /**
     * Creates the diagnostics report
     *
     * @param tagger the Tagger that specifies the format of the output
     * @return the StringBuffer that contains the data
     */
    private StringBuffer getDiagnosticsReport(Tagger tagger)
    {
        StringBuffer sb = new StringBuffer();

        tagger.header(sb);
        // The report opens with this tag and closes it at the end, with OS and connection details
        // in between.
        tagger.startTag(sb, "AutoVue Server", 3);
        tagger.addElement(sb, "Server Name", getSettings().getServerName());
        sb.append(Diagnostics.getOperatingSystemInfo(tagger));

        //ask the VCETConnection
        sb.append(server.getVCETConnection().getDiagnosticsReport(tagger));

        tagger.endTag(sb, "AutoVue Server");

        return sb;
    }

    private class ConnectionHandler
        implements Runnable
    {
        @Override
        public void run() {
            String host;

            // The loop holds the pendingHosts lock for its whole run, letting it go only inside
            // wait(), so other threads can add hosts only while it is waiting.
            synchronized (pendingHosts) {

                getLogger().debug("Starting farm manager thread for: " + getSettings().
                        getServerName());

                Iterator itr;
                while (true) {

                    try {
                        pendingHosts.size();


                        itr = pendingHosts.iterator();

                        while (itr.hasNext()) {
                            host = (String)itr.next();

                            //determine that a host isn't ourselves
                            if (isSelf(host) == true) {
                                getLogger().debug ("Determined self: " + host + ", skiping...");
                                itr.remove();
                                continue;
                            }

                            getLogger().debug("Trying to connect to: " + host);
                            try {
                                // Hosts that fail stay queued and are retried after
                                // serverPollMillis; successful ones leave the queue.
                                if (connect(host, true)) {
                                    getLogger().debug("Success connecting to: " + host);
                                    itr.remove();
                                } else{
                                    getLogger().debug("Failed to connect to: " + host);
                                }
                            }
                            catch (Throwable e) {
                                getLogger().warn("failed to connect to peer " + host + " inside farm",
                                                 e);
                            }
                        }

                        if (pendingHosts.size() > 0) {
                            pendingHosts.wait(serverPollMillis);
                        } else {
                            // With nothing pending it sleeps up to an hour, until connect() or the
                            // keeper queues hosts and calls notify.
                            pendingHosts.wait(idleWaitMillis);
                        }
                    } catch (Exception e) {
                        getLogger().warn("Problem inside connection handler",
                                              e);
                    }

                }
            }
        }
    }

    /**
     * periodically determines if the servers in our list are down;
     * servers found down are removed and queued for reconnection
     */
    private class ConnectionKeeper implements Runnable
    {

        @Override
        public void run() {
            String server;
            Iterator itr;

            ArrayList toConnect = new ArrayList();

            while (true) {

                try {
                    toConnect.clear ();
                    synchronized (serverInfos) {
                        if (serverInfos.size () == 0) {
                            // Any notifyAll on serverInfos would wake this early. Nothing shown
                            // here calls notify on serverInfos, so in practice it sleeps for the
                            // full poll or idle time.
                            serverInfos.wait(idleWaitMillis);
                        } else {
                            serverInfos.wait(serverPollMillis);
                        }

                        itr = serverInfos.keySet().iterator();

                        while (itr.hasNext()) {
                            //determine if this server is down
                            server = (String)itr.next();

                            int counter = 0;
                            // A server is declared down only after three failed checks about one
                            // second apart; if it comes back sooner, the loop ends and the server
                            // stays.
                            while (!isServerUp(server)) {
                                // give the server at most three chances
                                serverInfos.wait(retryWaitMillis);

                                if (++counter == 3) {
                                    ServerInfo info;
                                    try {
                                        //first; notify
                                        info = (ServerInfo)serverInfos.get(server);

                                        //then disconnect
                                        itr.remove();
                                        onServerDown(server, info);
                                    } catch (Exception e) {
                                        getLogger().warn(
                                                      "Failed to notify on server down\n server = " +
                                                      server,
                                                      e);
                                    }

                                    // A server that went down is queued to be connected again,
                                    // even if onServerDown failed.
                                    toConnect.add(server);

                                    break;
                                }
                            }

                        }
                    }

                    if (toConnect.size() > 0) {
                        //must synch first
                        synchronized (pendingHosts) {
                            itr = toConnect.iterator();

                            while (itr.hasNext()) {
                                pendingHosts.add(itr.next());
                            }

                            pendingHosts.notify();
                        }
                    }
                } catch (ThreadDeath t) {
                    // ThreadDeath is rethrown so the thread can be stopped; any other Throwable is
                    // logged and the loop goes on.
                    throw t;
                } catch (Throwable t) {
                    getLogger().error(
                            "Unexpected error in connection keeper", t
                    );
                }

            }
        }
    }

}
