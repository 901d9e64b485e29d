/*
 * Declares a geometry entity read from GeometryData, with point, face and polygon counts, a
 * GeomCounts view, edge and loop iteration, point transformation, slicing by a plane into a
 * GeomSolid, and a map-keyed TriangleSource.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.GeometryData;
import com.melsanor.util.CtlPointArray;
import com.melsanor.util.IntIterator;

import java.util.Enumeration;
import java.util.Map;

/**
 * <p>Title: PAN interface GeomSurface</p>
 */
public interface GeomSurface extends GeometryEntity {
    /**
     * The flag values are 1, 2 and 4, one distinct bit each, and isFlagSet and setFlag take them
     * as a byte.
     */
    public static final byte FLAG_A = 1;
    public static final byte FLAG_B = 2;
    public static final byte FLAG_C = 4;

    int        getCountA();
    int        readFrom(GeometryData data);
    int        getPointCount();
    IntIterator getEdgeIterator();
    IntIterator        getLoopIterator(int index);
    void       transformPoints(int x, PAN_CtlPoint[] pt, PAN_CtlPoint[] pt2);
    Enumeration getEnumerationAt(PAN_CtlPoint rot);
    public int getIndexBetween(int x, int y);
    int        getFaceCount(int index);
    GeomCounts getCounts();
    GeomSolid  getSolidForPlane(PAN_CtlPlane plane, CtlPointArray array);
    boolean    isFlagSet(byte flag);
    void       setFlag(byte flag);
    TriangleSource getSurfaceForMap(Map map);
}
