/*
 * Reads a pen definition: an object index, style and width, four skipped bytes, then the color.
 * All of these go into the one Pen2 this record owns.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.Pen2;

import java.io.DataInput;
import java.io.IOException;

//---------------------
// CreatePen
//---------------------
public class CreatePenRecord extends NoBoundsRecord {
    private int index;
    private Pen2 pen = new Pen2();

    public final int getIndex() {
        return index;
    }

    public final Pen2 getPen() {
        return pen;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        index = dataInput.readInt();
        int style = dataInput.readInt();
        int width = dataInput.readInt();
        // Style and width are passed together, so Pen2 receives both values at once rather than
        // through separate setters.
        pen.setStyleAndWidth(style, width);
        // These 4 bytes between the width and the color are skipped unread so the color read lines
        // up.
        dataInput.skipBytes(4);
        readPenColor(dataInput, pen);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF CreatePen index: " + index + ", pen: " + pen;
    }
}
