package com.melsanor.jvueserver;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.util.ChannelExecutor;

/**
 * ServerProxy that executes channel requests on a single channel thread.
 */
public class DirectServerProxy extends ServerProxy implements ChannelExecutor {
    
    public DirectServerProxy(RemoteObject serverImpl) {
        super(serverImpl);
        //only allow one thread to execute these
        createChannelThreads(1);
    }
    
    /**
     * Overridden only to expose exec through the ChannelExecutor interface. The behaviour is the
     * parent's.
     */
    @Override
    public ChannelResponse[] exec(ChannelRequest[] requests) {
	return super.exec(requests);
    }
}
