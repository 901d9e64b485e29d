package com.melsanor.core;

import java.awt.Rectangle;

/**
 * A rectangle in world coordinates, given by its corner (x, y) of smallest coordinates, its
 * width and its height (the counterpart of <code>java.awt.geom.Rectangle2D.Double</code>). The
 * edges are part of the rectangle, so a rectangle of zero width or height still hits and
 * intersects.
 */
public class PAN_Rectangle extends PAN_RectangularShape {

	static final long serialVersionUID = -3081295117813645762L;

	/** x coordinate of the corner. */
	public double x;
	/** y coordinate of the corner. */
	public double y;
	/** Width of the rectangle. */
	public double width;
	/** Height of the rectangle. */
	public double height;

	/** Creates a rectangle at (0,0) of size 0. */
	public PAN_Rectangle() {
	}

	/**
	 * Creates a rectangle.
	 * @param x x coordinate of the corner
	 * @param y y coordinate of the corner
	 * @param w width
	 * @param h height
	 */
	public PAN_Rectangle(double x, double y, double w, double h) {
		setRectangle(x, y, w, h);
	}

	/** Creates a copy of a rectangle. */
	public PAN_Rectangle(PAN_Rectangle r) {
		setRectangle(r);
	}

	/** Creates the rectangle that spans the x and y extent of a range (its corners in any order). */
	public PAN_Rectangle(PAN_CtlRange range) {
		// Only x and y of the range are used. min and max are sorted per axis, so a range with
		// swapped corners still gives a non-negative size.
		setFrameFromDiagonal(range.min, range.max);
	}

	/** Creates a rectangle from an AWT rectangle. */
	public PAN_Rectangle(Rectangle r) {
		setRectangle(r);
	}

	/** Returns 2, the shape type of a rectangle. */
	@Override
	public int getType() {
		return 2;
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

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setWidth(double w) {
		width = w;
	}

	public void setHeight(double h) {
		height = h;
	}

	@Override
	public void setFrame(double x, double y, double w, double h) {
		setRectangle(x, y, w, h);
	}

	/** Sets the corner and size of the rectangle. */
	public void setRectangle(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	/** Copies another rectangle. */
	public void setRectangle(PAN_Rectangle r) {
		setRectangle(r.x, r.y, r.width, r.height);
	}

	/** Copies an AWT rectangle. */
	public void setRectangle(Rectangle r) {
		setRectangle(r.x, r.y, r.width, r.height);
	}

	/** Returns a new point at the corner (x, y). */
	public PAN_CtlPoint getLocation() {
		return new PAN_CtlPoint(x, y);
	}

	/** Returns the width and height as dimensions. */
	public PAN_CtlDimensions getSize() {
		return new PAN_CtlDimensions(width, height);
	}

	/** Returns the smallest AWT rectangle with integer coordinates that contains this one. */
	public Rectangle getRectangle() {
		// Flooring the low corner and ceiling the high corner rounds outward. For x = 1.5 and
		// width = 2, x0 = 1 and the width is ceil(3.5) - 1 = 3, and x = -0.5 floors to -1. Casts
		// beyond the int range saturate at Integer.MIN_VALUE or MAX_VALUE, and NaN casts to 0.
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		return new Rectangle(x0, y0, (int) Math.ceil(x + width) - x0, (int) Math.ceil(y + height) - y0);
	}

	/** Tests that no coordinate is NaN and that the width and height are not negative. */
	public boolean isValid() {
		// Comparisons with NaN are false, so a NaN width or height is invalid as well. Infinite
		// values pass.
		return !Double.isNaN(x) && !Double.isNaN(y) && width >= 0.0 && height >= 0.0;
	}

	@Override
	public boolean contains(double px, double py) {
		// The rectangle is closed on all sides, so a point on an edge is inside. A rectangle with
		// negative width or height contains nothing.
		return px >= x && py >= y && px <= x + width && py <= y + height;
	}

	@Override
	public boolean contains(double rx, double ry, double rw, double rh) {
		return rx >= x && ry >= y && rx + rw <= x + width && ry + rh <= y + height;
	}

	@Override
	public boolean intersects(double rx, double ry, double rw, double rh) {
		// Touching counts: (0,0,1,1) and (1,0,1,1) share the edge x = 1 and intersect.
		return rx <= x + width && ry <= y + height && rx + rw >= x && ry + rh >= y;
	}

	/** Tests if the segment crosses or lies inside the rectangle. */
	public boolean intersectsLine(PAN_Line line) {
		return line.intersects(this);
	}

	/**
	 * Tests if one of the four edges of this rectangle crosses the given rectangle.
	 * @param r the rectangle to test against
	 * @return true if the outline of this rectangle passes through r
	 */
	public boolean intersectsBorder(PAN_Rectangle r) {
		// The four edges run through the corners in order, so each corner is shared by two edges.
		// The first edge that hits ends the test.
		PAN_CtlPoint p0 = new PAN_CtlPoint(x, y);
		PAN_CtlPoint p1 = new PAN_CtlPoint(x + width, y);
		PAN_CtlPoint p2 = new PAN_CtlPoint(x + width, y + height);
		PAN_CtlPoint p3 = new PAN_CtlPoint(x, y + height);
		return new PAN_Line(p0, p1).intersects(r) || new PAN_Line(p1, p2).intersects(r)
			|| new PAN_Line(p2, p3).intersects(r) || new PAN_Line(p3, p0).intersects(r);
	}

	/** Grows the rectangle by d on every side. */
	public void expand(double d) {
		expand(d, d);
	}

	/** Grows the rectangle by dx on the left and right and by dy at the bottom and top. */
	public void expand(double dx, double dy) {
		// A negative d shrinks the rectangle and can make the size negative.
		setRectangle(x - dx, y - dy, width + 2.0 * dx, height + 2.0 * dy);
	}

	/** Grows the rectangle so that it contains the point. */
	public void add(PAN_CtlPoint p) {
		add(p.x, p.y);
	}

	/** Grows the rectangle so that it contains the point (px, py). */
	public void add(double px, double py) {
		// The current frame always stays inside, so adding a point to a default rectangle at (0,0)
		// of size 0 keeps the origin in the result.
		double x1 = Math.min(x, px);
		double y1 = Math.min(y, py);
		setRectangle(x1, y1, Math.max(x + width, px) - x1, Math.max(y + height, py) - y1);
	}

	/** Grows the rectangle so that it contains the given rectangle. */
	public void add(PAN_Rectangle r) {
		// Passing this as dest is allowed because union reads both sources before writing.
		union(this, r, this);
	}

	/** Scales the corner and the size by the factor (about the origin). */
	public void scale(double factor) {
		scale(factor, factor);
	}

	/** Scales the corner and the size by the factors (about the origin). */
	public void scale(double sx, double sy) {
		// A negative factor gives a negative width or height, which isValid rejects.
		setRectangle(x * sx, y * sy, width * sx, height * sy);
	}

	/** Scales the size by the factors and keeps the center in place. */
	public void scaleCentered(double sx, double sy) {
		double cx = getCenterX();
		double cy = getCenterY();
		// For (0,0,4,2) with factors 2 and 2, the center (2,1) stays, the size becomes 8 by 4 and
		// the corner moves to (-2,-1).
		double w = width * sx;
		double h = height * sy;
		setRectangle(cx - w / 2.0, cy - h / 2.0, w, h);
	}

	@Override
	public void translate(double dx, double dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Returns the polygon of the rectangle outline: the four corners counter-clockwise from
	 * (x, y). The first corner is not repeated at the end.
	 * @param poly polygon to fill (its points are replaced), or null for a new one
	 * @return the polygon
	 */
	public PAN_CtlPolygon to2DPolygon(PAN_CtlPolygon poly) {
		if (poly == null)
			poly = new PAN_CtlPolygon(4);
		poly.reset(4);
		poly.addPoint(x, y);
		poly.addPoint(x + width, y);
		poly.addPoint(x + width, y + height);
		poly.addPoint(x, y + height);
		return poly;
	}

	/**
	 * Computes the intersection of this rectangle with r.
	 * @param r the other rectangle
	 * @param dest the rectangle that receives the result, or null for a new one
	 * @return dest
	 * @see #intersect(PAN_Rectangle, PAN_Rectangle, PAN_Rectangle)
	 */
	public PAN_Rectangle intersect(PAN_Rectangle r, PAN_Rectangle dest) {
		return intersect(this, r, dest == null ? new PAN_Rectangle() : dest);
	}

	/**
	 * Computes the intersection of two rectangles. If they do not overlap, the width or height of
	 * the result is negative. dest may be one of the sources.
	 * @return dest
	 */
	public static PAN_Rectangle intersect(PAN_Rectangle a, PAN_Rectangle b, PAN_Rectangle dest) {
		// All four bounds are read before dest is written, so dest may be a or b. For (0,0,1,1)
		// and (3,0,1,1), x1 = 3 and x2 = 1, so the width is -2.
		double x1 = Math.max(a.x, b.x);
		double y1 = Math.max(a.y, b.y);
		double x2 = Math.min(a.x + a.width, b.x + b.width);
		double y2 = Math.min(a.y + a.height, b.y + b.height);
		dest.setRectangle(x1, y1, x2 - x1, y2 - y1);
		return dest;
	}

	/**
	 * Computes the smallest rectangle that contains both rectangles. dest may be one of the sources.
	 * @return dest
	 */
	public static PAN_Rectangle union(PAN_Rectangle a, PAN_Rectangle b, PAN_Rectangle dest) {
		// A rectangle of zero or negative size still widens the result by both of its corners.
		double x1 = Math.min(a.x, b.x);
		double y1 = Math.min(a.y, b.y);
		double x2 = Math.max(a.x + a.width, b.x + b.width);
		double y2 = Math.max(a.y + a.height, b.y + b.height);
		dest.setRectangle(x1, y1, x2 - x1, y2 - y1);
		return dest;
	}

	public String toString() {
		return "PAN_Rectangle[x=" + x + ",y=" + y + ",w=" + width + ",h=" + height + "]";
	}
}
