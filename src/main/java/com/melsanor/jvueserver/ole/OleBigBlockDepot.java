package com.melsanor.jvueserver.ole;

import java.io.IOException;

/**
 * Coordinates a series of big blocks and their pointers in a block entry.
 *
 */
class OleBigBlockDepot extends OleBlockDepot {
    /**
     * Creates the <code>BigBlockDepot</code> at a given <code>BigBlock</code>
     * offset with a given size.
     *
     * @param producer the source of the <code>BigBlock</code> streams.
     * @param bigBlockList the big block List entry.
     * @param bigBlockListCount the size of the big block list.
     * @param blockCount the size of the <code>BigBlockDepot</code>.
     * @throws IOException if unable to read the <code>BigBlockDepot</code>.
     */
    public OleBigBlockDepot(final OleBlockProducer producer, final int[] bigBlockList, final int bigBlockListCount, final int blockCount) throws IOException {
        // Passes the pointer list taken from the header (and any extra depot blocks) straight to
        // the list-based depot constructor.
        super(producer, bigBlockList, bigBlockListCount, blockCount);
    }
}
