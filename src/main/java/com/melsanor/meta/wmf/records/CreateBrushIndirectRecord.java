/*
 * Reads a brush-creation record into one Brush that the constructor allocates. read fills its
 * style, then its color through the inherited readColorAttributes, then its hatch, in that stream
 * order. Visitors reach the record through accept and take the brush from getBrush, while
 * getBounds reports no area.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Create a logical brush for the meta file.
 */
public class CreateBrushIndirectRecord extends WmfRecord {

    private com.melsanor.meta.attributes.Brush brush;

    public CreateBrushIndirectRecord() {
        brush = new com.melsanor.meta.attributes.Brush();
        setName("CreateBrushIndirect");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput, com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        // The fields must be read in stream order: style, color, hatch. Reordering them would
        // shift every later value.
        short style = stream.readShort();
        brush.setStyle(style);
        readColorAttributes(stream, brush);
        short hatch = stream.readShort();
        brush.setHatch(hatch);
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

    /**
     * @return The brush which was created.
     */
    public com.melsanor.meta.attributes.Brush getBrush() {
        return brush;
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // The record has no extent, so null is returned whatever rectangle is passed, and the
        // argument is left untouched.
        return null;
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
     */
    @Override
    public String toString() {
        return super.toString() + getBrush();
    }
}
