/*
 * Reads and writes a shape record made of a kind byte, a length-prefixed byte array moved in
 * chunks of at most 500 bytes, and a count-prefixed array of control points. buildShape passes
 * these to PathBuilder to produce a PAN_Shape, so it needs a prior read. readFields keeps the data
 * and points arrays between reads and grows them only when they are too small, so one instance can
 * be reread. writeFields writes the same layout back.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.util.PathBuilder;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Shape;
import com.melsanor.io.DataReader;
import com.melsanor.io.DataWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A <code>ShapeRecord</code> holds the encoded data and control
 * points of a shape, and builds the <code>PAN_Shape</code> from them.
 */
public class ShapeRecord extends ModelRecord {

    private static final int CHUNK_SIZE = 500;

    private int index = -1;
    private byte kind;
    private int dataLength;
    private byte[] data;
    private int pointCount;
    private PAN_CtlPoint[] points;

    ShapeRecord() {
    }

    ShapeRecord(int index) {
        this.index = index;
    }

    @Override
    void readFields(
        DataInput in
    ) throws IOException {

        this.kind = in.readByte();
        this.dataLength = in.readInt();
        if (this.dataLength < 0) {
            throw new IOException("Invalid shape data length: " + this.dataLength);
        }

        // The first allocation is capped at CHUNK_SIZE, so a large declared length allocates
        // memory only as bytes actually arrive.
        if (this.data == null) {
            this.data = new byte[Math.min(this.dataLength, CHUNK_SIZE)];
        }

        int remaining = this.dataLength;
        int cursor = 0;
        int length = -1;

        while (remaining > 0) {
            length = (remaining > CHUNK_SIZE ? CHUNK_SIZE : remaining);
            // Growth doubles the array, capped at dataLength. Example: for 1200 bytes, the array
            // starts at 500, grows to 1000 for the second chunk, and then to min(1200, 2000) =
            // 1200 for the last 200 bytes.
            if (cursor + length > this.data.length) {
                byte[] grown = new byte[(int) Math.min((long) this.dataLength,
                    Math.max(2L * this.data.length, (long) cursor + length))];
                System.arraycopy(this.data, 0, grown, 0, cursor);
                this.data = grown;
            }
            in.readFully(this.data, cursor, length);
            cursor += length;
            remaining -= length;
        }

        this.pointCount = in.readInt();
        if (this.pointCount < 0) {
            throw new IOException("Invalid shape point count: " + this.pointCount);
        }

        // A larger array from an earlier read is kept, and slots past pointCount then keep stale
        // points.
        if (this.points == null || this.points.length < this.pointCount) {
            this.points = new PAN_CtlPoint[this.pointCount];
        }

        DataReader.readPoints(in, this.points, 0, this.pointCount);
    }

    public PAN_Shape buildShape() {

        PAN_Shape shape = null;

        // A zero-length data array yields a null shape without calling PathBuilder.
        if (this.dataLength > 0) {
            shape = PathBuilder.toShape(null, null, this.kind, this.data, this.dataLength, this.points);
        }

        return shape;
    }

    @Override
    public void writeFields(DataOutput out) throws IOException {
        out.writeByte(this.kind);
        out.writeInt(this.dataLength);

        int remaining = this.dataLength;
        int cursor = 0;
        int length = -1;

        // Writes in the same chunk sizes as the read loop, though the bytes on the stream are
        // contiguous either way.
        while (remaining > 0) {
            length = (remaining > CHUNK_SIZE ? CHUNK_SIZE : remaining);
            out.write(this.data, cursor, length);
            cursor += length;
            remaining -= length;
        }

        out.writeInt(this.pointCount);
        DataWriter.writePoints(out, this.points, 0, this.pointCount);
    }

    @Override
    public void read(DataInput in) throws IOException {

        readFields(in);
    }

    /**
     * The index returned when no index is specified.
     *
     * @return the absent index, -1.
     */
    static public int absentIndex() {
        // Matches the initial value of index.
        return -1;
    }
}
