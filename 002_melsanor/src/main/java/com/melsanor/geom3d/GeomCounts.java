package com.melsanor.geom3d;

import com.melsanor.io.GeometryData;

/**
 * <p>Title: PAN interface GeomCounts</p>
 */
public interface GeomCounts {
    /**
     * Totals for one surface, as returned by GeomSurface.getCounts.
     */
    int getPointCount();
    int getFaceCount();
    int getLoopCount();
    int getCountA();
    int getCountB();
    /**
     * Takes a loop number and returns the count for that loop.
     */
    int getCountAt(int loop);
    int getCountFiltered(int loopId, boolean debug);
    int getCountFromStream(int loopId, GeometryData stream, boolean debug);
}
