/*
 * Stroke-only path record that reuses the parent's bounds parsing and changes only its visitor
 * overload and label.
 */
package com.melsanor.meta.emf.records;

// StrokePath
public class StrokePathRecord extends StrokeAndFillPathRecord {

    public StrokePathRecord(RecordState2 recordState2) {
        super(recordState2);
    }

    /**
     * Overridden so that this, typed as StrokePathRecord, selects the visitor's own overload
     * rather than the parent's.
     */
    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF StrokePath";
    }
}
