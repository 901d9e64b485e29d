package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * <code>OleHeader</code> contains the OLE header information.
 *
 */
class OleHeader implements OleCodes {
    private int[] clsid = null;

    private short revision = 0;
    private short version = 0;
    private short byteOrder = 0;

    private BlockDefinition bigBlockDef = null;
    private BlockDefinition smallBlockDef = null;
    private BlockDefinition extraBlockDef = null;

    private int minBigBlockSize = 0;
    private int rootStartBlock = 0;

    /**
     * Holds the raw bytes of header fields that are read but not interpreted.
     */
    private Vector unknownBlocks = null; // for debugging only

    /**
     * Returns the big block size.
     *
     * @return size (in bytes) of a big block.
     */
    public int getBigBlockSize() {
        return this.bigBlockDef.blockSize;
    }

    /**
     * Returns the size (in bytes) to qualify as a big block.
     *
     * @return the minimum size for a big block.
     */
    public int getMinBigBlockSize() {
        return this.minBigBlockSize;
    }

    /**
     * Returns the small block size.
     *
     * @return size (in bytes) of a small block.
     */
    public int getSmallBlockSize() {
        return this.smallBlockDef.blockSize;
    }

    /**
     * Returns the start of the AllocationTable <code>BigBlock</code>.
     *
     * @return start block index.
     */
    public int getBBDStartBlock() {
        return this.bigBlockDef.startBlock;
    }

    /**
     * Returns the number of AllocationTable <code>BigBlock</code>s.
     *
     * @return number of blocks.
     */
    public int getBBDBlockCount() {
        return this.bigBlockDef.blockCount;
    }

    /**
     * Returns the start of the extra AllocationTable <code>BigBlock</code>.
     *
     * @return start block index.
     */
    public int getXBDStartBlock() {
        return this.extraBlockDef.startBlock;
    }

    /**
     * Returns the number of extra AllocationTable <code>BigBlock</code>s.
     *
     * @return number of blocks.
     */
    public int getXBDBlockCount() {
        return this.extraBlockDef.blockCount;
    }

    /**
     * Returns the start of the small block table's <code>BigBlock</code>.
     *
     * @return start block index.
     */
    public int getSBDStartBlock() {
        return this.smallBlockDef.startBlock;
    }

    /**
     * Returns the number of the small block table's <code>BigBlock</code>s.
     *
     * @return number of blocks.
     */
    public int getSBDBlockCount() {
        return this.smallBlockDef.blockCount;
    }

    /**
     * Returns the index of the Root <code>BigBlock</code>.
     *
     * @return root start block index.
     */
    public int getRootStartBlock() {
        return this.rootStartBlock;
    }

    /**
     * Reads the Class ID of <code>OleHeader</code>.
     *
     * @param is the input stream to read header from.
     * @throws IOException if unable to read header from input stream.
     */
    private final void readCLSID(final LittleEndianInputStream is) throws IOException {
        // Allocated once, so reading the header again reuses the same array.
        if (this.clsid == null) {
            this.clsid = new int[4];
        }
        for (int i = 0; i < 4; i++) {
            this.clsid[i] = is.readInt();
        }
    }

    /**
     * Used for debugging to parse unknown portions of the header.
     *
     * @param is the input stream to read header from.
     * @param length size of unknown segment.
     * @throws IOException if unable to read header from input stream.
     */
    private void readUnknown(final LittleEndianInputStream is, final int length) throws IOException {
        if (this.unknownBlocks == null) {
            this.unknownBlocks = new Vector();
        }
        final byte[] unknown = new byte[length];
        // A short read of a skipped field is treated as a truncated header.
        if (is.read(unknown) != unknown.length) {
            throw new IOException("Failed to read header : Unknown #" + this.unknownBlocks.size());
        }
        this.unknownBlocks.addElement(unknown);
    }

    /**
     * Reads the header from the <code>OleInputStream</code>.
     *
     * @param is the input stream to read header from.
     * @throws IOException if unable to read header from input stream.
     */
    protected void read(final LittleEndianInputStream is) throws IOException {
            // The caller has already read the 8-byte magic number, so the stream is positioned at
            // offset 08.
            readCLSID(is);
            this.revision    = is.readShort();   // 18-19  
            this.version     = is.readShort();   // 1A-1B
            this.byteOrder   = is.readShort();   // 1C-1D
            this.bigBlockDef = new BlockDefinition();
            this.smallBlockDef = new BlockDefinition();
            this.extraBlockDef = new BlockDefinition();

            // Defaults stay in force when the header gives a shift of zero or one that is too
            // large to use.
            this.bigBlockDef.blockSize = OLE_BIG_BLOCK_SIZE;
            this.extraBlockDef.blockSize = OLE_BIG_BLOCK_SIZE;
            this.smallBlockDef.blockSize = OLE_SMALL_BLOCK_SIZE;
            short blockShift = is.readShort();  // 1E-1F
            // The size is stored as a power of two: a shift of 9 gives 512 bytes; the range check
            // keeps 1 << shift within a positive int.
            if (blockShift > 0 && blockShift < 31) {
                this.bigBlockDef.blockSize = 1 << blockShift;
            }
            // The block must at least hold the 76-byte header; anything smaller would make the
            // header block layout inconsistent.
            if (this.bigBlockDef.blockSize < OLE_HEADER_BLOCK_SIZE) {
                throw new IOException("Invalid big block size " + this.bigBlockDef.blockSize);
            }
            blockShift = is.readShort();  // 20-21
            if (blockShift > 0 && blockShift < 31) {
                // A shift of 6 gives the 64-byte small block size.
                this.smallBlockDef.blockSize = 1 << blockShift;
            }
            readUnknown(is, 10);  // 22-2B - Unused
            this.bigBlockDef.blockCount = is.readInt();  // 2C-2F
            // The count sizes later arrays and loops, so a negative value is rejected here.
            if (this.bigBlockDef.blockCount < 0) {
                throw new IOException("Invalid big block depot count " + this.bigBlockDef.blockCount);
            }
            this.rootStartBlock = is.readInt();          // 30-33
            readUnknown(is, 4);              // 34-37
            // Streams whose size is at least this value are stored in big blocks; smaller ones use
            // the small block chain.
            this.minBigBlockSize = is.readInt();         // 38-3B
            this.smallBlockDef.startBlock = is.readInt();   // 3C-3F
            this.smallBlockDef.blockCount = is.readInt();   // 40-43
            this.extraBlockDef.startBlock = is.readInt();  // 44 - 47
            this.extraBlockDef.blockCount = is.readInt();  // 48 - 4B

    }

    /**
     * Converts the header to a string.
     *
     * @return <code>String</code> representation of the <code>OleHeader</code>.
     */
    @Override
    public String toString() {
        return "CLSID = " + this.clsid + ", revision = " + this.revision + ", version = " + this.version
            + ", byteorder = " + this.byteOrder + ", Big block def : " + this.bigBlockDef + ", Small block def : "
            + this.smallBlockDef + ", Extra block def : " + this.extraBlockDef + ", big block min size = " + this.minBigBlockSize +
            ", Root at block " + this.rootStartBlock;
    }

    /**
     * Manages the start, count, and size of <code>BigBlock</code> runs.
     *
     */
    protected class BlockDefinition {
        /**
         * Fields are set directly by OleHeader.read; zero until the header has been read.
         */
        int startBlock = 0;
        int blockCount = 0;
        int blockSize = 0;

        @Override
        public String toString() {
            return "block size = " + this.blockSize + ", start block = " + this.startBlock + ", number of blocks = " + this.blockCount;
        }
    }
}
