package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Locates a series of <code>BigBlock</code> runs. It confirms the blocks are
 * available and that they are sequential.
 *
 */
public class OleEntry implements OleCodes {
    protected OleBlockProducer producer = null;
    private int[] bigBlockList = null;
    private int bigBlockCount = 0;

    /**
     * Builds the ordered offset list of <code>BigBlock</code> in the
     * <code>BlockEntry</code> from a <code>BlockSeqencer</code>.
     *
     * @param producer the stream begin provider.
     * @param sequencer the block sequencer
     * @param index the index of the first block.
     * @throws IOException if unable to access stream
     */
    public OleEntry(final OleBlockProducer producer, final OleBlockSequencer sequencer, final int index) throws IOException {
        this.producer = producer;
        buildBigBlockList(index, sequencer);
    }

    /**
     * Builds the ordered offset list of <code>BigBlock</code> in the
     * <code>BlockEntry</code> from an existing list.
     *
     * @param producer the stream begin provider.
     * @param list the big block list to copy.
     * @param count the number of elements in the list.
     * @throws IOException if unable to access stream
     */
    public OleEntry(final OleBlockProducer producer, final int[] list, final int count) throws IOException {
        this.producer = producer;
        // Clamps the copy to the array length and to zero, so a negative or oversized count cannot
        // overrun.
        final int listed = Math.max(0, Math.min(count, list.length));
        this.bigBlockList = new int[listed];
        System.arraycopy(list, 0, this.bigBlockList, 0, listed);
        this.bigBlockCount = listed;
    }

    /**
     * Populates the ordered <code>BigBlock</code> offset list in the
     * <code>BlockEntry</code> from a <code>BlockSeqencer</code>.
     *
     * @param startBlock the index to start at.
     * @param sequencer the block sequencer.
     * @throws IOException if unable to access stream
     */
    protected void buildBigBlockList(int startBlock, final OleBlockSequencer sequencer) throws IOException {
        // Records every block seen so a chain that points back to an earlier block fails instead
        // of looping forever.
        final Set<Integer> visited = new HashSet<Integer>();
        visited.add(Integer.valueOf(startBlock));
        addBigBlockToList(startBlock);
        int previousBlock = -1;
        int next;
        // The chain ends at the first negative value, which covers the end-of-chain and unused
        // markers; block 0 is a valid sector and continues the chain.
        while ((next = sequencer.getNextBlock(startBlock)) >= 0) {
            if (!visited.add(Integer.valueOf(next))) {
                throw new IOException("Block chain loops back to block " + next);
            }
            // Advances startBlock so the next lookup follows on from the block just added.
            addBigBlockToList(startBlock = next);
        }
    }

    /**
     * Adds a <code>BigBlock</code> offset to the list of
     * <code>BigBlock</code> blocks that compose the entry. The list is in
     * sequential order.
     *
     * @param index the index to add.
     */
    protected void addBigBlockToList(final int index) {
        if (this.bigBlockList == null) {
            // Starts with 16 slots and doubles when full, so appends cost constant time on
            // average.
            this.bigBlockList = new int[16];
            this.bigBlockCount = 0;
        }
        if (this.bigBlockCount >= this.bigBlockList.length) {
            final int[] newList = new int[this.bigBlockList.length * 2];
            System.arraycopy(this.bigBlockList, 0, newList, 0, this.bigBlockCount);
            this.bigBlockList = newList;
        }
        this.bigBlockList[this.bigBlockCount] = index;
        this.bigBlockCount++;
    }

    /**
     * Returns the number of <code>BigBlock</code> runs.
     *
     * @return number of <code>BigBlock</code> runs.
     */
    protected int getBigBlockListCount() {
        return this.bigBlockCount;
    }

    /**
     * Returns the big block number at a <code>BigBlock</code>
     * sequence number.
     *
     * @param blockIndex the index of the big block in sequence.
     * @return the big block number.
     */
    protected int getBlockIndex(final int blockIndex) {
        // The index is a position in the chain, not a file block number; it must lie within the
        // blocks collected so far.
        if (blockIndex < 0 || blockIndex >= this.bigBlockCount) {
            throw new IllegalArgumentException("Block not defined for " + blockIndex + " count = " + this.bigBlockCount);
        }
        return this.bigBlockList[blockIndex];
    }

    /**
     * Returns a <code>BigBlock</code> InputStream for a the first big bloc sequence.
     *
     * @return the requested <code>InputStream</code>
     * @throws IOException if unable to get the InputStream .
     */
    protected LittleEndianInputStream getBlockStream() throws IOException {
        // Passes chain position 0 to getBlockStream, which looks up the file block number stored
        // there.
        return getBlockStream(0);
    }

    /**
     * Returns a <code>BigBlock</code> InputStream at the index position.
     *
     * @param blockIndex the index of the big block in sequence.
     * @return the requested <code>InputStream</code>
     * @throws IOException if unable to get the InputStream .
     */
    protected LittleEndianInputStream getBlockStream(final int blockIndex) throws IOException {
        final int bigBlockIndex = getBlockIndex(blockIndex);
        // A negative entry would be a chain marker rather than a real block, so it cannot be read.
        if (bigBlockIndex < 0) {
            throw new IOException("Invalid block index");
        }
        return this.producer.getBigBlockInputStream(bigBlockIndex);
    }

    /**
     * Returns a <code>BigBlock</code> InputStream using the producer.
     *
     * @param blockIndex the index of the big block in sequence.
     * @param offset offset to begin stream at.
     * @param length the length of the stream in bytes.
     * @return the requested <code>InputStream</code>
     * @throws IOException if unable to get the InputStream .
     */
    protected LittleEndianInputStream getBlockStream(final int blockIndex, final int offset, final int length) throws IOException {
        final int bigBlockIndex = getBlockIndex(blockIndex);
        if (bigBlockIndex < 0) {
            throw new IOException("Invalid block index");
        }
        return this.producer.getBigBlockInputStream(bigBlockIndex, offset, length);
    }

}
