/*
 * Declares access to indexed curves: iteration over the curve indices of a loop or loop segment,
 * start and end indices per face and loop, control points D through I, per-curve order, kind,
 * flags, length and open or closed state, and loading from a ConvertedInputStream with a validity
 * check.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;

/**
 * <p>Title: PAN interface GeomCurve</p>
 */
public interface GeomCurve {
    int getOrderCount(int index);
    com.melsanor.util.IntIterator getCurveIterator(int loopId);
    int getCurveIndex(int loopId, int segmentId);
    com.melsanor.util.IntIterator getCurveSegments(int loopId, int segmentId);
    int getCurveStart(int faceId, int loopId);
    /**
     * Each point getter takes an index and a caller-supplied PAN_CtlPoint, and returns a
     * PAN_CtlPoint.
     */
    PAN_CtlPoint getPoint(int index, PAN_CtlPoint pnt);
    int getCurveEnd(int faceId, int loopId);
    int getCurveParamCount(int index);
    PAN_CtlPoint getCurvePointD(int index, PAN_CtlPoint pntD);
    PAN_CtlPoint getCurvePointE(int index, PAN_CtlPoint pntE);
    PAN_CtlPoint getCurvePointF(int index, PAN_CtlPoint pntF);
    PAN_CtlPoint getCurvePointG(int index, PAN_CtlPoint pntG);
    int getCurveFlag(int index, int paramId);
    VueArcInfo getArcInfo(int idx);
    boolean isCurveClosed(int index);
    boolean isCurveOpen(int index);
    int getCurveKind(int index);
    PAN_CtlPoint getCurvePointH(int index, PAN_CtlPoint pntH);
    PAN_CtlPoint getCurvePointI(int index, PAN_CtlPoint pntI);
    int getCurveOrder(int index);
    double getCurveLength(int index);
    boolean readFrom(ConvertedInputStream stream);
    boolean isValid();
}
