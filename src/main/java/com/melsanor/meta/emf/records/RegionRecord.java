/*
 * Base for region records. It defines the five combination codes 1 to 5, turns them into names for
 * debug text, and reports no bounds.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

//------------------------
// RegionRecord
//------------------------
public abstract class RegionRecord extends EmfRecord {

    // region combination styles
    public static final int andMode = 1;
    public static final int orMode = 2;
    public static final int xorMode = 3;
    public static final int diffMode = 4;
    public static final int copyMode = 5;

    /**
     * Maps codes 1 to 5 to their RGN names; any other value, including 0 and negatives, yields
     * "UNKNOWN".
     */
    public static String modeName(int mode) {
        switch (mode) {
            case andMode:
                return "RGN_AND";
            case orMode:
                return "RGN_OR";
            case xorMode:
                return "RGN_XOR";
            case diffMode:
                return "RGN_DIFF";
            case copyMode:
                return "RGN_COPY";
            default:
                return "UNKNOWN";
        }
    }

    public RegionRecord() {
    }

    /**
     * Final and always null, so no region subclass can report bounds.
     */
    @Override
    public final PAN_Rectangle boundsInto(PAN_Rectangle into) {
        return null;
    }
}
