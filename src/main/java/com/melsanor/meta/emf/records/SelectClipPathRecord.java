/*
 * Reads the single combine mode for using the current path as the clip region. toString() turns
 * the mode into text through the inherited modeName().
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SelectClipPathRecord extends RegionRecord 
{
    private int mode;

    public final int getMode() 
    {
        return mode;
    }
    
    @Override
    public void read(DataInput dis, RecordState dc ) throws IOException
    {
        // The raw mode is stored unchecked; any name mapping happens only in modeName().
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
        return "EMF SelectClipPath mode: " + modeName(mode);
    }

}
