package com.melsanor.util;

import com.melsanor.core.DocID;

import java.io.InputStream;

/**
 * Very simple interface that defines a way to grab a stream off the datasource of
 * a given document.
 */
public interface DocumentStreamProvider
{
    /**
     * Returns a stream on the given doc
     * @param docId used when opening the stream
     * @return stream representing the given doc
     */
    public InputStream openStream(DocID docId);
}
