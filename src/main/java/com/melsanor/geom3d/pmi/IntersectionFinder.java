/*
 * Tests a pick ray against the visited shapes and appends RayHit entries to the caller's results
 * list. startPoint is the ray origin and endPoint its direction. Each primitive visit first checks
 * the primitive's start and end points with addPointHit, which adds code-9 hits numbered from the
 * depth count. It then casts the ray against the primitive's edges with intersectSegments, which
 * stops at the first edge hit and adds a code-8 entry carrying the hit count and a code-5 entry
 * carrying the id. PointPrimitive nodes move the ray into their child space and restore it
 * afterwards. Both pools are marked and reset by index, so nested calls reuse the same scratch
 * storage; setHitCount and setDepthCount must be called before visiting because they feed the
 * recorded numbers.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.RayHit;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.List;

public class IntersectionFinder extends AbstractPMIVisitor implements ShapeVisitor {
    /**
     * Recorded as the number in every code-5 edge hit.
     */
    private int id = 0;
    private int hitCount = 0;
    /**
     * Point hits are numbered from this value plus one.
     */
    private int depthCount = 0;
    private PAN_CtlPoint startPoint = null;
    /**
     * Used as the ray direction. The projections in addPointHit and intersectSegments give true
     * distances only when it has unit length.
     */
    private PAN_CtlPoint endPoint = null;
    /**
     * Current hit tolerance; it starts equal to baseWidth and is rescaled under PointPrimitive
     * matrices, while baseWidth keeps the unscaled value.
     */
    private double startWidth = 0.0d;
    private double baseWidth = 0.0d;
    private List results = null;
    /**
     * Set by any edge hit and never cleared here, so it reports whether any hit occurred since
     * construction.
     */
    private boolean hit = false;
    private HMatrix transform;
    private final MatrixPool matrixPool;
    private final PointPool rangePool;

    public IntersectionFinder(int id, PAN_CtlPoint startPoint, PAN_CtlPoint endPoint, double width, List results, GeomShape shape, GeometryContext ctx, Enumeration elements) {
        super(elements, shape, true, ctx, 2);
        this.id = id;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.baseWidth = width;
        this.startWidth = width;
        this.results = results;
        this.transform = null;
        this.rangePool = new PointPool();
        this.matrixPool = new MatrixPool();
    }

    private int getId() {
        return this.id;
    }

    public void setHitCount(int count) {
        this.hitCount = count;
    }

    private int getHitCount() {
        return this.hitCount;
    }

    public void setDepthCount(int count) {
        this.depthCount = count;
    }

    private int getDepthCount() {
        return this.depthCount;
    }

    @Override
    public void visit(LineSegment shape) {
        visitPrimitive(shape);
    }

    @Override
    public void visit(EllipticArc shape) {
        visitPrimitive(shape);
    }

    @Override
    public void visit(SplineCurve shape) {
        visitPrimitive(shape);
    }

    @Override
    public void visit(Polyline shape) {
        visitPrimitive(shape);
    }

    /**
     * With unrotated text, only the translation part of the text transform is used while this
     * shape is being tested; the flag is set back afterwards.
     */
    @Override
    public void visit(TextShape shape) {
        if (getRenderState().isFillDefault()) {
            shape.setUseMatrixTransform(false);
            visitPrimitive(shape);
            shape.setUseMatrixTransform(true);
            return;
        }
        visitPrimitive(shape);
    }

    @Override
    public void visit(CurvePoint shape) {
        visitPrimitive(shape);
    }

    @Override
    public void visit(NurbsCurve shape) {
        // Only the control points are tested, each against the ray with the current width; no
        // edges are cast against.
        PAN_CtlPoint[] pts = shape.getControlPoints();
        if (pts != null && pts.length > 0) {
            int di = getDepthCount();
            for (int i = 0; i < pts.length; i++) {
                // Point numbers start at depth count + 1, so each control point gets its own id.
                addPointHit(shape.getTypeCode(), this.startPoint, this.endPoint, this.startWidth, pts[i], this.results, di + i + 1);
            }
        }
    }

    /**
     * Transforms the ray into the child space, visits the children, then restores the ray and both
     * pools even if an exception is thrown.
     */
    @Override
    public void visit(PointPrimitive s) {
        // Marks the pool so the two ray copies and any transformed points are all released by the
        // outer finally.
        int startIndex = this.rangePool.getIndex();
        PAN_CtlPoint lineStart = this.rangePool.grow();
        PAN_CtlPoint lineEnd = this.rangePool.grow();
        try {
            lineStart.setPoint(this.startPoint);
            lineEnd.setPoint(this.endPoint);
            // With a null state the node is skipped entirely: no children are visited and
            // restoreState is not called.
            VisitState state = visitAt(s, lineStart, lineEnd);
            if (state != null) {
                int matrixMark = this.matrixPool.getIndex();
                try {
                    boolean hasTransform = state.hasMatrix();
                    // Saving the current ray lets nested PointPrimitives stack transforms and
                    // unwind them in reverse order.
                    HMatrix prevTransform = this.transform;
                    PAN_CtlPoint prevStart = this.startPoint;
                    PAN_CtlPoint prevEnd = this.endPoint;
                    double prevWidth = this.startWidth;
                    try {
                        if (hasTransform) {
                            HMatrix matrix = state.getMatrix();
                            // These points come from rangePool and stay allocated until the outer
                            // finally resets the index, so they remain valid for the whole
                            // visitChildren call.
                            this.startPoint = matrix.transform(lineStart, this.rangePool.grow());
                            // The direction is transformed without translation and renormalised,
                            // and the hit width is scaled to match the matrix.
                            this.endPoint = matrix.transformRelative(lineEnd, this.rangePool.grow());
                            this.endPoint.normalize();
                            // For example, base width 0.5 under a matrix of scale 2 gives a width
                            // of 1.0 in child space.
                            this.startWidth = this.baseWidth * matrix.getScale();
                        }
                        visitChildren(s);
                    } finally {
                        if (hasTransform) {
                            this.startWidth = prevWidth;
                            this.endPoint = prevEnd;
                            this.startPoint = prevStart;
                            this.transform = prevTransform;
                        }
                    }
                } finally {
                    this.matrixPool.setIndex(matrixMark);
                    // restoreState runs only when visitAt returned a state.
                    restoreState();
                }
            }
        } finally {
            this.rangePool.setIndex(startIndex);
        }
    }

    @Override
    public void visit(Segment shape) {
        visitPrimitive(shape);
    }

    @Override
    public void visit(CircleEntity shape) {
        visitPrimitive(shape);
    }

    /**
     * These shapes produce no hits, and their contents are not visited by this class.
     */
    @Override
    public void visit(PolygonEntity shape) {
    }

    @Override
    public void visit(NestedPrimitive shape) {
    }

    @Override
    public void visit(KindedElement shape) {
    }

    /**
     * Point hits and edge hits are both appended; the early return in intersectSegments does not
     * remove point hits already added.
     */
    private void visitPrimitive(GeometryPrimitive primitive) {
        intersectPrimitive(primitive, this.startPoint, this.endPoint, this.startWidth, this.results);
        intersectSegments(primitive, this.startPoint, this.endPoint, this.startWidth, this.results);
    }

    private void intersectPrimitive(GeometryPrimitive primitive, PAN_CtlPoint start, PAN_CtlPoint end, double width, List results) {
        PAN_CtlPoint resultPoint = new PAN_CtlPoint();
        // The start point is numbered depth+1 and the end point depth+2. The end point is checked
        // only when the primitive has more than one vertex.
        PAN_CtlPoint first = primitive.getStartPoint(resultPoint);
        int di = getDepthCount();
        if (first != null) {
            addPointHit(primitive.getTypeCode(), start, end, width, first, results, di + 1);
        }
        if (primitive.getVertexCount() > 1) {
            PAN_CtlPoint last = primitive.getEndPoint(resultPoint);
            if (last != null) {
                addPointHit(primitive.getTypeCode(), start, end, width, last, results, di + 2);
            }
        }
    }

    /**
     * Casts the ray against every segment edge and stops after the first hit. Pooled points are
     * released in the finally block.
     */
    private void intersectSegments(GeometryPrimitive primitive, PAN_CtlPoint start, PAN_CtlPoint end, double width, List results) {
        PointPool ppModel = this.rangePool;
        int bmark = ppModel.getIndex();
        try {
            // Read once, so every code-8 entry for this primitive carries the same hit count.
            int hitId = getHitCount();
            IntIterator segIter = Util.succession(0, primitive.getSegmentCount());
            // Eight scratch points are taken once and reused for every edge of every segment.
            PAN_CtlPoint v1 = ppModel.grow();
            PAN_CtlPoint v2 = ppModel.grow();
            PAN_CtlPoint p1 = ppModel.grow();
            PAN_CtlPoint p2 = ppModel.grow();
            PAN_CtlPoint p = ppModel.grow();
            PAN_CtlPoint v = ppModel.grow();
            PAN_CtlPoint l0 = ppModel.grow();
            PAN_CtlPoint n = ppModel.grow();
            while (segIter.hasNext()) {
                int segmentNum = segIter.next();
                // Zero on the first edge of each segment and one after it, so joint tolerance is
                // applied only between consecutive edges.
                int prevEnd = 0;
                IntIterator pointIter = primitive.getSegmentIterator(segmentNum);
                if (!pointIter.hasNext()) {
                    continue;
                }
                int firstIndex = pointIter.next();
                PAN_CtlPoint prevPoint = pointIter == null ? null : primitive.getPoint(firstIndex, p1);
                while (pointIter.hasNext()) {
                    PAN_CtlPoint nextPoint = primitive.getPoint(pointIter.next(), p2);
                    v2.setPoint(nextPoint);
                    v2.offset(prevPoint);
                    // v2 now holds the edge vector from prevPoint to nextPoint, and segLength its
                    // length.
                    double segLength = v2.norm();
                    // perp is the unit edge direction crossed with the ray direction; a near-zero
                    // length means the edge runs parallel to the ray.
                    PAN_CtlPoint perp = v2.scale(1.0d / segLength).cross(end, v1);
                    if (perp.norm() < 1.0E-9d) {
                        // Segment is parallel to the ray
                        if (prevEnd != 0) {
                            p.setPoint(prevPoint);
                            v.setPoint(end);
                            // tp is the ray parameter of the point closest to prevPoint. For
                            // example, with the ray at the origin pointing along z and prevPoint
                            // (0.1, 0, 5), tp is 5 and the distance is 0.1, which counts as a hit
                            // for width 0.2 at (0, 0, 5).
                            double tp = p.offset(start).dot(v);
                            if (p.offset(v.scale(tp)).norm() < width) {
                                // Text hits skip the hit-count entry and record only the shape id.
                                if (primitive.getTypeCode() != 5) {
                                    results.add(new RayHit(tp, v.translate(start), 0, hitId, 8, prevPoint));
                                }
                                results.add(new RayHit(tp, v.translate(start), 0, getId(), 5, prevPoint));
                                this.hit = true;
                                return;
                            }
                        }
                    } else {
                        perp.normalize();
                        l0.setPoint(prevPoint);
                        PAN_CtlPoint planeNormal = v2.cross(perp, n);
                        // Intersects the ray with the plane that holds the edge and is spanned by
                        // edge x perp.
                        double t = l0.offset(start).dot(planeNormal) / end.dot(planeNormal);
                        l0.setPoint(end);
                        PAN_CtlPoint hitPoint = l0.scale(t).translate(start);
                        n.setPoint(hitPoint);
                        // The hit point's offset from prevPoint is projected onto perp; its length
                        // is the gap between the ray and the edge line, compared with width.
                        if (perp.scale(n.offset(prevPoint).dot(perp)).norm() < width) {
                            PAN_CtlPoint nearest = n.offset(perp);
                            // along is the hit's position measured along the edge from prevPoint.
                            // For an edge of length 4, along 5 is dropped and along 2 gives the
                            // point 2 units from prevPoint.
                            double along = nearest.dot(v2);
                            // Hits past the edge end are dropped; hits just before the start count
                            // only on later edges, within width of the joint.
                            if (along > segLength) {
                                nearest = null;
                            } else if (along < 0.0d) {
                                // Before the edge start, a hit counts only on a later edge, less
                                // than width behind the joint and near it; it then snaps to the
                                // joint point prevPoint.
                                nearest = prevEnd != 0 && along > -width && perp.translate(nearest).norm() < width ? prevPoint : null;
                            } else {
                                nearest.translate(prevPoint);
                            }
                            if (nearest != null) {
                                if (primitive.getTypeCode() != 5) {
                                    results.add(new RayHit(t, hitPoint, 0, hitId, 8, nearest));
                                }
                                results.add(new RayHit(t, hitPoint, 0, getId(), 5, nearest));
                                this.hit = true;
                                // The first edge hit ends the test for the whole primitive, so
                                // later segments are not examined.
                                return;
                            }
                        }
                    }
                    // prevPoint lives in p1 and nextPoint in p2, so copying here keeps the next
                    // getPoint into p2 from overwriting the previous vertex.
                    prevPoint.setPoint(nextPoint);
                    prevEnd = 1;
                }
            }
        } finally {
            // Releases the eight scratch points even after an early return.
            ppModel.setIndex(bmark);
        }
    }

    public boolean isHit() {
        return this.hit;
    }

    private void addPointHit(int type, PAN_CtlPoint origin, PAN_CtlPoint vector, double delta, PAN_CtlPoint point, List results, int pointNum) {
        int startIndex = this.rangePool.getIndex();
        try {
            // The point and direction are copied into pool points because offset and scale change
            // their receivers, which would otherwise alter the caller's values.
            PAN_CtlPoint p = this.rangePool.grow();
            p.setPoint(point);
            PAN_CtlPoint v = this.rangePool.grow();
            v.setPoint(vector);
            double tp = p.offset(origin).dot(v);
            // Text points never produce point hits.
            if (p.offset(v.scale(tp)).norm() < delta && type != 5) {
                // The stored hit has ray parameter tp, the closest point on the ray and the
                // original point reference.
                results.add(new RayHit(tp, v.translate(origin), 0, pointNum, 9, point));
            }
        } finally {
            this.rangePool.setIndex(startIndex);
        }
    }

    /**
     * The scale factor is fixed at 1.0 and the setter ignores its argument, so width changes come
     * only from PointPrimitive matrices.
     */
    @Override // com.melsanor.geom3d.pmi.AbstractPMIVisitor
    protected double getScaleFactor() {
        return 1.0d;
    }

    @Override // com.melsanor.geom3d.pmi.AbstractPMIVisitor
    protected void setScaleFactor(double value) {
    }
}
