package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Parses an InputStream as an OLE input microstream.
 *
 */
public class OleInputStream implements OleCodes {
    private InputStream stream = null;
    private OleHeader header = null;
    private OleHeaderBigBlock headerBlock = null;
    private Vector bigBlocks = null;

    private OleBlockDepot bigBlockDepot = null; // big blocks table
    private OleBlockProducer bigBlockProducer = null;
    private OleBlockDepot smallBlockDepot = null; // small blocks table
    private OleBlockProducer smallBlockProducer = null;

    private OleRootEntry rootEntry = null;

    /**
     * Creates the <code>OleInputStream</code> using the specified standard
     * input stream.
     *
     * @param stream the input stream.
     * @throws IOException if the stream contains invalid data.
     */
    public OleInputStream(final InputStream stream) throws IOException {
        this.stream = stream;
        // available() may undercount on some streams, so the header is read until it is full or
        // the stream ends.
        final byte[] headerData = new byte[OLE_HEADER_BLOCK_SIZE];
        int headerLength = 0;
        int count = 0;
        while (headerLength < headerData.length && count >= 0) {
            count = stream.read(headerData, headerLength, headerData.length - headerLength);
            headerLength += Math.max(0, count);
        }
        if (headerLength < OLE_HEADER_BLOCK_SIZE) {
            throw new IOException("Stream is too small");
        }
        final LittleEndianInputStream is = OleUtil.getInputStream(headerData);
        // The magic number fills the first 8 bytes, so it must be checked before the header fields
        // are parsed.
        readMagic(is);
        this.header = new OleHeader();
        this.header.read(is);
        this.headerBlock = new OleHeaderBigBlock(this.header, headerData);
        // Reads the rest of the first big block after the 76 header bytes already copied in; this
        // leaves the stream at the start of big block 0.
        this.headerBlock.read(stream, headerData.length);
        this.bigBlocks = new Vector();
        this.bigBlockProducer = new BigBlockProducer();

        int[] bigBlockTable = this.headerBlock.getBlockEntries();
        final int bigBlockListCount = this.headerBlock.getMaxBigBlocks();
        int blockCount = this.headerBlock.getBigBlocks();
        LittleEndianInputStream blockInhs = null;
        int entryCount;
        int index;
        // Depot block numbers beyond those that fit in the header are stored in extra blocks,
        // which are found by following the chain stored at the end of each extra block.
        if (this.header.getXBDBlockCount() > 0) {
            //---- need to read extra headerBlocks from file
            int startBlock = this.header.getXBDStartBlock();
            for (int j = 0; j < this.header.getXBDBlockCount(); j++) {
                // Each extra block holds size / 4 - 1 entries, 127 for 512-byte blocks, then the next
                // extra block number; filling stops once the header's depot count is reached.
                entryCount = (getBigBlock(startBlock).getSize() >> 2) - 1;
                blockInhs = getBigBlock(startBlock).getInputStream();
                for (index = 0; index < entryCount && blockCount < bigBlockListCount; index++, blockCount++) {
                    // Grows the table up to bigBlockListCount only when needed, so the header copy
                    // is extended rather than replaced.
                    if (blockCount >= bigBlockTable.length) {
                        bigBlockTable = growTable(bigBlockTable, bigBlockListCount);
                    }
                    bigBlockTable[blockCount] = blockInhs.readInt();
                }
                startBlock = getBigBlock(startBlock).getInputStream(entryCount << 2, 4).readInt();
            }
        }
        // The big block depot must exist before the small block depot, because the small depot's
        // own blocks are found through the big block chain.
        this.bigBlockDepot = new OleBigBlockDepot(this.bigBlockProducer, bigBlockTable, this.header.getBBDBlockCount(), getBBDEntryCount());
        this.smallBlockDepot = new OleBlockDepot(this.bigBlockProducer, this.bigBlockDepot, getSBDStartBlock(), getSBDEntryCount());
        // The root entry is needed before the small block producer, whose data starts at the root
        // property's start block.
        createRootEntry();
        this.smallBlockProducer = new SmallBlockProducer(this.bigBlockProducer, this.bigBlockDepot, getRootProperty().getStartBlock(),
            this.header.getSmallBlockSize());
    }

    /**
     * Returns the <code>BigBlock</code> list entry in the
     * header.
     *
     * @param index the big block position
     * @return the begin block offset.
     */
    protected int getBigBlockCount(final int index) {
        return this.headerBlock.getBigBlockCount(index);
    }

    /**
     * Returns the maximum number of <code>BigBlock</code> list entries in the
     * header.
     *
     * @return the size of the block list.
     */
    protected int getMaxBigBlocks() {
        return this.headerBlock.getMaxBigBlocks();
    }

    /**
     * Returns the next <code>BigBlock</code> run in the BigBlockDepot.
     *
     * @param index the big block position
     * @return the begin block offset.
     */
    protected int getNextBigBlock(final int index) throws IOException {
        return this.bigBlockDepot.getNextBlock(index);
    }

    /**
     * Returns the big block size in bytes.
     *
     * @return the size of a big block.
     */
    protected int getBigBlockSize() {
        return this.header.getBigBlockSize();
    }

    /**
     * Returns the location of the root directory for property sets.
     *
     * @return the index of the first block of the root entry.
     */
    protected int getRootStartBlock() {
        return this.header.getRootStartBlock();
    }

    /**
     * Creates the first entry representing a property set in the file.
     *
     * @throws IOException if unable to read big block depot
     */
    private void createRootEntry() throws IOException {
        final int index = getRootStartBlock();
        this.rootEntry = new OleRootEntry(this.bigBlockProducer, this.bigBlockDepot, index);
    }

    /**
     * Returns the first entry representing a property set in the file.
     *
     * @return the root entry.
     * @throws IOException if unable to read big block depot
     */
    private OleRootEntry getRootEntry() throws IOException {
        return this.rootEntry;
    }

    /**
    * Returns the root property set's data block in the Big Block list.
    *
    * @return property set for root entry.
    * @throws IOException if unable to read big block depot
    */
    public OleProperty getRootProperty() throws IOException {
        return this.getRootEntry().getProperty();
    }

    /**
    * Returns the top level property sets's data block in the Big Block list.
    *
    * @return property set array for root entry.
    * @throws IOException if unable to read big block depot
    */
    public OleProperty[] getProperties() throws IOException {
        return getRootEntry().getProperties(getRootProperty());
    }

    /**
    * Returns the top level property sets's data block in the Big Block list.
    *
    * @param property the property to retrieve child elements from.
    * @return property set array for root entry.
    * @throws IOException if unable to read big block depot
    */
    public OleProperty[] getProperties(final OleProperty property) throws IOException {
        return getRootEntry().getProperties(property);
    }

    /**
     * Returns a property by name or null if not found.
     *
     * @param name the name of the property to find.
     * @return the requested property or null.
     * @throws IOException if unable to find property.
     */
    public OleProperty getProperty(final String name) throws IOException {
        return getProperty(getRootProperty(), name);
    }

    /**
     * Returns a property child by name or null if not found.
     *
     * @param property the root property to find child for.
     * @param name the name of the property to find.
     * @return the requested property or null.
     * @throws IOException if unable to find property.
     */
    public OleProperty getProperty(final OleProperty property, final String name) throws IOException {
        if (name == null) {
            return null;
        }
        final OleProperty[] properties = this.rootEntry.getProperties(property);
        if (properties != null) {
            for (int i = 0; i < properties.length; i++) {
                if (name.equals(properties[i].getPropertyName())) {
                    return properties[i];
                }
            }
        }
        return null;
    }

    /**
     * Creates an InputStream to access the property set.
     *
     * @param inputProperty the property set to retrieve the stream from.
     * @return the stream of the property data.
     * @throws IOException if unable to read big block depot
     */
    public InputStream getPropertyInputStream(final OleProperty inputProperty) throws IOException {
        if (inputProperty == null) {
            throw new IOException("Property is null");
        }
        if (!inputProperty.isStream()) {
            throw new IOException("Storage has no stream, only entries");
        }

        OleDataEntry dataBlocks = null;
        // Stream size picks the storage: at or above the header minimum uses big blocks, below it
        // uses small blocks in the root's data.
        if (inputProperty.getSize() >= this.header.getMinBigBlockSize()) {
            dataBlocks = new OleDataEntry(this.bigBlockProducer, this.bigBlockDepot, inputProperty.getStartBlock(), this.header.getBigBlockSize());
        }
        else {
            dataBlocks = new OleDataEntry(this.smallBlockProducer, this.smallBlockDepot, inputProperty.getStartBlock(), this.header.getSmallBlockSize());
        }
        return new InputPropertyStream(dataBlocks, inputProperty);
    }

    /**
     * Frees the InputStream used to read the properties.
     *
     * @throws IOException if unable to read big block depot
     */
    public void close() throws IOException {
        this.stream.close();
    }

    /**
     * Returns the first <code>BigBlock</code> of the depot listed in the
     * header.
     *
     * @return the begin block offset.
     */
    public int getBBDStartBlock() {
        // A negative first entry is a chain marker, so block 0 is returned instead.
        int startBlock = getBigBlockCount(0);
        if (startBlock < 0) {
            startBlock = 0;
        }
        return startBlock;
    }

    /**
     * Returns the number of <code>BigBlockDepot</code> blocks in the
     * header.
     *
     * @return the number of blocks.
     */
    protected int getBBDBlockCount() {
        return this.header.getBBDBlockCount();
    }

    private int getEntryCount(final int blockCount) {
        // Each depot block holds blockSize / 4 pointers; at least one block is assumed, and the
        // long product is capped at Integer.MAX_VALUE. For 2 blocks of 512 bytes this gives 256.
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(1, blockCount) * (getBigBlockSize() >> 2));
    }

    private static int[] growTable(final int[] table, final int limit) {
        // Doubles the table, or grows by one when it is empty, but never past limit.
        final int length = (int) Math.min((long) limit, Math.max(table.length * 2L, table.length + 1L));
        final int[] newTable = new int[length];
        System.arraycopy(table, 0, newTable, 0, table.length);
        return newTable;
    }

    /**
     * Returns the number of pointer entries in the
     * <code>BigBlockDepot</code>.
     *
     * @return the number of entries.
     */
    protected int getBBDEntryCount() {
        return getEntryCount(getBBDBlockCount());
    }

    /**
     * Returns the start of the <code>SmallBlock</code> run in the
     * header.
     *
     * @return the begin block offset.
     */
    public int getSBDStartBlock() {
        return this.header.getSBDStartBlock();
    }

    /**
     * Returns the size of the <code>SmallBlock</code> run in the
     * header.
     *
     * @return the number of blocks.
     */
    public int getSBDBlockCount() {
        return this.header.getSBDBlockCount();
    }

    /**
     * Returns the number of pointer entries in the
     * <code>SmallBlockDepot</code>.
     *
     * @return the number of entries.
     */
    protected int getSBDEntryCount() {
        return getEntryCount(getSBDBlockCount());
    }

    /**
     * Reads the next <code>BigBlock</code> from the stream and caches it.
     *
     * @throws IOException if unable to read the block.
     */
    private void readBigBlock() throws IOException {
        final OleBigBlock block = new OleBigBlock(getBigBlockSize());
        block.read(this.stream);
        this.bigBlocks.addElement(block);
    }

    /**
     * Returns the <code>BigBlock</code> at an index, reading from the stream
     * as far as needed.
     *
     * @param index the big block position
     * @return the requested block.
     * @throws IOException if unable to read the block.
     */
    private OleBigBlock getBigBlock(final int index) throws IOException {
        if (index < 0) {
            throw new IOException("Invalid block index " + index);
        }
        // The source stream is read sequentially, so blocks up to the requested index are read and
        // cached in order; a later block forces reading all earlier ones.
        while (index >= this.bigBlocks.size()) {
            readBigBlock();
        }
        return (OleBigBlock) this.bigBlocks.elementAt(index);
    }

    /**
     * Reads the apparent magic number for an OLE file.  This consists of a
     * 64 bit value, that must exactly match the magic number defined in
     * <code>OLE_MAGIC_NUMBER</code>.
     *
     * @param is <code>DataInputStream</code> to read value from.
     * @throws IOException if OLE magic number is not available.
     */
    void readMagic(final DataInput is) throws IOException {
        // readLong is big-endian for DataInput but the stream here is little-endian, so the
        // constant is compared as stored little-endian.
        if (is.readLong() != OLE_MAGIC_NUMBER) {
            throw new IOException("Bad magic number");
        }

    }

    /**
     * Converts the header to a string.
     *
     * @return <code>String</code> representation of the <code>OleHeader</code>.
     */
    @Override
    public String toString() {
        return "[" + getClass().getName() + " :+" + this.header + ", " + this.bigBlockDepot + "]";
    }

    /**
     * Serves big blocks from the cache, reading from the source stream on demand.
     */
    private class BigBlockProducer implements OleBlockProducer {
        @Override
        public int getBigBlockSize() {
            return OleInputStream.this.header.getBigBlockSize();
        }

        @Override
        public LittleEndianInputStream getBigBlockInputStream(final int blockIndex) throws IOException {
           return getBigBlockInputStream(blockIndex, 0, OleInputStream.this.getBigBlock(blockIndex).getSize());
        }

        @Override
        public LittleEndianInputStream getBigBlockInputStream(final int blockIndex, final int pos, final int size) throws IOException {
           return OleInputStream.this.getBigBlock(blockIndex).getInputStream(pos, size);
        }
    }


    /**
     * Treats each small block inside the root's data as a block, so depots and entries can work on
     * small blocks unchanged.
     */
    private class SmallBlockProducer extends OleDataEntry implements OleBlockProducer {
        SmallBlockProducer(final OleBlockProducer producer, final OleBlockSequencer sequencer, final int index, final int size) throws IOException {
            super(producer, sequencer, index, size);
        }

        @Override
        public int getBigBlockSize() {
           return OleInputStream.this.header.getSmallBlockSize();
        }

        @Override
        public LittleEndianInputStream getBigBlockInputStream(final int blockIndex) throws IOException {
           return getDataElementInputStream(blockIndex);
        }

        @Override
        public LittleEndianInputStream getBigBlockInputStream(final int blockIndex, final int pos, final int size) throws IOException {
           // Offset and size are ignored; the whole small block is always returned.
           return getDataElementInputStream(blockIndex);
        }
    }

    /**
     * Allows read operations to a property entry stream.
     *
     */
    private class InputPropertyStream extends InputStream {
        private OleDataEntry entry = null;
        private OleProperty property = null;
        private int blockIndex = 0;
        private InputStream currentStream = null;

        /**
         * Creates the InputStream on a specific DataEntry with a Property references.
         *
         * @param aentry the entry providing the streams.
         * @param aproperty the parent entry and current entry context.
         */
        InputPropertyStream(final OleDataEntry aentry, final OleProperty aproperty) {
            this.entry = aentry;
            this.property = aproperty;
            blockIndex = 0;
            try {
                // Opens the first data block at once, so currentStream is null only for an empty
                // chain.
                nextStream();

            }
            catch (IOException e) {
                throw new IllegalArgumentException("Invalid property stream");
            }
        }


        /**
         * Returns the number of bytes still available to read. This is defined as the size remaining in the property,
         * computed from the current data block.
         *
         */
        @Override
        public int available() {
            if (currentStream == null) {
                return 0;
            }
            int result = 0;
            try {
                // Size minus bytes already handed out: blockIndex blocks have been opened and the
                // current one still has currentStream.available() bytes.
                result = property.getSize() + currentStream.available() - blockIndex * entry.getDataBlockSize();
            }
            catch (IOException e) {
                throw new IllegalArgumentException("Invalid property stream");
            }
            return result;
        }

        private void getAvailableStream() throws IOException {
            // Skips exhausted blocks; ends with currentStream null once the chain has no more
            // blocks.
            while (currentStream != null && currentStream.available() < 1) {
                nextStream();
            }
        }

        /**
         * Returns next property data byte.
         */
        @Override
        public int read() throws IOException {
            if (currentStream == null) {
                return -1;
            }
            getAvailableStream();
            if (currentStream == null || available() <= 0) {
                return -1;
            }
            return currentStream.read();
        }

        /**
         * Reads property data into a buffer.
         */
        @Override
        public int read(final byte[] buffer, final int position, final int length) throws IOException {
            // A negative position or length is reported as end of data rather than as an
            // exception.
            if (currentStream == null || position < 0 || length < 0) {
                return -1;
            }

            int bytes;
            int total = 0;
            // Reads across block boundaries until length is satisfied or the property's data runs out.
            while (total < length) {
                getAvailableStream();
                if (currentStream == null) {
                    break;

                }
                if (available() <= 0) {
                    return (total == 0 ? -1 : total);
                }
                //--- identify available stream
                bytes = currentStream.read(buffer, position + total, Math.min(length - total, available()));
                if (bytes < 0) {
                    //--- EOF can not be located here... we should be at the last stream
                    return (total == 0 ? -1 : total);
                }
                total += bytes;
            }
            return total;
        }

        private void nextStream() throws IOException {
            // Stops at the chain length, so reading never passes the last block listed for the
            // entry.
            if (blockIndex < entry.getBigBlockListCount()) {
                currentStream = entry.getDataElementInputStream(blockIndex);
                blockIndex++;
            }
            else {
                currentStream = null;
            }
        }
    }

}
