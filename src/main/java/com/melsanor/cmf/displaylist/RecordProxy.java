package com.melsanor.cmf.displaylist;

import com.melsanor.io.Persistable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *
 * RecordProxy is not a full drawing record.  Instead, it contains the count,
 * type, offset, length and flags of where the underlying drawing markup is
 * located.
 *
 */
class RecordProxy implements Persistable {
    // Count and type are combined
    private int countAndType;
    private int offset;
    private int length;
    private int flags;

    /**
     * Set the field values explicitly.
     *
     * @param c Count in the upper 16 bits, type in the lower 16 bits.
     * @param o Offset, in bytes, into the file of the markup.
     * @param l Length, in bytes, of the markup in the file.
     * @param f Flags of the markup.
     */
    final void setFields(int c, int o, int l, int f) {
        countAndType = c;
    	offset = o;
        length = l;
        flags = f;
    }

    /**
     * Calculate the size of a record in bytes.
     *
     * @return The size of a reocrd, in bytes.
     */
    static final int getRecordSize() {
    	// Four 4-byte ints, matching writeTo.
    	return 4 + 4 + 4 + 4;
    }

    /**
     * Get the number of actual records here.
     *
     * @return Return the count of actual records here.
     */
    final int getCount() {
        // Arithmetic shift, so a count with the top bit set comes back negative.
        return countAndType >> 16;
    }

    /**
     * Return the record type.
     **/
    final int getType() {
        // Unsigned low 16 bits, in the range 0 to 65535.
        return countAndType & 65535;
    }

    final int getOffset() {
        return offset;
    }

    final int getLength() {
        return length;
    }

    final int getFlags() {
        return flags;
    }

    /**
     * @see com.melsanor.io.Persistable#writeTo(DataOutput)
     */
    @Override
    public final void writeTo(DataOutput out) throws IOException {
        // Field order here must match readFrom and getRecordSize.
        out.writeInt(countAndType);
        out.writeInt(offset);
        out.writeInt(length);
        out.writeInt(flags);
    }

    /**
     * @see com.melsanor.io.Persistable#readFrom(DataInput)
     */
    @Override
    public final void readFrom(DataInput in) throws IOException {
        countAndType = in.readInt();
        offset = in.readInt();
        length = in.readInt();
        flags = in.readInt();
    }

    @Override
    public final String toString() {
        return "RecordProxy: " + getCount() + ", " + getType() + ", " +
            getOffset() + ", " + getLength() + ", " + getFlags();
    }
}
