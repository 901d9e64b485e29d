package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Define the horizontal and vertical extents of the current viewport.
 */
public class SetViewportExtentsRecord extends PointRecord {

    /**
     * The extents are read by PointRecord as a single point.
     */
    public SetViewportExtentsRecord() {
        setName("SetViewportExtents");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
