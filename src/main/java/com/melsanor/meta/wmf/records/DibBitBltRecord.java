package com.melsanor.meta.wmf.records;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * Copies the contents of a source bitmap to a
 * destination rectangle, with or without text and background color.
 */
public class DibBitBltRecord extends BitmapRecord {

    public DibBitBltRecord() {
        setName("DibBitBlt");
    }

    @Override
    public void read(DataInput in, RecordHeader header) throws IOException {
        parseHeader(header);
        rop = in.readInt();
        srcRect.y = in.readShort();
        srcRect.x = in.readShort();
        if (!hasBitmap())
            in.readShort(); // reserved
        Rectangle dest = new Rectangle();
        readHwyx(in, dest);
        srcRect.width = dest.width;
        srcRect.height = dest.height;
        setDestination(dest);
        readBitmap(in);
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
