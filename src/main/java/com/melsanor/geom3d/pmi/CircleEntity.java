/*
 * Holds a circle-like entity read from a stream as five points or vectors, two indices and a flag.
 * It expands the entity into a fan of points: the axis point followed by a ring of points around
 * an offset center. The ring's center lies radiusVector.x back from axisPoint along the unit
 * normal, its radius is radiusVector.y, and getDegree sets the number of ring points.
 * getControlPoints builds the whole set at once, while getSegmentPoint computes one point by index
 * with the same construction.
 */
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

    /**
     * Values are copied into freshly allocated points, so the copy shares no point objects with
     * other.
     */
    public CircleEntity(CircleEntity other)
    {
        super(other);
        center = new PAN_CtlPoint();
        startPoint = new PAN_CtlPoint();
        axisPoint = new PAN_CtlPoint();
        normalVector = new PAN_CtlPoint();
        radiusVector = new PAN_CtlPoint();
        startIndex = -1;
        endIndex = -1;
        reversed = false;
        center.setPoint(other.center);
        startPoint.setPoint(other.startPoint);
        axisPoint.setPoint(other.axisPoint);
        normalVector.setPoint(other.normalVector);
        radiusVector.setPoint(other.radiusVector);
        startIndex = other.startIndex;
        endIndex = other.endIndex;
        reversed = other.reversed;
    }

    @Override
    public GeometryPrimitive copy()
    {
        return new CircleEntity(this);
    }

    /**
     * points[0] is the axis point, and points[1..degree] lie on the ring at angles 2πj/degree. For
     * example, radiusVector.y = 2 gives degree 6, so ring points sit 60 degrees apart and seven
     * points are returned.
     */
    @Override
    public PAN_CtlPoint[] getControlPoints()
    {
        PAN_CtlPoint axisCopy = new PAN_CtlPoint(axisPoint);
        PAN_CtlPoint ringCenter = new PAN_CtlPoint(normalVector);
        ringCenter.normalize();
        ringCenter.scale(radiusVector.x).scale(-1D).translate(axisPoint);
        // Picks a vector perpendicular to the normal: (y,-x,0) and (0,-z,y) both have zero dot
        // product with it. The test picks the first only when |x|+|y| exceeds |z|, so for a
        // nonzero normal the chosen vector is never zero.
        PAN_CtlPoint uAxis = Math.abs(normalVector.z) < Math.abs(normalVector.x) + Math.abs(normalVector.y) ? new PAN_CtlPoint(normalVector.y, -normalVector.x, 0D) : new PAN_CtlPoint(0D, -normalVector.z, normalVector.y);
        // The cross product is taken before uAxis is normalized, which is fine because only its
        // direction is kept once both vectors are normalized.
        PAN_CtlPoint vAxis = normalVector.cross(uAxis);
        uAxis.normalize();
        vAxis.normalize();
        int degree = getDegree();
        PAN_CtlPoint points[] = new PAN_CtlPoint[degree + 1];
        points[0] = axisCopy;
        for (int j = 0; j < degree; j++)
        {
            double angle = 2 * j * (Math.PI / degree);
            double cosAngle = Math.cos(angle);
            double sinAngle = Math.sin(angle);
            PAN_CtlPoint ringPoint = new PAN_CtlPoint(ringCenter);
            ringPoint.x += radiusVector.y * (uAxis.x * cosAngle + vAxis.x * sinAngle);
            ringPoint.y += radiusVector.y * (uAxis.y * cosAngle + vAxis.y * sinAngle);
            ringPoint.z += radiusVector.y * (uAxis.z * cosAngle + vAxis.z * sinAngle);
            points[j + 1] = ringPoint;
        }

        return points;
    }

    @Override
    public int getPointCount()
    {
        return getDegree() + 1;
    }

    /**
     * The ring point count is π·radiusVector.y truncated and capped at 32, so a radius of 0.5
     * gives 1 and a radius of 20 gives 32.
     */
    @Override
    public int getDegree()
    {
        return Math.min((int)(Math.PI * radiusVector.y), 32);
    }

    @Override
    public int[] getControlIndices()
    {
        int indices[] = new int[getDegree()];
        for (int i = 0; i < indices.length; i++)
        {
            indices[i] = i;
        }

        return indices;
    }

    @Override
    public IntIterator getSegmentIndices(int segment)
    {
        return Util.succession(segment * 2, 2);
    }

    /**
     * Even indices give the axis point. An odd index gives ring position index/2 + 1, so index 3
     * gives position 2 at angle 4π/degree.
     */
    @Override
    public PAN_CtlPoint getSegmentPoint(int index, PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        if (index % 2 == 0)
        {
            result.setPoint(axisPoint);
            return result;
        }
        int ringIndex = index / 2 + 1;
        result.setPoint(normalVector);
        result.normalize();
        result.scale(radiusVector.x).scale(-1D).translate(axisPoint);
        PAN_CtlPoint uAxis = Math.abs(normalVector.z) < Math.abs(normalVector.x) + Math.abs(normalVector.y) ? new PAN_CtlPoint(normalVector.y, -normalVector.x, 0D) : new PAN_CtlPoint(0D, -normalVector.z, normalVector.y);
        PAN_CtlPoint vAxis = normalVector.cross(uAxis);
        uAxis.normalize();
        vAxis.normalize();
        double angle = 2 * ringIndex * (Math.PI / getDegree());
        double cosAngle = Math.cos(angle);
        double sinAngle = Math.sin(angle);
        result.x += radiusVector.y * (uAxis.x * cosAngle + vAxis.x * sinAngle);
        result.y += radiusVector.y * (uAxis.y * cosAngle + vAxis.y * sinAngle);
        result.z += radiusVector.y * (uAxis.z * cosAngle + vAxis.z * sinAngle);
        return result;
    }

    @Override
    public PAN_CtlPoint getOrigin(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(axisPoint);
        return result;
    }

    public PAN_CtlPoint getNormalVector(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(normalVector);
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

    public PAN_CtlPoint getRadius(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(radiusVector);
        return result;
    }

    @Override
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(axisPoint);
        return result;
    }

    @Override
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(axisPoint);
        return result;
    }

    /**
     * If the base read fails, this returns false and leaves the fields unchanged. Otherwise the
     * fields are read in this fixed order, which must match the stream layout.
     */
    @Override
    public boolean read(ConvertedInputStream stream)
        throws IOException
    {
        if (!super.read(stream))
        {
            return false;
        } else
        {
            stream.readPoint(center);
            stream.readPoint(startPoint);
            stream.readPoint(axisPoint);
            stream.readPoint(normalVector);
            stream.readPoint(radiusVector);
            startIndex = stream.readByte();
            endIndex = stream.readByte();
            reversed = stream.readBoolean();
            return true;
        }
    }

    /**
     * The reported length is the norm of radiusVector, not a circumference.
     */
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

    /**
     * Returns the ring's center, computed as in getControlPoints.
     */
    public PAN_CtlPoint getStartOffset(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(normalVector);
        result.normalize();
        result.scale(radiusVector.x).scale(-1D).translate(axisPoint);
        return result;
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
