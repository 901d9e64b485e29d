/*
 * Draws a pie wedge, reusing all of ArcRecord's data and changing only the name and visitor
 * dispatch.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class PieRecord extends ArcRecord {

    public PieRecord() {
        setName("Pie");
    }
    
    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }
    
}
