package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Scales the horizontal and vertical extents of the
 * current window by separate multiplicative factors.
 */
public class ScaleWindowExtentsRecord extends ScalingRecord {

    /**
     * The scale factors are read by ScalingRecord; only the visitor target differs from
     * ScaleViewportExtentsRecord.
     */
    public ScaleWindowExtentsRecord() {
        setName("ScaleWindowExtents");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
