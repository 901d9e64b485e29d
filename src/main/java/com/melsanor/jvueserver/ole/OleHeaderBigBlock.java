package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>OleHeaderBigBlock</code> manages the first 512 bytes of the header.
 *
 */
class OleHeaderBigBlock extends OleBigBlock {
    /**
     * Each header slot holds a 4-byte block number: (512 - 76) / 4 = 109 entries.
     */
    private static final int headerBbdEntryCount = (OleCodes.OLE_BIG_BLOCK_SIZE - OleCodes.OLE_HEADER_BLOCK_SIZE) / 4;  // 109
    private final OleHeader header;
    private int[] bbdList = null; // Allocation Big Block list
    private int bbdEntryCount = headerBbdEntryCount;

    /**
     * Creates the header <code>BigBlock</code> using the specified oleheader.
     *
     * @param aheader the OLE header defining the big block size.
     * @param data the header bytes already read.
     */
    public OleHeaderBigBlock(final OleHeader aheader, final byte[] data) {
        // The buffer uses the size given in the header, which may differ from 512; the header
        // bytes are copied in first so reading can resume after them.
        super(aheader.getBigBlockSize());
        this.header = aheader;
        System.arraycopy(data, 0, this.getData(), 0, data.length);
    }

    /**
     * Reads <code>BigBlock</code> header and BigBlockCount.
     *
     * @param is the input stream to read from.
     * @throws IOException if unable to read <code>BigBlock</code> from stream.
     */
    @Override
    public void read(final InputStream is) throws IOException {
        read(is, OleCodes.OLE_HEADER_BLOCK_SIZE);
    }

    /**
     * Reads <code>BigBlock</code> header and BigBlockCount.
     *
     * @param is the input stream to read from.
     * @param position the position in the input stream to start reading at.
     * @throws IOException if unable to read <code>BigBlock</code> from stream.
     */
    @Override
    public void read(final InputStream is, final int position) throws IOException {
        super.read(is, position);
        // The list is parsed after the block is filled, starting right after the header bytes at
        // the same position.
        updateBbdList(position);
    }

    /**
     * Returns the big block list entry at a given index.
     *
     * @param index the list index.
     * @return the block entry.
     */
    public int getBigBlockCount(final int index) {
        // Returns a block number from the header list, not a count; the index must be below the
        // list length.
        return this.bbdList[index];
    }

    /**
     * Returns the max number of big blocks supported.
     *
     * @return the size of the block list.
     */
    public int getMaxBigBlocks() {
        return this.header.getBBDBlockCount();
    }

    /**
     * Returns the max number of big blocks in header supported.
     *
     * @return the number of entries in the header.
     */
    public int getBigBlocks() {
        return this.bbdEntryCount;
    }

    /**
     * Returns the list of entry block indexes.
     *
     * @return the block list.
     */
    public int[] getBlockEntries() {
        // The array itself is returned, so a caller that changes it changes this block's list.
        return this.bbdList;
    }

    /**
     * Updates the bbdList member variable from a given byte position in the
     * block data.
     *
     * @param position the byte offset where the list begins.
     * @throws IOException if unable to read the list.
     */
    public void updateBbdList(final int position) throws IOException {
        final int size = getSize() - position;
        final LittleEndianInputStream is = getInputStream(position, size);
        // With a 512-byte block and position 76, size is 436 and gives 109 entries.
        this.bbdEntryCount = Math.min(size >> 2, headerBbdEntryCount);
        // Keeps only as many entries as the header says depot blocks exist, and never a negative
        // length.
        this.bbdList = new int[Math.max(0, Math.min(this.header.getBBDBlockCount(), this.bbdEntryCount))];
        for (int i = 0; i < this.bbdEntryCount && i < this.bbdList.length; i++) {
            this.bbdList[i] = is.readInt();
        }
    }

    /**
     * Converts the header to a string.
     *
     * @return <code>String</code> representation of the <code>
     * OleHeaderBigBlock</code>.
     */
    @Override
    public String toString() {
        if (this.bbdList == null) {
            return "No BBCount list defined";
        }
        final StringBuffer buf = new StringBuffer();
        buf.append("BBCount = ");

        int value;
        for (int i = 0; i < this.bbdList.length; i++) {
            value = this.bbdList[i];
            // Negative values are chain markers, so the listing stops at the first one.
            if (value < 0) {
                break;
            }
            buf.append("[" + i + "]=0x" + Integer.toHexString(value));
            buf.append("\t");
        }
        return buf.toString();
    }
}
