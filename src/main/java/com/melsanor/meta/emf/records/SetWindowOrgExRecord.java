/*
 * Reads one point, the window origin, into a point this record owns, and exposes it to visitors
 * and toString.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

// SetWindowOrgEx
public class SetWindowOrgExRecord extends PointRecord {
    /**
     * Owned by each record rather than taken from RecordState2, so it stays valid after later
     * records are read.
     */
    private PAN_CtlPoint point = new PAN_CtlPoint();

    public final PAN_CtlPoint getPoint() {
        return point;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        // Fills the existing point in place, so the object getPoint returns is the same before and
        // after read().
        readPoint(dataInput, point);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF SetWindowOrgEx: " + point;
    }
}
