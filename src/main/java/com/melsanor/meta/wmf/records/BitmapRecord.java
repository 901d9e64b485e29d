package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.dib.DibImage;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * Base of the WMF records that transfer a device-independent bitmap to a destination rectangle
 * with a raster operation. A record of such a type may leave out the bitmap; its size then tells
 * (the size of a record without bitmap is the high byte of its function plus 3 words).
 */
public abstract class BitmapRecord extends WmfRecord {

    /** The 32-bit ternary raster operation. */
    protected int rop = 0;

    /** The part of the bitmap to transfer, in pixels. */
    protected final Rectangle srcRect = new Rectangle();

    /** The bitmap, or null when the record has none. */
    protected DibImage bitmap = null;

    private boolean withBitmap = false;
    private final PAN_Rectangle bounds = new PAN_Rectangle();
    private final Transform2D transform = new Transform2D();

    /**
     * Tells from the record size whether the record carries a bitmap.
     */
    protected void parseHeader(RecordHeader header) {
        // A function of 0x0940 has high byte 9, so a size of 12 words means no bitmap. Any other
        // size is taken as carrying one.
        withBitmap = header.getSize() != ((header.getType() >> 8) & 0xFF) + 3;
    }

    protected final boolean hasBitmap() {
        return withBitmap;
    }

    /**
     * Reads a rectangle stored as height, width, y, x (the order of WMF blit parameters).
     */
    protected final Rectangle readHwyx(DataInput in, Rectangle r) throws IOException {
        // The values are signed shorts, so a negative width or height survives to setDestination
        // and causes mirroring.
        r.height = in.readShort();
        r.width = in.readShort();
        r.y = in.readShort();
        r.x = in.readShort();
        return r;
    }

    /**
     * Reads the bitmap when the record has one.
     */
    protected final void readBitmap(DataInput in) throws IOException {
        // Sets the bitmap to null when absent, so a reused record does not keep an earlier bitmap.
        if (hasBitmap()) {
            bitmap = new DibImage();
            bitmap.read(in, false);
        } else {
            bitmap = null;
        }
    }

    /**
     * Sets the destination. A negative width or height mirrors the bitmap, which the transform
     * does about the centre of the (normalised) bounds.
     */
    protected final void setDestination(Rectangle dest) {
        // With x 100 and width -40, the bounds run from 60 to 100 with width 40, and the flip is
        // about x 80.
        bounds.setRectangle(Math.min(dest.x, dest.x + dest.width),
            Math.min(dest.y, dest.y + dest.height), Math.abs(dest.width), Math.abs(dest.height));
        // Reset first so a reused record does not keep the previous mirroring.
        transform.identity();
        double sx = dest.width < 0 ? -1.0 : 1.0;
        double sy = dest.height < 0 ? -1.0 : 1.0;
        if (sx < 0 || sy < 0) {
            // The centre is taken from the normalised bounds, so the mirrored image stays inside
            // the same bounds.
            double cx = bounds.getX() + bounds.getWidth() / 2.0;
            double cy = bounds.getY() + bounds.getHeight() / 2.0;
            transform.translate(-cx, -cy);
            transform.scale(sx, sy);
            transform.translate(cx, cy);
        }
    }

    /**
     * Returns the index (0 to 255) of the raster operation, its high word.
     */
    public int getRop() {
        // For rop 0x00CC0020 this gives 0xCC.
        return (rop >>> 16) & 0xFF;
    }

    public DibImage getDib() {
        return bitmap;
    }

    /**
     * Returns the transform applied to the bitmap inside its bounds (mirroring), in logical
     * coordinates.
     */
    public Transform2D getTransform() {
        return transform;
    }

    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle r) {
        r.setRectangle(bounds);
        return r;
    }

    @Override
    public String toString() {
        return super.toString() + "rop=0x" + Integer.toHexString(rop) + " src=" + srcRect
            + " dest=" + bounds + (bitmap != null ? " dib " + bitmap.getWidth() + "x"
            + bitmap.getHeight() : " no dib");
    }
}
