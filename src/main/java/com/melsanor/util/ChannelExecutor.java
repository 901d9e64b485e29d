package com.melsanor.util;

/**
 * The server side of direct mode: a server proxy that executes the requests of a client in the
 * same process. It is the {@link ChannelRequestExec} that the in-process server hands out.
 */
public interface ChannelExecutor extends ChannelRequestExec
{
}
