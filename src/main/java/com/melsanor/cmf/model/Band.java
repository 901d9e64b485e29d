package com.melsanor.cmf.model;

import com.melsanor.cmf.ArrayCallback;
import com.melsanor.cmf.FileIndex;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.BandData;
import com.melsanor.io.DataReader;
import com.melsanor.io.StorageCache;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

/**
 * A band describes a list of 'records'. Each record consists of
 * a record header and the record data that the header points to.
 *
 * @see BandList
 */
public class Band {

    private int listIndex;
    private int bandIndex;
    private FileIndex source;

    /**
     * the storage for the band.
     */
    private BandStorage storage;

    // ***************************************
    // CMF data fields - do not change!
    // ***************************************
    private short[] offsets;
    private boolean flagged;
    private short offset;
    private short limit;
    // ***************************************

    /**
     * the parent io cache.
     */
    private StorageCache io;

    /**
     * Creates a new band.
     *
     * @param listIndex the parent list index.
     * @param bandIndex   the band index relative to the list.
     * @param io        the parent io cache.
     */
    Band(int listIndex, int bandIndex, StorageCache io) {
        this.listIndex = listIndex;
        this.bandIndex = bandIndex;
        this.io = io;
    }

    // ***************************************
    // Accessors
    // ***************************************
    public int getListIndex() {
        return this.listIndex;
    }

    public int getBandIndex() {
        return this.bandIndex;
    }

    public FileIndex getSource() {
        return this.source;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public short getOffset() {
        return this.offset;
    }

    public short getLimit() {
        return this.limit;
    }

    /**
     * Gets total number of meta records found in this band. Every meta
     * record requires a record header.
     */
    public int getRecordCount() {
        // Requires load to have run, since storage stays null until then.
        return this.storage.getRecordCount();
    }
    // ***************************************

    /**
     * Determines if the band storage has been read in yet.
     *
     * @return true if band storage has not been read in, false
     * otherwise.
     * @see #load(java.io.DataInput, boolean, BandData, ArrayCallback)
     */
    boolean isDataMissing() {
        return (storage == null);
    }

    public final RecordHeader readRecord(int index, RecordHeader header) throws IOException {
        return this.storage.readRecord(index, header);
    }

    public final MetaRecord decodeRecord(RecordHeader header, RecordFactory recordFactory) throws IOException {
        return this.storage.decodeRecord(header, recordFactory);
    }

    /**
     * Loads this band into memory from the raw cmf input.
     *
     * @param in       the CMF input.
     * @param callback the decoding callback.
     * @throws IOException if a file access error occurs.
     */
    void load(
        DataInput in,
        boolean swapped,
        BandData bandData,
        ArrayCallback callback
    ) throws IOException {

        // The reads below follow the band layout in the CMF input: offset count, offsets, flag
        // byte, offset, limit, an optional int array, then the band storage. Changing the order
        // shifts every later field.
        short offsetCount = in.readShort();
        // A negative count is rejected. Because the count is a short, a band holds at most 32767
        // offsets.
        if (offsetCount < 0) {
            throw new IOException("Invalid band offset count: " + offsetCount);
        }
        this.offsets = new short[offsetCount];
        for (int o = 0; o < offsetCount; o++) {
            this.offsets[o] = in.readShort();
        }
        this.flagged = (in.readByte() != 0);
        this.offset = in.readShort();
        this.limit = in.readShort();

        // The callback is told about the array only when one is present.
        int[] ints = DataReader.readIntArray(in);
        if (ints != null) {
            callback.onBegin(ints);
        }

        // Storage is created here, so the record accessors and isDataMissing depend on load having
        // run.
        this.storage = new BandStorage(this.io, this.getListIndex(), this.getBandIndex());
        this.storage.readWithBuffers(in, swapped, bandData);
    }

    @Override
    public String toString() {

        StringBuffer buf = new StringBuffer();

        // One header and one factory are reused for every record. An IOException ends the listing
        // at the failing record and returns the text gathered so far.
        RecordHeader header = new RecordHeader();
        RecordFactory recordFactory = new RecordFactory();
        int bandRecordCount = getRecordCount();
        try {
            for (int r = 0; r < bandRecordCount; r++) {

                header = this.readRecord(r, header);

                MetaRecord record = decodeRecord(header, recordFactory);
                buf.append("Record " + r + " = " + record);
            }
        } catch (IOException e) {
            Messages.debugMsg("Failed to read the band record", e);
        }

        return buf.toString();
    }
}
