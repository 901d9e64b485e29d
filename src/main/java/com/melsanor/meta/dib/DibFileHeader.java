/*
 * Reads and writes the header of a DIB file through DataInput and DataOutput: a short magic
 * checked against MAGIC, then file size, a reserved word and the data offset as ints.
 */
package com.melsanor.meta.dib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

// ; This is a dib file header

public class DibFileHeader  {

    // Attributes

    public int magic = 0;
    public int fileSize = 0;
    public int reserved = 0;
    public int dataOffset = 0;

    public static final int MAGIC = 0x4D42;
    /**
     * 2 bytes of magic plus three 4-byte ints gives 14.
     */
    public static final int HEADER_SIZE = 14;

    public void readFrom (DataInput input) 
	throws IOException {
	magic   = input.readShort ();
	if (magic != MAGIC)
	    throw new IOException ("Bad header magic number = " + magic);
	
	fileSize = input.readInt ();
	reserved = input.readInt ();
	// A nonzero reserved word is accepted and the read goes on.
	if (reserved != 0) {
	}
	dataOffset = input.readInt ();
    }

    public void writeTo (DataOutput output) 
	throws IOException {
	// Writes the MAGIC constant, not the magic field.
	output.writeShort (MAGIC);
	output.writeInt (fileSize);
	output.writeInt (reserved);
	output.writeInt (dataOffset);
    }
}
