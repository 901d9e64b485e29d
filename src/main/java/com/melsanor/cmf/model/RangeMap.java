/*
 * Holds a table of int pairs read from a stream, plus an optional default and a trailing int, and
 * maps values through the table by binary search. readFields fills the pairs in place, reusing
 * arrays left from an earlier read, and writeFields emits the same layout back. lookup expects the
 * pairs to be stored in ascending order of their first value. It returns the matching second
 * value, else the default, else the input unchanged.
 */
package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class RangeMap extends ModelRecord {

    private int rangeId = -1;
    /**
     * Each element is an int[2] of {key, mapped value}. Only the first entryCount elements are
     * live, and later ones may be left over from an earlier, longer read.
     */
    private ArrayList entries = new ArrayList(1000);
    /**
     * Stored as a signed byte, so a count above 127 reads back negative, and then both loops run
     * zero times.
     */
    private byte entryCount = 0;
    private boolean hasDefault;
    private int defaultValue = -1;
    private int trailerValue = -1;

    public RangeMap() {
    }

    RangeMap(int rangeId) {
        this.rangeId = rangeId;
    }

    @Override
    void readFields(DataInput in) throws IOException {

        this.entryCount = in.readByte();
        for (int i = 0; i < this.entryCount; i++) {

            int[] entry = null;
            // Reusing the array at this position lets a reread overwrite pairs in place rather
            // than allocate.
            if (i < this.entries.size()) {
                entry = (int[]) this.entries.get(i);
            }

            if (entry == null) {

                entry = new int[2];
                // Here i always equals the list size, so this insert appends.
                this.entries.add(i, entry);
            }

            entry[0] = in.readInt();
            entry[1] = in.readInt();
        }

        this.hasDefault = (in.readByte() != 0);

        // The default int is present in the stream only when the flag byte is nonzero, and
        // writeFields follows the same rule.
        if (this.hasDefault) {
            this.defaultValue = in.readInt();
        }

        this.trailerValue = in.readInt();
    }

    @Override
    public void writeFields(DataOutput out) throws IOException {
        out.writeByte(this.entryCount);
        for (int i = 0; i < this.entryCount; i++) {
            int[] entry = (int[]) this.entries.get(i);
            out.writeInt(entry[0]);
            out.writeInt(entry[1]);
        }

        out.writeByte((byte) (this.hasDefault ? 1 : 0));
        if (this.hasDefault) {
            out.writeInt(this.defaultValue);
        }

        out.writeInt(this.trailerValue);
    }

    @Override
    public void read(DataInput in) throws IOException {
        readFields(in);
    }

    /**
     * The value used when no mapping is present. This value is always -1.
     */
    public static int absentValue() {
        return -1;
    }

    /**
     * Maps a value through the sorted entries.
     *
     * @param value the value to map.
     * @return the mapped value, the default value if none is found and a
     * default is defined, or the given value otherwise.
     */
    public int lookup(int value) {

        // perform a binary search.
        int low = 0;
        // With no entries high is -1, the loop is skipped, and the result falls through to the
        // default or the input.
        int high = this.entryCount - 1;

        while (low <= high) {

            int mid = (low + high) / 2;
            int[] entry = (int[]) this.entries.get(mid);

            // Example: with keys 10, 20 and 30, lookup(20) tries mid 1, finds a difference of 0
            // and returns that pair's second value.
            int compareValue = value - entry[0];
            if (compareValue < 0) {
                high = mid - 1;
            } else if (compareValue > 0) {
                low = mid + 1;
            } else {
                return entry[1];
            }
        }

        if (this.hasDefault) {

            // return the default value.
            return this.defaultValue;
        }

        // Example: with keys 10, 20 and 30 and no default, lookup(25) returns 25.
        return value;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < this.entryCount; i++) {
            int[] entry = (int[]) this.entries.get(i);
            buf.append("entry " + i + ": " + entry[0] + " -> " + entry[1] + "\n");
        }

        return buf.toString();
    }
}
