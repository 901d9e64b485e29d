/*
 * Reads a path's bounding rectangle and reports a copy of it through boundsInto. The rectangle is
 * RecordState2's shared bounds, so it holds these values only until another record from the same
 * state reads into it. StrokePathRecord reuses this parsing unchanged.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

// StrokeAndFillPath
public class StrokeAndFillPathRecord extends ShapeRecord {
    /**
     * Shared with EllipseRecord and any other user of RecordState2.getBounds, not owned by this
     * record.
     */
    private PAN_Rectangle bounds;

    public StrokeAndFillPathRecord(RecordState2 recordState2) {
        bounds = recordState2.getBounds();
    }

    public final PAN_Rectangle getBounds() {
        return bounds;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        // Uses the inherited readRectangle, unlike EllipseRecord, which computes the size itself.
        readRectangle(dataInput, bounds);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public PAN_Rectangle boundsInto(PAN_Rectangle into) {
        // Copies the values so the caller keeps them after the shared bounds change.
        into.setRectangle(bounds);
        return into;
    }

    @Override
    public String toString() {
        return "EMF StrokeAndFillPath";
    }
}
