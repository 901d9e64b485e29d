package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Restore the device context for which a save context
 * was done.
 */
public class RestoreContextRecord extends ObjectIndexRecord {

    /**
     * The object index that selects which saved context to restore is read by ObjectIndexRecord;
     * this class only adds the name and the visitor dispatch.
     */
    public RestoreContextRecord() {
        setName("RestoreContext");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

}
