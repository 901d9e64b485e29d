/*
 * Adds one insertion point to the spec. Each constructor hands a bean, a spec or another insertion
 * point spec to the superclass, and keeps the point by reference.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * the specs for a markup placed at one point
 */
public class InsertionPointSpec extends MarkupEntitySpec {
    private final PAN_CtlPoint insertionPoint;

    public InsertionPointSpec(MarkupBean con, PAN_CtlPoint p) {
        super(con);
        insertionPoint = p;
    }

    public InsertionPointSpec(MarkupEntitySpec la, PAN_CtlPoint p) {
        super(la);
        insertionPoint = p;
    }

    public InsertionPointSpec(InsertionPointSpec a) {
        super(a);
        // The source's point object is shared, not copied.
        insertionPoint = a.getInsertionPoint();
    }

    public PAN_CtlPoint getInsertionPoint() {
        return insertionPoint;
    }
}
