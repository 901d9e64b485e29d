package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * the specs for a polyline markup: the common entity properties and the points
 */
public class PolyLineSpec extends MarkupEntitySpec {
    /**
     * Kept by reference; the entity copies the points when the spec is applied.
     */
    PAN_CtlPolygon polygon;

    public PolyLineSpec(MarkupBean con, PAN_CtlPolygon polygon) {
        super(con);
        this.polygon = polygon;
    }

    /**
     * The polygon is kept by reference, so changes to it before the spec is applied show in the
     * entity.
     */
    public PolyLineSpec(MarkupEntitySpec la, PAN_CtlPolygon polygon) {
        super(la);
        this.polygon = polygon;
    }

    public PolyLineSpec(PolyLineSpec a) {
        super(a);
        // The copy shares the source's polygon object, not a copy of its points.
        polygon = a.getPolygon();
    }

    public PAN_CtlPolygon getPolygon() {
        return polygon;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupPolyline";
    }
}
