/*
 * Clip-exclusion record that reuses IntersectClipRectRecord's parsing and clip rectangle, changing
 * only its visitor overload and its label.
 */
package com.melsanor.meta.emf.records;

// ExcludeClipRect
public class ExcludeClipRectRecord extends IntersectClipRectRecord {

    public ExcludeClipRectRecord(RecordState2 recordState2) {
        super(recordState2);
    }

    /**
     * Overridden so that this, typed as the subclass, selects the visitor's own overload instead
     * of the parent's.
     */
    @Override
    public void accept(RecordVisitor visitor) throws InterruptedException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "EMF ExcludeClipRect: " +
                getClipRect();
    }
}
