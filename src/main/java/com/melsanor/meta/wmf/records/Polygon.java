package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents the WMF <code>POLYGON</code> structure.
 * 
 */
public class Polygon extends Polyline
{

    private int[] nPoints;
    
    public Polygon()
    {
        super();
        this.nPoints = new int[1];
        setName("Polygon");
    }
    
    /** read in the structure */
    @Override
    public void read(
        DataInput input,
        RecordHeader header)
        throws IOException
    {
        // Reads the point count and points exactly as a polyline does.
        super.read(input, header);

        // read it as a polyline, then close it by repeating the first point.
        if (this.points.npoints >= 1)
        {
            // The closing point adds one to the count: three read points become four stored
            // points.
            PAN_CtlPoint first = this.points.points[0];
            this.points.addPoint(first.x, first.y);
        }
    }


    @Override
    public void accept(RecordVisitor visitor)
        throws IOException, InterruptedException
    {
        visitor.visitPolygon(this);
    }
}
