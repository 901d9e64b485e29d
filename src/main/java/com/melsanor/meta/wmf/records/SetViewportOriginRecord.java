package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Set the x and y coordinates of the viewport origin.
 */
public class SetViewportOriginRecord extends PointRecord {

    /**
     * The origin is read by PointRecord as a single point.
     */
    public SetViewportOriginRecord() {
        setName("SetViewportOrigin");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
