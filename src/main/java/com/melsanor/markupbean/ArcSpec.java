package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;

/**
 * the specs for an arc markup
 */
public class ArcSpec extends MarkupEntitySpec {
    /**
     * Kept by reference; the entity copies it when the spec is applied.
     */
    PAN_Arc arc;

    public ArcSpec(MarkupEntitySpec la, PAN_Arc arc) {
        super(la);
        // The arc is not copied here, so changes to it show in this spec until it is applied.
        this.arc = arc;
    }

    @Override
    public String getEntityClassName() {
        // Kept as text, so renaming MarkupArc must update this.
        return "com.melsanor.markupbean.MarkupArc";
    }
}
