package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;

/**
 * Load the content of a <code>BigBlock</code> of pointers.
 *
 */
class OleBlockDepot extends OleEntry implements OleBlockSequencer {
    /**
     * Grows on demand as depot blocks are read; never longer than maxPointerCount.
     */
    private int[] pointers = null;
    private int maxPointerCount = 0;
    private int validPointerCount = 0;
    private int loadedBlockCount = 0;

    /**
     * Creates the <code>OleBlockDepot</code> entry at a given location.
     *
     * @param producer the streams provider.
     * @param sequencer the block chain.
     * @param block the index to the start of the entry.
     * @param count the number of blocks
     * @throws IOException if unable to read <code>OleBlockDepot</code>
     */
    public OleBlockDepot(final OleBlockProducer producer, final OleBlockSequencer sequencer, final int block, final int count) throws IOException {
        super(producer, sequencer, block);
        createEntries(count);
    }

    /**
     * Creates the <code>OleBlockDepot</code> entry from an existing big block
     * list. This is used to initialize the depot within the header block,
     * which can contain a maximum amount of block indicies.
     *
     * @param producer the streams provider.
     * @param bigBlockList the depot's big block List
     * @param bigBlockListCount the size of the big block List
     * @param blockCount the number of blocks
     * @throws IOException if unable to read <code>OleBlockDepot</code>
     */
    public OleBlockDepot(final OleBlockProducer producer, final int[] bigBlockList, final int bigBlockListCount, final int blockCount) throws IOException {
        super(producer, bigBlockList, bigBlockListCount);
        createEntries(blockCount);
    }

    /**
     * Creates the array to hold the list of block entries.
     *
     * @param count the number of blocks to read.
     * @throws IOException if unable to read <code>OleBlockDepot</code>.
     */
    private void createEntries(final int count) throws IOException {
        // A negative count would make every later range check meaningless, so it is rejected
        // before any block is read.
        if (count < 0) {
            throw new IOException("Invalid block depot size " + count);
        }
        this.maxPointerCount = count;
        this.pointers = new int[0];
        this.validPointerCount = 0;
        this.loadedBlockCount = 0;
        // Only the first depot block is read here; later ones are read lazily by getNextBlock.
        loadPointers();
    }

    protected int getLastValidPointer() {
        return this.validPointerCount;
    }

    /**
     * Returns the block at a given index. The block must have been loaded
     * otherwise ArrayOutOfBound will be thrown.
     *
     * @param index the array offset.
     * @return the requested block.
     */
    protected int getBlockPointer(final int index) {
        return pointers[index];
    }

    /**
     * Reads the pointer block count at the given block offset into the
     * block array at the given offset. It increments the count of valid
     * pointers in the block accordingly.
     *
     * @param block the big block offset to load.
     * @throws IOException if unable to read <code>OleBlockDepot</code>.
     */
    private void readPointers(final int block) throws IOException {
        final LittleEndianInputStream is = this.producer.getBigBlockInputStream(block);

        // Each pointer is 4 bytes, so a 512-byte block gives 128 pointers; capped so the total
        // never exceeds maxPointerCount.
        final int pointers = Math.min(is.available() >> 2, this.maxPointerCount - this.validPointerCount);

        ensureCapacity(this.validPointerCount + pointers);
        updatePointers(block, this.validPointerCount, pointers, is);

        this.validPointerCount += pointers;
    }

    private void ensureCapacity(final int required) {
        if (required > this.pointers.length) {
            // Doubles the array but never beyond maxPointerCount; long arithmetic keeps the
            // doubling from overflowing int.
            final int length = (int) Math.min((long) this.maxPointerCount, Math.max((long) required, this.pointers.length * 2L));
            final int[] newPointers = new int[length];
            // Copies only the filled part; the slots past validPointerCount are not yet
            // meaningful.
            System.arraycopy(this.pointers, 0, newPointers, 0, this.validPointerCount);
            this.pointers = newPointers;
        }
    }

    /**
     * Loads all the pointers in a <code>BlockDepot</code> entry from a block
     * index.
     *
     * @param block the block index.
     * @param offset the block pointer count index.
     * @param count the pointer count in the block
     * @param is the bigblock depot Big block input stream.
     * @throws IOException if unable to read <code>OleBlockDepot</code>.
     */
    private void updatePointers(final int block, final int offset,
        final int count, final LittleEndianInputStream is)
            throws IOException {
        for (int index = offset; index < offset + count; index++) {
            this.pointers[index] = is.readInt();
        }
    }

    /**
     * Loads a <code>BigBlock</code> entry into the pointer array.
     *
     * @throws IOException if unable to read <code>OleBlockDepot</code>.
     */
    protected synchronized void loadPointers() throws IOException {
        // Reads the next depot block in chain order; getBlockIndex throws IllegalArgumentException
        // once the list of depot blocks runs out.
        readPointers(getBlockIndex(this.loadedBlockCount));
        this.loadedBlockCount++;
    }

    /**
     * Returns the next block in the sequence from a number.
     *
     * @param block the block number reference.
     * @return the following block number.
     * @throws IOException if unable to read <code>OleBlockDepot</code>.
     */
    @Override
    public int getNextBlock(final int block) throws IOException {
        //--- The block requested goes beyond what we have available
        if (block < 0 || block >= this.maxPointerCount) {
            throw new IOException("Block out of range " + block + " pointer count = " + this.maxPointerCount);
        }

        //--- The block requested goes beyond what we loaded so far
        while (block >= this.validPointerCount) {
            loadPointers();
        }
        final int nextBlock = this.pointers[block];
        // Block 0 is a valid successor; negative markers such as end of chain pass through so the
        // caller can stop on them.
        if (nextBlock > this.maxPointerCount) {
            throw new IOException("Block out of range " + block + "-->" + nextBlock);
        }
        return nextBlock;
    }

    /**
     * Returns the name of the class and the class string representation.
     *
     * @return <code>String</code> representation of the <code>BlockDepot</code>.
     */
    @Override
    public String toString() {
        return getClass().getName() + " with " + this.validPointerCount + " entries of " + this.maxPointerCount;
    }
}
