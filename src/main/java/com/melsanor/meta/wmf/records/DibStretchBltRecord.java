/*
 * Parses a stretched device-independent bitmap transfer in a fixed order: raster operation, source
 * rectangle, an optional reserved word, destination rectangle, then the bitmap itself.
 */
package com.melsanor.meta.wmf.records;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

public class DibStretchBltRecord extends BitmapRecord{

    public DibStretchBltRecord() {
        setName("DibStretchBlt");
    }


    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
        // parseHeader runs first so the header is processed before hasBitmap decides whether a
        // reserved word follows.
        parseHeader(recHdr);
        rop = dataIn.readInt();
        readHwyx(dataIn, srcRect);
        if (!hasBitmap()) {
          // The value is read only to move the stream past it, and then discarded.
          dataIn.readShort();  // reserved word
        }
        Rectangle dest = new Rectangle();
        readHwyx(dataIn, dest);
        setDestination(dest);
        readBitmap(dataIn);
    }
    
    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }
    
}
