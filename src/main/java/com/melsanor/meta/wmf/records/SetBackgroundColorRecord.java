package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Define the background color to use when the background mode is
 * OPAQUE.
 */
public class SetBackgroundColorRecord extends SetColorRecord {

    /**
     * The color is read by SetColorRecord; only the visitor target and the name differ from
     * SetTextColorRecord.
     */
    public SetBackgroundColorRecord() {
        setName("SetBackgroundColor");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
