/*
 * Keeps the rectangle and base data of RectangleSpec, and differs from it only in the entity class
 * name it returns.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

/**
 * the specs for a cloud markup
 */
public class CloudSpec extends RectangleSpec {

    public CloudSpec(MarkupEntitySpec la, PAN_Rectangle rect) {
        super(la, rect);
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupCloud";
    }
}
