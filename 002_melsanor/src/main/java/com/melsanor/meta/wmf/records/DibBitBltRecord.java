package com.melsanor.meta.wmf.records;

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

    /**
     * Parse the record header in the bit-blt mode.
     */
    @Override
    protected void parseHeader(RecordHeader header) {
        // This uses the bit-blt header parsing instead of the default in BitmapRecord.
        parseBitBltHeader(header);
    }

    @Override
    public void read(DataInput in, RecordHeader header) throws IOException {
        parseHeader(header);
        readCornerRectangle(in, destRect);
        readCornerRectangle(in, srcRect);
        // When there is no bitmap, one extra short is consumed before the bitmap header to keep
        // the stream aligned.
        if (!hasBitmap())
            in.readShort();

        readBitmapHeader(in);
        // With a bitmap, the image size comes from the bitmap header and not from the record, so
        // readBitmapHeader must run first.
        if (hasBitmap()) {
            imageSize.x = bitmapDimension.width;
            imageSize.y = bitmapDimension.height;
            bitmap.read(in, imageSize, false);
        }
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }
}
