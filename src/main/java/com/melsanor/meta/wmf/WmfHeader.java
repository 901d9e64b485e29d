package com.melsanor.meta.wmf;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * This class contains the content of the fixed size Aldus WMF file header. This
 * header precedes the record data of the Aldus WMF file.
 * <p>
 * Placeable metafile header fields Offset Bytes Type Description Description
 * 0000h 4 DWORD Magic number (identification) 0000h 2 WORD Metafile HWND
 * placeable handle 2 WORD Bounding rectangle upper-left X coordinate 4 WORD
 * Bounding rectangle upper-left Y coordinate 6 WORD Bounding rectangle
 * lower-right X coordinate 8 WORD Bounding rectangle lower-right Y coordinate A
 * WORD Units per inch 000Ch 4 DWORD Reserved C 4 DWORD Checksum 16 bytes total
 *
 * <p>
 *
 * Standard WMF header Offset Bytes Type Description 0 2 WORD Metafile type 2 2
 * WORD Header size in WORDs 4 2 WORD Metafile version 6 4 DWORD Size of file in
 * words A 2 WORD Number of objects E 4 DWORD Size of largest record in WORDs 12
 * 2 WORD Not Used 18 bytes total
 */
public class WmfHeader {

    private short fileType;

    private short headerSize;

    private short version;

    private int fileSize;

    private short objectCount;

    private int maxRecordSize;

    private short reserved;

    private PlaceableHeader aldusHeader = new PlaceableHeader();

    private boolean placeable = false;

    /**
     * read the WMF header from the input stream and populate this object.
     * 
     * @param stream
     *            the input to read from
     * @throws IOException
     *             if an error occurs
     */
    public void readHeader(DataInput stream) throws IOException {
        // The first 4 bytes are either the placeable magic number or, in a plain file, the type
        // and header-size words; the read order treats the first word as the low half.
        int magic = stream.readInt();
        // Aldus placeable metafile magic number
        placeable = (magic == 0x9AC6CDD7);
        if (placeable) {
            aldusHeader.read(stream);
            fileType = stream.readShort();
            headerSize = stream.readShort();
        } else {
            // if not aldus header, its the standard header 18 byte WMF header
            fileType = (short) (magic & 0xffff);
            // >>> keeps the sign bit of magic out of the result; the cast to short keeps only the
            // upper word.
            headerSize = (short) (magic >>> 16);
        }

        version = stream.readShort();
        fileSize = stream.readInt();
        objectCount = stream.readShort();
        maxRecordSize = stream.readInt();
        reserved = stream.readShort();

        // quick check if header is invalid
        if (fileType != 1 || headerSize != 9) {
            throw new IOException("INVALID_METAFILE: WMF Invalid header");
        }
    }

    /**
     * Returns the bounding box of a placeable metafile in logical units, or null for a plain one.
     */
    public Rectangle getBoundingBox() {
        return placeable ? aldusHeader.getBoundingBox() : null;
    }

    public int getObjectCount() {
        return objectCount;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("type            =" + fileType + "\n");
        buffer.append("header size     =" + headerSize + "\n");
        buffer.append("version         =0x"
                + Integer.toHexString(version) + "\n");
        buffer.append("file size       =" + fileSize + "\n");
        buffer.append("objects         =" + objectCount + "\n");
        buffer.append("max record size =" + maxRecordSize + "\n");
        buffer.append("not used        =0x"
                + Integer.toHexString(reserved) + "\n");
        return buffer.toString();
    }
}
