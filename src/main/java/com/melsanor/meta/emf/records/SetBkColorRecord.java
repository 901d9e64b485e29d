/*
 * Reads the background colour into one ColorAttribute, which is reused across reads and shown by
 * toString().
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.ColorAttribute;

import java.io.DataInput;
import java.io.IOException;

public class SetBkColorRecord extends PointRecord 
{
    private ColorAttribute color = new ColorAttribute();

    public final ColorAttribute getColor() 
    {
        return color;
    }
    
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // The inherited helper fills the existing colour object instead of returning a new one.
        readColorRef(dis, color);
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() 
    {
        return "EMF SetBkColor: " + color;
    }

}
