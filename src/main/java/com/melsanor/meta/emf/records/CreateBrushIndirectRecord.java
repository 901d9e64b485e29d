/*
 * Reads a brush definition of four fields in stream order: an object index, style, color and
 * hatch. The style, color and hatch go into the single Brush this record owns, which getBrush
 * returns by reference.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.Brush;

import java.io.DataInput;
import java.io.IOException;

//------------------------------
// createBrushIndirect
//------------------------------
public class CreateBrushIndirectRecord extends NoBoundsRecord {

    /**
     * Taken from the record's first int, before any brush field.
     */
    private int index;
    private Brush brush = new Brush();

    public final int getIndex() {
        return index;
    }

    public final Brush getBrush() {
        return brush;
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        index = dataInput.readInt();
        brush.setStyle(dataInput.readInt());
        // Color parsing is delegated to the inherited readBrushColor, which must consume exactly
        // the bytes between style and hatch for the hatch read to line up.
        readBrushColor(dataInput, brush);
        brush.setHatch(dataInput.readInt());
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF CreateBrushIndirect: " + brush;
    }
}
