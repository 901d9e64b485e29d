package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.markupbean.convert.FontInfo;
import com.melsanor.meta.attributes.Font2;

import java.io.DataInput;
import java.io.IOException;

/**
 * Create a logical font for the metafile.
 */
public class CreateFontIndirectRecord extends WmfRecord {

    private Font2 font;

    public CreateFontIndirectRecord() {
        font = new Font2();
        setName("CreateFontIndirect");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput, com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        // A new FontInfo is created for each read, and only the fields copied into font are kept.
        FontInfo fi  = new FontInfo();
        // The second argument is passed through to FontInfo.read unchanged.
        fi.read(stream, true);
        // Transfer the info from the FontInfo to the font attribute.
        font.setAttributes(fi.toFont(),
        		fi.getEscapement(), fi.getOrientation(),
        		fi.getFamily());
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

    /**
     * @return The font which was created.
     */
    public Font2 getFont() {
        return font;
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
     */
    @Override
    public String toString() {
        return super.toString() + " font = " + font;
    }

}
