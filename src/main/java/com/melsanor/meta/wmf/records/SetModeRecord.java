package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public abstract class SetModeRecord extends WmfRecord{

    private int mode = 0;

    public SetModeRecord(){
        setName("SetMode");
    }


    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
       // Data size 2 reads a 32-bit mode, any other nonzero size reads a 16-bit one, and size 0 is
       // rejected.
       switch(recHdr.getDataSize()){
           case 0:
            // Bad record
            throw new IOException("Corrupted record");
           case 2:
           	mode = dataIn.readInt();
           	break;
           default:
           	mode = dataIn.readShort();
           	break;
           }
    }

    public int getMode(){
        return mode;
    }

    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
	return null;
    }

    //lint -e155 (Info -- left operand is not side effect free)
    public String describeMode(){
        return " mode = " + mode;
    }

    //lint -e155 (Info -- left operand is not side effect free)
    public String toString() {
        return super.toString() + describeMode();
    }
}
