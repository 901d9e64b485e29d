/*
 * Reads a brush built from a device-independent bitmap. It takes an index, a usage flag and a
 * header offset, skips to the bitmap, and decodes it into a DibImage that becomes the brush's
 * pattern. The parsing lives in readBrush so that CreateMonoBrushRecord can reuse it with a
 * different pattern code. Any exception during DIB decoding is caught and replaced with a default
 * Brush plus an error message, so a damaged bitmap does not stop the rest of the file from being
 * read.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.Brush;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

//---------------------------------------
// createDibPatternBrushPt
//---------------------------------------
public class CreateDibPatternBrushPtRecord extends NoBoundsRecord {

    /**
     * Bytes assumed to precede the point the stream reaches after the six ints below, so that the
     * header offset minus this value gives the gap still to skip.
     */
    private static final int bitmapHeaderSize = 32;

    private int index;
    private int usage = 0;    // flag identifies whether a palette is used
    private Brush brush = new Brush();

    public final int getIndex() {
        return index;
    }

    public final Brush getBrush() {
        return brush;
    }

    /**
     * Fills index, usage and brush; the caller supplies the pattern code handed to the Brush
     * constructor.
     */
    protected void readBrush(DataInput dataInput, RecordState recordState, int pattern) throws IOException {
        // also used by CreateMonoBrushRecord
        index = dataInput.readInt();
        usage = dataInput.readInt();
        // Offset of the bitmap header, measured as described for bitmapHeaderSize.
        int hdrOffset = dataInput.readInt();
        // The remaining three ints are read only to advance the stream and are discarded.
        dataInput.readInt();
        dataInput.readInt();
        dataInput.readInt();
        // E.g. hdrOffset 40 gives skip 8, so 8 bytes are skipped; hdrOffset 32 skips nothing.
        int skip = hdrOffset - bitmapHeaderSize;
        if (skip > 0) {
            dataInput.skipBytes(skip);
        } else if (skip < 0) {
            // A negative gap cannot be rewound on a DataInput, so reading continues from the
            // current position after a debug warning.
            Messages.debugMsg("Warning:  " + getClass().getName() + " has bad bitmap header offset=" + hdrOffset);
        }

        DibImage dib = new DibImage();
        try {
            // Usage 2 selects readOpaque; every other value uses the regular read.
            if (usage == 2) {
                dib.readOpaque(dataInput,false);
            }
            else {
                dib.read(dataInput,false);
            }
            // Replaces the Brush created at construction, so getBrush returns a different object
            // after read().
            brush = new Brush(pattern, dib);
        }
        catch (Exception ex) {
           // Brush record is corrupted / missing information.
           // some objects will not be seen as a result, still can try to
           // display the objects
            brush = new Brush();
            // Reached for any exception from the DIB parse, so read() does not propagate it; the
            // default Brush replaces any earlier one.
            Messages.error("Emf issue: brush record corrupted, replaced it with a white brush - some elements may not be seen");
        }
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        // Passes pattern code 6; CreateMonoBrushRecord passes 9 and is otherwise parsed
        // identically.
        readBrush(dataInput, recordState, 6);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF CreateDibPatternBrushPt: usage=" + usage + " " + brush;
    }
}
