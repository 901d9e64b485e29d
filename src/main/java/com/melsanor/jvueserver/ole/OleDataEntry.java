package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;

/**
 * Defines a series of block entries.
 *
 */
public class OleDataEntry extends OleEntry {
    private int dataBlockSize = 64;
    private int dataBlocksPerBigBlock = 0;

    /**
     * Creates a <code>DataEntry</code> section entry at a given offset
     * with a given size.
     *
     * @param producer the stream begin provider.
     * @param sequencer the block sequence within the block depot
     * @param block the begin block offset of the entry.
     * @param dataSize the size of data blocks to create
     * @throws IOException if unable to read <code>DataEntry</code>.
     */
    public OleDataEntry(final OleBlockProducer producer, final OleBlockSequencer sequencer, final int block, final int dataSize) throws IOException {
        super(producer, sequencer, block);
        this.dataBlockSize = dataSize;
        // The big block size comes from the producer, which for small-block streams is itself the
        // small block size.
        final int bigBlockSize = producer.getBigBlockSize();
        if (bigBlockSize <= 0 || this.dataBlockSize <= 0) {
            throw new IllegalArgumentException("Block AND data sizes must be positive");
        }
        // For example 512 / 64 gives 8 data blocks in each big block; a size that does not divide
        // evenly is rejected below.
        this.dataBlocksPerBigBlock = bigBlockSize / this.dataBlockSize;
        if (bigBlockSize != this.dataBlocksPerBigBlock * this.dataBlockSize) {
            throw new IllegalArgumentException("Big block size must be a multiple of data size");
        }
    }

    /**
     * Returns the data block size for this entry.
     *
     * @return data block size in bytes.
     */
    public int getDataBlockSize() {
        return this.dataBlockSize;
    }

    /**
     * Returns an <code>InputStream</code> to read the contents of the
     * specified data block element.
     *
     * @param block the data block element to read
     * @return the input stream associated with the element.
     * @throws IOException if unable to read <code>DataEntry</code>.
     */
    protected LittleEndianInputStream getDataElementInputStream(final int block) throws IOException {
        // Maps a data block number to its big block in the chain and the byte offset inside it;
        // with 8 per big block, block 11 is big block 1 at offset 192.
        return getBlockStream(block / this.dataBlocksPerBigBlock, (block % this.dataBlocksPerBigBlock) * this.dataBlockSize, this.dataBlockSize);
    }
}
