package com.melsanor.jvueserver.event;

import com.melsanor.jvueserver.logger.JVueLogger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The server event broadcaster is used to broadcast various events that occur
 * within the core server such as state updates
 * 
 */
public class ServerEventBroadcaster {
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.event");
    private List<ServerEventListener> listeners;
    private static final Map remoteListenerProxies;
    private RMIEventBroadcasterProxy remoteBroadcasterProxy;
    private static String rmiHost;
    private static final Map<String, RMIEventListenerProxy> registeredRemoteListeners;

    private static JVueLogger getLogger() {
        return logger;
    }

    static {
        remoteListenerProxies = new HashMap();
        rmiHost = null;
        registeredRemoteListeners = new HashMap<>();
    }

    {
        listeners = new ArrayList();
        remoteBroadcasterProxy = null;
    }

    /**
     * Adds a ServerEventListener to this broadcaster.
     * 
     * @param listener
     *            ServerEventListener to add.
     */
    public void addServerEventListener(final ServerEventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a ServerEventListener from this broadcaster.
     * 
     * @param listener
     *            ServerEventListener to remove.
     */
    public void removeServerEventListener(final ServerEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Notifies listener in the event thread.
     * 
     * @param event
     *            the resulting event
     */
    public void notifyListeners(final ServerEvent event) {
        // Delivery is posted to the Swing event thread, so listeners run later and in that thread,
        // never in the caller's. Iterating over a copy taken under the list lock keeps add and
        // remove from changing the list mid-loop, which would make the iterator throw.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (listeners) {
                    Iterator iterator = new ArrayList(listeners).iterator();

                    while (iterator.hasNext()) {
                        ServerEventListener s = (ServerEventListener) iterator.next();
                        // A listener that calls add or remove from onServerEvent runs on the same
                        // thread, so it re-enters the lock and changes the list, not the copy
                        // under this iterator.
                        s.onServerEvent(event);
                    }
                }
            }
        });
    }

    /**
     * Enabled broadcasting across RMI hosts.
     */
    public void setRemoteBroadcastEnabled(boolean enabled, final String localHost, String[] regHosts) {
        if (enabled) {
            setRMIHost(localHost);
            // Enabling twice binds only once; later calls just update the host name.
            if (this.remoteBroadcasterProxy == null) {
                // The connect callback turns remote connect and disconnect notices into ordinary
                // server events for local listeners.
                this.remoteBroadcasterProxy = RMIEventBroadcasterProxy.rebind(localHost, regHosts, new ConnectListener() {
                    @Override
                    public void onConnect(String host, boolean on) {
                        notifyOnConnect(host, on);
                    }
                });
                // The RMI proxy is itself a listener, so every local event is also forwarded to
                // remote hosts.
                addServerEventListener(this.remoteBroadcasterProxy);
            }
        } else if (this.remoteBroadcasterProxy != null) {
            // Detach from local listeners before unbinding so no event is forwarded through a
            // proxy being torn down.
            removeServerEventListener(this.remoteBroadcasterProxy);
            this.remoteBroadcasterProxy = null;
            RMIEventBroadcasterProxy.unbind(localHost);
        }
    }

    /**
     * Notifies listeners that a connection was actived.
     */
    private void notifyOnConnect(String host, boolean on) {
        // Connection state is sent as a Boolean parameter to a server event built with the codes 1
        // and 3.
        notifyListeners(new ServerEvent(1, 3, host, new Boolean(on)));

    }

    /**
     * Set the name of the local host.
     */
    public static void setRMIHost(String s) {
        rmiHost = s;
    }

    /**
     * Adds a ServerListener to a remote host EventBroadcaster.
     * 
     * @param listener
     *            ServerEventListener to add.
     * @param host
     *            the host for the destinated notification server.
     * @return true if successfully added.
     */
    public static boolean addRemoteEventListener(ServerEventListener listener, String host) {
        return addRemoteEventListener(listener, host, false, false);
    }

    /**
     * Adds a ServerListener to a remote host EventBroadcaster.
     * 
     * @param listener
     *            ServerEventListener to add.
     * @param host
     *            the host for the destinated notification server.
     * @param keep_alive
     *            keep-alive flag passed on to the remote broadcaster.
     * @param log_event
     *            event logging flag passed on to the remote broadcaster.
     * @return true if successfully added.
     */
    public static boolean addRemoteEventListener(ServerEventListener listener, String host, boolean keep_alive, boolean log_event) {
        try {
            EventBroadcasterProxy broadcasterProxy = RMIEventBroadcasterProxy.lookup(host);
            if (broadcasterProxy == null) {
                return false;
            } else {
                synchronized (remoteListenerProxies) {
                    // One proxy per remote host is shared by all local listeners for that host;
                    // only the first listener registers it remotely.
                    Object rep = remoteListenerProxies.get(host);
                    if (rep == null) {
                        rep = new RMIEventListenerProxy();
                        ((RMIEventListenerProxy) rep).addEventListener(listener);
                        // The proxy is stored only after the remote call succeeds, so a failed
                        // first registration leaves no entry and the next call retries.
                        broadcasterProxy.addEventListener((RMIEventListenerProxy) rep, rmiHost, keep_alive, log_event);
                        remoteListenerProxies.put(host, rep);
                    } else {
                        ((RMIEventListenerProxy) rep).addEventListener(listener);
                    }
                }
            }
        } catch (Exception ex) {
            getLogger().error("Failed to add remote event listener", ex);
            // Any failure, lookup or remote call, is reported as false rather than thrown.
            return false;
        }
        return true;
    }

    /**
     * Removes a ServerListener from a remote host EventBroadcaster.
     * 
     * @param listener
     *            ServerEventListener to remove.
     * @param host
     *            the host for the destinated notification server.
     */
    @SuppressWarnings("unused")
    public static void removeRemoteEventListener(ServerEventListener listener, String host) {
        try {
            synchronized (remoteListenerProxies) {
                RMIEventListenerProxy rep = (RMIEventListenerProxy) remoteListenerProxies.get(host);
                if (rep != null) {
                    rep.removeEventListener(listener);
                    // The proxy is removed remotely only once its last local listener is gone.
                    if (rep.isEmpty()) {
                        remoteListenerProxies.remove(host);
                        EventBroadcasterProxy broadcasterProxy = RMIEventBroadcasterProxy.lookup(host);
                        if (broadcasterProxy != null) {
                            broadcasterProxy.removeEventListener(rep);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            getLogger().error("Failed to remove remote event listener", ex);
        }

    }

    /**
     * Disconnect a JVueServer.
     * 
     * @param host
     *            name
     */

    public void disconnectServer(String host) {
        if (this.remoteBroadcasterProxy != null) {
            // Unlike removeRemoteEventListener, this drops the host's proxy whatever listeners it
            // still holds.
            this.remoteBroadcasterProxy.disconnectServer(host);
            try {
                synchronized (remoteListenerProxies) {
                    RMIEventListenerProxy rep = (RMIEventListenerProxy) remoteListenerProxies.get(host);
                    if (rep != null) {
                        remoteListenerProxies.remove(host);
                        EventBroadcasterProxy broadcasterProxy = RMIEventBroadcasterProxy.lookup(host);
                        if (broadcasterProxy != null) {
                            broadcasterProxy.removeEventListener(rep);
                        }
                    }
                }
            } catch (Exception ex) {
                getLogger().error("Failed to remove event listener proxy", ex);
            }
        }
    }

    /**
     * Determines if a JVueServer for the given <code>host</code> parameter is
     * up.
     * 
     * @param host
     *            the server host.
     * @return true if the server's broadcaster could be looked up.
     */
    public static boolean isServerUp(String host) {
        try {
            EventBroadcasterProxy broadcasterProxy = RMIEventBroadcasterProxy.lookup(host);
            // A null lookup result and a lookup exception both count as down.
            return broadcasterProxy != null;
        } catch (Exception ex) {
            getLogger().debug("Lookup failed, host: " + host, ex);
            return false;
        }
    }

    /**
     * Registers a remote listener.
     * 
     * @param listener
     *            the listener
     * @param host
     *            the server host.
     */
    public static void registerRemoteEventListener(ServerEventListener listener, String host) {
        synchronized (ServerEventBroadcaster.registeredRemoteListeners) {
            RMIEventListenerProxy proxy = ServerEventBroadcaster.registeredRemoteListeners.get(host);

            // A later listener for an already bound host joins the existing proxy instead of
            // binding again.
            if (proxy != null) {
                proxy.addEventListener(listener);
            } else {
                ServerEventBroadcaster.registeredRemoteListeners.put(host, RMIEventListenerProxy.rebind(listener, host));
            }
        }
    }

    /**
     * Unregisters a remote listener.
     * 
     * @param listener
     *            the listener
     * @param host
     *            the server host.
     */
    public static void unregisterRemoteEventListener(ServerEventListener listener, String host) {
        synchronized (ServerEventBroadcaster.registeredRemoteListeners) {
            RMIEventListenerProxy proxy = ServerEventBroadcaster.registeredRemoteListeners.get(host);
            // The proxy stays in the map and bound even when its last listener is removed.
            if (proxy != null) {
                proxy.removeEventListener(listener);
            }
        }
    }

    /**
     * Notifies listeners that are remotely registered.
     * 
     * @param event
     *            ServerEvent to notify.
     * @param host
     *            the server host.
     */
    public static void notifyRemoteEventListener(ServerEvent event, String host) {
        try {
            // A null lookup result is logged like a RemoteException; any other exception from
            // delivery reaches the caller.
            EventListenerProxy proxy = RMIEventListenerProxy.lookup(host);
            if (proxy == null) {
                getLogger().debug("Failed to send notification to: " + host);
                return;
            }
            proxy.onServerEvent(event);
        } catch (RemoteException ex) {
            getLogger().debug("Failed to send notification to: " + host, ex);
        }
    }

    /**
     * Process-wide instance set by setBroadcaster; it stays null until that is called.
     */
    private static ServerEventBroadcaster broadcaster = null;

    public ServerEventBroadcaster() {
    }

    public static void setBroadcaster(ServerEventBroadcaster b) {
        broadcaster = b;
    }

    public static ServerEventBroadcaster getBroadcaster() {
        return broadcaster;
    }
}
