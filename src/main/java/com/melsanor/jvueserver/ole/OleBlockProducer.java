package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;

/**
 * Creates streams based on the block numbers.
 *
 */
interface OleBlockProducer {
    /**
     * Returns the block size of a big block.
     *
     * @return block size in bytes.
     */
    int getBigBlockSize();

    /**
     * Returns an inputstream to read the contents of the specified big block.
     *
     * @param block the number of the block to read
     * @return the input stream associated with the block.
     * @throws IOException if unable to read BigBlock.
     */
    LittleEndianInputStream getBigBlockInputStream(int block) throws IOException;

    /**
     * Returns an inputstream to read the contents of the specified big block.
     *
     * @param block the number of the block to read
     * @param offset the offset in the block to read
     * @param bytesToRead the number of bytes to read from the block.
     * @return the input stream associated with the block.
     * @throws IOException if unable to read BigBlock.
     */
    LittleEndianInputStream getBigBlockInputStream(int block, int offset, int bytesToRead) throws IOException;
}
