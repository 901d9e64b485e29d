package com.melsanor.job;

/**
 * Handles the requests queued on a {@link RequestHandlerJob}, one at a time, on the job's thread.
 */
public interface RequestListener
{
    /**
     * Runs on the job's thread; a RuntimeException thrown here is logged and the next request
     * follows.
     */
    public void processRequest(Object request);
}
