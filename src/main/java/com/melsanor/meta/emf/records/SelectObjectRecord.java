/*
 * Holds the handle of a graphics object to be selected. read() takes one int, and toString() shows
 * the handle in hexadecimal.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SelectObjectRecord extends NullBoundsRecord {

    private int objectHandle;

    public final int getObjectHandle() 
    {
        return objectHandle;
    }
    
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // This is the only field in the record body, so the whole payload is a single int.
        objectHandle = dis.readInt();
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() 
    {
        return "EMF SelectObject: 0x" + Integer.toHexString(objectHandle);
    }

}
