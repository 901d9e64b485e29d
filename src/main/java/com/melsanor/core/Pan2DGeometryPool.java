package com.melsanor.core;

/**
 * Keeps one reusable instance of each geometry type, created on first use, so that geometry can
 * be built repeatedly without allocating. An instance is valid until it is taken again.
 */
public class Pan2DGeometryPool {

	/**
	 * Nothing is synchronized and each instance is handed out again, so one pool serves one thread
	 * at a time.
	 */
	private Pan2DArc arc = null;
	private Pan2DLine line = null;
	private Pan2DPoly poly = null;
	private Pan2DPolyPolygon polyPolygon = null;
	private Pan2DRectangle rectangle = null;

	/** Returns the pooled arc. */
	public Pan2DArc getArc() {
		// The arc and line are not reset, so they keep the values of their previous use. Callers
		// must set every field they rely on.
		if (arc == null)
			arc = new Pan2DArc();
		return arc;
	}

	/** Returns the pooled line. */
	public Pan2DLine getLine() {
		if (line == null)
			line = new Pan2DLine();
		return line;
	}

	/** Returns the pooled polygon, emptied and open. */
	public Pan2DPoly getPoly() {
		if (poly == null)
			poly = new Pan2DPoly();
		// Clearing it also clears any poly taken earlier from this pool. setClosed(false) stops a
		// closed state from carrying over.
		poly.reset(4);
		poly.setClosed(false);
		return poly;
	}

	/** Returns the pooled poly-polygon. */
	public Pan2DPolyPolygon getPolyPolygon() {
		if (polyPolygon == null)
			polyPolygon = new Pan2DPolyPolygon();
		return polyPolygon;
	}

	/** Returns the pooled rectangle, emptied. */
	public Pan2DRectangle getRectangle() {
		if (rectangle == null)
			rectangle = new Pan2DRectangle();
		rectangle.reset(5);
		return rectangle;
	}
}
