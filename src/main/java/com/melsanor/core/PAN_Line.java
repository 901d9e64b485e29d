package com.melsanor.core;

import com.melsanor.util.CtlPointArray;

import java.io.Serializable;

/**
 * A line segment from <code>p1</code> to <code>p2</code>. The end points are 3D; the shape tests
 * of <code>PAN_Shape</code> work in the xy plane, while distances and projections use all three
 * coordinates.
 */
public class PAN_Line implements PAN_Shape, Serializable {

	static final long serialVersionUID = 6318475912033624817L;

	/** Relative tolerance used by the on-segment and parallel tests. */
	private static final double EPSILON = 1e-9;

	/** Start point of the segment. */
	public PAN_CtlPoint p1 = new PAN_CtlPoint();
	/** End point of the segment. */
	public PAN_CtlPoint p2 = new PAN_CtlPoint();

	/** Creates a segment from (0,0,0) to (0,0,0). */
	public PAN_Line() {
	}

	/** Creates a segment between copies of the two points. */
	public PAN_Line(PAN_CtlPoint start, PAN_CtlPoint end) {
		setLine(start, end);
	}

	/** Returns 1, the shape type of a line. */
	@Override
	public int getType() {
		return 1;
	}

	/** Sets the end points to copies of the given points. */
	public void setLine(PAN_CtlPoint start, PAN_CtlPoint end) {
		p1.setPoint(start);
		p2.setPoint(end);
	}

	/** Sets the end points in the xy plane (z = 0). */
	public void setLine(double x1, double y1, double x2, double y2) {
		p1.setPoint(x1, y1);
		p2.setPoint(x2, y2);
	}

	/** Sets the 3D end points. */
	public void setLine(double x1, double y1, double z1, double x2, double y2, double z2) {
		p1.setPoint(x1, y1, z1);
		p2.setPoint(x2, y2, z2);
	}

	/** Copies another segment. */
	public void setLine(PAN_Line line) {
		setLine(line.p1, line.p2);
	}

	public PAN_CtlPoint getP1() {
		return p1;
	}

	public PAN_CtlPoint getP2() {
		return p2;
	}

	public double getX1() {
		return p1.x;
	}

	public double getY1() {
		return p1.y;
	}

	public double getX2() {
		return p2.x;
	}

	public double getY2() {
		return p2.y;
	}

	/** Returns the length of the segment. */
	public double getLength() {
		return p1.distanceFrom(p2);
	}

	/**
	 * Returns the bounding rectangle of the segment in the xy plane.
	 * @param r rectangle to fill, or null for a new one
	 * @return the rectangle
	 */
	public PAN_Rectangle getBounds(PAN_Rectangle r) {
		if (r == null)
			r = new PAN_Rectangle();
		r.setFrameFromDiagonal(p1, p2);
		return r;
	}

	@Override
	public PAN_Rectangle getBounds() {
		return getBounds(null);
	}

	/**
	 * Returns the squared distance from a point to the segment.
	 * @param p the point
	 * @return the squared distance
	 */
	public double ptSegDistSq(PAN_CtlPoint p) {
		double dx = p2.x - p1.x, dy = p2.y - p1.y, dz = p2.z - p1.z;
		double len = dx * dx + dy * dy + dz * dz;
		// For a zero-length segment t stays 0 and the result is the squared distance to p1.
		double t = 0.0;
		if (len > 0.0) {
			// t locates the foot of the perpendicular along p1-p2 (0 at p1, 1 at p2). Clamping
			// moves it to the nearer end when it falls outside. For p1 (0,0,0), p2 (2,0,0) and p
			// (3,1,0), t = 6 / 4 = 1.5 clamps to 1, giving (2,0,0) and a result of 2.
			t = ((p.x - p1.x) * dx + (p.y - p1.y) * dy + (p.z - p1.z) * dz) / len;
			t = Math.max(0.0, Math.min(1.0, t));
		}
		double ex = p1.x + t * dx - p.x, ey = p1.y + t * dy - p.y, ez = p1.z + t * dz - p.z;
		return ex * ex + ey * ey + ez * ez;
	}

	/** Returns the squared distance from the point (px, py) to the segment (x1, y1)-(x2, y2). */
	public static double ptSegDistSq(double x1, double y1, double x2, double y2, double px, double py) {
		// The same projection and clamp as the 3D version, with z left out.
		double dx = x2 - x1, dy = y2 - y1;
		double len = dx * dx + dy * dy;
		double t = 0.0;
		if (len > 0.0) {
			t = ((px - x1) * dx + (py - y1) * dy) / len;
			t = Math.max(0.0, Math.min(1.0, t));
		}
		double ex = x1 + t * dx - px, ey = y1 + t * dy - py;
		return ex * ex + ey * ey;
	}

	/**
	 * Projects a point orthogonally onto the infinite line through the segment.
	 * @param p the point
	 * @param result point that receives the projection (may be p), or null for a new one
	 * @return the projection
	 */
	public PAN_CtlPoint project(PAN_CtlPoint p, PAN_CtlPoint result) {
		double dx = p2.x - p1.x, dy = p2.y - p1.y, dz = p2.z - p1.z;
		double len = dx * dx + dy * dy + dz * dz;
		// Unlike ptSegDistSq, t is not clamped, so the projection can lie beyond either end. A
		// zero-length segment projects every point onto p1.
		double t = len > 0.0 ? ((p.x - p1.x) * dx + (p.y - p1.y) * dy + (p.z - p1.z) * dz) / len : 0.0;
		if (result == null)
			result = new PAN_CtlPoint();
		// p is read only above this line, so result may be the same object as p.
		result.setPoint(p1.x + t * dx, p1.y + t * dy, p1.z + t * dz);
		return result;
	}

	/** Tests if the point lies on the segment, within a tolerance relative to its length. */
	public boolean contains(PAN_CtlPoint p) {
		double len = p1.distanceSquareFrom(p2);
		return ptSegDistSq(p) <= EPSILON * Math.max(len, 1.0);
	}

	@Override
	public boolean contains(double x, double y) {
		double len = p1.distanceSquareFrom(p2);
		// Only x and y of the point and the end points enter the distance, so a point off the
		// segment in z can still pass.
		return ptSegDistSq(p1.x, p1.y, p2.x, p2.y, x, y) <= EPSILON * Math.max(len, 1.0);
	}

	/** A segment encloses no area, so it never contains a rectangle. */
	@Override
	public boolean contains(double x, double y, double w, double h) {
		return false;
	}

	@Override
	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions dim) {
		return false;
	}

	@Override
	public boolean contains(PAN_Rectangle r) {
		return false;
	}

	/**
	 * Tests if the segment crosses or lies inside the rectangle (x, y, w, h), edges included.
	 * The segment is clipped against the rectangle (Liang-Barsky).
	 */
	@Override
	public boolean intersects(double x, double y, double w, double h) {
		double dx = p2.x - p1.x, dy = p2.y - p1.y;
		// t is the part [t0, t1] of the segment still inside the rectangle, starting as the whole
		// segment. Each clip narrows it against one edge (left, right, bottom, top), and the &&
		// chain stops at the first edge that empties it.
		double[] t = {0.0, 1.0};
		return clip(-dx, p1.x - x, t) && clip(dx, x + w - p1.x, t)
			&& clip(-dy, p1.y - y, t) && clip(dy, y + h - p1.y, t);
	}

	/** One Liang-Barsky step: narrows [t0, t1] by the half plane p*t <= q. */
	private static boolean clip(double p, double q, double[] t) {
		// p = 0 means the segment runs parallel to this edge, so it is wholly inside or wholly
		// outside that half plane. q >= 0 keeps a segment lying on the edge.
		if (p == 0.0)
			return q >= 0.0;
		double r = q / p;
		// With p < 0 the segment enters the half plane at r, which can only raise t0. With p > 0
		// it leaves at r, which can only lower t1. The strict comparisons let the interval shrink
		// to a single point, so a segment touching a corner still counts.
		if (p < 0.0) {
			if (r > t[1])
				return false;
			if (r > t[0])
				t[0] = r;
		} else {
			if (r < t[0])
				return false;
			if (r < t[1])
				t[1] = r;
		}
		return true;
	}

	@Override
	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions dim) {
		return intersects(p.x, p.y, dim.getWidth(), dim.getHeight());
	}

	@Override
	public boolean intersects(PAN_Rectangle r) {
		return intersects(r.x, r.y, r.width, r.height);
	}

	@Override
	public void translate(double dx, double dy) {
		p1.translate(dx, dy);
		p2.translate(dx, dy);
	}

	@Override
	public void translate(PAN_CtlPoint p) {
		p1.translate(p);
		p2.translate(p);
	}

	/**
	 * Tells on which side of the segment a point lies in the xy plane, like
	 * <code>java.awt.geom.Line2D.relativeCCW</code>: 1 if the point is to the right of the
	 * direction p1 to p2 in a y-down space (counter-clockwise turn in a y-up space), -1 if it is on
	 * the other side, 0 if it lies on the segment. A collinear point beyond an end gets the sign of
	 * the side it extends past (-1 before p1, 1 after p2).
	 */
	public int relativeCCW(PAN_CtlPoint p) {
		double x2 = p2.x - p1.x, y2 = p2.y - p1.y;
		double px = p.x - p1.x, py = p.y - p1.y;
		// ccw is the z component of the cross product. For p1 (0,0), p2 (1,0) and p (0,1) it is
		// -1, so the result is -1.
		double ccw = px * y2 - py * x2;
		if (ccw == 0.0) {
			// For a collinear point, the dot product with p2 - p1 is negative before p1 (result
			// -1) and 0 at p1 (result 0).
			ccw = px * x2 + py * y2;
			if (ccw > 0.0) {
				// The point is past p1. Measuring again from p2 gives a positive value only beyond
				// p2, and a point between the ends is set to 0.
				px -= x2;
				py -= y2;
				ccw = px * x2 + py * y2;
				if (ccw < 0.0)
					ccw = 0.0;
			}
		}
		return (ccw < 0.0) ? -1 : ((ccw > 0.0) ? 1 : 0);
	}

	/**
	 * Finds the points where two infinite 3D lines come closest.
	 * @param l1 first line
	 * @param l2 second line
	 * @param c1 receives the closest point on l1 (may be null)
	 * @param c2 receives the closest point on l2 (may be null)
	 * @return false if the lines are parallel (or a line has zero length); then c1 and c2 are
	 * left unchanged
	 */
	public static boolean lines3DIntersect(PAN_Line l1, PAN_Line l2, PAN_CtlPoint c1, PAN_CtlPoint c2) {
		double ux = l1.p2.x - l1.p1.x, uy = l1.p2.y - l1.p1.y, uz = l1.p2.z - l1.p1.z;
		double vx = l2.p2.x - l2.p1.x, vy = l2.p2.y - l2.p1.y, vz = l2.p2.z - l2.p1.z;
		double wx = l1.p1.x - l2.p1.x, wy = l1.p1.y - l2.p1.y, wz = l1.p1.z - l2.p1.z;
		// a and c are the squared lengths. b, d and e are dot products of the directions and of w
		// = l1.p1 - l2.p1. den = a*c - b*b is the squared length of u cross v, never negative, and
		// zero for parallel lines.
		double a = ux * ux + uy * uy + uz * uz;
		double b = ux * vx + uy * vy + uz * vz;
		double c = vx * vx + vy * vy + vz * vz;
		double d = ux * wx + uy * wy + uz * wz;
		double e = vx * wx + vy * wy + vz * wz;
		double den = a * c - b * b;
		// den <= EPSILON * a * c tests the squared sine of the angle between the lines against
		// 1e-9, so the result does not depend on the lengths. The a and c checks reject a
		// zero-length line.
		if (a == 0.0 || c == 0.0 || den <= EPSILON * a * c)
			return false;
		// s and t are the positions of the closest points along l1 and l2 (0 at p1, 1 at p2). For
		// l1 (0,0,0)-(1,0,0) and l2 (0,-1,1)-(0,1,1): a = 1, b = 0, c = 4, d = 0, e = 2 and den =
		// 4. So s = 0 and t = 0.5, giving (0,0,0) and (0,0,1).
		double s = (b * e - c * d) / den;
		double t = (a * e - b * d) / den;
		if (c1 != null)
			c1.setPoint(l1.p1.x + s * ux, l1.p1.y + s * uy, l1.p1.z + s * uz);
		if (c2 != null)
			c2.setPoint(l2.p1.x + t * vx, l2.p1.y + t * vy, l2.p1.z + t * vz);
		return true;
	}

	/**
	 * Casts the line through p1 and p2 against the segment start-end. The line and the segment are
	 * taken to lie in one plane; they hit where their closest points meet. Hits on either side of
	 * p1 are returned: the section's loop grouping counts the crossings along the whole line.
	 * @param start start of the segment
	 * @param end end of the segment
	 * @param minParam the caller's lower bound of the ray parameter (p1 = 0, p2 = 1); the whole line
	 * counts, so it doesn't filter
	 * @param pool scratch points
	 * @param poolIndex first of the two scratch points used in <code>pool</code>
	 * @return the ray parameter of the hit, or null if the ray misses the segment
	 */
	public Double rayTestSegment(PAN_CtlPoint start, PAN_CtlPoint end, double minParam,
		CtlPointArray pool, int poolIndex) {
		// The points at poolIndex and poolIndex + 1 are overwritten whenever the lines are not
		// parallel, so callers must not keep data in them across calls.
		pool.ensureCapacity(poolIndex + 2);
		PAN_CtlPoint onRay = pool.getPoint(poolIndex);
		PAN_CtlPoint onSeg = pool.getPoint(poolIndex + 1);
		PAN_Line seg = new PAN_Line(start, end);
		// Parallel lines, collinear ones included, and a zero-length ray or segment are reported
		// as a miss.
		if (!lines3DIntersect(this, seg, onRay, onSeg))
			return null;
		double segLen = start.distanceSquareFrom(end);
		double s = segLen > 0.0 ? onSeg.offset(start).dot(end.x - start.x, end.y - start.y,
			end.z - start.z) / segLen : 0.0;
		onSeg.translate(start);
		// s is the position of the closest point along start-end (0 at start, 1 at end). Outside
		// [0, 1] the line passes beyond an end of the segment, while the ends themselves count as
		// hits.
		if (s < 0.0 || s > 1.0)
			return null;
		double rayLen = p1.distanceSquareFrom(p2);
		// In 3D the two lines can pass each other without meeting. A gap larger than EPSILON times
		// the larger squared length (at least 1) is a miss.
		if (onRay.distanceSquareFrom(onSeg) > EPSILON * Math.max(Math.max(rayLen, segLen), 1.0))
			return null;
		// lines3DIntersect already rejected a zero-length ray, so rayLen is not 0. t is not
		// bounded: negative values lie before p1 and values over 1 lie beyond p2.
		double t = onRay.offset(p1).dot(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z) / rayLen;
		onRay.translate(p1);
		return Double.valueOf(t);
	}

	public String toString() {
		return "PAN_Line[" + p1 + " - " + p2 + "]";
	}
}
