/*
 * Holds a single coloured pixel: a point taken from the state at construction and a reused colour.
 * read() fills both, and boundsInto() reports a one-unit square at the point.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.ColorAttribute;

import java.io.DataInput;
import java.io.IOException;

public class SetPixelVRecord extends ShapeRecord {


    /**
     * The point object given by the state; read() fills it in place.
     */
    protected PAN_CtlPoint point;
    protected ColorAttribute color = new ColorAttribute();

    public SetPixelVRecord( RecordState2 dc ) {
        point = dc.getPoint();
    }

    public PAN_CtlPoint getPoint() {
        return point;
    }

    public ColorAttribute getColor() {
        return color;
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException {

        // The point comes before the colour in the stream, so this order must stay.
        readPoint( dis, point );
        readColorRef(dis, color);

    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    /**
     * Size a rectangle to contain the bounds of this shape.
     * @param r the rectangle to be sized to contain this shape.
     * @return r
     */
    @Override
    public PAN_Rectangle boundsInto(PAN_Rectangle r) {

        // For a point at (4, 7), the rectangle becomes the frame at (4, 7) with width and height
        // 1.
        r.setFrame( point.x, point.y, 1.0, 1.0 );
        return r;
    }

    @Override
    public String toString() {
        return "EMF SetPixelV:  [ " + getPoint() + ", " + getColor() + " ]";
    }

}
