/*
 * Holds a symbol library's six header strings, read from a fixed-size little-endian record, and
 * lazily indexes the symbols stored as OLE storages in the library file. Each storage that has a
 * SymbolInfo stream is parsed into a SymbolDesc and kept, together with its storage entry, in a
 * table keyed by symbol name. The first call to getSymbols, getProperties or getProperty builds
 * that table from the given stream, and read clears it so the next such call rebuilds it. Results
 * come back either as Property trees or as raw OLE entries.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.Property;
import com.melsanor.io.LittleEndianInputStream;
import com.melsanor.io.StringDecoder;
import com.melsanor.jvueserver.ole.OleInputStream;
import com.melsanor.jvueserver.ole.OleProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

class SymbolLibraryDesc {
    private static final int fieldSize = 260;
    private static final int commentsSize = 1024;
    /**
     * The shared scratch array must hold at least commentsSize bytes, since the Comments slot is
     * read into it whole.
     */
    private static final int bufferSize = SymbolManager.bufferSize;

    public static final String SymbolInfo = "SymbolInfo";
    public static final String SymbolIcon = "BitmapBits";
    public static final String SymbolMetafile = "MetafileBits";
    public static final String SymbolFile = "FileCopy";

    private final String[] strings = {"No name", "", "", "", "", ""}; // LibraryName, Description, Authors, Keywords, Comments, ShortName
    private Hashtable symbolEntries = null;

    public void setLibName(String name) {
        strings[0] = name;
    }

    /**
     * Returns the live array, so a caller's edits change what the getters and getProperty report.
     */
    public String[] getStrings() {
        return strings;
    }

    public String getLibName() {
        return strings[0];
    }

    public String getDescription() {
        return strings[1];
    }

    public String getAuthors() {
        return strings[2];
    }

    public String getKeywords() {
        return strings[3];
    }

    public String getComments() {
        return strings[4];
    }

    public String getShortName() {
        return strings[5];
    }
    
    private static final String[] propertyNames = {
        "Name",
        "Description",
        "CSI_DocAuthor",
        "Keywords",
        "Comments",
        "ShortName"
    };

    public Property getProperty() {
        Property[] properties = new Property[6];
        for (int i = 0; i < strings.length; i++) {
            properties[i] = new Property(propertyNames[i], strings[i]);
        }
        return new Property("SymbolLibrary", properties);
    }
    
    /**
     * Array order follows Hashtable enumeration, not the order of storages in the file.
     */
    public Property[] getSymbols(OleInputStream in) throws IOException {
        if (symbolEntries == null) {
            readSymbols(in);
        }

        if (symbolEntries == null) {
            return null;
        }

        Property[] properties = new Property[symbolEntries.size()];
        Enumeration enumeration = symbolEntries.elements();
        for (int i = 0; i < properties.length; i++) {
            properties[i] = ((SymbolEntry) enumeration.nextElement()).getDescription().getProperty();
        }
        return properties;
    }
    
    public OleProperty[] getProperties(OleInputStream in) throws IOException {
        if (symbolEntries == null) {
            readSymbols(in);
        }

        OleProperty[] properties = new OleProperty[symbolEntries.size()];
        Enumeration enumeration = symbolEntries.elements();
        for (int i = 0; i < properties.length; i++) {
            properties[i] = ((SymbolEntry) enumeration.nextElement()).getProperty();
        }
        return properties;
    }

    public OleProperty getProperty(OleInputStream in, String name) throws IOException {
        if (symbolEntries == null) {
            readSymbols(in);
        }

        // Lookup uses the symbol name as decoded from SymbolInfo; the result is null when no
        // storage carried that name.
        SymbolEntry entry = (SymbolEntry) symbolEntries.get(name);
        if (entry != null) {
            return entry.getProperty();
        }
        return null;
    }

    private void readSymbols(OleInputStream in) throws IOException {
        // Symbol names act as keys, so two storages with the same name leave only the one read
        // later.
        symbolEntries = new Hashtable();
        OleProperty[] dirs = in.getProperties();
        for (int i = 0; i < dirs.length; i++) {
            // Plain streams are skipped, because only storages are searched for a SymbolInfo
            // stream.
            if (!dirs[i].isStorage()) {
                continue;
            }
            SymbolDesc symbolDesc = new SymbolDesc();

            // Storages without a SymbolInfo stream are left out of the table entirely.
            OleProperty infoProperty = in.getProperty(dirs[i], SymbolInfo);
            if (infoProperty == null)
                continue;

            InputStream infoIn = in.getPropertyInputStream(infoProperty);
            symbolDesc.read(infoIn);

            symbolEntries.put(symbolDesc.getSymbolName(),
                    new SymbolEntry(symbolDesc, dirs[i]));
        }
    }

    private class SymbolEntry {
        private SymbolDesc description;
        private OleProperty property;

        public SymbolEntry(SymbolDesc description, OleProperty property) {
            this.description = description;
            this.property = property;
        }

        public OleProperty getProperty() {
            return property;
        }

        public SymbolDesc getDescription() {
            return description;
        }
    }

    public void read(InputStream in) throws IOException {
        read(new LittleEndianInputStream(in));
    }

    public void read(LittleEndianInputStream in) throws IOException {
        // Dropping the cached table makes the next symbol lookup rescan the OLE stream.
        symbolEntries = null;

        byte[] b = new byte[bufferSize];
        // Five 260-byte slots plus the 1024-byte Comments slot make a 2324-byte record; every slot
        // must be read in full or an IOException stops the parse, leaving earlier slots already
        // overwritten.
        for (int i = 0; i < strings.length; i ++) {
            int size = fieldSize;
            if (i == 4)
                size = commentsSize;

            int read = in.read(b, 0, size);
            if (read != size) {
                throw new IOException("Expected " + size + " byes, got "
                        + read + ".");
            }
            strings[i] = StringDecoder.decode(b, 0, read, true).trim();
        }
    }
}
