package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Define the text alignment mode.
 */
public class SetTextAlignRecord extends SetModeRecord {


    // These constants are bit field constants.
    private static final short LEFT         = 0;
    /** Update the current point after each text out operation. */
    private static final short UPDATE_CP    = 0x0001;
    private static final short TOP          = 0;
    private static final short RIGHT        = 2;
    private static final short CENTER       = 6;
    private static final short DEFAULT_ALIGN= 0;
    private static final short BOTTOM       = 8;
    private static final short BASELINE     = 24;
    private static final short RTL_READING  = 0x0100;
    /** Mask for horizontal alignment.*/
    private static final short HALIGN_MASK  = 6;
    /** Mask for vertical alignment.*/
    private static final short VALIGN_MASK  = 24;

    /**
     * The mode is read by SetModeRecord; the mask methods below decode it.
     */
    public SetTextAlignRecord() {
        setName("SetTextAlign");
    }

    /** Return the horizontal alignment code for the given text align mode. */
    public static int horizontalAlign(int aMode) {
        // Only the bits in 6 are kept: 2 gives 2 and 6 gives 1, while any other value, such as 0
        // or 4, gives 0.
        switch (aMode & HALIGN_MASK) {
            case RIGHT:
                return 2;
            case CENTER:
                return 1;
            default:
                return 0;
        }
    }

    /** Return the vertical alignment code for the given text align mode. */
    public static int verticalAlign(int aMode) {
        // Only the bits in 24 are kept: 8 gives 0 and 24 gives 3, while 0 or 16 give 2; for
        // example 0x1A gives vertical 3 and horizontal 2.
        switch (aMode & VALIGN_MASK) {
            case BOTTOM:
                return 0;
            case BASELINE:
                return 3;
            default:
                return 2;
        }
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
        // The raw bit field is printed undecoded.
        return "align = " + getMode();
    }
}
