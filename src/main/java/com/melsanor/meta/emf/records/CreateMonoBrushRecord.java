/*
 * Reads a brush record using the same layout and recovery as CreateDibPatternBrushPtRecord. It
 * differs only in the pattern code given to readBrush and in its visitor overload and label.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

//---------------------------------------
// createMonoBrush
//---------------------------------------
public class CreateMonoBrushRecord extends CreateDibPatternBrushPtRecord {
    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        // Pattern code 9 instead of the parent's 6.
        readBrush(dataInput, recordState, 9);
    }

    /**
     * Overridden so that this, typed as CreateMonoBrushRecord, picks the visitor's own overload
     * instead of the parent's.
     */
    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF CreateMonoBrush: " + getBrush();
    }
}
