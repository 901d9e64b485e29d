/*
 * Client-side proxy for EventBroadcasterProxy. Each method packs its arguments into an Object
 * array and hands it, with a reflective Method and a fixed operation number, to RemoteRef.invoke,
 * which performs the remote call. The Method objects are looked up once in the static initializer.
 * Runtime and remote exceptions pass through unchanged; any other checked exception is wrapped in
 * UnexpectedException, since the interface declares only RemoteException.
 */
package com.melsanor.jvueserver.event;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RMIEventBroadcasterProxy_Stub extends RemoteStub implements EventBroadcasterProxy, Remote
{
    private static final long serialVersionUID = 2L;
    /**
     * Set once by the static initializer and shared by all instances.
     */
    private static Method addEventListenerMethod;
    private static Method removeEventListenerMethod;
    
    public RMIEventBroadcasterProxy_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    public void addEventListener(EventListenerProxy listener, String addr, boolean distributed, boolean joinpool) throws RemoteException {
        try {
            // Booleans are boxed to the shared Boolean constants because invoke takes Objects.
            this.ref.invoke(this, RMIEventBroadcasterProxy_Stub.addEventListenerMethod, new Object[] { listener, addr, distributed ? Boolean.TRUE : Boolean.FALSE, joinpool ? Boolean.TRUE : Boolean.FALSE }, -992119300495870455L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public void removeEventListener(final EventListenerProxy listener) throws RemoteException {
        try {
            this.ref.invoke(this, RMIEventBroadcasterProxy_Stub.removeEventListenerMethod, new Object[] { listener }, -7647465909722139706L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    static {
        try {
            RMIEventBroadcasterProxy_Stub.addEventListenerMethod = EventBroadcasterProxy.class.getMethod("addEventListener", EventListenerProxy.class, String.class, boolean.class, boolean.class);
            RMIEventBroadcasterProxy_Stub.removeEventListenerMethod = EventBroadcasterProxy.class.getMethod("removeEventListener", EventListenerProxy.class);
        }
        catch (NoSuchMethodException ex) {
            // A missing interface method makes class initialization fail with an Error, so no
            // instance ever calls invoke with a null Method.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
}
