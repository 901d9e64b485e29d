package com.melsanor.core;

import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;

/**
 * An elliptic arc inside a rectangular frame. The angles are in degrees, 0 along +x, positive
 * from +x towards +y: the point at angle a is (cx + w/2 cos a, cy + h/2 sin a). This is the
 * reverse of <code>java.awt.geom.Arc2D</code>, whose angles turn from +x towards -y. The principal
 * and secondary radii are half the width and half the height of the frame. The arc type is
 * OPEN (0), CHORD (1) or PIE (2), as in Arc2D.
 */
public class PAN_Arc extends PAN_RectangularShape {

	static final long serialVersionUID = -6412086613358290414L;

	/** Arc closed by nothing. */
	public static final int OPEN = 0;
	/** Arc closed by the segment between its ends. */
	public static final int CHORD = 1;
	/** Arc closed by the segments from its ends to the center. */
	public static final int PIE = 2;

	private double x;
	private double y;
	private double width;
	private double height;
	private double angleStart;
	private double angleExtent;
	private int arcType;

	/** Creates an open arc of size 0 at the origin. */
	public PAN_Arc() {
	}

	/**
	 * Creates an arc.
	 * @param cx x of the center
	 * @param cy y of the center
	 * @param w width of the frame
	 * @param h height of the frame
	 * @param start start angle in degrees
	 * @param extent angular extent in degrees
	 * @param type OPEN, CHORD or PIE
	 */
	public PAN_Arc(double cx, double cy, double w, double h, double start, double extent, int type) {
		setArc(cx, cy, w, h, start, extent, type);
	}

	/** Creates a copy of an arc. */
	public PAN_Arc(PAN_Arc arc) {
		setArc(arc);
	}

	/** Returns 4, the shape type of an arc. */
	@Override
	public int getType() {
		return 4;
	}

	/** Sets the arc from its center, frame size, angles in degrees and type. */
	public void setArc(double cx, double cy, double w, double h, double start, double extent, int type) {
		// The frame corner is the center minus half the size: cx = 10, w = 4 gives x = 8.
		setFrame(cx - w / 2.0, cy - h / 2.0, w, h);
		angleStart = start;
		angleExtent = extent;
		arcType = type;
	}

	/** Copies another arc. */
	public void setArc(PAN_Arc arc) {
		// Reads the other arc's fields directly, so arc may be this.
		setFrame(arc.x, arc.y, arc.width, arc.height);
		angleStart = arc.angleStart;
		angleExtent = arc.angleExtent;
		arcType = arc.arcType;
	}

	/** Sets the arc from its frame, angles in degrees and type. */
	public void setArc(PAN_Rectangle frame, double start, double extent, int type) {
		setFrame(frame);
		angleStart = start;
		angleExtent = extent;
		arcType = type;
	}

	/**
	 * Sets the arc from picked points. Two points are opposite corners of the frame; the angles
	 * are kept. With three or more points, the arc is the circular arc that starts at the first
	 * point, passes through the second and ends at the third; if these are collinear, the first and
	 * third points are taken as the frame corners. Fewer than two points change nothing.
	 * @param poly the picked points
	 */
	public void setArc(PAN_CtlPolygon poly) {
		// The arc type is never changed here, whatever the number of points.
		if (poly.npoints < 2)
			return;
		PAN_CtlPoint a = poly.points[0];
		if (poly.npoints == 2) {
			setFrameFromDiagonal(a, poly.points[1]);
			return;
		}
		PAN_CtlPoint b = poly.points[1];
		PAN_CtlPoint c = poly.points[2];
		// Coordinates relative to a, so the circumcenter formula below has a at the origin.
		double bx = b.x - a.x, by = b.y - a.y, cx = c.x - a.x, cy = c.y - a.y;
		// Twice the cross product of ab and ac. It is zero when the points are collinear or
		// coincide, and then there is no circle through them.
		double d = 2.0 * (bx * cy - by * cx);
		if (d == 0.0) {
			setFrameFromDiagonal(a, c);
			return;
		}
		double b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
		// Circumcenter. Example: a = (0,0), b = (1,1), c = (2,0) gives d = -4, b2 = 2, c2 = 4,
		// center (1,0) and r = 1.
		double ux = a.x + (cy * b2 - by * c2) / d;
		double uy = a.y + (bx * c2 - cx * b2) / d;
		double r = Math.hypot(a.x - ux, a.y - uy);
		setFrame(ux - r, uy - r, 2.0 * r, 2.0 * r);
		double start = toDegrees(Math.atan2(a.y - uy, a.x - ux));
		double end = toDegrees(Math.atan2(c.y - uy, c.x - ux));
		double mid = toDegrees(Math.atan2(b.y - uy, b.x - ux));
		// Positive sweep from start to end, in [0, 360). In the example, start = 180 and end = 0
		// give 180.
		double extent = normalize360(end - start);
		// Counter-clockwise unless the middle point lies on the other side.
		if (normalize360(mid - start) > extent)
			extent -= 360.0;
		angleStart = start;
		angleExtent = extent;
	}

	/** Returns the angle in [0, 360). */
	private static double normalize360(double a) {
		// Java's % keeps the sign of the dividend: -90 % 360 is -90, which becomes 270.
		a %= 360.0;
		return a < 0.0 ? a + 360.0 : a;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public void setFrame(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public double getAngleStart() {
		return angleStart;
	}

	public void setAngleStart(double start) {
		angleStart = start;
	}

	/** Sets the start angle to the direction from the center to the point. */
	public void setAngleStart(PAN_CtlPoint p) {
		angleStart = angleOf(p);
	}

	public double getAngleExtent() {
		return angleExtent;
	}

	public void setAngleExtent(double extent) {
		angleExtent = extent;
	}

	/**
	 * Sets the angles so that the arc runs from the direction of p1 to the direction of p2 (seen
	 * from the center), turning in the positive sense. Equal directions give a full turn.
	 */
	public void setAngles(PAN_CtlPoint p1, PAN_CtlPoint p2) {
		double start = angleOf(p1);
		double extent = normalize360(angleOf(p2) - start);
		angleStart = start;
		// Equal directions give a difference of 0, which would be an empty arc; 360 makes it a
		// full turn instead.
		angleExtent = extent == 0.0 ? 360.0 : extent;
	}

	/** Returns the angle in degrees of the point on the frame ellipse in the direction of p. */
	private double angleOf(PAN_CtlPoint p) {
		// Dividing by the frame size maps the ellipse onto a circle, so atan2 gives the parametric
		// angle that toPolygon uses. For w = 4, h = 2, a point at offset (2, 1) gives 45 degrees.
		// A zero size divides by 1 instead, which avoids NaN.
		double dx = (p.x - getCenterX()) / (width == 0.0 ? 1.0 : width);
		double dy = (p.y - getCenterY()) / (height == 0.0 ? 1.0 : height);
		return toDegrees(Math.atan2(dy, dx));
	}

	public int getArcType() {
		return arcType;
	}

	public void setArcType(int type) {
		arcType = type;
	}

	/** Returns the radius along x (half the frame width). */
	public double getPrincipal() {
		return width / 2.0;
	}

	/** Sets the radius along x and keeps the center. */
	public void setPrincipal(double r) {
		double cx = getCenterX();
		width = 2.0 * r;
		x = cx - r;
	}

	/** Returns the radius along y (half the frame height). */
	public double getSecondary() {
		return height / 2.0;
	}

	/** Sets the radius along y and keeps the center. */
	public void setSecondary(double r) {
		double cy = getCenterY();
		height = 2.0 * r;
		y = cy - r;
	}

	/** Moves the arc so that its center is at p; the size is kept. */
	public void setCenter(PAN_CtlPoint p) {
		x = p.x - width / 2.0;
		y = p.y - height / 2.0;
	}

	/** Tests that no value is NaN and the frame size is not negative. */
	public boolean isValid() {
		return !Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(angleStart)
			&& !Double.isNaN(angleExtent) && width >= 0.0 && height >= 0.0;
	}

	public static double toDegrees(double radians) {
		return Math.toDegrees(radians);
	}

	public static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}

	/** The same arc as a java.awt.geom.Arc2D (angles negated). */
	private Arc2D toArc2D() {
		// Arc2D angles turn the other way, so both are negated. The type is passed as is because
		// Arc2D uses 0, 1, 2 for OPEN, CHORD, PIE.
		return new Arc2D.Double(x, y, width, height, -angleStart, -angleExtent, arcType);
	}

	/** Returns the tight bounds of the arc shape (for OPEN and CHORD: the arc and its chord). */
	@Override
	public PAN_Rectangle getBounds() {
		Rectangle2D b = toArc2D().getBounds2D();
		return new PAN_Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	}

	/** Tests if the point is inside the arc closed by its chord (OPEN, CHORD) or its radii (PIE). */
	@Override
	public boolean contains(double px, double py) {
		return toArc2D().contains(px, py);
	}

	@Override
	public boolean contains(double rx, double ry, double rw, double rh) {
		return toArc2D().contains(rx, ry, rw, rh);
	}

	@Override
	public boolean intersects(double rx, double ry, double rw, double rh) {
		return toArc2D().intersects(rx, ry, rw, rh);
	}

	/**
	 * Tests if the outline of the arc (the curve, plus the chord or the radii for CHORD and PIE)
	 * passes through the rectangle.
	 */
	public boolean intersectsBorder(PAN_Rectangle r) {
		double scale = Math.max(width, height);
		// The scale makes the larger side of the frame about 200 device units; a zero-size frame
		// uses 1.
		PAN_CtlPolygon poly = toPolygon(scale > 0.0 ? 200.0 / scale : 1.0, 0.0, null);
		return poly.npoints > 0 && poly.intersectsBorder(r, false);
	}

	/**
	 * Appends the outline of the arc to a polygon: the points along the curve from the start angle
	 * to the end, then, for PIE, the center and the start point, for CHORD the start point. The
	 * curve is cut into segments short enough that, at the given scale (device units per world
	 * unit), no chord strays more than half a device unit from the curve.
	 * @param scale device units per world unit; 0 or less gives 64 segments per full turn
	 * @param minSegments the least number of segments for the curve
	 * @param poly polygon to append to, or null for a new one
	 * @return the polygon
	 */
	public PAN_CtlPolygon toPolygon(double scale, double minSegments, PAN_CtlPolygon poly) {
		if (poly == null)
			poly = new PAN_CtlPolygon();
		double rx = width / 2.0, ry = height / 2.0;
		double cx = getCenterX(), cy = getCenterY();
		double sweep = toRadians(angleExtent);
		double step;
		double r = Math.max(Math.abs(rx), Math.abs(ry)) * scale;
		// A chord over angle t on radius r strays r(1 - cos(t/2)) from the curve. Setting this to
		// 0.5 gives t = 2 acos(1 - 0.5/r). For r = 100, t is about 0.2 rad, or 32 segments per
		// turn. At r <= 0.5, acos(1 - 0.5/r) is at least pi/2, so the fixed pi/32 step is used.
		if (scale <= 0.0 || r <= 0.5)
			step = Math.PI / 32.0;
		else
			step = 2.0 * Math.acos(1.0 - 0.5 / r);
		int n = (int) Math.ceil(Math.abs(sweep) / step);
		n = Math.max(n, (int) Math.ceil(minSegments));
		// At least 1, so that sweep * i / n never divides by zero. At most 4096, which bounds the
		// points for very large scales.
		n = Math.max(1, Math.min(n, 4096));
		double a0 = toRadians(angleStart);
		// n + 1 points, so that both end points of the curve are included.
		for (int i = 0; i <= n; i++) {
			double a = a0 + sweep * i / n;
			poly.addPoint(cx + rx * Math.cos(a), cy + ry * Math.sin(a));
		}
		// A full-turn pie gets no radii; otherwise a spoke would be drawn to the center.
		if (arcType == PIE && Math.abs(angleExtent) < 360.0) {
			poly.addPoint(cx, cy);
			poly.addPoint(cx + rx * Math.cos(a0), cy + ry * Math.sin(a0));
		} else if (arcType == CHORD) {
			poly.addPoint(cx + rx * Math.cos(a0), cy + ry * Math.sin(a0));
		}
		return poly;
	}

	public String toString() {
		return "PAN_Arc[x=" + x + ",y=" + y + ",w=" + width + ",h=" + height + ",start=" + angleStart
			+ ",extent=" + angleExtent + ",type=" + arcType + "]";
	}
}
