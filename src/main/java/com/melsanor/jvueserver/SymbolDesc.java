/*
 * Parses one symbol's fixed-layout little-endian info record into four trimmed text fields, a
 * metafile flag and a modification time, and packs them into a MarkupSymbol property tree. Callers
 * run read first; until then the getters return the defaults, such as "No name" for the symbol
 * name.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.Property;
import com.melsanor.io.LittleEndianInputStream;
import com.melsanor.io.StringDecoder;

import java.io.IOException;
import java.io.InputStream;

class SymbolDesc {
    /**
     * Width in bytes of each text slot; a full record is three 260-byte slots, a 4-byte flag, an
     * optional 4-byte time, then one more 260-byte slot.
     */
    private static final int fieldSize = 260;

    private final String[] fields = { "", "No name", "", "" }; // FilePath, Name, Description, GroupName
    private boolean metafile = false;
    private long lastModified = 0;

    public String getFilepath() {
        return fields[0];
    }

    public String getSymbolName() {
        return fields[1];
    }

    public String getDescription() {
        return fields[2];
    }

    public String getGroup() {
        return fields[3];
    }

    public boolean isMetafile() {
        return metafile;
    }

    public long getLastModified() {
        return lastModified;
    }
    
    private static final String[] propertyNames = {
        "FilePath",
        "Name",
        "Description",
        "GroupName"
    };
    
    /**
     * Slots 0 to 3 mirror fields by index through propertyNames, while slots 4 and 5 carry the
     * flag and the millisecond time as decimal strings, for example "true" and "1000000".
     */
    public Property getProperty() {
        Property[] properties = new Property[6];
        for (int i = 0; i < fields.length; i++) {
            properties[i] = new Property(propertyNames[i], fields[i]);
        }
        
        properties[4] = new Property("SymbolMetafile", "" + isMetafile());
        String date = "" + lastModified;
        properties[5] = new Property("CSI_DocDateLastModified", date);

        return new Property("MarkupSymbol", properties);
    }
    
    public void read(InputStream in) throws IOException {
        read(new LittleEndianInputStream(in));
    }

    public void read(LittleEndianInputStream in) throws IOException {
        int size = fieldSize;
        byte[] b = new byte[size];
        // The flag and optional time sit between Description and GroupName, so they are consumed
        // just before the fourth text slot.
        for (int i = 0; i < fields.length; i ++) {
            if (i == 3) {
                metafile = in.readInt() != 0;
                if (in.available() > 0) {
                    // Seconds are widened to long before the multiply, so 1000 s becomes 1,000,000
                    // ms without int overflow.
                    lastModified = in.readInt();
                    lastModified *= 1000; // convert to milliseconds
                }
            }

            int read = in.read(b, 0, size);
            // A short read fails for the first three slots; for GroupName it only yields an empty
            // string.
            if (read != size) {
                // the last field may be missing; treat it as empty
                if (i == 3) {
                    read = 0;
                }
                else {
                    throw new IOException("Expected " + size + " bytes, got "
                            + read + ".");
                }
            }
            fields[i] = StringDecoder.decode(b, 0, read, true).trim();
        }
    }
}
