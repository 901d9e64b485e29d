package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Define the text color to use when drawing text.
 */
public class SetTextColorRecord extends SetColorRecord {

    /**
     * The color is read by SetColorRecord; only the visitor target and the name differ from
     * SetBackgroundColorRecord.
     */
    public SetTextColorRecord() {
        setName("SetTextColor");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
