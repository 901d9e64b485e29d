/*
 * Extends the palette select record with a new entry count. The handle is read through the parent
 * class and the count follows it.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class ResizePaletteRecord extends SelectPaletteRecord 
{
    private int entryCount;

    public final int getEntryCount() 
    {
        return entryCount;
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // The handle comes first in the stream, so the parent must read before the count.
        super.read(dis, dc);
        entryCount = dis.readInt();
    }

    /**
     * This override is needed so that the visitor gets the ResizePalette overload rather than the
     * SelectPalette one.
     */
    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }
    
    @Override
    public String toString() 
    {
        return "EMF ResizePalette: 0x" + Integer.toHexString(getPaletteHandle()) +
            ", number of entries: " + getEntryCount();
    }
}
