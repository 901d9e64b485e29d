/*
 * Remote callback interface that is handed each broadcast ServerEvent.
 */
package com.melsanor.jvueserver.event;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface EventListenerProxy extends Remote {

    void onServerEvent(ServerEvent event) throws RemoteException;

}
