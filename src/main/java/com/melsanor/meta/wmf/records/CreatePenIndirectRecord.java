/*
 * Reads a pen-creation record into one Pen2 allocated in the constructor. read takes style and
 * width, skips two bytes, then fills the color through the inherited helper. Visitors reach the
 * pen through getPen, and getBounds reports no area.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Create a logical pen for the metafile.
 */
public class CreatePenIndirectRecord extends WmfRecord {

    private com.melsanor.meta.attributes.Pen2 pen;

    public CreatePenIndirectRecord() {
        pen = new com.melsanor.meta.attributes.Pen2();
        setName("CreatePenIndirect");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput, com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        short style = stream.readShort();
        short width = stream.readShort();
        // Style and width are handed over together as read, each a signed 16-bit value.
        pen.setStyleAndWidth(style, width);
        // Without these two skipped bytes, readColorAttributes would start two bytes early and
        // misread the color.
        stream.skipBytes(2);
        readColorAttributes(stream, pen);
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

    /**
     * @return The pen which was created.
     */
    public com.melsanor.meta.attributes.Pen2 getPen() {
        return pen;
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Null whatever rectangle is passed; the argument is not touched.
        return null;
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
     */
    @Override
    public String toString() {
        return super.toString() + pen;
    }

}
