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

    @Override
    protected double getScaleFactor()
    {
        return 1.0D;
    }

    @Override
    protected void setScaleFactor(double d)
    {
    }

    @Override
    public void visit(LineSegment linesegment)
    {
        accumulate(linesegment);
    }

    @Override
    public void visit(EllipticArc ellipticarc)
    {
        accumulate(ellipticarc);
    }

    @Override
    public void visit(SplineCurve splinecurve)
    {
        accumulate(splinecurve);
    }

    @Override
    public void visit(Polyline polyline)
    {
        accumulate(polyline);
    }

    @Override
    public void visit(TextShape textshape)
    {
        updateFlags(textshape);
        addGlyphPoints(textshape);
    }

    @Override
    public void visit(CurvePoint curvepoint)
    {
        accumulate(curvepoint);
        hasDegenerate = true;
    }

    @Override
    public void visit(NurbsCurve nurbscurve)
    {
        accumulate(nurbscurve);
        hasDegenerate = true;
    }

    @Override
    public void visit(PointPrimitive pointprimitive)
    {
        boolean wasInside = inside;
        PAN_CtlRange savedRange = currentRange;
        RenderSettings savedSettings = getRenderState();
        inside = true;
        currentRange = innerRange;
        try
        {
            if (pointprimitive.getNestedCount() > 0)
            {
                Object settings;
                if (wasInside && savedSettings != null && getEntityMap(pointprimitive) == null)
                {
                    settings = savedSettings;
                } else
                {
                    settings = resolveRenderState(pointprimitive, depth, null);
                }
                setRenderState(((RenderSettings) (settings)));
                if (((RenderSettings) (settings)).isOutlineDefault())
                {
                    hasDegenerate = true;
                }
                if (((RenderSettings) (settings)).isFillDefault() || ((RenderSettings) (settings)).isOutlineDefault())
                {
                    PAN_CtlPoint pan_ctlpoint = pointprimitive.getPoint();
                    if (pan_ctlpoint != null)
                    {
                        addPoint(pan_ctlpoint);
                    }
                }
                visitChildren(pointprimitive);
            }
        }
        finally
        {
            setRenderState(savedSettings);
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
    public void visit(CircleEntity circleentity)
    {
        accumulate(circleentity);
    }

    @Override
    public void visit(PolygonEntity polygonentity)
    {
        accumulate(polygonentity);
    }

    @Override
    public void visit(NestedPrimitive nestedprimitive)
    {
        accumulate(nestedprimitive);
    }

    @Override
    public void visit(KindedElement kindedelement)
    {
    }

    private void accumulate(GeometryPrimitive geometryprimitive)
    {
        updateFlags(geometryprimitive);
        addControlPoints(geometryprimitive);
    }

    private void addControlPoints(GeometryPrimitive geometryprimitive)
    {
        int i = geometryprimitive.getPointCount();
        if (geometryprimitive.getPointCount() > 0 && needsPoints())
        {
            PAN_CtlPoint apan_ctlpoint[] = geometryprimitive.getControlPoints();
            for (int j = 0; j < i && j < apan_ctlpoint.length; j++)
            {
                if (apan_ctlpoint[j] != null)
                {
                    addPoint(apan_ctlpoint[j]);
                }
            }

        }
    }

    private void addGlyphPoints(TextShape textshape)
    {
        if (needsPoints())
        {
            PAN_CtlPoint apan_ctlpoint[] = textshape.getOutlinePoints();
            HMatrix hmatrix = textshape.getTransform();
            if (hmatrix != null)
            {
                for (int i = 0; i < apan_ctlpoint.length; i++)
                {
                    hmatrix.transform(apan_ctlpoint[i], scratchPoint);
                    addPoint(scratchPoint);
                }

            } else
            {
                for (int j = 0; j < apan_ctlpoint.length; j++)
                {
                    addPoint(apan_ctlpoint[j]);
                }

            }
        }
    }

    private void addPoint(PAN_CtlPoint pan_ctlpoint)
    {
        if (currentRange == null)
        {
            currentRange = new PAN_CtlRange(pan_ctlpoint, pan_ctlpoint);
            if (inside)
            {
                innerRange = currentRange;
            } else
            {
                boundsRange = currentRange;
            }
        } else
        {
            currentRange.add(pan_ctlpoint);
        }
    }

    private boolean needsPoints()
    {
        if (inside)
        {
            if (flat)
            {
                return true;
            } else
            {
                RenderSettings rendersettings = getRenderState();
                return rendersettings.allowsFill() && rendersettings.allowsWireframe();
            }
        } else
        {
            return full;
        }
    }

    public final boolean isEmpty()
    {
        if (innerRange != null && innerRange.isEmpty())
        {
            hasDegenerate = true;
        }
        return hasDegenerate;
    }

    public final PAN_CtlRange getRange(PAN_CtlRange pan_ctlrange)
    {
        return copyRange(boundsRange, pan_ctlrange);
    }

    public final PAN_CtlRange getCombinedRange(PAN_CtlRange pan_ctlrange)
    {
        PAN_CtlRange pan_ctlrange1 = copyRange(boundsRange, pan_ctlrange);
        return addRange(innerRange, pan_ctlrange1);
    }

    private PAN_CtlRange copyRange(PAN_CtlRange pan_ctlrange, PAN_CtlRange pan_ctlrange1)
    {
        if (pan_ctlrange == null)
        {
            return null;
        }
        if (pan_ctlrange1 == null)
        {
            return new PAN_CtlRange(pan_ctlrange);
        } else
        {
            pan_ctlrange1.setRange(pan_ctlrange);
            return pan_ctlrange1;
        }
    }

    private PAN_CtlRange addRange(PAN_CtlRange pan_ctlrange, PAN_CtlRange pan_ctlrange1)
    {
        if (pan_ctlrange == null)
        {
            return pan_ctlrange1;
        }
        if (pan_ctlrange1 == null)
        {
            return new PAN_CtlRange(pan_ctlrange);
        } else
        {
            pan_ctlrange1.add(pan_ctlrange);
            return pan_ctlrange1;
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
    private boolean inside;
    private final boolean flat;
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
