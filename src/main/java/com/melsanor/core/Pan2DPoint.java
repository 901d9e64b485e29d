package com.melsanor.core;

/**
 * A point of 2D drawing geometry.
 */
public class Pan2DPoint extends PAN_CtlPoint implements Pan2DGeometry {

	static final long serialVersionUID = -2754180046625314195L;

	private double thickness = 0.0;
	private int layerIndex = 0;

	/** Creates a point at the origin. */
	public Pan2DPoint() {
	}

	/** Creates a copy of a point. */
	public Pan2DPoint(PAN_CtlPoint p) {
		super(p);
	}

	@Override
	public int getGeometryType() {
		return TYPE_POINT;
	}

	@Override
	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitPoint(this);
	}

	/** Tests if the point is this point (within 1e-6). */
	@Override
	public boolean contains(PAN_CtlPoint p) {
		return equals(p);
	}

	@Override
	public boolean isFilled() {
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
		// A point is its own single bounding piece.
		return 1;
	}

	@Override
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool) {
		// The index and pool are ignored, so every index returns this point and nothing is taken
		// from the pool.
		return this;
	}
}
