package com.melsanor.jvueserver.util;

import com.melsanor.core.DocID;

/**
 * Called when a request to a document server gets no response within its timeout.
 */
public interface DocServerCallbackHandler
{
    /**
     * This method processes a time out that occurred over a communication link.
     * 
     * @param fileId the file id that was sent along with the request.
     * @param docServer the document server that the request was being sent to.
     * @param responseTimeout the amount of time in seconds that the system waited for the response.
     */
    public void processTimeout(DocID fileId,final String docServer,final int responseTimeout);
}
