/*
 * World-transform record whose six-float matrix is parsed by TransformRecord; it adds visitor
 * dispatch and a label printing that matrix.
 */
package com.melsanor.meta.emf.records;

// SetWorldTransform
public class SetWorldTransformRecord extends TransformRecord {

    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF SetWorldTransform: " + getXForm();
    }
}
