package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class IntersectClipRectRecord extends WmfRecord{


    protected PAN_Rectangle bounds = new PAN_Rectangle();

    public IntersectClipRectRecord() {
        setName("IntersectClipRect");
    }

    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
        // Same corner layout as EllipseRecord.
        bounds = readCornerPanRectangle(dataIn, bounds);
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }
    
    /**
     * Returns the clip rectangle itself. The one-argument form returns null, so clipping is not
     * counted as drawn area.
     */
    public PAN_Rectangle getBounds(){
	return bounds;
    }
   
    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
	// A clipping record contributes no bounds of its own
	return null;
    }

    //lint -e155 (Info -- left operand is not side effect free)
    public String toString() {
        return super.toString() + bounds;
    }

}
