/*
 * Holds a polygon read from a stream as a PAN_CtlPolygon. Its reported point count and control
 * arrays are empty, so code that walks control points sees nothing here and must go through
 * getPolygon.
 */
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

    public PolygonEntity(PolygonEntity other)
    {
        super(other);
        if (other.polygon != null)
        {
            polygon = new PAN_CtlPolygon(other.polygon);
        }
    }

    @Override
    public GeometryPrimitive copy()
    {
        return new PolygonEntity(this);
    }

    @Override
    public boolean read(ConvertedInputStream stream)
        throws IOException
    {
        if (!super.read(stream))
        {
            return false;
        }
        // A count of zero or less sets polygon to null. Otherwise capacity starts at no more than
        // 1024 and doubles during reading, capped at the count. For 3000 points it starts at 1024,
        // grows to 2048 at point 1024, then to 3000 at point 2048.
        int pointCount = stream.readInt();
        if (pointCount > 0)
        {
            int initialCapacity = Math.min(pointCount, 1024);
            if (polygon == null)
            {
                polygon = new PAN_CtlPolygon(initialCapacity);
            } else
            {
                polygon.ensureCapacity(initialCapacity);
            }
            PAN_CtlPolygon target = polygon;
            for (int j = 0; j < pointCount; j++)
            {
                if (j >= target.points.length)
                {
                    target.ensureCapacity((int)Math.min((long)pointCount, 2L * j));
                }
                // The existing slot is passed to readPoint as a buffer, and whatever it returns is
                // stored.
                target.points[j] = stream.readPoint(polygon.points[j]);
            }

            target.npoints = pointCount;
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
    public void accept(ShapeVisitor visitor)
    {
        visitor.visit(this);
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
