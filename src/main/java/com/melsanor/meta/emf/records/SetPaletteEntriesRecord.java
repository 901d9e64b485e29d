/*
 * Extends the palette select record with a start index and a list of packed colour entries. read()
 * reads the handle through the parent class, then the start index and count, then the entries. It
 * keeps the entry array between reads and only grows it when needed.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

public class SetPaletteEntriesRecord extends SelectPaletteRecord 
{
    private int startIndex;
    private int entryCount;
    /**
     * May be longer than entryCount after reuse, so only the first getEntryCount() elements belong
     * to the current record.
     */
    private int[] entries = null;
    
    public final int getStartIndex() 
    {
        return startIndex;
    }

    public final int getEntryCount() 
    {
        return entryCount;
    }

    public final int[] getEntries()
    {
        return entries;
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        super.read(dis, dc);
        startIndex = dis.readInt();
        int n = dis.readInt();
        // A negative count is rejected before any array work, so it can never reach the sizing
        // code.
        if (n < 0)
        {
            throw new IOException("Invalid palette entry count: " + n);
        }
        entryCount = n;
        
        // reuse the entry array when it is large enough, otherwise grow it
        // as entries are actually read from the input
        int e[] = entries;
        if (e == null)
        {
            e = new int[0];
        }
        for( int i=0; i < n; ++i )
        {
            if (i >= e.length)
            {
                // The capacity roughly doubles but never goes past n, and it is worked out in long
                // so that doubling cannot overflow. Starting from an empty array with n=5, the
                // length goes 0, 1, 3, 5.
                e = Arrays.copyOf(e, (int) Math.min((long) n, 2L * e.length + 1));
            }
            e[i] = (dis.readInt());
        }
        // The field is updated only after every entry has been read.
        entries = e;
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }


    @Override
    public String toString()
    {
        return "EMF SetPaletteEntries: 0x" + Integer.toHexString(getPaletteHandle()) +
            ", start: " + getStartIndex() +
            ", number of entries: " + getEntryCount();
    }

}
