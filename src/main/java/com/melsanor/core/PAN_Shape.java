package com.melsanor.core;

/**
 * A planar geometric shape in world coordinates (the counterpart of <code>java.awt.Shape</code>).
 * <code>getType</code> tells the implementation: 1 line, 2 rectangle, 3 polygon, 4 arc, 6 area,
 * 7 general path, 8 round rectangle.
 *
 * @see PAN_CtlPolygon
 * @see PAN_Rectangle
 */
public interface PAN_Shape {

	/**
	 * Returns the type code of the shape.
	 * @return the type code
	 */
	public int getType();

	/**
	 * Returns the axis-aligned bounding rectangle of the shape.
	 * @return the bounding rectangle
	 */
	public PAN_Rectangle getBounds();

	/** Tests if the point (x, y) is inside the shape. */
	public boolean contains(double x, double y);

	/** Tests if the point is inside the shape. */
	public boolean contains(PAN_CtlPoint p);

	/** Tests if the rectangular area (x, y, w, h) is entirely inside the shape. */
	public boolean contains(double x, double y, double w, double h);

	/** Tests if the rectangular area at p with the dimensions dim is entirely inside the shape. */
	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions dim);

	/** Tests if the rectangle is entirely inside the shape. */
	public boolean contains(PAN_Rectangle r);

	/** Tests if the rectangular area (x, y, w, h) and the shape intersect. */
	public boolean intersects(double x, double y, double w, double h);

	/** Tests if the rectangular area at p with the dimensions dim and the shape intersect. */
	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions dim);

	/** Tests if the rectangle and the shape intersect. */
	public boolean intersects(PAN_Rectangle r);

	/** Moves the shape by (dx, dy). */
	public void translate(double dx, double dy);

	/** Moves the shape by the vector p. */
	public void translate(PAN_CtlPoint p);
}
