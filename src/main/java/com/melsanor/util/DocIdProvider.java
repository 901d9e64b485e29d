package com.melsanor.util;

import com.melsanor.core.DocID;

/**
 * Very simple interface that defines a standard way to get a doc id from external code.
 */
public interface DocIdProvider
{
    /**
     * Returns the docId associated with this implementation.
     * @return docId associated with this implementation.
     */
    public DocID getDocId();
}
