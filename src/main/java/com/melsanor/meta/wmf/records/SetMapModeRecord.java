/*
 * Mapping-mode record. SetModeRecord supplies the mode value, and describeMode prints it as a raw
 * number with no name lookup.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Define the mapping mode.
 */
public class SetMapModeRecord extends SetModeRecord {
    private final short TEXT = 1;
    private final short LOMETRIC = 2;
    private final short HIMETRIC = 3;
    private final short LOENGLISH = 4;
    private final short HIENGLISH = 5;
    private final short TWIPS = 6;
    private final short ISOTROPIC = 7;
    private final short ANISOTROPIC = 8;

    public SetMapModeRecord() {
        setName("SetMapMode");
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
        // A mode of 8 gives "mapmode = 8", with no leading space, unlike the background and fill
        // mode records.
        return "mapmode = " + getMode();
    }
}
