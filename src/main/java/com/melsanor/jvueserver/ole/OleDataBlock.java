package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manages a fixed-size block of data.
 *
 */
interface OleDataBlock {
    /**
     * Reads the content of this data block from an input stream.
     *
     * @param input the input stream to read from.
     * @throws IOException if unable to read block from stream.
     */
    void read(InputStream input) throws IOException;

    /**
     * Returns an input stream representing a segment of
     * this <code>DataBlock</code>.
     *
     * @param offset the starting point for the stream.
     * @param length the length of the stream.
     * @return input stream of defined segment.
     */
    LittleEndianInputStream getInputStream(int offset, int length);

    /**
     * Returns the size of the block data.
     *
     * @return size of the block in bytes.
     */
    int getSize();
}
