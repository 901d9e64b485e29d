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
    /**
     * Current number of polygons; the same count as GeomSurface.getCountA.
     */
    int getCountA();
    /**
     * Lowest number of polygons the surface was reduced to.
     */
    int getMinPolygonCount();
    /**
     * Takes a polygon count and returns the resolution level index for it.
     */
    int getCountIndex(int count);
    int getCountFiltered(int loopId, boolean debug);
    int getCountFromStream(int loopId, GeometryData stream, boolean debug);
}
