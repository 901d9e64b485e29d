/*
 * Describes a polygon markup by PolyLineSpec's common properties and points, differing only in the
 * entity class it names.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * the specs for a polygon markup
 */
public class PolygonSpec extends PolyLineSpec {

    public PolygonSpec(MarkupEntitySpec la, PAN_CtlPolygon polygon) {
        super(la, polygon);
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupPolygon";
    }
}
