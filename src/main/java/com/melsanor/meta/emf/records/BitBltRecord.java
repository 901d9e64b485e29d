/*
 * Parses a BitBlt record in a fixed stream order: destination bounds and rectangle, a
 * raster-operation word, source point, source transform, background color, color-usage flag, then
 * the bitmap header and bits. Each read consumes exactly its field, so reordering the calls in
 * read() misaligns every later field. The transform object is the one RecordState2 hands out, so
 * records built from the same state write into a single Transform2D. After parsing, the inherited
 * applyTransform uses that transform, and toString dumps every field for debugging.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.ColorAttribute;

import java.io.DataInput;
import java.io.IOException;

//-------------------
// BitBlt
//-------------------
public class BitBltRecord extends RenderState {
    // bit block transfer record

    private static int headerSize = 100;

    /**
     * Upper 16 bits of the raster-operation word, which getRecordType returns instead of a
     * record-type code.
     */
    protected int rasterOp = 0;
    /**
     * Set in the constructor to RecordState2's shared transform, not a private copy, so the next
     * record read from the same state overwrites it.
     */
    protected Transform2D xForm = null;
    protected ColorAttribute bkColor = new ColorAttribute();
    protected int usage = 0;

    public BitBltRecord(RecordState2 recordState2) {
        super(recordState2);
        xForm = recordState2.getXForm();
    }

    @Override
    public int getRecordType() {
        return rasterOp;
    }

    public Transform2D getXForm() {
        return this.xForm;
    }

    public ColorAttribute getBkColor() {return this.bkColor;}

    public int getUsage() {
        return this.usage;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        readBounds(dataInput);
        readOriginAndSize(dataInput);
        // The arithmetic shift keeps the high word, e.g. 0x00AB0000 >> 16 = 0xAB; a set top bit
        // would sign-extend into a negative result.
        rasterOp = dataInput.readInt() >> 16;
        readStartPoint(dataInput);
        // Fills the shared transform in place rather than allocating a new one.
        readTransform(dataInput, xForm);
        readColorRef(dataInput, bkColor);
        usage = dataInput.readInt();
        readBitmapHeader(dataInput);
        // The class's header size of 100 is passed so readBitmap can locate the bitmap relative to
        // this record's fixed fields.
        readBitmap(dataInput, headerSize);
        // Runs last, once the transform and bitmap are both loaded.
        applyTransform(xForm);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF BitBlt: " +
                "\n  bounds: " + bounds +
                "\n  xDest,yDest: " + getOrigin() +
                "\n  Dest w,h: " + getWidth() + ", " + getHeight() +
                "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRecordType()) +
                "\n  xSrc,ySrc: " + getStartPoint() +
                "\n  xFormSrc: " + getXForm() +
                "\n  BkColorSrc: " + getBkColor() +
                "\n  UsageSrc: " + dibColorUsageName(getUsage()) + " (" + getUsage() + ")" +
                "\n  bitmap hdr offset: " + getBitmapHeaderOffset() +
                "\n  bitmap hdr size: " + getBitmapHeaderSize() +
                "\n  bitmap bits offset: " + getBitmapBitsOffset() +
                "\n  bitmap bits size: " + getBitmapBitsSize();
    }
}
