package com.melsanor.cmf.displaylist;

import java.io.IOException;

/**
 * Define an interface for iterating over records.
 */
public interface RecordIterator {
    /**
     * Return the buffer starting offset of this record.  So that it can be
     * used to repeat the iteration.
     *
     * @return The record location in the markup
     */
    public int getStartOffset();

    /**
     * Check if there are at least one marker in this iterator.
     *
     * @return True if at least one marker is contained in this iterator.
     */
    public boolean hasNext();

    /**
     * Return the next marker in the iterator.
     *
     * @return The next RecordProxy.
     * @throws IOException Thrown if an error occurs reading the markup.
     */
    public RecordProxy next() throws IOException;

    /**
     * Skip ahead by a chunk of 15 markers in the order.
     */
    public void skipChunk();

    /**
     * Jump ahead the specified number of records in the iterator.
     *
     * @param count Number of records to move ahead.
     */
    public void skip(int count);

    /**
     * Move to a previous entry in the stream.  This is optional for iterators
     * that can't handle it.
     */
    public void previous();

    /**
     * Get the current record header offset.
     *
     * @return The record offset in the data
     */
    public int getRecordOffset();
}
