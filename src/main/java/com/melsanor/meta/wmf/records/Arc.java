package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents the WMF <code>ARC</code> structure.
 * 
 */
public class Arc extends Record
{

    // start point in logical units.
    protected PAN_CtlPoint startPoint;


    // end point in logical units.
    protected PAN_CtlPoint endPoint;


    // ellipse bounding rectangle in logical units.
    protected PAN_Rectangle bounds;


    /**
     * Each record instance is reused by the factory, so these objects are allocated once and
     * refilled on every read.
     */
    public Arc()
    {
        this.startPoint = new PAN_CtlPoint();
        this.endPoint = new PAN_CtlPoint();
        this.bounds = new PAN_Rectangle();
        setName("Arc");
    }


    /** read in the structure */
    @Override
    public void read(
        DataInput input,
        RecordHeader header)
        throws IOException
    {
        // The order matches the record layout: the end point comes before the start point, and
        // the bounding rectangle comes last.
        this.endPoint = readCtlPoint(input, this.endPoint);
        this.startPoint = readCtlPoint(input, this.startPoint);
        this.bounds = readFrame(input, this.bounds);
    }


    @Override
    public void accept(RecordVisitor visitor)
        throws IOException, InterruptedException
    {
        visitor.visitArc(this);
    }


    public PAN_Rectangle getBounds()
    {
        return this.bounds;
    }


    public PAN_CtlPoint getStartPoint()
    {
        return this.startPoint;
    }


    public PAN_CtlPoint getEndPoint()
    {
        return this.endPoint;
    }


    // super
    @Override
    public PAN_Rectangle fillBounds(PAN_Rectangle r)
    {
        // Copies the bounds into the caller's rectangle, so the caller cannot change this record's
        // bounds through r.
        r.setRectangle(this.bounds);
        return r;
    }


    // super
    @Override
    public String toString()
    {
        return super.toString() + "[" + this.bounds + ", " + this.startPoint
            + ", " + this.endPoint + "]";
    }

}
