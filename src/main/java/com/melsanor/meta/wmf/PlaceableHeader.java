package com.melsanor.meta.wmf;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * Utility class to parse a Placeable header.
 */
public class PlaceableHeader {

    /** Constant used to test if a metafile object is a placeable metafile. */
    public static final int KEY_MAGIC = 0x9ac6cdd7;

    private int key = KEY_MAGIC;
    private short handle = 0;
    private Rectangle boundingBox = null;
    private short units = 1;
    private int reserved = 0;
    private short checksum = 0;

    /**
     * Reads the header.
     *
     * @param dis the data stream to read
     *
     * @throws IOException if the data is corrupted
     */
    public void read(DataInput dis) throws IOException {
        handle = dis.readShort();
        if (handle != 0) {
            throw new IOException("Corrupted header, handle should be 0, got" + handle + " instead");
        }
        short left   = dis.readShort();
        short top    = dis.readShort();
        short right  = dis.readShort();
        short bottom = dis.readShort();
        // Corners may come in any order; min and abs make a rectangle with non-negative size.
        boundingBox = new Rectangle(Math.min(left, right), Math.min(top, bottom),
                                    Math.abs(left - right), Math.abs(top - bottom));

        units    = dis.readShort();
        reserved = dis.readInt();
        if (reserved != 0) {
            throw new IOException("Corrupted header, reserverd should be 0, got" + reserved + " instead");
        }

        checksum = dis.readShort();

        // compute the checksum
        int xor = ((key & 0xFFFF) ^ ((key >> 16) & 0xFFFF)
                ^ left ^ top ^ right ^ bottom ^ units);

        if ((checksum & 0xFFFF) != (xor & 0xFFFF)) {
            throw new IOException("Corrupted header, checksum does not match");
        }
    }

    /**
     * Gets the bounding box.
     *
     * @return the logical bounding box
     */
    public Rectangle getBoundingBox() {
        return boundingBox;
    }

    /**
     * Returns a string describing the fields in the header.
     *
     * @return a string with the header values
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("key      = " + Integer.toHexString(key)        + "\n");
        buf.append("handle   = " + handle                          + "\n");
        buf.append("bbox     = " + boundingBox                     + "\n");
        buf.append("units    = " + units                           + "\n");
        buf.append("reserved = " + Integer.toHexString(reserved)   + "\n");
        buf.append("checksum = " + Integer.toHexString(checksum)   + "\n");

        return buf.toString();
    }
}
