package com.melsanor.markupbean;

/**
 * the specs for a cumulative distance measure markup
 */
public class CDistanceSpec extends MeasureSpec {

    public CDistanceSpec(MeasureSpec a) {
        super(a);
    }

    @Override
    public String getEntityClassName() {
        // Kept as text; it must match the MarkupCDistance class.
        return "com.melsanor.markupbean.MarkupCDistance";
    }
}
