package com.melsanor.markupbean;

/**
 * the specs for an area measure markup
 */
public class AreaSpec extends MeasureSpec {

    public AreaSpec(MeasureSpec a) {
        super(a);
    }

    @Override
    public String getEntityClassName() {
        // Kept as text; it must match the MarkupArea class.
        return "com.melsanor.markupbean.MarkupArea";
    }
}
