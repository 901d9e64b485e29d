/*
 * Exported RMI object that lets listeners register for server events and relays each event it
 * receives to them. rebind creates it and binds it as "//addr/EventBroadcasterProxy", where lookup
 * finds it. addEventListener admits a caller only from this machine or an allowed host, then files
 * the listener in one of two lists and under its address in a table. onServerEvent fans an event
 * out to both lists, and disconnectServer drops every listener filed under an address. Each list
 * and the table is locked on itself.
 */
package com.melsanor.jvueserver.event;

import com.melsanor.jvueserver.logger.JVueLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RMIEventBroadcasterProxy extends UnicastRemoteObject implements EventBroadcasterProxy, ServerEventListener {

    private final static JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.event");

    private static JVueLogger getLogger() {
        return RMIEventBroadcasterProxy.logger;
    }

    private static final String bindingPathSuffix = "/EventBroadcasterProxy";

    /**
     * Listeners registered with joinpool false; they receive every event as is.
     */
    private final List m_listeners;
    /**
     * Listeners registered with joinpool true; they receive only non-remote events, as copies
     * flagged remote.
     */
    private final List m_remoteListeners;
    /**
     * Maps an address string to the List of proxies that registered with it, for disconnectServer.
     */
    private final Map m_listenerTable;
    private final ConnectListener m_connectListener;

    /**
     * Static, so each constructor call replaces the host list used by every instance.
     */
    private static String[] allowedHosts = null;

    private RMIEventBroadcasterProxy(final String[] hosts, final ConnectListener listener) throws RemoteException {
        super();
        m_listeners = new ArrayList();
        m_remoteListeners = new ArrayList();
        m_listenerTable = new HashMap();
        RMIEventBroadcasterProxy.allowedHosts = hosts;
        m_connectListener = listener;
    }

    /**
     * Returns null rather than throwing when export or binding fails, e.g. with no registry at
     * addr; an existing binding under the name is replaced.
     */
    static RMIEventBroadcasterProxy rebind(final String addr, final String[] hosts, final ConnectListener listener) {
        RMIEventBroadcasterProxy proxy = null;
        try {
            proxy = new RMIEventBroadcasterProxy(hosts, listener);
            Naming.rebind("//" + addr + "/EventBroadcasterProxy", proxy);
        }
        catch (Exception ex) {
            getLogger().debug("Failed to bind to: " + addr, ex);
            return null;
        }
        return proxy;
    }

    /**
     * Failures, such as no object bound under the name, are only logged.
     */
    static void unbind(final String cacheid) {
        try {
            Naming.unbind("//" + cacheid + "/EventBroadcasterProxy");
        }
        catch (Exception ex) {
            getLogger().debug("Failed to unbind from: " + cacheid, ex);
        }
    }

    /**
     * Returns null if the lookup or the cast fails.
     */
    static EventBroadcasterProxy lookup(final String srvname) {
        try {
            return (EventBroadcasterProxy)Naming.lookup("//" + srvname + "/EventBroadcasterProxy");
        }
        catch (Exception ex) {
            getLogger().debug("Failed to lookup: " + srvname, ex);
            return null;
        }
    }

    @Override
    public void addEventListener(final EventListenerProxy listener, final String addr, final boolean distributed, final boolean joinpool) throws RemoteException {
        String host;
        try {
            // getClientHost only works while serving a remote call; otherwise the placeholder name
            // goes through the host check like any other.
            host = getClientHost();
        }
        catch (ServerNotActiveException ex) {
            host = "Unknown Host";
        }
        // A rejected caller gets no exception, so it cannot tell that registration was refused.
        if (!isValidHost(host, addr, RMIEventBroadcasterProxy.allowedHosts)) {
            if (distributed) {
                getLogger().warn("*** Security Warning - An AutoVue server (" + host + ") requested to join the servers farm, but this server is not defined in the hosts list.");
            }
            else {
                getLogger().warn("*** Security Warning - A remote event listener (from " + host + ") is trying to connect to the server.");
            }
            return;
        }
        // joinpool chooses the list; distributed only changes the log text and what the connect
        // callback is told.
        if (joinpool) {
            synchronized (m_remoteListeners) {
                m_remoteListeners.add(listener);
            }
        }
        else {
            synchronized (m_listeners) {
                m_listeners.add(listener);
            }
        }
        addToTable(listener, addr);
        if (m_connectListener != null) {
            m_connectListener.onConnect(addr, distributed);
        }
    }

    @Override
    public void removeEventListener(final EventListenerProxy listener) throws RemoteException {
        synchronized (m_listeners) {
            m_listeners.remove(listener);
        }
        synchronized (m_remoteListeners) {
            m_remoteListeners.remove(listener);
        }
    }

    /**
     * The address's list is taken out under the table lock, then each entry is unregistered
     * without holding it; an unknown address does nothing.
     */
    public void disconnectServer(final String srvname) {
        List list = null;
        synchronized (m_listenerTable) {
            list = (List) m_listenerTable.remove(srvname);
        }
        if (list != null) {
            for (final Object next: list) {
                try {
                    removeEventListener((EventListenerProxy)next);
                }
                catch (RemoteException ex) {
                    getLogger().debug("Failed to remove event listener proxy", ex);
                }
            }
        }
    }

    /**
     * Creates the per-address list on first use; adding the same proxy twice stores it twice.
     */
    private void addToTable(final EventListenerProxy proxy, final String addr) {
        synchronized (m_listenerTable) {
            List list = (List)m_listenerTable.get(addr);
            if (list == null) {
                list = new ArrayList();
                m_listenerTable.put(addr, list);
            }
            list.add(proxy);
        }
    }

    @Override
    public void onServerEvent(final ServerEvent event) {
        synchronized (m_listeners) {
            for (final Object next: m_listeners) {
                try {
                    ((EventListenerProxy)next).onServerEvent(event);
                }
                catch (RemoteException ex) {
                    getLogger().debug("Failed to send notification to " + next, ex);
                }
            }
        }
        synchronized (m_remoteListeners) {
            for (final Object next: m_remoteListeners) {
                try {
                    final EventListenerProxy proxy = (EventListenerProxy)next;
                    // Only locally raised events reach pool members: an event with remote false is
                    // sent as a copy with remote true, and when the receiving server relays that
                    // copy this check stops it there. The caller's event is left unchanged.
                    if (!event.isRemote()) {
                        final ServerEvent remoteEvent = new ServerEvent(event);
                        remoteEvent.setRemote(true);
                        proxy.onServerEvent(remoteEvent);
                    }
                }
                catch (RemoteException ex) {
                    getLogger().debug("Failed to send notification to remote server " + next, ex);
                }
            }
        }
    }

    /**
     * Accepts this machine outright; otherwise compares the client's address with every address
     * each allowed host resolves to, returning true on the first match and false for a null or
     * empty list, no match or a failed client lookup.
     */
    private boolean isValidHost(final String clientHost, final String addr, final String[] hosts) {
        if (isLocalHost(clientHost)) {
            return true;
        }
        if (hosts == null || hosts.length < 1) {
            return false;
        }
        boolean isValid = false;
        try {
            final InetAddress client = InetAddress.getByName(clientHost);
            for (String remoteHost : hosts) {
                // Strips a port suffix, e.g. "srv1:1099" is resolved as "srv1".
                final int colonIdx = remoteHost.indexOf(":");
                if (colonIdx > 1) {
                    remoteHost = remoteHost.substring(0, colonIdx);
                }
                try {
                    final InetAddress[] servers = InetAddress.getAllByName(remoteHost);
                    for (int j = 0; servers != null && j < servers.length; ++j) {
                        if (client.equals(servers[j])) {
                            return true;
                        }
                    }
                }
                catch (UnknownHostException ex) {
                    getLogger().warn("Unknown host: " + remoteHost, ex);
                }
            }
        }
        catch (Exception ex) {
            getLogger().warn("Failed to validate host: " + addr, ex);
        }
        return isValid;
    }

    /**
     * Resolves the host, then all addresses for its host name, and returns true if any is bound to
     * one of this machine's network interfaces; any exception gives false.
     */
    private final boolean isLocalHost(final String host) {
        try {
            final InetAddress reqInetAddr = InetAddress.getByName(host);
            final InetAddress[] localInetAddr = InetAddress.getAllByName(reqInetAddr.getHostName());
            for (int i = 0; localInetAddr != null && i < localInetAddr.length; ++i) {
                final InetAddress tmpInetAddress = localInetAddr[i];
                final Enumeration netIfEnum = NetworkInterface.getNetworkInterfaces();
                while (netIfEnum.hasMoreElements()) {
                    final NetworkInterface netIf = (NetworkInterface)netIfEnum.nextElement();
                    final Enumeration localIpEnum = netIf.getInetAddresses();
                    while (localIpEnum.hasMoreElements()) {
                        final InetAddress inetLocal = (InetAddress)localIpEnum.nextElement();
                        if (tmpInetAddress.equals(inetLocal)) {
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            getLogger().error("Inactive service called admin", ex);
            return false;
        }
        return false;
    }

}
