package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_SETROP2: sets the binary raster operation (R2_BLACK 1 to R2_WHITE 16) of the pens and
 * brushes that follow.
 */
public class SetRop2Record extends PointRecord
{
    private int mode;

    public final int getMode()
    {
        return mode;
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // The whole 32-bit value is kept, with no check against the 1 to 16 range.
        mode = dis.readInt();
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString()
    {
        return "EMF SetROP2: " + mode;
    }
}
