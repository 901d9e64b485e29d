/*
 * Reads and writes a fixed layout of two 32-bit ints followed by one byte, using the same order in
 * readFields and writeFields so that reading back what was written restores the values. read
 * simply delegates to readFields.
 */
package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A <code>HeaderRecord</code> holds two 32-bit values and a
 * kind byte.
 */
public class HeaderRecord extends ModelRecord {

    public static final int KIND_ZERO = 0;

    public static final int KIND_ONE = 1;

    public static final int KIND_TWO = 2;

    public static final int KIND_THREE = 3;

    public static final int KIND_FOUR = 4;

    private int firstValue = -1;
    private int secondValue = -1;
    private byte kind;
    private int ordinal = -1;

    HeaderRecord() {
    }

    HeaderRecord(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Consumes exactly the nine bytes counted by getRecordSize.
     */
    @Override
    void readFields(
        DataInput d
    ) throws IOException {

        this.firstValue = d.readInt();
        this.secondValue = d.readInt();
        this.kind = d.readByte();
    }

    public int getFirstValue() {
        return this.firstValue;
    }

    public int getSecondValue() {
        return this.secondValue;
    }

    /**
     * The stored byte is sign-extended on widening, so a stored 0xFF comes back as -1, not 255.
     */
    public int getKind() {
        return this.kind;
    }

    @Override
    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(this.firstValue);
        out.writeInt(this.secondValue);
        out.writeByte(this.kind);
    }

    @Override
    public void read(DataInput in) throws IOException {

        readFields(in);
    }

    /**
     * Determine the size of the record (in bytes).
     *
     * @return the size of the record (in bytes).
     */
    static public int getRecordSize() {
        // Four bytes for each of the two ints plus one for the kind byte.
        return 9;
    }
}
