package com.melsanor.core;

import java.awt.geom.RoundRectangle2D;

/**
 * A rectangle with rounded corners: the frame (x, y, width, height) and the width and height of
 * the ellipse that rounds each corner (the counterpart of
 * <code>java.awt.geom.RoundRectangle2D</code>).
 */
public class PAN_RoundRectangle extends PAN_RectangularShape {

	static final long serialVersionUID = 3904518329710735582L;

	private double x;
	private double y;
	private double width;
	private double height;
	private double arcWidth;
	private double arcHeight;

	/** Creates a round rectangle of size 0 at the origin. */
	public PAN_RoundRectangle() {
	}

	/** Returns 8, the shape type of a round rectangle. */
	@Override
	public int getType() {
		// Matches the round rectangle code listed in PAN_Shape.
		return 8;
	}

	/**
	 * Sets the frame and the corner arc size.
	 * @param x x of the corner
	 * @param y y of the corner
	 * @param w width
	 * @param h height
	 * @param arcW width of the corner ellipse
	 * @param arcH height of the corner ellipse
	 */
	public void setRoundRectangle(double x, double y, double w, double h, double arcW, double arcH) {
		// The frame goes through setFrame, so an override of setFrame also sees the frame set
		// here. The arc size is set afterwards.
		setFrame(x, y, w, h);
		arcWidth = arcW;
		arcHeight = arcH;
	}

	/** Copies another round rectangle. */
	public void setRoundRectangle(PAN_RoundRectangle r) {
		// Reads the fields of r directly, not through its getters.
		setRoundRectangle(r.x, r.y, r.width, r.height, r.arcWidth, r.arcHeight);
	}

	/** Sets the width and height of the corner ellipse. */
	public void setArc(double arcW, double arcH) {
		arcWidth = arcW;
		arcHeight = arcH;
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

	public double getArcWidth() {
		return arcWidth;
	}

	public double getArcHeight() {
		return arcHeight;
	}

	@Override
	public void setFrame(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	/**
	 * A new RoundRectangle2D is built on every call, so the tests always use the current fields.
	 * An empty frame (width or height 0 or less) contains and intersects nothing.
	 */
	private RoundRectangle2D toRoundRect2D() {
		return new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight);
	}

	@Override
	public boolean contains(double px, double py) {
		return toRoundRect2D().contains(px, py);
	}

	@Override
	public boolean contains(double rx, double ry, double rw, double rh) {
		return toRoundRect2D().contains(rx, ry, rw, rh);
	}

	@Override
	public boolean intersects(double rx, double ry, double rw, double rh) {
		return toRoundRect2D().intersects(rx, ry, rw, rh);
	}
}
