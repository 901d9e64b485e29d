package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class PolygonEntity extends GeometryPrimitive
{

    public PolygonEntity()
    {
        polygon = null;
    }

    public PolygonEntity(PolygonEntity polygonentity)
    {
        super(polygonentity);
        if (polygonentity.polygon != null)
        {
            polygon = new PAN_CtlPolygon(polygonentity.polygon);
        }
    }

    @Override
    public GeometryPrimitive copy()
    {
        return new PolygonEntity(this);
    }

    @Override
    public boolean read(ConvertedInputStream convertedinputstream)
        throws IOException
    {
        if (!super.read(convertedinputstream))
        {
            return false;
        }
        int i = convertedinputstream.readInt();
        if (i > 0)
        {
            int k = Math.min(i, 1024);
            if (polygon == null)
            {
                polygon = new PAN_CtlPolygon(k);
            } else
            {
                polygon.ensureCapacity(k);
            }
            PAN_CtlPolygon pan_ctlpolygon = polygon;
            for (int j = 0; j < i; j++)
            {
                if (j >= pan_ctlpolygon.points.length)
                {
                    pan_ctlpolygon.ensureCapacity((int)Math.min((long)i, 2L * j));
                }
                pan_ctlpolygon.points[j] = convertedinputstream.readPoint(polygon.points[j]);
            }

            pan_ctlpolygon.npoints = i;
        } else
        {
            polygon = null;
        }
        return true;
    }

    @Override
    public int getDegree()
    {
        return 0;
    }

    @Override
    public int getPointCount()
    {
        return 0;
    }

    @Override
    public int getTypeCode()
    {
        return 9;
    }

    @Override
    public PAN_CtlPoint[] getControlPoints()
    {
        return new PAN_CtlPoint[0];
    }

    @Override
    public int[] getControlIndices()
    {
        return new int[0];
    }

    @Override
    public double getLength()
    {
        return 0.0D;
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

    public PAN_CtlPolygon getPolygon()
    {
        return polygon;
    }

    private PAN_CtlPolygon polygon;
}
