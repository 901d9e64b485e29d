package com.melsanor.core;

/**
 * A piece of 2D drawing geometry used for snapping, measuring and design rule checks. The type
 * codes returned by <code>getGeometryType</code> are the constants below.
 *
 * @see Pan2DGeometryVisitor
 */
public interface Pan2DGeometry {

	/** Type code of a <code>Pan2DPoint</code>. */
	public static final int TYPE_POINT = 1;
	/** Type code of a <code>Pan2DLine</code>. */
	public static final int TYPE_LINE = 2;
	/** Type code of a <code>Pan2DArc</code>. */
	public static final int TYPE_ARC = 4;
	/** Type code of a <code>Pan2DPoly</code>. */
	public static final int TYPE_POLY = 8;
	/** Type code of a <code>Pan2DPolyPolygon</code>. */
	public static final int TYPE_POLYPOLYGON = 16;
	/** Type code of a <code>Pan2DRectangle</code>. */
	public static final int TYPE_RECTANGLE = 32;
	/** Type code of a <code>Pan2DTextBBox</code>. */
	public static final int TYPE_TEXTBBOX = 64;
	/** Type code of a <code>Pan2DPath</code>. */
	public static final int TYPE_PATH = 128;

	/** Returns the type code of the geometry. */
	public int getGeometryType();

	/** Calls the visit method of the visitor that matches the type of the geometry. */
	public void accept(Pan2DGeometryVisitor visitor);

	/**
	 * Tests if the point lies on the geometry, or inside it when it is filled.
	 * @param p the point
	 * @return true if the point belongs to the geometry
	 */
	public boolean contains(PAN_CtlPoint p);

	/** Tests if the geometry is filled (its inside belongs to it). */
	public boolean isFilled();

	/** Returns the line thickness of the geometry. */
	public double getThickness();

	/** Sets the line thickness of the geometry. */
	public void setThickness(double thickness);

	/** Returns the index of the layer that holds the geometry. */
	public int getLayerIndex();

	/**
	 * Pan2DArc and Pan2DLine store the index as given, with no range check.
	 */
	public void setLayerIndex(int index);

	/**
	 * Returns the number of pieces that make up the outline of the geometry (see
	 * <code>getBoundingGeometry</code>).
	 */
	public int getNumBoundingGeometries();

	/**
	 * Returns a piece of the outline of the geometry: the geometry itself for a point, a line or
	 * an open arc, an edge for a polygon, a sub-polygon for a poly-polygon.
	 * @param index index of the piece, from 0 to getNumBoundingGeometries() - 1
	 * @param pool pool that provides reusable geometries; the returned piece may be one of them
	 * and is then valid until the next call with the same pool
	 * @return the piece
	 */
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool);
}
