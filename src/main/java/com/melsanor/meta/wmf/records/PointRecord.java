/*
 * Base for records holding a single control point; subclasses add only a name and visitor
 * dispatch.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public abstract class PointRecord extends WmfRecord{

    protected PAN_CtlPoint point = new PAN_CtlPoint();
    
    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
	// readCtlPoint returns the point to keep; the field is reassigned from its result.
	point = readCtlPoint(dataIn, point);
    }

    public PAN_CtlPoint getPoint(){ 
        return point;
    }

    /**
     * Point records report no bounds, so callers must handle null.
     */
    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
	return null;
    }
    
    //lint -e155 (Info -- left operand is not side effect free)
    public String toString(){
        return super.toString() + point;
    }

}
