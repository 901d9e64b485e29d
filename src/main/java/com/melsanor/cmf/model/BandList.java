package com.melsanor.cmf.model;

import com.melsanor.cmf.ArrayCallback;
import com.melsanor.core.BandData;
import com.melsanor.io.StorageCache;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A band list consists of a list of bands. The bands must be
 * read in from the CMF storage sequentially in order to load
 * the list. Once a band is loaded, it may be accessed directly.
 *
 * @see Band
 */
public class BandList {

    /**
     * The band list index.
     */
    private final int listIndex;

    /**
     * Accumulates parsed bands for this list.
     */
    private List bands;

    /**
     * Bit masks tested against the flags byte set by setFlags. Other bits are ignored.
     */
    private static final byte FLAG_FIRST = 0x1;
    private static final byte FLAG_SECOND = 0x2;

    private byte flags;

    /**
     * Used to read/write band data.
     */
    private StorageCache source;

    /**
     * Flags this list as having being loaded.
     */
    private boolean loaded;

    /**
     * Constructs the band list.
     *
     * @param listIndex the list index.
     */
    BandList(int listIndex, StorageCache source) {

        this.listIndex = listIndex;
        this.bands = null;
        this.source = source;
        this.loaded = false;
        this.bands = new ArrayList();
    }

    public int getListIndex() {
        return this.listIndex;
    }

    public int getBandCount() {
        return this.bands.size();
    }

    public Band getBand(int bandIndex) {
        // An index at or past the size gives null. A negative index is passed to the list and
        // throws.
        if (bandIndex < this.bands.size()) {
            return (Band) this.bands.get(bandIndex);
        }
        return null;
    }

    /**
     * Reads a band into this list.
     *
     * @param index the band index.
     * @param in    the CMF input source.
     */
    void readBand(int index, DataInput in,
                  boolean swapped,
                  BandData bandData,
                  ArrayCallback callback) throws IOException {

        // Bands are appended, so the index must equal the current size, and band n can be read
        // only after bands 0 to n-1. For example, after three bands only index 3 is accepted.
        if (index != this.bands.size()) {
            throw new IllegalStateException("Bands must be loaded in sequence. " +
                "Expecting band " + this.bands.size() + ", got: " + index);
        }

        Band b = new Band(this.getListIndex(), index, this.source);
        b.load(in, swapped, bandData, callback);

        this.bands.add(b);
    }

    void setFlags(byte flags) {
        this.flags = flags;
    }

    public boolean hasFirstFlag() {
        return (this.flags & FLAG_FIRST) != 0;
    }

    public boolean hasSecondFlag() {
        return (this.flags & FLAG_SECOND) != 0;
    }

    /**
     * Affirms as to if the bands within this list have been
     * loaded or not.
     *
     * @return true if this list has been marked as loaded.
     */
    public boolean isLoaded() {
        return this.loaded;
    }

    void markLoaded() {
        this.loaded = true;
    }

    @Override
    public String toString() {

        StringBuffer buf = new StringBuffer("BandList : \n");

        int listCount = this.bands.size();
        // Band texts are appended with no separator between them.
        for (int b = 0; b < listCount; b++) {
            Band band = this.getBand(b);
            buf.append("Band " + b + " = " + band.toString());
        }

        return buf.toString();
    }
}
