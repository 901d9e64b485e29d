/*
 * Reads an object index through ObjectIndexRecord and passes the finished record to a
 * RecordVisitor by double dispatch.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class DeleteObjectRecord extends ObjectIndexRecord {

    public DeleteObjectRecord() {
        setName("DeleteObject");
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }

}
