package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Set the x and y coordinates of the window origin.
 */
public class SetWindowOriginRecord extends PointRecord {

    /**
     * The origin is read by PointRecord as a single point.
     */
    public SetWindowOriginRecord() {
        setName("SetWindowOrigin");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
