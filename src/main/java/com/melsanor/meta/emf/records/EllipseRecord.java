/*
 * Reads an ellipse's bounding box as four ints and stores it as origin plus size in a rectangle.
 * That rectangle is RecordState2's shared bounds, so it holds this ellipse only until another
 * record from the same state is read.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

// Ellipse
public class EllipseRecord extends ShapeRecord {
    /*
     * Bounding rectangle defining the ellipse or circle.
     */

    private PAN_Rectangle bounds;

    /**
     * Keeps a reference to the shared bounds rather than a copy, so StrokeAndFillPathRecord
     * instances built from the same RecordState2 write into the same rectangle.
     */
    public EllipseRecord(RecordState2 recordState2) {
        bounds = recordState2.getBounds();
    }

    public PAN_Rectangle getBounds() {
        return bounds;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        int left = dataInput.readInt();
        int top = dataInput.readInt();
        int right = dataInput.readInt();
        int bottom = dataInput.readInt();
        // The edges are inclusive, so the size adds one: left 10 and right 19 give width 19 - 10 +
        // 1 = 10.
        bounds.setRectangle(left, top, right - left + 1, bottom - top + 1);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public PAN_Rectangle boundsInto(PAN_Rectangle into) {
        into.setRectangle(getBounds());
        return into;
    }

    @Override
    public String toString() {
        return "EMF Ellipse: " + getBounds();
    }
}
