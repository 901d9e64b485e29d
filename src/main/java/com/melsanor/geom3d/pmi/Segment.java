/*
 * Represents a segment read from a stream as an origin, a direction vector, a plane normal, an
 * integer flag and a scale. Its two control points lie half the direction on either side of
 * origin. The start, end and middle points all return origin, and all three tangents return
 * direction. Lengths come from the norm of direction, optionally multiplied by scale.
 */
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

    /**
     * The fresh points allocated first are replaced by other's references, so the copy shares its
     * origin, direction and normal objects with other.
     */
    public Segment(Segment other)
    {
        super(other);
        origin = new PAN_CtlPoint();
        direction = new PAN_CtlPoint();
        normal = new PAN_CtlPoint();
        flag = 0;
        scale = 0.0D;
        origin = other.origin;
        direction = other.direction;
        normal = other.normal;
        flag = other.flag;
        scale = other.scale;
    }

    @Override
    public GeometryPrimitive copy()
    {
        return new Segment(this);
    }

    /**
     * Direction spans the full distance between the two points: origin (0,0,0) and direction
     * (2,0,0) give (1,0,0) and (-1,0,0).
     */
    @Override
    public PAN_CtlPoint[] getControlPoints()
    {
        PAN_CtlPoint points[] = new PAN_CtlPoint[2];
        points[0] = new PAN_CtlPoint(origin);
        points[0].x += direction.x * 0.5D;
        points[0].y += direction.y * 0.5D;
        points[0].z += direction.z * 0.5D;
        points[1] = new PAN_CtlPoint(origin);
        points[1].x -= direction.x * 0.5D;
        points[1].y -= direction.y * 0.5D;
        points[1].z -= direction.z * 0.5D;
        return points;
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
    public PAN_CtlPoint getOrigin(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(origin);
        return result;
    }

    @Override
    public PAN_CtlPoint getDirection(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(direction);
        return result;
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

    @Override
    public PAN_CtlPoint getPlaneNormal(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(normal);
        return result;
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

    /**
     * For example, a direction with norm 3 and a scale of 2 give 6.
     */
    public double getScaledLength()
    {
        return direction.norm() * scale;
    }

    /**
     * Unlike getOrigin, the point and tangent getters do not allocate, so result must be non-null.
     */
    @Override
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint result)
    {
        result.setPoint(origin);
        return result;
    }

    @Override
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint result)
    {
        result.setPoint(origin);
        return result;
    }

    @Override
    public PAN_CtlPoint getMidPoint(PAN_CtlPoint result)
    {
        result.setPoint(origin);
        return result;
    }

    @Override
    public PAN_CtlPoint getStartTangent(PAN_CtlPoint result)
    {
        result.setPoint(direction);
        return result;
    }

    @Override
    public PAN_CtlPoint getEndTangent(PAN_CtlPoint result)
    {
        result.setPoint(direction);
        return result;
    }

    @Override
    public PAN_CtlPoint getMidTangent(PAN_CtlPoint result)
    {
        result.setPoint(direction);
        return result;
    }

    /**
     * Ignores point and always yields direction, matching the tangent getters.
     */
    private PAN_CtlPoint tangentFrom(PAN_CtlPoint point, PAN_CtlPoint tangent)
    {
        tangent.setPoint(direction);
        return tangent;
    }

    /**
     * If the base read fails, this returns false and keeps the old values. Otherwise the fields
     * are read in this order, which must match the stream, and each point field takes whatever
     * object readPoint returns.
     */
    @Override
    public boolean read(ConvertedInputStream stream)
        throws IOException
    {
        if (!super.read(stream))
        {
            return false;
        }
        origin = stream.readPoint();
        direction = stream.readPoint();
        normal = stream.readPoint();
        flag = stream.readInt();
        scale = stream.readDouble();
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
