/*
 * A meta region entry with no payload, so only dispatch and toString() do work.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SetMetaRgnRecord extends RegionRecord 
{
    /**
     * The record body is empty, so nothing is read from the stream.
     */
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // no parameters to read
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() 
    {
        return "EMF SetMetaRgn";
    }

}
