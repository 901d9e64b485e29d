package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomShape;

import java.util.Enumeration;

public class BoundsCollector extends AbstractPMIVisitor
{

    protected BoundsCollector(Enumeration enumeration, GeomShape geomshape, boolean flag, int i, PAN_CtlRange pan_ctlrange, boolean flag1)
    {
        super(enumeration, geomshape, flag, null, 4);
        boundsRange = null;
        innerRange = null;
        hasEdges = false;
        hasFaces = false;
        hasSolids = false;
        scratchPoint = new PAN_CtlPoint();
        hasDegenerate = false;
        depth = i;
        inside = false;
        flat = flag1;
        if (pan_ctlrange == null)
        {
            full = true;
        } else
        {
            boundsRange = pan_ctlrange;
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
        boolean flag = inside;
        PAN_CtlRange pan_ctlrange = currentRange;
        RenderSettings rendersettings = getRenderState();
        inside = true;
        currentRange = innerRange;
        try
        {
            if (pointprimitive.getNestedCount() > 0)
            {
                Object obj;
                if (flag && rendersettings != null && getEntityMap(pointprimitive) == null)
                {
                    obj = rendersettings;
                } else
                {
                    obj = resolveRenderState(pointprimitive, depth, null);
                }
                setRenderState(((RenderSettings) (obj)));
                if (((RenderSettings) (obj)).isOutlineDefault())
                {
                    hasDegenerate = true;
                }
                if (((RenderSettings) (obj)).isFillDefault() || ((RenderSettings) (obj)).isOutlineDefault())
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
            setRenderState(rendersettings);
            currentRange = flag ? innerRange : pan_ctlrange;
            inside = flag;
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

    private void updateFlags(GeometryPrimitive geometryprimitive)
    {
        RenderSettings rendersettings = getRenderState();
        boolean flag = geometryprimitive.isPeriodic() && !rendersettings.isFillDefault() && !rendersettings.isOutlineDefault();
        boolean flag1 = rendersettings.isFillDefault();
        boolean flag2 = !flag && !flag1;
        if (flag)
        {
            hasEdges = true;
        }
        if (flag1)
        {
            hasSolids = true;
        }
        if (flag2)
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
