/*
 * Remote interface through which a listener registers for broadcast server events, with its
 * address and two routing flags, or unregisters.
 */
package com.melsanor.jvueserver.event;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface EventBroadcasterProxy extends Remote {

    void addEventListener(EventListenerProxy listener, String addr, boolean distributed, boolean joinpool) throws RemoteException;

    void removeEventListener(EventListenerProxy listener) throws RemoteException;
    
}
