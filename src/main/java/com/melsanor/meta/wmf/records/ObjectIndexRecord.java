package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Base for records that carry only an object index; they report no bounds.
 */
public abstract class ObjectIndexRecord extends WmfRecord{

    protected int index;

    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
        // The index is a signed 16-bit value, so words above 0x7FFF read as negative.
        index = dataIn.readShort();
    }

    public int getIndex(){
        return index;
    }

    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
	// No bounds
	return null;
    }

    //lint -e155 (Info -- left operand is not side effect free)
    public String toString() {
        return super.toString() + 
            "index = " + index;
    }

}
