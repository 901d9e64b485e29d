/*
 * Holds one rectangle entry from an EMF stream. The bounds object comes from the state given to
 * the constructor and is filled in place by read(). boundsInto() copies the bounds into a caller's
 * rectangle.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents the EMR_RECTANGLE record
 * 
 */
public class RectangleRecord extends ShapeRecord
{
    private PAN_Rectangle bounds;

    public RectangleRecord(RecordState2 state)
    {
        this.bounds = state.getBounds();
    }

    public PAN_Rectangle getBounds()
    {
        return bounds;
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        int l = dis.readInt();
        int t = dis.readInt();
        int r = dis.readInt();
        int b = dis.readInt();

        // The right and bottom edges are inclusive: l=0 and r=99 give a width of 100.
        bounds.setRectangle(l, t, r - l + 1, b - t + 1);
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public PAN_Rectangle boundsInto(PAN_Rectangle r)
    {
        r.setRectangle(getBounds());
        return r;
    }


    @Override
    public String toString()
    {
        return "EMF Rectangle: " + getBounds();
    }

}
