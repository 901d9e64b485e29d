/*
 * Reads the mapping mode and names it for display. Eight mode constants from 1 to 8 are defined,
 * and a private switch maps each one to its name.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents the EMF SetMapMode record.
 * 
 */
public class SetMapModeRecord extends PointRecord 
{
    public static final int MM_TEXT = 1;
    public static final int MM_LOMETRIC = 2;
    public static final int MM_HIMETRIC = 3;
    public static final int MM_LOENGLISH = 4;
    public static final int MM_HIENGLISH = 5;
    public static final int MM_TWIPS = 6;
    public static final int MM_ISOTROPIC = 7;
    public static final int MM_ANISOTROPIC = 8;

    private int mode;

    public final int getMode() 
    {
        return mode;
    }
    
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // The mode is kept as read; values outside 1 to 8 are not rejected.
        mode = dis.readInt();
    }
    
    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    /**
     * This private name mapping is separate from the modeName() that other record classes inherit.
     * Any value without a matching case, such as 0 or 9, gives "UNKNOWN".
     */
    private String modeName(int mode) 
    {
        switch (mode) {
            case MM_TEXT:
             return "MM_TEXT";

            case MM_LOMETRIC:
             return "MM_LOMETRIC";

            case MM_HIMETRIC:
             return "MM_HIMETRIC";

            case MM_LOENGLISH:
             return "MM_LOENGLISH";

            case MM_HIENGLISH:
             return "MM_HIENGLISH";

            case MM_TWIPS:
             return "MM_TWIPS";

            case MM_ISOTROPIC:
             return "MM_ISOTROPIC";

            case MM_ANISOTROPIC:
             return "MM_ANISOTROPIC";

            default:
             return "UNKNOWN";
        }
    }

    @Override
    public String toString() 
    {
        // For example, a mode of 8 prints as "EMF SetMapMode: MM_ANISOTROPIC".
        return "EMF SetMapMode: " + modeName(mode);
    }

}
