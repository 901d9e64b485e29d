package com.melsanor.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A filled area of 2D drawing geometry made of several polygons (holes and islands follow the
 * even-odd rule). Its outline is the outline of all its polygons.
 */
public class Pan2DPolyPolygon implements Pan2DGeometry, Serializable {

	static final long serialVersionUID = 6650137390271447053L;

	/**
	 * The list holds only Pan2DPoly objects, which getPoly casts back.
	 */
	private ArrayList polys = new ArrayList();
	private double thickness = 0.0;
	private int layerIndex = 0;

	/** Creates an empty poly-polygon. */
	public Pan2DPolyPolygon() {
	}

	/** Removes all polygons. */
	public void reset() {
		polys.clear();
	}

	/** Adds a polygon (it is kept, not copied) and marks it closed. */
	public void addPoly(Pan2DPoly poly) {
		// This changes the caller's poly, so its outline gains the closing segment back to the
		// first point.
		poly.setClosed(true);
		polys.add(poly);
	}

	public int getNumPoly() {
		return polys.size();
	}

	public Pan2DPoly getPoly(int index) {
		return (Pan2DPoly) polys.get(index);
	}

	@Override
	public int getGeometryType() {
		return TYPE_POLYPOLYGON;
	}

	@Override
	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitPolyPolygon(this);
	}

	/** A poly-polygon is a filled area. */
	@Override
	public boolean isFilled() {
		return true;
	}

	/**
	 * Tests if the point lies on the outline of a polygon or inside the area (inside an odd
	 * number of polygons).
	 */
	@Override
	public boolean contains(PAN_CtlPoint p) {
		int inside = 0;
		for (int i = 0; i < polys.size(); i++) {
			Pan2DPoly poly = getPoly(i);
			// A hit on any outline counts at once, even on a hole's border where the even-odd
			// count alone would be even.
			if (poly.contains(p))
				return true;
			// Polygons with fewer than three points add no area.
			if (poly.npoints > 2 && poly.contains(p.x, p.y))
				inside++;
		}
		// Even-odd rule: a point inside two nested polygons (in a hole) is outside; inside three,
		// it is inside.
		return (inside & 1) != 0;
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

	/** Returns the number of outline segments of all polygons. */
	@Override
	public int getNumBoundingGeometries() {
		int count = 0;
		for (int i = 0; i < polys.size(); i++)
			count += getPoly(i).getNumBoundingGeometries();
		return count;
	}

	/** Returns outline segment <code>index</code>, counted over all polygons in turn. */
	@Override
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool) {
		// With polygons of 4 and 3 segments, index 5 becomes 5 - 4 = 1, which is segment 1 of the
		// second polygon.
		for (int i = 0; i < polys.size(); i++) {
			Pan2DPoly poly = getPoly(i);
			int n = poly.getNumBoundingGeometries();
			if (index < n)
				return poly.getBoundingGeometry(index, pool);
			index -= n;
		}
		// Reached when index is at least the total segment count.
		throw new IndexOutOfBoundsException("Bad bounding geometry index");
	}
}
