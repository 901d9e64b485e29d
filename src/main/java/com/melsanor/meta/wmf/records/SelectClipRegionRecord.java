/*
 * Selects a clipping region by object index. The index is read by ObjectIndexRecord's read; this
 * class only sets its name and dispatches to the visitor.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Select a clipping region.
 */
public class SelectClipRegionRecord extends ObjectIndexRecord {

    public SelectClipRegionRecord() {
        setName("SelectClipRegion");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

}
