package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Generate triangle strip data from some original source.
 *
 */
public interface TriangleSource {

    /**
     * Answer whether the source is ready to give strips.
     */
    public boolean isReady();

    public TriangleStrip extractStrip(TriangleStrip stripResult, boolean ccw);

    public PAN_CtlPoint getVertex(int index, PAN_CtlPoint result);

    public PAN_CtlPoint getNormal(int index, PAN_CtlPoint result);

}
