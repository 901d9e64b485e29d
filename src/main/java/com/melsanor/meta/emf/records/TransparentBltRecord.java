/*
 * Parses a TransparentBlt record in a fixed order: destination bounds and rectangle, transparent
 * color, source point, source transform, background color, usage flag, bitmap header, source
 * extent, then bits. The bits are decoded by readTransparentBitmap, which is given the transparent
 * color, and the shared RecordState2 transform is applied afterwards.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.ColorAttribute;

import java.io.DataInput;
import java.io.IOException;

//-------------------
// TransparentBlt
//-------------------
public class TransparentBltRecord extends SizedRecord {
    // stretch bit block transfer record

    private static int headerSize = 108;
    /**
     * Owned by this record and filled in place by readColorRef.
     */
    protected ColorAttribute transpColor = new ColorAttribute();
    /**
     * Set to RecordState2's shared transform, so it is overwritten by the next bitmap record built
     * from the same state.
     */
    protected Transform2D xForm = null;
    protected ColorAttribute bkColor = new ColorAttribute();
    protected int usage;

    public TransparentBltRecord(RecordState2 recordState2) {
        super(recordState2);
        xForm = recordState2.getXForm();
    }

    public ColorAttribute getTranspColor() {
        return transpColor;
    }
    public Transform2D getXForm() {
        return this.xForm;
    }
    public ColorAttribute getBkColor() {return this.bkColor;}
    public int getUsage() { return this.usage; }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        readBounds(dataInput);
        readOriginAndSize(dataInput);
        // The transparent color sits right after the destination rectangle, well before the
        // background color.
        readColorRef(dataInput, transpColor);
        readStartPoint(dataInput);
        readTransform(dataInput, xForm);
        readColorRef(dataInput, bkColor);
        usage = dataInput.readInt();
        readBitmapHeader(dataInput);
        // Read after the header and before the bits; the header size of 108 passed next accounts
        // for all preceding fields.
        readExtent(dataInput);
        // The transparent color is passed in, so it must already have been read at this point.
        readTransparentBitmap(dataInput, headerSize, getTranspColor());
        // Runs last, once the transform and bitmap are loaded.
        applyTransform(xForm);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF TransparentBlt: " +
                "\n  bounds: " + bounds +
                "\n  xDest,yDest: " + getOrigin() +
                "\n  Dest w,h: " + getWidth() + ", " + getHeight() +
                "\n  Transp clr: " + getTranspColor() +
                "\n  xSrc,ySrc: " + getStartPoint() +
                "\n  Src w,h: " + getExtentWidth() + ", " + getExtentHeight() +
                "\n  xFormSrc: " + getXForm() +
                "\n  BkColorSrc: " + getBkColor() +
                "\n  UsageSrc: " + dibColorUsageName(getUsage()) + " (" + getUsage() + ")" +
                "\n  bitmap hdr offset: " + getBitmapHeaderOffset() +
                "\n  bitmap hdr size: " + getBitmapHeaderSize() +
                "\n  bitmap bits offset: " + getBitmapBitsOffset() +
                "\n  bitmap bits size: " + getBitmapBitsSize();
    }
}
