/*
 * Declares a geometry entity made of indexed points: visibility and color, vertex iteration, the
 * first three points, per-index weights and points, tesselation through a Tesselator, and
 * Enumeration views chosen by PMI filter, face index, index array, distance or none. Range,
 * attachment, boundedness and closure are queried against a GeometryContext.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.pmi.PrimitiveFactory;

import java.awt.Color;
import java.util.Enumeration;

/**
 * <p>Title: PAN interface GeomShape</p>
 */
public interface GeomShape extends GeometryEntity {
    boolean    isVisible();
    Color      getColor();
    com.melsanor.util.IntIterator getVertexIterator();
    PAN_CtlPoint      getFirstPoint();
    PAN_CtlPoint      getSecondPoint();
    PAN_CtlPoint      getThirdPoint();
    int         getIndexCount(int direction);
    void        tesselate(Tesselator tess);
    double      getWeight(int i);
    PAN_CtlPoint      getPointAt(int index, PAN_CtlPoint point_r);
    PAN_CtlPoint      getPointCopyAt(int index, PAN_CtlPoint point_r);
    Enumeration getEnumerationFor(PrimitiveFactory primitiveFactory, PmiFilter pmiFilter);
    Object      getValueAt(Object command, int index);
    /**
     * Takes a range to fill, the context and a reset flag, and returns a PAN_CtlRange.
     */
    PAN_CtlRange getRangeFor(PAN_CtlRange range, GeometryContext geometryContext, boolean reset);
    boolean     isAttached(GeometryContext geometryContext);
    boolean     isBounded(GeometryContext geometryContext);
    boolean     isClosed(GeometryContext geometryContext);
    Enumeration getAllEnumeration();
    Enumeration getEnumerationForIndex(int faceNum);
    Enumeration getEnumerationForIndices(int[] indexArray);
    Enumeration getEnumerationForRange(int distance, int[] points);
    Enumeration getEnumerationAll();
}
