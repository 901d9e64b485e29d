package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Util;

import java.io.IOException;

public class CircleEntity extends GeometryPrimitive
{

    public CircleEntity()
    {
        center = new PAN_CtlPoint();
        startPoint = new PAN_CtlPoint();
        axisPoint = new PAN_CtlPoint();
        normalVector = new PAN_CtlPoint();
        radiusVector = new PAN_CtlPoint();
        startIndex = -1;
        endIndex = -1;
        reversed = false;
    }

    public CircleEntity(CircleEntity circleentity)
    {
        super(circleentity);
        center = new PAN_CtlPoint();
        startPoint = new PAN_CtlPoint();
        axisPoint = new PAN_CtlPoint();
        normalVector = new PAN_CtlPoint();
        radiusVector = new PAN_CtlPoint();
        startIndex = -1;
        endIndex = -1;
        reversed = false;
        center.setPoint(circleentity.center);
        startPoint.setPoint(circleentity.startPoint);
        axisPoint.setPoint(circleentity.axisPoint);
        normalVector.setPoint(circleentity.normalVector);
        radiusVector.setPoint(circleentity.radiusVector);
        startIndex = circleentity.startIndex;
        endIndex = circleentity.endIndex;
        reversed = circleentity.reversed;
    }

    @Override
    public GeometryPrimitive copy()
    {
        return new CircleEntity(this);
    }

    @Override
    public PAN_CtlPoint[] getControlPoints()
    {
        PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint(axisPoint);
        PAN_CtlPoint pan_ctlpoint2 = new PAN_CtlPoint(normalVector);
        pan_ctlpoint2.normalize();
        pan_ctlpoint2.scale(radiusVector.x).scale(-1D).translate(axisPoint);
        PAN_CtlPoint pan_ctlpoint3 = Math.abs(normalVector.z) < Math.abs(normalVector.x) + Math.abs(normalVector.y) ? new PAN_CtlPoint(normalVector.y, -normalVector.x, 0D) : new PAN_CtlPoint(0D, -normalVector.z, normalVector.y);
        PAN_CtlPoint pan_ctlpoint4 = normalVector.cross(pan_ctlpoint3);
        pan_ctlpoint3.normalize();
        pan_ctlpoint4.normalize();
        int i = getDegree();
        PAN_CtlPoint apan_ctlpoint[] = new PAN_CtlPoint[i + 1];
        apan_ctlpoint[0] = pan_ctlpoint;
        for (int j = 0; j < i; j++)
        {
            double d = 2 * j * (3.141592653589793D / i);
            double d0 = Math.cos(d);
            double d1 = Math.sin(d);
            PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint(pan_ctlpoint2);
            pan_ctlpoint1.x += radiusVector.y * (pan_ctlpoint3.x * d0 + pan_ctlpoint4.x * d1);
            pan_ctlpoint1.y += radiusVector.y * (pan_ctlpoint3.y * d0 + pan_ctlpoint4.y * d1);
            pan_ctlpoint1.z += radiusVector.y * (pan_ctlpoint3.z * d0 + pan_ctlpoint4.z * d1);
            apan_ctlpoint[j + 1] = pan_ctlpoint1;
        }

        return apan_ctlpoint;
    }

    @Override
    public int getPointCount()
    {
        return getDegree() + 1;
    }

    @Override
    public int getDegree()
    {
        return Math.min((int)(3.141592653589793D * radiusVector.y), 32);
    }

    @Override
    public int[] getControlIndices()
    {
        int ai[] = new int[getDegree()];
        for (int i = 0; i < ai.length; i++)
        {
            ai[i] = i;
        }

        return ai;
    }

    @Override
    public IntIterator getSegmentIndices(int i)
    {
        return Util.succession(i * 2, 2);
    }

    @Override
    public PAN_CtlPoint getSegmentPoint(int i, PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        if (i % 2 == 0)
        {
            pan_ctlpoint.setPoint(axisPoint);
            return pan_ctlpoint;
        }
        int j = i / 2 + 1;
        pan_ctlpoint.setPoint(normalVector);
        pan_ctlpoint.normalize();
        pan_ctlpoint.scale(radiusVector.x).scale(-1D).translate(axisPoint);
        PAN_CtlPoint pan_ctlpoint2 = Math.abs(normalVector.z) < Math.abs(normalVector.x) + Math.abs(normalVector.y) ? new PAN_CtlPoint(normalVector.y, -normalVector.x, 0D) : new PAN_CtlPoint(0D, -normalVector.z, normalVector.y);
        PAN_CtlPoint pan_ctlpoint3 = normalVector.cross(pan_ctlpoint2);
        pan_ctlpoint2.normalize();
        pan_ctlpoint3.normalize();
        double d = 2 * j * (3.141592653589793D / getDegree());
        double d1 = Math.cos(d);
        double d2 = Math.sin(d);
        pan_ctlpoint.x += radiusVector.y * (pan_ctlpoint2.x * d1 + pan_ctlpoint3.x * d2);
        pan_ctlpoint.y += radiusVector.y * (pan_ctlpoint2.y * d1 + pan_ctlpoint3.y * d2);
        pan_ctlpoint.z += radiusVector.y * (pan_ctlpoint2.z * d1 + pan_ctlpoint3.z * d2);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getOrigin(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(axisPoint);
        return pan_ctlpoint;
    }

    public PAN_CtlPoint getNormalVector(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(normalVector);
        return pan_ctlpoint;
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

    public PAN_CtlPoint getRadius(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(radiusVector);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(axisPoint);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(axisPoint);
        return pan_ctlpoint;
    }

    @Override
    public boolean read(ConvertedInputStream convertedinputstream)
        throws IOException
    {
        if (!super.read(convertedinputstream))
        {
            return false;
        } else
        {
            convertedinputstream.readPoint(center);
            convertedinputstream.readPoint(startPoint);
            convertedinputstream.readPoint(axisPoint);
            convertedinputstream.readPoint(normalVector);
            convertedinputstream.readPoint(radiusVector);
            startIndex = convertedinputstream.readByte();
            endIndex = convertedinputstream.readByte();
            reversed = convertedinputstream.readBoolean();
            return true;
        }
    }

    @Override
    public double getLength()
    {
        return radiusVector.norm();
    }

    @Override
    public int getTypeCode()
    {
        return 47;
    }

    public PAN_CtlPoint getStartOffset(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(normalVector);
        pan_ctlpoint.normalize();
        pan_ctlpoint.scale(radiusVector.x).scale(-1D).translate(axisPoint);
        return pan_ctlpoint;
    }

    private final PAN_CtlPoint center;
    private final PAN_CtlPoint startPoint;
    private final PAN_CtlPoint axisPoint;
    private final PAN_CtlPoint normalVector;
    private final PAN_CtlPoint radiusVector;
    private int startIndex;
    private int endIndex;
    private boolean reversed;
}
