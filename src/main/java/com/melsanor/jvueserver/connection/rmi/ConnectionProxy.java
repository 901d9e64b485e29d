/*
 * Declares the one remote call a server process makes on another process's exported object to hand
 * it a ServerMessage over Java RMI.
 */
package com.melsanor.jvueserver.connection.rmi;

import com.melsanor.jvueserver.event.ServerMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface ConnectionProxy extends Remote
{
    //--------------------------------------------------------------
    // Public Interface
    //--------------------------------------------------------------

    public void notifyMessage(ServerMessage message) throws RemoteException;
}
