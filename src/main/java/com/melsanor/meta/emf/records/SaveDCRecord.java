/*
 * A device context save entry with no payload, so read() consumes nothing and only dispatch and
 * toString() do work.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SaveDCRecord extends PointRecord {

    /**
     * The record body is empty, so nothing is read from the stream.
     */
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // no parameters to read
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() {
        return "EMF SaveDC";
    }
}
