package com.melsanor.core;

/**
 * A polyline or polygon of 2D drawing geometry. Its outline is made of the segments between
 * consecutive points and, when it is closed, the segment from the last point back to the first.
 */
public class Pan2DPoly extends PAN_CtlPolygon implements Pan2DGeometry {

	static final long serialVersionUID = 4047398853281607224L;

	private boolean closed = false;
	private double thickness = 0.0;
	private int layerIndex = 0;

	/** Creates an empty open polyline. */
	public Pan2DPoly() {
	}

	/** Tests if the outline is closed. */
	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public int getGeometryType() {
		return TYPE_POLY;
	}

	@Override
	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitPoly(this);
	}

	/** A polygon is handled by its outline. */
	@Override
	public boolean isFilled() {
		// Returning false means contains tests the outline only; a subclass returning true also
		// gets the interior test.
		return false;
	}

	/**
	 * Tests if the point lies on the outline or, for a filled geometry, inside the polygon.
	 */
	@Override
	public boolean contains(PAN_CtlPoint p) {
		if (isFilled() && npoints > 2 && contains(p.x, p.y))
			return true;
		// A private line is used instead of a pooled one, so contains needs no pool.
		Pan2DLine edge = new Pan2DLine();
		for (int i = 0, n = getNumBoundingGeometries(); i < n; i++) {
			setEdge(i, edge);
			if (edge.contains(p))
				return true;
		}
		return false;
	}

	/** Returns true if the outline needs the segment from the last point back to the first. */
	private boolean hasClosingEdge() {
		// When the first and last points already coincide, no zero-length closing segment is
		// added. Fewer than three points never get a closing segment.
		return closed && npoints > 2 && !points[0].equals(points[npoints - 1]);
	}

	/** Returns the number of outline segments. */
	@Override
	public int getNumBoundingGeometries() {
		// An empty poly has no segments, and a single point counts as one zero-length segment.
		if (npoints == 0)
			return 0;
		if (npoints == 1)
			return 1;
		// For 4 distinct closed points this gives 3 + 1 = 4 segments, and 3 when open.
		return npoints - 1 + (hasClosingEdge() ? 1 : 0);
	}

	/** Returns outline segment <code>index</code> as the pooled line. */
	@Override
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool) {
		// The edge is written into the line taken from the pool, not into a new object.
		Pan2DLine edge = pool.getLine();
		setEdge(index, edge);
		return edge;
	}

	private void setEdge(int index, Pan2DLine edge) {
		// Math.min keeps a single point in range: with npoints 1 and index 0, both ends are
		// points[0].
		PAN_CtlPoint a = points[Math.min(index, npoints - 1)];
		// For the closing segment (index npoints - 1), b wraps to points[0].
		PAN_CtlPoint b = points[index + 1 < npoints ? index + 1 : 0];
		edge.setLine(a, b);
		// Edges carry the poly's thickness, so edge tests use it.
		edge.setThickness(thickness);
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
}
