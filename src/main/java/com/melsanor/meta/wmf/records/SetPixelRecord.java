package com.melsanor.meta.wmf.records;

import com.melsanor.meta.attributes.ColorAttribute;

import java.io.DataInput;
import java.io.IOException;

/**
 * Define the color of a pixel to the closest match for the specified
 * color.
 */
public class SetPixelRecord extends PointRecord {

    protected ColorAttribute color;
    
    /**
     * The color object is created once and filled in place by each read.
     */
    public SetPixelRecord() {
        color = new ColorAttribute();
        setName("SetPixel");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput, com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        // The color is read before the point, and that order must match the record layout.
        readColorAttributes(stream, color);
        point = readCtlPoint(stream, point);
    }

    /**
     * @return color
     */
    public ColorAttribute getColor() {
        return color;
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
