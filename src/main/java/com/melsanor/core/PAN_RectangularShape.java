package com.melsanor.core;

import java.io.Serializable;

/**
 * Base of the shapes whose geometry is defined by a rectangular frame (rectangle, arc and round
 * rectangle), in the manner of <code>java.awt.geom.RectangularShape</code>. The frame is given by
 * its corner (x, y) of smallest coordinates and its width and height.
 */
public abstract class PAN_RectangularShape implements PAN_Shape, Serializable {

	/**
	 * This value is part of the serialized form of every subclass, and changing it breaks reading
	 * instances written before.
	 */
	static final long serialVersionUID = 2841509314760258341L;

	/** Returns the x coordinate of the frame corner. */
	public abstract double getX();

	/** Returns the y coordinate of the frame corner. */
	public abstract double getY();

	/** Returns the width of the frame. */
	public abstract double getWidth();

	/** Returns the height of the frame. */
	public abstract double getHeight();

	/**
	 * Sets the frame of the shape.
	 * @param x x coordinate of the corner
	 * @param y y coordinate of the corner
	 * @param w width
	 * @param h height
	 */
	public abstract void setFrame(double x, double y, double w, double h);

	/** Returns the smallest x of the frame. */
	public double getMinX() {
		return getX();
	}

	/** Returns the smallest y of the frame. */
	public double getMinY() {
		return getY();
	}

	/** Returns the largest x of the frame. */
	public double getMaxX() {
		return getX() + getWidth();
	}

	/** Returns the largest y of the frame. */
	public double getMaxY() {
		return getY() + getHeight();
	}

	/** Returns the x coordinate of the frame center. */
	public double getCenterX() {
		return getX() + getWidth() / 2.0;
	}

	/** Returns the y coordinate of the frame center. */
	public double getCenterY() {
		return getY() + getHeight() / 2.0;
	}

	/** Returns a new point at the center of the frame. */
	public PAN_CtlPoint getCenter() {
		return new PAN_CtlPoint(getCenterX(), getCenterY());
	}

	/** Returns a new point at the frame corner of smallest coordinates. */
	public PAN_CtlPoint getMin() {
		return new PAN_CtlPoint(getMinX(), getMinY());
	}

	/** Returns a new point at the frame corner of largest coordinates. */
	public PAN_CtlPoint getMax() {
		return new PAN_CtlPoint(getMaxX(), getMaxY());
	}

	/** Tests if the frame has no area (a width or height of zero or less). */
	public boolean isEmpty() {
		// A NaN width or height compares false, so a NaN frame is not empty.
		return getWidth() <= 0.0 || getHeight() <= 0.0;
	}

	/** Returns a new rectangle equal to the frame. */
	public PAN_Rectangle getFrame() {
		// The rectangle is a new object, so changing it does not change this shape.
		return new PAN_Rectangle(getX(), getY(), getWidth(), getHeight());
	}

	/** Sets the frame to the given rectangle. */
	public void setFrame(PAN_Rectangle r) {
		setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * Sets the frame from two opposite corners, given in any order.
	 * @param p1 first corner
	 * @param p2 opposite corner
	 */
	public void setFrameFromDiagonal(PAN_CtlPoint p1, PAN_CtlPoint p2) {
		// Taking the min and max per axis makes the order irrelevant: (3,1) and (1,4) give the
		// corner (1,1) and a size of 2 by 3. z is ignored.
		double x = Math.min(p1.x, p2.x);
		double y = Math.min(p1.y, p2.y);
		setFrame(x, y, Math.max(p1.x, p2.x) - x, Math.max(p1.y, p2.y) - y);
	}

	/** Returns the frame as the bounding rectangle. */
	@Override
	public PAN_Rectangle getBounds() {
		return getFrame();
	}

	/**
	 * Only x and y of the point are tested.
	 */
	@Override
	public boolean contains(PAN_CtlPoint p) {
		return contains(p.x, p.y);
	}

	@Override
	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions dim) {
		return contains(p.x, p.y, dim.getWidth(), dim.getHeight());
	}

	@Override
	public boolean contains(PAN_Rectangle r) {
		return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	@Override
	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions dim) {
		return intersects(p.x, p.y, dim.getWidth(), dim.getHeight());
	}

	@Override
	public boolean intersects(PAN_Rectangle r) {
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * This goes through setFrame, so it works for any subclass. PAN_Rectangle overrides it and
	 * moves x and y directly.
	 */
	@Override
	public void translate(double dx, double dy) {
		setFrame(getX() + dx, getY() + dy, getWidth(), getHeight());
	}

	@Override
	public void translate(PAN_CtlPoint p) {
		translate(p.x, p.y);
	}
}
