/*
 * Walks a shape's entities as a visitor, growing bounding ranges from the points of the primitives
 * it meets and recording whether edge, face, solid or degenerate primitives were seen. Points met
 * at the top level go to the outer range, and only when no range was passed in. Points met beneath
 * a PointPrimitive with nested children go to a separate inner range, gated by the flat flag or
 * the current render state. Each range is created from its first point, so it stays null if
 * nothing is added to it.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomShape;

import java.util.Enumeration;

public class BoundsCollector extends AbstractPMIVisitor
{

    protected BoundsCollector(Enumeration entities, GeomShape shape, boolean enabled, int renderDepth, PAN_CtlRange range, boolean isFlat)
    {
        super(entities, shape, enabled, null, 4);
        boundsRange = null;
        innerRange = null;
        hasEdges = false;
        hasFaces = false;
        hasSolids = false;
        scratchPoint = new PAN_CtlPoint();
        hasDegenerate = false;
        depth = renderDepth;
        inside = false;
        flat = isFlat;
        // With no range, top-level points are collected into a new outer range. With a range, that
        // range becomes the outer range, but top-level primitives add nothing to it because
        // needsPoints returns full outside nested primitives.
        if (range == null)
        {
            full = true;
        } else
        {
            boundsRange = range;
            full = false;
        }
        currentRange = boundsRange;
    }

    /**
     * Bounds are gathered unscaled: the factor is fixed at 1 and setScaleFactor ignores its
     * argument.
     */
    @Override
    protected double getScaleFactor()
    {
        return 1.0D;
    }

    @Override
    protected void setScaleFactor(double scale)
    {
    }

    @Override
    public void visit(LineSegment lineSegment)
    {
        accumulate(lineSegment);
    }

    @Override
    public void visit(EllipticArc ellipticArc)
    {
        accumulate(ellipticArc);
    }

    @Override
    public void visit(SplineCurve splineCurve)
    {
        accumulate(splineCurve);
    }

    @Override
    public void visit(Polyline polyline)
    {
        accumulate(polyline);
    }

    @Override
    public void visit(TextShape textShape)
    {
        updateFlags(textShape);
        addGlyphPoints(textShape);
    }

    /**
     * Point and NURBS curves still add their control points, but they also mark the result
     * degenerate, which isEmpty reports.
     */
    @Override
    public void visit(CurvePoint curvePoint)
    {
        accumulate(curvePoint);
        hasDegenerate = true;
    }

    @Override
    public void visit(NurbsCurve nurbsCurve)
    {
        accumulate(nurbsCurve);
        hasDegenerate = true;
    }

    /**
     * Routes points to the inner range for this primitive and its children, and restores the outer
     * state in finally even if a child throws. A primitive with no nested children adds nothing,
     * not even its own point.
     */
    @Override
    public void visit(PointPrimitive pointPrimitive)
    {
        boolean wasInside = inside;
        PAN_CtlRange savedRange = currentRange;
        RenderSettings savedSettings = getRenderState();
        inside = true;
        currentRange = innerRange;
        try
        {
            if (pointPrimitive.getNestedCount() > 0)
            {
                Object settings;
                // A nested primitive without its own entity map inherits the enclosing settings;
                // otherwise settings are resolved for it at the stored depth.
                if (wasInside && savedSettings != null && getEntityMap(pointPrimitive) == null)
                {
                    settings = savedSettings;
                } else
                {
                    settings = resolveRenderState(pointPrimitive, depth, null);
                }
                setRenderState(((RenderSettings) (settings)));
                if (((RenderSettings) (settings)).isOutlineDefault())
                {
                    hasDegenerate = true;
                }
                if (((RenderSettings) (settings)).isFillDefault() || ((RenderSettings) (settings)).isOutlineDefault())
                {
                    PAN_CtlPoint point = pointPrimitive.getPoint();
                    if (point != null)
                    {
                        addPoint(point);
                    }
                }
                visitChildren(pointPrimitive);
            }
        }
        finally
        {
            setRenderState(savedSettings);
            // A nested visit may have created innerRange through addPoint, so an enclosing nested
            // visit reloads the field instead of the saved reference, which could be null.
            currentRange = wasInside ? innerRange : savedRange;
            inside = wasInside;
        }
    }

    @Override
    public void visit(Segment segment)
    {
        accumulate(segment);
    }

    @Override
    public void visit(CircleEntity circleEntity)
    {
        accumulate(circleEntity);
    }

    @Override
    public void visit(PolygonEntity polygonEntity)
    {
        accumulate(polygonEntity);
    }

    @Override
    public void visit(NestedPrimitive nestedPrimitive)
    {
        accumulate(nestedPrimitive);
    }

    /**
     * These elements add neither points nor flags.
     */
    @Override
    public void visit(KindedElement kindedElement)
    {
    }

    private void accumulate(GeometryPrimitive primitive)
    {
        updateFlags(primitive);
        addControlPoints(primitive);
    }

    /**
     * Stops at the smaller of the reported count and the array length, and skips null slots. A
     * Segment reports 1 point but returns 2, so only its first point is added; a PolygonEntity
     * reports 0 and adds none.
     */
    private void addControlPoints(GeometryPrimitive primitive)
    {
        int pointCount = primitive.getPointCount();
        if (primitive.getPointCount() > 0 && needsPoints())
        {
            PAN_CtlPoint points[] = primitive.getControlPoints();
            for (int j = 0; j < pointCount && j < points.length; j++)
            {
                if (points[j] != null)
                {
                    addPoint(points[j]);
                }
            }

        }
    }

    /**
     * With a transform, each outline point is mapped into the shared scratchPoint before it is
     * added, so scratchPoint is overwritten for every point.
     */
    private void addGlyphPoints(TextShape text)
    {
        if (needsPoints())
        {
            PAN_CtlPoint points[] = text.getOutlinePoints();
            HMatrix matrix = text.getTransform();
            if (matrix != null)
            {
                for (int i = 0; i < points.length; i++)
                {
                    matrix.transform(points[i], scratchPoint);
                    addPoint(scratchPoint);
                }

            } else
            {
                for (int j = 0; j < points.length; j++)
                {
                    addPoint(points[j]);
                }

            }
        }
    }

    /**
     * The first point creates the range for the current side and stores it in innerRange or
     * boundsRange; later points extend that range.
     */
    private void addPoint(PAN_CtlPoint point)
    {
        if (currentRange == null)
        {
            currentRange = new PAN_CtlRange(point, point);
            if (inside)
            {
                innerRange = currentRange;
            } else
            {
                boundsRange = currentRange;
            }
        } else
        {
            currentRange.add(point);
        }
    }

    /**
     * Inside a nested primitive, points are wanted when flat, or else when the render state allows
     * both fill and wireframe. Outside, they are wanted only when the collector was built without
     * a range.
     */
    private boolean needsPoints()
    {
        if (inside)
        {
            if (flat)
            {
                return true;
            } else
            {
                RenderSettings settings = getRenderState();
                return settings.allowsFill() && settings.allowsWireframe();
            }
        } else
        {
            return full;
        }
    }

    /**
     * Also sets hasDegenerate when an inner range exists but is empty, so once the result is true
     * it stays true.
     */
    public final boolean isEmpty()
    {
        if (innerRange != null && innerRange.isEmpty())
        {
            hasDegenerate = true;
        }
        return hasDegenerate;
    }

    public final PAN_CtlRange getRange(PAN_CtlRange result)
    {
        return copyRange(boundsRange, result);
    }

    /**
     * With no outer range, this returns a new copy of the inner range and leaves result untouched;
     * it returns null only when both ranges are null.
     */
    public final PAN_CtlRange getCombinedRange(PAN_CtlRange result)
    {
        PAN_CtlRange combined = copyRange(boundsRange, result);
        return addRange(innerRange, combined);
    }

    private PAN_CtlRange copyRange(PAN_CtlRange source, PAN_CtlRange target)
    {
        if (source == null)
        {
            return null;
        }
        if (target == null)
        {
            return new PAN_CtlRange(source);
        } else
        {
            target.setRange(source);
            return target;
        }
    }

    private PAN_CtlRange addRange(PAN_CtlRange range, PAN_CtlRange target)
    {
        if (range == null)
        {
            return target;
        }
        if (target == null)
        {
            return new PAN_CtlRange(range);
        } else
        {
            target.add(range);
            return target;
        }
    }

    public final boolean hasEdgesFlag()
    {
        return hasEdges;
    }

    public final boolean hasFacesFlag()
    {
        return hasFaces;
    }

    public final boolean hasSolidsFlag()
    {
        return hasSolids;
    }

    /**
     * Puts each primitive in exactly one class. An edge needs a periodic primitive with neither
     * fill nor outline at its default, a solid needs fill at its default, and anything else is a
     * face. Edge and solid cannot both hold, because an edge requires fill not at its default.
     */
    private void updateFlags(GeometryPrimitive primitive)
    {
        RenderSettings settings = getRenderState();
        boolean isEdge = primitive.isPeriodic() && !settings.isFillDefault() && !settings.isOutlineDefault();
        boolean isSolid = settings.isFillDefault();
        boolean isFace = !isEdge && !isSolid;
        if (isEdge)
        {
            hasEdges = true;
        }
        if (isSolid)
        {
            hasSolids = true;
        }
        if (isFace)
        {
            hasFaces = true;
        }
    }

    private final boolean full;
    /**
     * True while visiting beneath a PointPrimitive, which sends points to innerRange.
     */
    private boolean inside;
    private final boolean flat;
    /**
     * The range addPoint extends; it aliases boundsRange or innerRange, or is null until that
     * side's first point.
     */
    private PAN_CtlRange currentRange;
    private final int depth;
    private PAN_CtlRange boundsRange;
    private PAN_CtlRange innerRange;
    private boolean hasEdges;
    private boolean hasFaces;
    private boolean hasSolids;
    final PAN_CtlPoint scratchPoint;
    private boolean hasDegenerate;
}
