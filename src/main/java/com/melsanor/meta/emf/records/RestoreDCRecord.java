/*
 * Holds the single saved-state index for a restore entry and reports it to the visitor and to
 * toString().
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class RestoreDCRecord extends PointRecord 
{
    private int savedDc;

    public final int getSavedDc() 
    {
        return savedDc;
    }

    
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // The value is stored exactly as read, with no check on sign or range.
        savedDc = dis.readInt();
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() 
    {
        return "EMF RestoreDC: " + savedDc;
    }
}
