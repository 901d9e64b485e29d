/*
 * Declares one visit method per geometry type; accept on a geometry, as in Pan2DArc and Pan2DLine,
 * calls the matching method, so callers branch on type without casts.
 */
package com.melsanor.core;

/**
 * Visitor of the <code>Pan2DGeometry</code> types.
 *
 * @see Pan2DGeometry#accept(Pan2DGeometryVisitor)
 */
public interface Pan2DGeometryVisitor {

	public void visitPoint(Pan2DPoint point);

	/**
	 * Pan2DLine.accept calls this; check getInfinite, as the line may reach past its end points.
	 */
	public void visitLine(Pan2DLine line);

	public void visitArc(Pan2DArc arc);

	public void visitPoly(Pan2DPoly poly);

	public void visitPolyPolygon(Pan2DPolyPolygon polyPolygon);

	public void visitRectangle(Pan2DRectangle rectangle);

	public void visitTextBBox(Pan2DTextBBox box);

	public void visitPath(Pan2DPath path);
}
