/*
 * Reads a pattern fill over a rectangle: a 32-bit raster operation followed by the rectangle in x,
 * y, width, height order via readXywhPanRectangle.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Record class for pattern block transfer records.
 */
public class PatBltRecord extends WmfRecord {
 
    protected int rasterOp = 0;
    protected PAN_Rectangle bounds = new PAN_Rectangle();
    
    public PatBltRecord(){
	setName("PatBlt");
    }

    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
        // Read as a full int before the rectangle; the field order in the stream must match.
        rasterOp = dataIn.readInt();
        bounds = readXywhPanRectangle(dataIn, bounds);

    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }
    
    /**
     * Returns the internal rectangle, so caller changes reach the record.
     */
    public PAN_Rectangle getBounds(){
	return bounds;
    }
    
    /**
     * Copies into the supplied rectangle, which must not be null, and returns it.
     */
    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
	bounds.setRectangle(this.bounds);
	return bounds;
    }

    //lint -e155 (Info -- left operand is not side effect free)
    public String toString() {
        StringBuffer sbDebug = new StringBuffer(super.toString());
        // The raster operation is shown in hexadecimal, e.g. 15728673 prints as 0xf00021.
        sbDebug.append(" rasterOp=0x" + Integer.toHexString(rasterOp));
        sbDebug.append(" rect=" + bounds);
        return sbDebug.toString();
    }

}
