/*
 * Exported RMI callback that a process registers with a broadcaster; it passes each ServerEvent it
 * receives to its local ServerEventListeners. rebind creates it with one initial listener and
 * binds it under the given URL. More listeners can be added or removed, and isEmpty tells the
 * owner when none remain. lookup and unbind take the same URL form.
 */
package com.melsanor.jvueserver.event;

import com.melsanor.jvueserver.logger.JVueLogger;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

class RMIEventListenerProxy extends UnicastRemoteObject implements EventListenerProxy {

    private final static JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.event");

    private static JVueLogger getLogger() {
        return RMIEventListenerProxy.logger;
    }

    /**
     * Guarded by synchronizing on the list itself in every method that touches it.
     */
    private List m_listeners;

    RMIEventListenerProxy() throws RemoteException {
        m_listeners = new ArrayList();
    }

    void addEventListener(final ServerEventListener listener) {
        synchronized (m_listeners) {
            m_listeners.add(listener);
        }
    }

    void removeEventListener(final ServerEventListener listener) {
        synchronized (m_listeners) {
            m_listeners.remove(listener);
        }
    }

    boolean isEmpty() {
        synchronized (m_listeners) {
            return m_listeners.isEmpty();
        }
    }

    @Override
    public void onServerEvent(final ServerEvent event) throws RemoteException {
        synchronized (m_listeners) {
            for (final Object next: m_listeners) {
                try {
                    ((ServerEventListener)next).onServerEvent(event);
                }
                catch (Exception ex) {
                    getLogger().debug("Event notification failed", ex);
                }
            }
        }
    }

    /**
     * On export or bind failure returns null, and the new object is dropped together with its
     * listener.
     */
    static RMIEventListenerProxy rebind(final ServerEventListener listener, final String sURL) {
        RMIEventListenerProxy proxy;
        try {
            proxy = new RMIEventListenerProxy();
            proxy.addEventListener(listener);
            Naming.rebind(sURL, proxy);
        }
        catch (Exception ex) {
            getLogger().debug("Failed to bind to: " + sURL, ex);
            return null;
        }
        return proxy;
    }

    static void unbind(final String sURL) {
        try {
            Naming.unbind(sURL);
        }
        catch (Exception ex) {
            getLogger().debug("Failed to unbind: " + sURL, ex);
        }
    }

    static EventListenerProxy lookup(final String sURL) {
        try {
            return (EventListenerProxy)Naming.lookup(sURL);
        }
        catch (Exception ex) {
            getLogger().debug("Failed to lookup: " + sURL, ex);
            return null;
        }
    }

}
