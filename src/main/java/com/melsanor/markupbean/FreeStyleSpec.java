package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * the specs for a free style markup: one polygon per stroke
 */
public class FreeStyleSpec extends MarkupEntitySpec {
    PAN_CtlPolygon[] polys;
    boolean m_isMultiSegment;

    public FreeStyleSpec(MarkupEntitySpec la, PAN_CtlPolygon[] polys, boolean isMultiSegment) {
        super(la);
        this.polys = polys;
        m_isMultiSegment = isMultiSegment;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupFreeStyle";
    }
}
