package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Define the horizontal and vertical extents of the logical window.
 */
public class SetWindowExtentsRecord extends PointRecord {

    /**
     * The extents are read by PointRecord as a single point.
     */
    public SetWindowExtentsRecord() {
        setName("SetWindowExtents");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
