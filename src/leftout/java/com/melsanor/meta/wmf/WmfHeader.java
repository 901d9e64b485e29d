package com.melsanor.meta.wmf;

import java.io.DataInput;
import java.io.IOException;

/**
 * Utility class to parse a WMF file header.
 */
public class WmfHeader {

	private short type;
    private short headerSize;
	private short version;
	private int fileSize;
	private short objectCount;
	private int maxRecordSize;
	private short notUsed;
    private PlaceableHeader placeableHeader = new PlaceableHeader();

    /**
	 * Reads the WMF header from the stream specified.
     *
	 * @param dis the stream to read
	 * @throws IOException if the header cannot be read or is invalid
	 */
	public void read(DataInput dis) throws IOException {

        int longValue = dis.readInt();

        // A placeable metafile starts with the magic key and its own header before the standard
        // header.
        if (longValue == PlaceableHeader.KEY_MAGIC) {
            // placeable metafile, read the placeable header first
            placeableHeader.read(dis);
            type = dis.readShort();
            headerSize = dis.readShort();
        } else {
            // Without a placeable header, the first int already holds the type in its low half and
            // the header size in its high half.
            type = (short)  (longValue & 0x0000FFFF);
            headerSize = (short) (longValue >>> 16);
        }

        version = dis.readShort();
        fileSize = dis.readInt();
        objectCount = dis.readShort();
        maxRecordSize = dis.readInt();
        notUsed = dis.readShort();

		// Validation happens only after the full header is read, so the stream is already advanced
		// on failure.
		if (type != 1 || headerSize != 9) {
			throw new IOException("INVALID_METAFILE: WMF Invalid header");
		}
	}

	/**
	 * Returns the number of objects.
	 *
	 * @return number of objects in this metafile
	 */
	public int getObjectCount() {
		return objectCount;
	}

	/**
	 * Returns a string describing the fields in the header.
	 *
	 * @return a string with the values of the header
	 */
	@Override
	public String toString() {
        StringBuffer buf = new StringBuffer();
		buf.append("type            =" + type + "\n");
		buf.append("header size     =" + headerSize + "\n");
		buf.append("version         =0x" + Integer.toHexString(version) + "\n");
		buf.append("file size       =" + fileSize + "\n");
		buf.append("objects         =" + objectCount + "\n");
		buf.append("max record size =" + maxRecordSize + "\n");
		buf.append("not used        =0x" + Integer.toHexString(notUsed) + "\n");
		return buf.toString();
	}
}
