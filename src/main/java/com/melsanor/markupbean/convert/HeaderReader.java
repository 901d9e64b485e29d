/*
 * Reads the fixed header of a markup file: a magic number, a version code, five section offsets
 * and, if present, a table of extra section offsets. readHeader must run first, since it sets the
 * version that readPoint, readOptionalShort and readStringList consult to choose between the older
 * and newer layouts. ConvertedSettings uses those helpers on the same stream. The offsets are only
 * stored and handed out; the class itself never seeks to them.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.StringDecoder;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Vector;

// ; This class reads and stores header information for a file
// ; and provides associated accessor methods

public class HeaderReader implements FormatConstants {

    // Attributes
    
    private int magic        = 0;
    private int version      = 0;
    /**
     * The offsets stay -1 until readHeader fills them.
     */
    private int infoOffset   = -1;
    private int settingsOffset = -1;
    private int paletteOffset  = -1;
    private int layerOffset  = -1;
    private int entityOffset = -1;

    // Extra data

    private int extraOffsets[] = null;

    // Constructors

    public HeaderReader () {
    }

    public int getInfoOffset () {
	return infoOffset;
    }

    public int getSettingsOffset () {
	return settingsOffset;
    }
    
    public int getPaletteOffset () {
	return paletteOffset;
    }

    public int getLayerOffset () {
	return layerOffset;
    }

    public int getEntityOffset () {
	return entityOffset;
    }

    /**
     * Returns the internal array itself, so changes made by the caller show here. It is null when
     * no extra signature was found.
     */
    public int[] getExtraOffsets () {
	return extraOffsets;
    }
	
    /**
     * Reads 24 bytes from version 3 on, otherwise 16 bytes with z forced to 0.
     */
    public PAN_CtlPoint readPoint (ConvertedInputStream stream) 
	throws IOException {
	PAN_CtlPoint point = new PAN_CtlPoint ();
	point.x = stream.readDouble ();
	point.y = stream.readDouble ();
	if (version >= 3)
	    point.z  = stream.readDouble ();
        else point.z = 0.0;
	return point;
    }

    /**
     * Below version 3 it reads nothing and returns 0.
     */
    public short readOptionalShort (ConvertedInputStream stream) 
	throws IOException {
	short value = 0;
        if (version >= 3)
	    value = stream.readShort ();
        return value;
    }

    /**
     * From version 3 a short count is read, then for each string a short length and that many
     * bytes. For example, count 2 with lengths 3 and 0 reads 4+3+0 bytes after the count and
     * yields two strings, the second built from an empty buffer.
     */
    public Vector readStringList (ConvertedInputStream stream, int maxRef, boolean nullTerminate) 
	throws IOException {
	// Below version 3 the list always has five strings of maxRef bytes each; a negative count read
	// from the stream skips the loop and gives an empty vector.
	int len = maxRef, count = 5;
	Vector vector = new Vector (count);
        if (version >= 3)
	    count = stream.readShort ();
	for (int i = 0; i < count; i ++) {
	    if (version >= 3)
		len = stream.readShort ();
	    // A negative length is rejected here before the byte array is allocated.
	    if (len < 0)
		throw new IOException ("Markup file header : invalid string length " + len);
	    byte buf [] = new byte [len];
	    stream.readFully (buf);
	    vector.addElement (StringDecoder.decode (buf, nullTerminate));
	}
	return vector;
    }

    public int getVersion () {
	return version;
    }
    
    // Load file infos 
    public void readHeader (ConvertedInputStream stream) 
	throws IOException {
	// Verify magic number
	magic = stream.readInt ();
	if (magic != MAGIC_NUMBER)
	    throw new IOException ("Markup file hreader : wrong magic number");
	
        // Only the three version codes found in VERSION_MAGIC_IDS at indices 3 to 5 are accepted;
        // anything else ends the read with IOException.
        int versionMagic = stream.readInt ();
        if (versionMagic == VERSION_MAGIC_IDS [3])
            version = 3;
	else if (versionMagic == VERSION_MAGIC_IDS [4]) {
	    version = 4;
        } else if (versionMagic == VERSION_MAGIC_IDS [5]) {
	    version = 5;
	} else {
	    throw new IOException ("Markup file header : support for version 15 and higher only");
	}
     
	// Read section offsets
	infoOffset = stream.readInt ();
	settingsOffset = stream.readInt ();
	Messages.debugMsg (40, "current settings offset = " + settingsOffset);
	paletteOffset = stream.readInt ();
	layerOffset = stream.readInt ();
	entityOffset = stream.readInt ();

	// Seven ints (28 bytes) have been read by now. A stream position other than infoOffset means
	// more data comes before the info section, and it is checked for the signature.
	if (infoOffset != stream.getFilePointer ()) {
	    byte buf [] = new byte[8];
	    stream.read (buf);
	    boolean found = true;
	    for (int i = 0; i < 8 && found == true; i ++)
		if (buf[i] != EXTRA_SIGNATURE[i]) {
		    found = false;
		}
	    if (found) {
		// Read extra information
		int count = stream.readInt();
		// Each extra offset takes 4 bytes and must fit before infoOffset: at position 40 with
		// infoOffset 60, at most 5 are allowed. The long arithmetic keeps a huge count from
		// overflowing int before the comparison.
		if (count < 0 || (long) count * 4 > (long) infoOffset - stream.getFilePointer ())
		    throw new IOException ("Markup file header : invalid extra section count " + count);
		extraOffsets = new int[count];
		for (int i = 0; i < count; i ++) {
		    extraOffsets[i] = stream.readInt();
		    Messages.debugMsg (40, "extra section offset #" + i + " " + extraOffsets[i]);
		}
	    }
	}
    }
    
    
    /**
     * Writes at debug level 50; settingsOffset and the extra offsets are not included.
     */
    public void dumpHeader () {
	Messages.debugMsg (50, "magic   =" + Integer.toHexString (magic));
	Messages.debugMsg (50, "version =" + Integer.toHexString (version));
	Messages.debugMsg (50, "Offsets");
	Messages.debugMsg (50, "info    =" + Integer.toHexString (infoOffset));
	Messages.debugMsg (50, "palette =" + Integer.toHexString (paletteOffset));
	Messages.debugMsg (50, "layer   =" + Integer.toHexString (layerOffset));
	Messages.debugMsg (50, "entity  =" + Integer.toHexString (entityOffset));
    }
}
