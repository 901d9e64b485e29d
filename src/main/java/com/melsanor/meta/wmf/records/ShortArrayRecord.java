/*
 * Consumes a record by skipping its body rather than parsing it, and exposes an element array with
 * bounds-checked access and a debug dump.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class ShortArrayRecord extends WmfRecord{
    private static final boolean DEBUG_ENABLED = false;
    private short[] elements = null;
    private int count = 0;

    // The record contents are skipped: 3 words of header, 2 bytes per word
    public void read(DataInput dataIn,  RecordHeader recHdr)throws IOException{
	// getSize counts 16-bit words including a 3-word header, so e.g. size 10 skips 2*7 = 14 bytes.
	dataIn.skipBytes(2 * (recHdr.getSize() - 3));
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }

    /**
     * Returns 0 unless elements exist and index is above 0 and below count.
     */
    public short getElement(int index) {
	short value = 0;
	if (elements != null && index > 0 && index < count) {
	    value = elements[index];
	}
	return value;
    }
    /**
     * Reports 0 while elements is null, otherwise count.
     */
    public int getCount(){
        int number = 0;
	if (elements == null){
            ;
	} else {
	    number = count;
	}
        return number;
    }

    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
	// Nothing to do
	return null;
    }

    //lint -e155 (Info -- left operand is not side effect free)
    public String toString() {
        StringBuffer sbDebug = new StringBuffer(super.toString());
        if (elements != null) {
	    // Arrays of 1024 or more entries print only their first 16 values, in hex.
	    if (count < 1024) {
		for (int i = 0; i < count; i++) {
		    sbDebug.append("\n[" + i + "] = 0x" + Integer.toHexString(elements[i]));
		}
	    } else {
		sbDebug.append("element too big to print\n");
		for (int i = 0; i < 16; i++) {
		    sbDebug.append("0x" + Integer.toHexString(elements[i]) + " ");
		}
	    }
        }
        return sbDebug.toString();
    }
}
