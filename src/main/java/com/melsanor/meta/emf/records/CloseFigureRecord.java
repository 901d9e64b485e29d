/*
 * Figure-closing marker that reads nothing of its own, relying on NoOpRecord, and adds only
 * visitor dispatch and a fixed label.
 */
package com.melsanor.meta.emf.records;

// CloseFigure
public class CloseFigureRecord extends NoOpRecord {

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF CloseFigure";
    }
}
