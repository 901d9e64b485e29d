/*
 * Path-start marker that reads nothing of its own, relying on NoOpRecord, and adds only visitor
 * dispatch and a fixed label.
 */
package com.melsanor.meta.emf.records;

// BeginPath
public class BeginPathRecord extends NoOpRecord {

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF BeginPath";
    }}
