/*
 * Path-end marker that reads nothing of its own, relying on NoOpRecord, and adds only visitor
 * dispatch and a fixed label.
 */
package com.melsanor.meta.emf.records;

// End Path
public class EndPathRecord  extends NoOpRecord {

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF EndPath";
    }
}
