/*
 * Base for bitmap records that carry a source extent next to the destination geometry inherited
 * from RenderState. Subclasses call readExtent at the point in their stream layout where the
 * extent appears, and may later overwrite it with setExtent. The extent also sets the size of the
 * rectangle boundsInto reports.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

public abstract class SizedRecord extends RenderState {
    // base of bitmap records that carry a source extent

    protected Dimension extent = new Dimension();

    public SizedRecord(RecordState2 recordState2) {
        super(recordState2);
    }
    /**
     * Final, so every subclass reports the stored extent unchanged.
     */
    @Override
    public final double getExtentWidth() {
        return extent.getWidth();
    }

    @Override
    public final double getExtentHeight() {
        return extent.getHeight();
    }

    /**
     * Places the source extent at the source start point, e.g. start (5,7) and extent 20x10 give
     * the frame 5,7,20,10.
     */
    public PAN_Rectangle boundsInto(PAN_Rectangle into) {
        into.setFrame(getStartPoint().x, getStartPoint().y, getExtentWidth(), getExtentHeight());
        return into;
    }

    /**
     * Reads into the existing Dimension in place.
     */
    protected void readExtent(DataInput dataInput) throws IOException {
        readSize(dataInput, extent);
    }

    protected void setExtent(double width, double height) {
        extent.setSize(width, height);
    }
}
