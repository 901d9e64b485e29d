/*
 * ArcTo drawing record whose fields, parsing and describe() text are all inherited; it adds only
 * its own visitor dispatch and label.
 */
package com.melsanor.meta.emf.records;

// ArcTo
public class ArcToRecord extends ArcRecord {

    public ArcToRecord(RecordState2 recordState2) {
        super(recordState2);
    }

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF ArcTo: " + describe();
    }
}
