package com.melsanor.core;

import java.io.Serializable;

/**
 * A general path of 2D drawing geometry (lines and curves), held as the drawing shape it was built
 * from. Distance measures and design rule checks leave paths out, so a path has no outline pieces.
 */
public class Pan2DPath implements Pan2DGeometry, Serializable {

	static final long serialVersionUID = -4390275611253066148L;

	/** The shape of the path, a graphics2d.CGeneralPath; it does not travel with the path. */
	private transient PAN_Shape shape;
	private double thickness = 0.0;
	private int layerIndex = 0;

	/**
	 * Creates a path.
	 * @param shape the shape of the path (a graphics2d.CGeneralPath)
	 */
	public Pan2DPath(PAN_Shape shape) {
		this.shape = shape;
	}

	/** Returns the shape of the path (a graphics2d.CGeneralPath). */
	public Object GetInternalShape() {
		return shape;
	}

	@Override
	public int getGeometryType() {
		return TYPE_PATH;
	}

	@Override
	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitPath(this);
	}

	/** Tests if the point lies inside the shape of the path. */
	@Override
	public boolean contains(PAN_CtlPoint p) {
		// The shape is transient, so after deserialization it is null and this returns false
		// instead of throwing.
		return shape != null && shape.contains(p);
	}

	@Override
	public boolean isFilled() {
		// A path is never filled, so containment depends only on the shape's own test.
		return false;
	}

	@Override
	public double getThickness() {
		return thickness;
	}

	@Override
	public void setThickness(double thickness) {
		this.thickness = thickness;
	}

	@Override
	public int getLayerIndex() {
		return layerIndex;
	}

	public void setLayerIndex(int index) {
		layerIndex = index;
	}

	@Override
	public int getNumBoundingGeometries() {
		// Zero pieces means callers that walk bounding geometries skip paths entirely.
		return 0;
	}

	@Override
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool) {
		// Every index is out of range because the count is always 0.
		throw new IndexOutOfBoundsException("A path has no bounding geometry");
	}
}
