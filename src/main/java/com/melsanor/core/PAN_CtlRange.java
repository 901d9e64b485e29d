package com.melsanor.core;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An axis-aligned 3D extent given by two corner points, <code>min</code> and <code>max</code>.
 * The corners are kept as given: a range may be flipped on an axis (min greater than max, see
 * <code>swapX</code>/<code>swapY</code>), so the accessors and <code>width</code>,
 * <code>height</code>, <code>depth</code> are signed. <code>sortpoints</code> orders them. The
 * combining operations (add, union, intersection, intersects, contains) work on the ordered
 * corners and give ordered results.
 */
public class PAN_CtlRange implements Serializable {

	static final long serialVersionUID = 4712358835513390617L;

	/** A cube of edge 100 centered on the origin, used as a default extent. Do not modify. */
	public static final PAN_CtlRange HUNDRED = new PAN_CtlRange(-50.0, -50.0, -50.0, 50.0, 50.0, 50.0);

	/** First corner (normally the smallest coordinates). */
	public PAN_CtlPoint min = new PAN_CtlPoint();
	/** Opposite corner (normally the largest coordinates). */
	public PAN_CtlPoint max = new PAN_CtlPoint();

	/** Creates a range with both corners at the origin. */
	public PAN_CtlRange() {
	}

	/** Creates a copy of a range. */
	public PAN_CtlRange(PAN_CtlRange r) {
		setRange(r);
	}

	/** Creates a range from copies of two corners. */
	public PAN_CtlRange(PAN_CtlPoint p1, PAN_CtlPoint p2) {
		setRange(p1, p2);
	}

	/** Creates a range from the corners (x1, y1) and (x2, y2), with z = 0. */
	public PAN_CtlRange(double x1, double y1, double x2, double y2) {
		setRange(x1, y1, x2, y2);
	}

	/** Creates a range from the corners (x1, y1, z1) and (x2, y2, z2). */
	public PAN_CtlRange(double x1, double y1, double z1, double x2, double y2, double z2) {
		min.setPoint(x1, y1, z1);
		max.setPoint(x2, y2, z2);
	}

	/** Creates the range spanned by a rectangle. */
	public PAN_CtlRange(PAN_Rectangle r) {
		setRange(r);
	}

	/** Creates the range spanned by an AWT rectangle. */
	public PAN_CtlRange(Rectangle r) {
		setRange(r.x, r.y, r.x + r.width, r.y + r.height);
	}

	/** Creates the range from the origin to (width, height). */
	public PAN_CtlRange(Dimension d) {
		setRange(0.0, 0.0, d.width, d.height);
	}

	/** Creates a range from two AWT points. */
	public PAN_CtlRange(Point p1, Point p2) {
		setRange(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * Creates an empty range: min is at Double.MAX_VALUE and max at Double.MIN_VALUE on every
	 * axis. Adding a point or a range to it replaces it.
	 * @return a new empty range
	 */
	public static PAN_CtlRange createEmptyRange() {
		PAN_CtlRange r = new PAN_CtlRange();
		// Double.MIN_VALUE is the smallest positive double, not the most negative one. These
		// values are a marker that isCleared tests, not an inverted box, so add, union,
		// intersection and contains check for it before doing any min/max arithmetic.
		r.min.setPoint(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		r.max.setPoint(Double.MIN_VALUE, Double.MIN_VALUE, Double.MIN_VALUE);
		return r;
	}

	/** Tests for the range made by <code>createEmptyRange</code>. */
	private boolean isCleared() {
		// Only x and y form the marker; z is not tested.
		return min.x == Double.MAX_VALUE && max.x == Double.MIN_VALUE
			&& min.y == Double.MAX_VALUE && max.y == Double.MIN_VALUE;
	}

	/** Copies another range. */
	public void setRange(PAN_CtlRange r) {
		min.setPoint(r.min);
		max.setPoint(r.max);
	}

	/** Copies another range (same as <code>setRange(PAN_CtlRange)</code>). */
	public void copyFrom(PAN_CtlRange r) {
		setRange(r);
	}

	/** Sets the corners to copies of the given points. */
	public void setRange(PAN_CtlPoint p1, PAN_CtlPoint p2) {
		min.setPoint(p1);
		max.setPoint(p2);
	}

	/** Sets the range spanned by a rectangle (z = 0). */
	public void setRange(PAN_Rectangle r) {
		setRange(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight());
	}

	/** Sets the corners (x1, y1) and (x2, y2), with z = 0. */
	public void setRange(double x1, double y1, double x2, double y2) {
		min.setPoint(x1, y1, 0.0);
		max.setPoint(x2, y2, 0.0);
	}

	public double getMinX() {
		return min.x;
	}

	public double getMinY() {
		return min.y;
	}

	public double getMinZ() {
		return min.z;
	}

	public double getMaxX() {
		return max.x;
	}

	public double getMaxY() {
		return max.y;
	}

	public double getMaxZ() {
		return max.z;
	}

	/** Returns max.x - min.x (negative if the range is flipped in x). */
	public double width() {
		return max.x - min.x;
	}

	/** Returns max.y - min.y (negative if the range is flipped in y). */
	public double height() {
		return max.y - min.y;
	}

	/** Returns max.z - min.z. */
	public double depth() {
		return max.z - min.z;
	}

	/** Same as <code>width()</code>. */
	public double getWidth() {
		return width();
	}

	/** Same as <code>height()</code>. */
	public double getHeight() {
		return height();
	}

	/** Same as <code>depth()</code>. */
	public double getDepth() {
		return depth();
	}

	public double getCenterX() {
		return (min.x + max.x) / 2.0;
	}

	public double getCenterY() {
		return (min.y + max.y) / 2.0;
	}

	public double getCenterZ() {
		return (min.z + max.z) / 2.0;
	}

	/** Returns a new point at the center of the range. */
	public PAN_CtlPoint center() {
		return center(null);
	}

	/**
	 * Returns the center of the range.
	 * @param p point that receives the center, or null for a new one
	 * @return the center
	 */
	public PAN_CtlPoint center(PAN_CtlPoint p) {
		if (p == null)
			p = new PAN_CtlPoint();
		p.setPoint(getCenterX(), getCenterY(), getCenterZ());
		return p;
	}

	/** Returns the volume of the box (|width| * |height| * |depth|). */
	public double getVolume() {
		// abs makes the volume of a flipped range positive.
		return Math.abs(width() * height() * depth());
	}

	/** Returns the radius of the sphere through the corners: half the length of the diagonal. */
	public double getRadius() {
		return min.distanceFrom(max) / 2.0;
	}

	/** Exchanges min.x and max.x. */
	public void swapX() {
		double t = min.x;
		min.x = max.x;
		max.x = t;
	}

	/** Exchanges min.y and max.y. */
	public void swapY() {
		double t = min.y;
		min.y = max.y;
		max.y = t;
	}

	/** Orders the corners so that min holds the smallest and max the largest coordinates. */
	public void sortpoints() {
		if (min.x > max.x)
			swapX();
		if (min.y > max.y)
			swapY();
		if (min.z > max.z) {
			double t = min.z;
			min.z = max.z;
			max.z = t;
		}
	}

	/**
	 * Orders the corners and tells whether the range can be used.
	 * @return the result of <code>isValidRange()</code>
	 */
	public boolean normalize() {
		// Sorting comes first. A NaN compares false, so it is never swapped, and isValidRange then
		// reports it.
		sortpoints();
		return isValidRange();
	}

	/** Tests if the range has been given an extent, that is, it is not the one made by createEmptyRange. */
	public boolean isInited() {
		return !isCleared();
	}

	/** Tests that every coordinate is a finite number (neither NaN nor infinite). */
	public boolean isValidRange() {
		return isFinite(min.x) && isFinite(min.y) && isFinite(min.z)
			&& isFinite(max.x) && isFinite(max.y) && isFinite(max.z);
	}

	private static boolean isFinite(double d) {
		return !Double.isNaN(d) && !Double.isInfinite(d);
	}

	/** Same as <code>isEmpty(false)</code>. */
	public boolean isEmpty() {
		return isEmpty(false);
	}

	/**
	 * Tests if the range is empty: made by <code>createEmptyRange</code>, or reduced to a single
	 * point (no extent in x and y, and also none in z when <code>is3D</code> is true).
	 * @param is3D true to take the depth into account
	 * @return true if the range is empty
	 */
	public boolean isEmpty(boolean is3D) {
		if (isCleared())
			return true;
		// The marker is tested first because its width is huge, not zero. The test is exact, with
		// no tolerance.
		return width() == 0.0 && height() == 0.0 && (!is3D || depth() == 0.0);
	}

	/** Grows the range so that it contains the point. An empty range becomes the point. */
	public void add(PAN_CtlPoint p) {
		add(p.x, p.y, p.z);
	}

	/** Grows the range so that it contains the point (x, y, 0). */
	public void add(double x, double y) {
		add(x, y, 0.0);
	}

	/** Grows the range so that it contains the point (x, y, z). An empty range becomes the point. */
	public void add(double x, double y, double z) {
		// Without this, adding (-5, -5, -5) would leave max.x at Double.MIN_VALUE, about 4.9e-324,
		// instead of -5.
		if (isCleared()) {
			min.setPoint(x, y, z);
			max.setPoint(x, y, z);
			return;
		}
		// This orders this range's corners for good, before it grows.
		sortpoints();
		min.setPoint(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
		max.setPoint(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
	}

	/** Grows the range so that it contains the other range. */
	public void add(PAN_CtlRange r) {
		// The union is written into this range.
		union(r, this);
	}

	/** Returns a new range that contains this range and r. */
	public PAN_CtlRange union(PAN_CtlRange r) {
		return union(r, null);
	}

	/**
	 * Computes the smallest range that contains this range and r. An empty range (see
	 * <code>createEmptyRange</code>) adds nothing.
	 * @param r the other range
	 * @param result range that receives the union (may be this or r), or null for a new one
	 * @return the union
	 */
	public PAN_CtlRange union(PAN_CtlRange r, PAN_CtlRange result) {
		if (result == null)
			result = new PAN_CtlRange();
		// A cleared r gives a copy of this, even when this is cleared too.
		if (r.isCleared()) {
			result.setRange(this);
			return result;
		}
		if (isCleared()) {
			result.setRange(r);
			return result;
		}
		// All six bounds are computed before result is written, so result may be this or r.
		double x1 = Math.min(Math.min(min.x, max.x), Math.min(r.min.x, r.max.x));
		double y1 = Math.min(Math.min(min.y, max.y), Math.min(r.min.y, r.max.y));
		double z1 = Math.min(Math.min(min.z, max.z), Math.min(r.min.z, r.max.z));
		double x2 = Math.max(Math.max(min.x, max.x), Math.max(r.min.x, r.max.x));
		double y2 = Math.max(Math.max(min.y, max.y), Math.max(r.min.y, r.max.y));
		double z2 = Math.max(Math.max(min.z, max.z), Math.max(r.min.z, r.max.z));
		result.min.setPoint(x1, y1, z1);
		result.max.setPoint(x2, y2, z2);
		return result;
	}

	/** Returns a new range that is the overlap of this range and r, or null if they do not overlap. */
	public PAN_CtlRange intersection(PAN_CtlRange r) {
		return intersection(r, null);
	}

	/**
	 * Computes the overlap of this range and r (touching edges count as overlap).
	 * @param r the other range
	 * @param result range that receives the overlap (may be this or r), or null for a new one
	 * @return the overlap, or null if the ranges do not overlap (result is then unchanged)
	 */
	public PAN_CtlRange intersection(PAN_CtlRange r, PAN_CtlRange result) {
		// An empty range overlaps nothing. When null is returned, result is never touched.
		if (isCleared() || r.isCleared())
			return null;
		double x1 = Math.max(Math.min(min.x, max.x), Math.min(r.min.x, r.max.x));
		double y1 = Math.max(Math.min(min.y, max.y), Math.min(r.min.y, r.max.y));
		double z1 = Math.max(Math.min(min.z, max.z), Math.min(r.min.z, r.max.z));
		double x2 = Math.min(Math.max(min.x, max.x), Math.max(r.min.x, r.max.x));
		double y2 = Math.min(Math.max(min.y, max.y), Math.max(r.min.y, r.max.y));
		double z2 = Math.min(Math.max(min.z, max.z), Math.max(r.min.z, r.max.z));
		// Touching edges give a zero-width result, not null: x ranges [0,1] and [1,2] give [1,1].
		if (x1 > x2 || y1 > y2 || z1 > z2)
			return null;
		if (result == null)
			result = new PAN_CtlRange();
		result.min.setPoint(x1, y1, z1);
		result.max.setPoint(x2, y2, z2);
		return result;
	}

	/** Tests if this range and r overlap (touching edges count). */
	public boolean intersects(PAN_CtlRange r) {
		// Same test as intersection, without building a result.
		return !isCleared() && !r.isCleared()
			&& Math.max(Math.min(min.x, max.x), Math.min(r.min.x, r.max.x))
				<= Math.min(Math.max(min.x, max.x), Math.max(r.min.x, r.max.x))
			&& Math.max(Math.min(min.y, max.y), Math.min(r.min.y, r.max.y))
				<= Math.min(Math.max(min.y, max.y), Math.max(r.min.y, r.max.y))
			&& Math.max(Math.min(min.z, max.z), Math.min(r.min.z, r.max.z))
				<= Math.min(Math.max(min.z, max.z), Math.max(r.min.z, r.max.z));
	}

	/** Tests if the point lies in the range, boundary included. */
	public boolean contains(PAN_CtlPoint p) {
		// A cleared range contains no point.
		return !isCleared()
			&& p.x >= Math.min(min.x, max.x) && p.x <= Math.max(min.x, max.x)
			&& p.y >= Math.min(min.y, max.y) && p.y <= Math.max(min.y, max.y)
			&& p.z >= Math.min(min.z, max.z) && p.z <= Math.max(min.z, max.z);
	}

	/** Returns a new range that contains this one in any orientation (see getMaxExtents(PAN_CtlRange)). */
	public PAN_CtlRange getMaxExtents() {
		return getMaxExtents(null);
	}

	/**
	 * Computes the cube that contains the range however it is rotated about its center: centered
	 * on the center of the range, with a half edge equal to <code>getRadius()</code>.
	 * @param result range that receives the cube (may be this), or null for a new one
	 * @return the cube
	 */
	public PAN_CtlRange getMaxExtents(PAN_CtlRange result) {
		// The radius is half the diagonal. For x and y in [0, 2] and z = 0, r is about 1.414, so x
		// and y span about -0.414 to 2.414, and z spans -1.414 to 1.414. Everything is read before
		// result is written, so result may be this.
		double r = getRadius();
		double cx = getCenterX(), cy = getCenterY(), cz = getCenterZ();
		if (result == null)
			result = new PAN_CtlRange();
		result.min.setPoint(cx - r, cy - r, cz - r);
		result.max.setPoint(cx + r, cy + r, cz + r);
		return result;
	}

	/**
	 * Moves the range so that its center is at p.
	 * @return this range
	 */
	public PAN_CtlRange moveTo(PAN_CtlPoint p) {
		// Moving by the center's offset keeps the size.
		PAN_CtlPoint c = center();
		translate(p.x - c.x, p.y - c.y, p.z - c.z);
		return this;
	}

	/** Moves the range by the vector p. */
	public void translate(PAN_CtlPoint p) {
		min.translate(p);
		max.translate(p);
	}

	/** Moves the range by (dx, dy). */
	public void translate(double dx, double dy) {
		min.translate(dx, dy);
		max.translate(dx, dy);
	}

	private void translate(double dx, double dy, double dz) {
		min.translate(dx, dy, dz);
		max.translate(dx, dy, dz);
	}

	/** Moves the range by the vector -p. */
	public void offset(PAN_CtlPoint p) {
		min.offset(p);
		max.offset(p);
	}

	/** Moves the range by dx along x. */
	public void offsetX(double dx) {
		min.x += dx;
		max.x += dx;
	}

	/** Moves the range by dy along y. */
	public void offsetY(double dy) {
		min.y += dy;
		max.y += dy;
	}

	/** Scales the range by the factor about its center. */
	public void scale(double factor) {
		PAN_CtlPoint c = center();
		// The center is read once, before either corner moves; recomputing it after min changes
		// would shift it. Each corner is moved to the center, scaled, then moved back. For x in
		// [0, 10] and factor 2, this gives [-5, 15].
		min.add(c, -1).scale(factor).add(c, 1);
		max.add(c, -1).scale(factor).add(c, 1);
	}

	/** Scales both corners by the factors p.x, p.y and p.z (about the origin). */
	public void scale(PAN_CtlPoint p) {
		// This is about the origin, so a range not centered there also moves.
		min.scale(p);
		max.scale(p);
	}

	/** Scales both corners by the factors in <code>scale</code>, then moves them by <code>translate</code>. */
	public void scaleAndTranslate(PAN_CtlPoint scale, PAN_CtlPoint translate) {
		// Scaling comes first. The other order would scale the translation too.
		scale(scale);
		translate(translate);
	}

	/** Grows the range by d on every side (along x, y and z). */
	public void expandAdd(double d) {
		// Sorting first makes a positive d grow the range outward. A negative d shrinks it and can
		// flip it.
		sortpoints();
		min.translate(-d, -d, -d);
		max.translate(d, d, d);
	}

	/**
	 * Rotates the range in the xy plane about c by a multiple of 90 degrees (see
	 * <code>PAN_CtlPoint.rotate</code>) and orders the corners again.
	 * @param c center of rotation
	 * @param deg 90, 180 or 270; other values change nothing
	 */
	public void rotate(PAN_CtlPoint c, int deg) {
		min.rotate(c, deg);
		max.rotate(c, deg);
		// A 90 or 270 degree turn can make min the larger corner, so the corners are ordered
		// again.
		sortpoints();
	}

	/**
	 * Widens or heightens the range about its center so that |width| / |height| equals the ratio.
	 * The range only grows; the orientation of the corners is kept.
	 * @param ratio the wanted width to height ratio
	 */
	public void setRatio(double ratio) {
		double w = Math.abs(width());
		double h = Math.abs(height());
		// A zero, negative, NaN or infinite ratio changes nothing.
		if (ratio <= 0.0 || Double.isNaN(ratio) || Double.isInfinite(ratio))
			return;
		// Too narrow: the range is widened. For w = 2, h = 4, ratio 1, half = 1, so the width
		// becomes 4.
		if (w < h * ratio) {
			double half = (h * ratio - w) / 2.0;
			// The sign keeps a flipped range flipped while it grows.
			double sx = min.x <= max.x ? 1.0 : -1.0;
			min.x -= sx * half;
			max.x += sx * half;
		} else if (h > 0.0 || w > 0.0) {
			double half = (w / ratio - h) / 2.0;
			double sy = min.y <= max.y ? 1.0 : -1.0;
			min.y -= sy * half;
			max.y += sy * half;
		}
	}

	/**
	 * Enumerates the corners of the range: 4 (xy at min.z) for dim 2, 8 for dim 3. Corner i takes
	 * max on x when bit 0 is set, on y when bit 1 is set, on z when bit 2 is set.
	 * @param dim 2 or 3
	 * @param buffer point that receives every corner in turn (returned by each nextElement), or
	 * null for a new point per corner
	 * @return the enumeration of PAN_CtlPoint
	 */
	public Enumeration enumVertices(final int dim, final PAN_CtlPoint buffer) {
		// Any dim below 3 gives the 4 corners at min.z.
		final int count = dim >= 3 ? 8 : 4;
		return new Enumeration() {
			private int index = 0;

			public boolean hasMoreElements() {
				return index < count;
			}

			public Object nextElement() {
				if (index >= count)
					throw new NoSuchElementException();
				// With a buffer, every call returns the same object, so copy it before the next
				// call. The corners are read at each call, so changes to the range during the
				// enumeration show.
				PAN_CtlPoint p = buffer == null ? new PAN_CtlPoint() : buffer;
				p.setPoint((index & 1) != 0 ? max.x : min.x, (index & 2) != 0 ? max.y : min.y,
					(index & 4) != 0 ? max.z : min.z);
				index++;
				return p;
			}
		};
	}

	/**
	 * Returns the polygon of the range outline in the xy plane (at min.z): the corners min,
	 * (max.x, min.y), max and (min.x, max.y).
	 * @param poly polygon to fill (its points are replaced), or null for a new one
	 * @return the polygon
	 */
	public PAN_CtlPolygon to2DPolygon(PAN_CtlPolygon poly) {
		if (poly == null)
			poly = new PAN_CtlPolygon(4);
		poly.reset(4);
		poly.addPoint(min.x, min.y, min.z);
		poly.addPoint(max.x, min.y, min.z);
		poly.addPoint(max.x, max.y, min.z);
		poly.addPoint(min.x, max.y, min.z);
		return poly;
	}

	/** Returns the AWT rectangle of the ordered xy extent, rounded to integers. */
	public Rectangle toRectangle() {
		return toRectangle(null);
	}

	/**
	 * Returns the AWT rectangle of the ordered xy extent, rounded to integers.
	 * @param r rectangle that receives the result, or null for a new one
	 * @return the rectangle
	 */
	public Rectangle toRectangle(Rectangle r) {
		// Each corner is rounded, then the size is taken from them. rint rounds halves to even:
		// 2.5 gives 2, 3.5 gives 4.
		int x1 = (int) Math.rint(Math.min(min.x, max.x));
		int y1 = (int) Math.rint(Math.min(min.y, max.y));
		int x2 = (int) Math.rint(Math.max(min.x, max.x));
		int y2 = (int) Math.rint(Math.max(min.y, max.y));
		if (r == null)
			return new Rectangle(x1, y1, x2 - x1, y2 - y1);
		r.setBounds(x1, y1, x2 - x1, y2 - y1);
		return r;
	}

	/** Two ranges are equal if their corners are equal (within 1e-6). */
	public boolean equals(Object obj) {
		if (!(obj instanceof PAN_CtlRange))
			return false;
		PAN_CtlRange r = (PAN_CtlRange) obj;
		// The tolerance comes from PAN_CtlPoint.equals.
		return min.equals(r.min) && max.equals(r.max);
	}

	/**
	 * Tests if the corners of the two ranges are equal within a tolerance.
	 * @param r the other range (null gives false)
	 * @param tolerance largest difference allowed per coordinate
	 * @return true if the ranges are equal
	 */
	public boolean equals(PAN_CtlRange r, double tolerance) {
		return r != null && min.equals(r.min, tolerance) && max.equals(r.max, tolerance);
	}

	public int hashCode() {
		return min.hashCode() * 31 + max.hashCode();
	}

	public String toString() {
		return "PAN_CtlRange[" + min + " - " + max + "]";
	}
}
