/*
 * Records a line drawn to one point, read by PointRecord and passed to the visitor.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class LineToRecord extends PointRecord {

    public LineToRecord() {
        setName("LineTo");
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }

}
