package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

public class DibStretchBltRecord extends BitmapRecord{

    public DibStretchBltRecord() {
        setName("DibStretchBlt");
    }

    protected void readHeader(RecordHeader recHdr){
	initFromHeader(recHdr);
    }

    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
        readHeader(recHdr);
             
        readParams(dataIn, rasterParams);
        if (hasBitmap()) {
          readParams(dataIn, bitmapParams);
        }
        readParams(dataIn, sourceParams);
        if (!hasBitmap()) {
          short junk;
          junk = dataIn.readShort();  // reserved word
        }
        readDestination(dataIn);
        if (hasBitmap()) {
          bitmap.readData(dataIn, bitmapParams, false);
        }
        finishRead();

    }
    
    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }
    
}
