/*
 * Polygon fill-mode record. SetModeRecord supplies the mode value, and describeMode maps it for
 * text output: 1 reads as alternate, 2 as winding, and anything else is shown as unsupported.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Define the polygon fill mode.
 */
public class SetPolyFillModeRecord extends SetModeRecord {

    /** Alternate polygon fill mode. */
    public static final int ALTERNATE = 1;
    /** Winding polygon fill mode. */
    public static final int WINDING = 2;

    public SetPolyFillModeRecord() {
        setName("SetPolyFillMode");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.SetModeRecord#describeMode()
     */
    @Override
    public String describeMode() {
    	// Any other value, such as 0, yields " mode = Not supported: 0". The leading space is part
    	// of the result.
    	String s = null;
        switch (getMode()) {
            case ALTERNATE:
                s = "alternate";
                break;
            case WINDING:
                s = "winding";
                break;
            default:
                s = ("Not supported: " + getMode());
                break;
        }
        return " mode = " + s;
    }
}
