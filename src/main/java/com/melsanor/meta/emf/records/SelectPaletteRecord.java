/*
 * Holds one palette handle. The resize and palette-entry records extend this class and call its
 * read() first, so the handle always comes before their own fields.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SelectPaletteRecord extends NullBoundsRecord 
{
    private int paletteHandle;

    public final int getPaletteHandle() 
    {
        return paletteHandle;
    }
    
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // Subclasses depend on this reading exactly one int, which leaves the stream at their
        // first field.
        paletteHandle = dis.readInt();
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() 
    {
        return "EMF SelectPalette: 0x" + Integer.toHexString(paletteHandle);
    }

}
