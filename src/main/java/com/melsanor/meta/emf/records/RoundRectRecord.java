/*
 * Holds a rounded rectangle entry from an EMF stream. read() turns the inclusive corner
 * coordinates and the arc size into a PAN_RoundRectangle. The bounds and arc getters all delegate
 * to that object.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RoundRectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents the EMR_ROUNDRECT record.
 *
 */
public class RoundRectRecord extends ShapeRecord
{
    /**
     * Created once and overwritten by each read(), so the getters return the same instance.
     */
    private PAN_RoundRectangle roundRect = new PAN_RoundRectangle();

    public RoundRectRecord()
    {
    }

    public PAN_RoundRectangle getRoundRect()
    {
        return roundRect;
    }
    
    public PAN_Rectangle getBounds()
    {
        return roundRect.getBounds();
    }

    public double getArcWidth()
    {
        return roundRect.getArcWidth();
    }

    public double getArcHeight()
    {
        return roundRect.getArcHeight();
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        int l = dis.readInt();
        int t = dis.readInt();
        int r = dis.readInt();
        int b = dis.readInt();
        int arcWidth = dis.readInt();
        int arcHeight = dis.readInt();
        // Casting r to double before subtracting keeps the width in floating point, so extreme
        // corners cannot wrap as int arithmetic would. For example, l=2 and r=11 give a width of
        // 10.0.
        roundRect.setRoundRectangle(l, t, ((double) r - l + 1.0), ((double) b - t + 1.0), arcWidth, arcHeight);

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
        return "EMF RoundRect: " + roundRect;
    }

}
