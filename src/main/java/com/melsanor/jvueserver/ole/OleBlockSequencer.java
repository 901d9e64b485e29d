package com.melsanor.jvueserver.ole;

import java.io.IOException;

/**
 * Manages a sequence of blocks of the same type.
 *
 */
interface OleBlockSequencer {
    /**
     * Returns the next in a chain of blocks in a table.
     *
     * @param block the current block number.
     * @return the next block number.
     * @throws IOException if unable to read the next block.
     */
    int getNextBlock(int block) throws IOException;
}
