/*
 * Holds the miter limit for joins. It is read as an int and stored as a float for later stroking.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SetMiterLimitRecord extends PointRecord 
{
    private float miterLimit;

    public final float getMiterLimit() 
    {
        return miterLimit;
    }
    
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // The int read here widens to float on assignment, so a stored value of 10 becomes 10.0f.
        miterLimit = dis.readInt();
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }


    @Override
    public String toString() {
        return "EMF SetMiterLimit: " + miterLimit;
    }

}
