package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Scales the horizontal and vertical extents of the
 * current viewport by separate multiplicative factors.
 */
public class ScaleViewportExtentsRecord extends ScalingRecord {

    /**
     * The scale factors are read by ScalingRecord; only the visitor target differs from
     * ScaleWindowExtentsRecord.
     */
    public ScaleViewportExtentsRecord() {
        setName("ScaleViewportExtents");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
