/*
 * Parses a StretchDIBits record, whose field order differs from the other bitmap records: bounds,
 * destination origin, source point, source extent, bitmap header, usage, raster op, destination
 * size, then bits. The stream carries no transform, so the shared RecordState2 transform is reset
 * to identity. It is then mirrored on each axis where the source and destination sizes have
 * opposite signs. That reset keeps a transform left by an earlier bitmap record from leaking into
 * this one.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;

import java.io.DataInput;
import java.io.IOException;

//------------------------------
// StretchDIBits
//------------------------------
public class StretchDIBitsRecord extends SizedRecord {
    // stretch bit block transfer record

    private static int headerSize = 80;

    protected int usage = 0;          // style used to interpret bitmap data
    protected int rasterOp = 0;          // define ternary raster operation
    /**
     * Shared transform from RecordState2, overwritten by read() on every call.
     */
    protected Transform2D xForm = null;

    public StretchDIBitsRecord(RecordState2 recordState2) {
        super(recordState2);
        xForm = recordState2.getXForm();
    }

    public int getUsage() {
        return this.usage;
    }

    @Override
    public int getRecordType() {
        return this.rasterOp;
    }

    public Transform2D getXForm() {
        return this.xForm;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        readBounds(dataInput);
        // Only the origin is read here; the destination size comes later in the stream, through
        // readDestSize.
        readOrigin(dataInput);
        readStartPoint(dataInput);
        readExtent(dataInput);
        readBitmapHeader(dataInput);

        usage = dataInput.readInt();
        // Keeps the high 16 bits, e.g. 0x00AB0000 >> 16 = 0xAB.
        rasterOp = dataInput.readInt() >> 16;
        readDestSize(dataInput);
        readBitmap(dataInput, headerSize);
        // Must precede applyFlip, so the flip scales an identity rather than whatever the previous
        // bitmap record left.
        xForm.identity();
        applyFlip();
    }

    // mirrors the transform on each axis where source and destination sizes differ in sign
    private void applyFlip() {
        // Example: source width -40 and destination width 40 give a product of -1600, which is
        // below zero, so sx becomes -1.
        double sx = 1.0;
        double sy = 1.0;
        // A zero size makes the product 0, which is not below zero, so that axis is not flipped.
        if (getExtentWidth()*getWidth() < 0.0)
            sx = -1.0;
        if (getExtentHeight()*getHeight() < 0.0)
            sy = -1.0;

        // Scales the shared transform in place; with both factors 1.0 it stays identity.
        scaleTransform(xForm, sx, sy);
    }


    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF StretchDIBits: " +
                "\n  bounds: " + bounds +
                "\n  xDest,yDest: " + getOrigin() +
                "\n  Dest w,h: " + getWidth() + ", " + getHeight() +
                "\n  xSrc,ySrc: " + getStartPoint() +
                "\n  Src w,h: " + getExtentWidth() + ", " + getExtentHeight() +
                "\n  bitmap hdr offset: " + getBitmapHeaderOffset() +
                "\n  bitmap hdr size: " + getBitmapHeaderSize() +
                "\n  bitmap bits offset: " + getBitmapBitsOffset() +
                "\n  bitmap bits size: " + getBitmapBitsSize() +
                "\n  UsageSrc: " + dibColorUsageName(getUsage()) + " (" + getUsage() + ")" +
                "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRecordType());
    }
}
