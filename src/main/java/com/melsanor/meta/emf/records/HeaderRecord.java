/*
 * Parses the header record of an EMF stream. read fills the bounds and frame rectangles, the
 * signature, version, counts, offsets and the device and millimeter sizes in one fixed order, then
 * skips whatever the record holds past those fields. The getters hand back the parsed values,
 * boundsInto reports the header bounds, and toString lists every field on its own line.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

public class HeaderRecord extends EmfRecord {

    private PAN_Rectangle bounds;

    private PAN_Rectangle frame;

    private int signature;

    private int version;

    private int bytes;

    private int records;

    private short handles;

    private short reserved;

    private int nDescription;

    private int offDescription;

    private int nPalEntries;

    private Dimension device;

    private Dimension millimeters;


    /**
     * Allocates the four holder objects up front because read fills them in place rather than
     * replacing them, so the getters only carry parsed values after read has run.
     */
    public HeaderRecord() {
        bounds = new PAN_Rectangle();
        frame = new PAN_Rectangle();
        device = new Dimension();
        millimeters = new Dimension();
    }


    /**
     * Returns the live rectangle held by this record, so a caller that changes it also changes
     * what boundsInto reports.
     */
    public PAN_Rectangle getBounds() {
        return bounds;
    }


    public PAN_Rectangle getFrame() {
        return frame;
    }


    public int getSignature() {
        return signature;
    }


    public int getVersion() {
        return version;
    }


    public int getBytes() {
        return bytes;
    }


    public int getRecords() {
        return records;
    }


    public short getHandles() {
        return handles;
    }


    public short getReserved() {
        return reserved;
    }


    public int getNDescription() {
        return nDescription;
    }


    public int getOffDescription() {
        return offDescription;
    }


    public int getNPalEntries() {
        return nPalEntries;
    }


    public Dimension getDevice() {
        return device;
    }


    public Dimension getMillimeters() {
        return millimeters;
    }


    @Override
    public void read(DataInput stream, RecordState recordState) throws IOException {
        // These reads follow the field order of the stream; moving or dropping one shifts every
        // later value and misreads the rest of the header.
        readRectangle(stream, bounds);
        readRectangle(stream, frame);
        signature = stream.readInt();
        version = stream.readInt();
        bytes = stream.readInt();
        records = stream.readInt();
        handles = stream.readShort();
        reserved = stream.readShort();
        nDescription = stream.readInt();
        offDescription = stream.readInt();
        nPalEntries = stream.readInt();
        // Device and millimeter sizes are filled into the existing Dimension objects rather than
        // new ones.
        readSize(stream, device);
        readSize(stream, millimeters);
        // skip whatever follows the fixed 88-byte header
        int nRead = recordState.getSize() - 88;
        // For a record size of 100, 12 bytes are skipped; a size of 88 or less skips nothing.
        if (nRead > 0) {
            stream.skipBytes(nRead);
        }
    }


    @Override
    public void accept(RecordVisitor recordVisitor) throws InterruptedException {
        recordVisitor.visit(this);
    }


    @Override
    public PAN_Rectangle boundsInto(PAN_Rectangle rectangle) {
        // Copies the header bounds into the caller's rectangle and returns that same rectangle,
        // letting one rectangle be reused across records.
        rectangle.setRectangle(bounds);
        return rectangle;
    }


    @Override
    public String toString() {
        // Each field goes on its own line, and the last entry has no trailing newline.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("EMF Metafile Header:\n");
        stringBuffer.append("  bounds: ").append(bounds).append("\n");
        stringBuffer.append("  frame: ").append(frame).append("\n");
        stringBuffer.append("  signature: ").append(signature).append("\n");
        stringBuffer.append("  version: ").append(version).append("\n");
        stringBuffer.append("  bytes: ").append(bytes).append("\n");
        stringBuffer.append("  records: ").append(records).append("\n");
        stringBuffer.append("  handles: ").append(handles).append("\n");
        stringBuffer.append("  reserved: ").append(reserved).append("\n");
        stringBuffer.append("  nDescription: ").append(nDescription).append("\n");
        stringBuffer.append("  offDescription: ").append(offDescription).append("\n");
        stringBuffer.append("  nPalEntries: ").append(nPalEntries).append("\n");
        stringBuffer.append("  device: ").append(device).append("\n");
        stringBuffer.append("  millimeters: ").append(millimeters);
        return stringBuffer.toString();
    }
}
