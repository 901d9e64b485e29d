package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Select a palette from the object table.
 */
public class SelectPaletteRecord extends ObjectIndexRecord {

    /**
     * The palette index is read by ObjectIndexRecord; this class only adds the name and the
     * visitor dispatch.
     */
    public SelectPaletteRecord() {
        setName("SelectPalette");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

}
