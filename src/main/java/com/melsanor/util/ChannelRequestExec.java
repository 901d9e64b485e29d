package com.melsanor.util;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;

/**
 * Executes channel requests in the server's process and answers them, without serialization:
 * what a client in the same JVM ("direct://") sends its requests to.
 */
public interface ChannelRequestExec
{
    /**
     * @return one response for each request
     */
    ChannelResponse[] exec(ChannelRequest[] requests);
}
