package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.GeometryMath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class EllipticArc extends GeometryPrimitive implements VueArcInfo
{

    public EllipticArc()
    {
        controlPoints = null;
        pointCount = 0;
        length = 0.0D;
        center = null;
        majorAxis = null;
        minorAxis = null;
        startAngle = 0.0D;
        endAngle = 0.0D;
        majorLength = 0.0D;
        ratio = 0.0D;
    }

    public EllipticArc(EllipticArc ellipticarc)
    {
        super(ellipticarc);
        controlPoints = null;
        pointCount = 0;
        length = 0.0D;
        center = null;
        majorAxis = null;
        minorAxis = null;
        startAngle = 0.0D;
        endAngle = 0.0D;
        majorLength = 0.0D;
        ratio = 0.0D;
        int i = ellipticarc.getPointCount();
        controlPoints = new PAN_CtlPoint[i];
        System.arraycopy(ellipticarc.getControlPoints(), 0, controlPoints, 0, i);
        pointCount = i;
        length = ellipticarc.getLength();
        center = new PAN_CtlPoint(ellipticarc.center);
        majorAxis = new PAN_CtlPoint(ellipticarc.majorAxis);
        minorAxis = new PAN_CtlPoint(ellipticarc.minorAxis);
        startAngle = ellipticarc.startAngle;
        endAngle = ellipticarc.endAngle;
        majorLength = ellipticarc.majorLength;
        ratio = ellipticarc.ratio;
    }

    @Override
    public GeometryPrimitive copy()
    {
        return new EllipticArc(this);
    }

    @Override
    public int getPointCount()
    {
        return pointCount;
    }

    @Override
    public int getDegree()
    {
        return 1;
    }

    @Override
    public int[] getControlIndices()
    {
        return (new int[] {
            0
        });
    }

    @Override
    public PAN_CtlPoint[] getControlPoints()
    {
        return controlPoints;
    }

    @Override
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint pan_ctlpoint)
    {
        if (pointCount == 0)
        {
            return null;
        } else
        {
            pan_ctlpoint.setPoint(controlPoints[0]);
            return pan_ctlpoint;
        }
    }

    @Override
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint pan_ctlpoint)
    {
        if (pointCount == 0)
        {
            return null;
        } else
        {
            pan_ctlpoint.setPoint(controlPoints[pointCount - 1]);
            return pan_ctlpoint;
        }
    }

    private boolean pointAtAngle(double d, PAN_CtlPoint pan_ctlpoint)
    {
        double d1 = Math.cos(d);
        double d2 = Math.sin(d);
        PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint();
        PAN_CtlPoint pan_ctlpoint3 = getCenter(pan_ctlpoint);
        PAN_CtlPoint pan_ctlpoint2 = getMajorAxis(pan_ctlpoint1);
        pan_ctlpoint2.scale(d1);
        pan_ctlpoint3.translate(pan_ctlpoint2);
        pan_ctlpoint2 = getMinorAxis(pan_ctlpoint2);
        pan_ctlpoint2.scale(d2);
        pan_ctlpoint3.translate(pan_ctlpoint2);
        return true;
    }

    @Override
    public PAN_CtlPoint getMidPoint(PAN_CtlPoint pan_ctlpoint)
    {
        if (pointCount == 0)
        {
            return null;
        } else
        {
            pan_ctlpoint.setPoint(GeometryMath.arcMiddlePoint(controlPoints[0], center, controlPoints[controlPoints.length - 1], majorAxis, minorAxis));
            return pan_ctlpoint;
        }
    }

    @Override
    public PAN_CtlPoint getStartTangent(PAN_CtlPoint pan_ctlpoint)
    {
        PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint();
        pan_ctlpoint1 = getStartPoint(pan_ctlpoint1);
        return tangentFrom(pan_ctlpoint1, pan_ctlpoint);
    }

    @Override
    public PAN_CtlPoint getEndTangent(PAN_CtlPoint pan_ctlpoint)
    {
        PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint();
        pan_ctlpoint1 = getEndPoint(pan_ctlpoint1);
        return tangentFrom(pan_ctlpoint1, pan_ctlpoint);
    }

    @Override
    public PAN_CtlPoint getMidTangent(PAN_CtlPoint pan_ctlpoint)
    {
        PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint();
        pan_ctlpoint1 = getMidPoint(pan_ctlpoint1);
        return tangentFrom(pan_ctlpoint1, pan_ctlpoint);
    }

    private PAN_CtlPoint tangentFrom(PAN_CtlPoint pan_ctlpoint, PAN_CtlPoint pan_ctlpoint1)
    {
        pan_ctlpoint.offset(center);
        PAN_CtlPoint pan_ctlpoint2 = new PAN_CtlPoint(majorAxis);
        pan_ctlpoint2.scale(majorLength * majorLength);
        double d = pan_ctlpoint.dot(pan_ctlpoint2);
        pan_ctlpoint2.setPoint(minorAxis);
        double d1 = majorLength / ratio;
        pan_ctlpoint2.scale(d1 * d1);
        double d2 = pan_ctlpoint.dot(pan_ctlpoint2);
        pan_ctlpoint2.setPoint(majorAxis);
        pan_ctlpoint2.scale(-d2);
        pan_ctlpoint1.setPoint(pan_ctlpoint2);
        pan_ctlpoint2.setPoint(minorAxis);
        pan_ctlpoint2.scale(d);
        pan_ctlpoint1.translate(pan_ctlpoint2);
        return pan_ctlpoint1;
    }

    private boolean isClosed()
    {
        return controlPoints[0].equals(controlPoints[pointCount - 1]);
    }

    @Override
    public boolean read(ConvertedInputStream convertedinputstream)
        throws IOException
    {
        if (!super.read(convertedinputstream))
        {
            return false;
        }
        if (majorAxis == null)
        {
            majorAxis = new PAN_CtlPoint();
        }
        if (minorAxis == null)
        {
            minorAxis = new PAN_CtlPoint();
        }
        PAN_CtlPoint pan_ctlpoint = minorAxis;
        center = convertedinputstream.readPoint(center);
        pan_ctlpoint = convertedinputstream.readPoint(pan_ctlpoint);
        majorAxis = convertedinputstream.readPoint(majorAxis);
        majorLength = convertedinputstream.readDouble();
        ratio = convertedinputstream.readDouble();
        double d = convertedinputstream.readDouble();
        double d1 = convertedinputstream.readDouble();
        minorAxis = pan_ctlpoint.cross(majorAxis).scale(majorLength / ratio);
        majorAxis.scale(majorLength);
        startAngle = GeometryMath.parametricToPolarAngle(d, ratio);
        endAngle = GeometryMath.parametricToPolarAngle(d1, ratio);
        buildPoints(d, d1);
        if (d > d1)
        {
            d1 += 6.283185307179586D;
        }
        length = GeometryMath.ellipseArcLength(majorLength, ratio, d, d1, true);
        return true;
    }

    // Reuses the existing array slots first, then grows the array for the remaining points.
    private void buildPoints(double d, double d1)
    {
        double d2 = 0.17453292519943295D;
        if (Math.abs(d - d1) < 1.396262005332062D)
        {
            d2 = Math.abs(d - d1) / 8D;
        }
        Enumeration enumeration = GeometryMath.tessellateEllipseParametric(center, majorAxis, minorAxis, d, d1, d2);
        int i;
        for (i = 0; controlPoints != null && i < controlPoints.length && enumeration.hasMoreElements(); i++)
        {
            controlPoints[i] = new PAN_CtlPoint((PAN_CtlPoint)enumeration.nextElement());
        }

        if (enumeration.hasMoreElements())
        {
            ArrayList arraylist = new ArrayList();
            for (; enumeration.hasMoreElements(); arraylist.add(new PAN_CtlPoint((PAN_CtlPoint)enumeration.nextElement())));
            int j = i + arraylist.size();
            PAN_CtlPoint apan_ctlpoint[] = new PAN_CtlPoint[j];
            if (controlPoints != null && i > 0)
            {
                System.arraycopy(controlPoints, 0, apan_ctlpoint, 0, i);
            }
            Iterator iterator = arraylist.iterator();
            for (int k = i; k < j && iterator.hasNext(); k++)
            {
                apan_ctlpoint[k] = (PAN_CtlPoint)iterator.next();
            }

            controlPoints = apan_ctlpoint;
            pointCount = j;
        } else
        {
            pointCount = i;
        }
    }

    @Override
    public double getLength()
    {
        return length;
    }

    @Override
    public void accept(ShapeVisitor shapevisitor)
    {
        shapevisitor.visit(this);
    }

    @Override
    public boolean isPeriodic()
    {
        return false;
    }

    @Override
    public int getTypeCode()
    {
        return 2;
    }

    @Override
    public PAN_CtlPoint getCenter(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(center);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getMajorAxis(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(majorAxis);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getMinorAxis(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(minorAxis);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getNormal(PAN_CtlPoint pan_ctlpoint)
    {
        return majorAxis.cross(minorAxis, pan_ctlpoint);
    }

    @Override
    public double getStartAngle()
    {
        return startAngle;
    }

    @Override
    public double getEndAngle()
    {
        return endAngle;
    }

    @Override
    public double getRatio()
    {
        return ratio;
    }

    private PAN_CtlPoint controlPoints[];
    private int pointCount;
    private double length;
    private PAN_CtlPoint center;
    private PAN_CtlPoint majorAxis;
    private PAN_CtlPoint minorAxis;
    private double startAngle;
    private double endAngle;
    private double majorLength;
    private double ratio;
}
