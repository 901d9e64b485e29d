package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class Segment extends GeometryPrimitive
{

    public Segment()
    {
        origin = new PAN_CtlPoint();
        direction = new PAN_CtlPoint();
        normal = new PAN_CtlPoint();
        flag = 0;
        scale = 0.0D;
    }

    public Segment(Segment segment)
    {
        super(segment);
        origin = new PAN_CtlPoint();
        direction = new PAN_CtlPoint();
        normal = new PAN_CtlPoint();
        flag = 0;
        scale = 0.0D;
        origin = segment.origin;
        direction = segment.direction;
        normal = segment.normal;
        flag = segment.flag;
        scale = segment.scale;
    }

    @Override
    public GeometryPrimitive copy()
    {
        return new Segment(this);
    }

    @Override
    public PAN_CtlPoint[] getControlPoints()
    {
        PAN_CtlPoint apan_ctlpoint[] = new PAN_CtlPoint[2];
        apan_ctlpoint[0] = new PAN_CtlPoint(origin);
        apan_ctlpoint[0].x += direction.x * 0.5D;
        apan_ctlpoint[0].y += direction.y * 0.5D;
        apan_ctlpoint[0].z += direction.z * 0.5D;
        apan_ctlpoint[1] = new PAN_CtlPoint(origin);
        apan_ctlpoint[1].x -= direction.x * 0.5D;
        apan_ctlpoint[1].y -= direction.y * 0.5D;
        apan_ctlpoint[1].z -= direction.z * 0.5D;
        return apan_ctlpoint;
    }

    @Override
    public int getPointCount()
    {
        return 1;
    }

    @Override
    public int getDegree()
    {
        return 0;
    }

    @Override
    public int[] getControlIndices()
    {
        return (new int[] {
            0
        });
    }

    @Override
    public PAN_CtlPoint getOrigin(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(origin);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getDirection(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(direction);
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

    @Override
    public PAN_CtlPoint getPlaneNormal(PAN_CtlPoint pan_ctlpoint)
    {
        if (pan_ctlpoint == null)
        {
            pan_ctlpoint = new PAN_CtlPoint();
        }
        pan_ctlpoint.setPoint(normal);
        return pan_ctlpoint;
    }

    @Override
    public int getFlag()
    {
        return flag;
    }

    @Override
    public double getScale()
    {
        return scale;
    }

    public double getLength2()
    {
        return direction.norm();
    }

    public double getScaledLength()
    {
        return direction.norm() * scale;
    }

    @Override
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint pan_ctlpoint)
    {
        pan_ctlpoint.setPoint(origin);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint pan_ctlpoint)
    {
        pan_ctlpoint.setPoint(origin);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getMidPoint(PAN_CtlPoint pan_ctlpoint)
    {
        pan_ctlpoint.setPoint(origin);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getStartTangent(PAN_CtlPoint pan_ctlpoint)
    {
        pan_ctlpoint.setPoint(direction);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getEndTangent(PAN_CtlPoint pan_ctlpoint)
    {
        pan_ctlpoint.setPoint(direction);
        return pan_ctlpoint;
    }

    @Override
    public PAN_CtlPoint getMidTangent(PAN_CtlPoint pan_ctlpoint)
    {
        pan_ctlpoint.setPoint(direction);
        return pan_ctlpoint;
    }

    private PAN_CtlPoint tangentFrom(PAN_CtlPoint pan_ctlpoint, PAN_CtlPoint pan_ctlpoint1)
    {
        pan_ctlpoint1.setPoint(direction);
        return pan_ctlpoint1;
    }

    @Override
    public boolean read(ConvertedInputStream convertedinputstream)
        throws IOException
    {
        if (!super.read(convertedinputstream))
        {
            return false;
        }
        origin = convertedinputstream.readPoint();
        direction = convertedinputstream.readPoint();
        normal = convertedinputstream.readPoint();
        flag = convertedinputstream.readInt();
        scale = convertedinputstream.readDouble();
        return true;
    }

    @Override
    public double getLength()
    {
        return direction.norm();
    }

    @Override
    public int getTypeCode()
    {
        return 8;
    }

    private PAN_CtlPoint origin;
    private PAN_CtlPoint direction;
    private PAN_CtlPoint normal;
    private int flag;
    private double scale;
}
