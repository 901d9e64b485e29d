package com.melsanor.cmf.model;

import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.util.BufferChain;
import com.melsanor.core.BandData;
import com.melsanor.io.StorageCache;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * The band storage handles the storage requirements of a band.
 */
class BandStorage {

    /**
     * the chain which describes the headers.
     */
    private BufferChain headers = null;

    /**
     * the chain which describes the records.
     */
    private BufferChain records = null;

    /**
     * the source file to retrieve working space with.
     */
    private StorageCache source = null;

    private int listIndex;
    private int bandIndex;

    /**
     * the base offset defines the amount that this band's records
     * offsets have been shifted by. It is subtracted from a record
     * header's index when seeking within the record data.
     */
    private int baseOffset = 0;

    /**
     * Create a band storage.
     *
     * @param source the source where storage can be retrieved.
     */
    BandStorage(StorageCache source, int listIndex, int bandIndex) {
        this.source = source;
        this.listIndex = listIndex;
        this.bandIndex = bandIndex;
    }

    // ***************************************
    // Accessors
    // ***************************************
    private BufferChain getHeaders() {
        return this.headers;
    }

    private BufferChain getRecords() {
        return this.records;
    }

    /**
     * Get the total number of records this band represent. It is quite
     * possible that this band describes zero records
     *
     * @return the total number of records this band describe.
     */
    int getRecordCount() {
        if (this.headers == null) {
            return 0;
        } else {
            return (this.headers.capacity() / RecordHeader.getHeaderSize());
        }
    }

    /**
     * Define the base offset. The base offset is a value that this
     * band's record offsets are shifted by.
     */
    void setBaseOffset(int b) {
        this.baseOffset = b;
    }

    /**
     * Get the amount that this band's records have been shifted
     * by.
     *
     * @return the amount that this band's records have been shifted
     * by.
     */
    private int getBaseOffset() {
        return this.baseOffset;
    }

    private int getListIndex() {
        return this.listIndex;
    }

    private int getBandIndex() {
        return this.bandIndex;
    }

    private String describe() {
        return "(" + this.getListIndex() + "," + this.getBandIndex() + ")";
    }

    // ***************************************

    /**
     * Read the band storage in from the specified input.
     *
     * @param in  the input where band storage is to be loaded from.
     * @throws IOException if a file access error occurs.
     */
    void read(
        DataInput in,
        boolean swapped,
        int len
    ) throws IOException {

        boolean isCompressed = (in.readByte() != 0);

        // read the headers and records.
        this.headers = readGroup(in, this.source, "Band " + describe() + " Header Data", RecordHeader.getHeaderSize(), isCompressed);
        this.records = readGroup(in, this.source, "Band " + describe() + " Record Data", 1, isCompressed);

        if (swapped) {
            if (this.headers != null) {
                this.headers.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            }
            if (this.records != null) {
                this.records.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            }
        }
    }

    /**
     * Read the band storage in from the specified input.
     *
     * @param in  the input where band storage is to be loaded from.
     * @throws IOException if a file access error occurs.
     */
    void readWithBuffers(
        DataInput in,
        boolean swapped,
        BandData bandData
    ) throws IOException {

        ByteBuffer headersBuff = bandData.getHeadersBuffer();
        ByteBuffer recordsBuff = bandData.getRecordsBuffer();
        boolean isCompressed = (in.readByte() != 0);

        // read/retrieve the header data.
        if (headersBuff != null) {
            this.headers = readGroupFromBuffer(in, headersBuff, this.source, "Band " + describe() + " Header Data");
        } else {
            this.headers = readGroup(in, this.source, "Band " + describe() + " Header Data", RecordHeader.getHeaderSize(), isCompressed);
        }

        // read/retrieve the records data.
        if (recordsBuff != null) {
            this.records = readGroupFromBuffer(in, recordsBuff, this.source, "Band " + describe() + " Record Data");
        } else {
            this.records = readGroup(in, this.source, "Band " + describe() + " Record Data", 1, isCompressed);
        }

        in.readInt();

        if (swapped) {
            if (this.headers != null) {
                this.headers.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            }
            if (this.records != null) {
                this.records.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            }
        }
    }

    /**
     * Read a group of items.
     *
     * @param in           the CMF input source.
     * @param source       the storage source.
     * @param sourcePrefix the source prefix to qualify the chain type name.
     * @param itemCount    the size of one item; the stored count is multiplied by it.
     * @param isCompressed if true then this group requires uncompression
     * @return a buffer chain which describes the residing items, or null if there is no data.
     * @throws IOException if a file access error occurs.
     */
    private BufferChain readGroup(
        DataInput in,
        StorageCache source,
        String sourcePrefix,
        int itemCount,
        boolean isCompressed
    ) throws IOException {

        int totalSize = in.readInt();
        if (totalSize < 0 || totalSize > Integer.MAX_VALUE / itemCount) {
            throw new IOException("Invalid size for " + sourcePrefix + ": " + totalSize);
        }
        totalSize *= itemCount;

        int compressedSize = totalSize;
        int uncompressedSize = totalSize;

        if (isCompressed) {
            uncompressedSize = in.readInt();
            compressedSize = in.readInt();
            if (uncompressedSize < 0 || compressedSize < 0) {
                throw new IOException("Invalid size for " + sourcePrefix + ": "
                    + uncompressedSize + "/" + compressedSize);
            }
        }

        // if the size read in is zero, then there is no data.
        if (uncompressedSize == 0) {
            return null;
        }

        byte[] buf = readBytes(in, compressedSize);

        DataInputStream dataInput;
        BufferChain bufferChain = null;

        if (isCompressed) {

            Inflater inflater = new Inflater();
            InflaterInputStream in2 = new InflaterInputStream(new ByteArrayInputStream(buf), inflater, 512);
            dataInput = new DataInputStream(in2);

            try {

                bufferChain = new BufferChain(uncompressedSize, dataInput, source, sourcePrefix);
                in2.close();

            } finally {
                inflater.end();
            }

        } else {

            dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            bufferChain = new BufferChain(uncompressedSize, dataInput, source, sourcePrefix);
        }

        return bufferChain;
    }

    /**
     * Read the given number of bytes, growing the buffer as data arrives.
     */
    private static byte[] readBytes(DataInput in, int size) throws IOException {
        byte[] buf = new byte[Math.min(size, 65536)];
        int cursor = 0;
        while (cursor < size) {
            if (cursor == buf.length) {
                byte[] grown = new byte[(int) Math.min((long) size, 2L * buf.length)];
                System.arraycopy(buf, 0, grown, 0, cursor);
                buf = grown;
            }
            int length = buf.length - cursor;
            in.readFully(buf, cursor, length);
            cursor += length;
        }
        return buf;
    }


    /**
     * Read a group of items whose data is already held in a buffer.
     *
     * @param in           the CMF input source.
     * @param buf          the buffer to read from.
     * @param source       the storage source.
     * @param sourcePrefix the source prefix to qualify the chain type name.
     * @return a buffer chain which describes the residing items.
     * @throws IOException if a file access error occurs.
     */
    private BufferChain readGroupFromBuffer(
        DataInput in,
        ByteBuffer buf,
        StorageCache source,
        String sourcePrefix
    ) throws IOException {

        in.readInt();
        in.readInt();

        BufferChain bufferChain = new BufferChain(buf.capacity(), buf, source, sourcePrefix);

        return bufferChain;
    }

    // **********************************************************
    // record processing.
    // **********************************************************

    /**
     * Read the record header. The band must be loaded in by this point.
     *
     * @param recordIndex the index of the record to read.
     * @return the record header.
     * @throws IOException if a file access error occurs.
     */
    RecordHeader readRecord(int recordIndex, RecordHeader dummy) throws IOException {

        BufferChain bc = getHeaders();
        bc.seek(recordIndex * RecordHeader.getHeaderSize());
        dummy.read(bc);

        return dummy;
    }

    /**
     * Decode the record.
     *
     * @param header        the record header.
     * @param recordFactory a factory which may be used to define the record type.
     * @return the meta record.
     * @throws IOException if a file access error occurs.
     */
    MetaRecord decodeRecord(RecordHeader header, RecordFactory recordFactory) throws IOException {

        BufferChain bc = getRecords();
        bc.seek(header.getIndex() - getBaseOffset());

        MetaRecord record = recordFactory.createRecord(header.getMaskBit());
        record.readData(bc, header);

        return record;
    }
}
