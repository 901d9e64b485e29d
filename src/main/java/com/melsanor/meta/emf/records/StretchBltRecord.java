/*
 * Parses a StretchBlt record in a fixed order: destination bounds and rectangle, raster-operation
 * word, source point, source transform, background color, bitmap header, source extent, then the
 * bitmap bits. The transform is RecordState2's shared object, so it is overwritten by the next
 * bitmap record built from the same state. If the header reports bitmap data, the extent is
 * replaced after decoding, and the transform is applied last.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.ColorAttribute;

import java.io.DataInput;
import java.io.IOException;

//------------------------
// StretchBlt
//------------------------
public class StretchBltRecord extends SizedRecord {
    // stretch bit block transfer record

    private static int headerSize = 104;

    /**
     * Upper 16 bits of the raster-operation word; getRecordType returns this instead of a
     * record-type code.
     */
    protected int rasterOp = 0;
    /**
     * Set to RecordState2's shared transform in the constructor, not a private copy.
     */
    protected Transform2D xForm = null;
    protected ColorAttribute bkColor = new ColorAttribute();

    public StretchBltRecord(RecordState2 recordState2) {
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

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        readBounds(dataInput);
        readOriginAndSize(dataInput);
        // Arithmetic shift keeping the high word, e.g. 0x00AB0000 >> 16 = 0xAB; a set top bit
        // would sign-extend.
        rasterOp = dataInput.readInt() >> 16;
        readStartPoint(dataInput);
        readTransform(dataInput, xForm);
        readColorRef(dataInput, bkColor);
        // The returned flag is kept because the extent read next may need replacing once the bits
        // are decoded.
        boolean hasData = readBitmapHeader(dataInput);
        // Here the extent follows the header, unlike StretchDIBitsRecord, where it comes before
        // the header.
        readExtent(dataInput);
        // Header size 104 is passed so readBitmap can find the bits relative to this record's
        // fields.
        readBitmap(dataInput, headerSize);
        // When no data was reported, the extent stays exactly as read from the stream.
        if (hasData) {
            setExtent(this.getExtentHeight(), this.getDib().getHeight());
        }
        // Runs last, after the transform, bitmap and extent are all set.
        applyTransform(xForm);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF StretchBlt: " +
                "\n  bounds: " + bounds +
                "\n  xDest,yDest: " + getOrigin() +
                "\n  Dest w,h: " + getWidth() + ", " + getHeight() +
                "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRecordType()) +
                "\n  xSrc,ySrc: " + getStartPoint() +
                "\n  xFormSrc: " + getXForm() +
                "\n  BkColorSrc: " + getBkColor() +
                "\n  bitmap hdr offset: " + getBitmapHeaderOffset() +
                "\n  bitmap hdr size: " + getBitmapHeaderSize() +
                "\n  bitmap bits offset: " + getBitmapBitsOffset() +
                "\n  bitmap bits size: " + getBitmapBitsSize() +
                "\n  Src w,h: " + getExtentWidth() + ", " + getExtentHeight();
    }
}
