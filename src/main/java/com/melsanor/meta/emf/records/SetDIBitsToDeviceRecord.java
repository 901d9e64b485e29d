/*
 * Holds a device-independent bitmap drawn straight to the device. The record state is passed to
 * RenderState, and the transform comes from the state given to the constructor. read() walks the
 * fixed fields in stream order: bounds, destination origin, source start, source size, bitmap
 * header references, usage, first scan line and scan count. It then loads the bitmap and resets
 * and applies the transform. The source size also serves as the rendered extent through the two
 * overridden getters.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

/**
 * Windows-specific bitmap record.
 * 
 */
public class SetDIBitsToDeviceRecord extends RenderState
{
    /**
     * Passed to readBitmap() after all fixed fields are read.
     */
    private static int HEADER_SIZE = 76;

    /**
     * Filled by readSrcSize() and returned as the extent width and height.
     */
    protected Dimension srcSize = new Dimension();
    protected int usage;
    protected int startScan;
    protected int numScans;
    /**
     * Obtained from the state at construction; each read() resets it to identity.
     */
    protected Transform2D transform;

	
    public SetDIBitsToDeviceRecord(RecordState2 dc) 
    {
        super(dc);
        this.transform = dc.getXForm();
    }

    @Override
    public final double getExtentWidth()
    {
        return srcSize.getWidth();
    }

    @Override
    public final double getExtentHeight()
    {
        return srcSize.getHeight();
    }

    public int getUsage()
    {
        return usage;
    }

    public int getStartScan()
    {
        return startScan;
    }

    public int getNumScans()
    {
        return numScans;
    }

    public Transform2D getTransform()
    {
        return transform;
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // These calls must keep this order, since each one consumes the next fields of the stream.
        readBounds(dis);
        readOrigin(dis);
        readStartPoint(dis);
        readSrcSize(dis);
        readBitmapHeader(dis);
        
        usage = dis.readInt();
        startScan = dis.readInt();
        numScans = dis.readInt();
        
        // The bitmap must be read after usage and the scan values, because those fields come
        // before it in the record.
        readBitmap(dis, HEADER_SIZE);
        // Resetting the transform to identity first means applyTransform() starts from a clean
        // matrix, not from what an earlier read left behind.
        transform.identity();
        this.applyTransform( transform );
        
    }

    /**
     * Kept as a separate protected step so a subclass can change how the source size is read.
     */
    protected void readSrcSize(DataInput dis) throws IOException
    {
        readSize(dis, srcSize);
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() {
        return "EMF SetDIBitsToDevice: " +
            "\n  bounds: " +  bounds +
            "\n  xDest,yDest: " + getOrigin() +
            "\n  xSrc,ySrc: " + getStartPoint() +
            "\n  Src w,h: " + getExtentWidth() + ", " + getExtentHeight() +
            "\n  bitmap hdr offset: " + getBitmapHeaderOffset() + 
            "\n  bitmap hdr size: " + getBitmapHeaderSize()  + 
            "\n  bitmap bits offset: " + getBitmapBitsOffset()  + 
            "\n  bitmap bits size: " + getBitmapBitsSize()  + 
            "\n  UsageSrc: " +
            dibColorUsageName(getUsage()) + " (" + getUsage() + ")" +
            "\n  iStartScan: " + getStartScan() +
            "\n  num scan lines: " + getNumScans();
    }
}
