package com.melsanor.graphics2d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Transform;

/**
 * A 2D affine transform. A point (x, y) maps to
 * <pre>
 *   x' = M11 * x + M12 * y + xOffset
 *   y' = M21 * x + M22 * y + yOffset
 * </pre>
 * The operations translate, scale, rotate, shear and applyTransform append a step: the new
 * transform first applies the old one and then the step, so a sequence of calls reads in the
 * order in which the steps act on a point.
 */
public class Transform2D implements Transform {

    private static final double EPSILON = 1E-12;

    private double m11 = 1.0;
    private double m12 = 0.0;
    private double m21 = 0.0;
    private double m22 = 1.0;
    private double dx = 0.0;
    private double dy = 0.0;

    /** Creates the identity transform. */
    public Transform2D() {
    }

    public Transform2D(Transform2D t) {
        setTransform(t);
    }

    public Transform2D(double m11, double m12, double m21, double m22) {
        setMatrix(m11, m12, m21, m22);
    }

    public Transform2D(double m11, double m12, double m21, double m22, double dx, double dy) {
        setMatrix(m11, m12, m21, m22);
        setOffset(dx, dy);
    }

    /** Takes the x/y part of a 3D matrix: its upper-left 2x2 block and the x/y translation. */
    public Transform2D(HMatrix m) {
        setTransform(m);
    }

    public void setTransform(Transform2D t) {
        m11 = t.m11;
        m12 = t.m12;
        m21 = t.m21;
        m22 = t.m22;
        dx = t.dx;
        dy = t.dy;
    }

    public void setTransform(HMatrix m) {
        setMatrix(m.getElement(0, 0), m.getElement(0, 1), m.getElement(1, 0), m.getElement(1, 1));
        // The offset is taken from the fourth column of the first two rows. The z row and z column
        // are dropped.
        setOffset(m.getElement(0, 3), m.getElement(1, 3));
    }

    /** Sets the linear part; the offset is kept. */
    public void setMatrix(double m11, double m12, double m21, double m22) {
        this.m11 = m11;
        this.m12 = m12;
        this.m21 = m21;
        this.m22 = m22;
    }

    public void setOffset(double dx, double dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public void setOffset(PAN_CtlPoint p) {
        setOffset(p.x, p.y);
    }

    /** Copies the matrix and offset of t. */
    public void setMatrix(Transform2D t) {
        setTransform(t);
    }

    public double getM11() {
        return m11;
    }

    public double getM12() {
        return m12;
    }

    public double getM21() {
        return m21;
    }

    public double getM22() {
        return m22;
    }

    /** Returns the offset as a new point. */
    public PAN_CtlPoint getOffset() {
        return getOffset(null);
    }

    /** Puts the offset into dst (new when null). */
    public PAN_CtlPoint getOffset(PAN_CtlPoint dst) {
        if (dst == null) {
            dst = new PAN_CtlPoint();
        }
        dst.setPoint(dx, dy);
        return dst;
    }

    public double getXOffset() {
        return dx;
    }

    public double getYOffset() {
        return dy;
    }

    /**
     * Returns the matrix as 3 rows of 3: {M11, M12, xOffset}, {M21, M22, yOffset}, {0, 0, 1}.
     */
    public double[][] getMatrix() {
        return new double[][] {{m11, m12, dx}, {m21, m22, dy}, {0.0, 0.0, 1.0}};
    }

    /** Makes this the identity transform. */
    public void identity() {
        setMatrix(1.0, 0.0, 0.0, 1.0);
        setOffset(0.0, 0.0);
    }

    public boolean isIdentity() {
        // Exact comparison: a product of steps that only nearly cancel, such as rotate(t) then
        // rotate(-t), can answer false.
        return m11 == 1.0 && m12 == 0.0 && m21 == 0.0 && m22 == 1.0 && dx == 0.0 && dy == 0.0;
    }

    /** Appends the transform t: the result first applies this transform and then t. */
    public void applyTransform(Transform2D t) {
        concatenate(t.m11, t.m12, t.m21, t.m22, t.dx, t.dy);
    }

    private void concatenate(double a11, double a12, double a21, double a22, double ax, double ay) {
        // Computes A times the current matrix, so A acts after the present transform. All six
        // results are computed before any field is written, because each one reads the old values.
        // Example: translate(5, 0) then scale(2) gives offset (10, 0), so (1, 0) maps to (12, 0).
        double n11 = a11 * m11 + a12 * m21;
        double n12 = a11 * m12 + a12 * m22;
        double n21 = a21 * m11 + a22 * m21;
        double n22 = a21 * m12 + a22 * m22;
        double nx = a11 * dx + a12 * dy + ax;
        double ny = a21 * dx + a22 * dy + ay;
        m11 = n11;
        m12 = n12;
        m21 = n21;
        m22 = n22;
        dx = nx;
        dy = ny;
    }

    public void translate(double tx, double ty) {
        // Adding to the offset is the same as appending a pure translation, since a translation
        // acts after the linear part and does not touch it.
        dx += tx;
        dy += ty;
    }

    public void translate(PAN_CtlPoint p) {
        translate(p.x, p.y);
    }

    public void scale(double sx, double sy) {
        concatenate(sx, 0.0, 0.0, sy, 0.0, 0.0);
    }

    public void scale(double s) {
        scale(s, s);
    }

    public void scale(PAN_CtlPoint s) {
        scale(s.x, s.y);
    }

    /** Appends a rotation about the origin by theta radians (counter-clockwise for y up). */
    public void rotate(double theta) {
        double c = Math.cos(theta);
        double s = Math.sin(theta);
        // Rows (c, -s) and (s, c). With theta = PI/2, (1, 0) maps to (0, 1).
        concatenate(c, -s, s, c, 0.0, 0.0);
    }

    /** Appends a shear: x' = x + shx * y, y' = shy * x + y. */
    public void shear(double shx, double shy) {
        concatenate(1.0, shx, shy, 1.0, 0.0, 0.0);
    }

    private double getDeterminant() {
        return m11 * m22 - m12 * m21;
    }

    /**
     * Puts the inverse of this transform into dst (a new transform when dst is null) and returns
     * it. A singular transform has no inverse: null is returned and dst is left as it was.
     */
    public Transform2D inverse(Transform2D dst) {
        double det = getDeterminant();
        // The test is absolute, not relative to the scale. A uniform scale of 1E-7 (det 1E-14) is
        // refused as singular.
        if (Math.abs(det) < EPSILON) {
            return null;
        }
        if (dst == null) {
            dst = new Transform2D();
        }
        // Every value is computed before dst is written, so dst may be this transform itself.
        double i11 = m22 / det;
        double i12 = -m12 / det;
        double i21 = -m21 / det;
        double i22 = m11 / det;
        // The inverse offset is minus the inverse linear part applied to the old offset. Example:
        // scale 2 with offset (4, 0) inverts to scale 0.5 with offset (-2, 0).
        double ix = -(i11 * dx + i12 * dy);
        double iy = -(i21 * dx + i22 * dy);
        dst.setMatrix(i11, i12, i21, i22);
        dst.setOffset(ix, iy);
        return dst;
    }

    /** Length of the image of the x unit vector. */
    public double getScaleX() {
        return Math.sqrt(m11 * m11 + m21 * m21);
    }

    /** Length of the image of the y unit vector, negative when the transform reflects. */
    public double getScaleY() {
        double s = Math.sqrt(m12 * m12 + m22 * m22);
        // Only the y scale carries the reflection sign; getScale and transformY drop it again with
        // abs.
        return isReflected() ? -s : s;
    }

    /** The mean linear scale: the square root of the area factor. */
    public double getScaleDouble() {
        // Example: scale(2, 8) has determinant 16, giving 4.
        return Math.sqrt(Math.abs(getDeterminant()));
    }

    /** Returns the lengths of the images of the x and y unit vectors. */
    public PAN_CtlPoint getScale() {
        return getScale(null);
    }

    /** Puts the lengths of the images of the x and y unit vectors into dst (new when null). */
    public PAN_CtlPoint getScale(PAN_CtlPoint dst) {
        if (dst == null) {
            dst = new PAN_CtlPoint();
        }
        dst.setPoint(getScaleX(), Math.abs(getScaleY()));
        return dst;
    }

    /** The angle, in radians, by which the x axis is turned. */
    public double getRotationAngle() {
        // Counter-clockwise angle of the image of the x axis, in the range -PI to PI.
        return Math.atan2(m21, m11);
    }

    /** True when the axes are turned, i.e. an off-diagonal element is not zero. */
    public boolean isRotated() {
        // A shear also makes this true, since it too sets an off-diagonal element.
        return m12 != 0.0 || m21 != 0.0;
    }

    /** True when the axes are turned by a multiple of 90 degrees (or not at all). */
    public boolean isTrivialRotationMatrix() {
        // The second test covers 90 and 270 degree turns, where the diagonal is zero. The
        // comparisons are exact, so a rotation computed with sin and cos may miss them by
        // rounding.
        return (m12 == 0.0 && m21 == 0.0) || (m11 == 0.0 && m22 == 0.0);
    }

    public boolean isReflected() {
        return getDeterminant() < 0.0;
    }

    /** Scales a length along x to device units. */
    public double transformX(double x) {
        // The result is never negative; the sign of x and any reflection are lost.
        return Math.abs(x * getScaleX());
    }

    /** Scales a length along y to device units. */
    public double transformY(double y) {
        return Math.abs(y * getScaleY());
    }

    public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dst) {
        if (dst == null) {
            dst = new PAN_CtlPoint();
        }
        // The source values are read into locals before dst is written, so dst may be src.
        double x = src.x;
        double y = src.y;
        dst.x = m11 * x + m12 * y + dx;
        dst.y = m21 * x + m22 * y + dy;
        return dst;
    }

    /** Transforms a vector: the offset is left out. */
    public PAN_CtlPoint transformRelative(PAN_CtlPoint src, PAN_CtlPoint dst) {
        if (dst == null) {
            dst = new PAN_CtlPoint();
        }
        double x = src.x;
        double y = src.y;
        dst.x = m11 * x + m12 * y;
        dst.y = m21 * x + m22 * y;
        return dst;
    }

    /** Maps a point back through the inverse of this transform. */
    public PAN_CtlPoint inverseTransform(PAN_CtlPoint src, PAN_CtlPoint dst) {
        // The inverse is recomputed on every call; a singular transform gives null.
        Transform2D inv = inverse(null);
        return (inv != null) ? inv.transform(src, dst) : null;
    }

    /**
     * Transforms every point of src into dst (a copy of src when dst is null; dst may be src) and
     * returns dst.
     */
    public PAN_CtlPolygon transform(PAN_CtlPolygon src, PAN_CtlPolygon dst) {
        // The points of dst are transformed in place, so src itself changes when it is passed as
        // dst.
        if (dst == null) {
            dst = new PAN_CtlPolygon(src);
        } else if (dst != src) {
            dst.setPolygon(src);
        }
        for (int i = 0; i < dst.npoints; i++) {
            transform(dst.points[i], dst.points[i]);
        }
        // Bounds are recomputed only when the polygon already holds them.
        if (dst.bounds != null) {
            dst.getNewBounds();
        }
        return dst;
    }

    /** Returns the bounds of the transformed corners of src, in dst (new when null). */
    public PAN_Rectangle transform(PAN_Rectangle src, PAN_Rectangle dst) {
        // All four corners are mapped and then bounded, so a turned rectangle grows. A unit square
        // rotated 45 degrees gives a width of about 1.414.
        PAN_CtlPolygon poly = transform(src.to2DPolygon(null), null);
        return poly.getBounds(dst);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Transform2D)) {
            return false;
        }
        Transform2D t = (Transform2D) o;
        // Exact comparison of all six values; no tolerance.
        return m11 == t.m11 && m12 == t.m12 && m21 == t.m21 && m22 == t.m22 && dx == t.dx
                && dy == t.dy;
    }

    public int hashCode() {
        long h = Double.doubleToLongBits(m11);
        h = 31 * h + Double.doubleToLongBits(m12);
        h = 31 * h + Double.doubleToLongBits(m21);
        h = 31 * h + Double.doubleToLongBits(m22);
        h = 31 * h + Double.doubleToLongBits(dx);
        h = 31 * h + Double.doubleToLongBits(dy);
        return (int) (h ^ (h >>> 32));
    }

    public String toString() {
        return "Transform2D[[" + m11 + ", " + m12 + ", " + dx + "], [" + m21 + ", " + m22 + ", "
                + dy + "]]";
    }
}
