/*
 * Reads the optional header that may come before a metafile and keeps its bounding box. readFrom
 * starts at the handle, so the key is never read and stays PLACEABLE_KEY. The method checks the
 * handle, the reserved word and an XOR checksum, and throws IOException on the first mismatch.
 */
package com.melsanor.meta.wmf;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

// This class contains the definition of the optional extra header 
// that might be at the beginning of a metafile

public class WmfPlaceableHeader {

    // Constants

    public static final int PLACEABLE_KEY = 0x9ac6cdd7;

    // Attributes

    private int key = PLACEABLE_KEY;
    private short handle = 0;
    private Rectangle bounds = null;
    private short units = 1;
    private int reserved = 0;
    private short checksum = 0;

    // Load header from stream

    public void readFrom (DataInput input) 
	throws IOException {
	handle = input.readShort ();
	if (handle != 0)
	    throw new IOException ("Corrupted header, handle should be 0, " +
				   "got" + handle + " instead");
	
	short x0 = input.readShort ();
	short y0 = input.readShort ();
	short x1 = input.readShort ();
	short y1 = input.readShort ();

	// Corners may come in either order. For example, x0=100 and x1=20 give left 20 and width 80,
	// so the rectangle always has a non-negative size.
	int left   = Math.min (x0, x1);
	int top    = Math.min (y0, y1);
	int width  = Math.abs (x0 - x1);
	int height = Math.abs (y0 - y1);

	bounds = new Rectangle (left, top, width, height);

	units = input.readShort ();
	reserved = input.readInt ();
	if (reserved != 0)
	    throw new IOException ("Corrupted header, reserverd should be 0, " +
				   "got" + reserved + " instead");
	checksum = input.readShort ();

	// XORs the two 16-bit halves of the key with the four corner values and units. The result must
	// equal the stored checksum, so changing any of these fields means recomputing the checksum.
	int sum = (key & 0xFFFF) ^ ((key >> 16) & 0xFFFF) 
	    ^ x0 ^ y0 ^ x1 ^ y1 ^ units;
	if (checksum != sum)
	    throw new IOException ("Corrupted header, checksum does not match");
    }

    /**
     * null until readFrom has built it.
     */
    public Rectangle getBounds () {
	return bounds;
    }

    @Override
    public String toString () {
	StringBuffer buffer = new StringBuffer ();
	buffer.append ("key      = " + Integer.toHexString (key) + "\n");
	buffer.append ("handle   = " + handle + "\n");
	buffer.append ("bbox     = " + bounds + "\n");
	buffer.append ("units    = " + units + "\n");
	buffer.append ("reserved = " + Integer.toHexString (reserved) + "\n");
	buffer.append ("checksum = " + Integer.toHexString (checksum) + "\n");
	return buffer.toString ();
    }
}
