/*
 * Records a move of the current position to one point, read by PointRecord and passed to the
 * visitor.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class MoveToRecord extends PointRecord {

    public MoveToRecord() {
        setName("MoveTo");
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }

}
