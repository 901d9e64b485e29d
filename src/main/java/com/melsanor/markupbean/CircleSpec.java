/*
 * Keeps the arc and base data of ArcSpec, and differs from it only in the entity class name it
 * returns.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;

/**
 * the specs for a circle markup
 */
public class CircleSpec extends ArcSpec {

    public CircleSpec(MarkupEntitySpec la, PAN_Arc arc) {
        super(la, arc);
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupCircle";
    }
}
