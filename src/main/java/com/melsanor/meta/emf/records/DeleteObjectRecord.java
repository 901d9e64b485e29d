/*
 * Reads a single int, the index of the object to delete, and exposes it to visitors and toString;
 * the record takes its no-bounds behavior from NullBoundsRecord.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

//------------------------
// DeleteObject
//------------------------
public class DeleteObjectRecord extends NullBoundsRecord {
    // delete object record

    private int index;

    /**
     * Index stays 0 until read() runs.
     */
    public DeleteObjectRecord() {
    }

    public final int getIndex() {
        return index;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        // The whole payload is this one int.
        index = dataInput.readInt();
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF DeleteObject: " + index;
    }}
