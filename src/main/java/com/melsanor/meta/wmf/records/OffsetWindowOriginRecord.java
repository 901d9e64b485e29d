package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Record class for offset window origin records.
 */
public class OffsetWindowOriginRecord extends PointRecord{
 
    /**
     * The offset is read as a point by PointRecord, and no bounds are reported.
     */
    public OffsetWindowOriginRecord(){
	setName("OffsetWindowOrigin");
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }

}
