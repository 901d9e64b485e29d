package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

/**
 * the specs for a line markup: a polyline of its two end points
 */
public class LineSpec extends PolyLineSpec {

    public LineSpec(MarkupEntitySpec la, PAN_CtlPoint start, PAN_CtlPoint end) {
        // The polygon holds exactly the two given points, start first, with a count of 2.
        super(la, new PAN_CtlPolygon(new PAN_CtlPoint[] { start, end }, 2));
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupLine";
    }
}
