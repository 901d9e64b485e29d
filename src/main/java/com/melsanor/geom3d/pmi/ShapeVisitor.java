/*
 * Double-dispatch interface for geometry primitives. A primitive's accept method, as in TextShape,
 * calls the overload that matches its own class, so one implementation handles every listed
 * primitive kind by type.
 */
package com.melsanor.geom3d.pmi;

public interface ShapeVisitor {
    void visit(CircleEntity circleEntity);

    void visit(CurvePoint curvePoint);

    void visit(EllipticArc ellipticArc);

    void visit(KindedElement kindedElement);

    void visit(LineSegment lineSegment);

    void visit(NestedPrimitive nestedPrimitive);

    void visit(NurbsCurve nurbsCurve);

    void visit(PointPrimitive pointPrimitive);

    void visit(Polyline polyline);

    void visit(PolygonEntity polygonEntity);

    void visit(Segment segment);

    void visit(SplineCurve splineCurve);

    void visit(TextShape textShape);
}
