/*
 * Shared reader for the viewport and window extent-scaling records. read takes four shorts and
 * turns each axis into one double ratio, numerator over denominator, kept in scaleX and scaleY.
 * Subclasses add only a name and accept.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Base class for scaling records.
 */
public abstract class ScalingRecord extends WmfRecord {

    /**
     * The default of 1.0 stands for unscaled until read runs.
     */
    protected double scaleX = 1.0;
    protected double scaleY = 1.0;

    public ScalingRecord() {
        setName("Scaling");
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput,
     *      com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        short y1 = stream.readShort();
        short yScale = stream.readShort();
        short x1 = stream.readShort();
        short xScale = stream.readShort();
        // The y pair arrives first as denominator then numerator, then the x pair. y1 2 and yScale
        // 3 give 1.5. The division is in double, so a zero denominator gives infinity or NaN
        // instead of an exception.
        scaleY = (double) yScale / (double) y1;
        scaleX = (double) xScale / (double) x1;
    }

    /**
     * @return scaleX
     */
    public double getScaleX() {
        return scaleX;
    }

    /**
     * @return scaleY
     */
    public double getScaleY() {
        return scaleY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
     */
    @Override
    public String toString() {
        return super.toString() + " x=" + scaleX + ", y=" + scaleY;
    }

}
