/*
 * Reads one point from the stream into a reused point object and passes itself to the visitor;
 * toString labels it MoveToEx.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

public class MoveToRecord extends PointRecord {

    private PAN_CtlPoint point = new PAN_CtlPoint();


    public final PAN_CtlPoint getPoint() {
        return point;
    }


    @Override
    public void read(DataInput stream, RecordState recordState) throws IOException {
        // Fills the existing point in place, so a reference from getPoint sees the new value.
        readPoint(stream, point);
    }


    @Override
    public void accept(RecordVisitor recordVisitor) throws InterruptedException {
        recordVisitor.visit(this);
    }


    @Override
    public String toString() {
        return "EMF MoveToEx: " + point;
    }
}
