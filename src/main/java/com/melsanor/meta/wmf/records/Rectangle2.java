/*
 * Holds one rectangle record, read as a normalised frame and passed on to visitors and to bounds
 * queries.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents the WMF <code>RECTANGLE</code> record.
 * 
 */
public class Rectangle2 extends Record
{

    // the rectangle
    private PAN_Rectangle rectangle;

    
    /** Creates an empty rectangle record */
    public Rectangle2()
    {
        this.rectangle = new PAN_Rectangle();
        setName("Rectangle");
    }
    
    
    /** read in the structure */
    @Override
    public void read(
        DataInput input,
        RecordHeader header)
        throws IOException
    {
        // readFrame reads y, x, y1, x1 and keeps the smaller corner. For example, 10, 20, 5, 40
        // gives a frame at (20, 5) with width 20 and height 5.
        this.rectangle = readFrame(input, this.rectangle);
    }


    @Override
    public void accept(RecordVisitor visitor)
        throws IOException, InterruptedException
    {
        visitor.visitRectangle(this);
    }


    public PAN_Rectangle getRectangle()
    {
        return this.rectangle;
    }


    @Override
    public PAN_Rectangle fillBounds(PAN_Rectangle r)
    {
        // Copies into the caller's rectangle rather than handing out the field, so later reads do
        // not alter the result.
        r.setRectangle(this.rectangle);
        return r;
    }
    
    
    // super
    @Override
    public String toString()
    {
        return super.toString() + this.rectangle;
    }
    
}
