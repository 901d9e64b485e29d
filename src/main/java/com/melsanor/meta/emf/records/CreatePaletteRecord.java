/*
 * Reads a palette record: an object index, one discarded short, a signed short entry count and
 * that many int entries, in this order. The entries fill the Palette this record owns, which
 * getPalette returns by reference.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.Palette;

import java.io.DataInput;
import java.io.IOException;

//------------------------
// CreatePalette
//------------------------
public class CreatePaletteRecord extends NoBoundsRecord {

    private int index;
    private Palette palette = new Palette();

    public final int getIndex() {
        return index;
    }

    public final Palette getPalette() {
        return palette;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        index = dataInput.readInt();
        // Read only to advance the stream; its value is discarded.
        dataInput.readShort();
        short numEntries =  dataInput.readShort();

        // A count of zero or below leaves the palette as constructed and reads no entries.
        if (numEntries > 0) {
            // Storage is allocated before any setEntry call, and setCount is applied only after
            // all entries are filled.
            palette.allocate(numEntries);
            for(int i = 0; i < numEntries; ++i) {
                palette.setEntry(i, dataInput.readInt());
            }
            palette.setCount(numEntries);
        }
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF CreatePalette: " + palette;
    }
}
