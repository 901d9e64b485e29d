package com.melsanor.markupbean;

/**
 * the specs for a 3D vertex markup
 */
public class Vertex3DSpec extends MeasureSpec {

    public Vertex3DSpec(MeasureSpec a) {
        super(a);
    }

    @Override
    public String getEntityClassName() {
        // The entity class for this spec, given by its full name.
        return "com.melsanor.markupbean.Markup3DVertex";
    }
}
