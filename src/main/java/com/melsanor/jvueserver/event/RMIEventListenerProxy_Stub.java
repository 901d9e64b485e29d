/*
 * Client-side proxy for EventListenerProxy that sends onServerEvent through RemoteRef.invoke,
 * passing the event plus a reflectively found Method and a fixed operation number. Runtime and
 * remote exceptions propagate unchanged; other checked ones are wrapped in UnexpectedException.
 */
package com.melsanor.jvueserver.event;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RMIEventListenerProxy_Stub extends RemoteStub implements EventListenerProxy, Remote
{
    private static final long serialVersionUID = 2L;
    private static Method onServerEventMethod;
    
    public RMIEventListenerProxy_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    public void onServerEvent(final ServerEvent serverEvent) throws RemoteException {
        try {
            this.ref.invoke(this, RMIEventListenerProxy_Stub.onServerEventMethod, new Object[] { serverEvent }, 7451319745283415833L);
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
        // Resolved once at class load; failure aborts loading with NoSuchMethodError.
        try {
            RMIEventListenerProxy_Stub.onServerEventMethod = EventListenerProxy.class.getMethod("onServerEvent", ServerEvent.class);
        }
        catch (NoSuchMethodException ex) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
}
