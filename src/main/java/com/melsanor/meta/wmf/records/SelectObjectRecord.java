package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Select a graphics object from the object table.
 */
public class SelectObjectRecord extends ObjectIndexRecord {

    /**
     * The object table index is read by ObjectIndexRecord; this class only adds the name and the
     * visitor dispatch.
     */
    public SelectObjectRecord() {
        setName("SelectObject");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

}
