/*
 * Background-mode record. SetModeRecord supplies the mode value, and describeMode maps it for text
 * output: 1 reads as transparent, 2 as opaque, and anything else is shown as unsupported.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Define the background mode.
 */
public class SetBackgroundModeRecord extends SetModeRecord {
    /** Background is transparent. */
    public static final int TRANSPARENT = 1;
    /** Background is opaque. */
    public static final int OPAQUE = 2;

    public SetBackgroundModeRecord() {
        setName("SetBackgroundMode");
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
    	// Any other value, such as 5, yields " mode = Not supported: 5". The leading space is part
    	// of the result.
    	String s = null;
        switch (getMode()) {
            case TRANSPARENT:
                s = "transparent";
                break;
            case OPAQUE:
                s = "opaque";
                break;
            default:
                s = ("Not supported: " + getMode());
                break;
        }
        return " mode = " + s;
    }
}
