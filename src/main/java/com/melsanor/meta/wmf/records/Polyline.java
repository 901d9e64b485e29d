/*
 * Holds a polyline record as a control-point polygon. read fills the polygon from the stream,
 * accept hands it to the visitor, and fillBounds reports its extent.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents the WMF <code>POLYLINE</code> structure.
 * 
 */
public class Polyline extends Record
{

    protected PAN_CtlPolygon points;


    /** Creates an empty polyline */
    public Polyline()
    {
        this.points = new PAN_CtlPolygon();
        setName("Polyline");
    }


    /**
     * A 16-bit signed count comes before the x, y pairs, and readPolygon resets and refills the
     * same polygon. A count above 32767 therefore reads as negative, and no points are read.
     */
    @Override
    public void read(
        DataInput input,
        RecordHeader header)
        throws IOException
    {
        // the point count comes first, then the points.
        this.points = readPolygon(input, input.readShort(), this.points);
    }


    @Override
    public void accept(RecordVisitor visitor)
        throws IOException, InterruptedException
    {
        visitor.visitPolyline(this);
    }


    public PAN_CtlPolygon getPoints()
    {
        return this.points;
    }


    // super
    @Override
    public PAN_Rectangle fillBounds(PAN_Rectangle rect)
    {
        return this.points.getBounds(rect);
    }
    
    
    // super
    @Override
    public String toString()
    {
        return super.toString() + this.points;
    }

}
