/*
 * Holds the bitmap stretch mode. Four named constants are defined, and a public static helper
 * turns a mode into its name for toString() and other callers.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SetStretchBltModeRecord extends PointRecord {

    public static final int STRETCH_ANDSCANS = 1;
    public static final int STRETCH_ORSCANS = 2;
    public static final int STRETCH_DELETESCANS = 3;
    public static final int STRETCH_HALFTONE = 4;

    private int mode;

    public final int getMode() {
        return mode;
    }
    
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // Any int is kept, including values outside 1 to 4.
        mode = dis.readInt();
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    /**
     * Static, so it can name a mode without a record instance. It is not linked to the inherited
     * modeName() used by region records.
     */
    public static String modeName(int mode)
    {
        // An unmatched mode falls through the switch and returns this empty string, not a
        // placeholder word.
        String s = "";

        switch( mode ){

        case STRETCH_ANDSCANS:
            s = "STRETCH_ANDSCANS";
            break;

        case STRETCH_ORSCANS:
            s = "STRETCH_ORSCANS";
            break;

        case STRETCH_DELETESCANS:
            s = "STRETCH_DELETESCANS";
            break;

        case STRETCH_HALFTONE:
            s = "STRETCH_HALFTONE";
            break;

        }

        return s;

    }

    @Override
    public String toString() {
        // With mode 4 this prints "STRETCH_HALFTONE (4)"; with mode 9 it prints " (9)".
        return "EMF SetStretchBltMode: " + modeName( mode ) + " (" + mode + ")";
    }

}
