/*
 * Client-side RMI stub for ConnectionProxy. notifyMessage sends the call through the RemoteRef to
 * the exported object on the peer, with the message as its only argument.
 */
package com.melsanor.jvueserver.connection.rmi;

import com.melsanor.jvueserver.event.ServerMessage;

public final class RMIConnectionProxy_Stub extends java.rmi.server.RemoteStub implements ConnectionProxy, java.rmi.Remote
 {
    private static final long serialVersionUID = 2L;
    
    private static java.lang.reflect.Method notifyMessageMethod;
    
    static java.lang.Class connectionProxyClass;
    
    static java.lang.Class serverMessageClass;
    
    /**
     * Resolves the notifyMessage Method once by reflection when the class loads. If it is missing,
     * NoSuchMethodError is thrown and the class cannot be used.
     */
    static
    {
        try
        {
            notifyMessageMethod = (connectionProxyClass != null ? connectionProxyClass :
              (connectionProxyClass = classForName("com.melsanor.jvueserver.connection.rmi.ConnectionProxy"))).getMethod("notifyMessage", new java.lang.Class[] {(serverMessageClass != null ? serverMessageClass : (serverMessageClass = classForName("com.melsanor.jvueserver.event.ServerMessage")))});
        }
        catch (java.lang.NoSuchMethodException e)
        {
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }
    
    public RMIConnectionProxy_Stub(java.rmi.server.RemoteRef ref)
    {
        super(ref);
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, so the static initializer needs no
     * checked-exception handling.
     */
    static java.lang.Class classForName(String name)
    {
        try
        {
            return java.lang.Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    public void notifyMessage(ServerMessage message) throws java.rmi.RemoteException
    {
        try
        {
            // Runtime and remote exceptions are rethrown unchanged. Any other checked exception is
            // wrapped in UnexpectedException, because notifyMessage declares only RemoteException.
            ref.invoke(this, notifyMessageMethod, new java.lang.Object[] {message}, -3405133186350638884L);
        }
        catch (java.lang.RuntimeException e)
        {
            throw e;
        }
        catch (java.rmi.RemoteException e)
        {
            throw e;
        }
        catch (java.lang.Exception e)
        {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
}
