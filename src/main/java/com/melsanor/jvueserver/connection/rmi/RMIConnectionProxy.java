/*
 * Makes a receiving RMIConnection callable by remote peers, since building it through
 * UnicastRemoteObject exports it. Each remote notifyMessage is passed to the wrapped connection,
 * and any exception is logged instead of being returned to the calling peer.
 */
package com.melsanor.jvueserver.connection.rmi;

import com.melsanor.jvueserver.event.ServerMessage;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

class RMIConnectionProxy extends UnicastRemoteObject implements ConnectionProxy
{
    private RMIConnection m_wrapper;
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration.rmi");
    
    public RMIConnectionProxy(RMIConnection connection) throws RemoteException
    {
        m_wrapper = connection;
    }

    private static JVueLogger getLogger()
    {
        return logger;
    }
    
    @Override
    public void notifyMessage(ServerMessage message) throws RemoteException
    {
        try
        {
            m_wrapper.onMessageReceived(message);
        }
        catch (Exception e)
        {
            getLogger().error("Error on message received", e);
        }
    }
}
