/*
 * Base for records that carry a single color. Each record allocates one ColorAttribute, and read
 * fills it through the inherited readColorAttributes. Subclasses supply only their name and
 * accept, and getBounds reports no area.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.ColorAttribute;

import java.io.DataInput;
import java.io.IOException;

/**
 * Base class for setting a color.
 */
public abstract class SetColorRecord extends WmfRecord {

    protected ColorAttribute color;

    public SetColorRecord() {
        color = new ColorAttribute();
        setName("SetColor");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput, com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        // Fills the same object that getColor returns, so a holder of that object sees any later
        // read.
        readColorAttributes(stream, color);
    }

    /**
     * @return color
     */
    public ColorAttribute getColor() {
        return color;
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Null whatever rectangle is passed.
        return null;
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
     */
    @Override
    public String toString() {
        return super.toString() + color;
    }
}
