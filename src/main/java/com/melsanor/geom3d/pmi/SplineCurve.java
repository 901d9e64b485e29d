package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.geom3d.nurbs.CurveTessellator;
import com.melsanor.geom3d.nurbs.EvalWorkspace;
import com.melsanor.geom3d.nurbs.NurbsCurve;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spline curve primitive that is read as a NURBS curve and tessellated into a
 * polygon.
 */
public class SplineCurve extends GeometryPrimitive {
    /**
     * This is the sign bit, equal to Integer.MIN_VALUE. When it is set, read expects one weight
     * per control point.
     */
    private static final int SPHERE_FLAG_BIT = -2147483648;

    private static final double TOLERANCE = 0.0001;
    private static final int COMPLEX_POINT_LIMIT = 20;

    private final PAN_CtlPolygon controlPolygon;
    private final PAN_CtlPoint startPoint;
    private final PAN_CtlPoint firstPoint;
    private final PAN_CtlPoint secondPoint;
    private final PAN_CtlPoint endPoint;
    private double length;
    private double startParam;
    private double endParam;
    private boolean finished;
    private NurbsCurve nurbsSpline;

    /**
     * Instantiates a new <code>SplineCurve</code> object.
     */
    public SplineCurve() {
        controlPolygon = new PAN_CtlPolygon(0);
        startPoint = new PAN_CtlPoint();
        firstPoint = new PAN_CtlPoint();
        secondPoint = new PAN_CtlPoint();
        endPoint = new PAN_CtlPoint();
        length = 0.0;
        startParam = -1.0;
        endParam = -1.0;
        finished = true;
        nurbsSpline = null;
    }

    /**
     * Creates a copy of another <code>SplineCurve</code> object by copying its
     * internal fields.
     * @param other <code>SplineCurve</code> object to be copied
     */
    public SplineCurve(final SplineCurve other) {
        super(other);
        controlPolygon = new PAN_CtlPolygon(0);
        controlPolygon.setPolygon(other.controlPolygon);
        length = other.length;
        startPoint = new PAN_CtlPoint();
        startPoint.setPoint(other.startPoint);
        firstPoint = new PAN_CtlPoint();
        firstPoint.setPoint(other.firstPoint);
        secondPoint = new PAN_CtlPoint();
        secondPoint.setPoint(other.secondPoint);
        endPoint = new PAN_CtlPoint();
        endPoint.setPoint(other.endPoint);
        startParam = other.startParam;
        endParam = other.endParam;
        nurbsSpline = other.nurbsSpline;
        finished = other.finished;
    }

    /**
     * Returns a copy of this <code>SplineCurve</code> object.
     * @return a copy of this <code>SplineCurve</code> object
     */
    @Override
    public GeometryPrimitive copy() {
        return new SplineCurve(this);
    }

    /**
     * Returns the number of points of the tessellated polygon.
     * @return number of points of the tessellated polygon
     */
    @Override
    public int getPointCount() {
        return controlPolygon.npoints;
    }

    /**
     * Returns 1.
     * @return 1
     */
    @Override
    public int getDegree() {
        return 1;
    }

    /**
     * Returns an array holding the single index 0.
     * @return an array holding the single index 0
     */
    @Override
    public int[] getControlIndices() {
        return new int[] {0};
    }

    /**
     * Returns the points of the tessellated polygon.
     * @return points of the tessellated polygon
     */
    @Override
    public PAN_CtlPoint[] getControlPoints() {
        return controlPolygon.points;
    }

    /**
     * Returns the starting point for the curve.
     * @return the starting point for the curve
     */
    @Override
    public PAN_CtlPoint getStartPoint(final PAN_CtlPoint result) {
        // This throws if the polygon is empty, which is the case after a failed read.
        result.setPoint(controlPolygon.points[0]);
        return result;
    }

    /**
     * Returns the end point for the curve.
     * @return end point for the curve
     */
    @Override
    public PAN_CtlPoint getEndPoint(final PAN_CtlPoint result) {
        result.setPoint(controlPolygon.points[controlPolygon.npoints - 1]);
        return result;
    }

    /**
     * Returns the mid point of this curve.
     * @return mid point of this curve
     */
    @Override
    public PAN_CtlPoint getMidPoint(final PAN_CtlPoint result) {
        // Length, mid point and tangents are computed on first use, from the curve kept by read.
        if (!finished) {
            finishCurve();
        }

        result.setPoint(startPoint);
        return result;
    }

    /**
     * Returns the tangent at the beginning of this curve.
     * @return tangent at the beginning of this curve
     */
    @Override
    public PAN_CtlPoint getStartTangent(final PAN_CtlPoint result) {
        if (!finished) {
            finishCurve();
        }

        result.setPoint(firstPoint);
        return result;
    }

    /**
     * Returns the tangent at the end of this curve.
     * @return tangent at the end of this curve
     */
    @Override
    public PAN_CtlPoint getEndTangent(final PAN_CtlPoint result) {
        if (!finished) {
            finishCurve();
        }

        result.setPoint(endPoint);
        return result;
    }

    /**
     * Returns the tangent at the middle of the curve.
     * @return the tangent at the mid point of the curve
     */
    @Override
    public PAN_CtlPoint getMidTangent(final PAN_CtlPoint result) {
        if (!finished) {
            finishCurve();
        }
        result.setPoint(secondPoint);
        return result;
    }

    /**
     * Returns true if the start and end combine to form a closed loop.
     * @return true if the start and end combine to form a closed loop
     */
    private boolean isClosed() {
        return controlPolygon.points[0].equals(controlPolygon.points[controlPolygon.npoints - 1]);
    }

    /**
     * The stream order is: base data, flag int, degree byte, point count, points, optional
     * weights, knot count, knots, start parameter, end parameter.
     */
    @Override
    public boolean read(final ConvertedInputStream input) throws IOException {
        // read the common element data
        super.read(input);

        // read the spline flags
        final int code = input.readInt();
        final boolean isSphere = ((code & SPHERE_FLAG_BIT) != 0);

        // Read degree and # control points
        final byte degree = input.readByte();
        final int numCtrlPts = input.readInt();

        // A negative count is rejected before any reading or allocation.
        if (numCtrlPts < 0) {
            Messages.error("Invalid spline!");
            return false;
        }

        final List controlList = new ArrayList();

        // Read control points
        for (int i = 0; i < numCtrlPts; i++) {
            controlList.add(input.readPoint());
        }

        final PAN_CtlPoint[] controlPts = (PAN_CtlPoint[]) controlList.toArray(new PAN_CtlPoint[controlList.size()]);

        // Read control point weights if the flag bit is set
        double[] weights = null;

        if (isSphere) {
            weights = readDoubles(input, numCtrlPts);
        }

        // Read # knots and knots
        final int numKnots = input.readInt();

        if (numKnots < 0) {
            Messages.error("Invalid spline!");
            return false;
        }

        final double[] theKnots = readDoubles(input, numKnots);

        // The polygon is cleared and finished is set to true, so after any later failure the
        // getters never call finishCurve with a missing curve.
        controlPolygon.npoints = 0;
        finished = true;

        // build the NURBS curve from control points, knots and weights
        try {
            nurbsSpline = new NurbsCurve(controlPts, theKnots, weights);
        } catch (IllegalArgumentException ex) {
            Messages.error("Invalid spline! ", ex);
            return false;
        }

        startParam = input.readDouble();
        endParam = input.readDouble();

        // Both parameters must lie within knots[degree - 1] through knots[length - degree]. The
        // degree check comes first so the indexing cannot go out of bounds.
        if (degree < 1 || degree > theKnots.length
                || startParam < theKnots[degree - 1] || startParam > theKnots[theKnots.length - degree]
                || endParam < theKnots[degree - 1] || endParam > theKnots[theKnots.length - degree]) {
            Messages.error("Invalid spline!");
            return false;
        }

        EvalWorkspace workspace = new EvalWorkspace();
        CurveTessellator.tessellate(nurbsSpline, controlPolygon, startParam, endParam, 1, TOLERANCE, workspace);
        // From here on, the first getter call triggers finishCurve.
        finished = false;

        return true;
    }

    /**
     * Reads the given number of doubles, growing the array as values arrive.
     * @param input stream to read from
     * @param count number of values to read
     * @return array holding the values read
     * @throws IOException if the stream cannot be read
     */
    private static double[] readDoubles(final ConvertedInputStream input, final int count) throws IOException {
        // The array starts at 16 and doubles up to count, so a large count in a short stream fails
        // with IOException before count doubles are allocated. For example, count = 40 grows as
        // 16, 32, 40.
        double[] values = new double[Math.min(count, 16)];

        for (int i = 0; i < count; i++) {
            if (i == values.length) {
                values = Arrays.copyOf(values, (int) Math.min((long) count, values.length * 2L));
            }
            values[i] = input.readDouble();
        }

        return values;
    }

    /**
     * Returns the arc length of this curve.
     * @return the arc length of this curve
     */
    @Override
    public double getLength() {
        if (!finished) {
            finishCurve();
        }
        return length;
    }

    /**
     * Passes this element to the given visitor.
     * @param visitor visitor that processes this geometry element
     */
    @Override
    public void accept(final ShapeVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Returns <code>true</code> if the tessellated polygon has more than
     * <code>COMPLEX_POINT_LIMIT</code> points.
     * @return <code>true</code> if the polygon has more than
     *         <code>COMPLEX_POINT_LIMIT</code> points
     */
    @Override
    public boolean isPeriodic() {
        // The result is true only when the polygon has more than 20 points.
        return controlPolygon != null ? controlPolygon.npoints > COMPLEX_POINT_LIMIT : false;
    }

    /**
     * Computes the length, mid point and tangents from the NURBS curve and
     * releases the curve.
     */
    private void finishCurve() {
        // finished is set first and the curve is dropped at the end, so this runs at most once per
        // object. Copies share the curve reference, and each copy nulls only its own field.
        finished = true;
        EvalWorkspace workspace = new EvalWorkspace();
        length = nurbsSpline.getArcLength(workspace);
        // startPoint is filled by the search and later returned by getMidPoint. The parameter it
        // returns is used for the mid tangent.
        double param = nurbsSpline.findParameterAtLength(startPoint, workspace, length);
        PAN_CtlPoint tempPoint = new PAN_CtlPoint();
        nurbsSpline.evaluate(startParam, tempPoint, firstPoint, workspace);
        nurbsSpline.evaluate(param, tempPoint, secondPoint, workspace);
        nurbsSpline.evaluate(endParam, tempPoint, endPoint, workspace);
        nurbsSpline = null;
    }

    /**
     * Returns the kind of this geometry primitive.
     * @return kind of this geometry primitive
     */
    @Override
    public int getTypeCode() {
        return 3;
    }
}
