/*
 * Models an elliptical arc read from a stream. read stores the center and the scaled major and
 * minor axis vectors, converts the start and end parameters to angles, tessellates the arc into
 * controlPoints and computes its length. The start, end and middle getters use the tessellated
 * points and return null while pointCount is zero. The tangent getters pass such a point to
 * tangentFrom, which works from the center and both axes.
 */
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

    /**
     * The array is new, but System.arraycopy copies references, so its point objects are shared
     * with other; center and the axes are copied into new points.
     */
    public EllipticArc(EllipticArc other)
    {
        super(other);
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
        int count = other.getPointCount();
        controlPoints = new PAN_CtlPoint[count];
        System.arraycopy(other.getControlPoints(), 0, controlPoints, 0, count);
        pointCount = count;
        length = other.getLength();
        center = new PAN_CtlPoint(other.center);
        majorAxis = new PAN_CtlPoint(other.majorAxis);
        minorAxis = new PAN_CtlPoint(other.minorAxis);
        startAngle = other.startAngle;
        endAngle = other.endAngle;
        majorLength = other.majorLength;
        ratio = other.ratio;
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

    /**
     * Returns null and ignores point when nothing has been tessellated; otherwise point must be
     * non-null and receives a copy of the first point.
     */
    @Override
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint point)
    {
        if (pointCount == 0)
        {
            return null;
        } else
        {
            point.setPoint(controlPoints[0]);
            return point;
        }
    }

    @Override
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint point)
    {
        if (pointCount == 0)
        {
            return null;
        } else
        {
            point.setPoint(controlPoints[pointCount - 1]);
            return point;
        }
    }

    /**
     * Writes center + majorAxis·cos(angle) + minorAxis·sin(angle) into result. This relies on read
     * having already scaled both axes.
     */
    private boolean pointAtAngle(double angle, PAN_CtlPoint result)
    {
        double cosA = Math.cos(angle);
        double sinA = Math.sin(angle);
        PAN_CtlPoint axisBuffer = new PAN_CtlPoint();
        PAN_CtlPoint position = getCenter(result);
        PAN_CtlPoint axis = getMajorAxis(axisBuffer);
        axis.scale(cosA);
        position.translate(axis);
        axis = getMinorAxis(axis);
        axis.scale(sinA);
        position.translate(axis);
        return true;
    }

    /**
     * Delegates to GeometryMath with the first and last array entries, the center and both axes.
     */
    @Override
    public PAN_CtlPoint getMidPoint(PAN_CtlPoint point)
    {
        if (pointCount == 0)
        {
            return null;
        } else
        {
            point.setPoint(GeometryMath.arcMiddlePoint(controlPoints[0], center, controlPoints[controlPoints.length - 1], majorAxis, minorAxis));
            return point;
        }
    }

    @Override
    public PAN_CtlPoint getStartTangent(PAN_CtlPoint tangent)
    {
        PAN_CtlPoint onArc = new PAN_CtlPoint();
        onArc = getStartPoint(onArc);
        return tangentFrom(onArc, tangent);
    }

    @Override
    public PAN_CtlPoint getEndTangent(PAN_CtlPoint tangent)
    {
        PAN_CtlPoint onArc = new PAN_CtlPoint();
        onArc = getEndPoint(onArc);
        return tangentFrom(onArc, tangent);
    }

    @Override
    public PAN_CtlPoint getMidTangent(PAN_CtlPoint tangent)
    {
        PAN_CtlPoint onArc = new PAN_CtlPoint();
        onArc = getMidPoint(onArc);
        return tangentFrom(onArc, tangent);
    }

    /**
     * Changes point in place relative to the center, which is why the callers pass a fresh point.
     * With a = majorLength and b = majorLength / ratio, it forms majorDot = point·(majorAxis·a²)
     * and minorDot = point·(minorAxis·b²), and writes majorDot·minorAxis − minorDot·majorAxis into
     * tangent.
     */
    private PAN_CtlPoint tangentFrom(PAN_CtlPoint point, PAN_CtlPoint tangent)
    {
        point.offset(center);
        PAN_CtlPoint scaledAxis = new PAN_CtlPoint(majorAxis);
        scaledAxis.scale(majorLength * majorLength);
        double majorDot = point.dot(scaledAxis);
        scaledAxis.setPoint(minorAxis);
        double minorLength = majorLength / ratio;
        scaledAxis.scale(minorLength * minorLength);
        double minorDot = point.dot(scaledAxis);
        scaledAxis.setPoint(majorAxis);
        scaledAxis.scale(-minorDot);
        tangent.setPoint(scaledAxis);
        scaledAxis.setPoint(minorAxis);
        scaledAxis.scale(majorDot);
        tangent.translate(scaledAxis);
        return tangent;
    }

    private boolean isClosed()
    {
        return controlPoints[0].equals(controlPoints[pointCount - 1]);
    }

    @Override
    public boolean read(ConvertedInputStream in)
        throws IOException
    {
        if (!super.read(in))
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
        // minorAxis serves as the buffer for the normal, then is replaced below by a vector
        // derived from it.
        PAN_CtlPoint normal = minorAxis;
        center = in.readPoint(center);
        normal = in.readPoint(normal);
        majorAxis = in.readPoint(majorAxis);
        majorLength = in.readDouble();
        ratio = in.readDouble();
        double startParam = in.readDouble();
        double endParam = in.readDouble();
        // The minor axis is built from the major axis before that axis is scaled. With a unit
        // normal perpendicular to a unit major axis, majorLength 4 and ratio 2, the major vector
        // ends with length 4 and the minor vector with length 2.
        minorAxis = normal.cross(majorAxis).scale(majorLength / ratio);
        majorAxis.scale(majorLength);
        startAngle = GeometryMath.parametricToPolarAngle(startParam, ratio);
        endAngle = GeometryMath.parametricToPolarAngle(endParam, ratio);
        // Tessellation gets the raw parameters; only the length below sees the wrapped end.
        buildPoints(startParam, endParam);
        // When the end parameter is below the start, a full turn is added so the length is
        // measured forward; start 5.0 and end 1.0 become 5.0 to about 7.28.
        if (startParam > endParam)
        {
            endParam += 6.283185307179586D;
        }
        length = GeometryMath.ellipseArcLength(majorLength, ratio, startParam, endParam, true);
        return true;
    }

    // Reuses the existing array slots first, then grows the array for the remaining points.
    private void buildPoints(double startParam, double endParam)
    {
        // The threshold is eight times the default step. Below it, the step becomes the span
        // divided by eight, so it never exceeds the default; a span of 0.8 gives a step of 0.1.
        double step = 0.17453292519943295D;
        if (Math.abs(startParam - endParam) < 1.396262005332062D)
        {
            step = Math.abs(startParam - endParam) / 8D;
        }
        Enumeration points = GeometryMath.tessellateEllipseParametric(center, majorAxis, minorAxis, startParam, endParam, step);
        int i;
        // Each reused slot receives a new copy of the tessellated point rather than keeping its
        // old object.
        for (i = 0; controlPoints != null && i < controlPoints.length && points.hasMoreElements(); i++)
        {
            controlPoints[i] = new PAN_CtlPoint((PAN_CtlPoint)points.nextElement());
        }

        // The grown array holds exactly i plus the extra points, and pointCount matches its
        // length.
        if (points.hasMoreElements())
        {
            ArrayList extra = new ArrayList();
            for (; points.hasMoreElements(); extra.add(new PAN_CtlPoint((PAN_CtlPoint)points.nextElement())));
            int total = i + extra.size();
            PAN_CtlPoint grown[] = new PAN_CtlPoint[total];
            if (controlPoints != null && i > 0)
            {
                System.arraycopy(controlPoints, 0, grown, 0, i);
            }
            Iterator iterator = extra.iterator();
            for (int k = i; k < total && iterator.hasNext(); k++)
            {
                grown[k] = (PAN_CtlPoint)iterator.next();
            }

            controlPoints = grown;
            pointCount = total;
        } else
        {
            // With fewer points than slots, pointCount drops to i and the later slots keep their
            // earlier points, so the array can be longer than pointCount.
            pointCount = i;
        }
    }

    @Override
    public double getLength()
    {
        return length;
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
    public int getTypeCode()
    {
        return 2;
    }

    @Override
    public PAN_CtlPoint getCenter(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(center);
        return result;
    }

    @Override
    public PAN_CtlPoint getMajorAxis(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(majorAxis);
        return result;
    }

    @Override
    public PAN_CtlPoint getMinorAxis(PAN_CtlPoint result)
    {
        if (result == null)
        {
            result = new PAN_CtlPoint();
        }
        result.setPoint(minorAxis);
        return result;
    }

    @Override
    public PAN_CtlPoint getNormal(PAN_CtlPoint result)
    {
        return majorAxis.cross(minorAxis, result);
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

    /**
     * May be longer than pointCount after a re-read; only the first pointCount entries are
     * current.
     */
    private PAN_CtlPoint controlPoints[];
    private int pointCount;
    private double length;
    private PAN_CtlPoint center;
    /**
     * After read, majorAxis holds the major axis scaled by majorLength, and minorAxis likewise
     * holds its scaled vector.
     */
    private PAN_CtlPoint majorAxis;
    private PAN_CtlPoint minorAxis;
    private double startAngle;
    private double endAngle;
    private double majorLength;
    private double ratio;
}
