package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CPathIterator;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * A CGeneralPath kept as a java.awt.geom path.
 */
class GeneralPathImpl implements CGeneralPath {

	/**
	 * The java.awt.geom path behind a GeneralPathImpl, also used by ShapeConverter as a reusable
	 * path for converted shapes.
	 */
	static class PathBuilder extends Path2D.Double {

		private static final long serialVersionUID = 1L;

		PathBuilder() {
			// Paths are non-zero by default.
			super(WIND_NON_ZERO);
		}

		PathBuilder(int initialCapacity) {
			// The capacity is only a starting size, since the path grows as segments are added.
			// Values below 1 are raised to 1.
			super(WIND_NON_ZERO, Math.max(initialCapacity, 1));
		}

		PathBuilder(int windingRule, int initialCapacity) {
			super(windingRule, Math.max(initialCapacity, 1));
		}

		/**
		 * A copy of the path of src, transformed by xform (not transformed when null).
		 */
		PathBuilder(GeneralPathImpl src, AffineTransform xform) {
			// With a null xform the copy keeps the same coordinates.
			super(src.getPath(), xform);
		}

		PathBuilder(Shape shape) {
			super(shape);
		}

		/**
		 * Empties the path to start a new one.
		 */
		void beginPath() {
			reset();
		}
	}

	/**
	 * Creates an empty path.
	 * @param windingRule CGeneralPath.WIND_EVEN_ODD or WIND_NON_ZERO (the same values as
	 * java.awt.geom.PathIterator)
	 */
	public GeneralPathImpl(int windingRule) {
		path = new PathBuilder(windingRule, 20);
	}

	private GeneralPathImpl(PathBuilder path) {
		this.path = path;
	}

	PathBuilder getPath() {
		return path;
	}

	public int getType() {
		return 7;
	}

	public void moveTo(double x, double y) {
		path.moveTo(x, y);
	}

	public void lineTo(double x, double y) {
		path.lineTo(x, y);
	}

	public void quadTo(double x1, double y1, double x2, double y2) {
		path.quadTo(x1, y1, x2, y2);
	}

	public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
		path.curveTo(x1, y1, x2, y2, x3, y3);
	}

	public void closePath() {
		path.closePath();
	}

	public int getWindingRule() {
		return path.getWindingRule();
	}

	public void setWindingRule(int windingRule) {
		path.setWindingRule(windingRule);
	}

	public void reset() {
		path.reset();
	}

	public void transform(Transform2D transform2D) {
		// Transforms the stored coordinates in place.
		path.transform(helper.toAffineTransform(transform2D));
	}

	public CPathIterator getPathIterator(Transform2D transform2D) {
		return new PathIteratorAdapter(path.getPathIterator(helper.toAffineTransform(transform2D)));
	}

	public CPathIterator getPathIterator(Transform2D transform2D, double flatness) {
		return new PathIteratorAdapter(
				path.getPathIterator(helper.toAffineTransform(transform2D), flatness));
	}

	public PAN_Rectangle getBounds() {
		return getBounds(null);
	}

	public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
		Rectangle2D r = path.getBounds2D();
		if (bounds == null) {
			bounds = new PAN_Rectangle();
		}
		bounds.setRectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		return bounds;
	}

	/**
	 * Appends the outline of the glyphs, with the text origin at (x, y).
	 * @param connect true to join the first outline to the end of the path
	 */
	public void appendOutline(GlyphVector vector, double x, double y, boolean connect) {
		// GlyphVector.getOutline takes floats, so the origin is narrowed to float precision.
		path.append(vector.getOutline((float) x, (float) y), connect);
	}

	public CGeneralPath clone() {
		// The copy has its own path geometry, so changes to the clone do not reach this path.
		return new GeneralPathImpl(new PathBuilder(this, null));
	}

	/**
	 * True when the path has segments and every subpath ends closed, either by closePath or by
	 * returning to its first point.
	 */
	public boolean isClosed() {
		PathIterator it = path.getPathIterator(null);
		double[] c = new double[6];
		boolean any = false;
		boolean open = false;
		double sx = 0, sy = 0, lx = 0, ly = 0;
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				// A subpath left open counts as closed only when its last point equals its start.
				// This is checked when the next subpath begins.
				if (open && (lx != sx || ly != sy)) {
					return false;
				}
				sx = lx = c[0];
				sy = ly = c[1];
				open = false;
				break;
			case PathIterator.SEG_CLOSE:
				open = false;
				lx = sx;
				ly = sy;
				break;
			default:
				// Index of the segment's end point: lines carry one point, quads two, cubics
				// three.
				int last = (type == PathIterator.SEG_LINETO) ? 0 : (type == PathIterator.SEG_QUADTO) ? 2 : 4;
				lx = c[last];
				ly = c[last + 1];
				open = true;
				any = true;
				break;
			}
		}
		// An empty path, or one made only of moveTo calls, is not closed.
		return any && (!open || (lx == sx && ly == sy));
	}

	/**
	 * Returns the signed area enclosed by the flattened subpaths (each taken as closed).
	 */
	public double getArea() {
		// Curves are flattened to lines within 0.01 user units of the true curve.
		PathIterator it = path.getPathIterator(null, FLATNESS);
		double[] c = new double[6];
		double area = 0, sx = 0, sy = 0, lx = 0, ly = 0;
		for (; !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				// Shoelace sum. A moveTo adds the closing term of the previous subpath; for the
				// first subpath all values are still zero, so nothing is added.
				area += lx * sy - sx * ly;
				sx = lx = c[0];
				sy = ly = c[1];
				break;
			case PathIterator.SEG_LINETO:
				area += lx * c[1] - c[0] * ly;
				lx = c[0];
				ly = c[1];
				break;
			default:
				// Only a close reaches this branch, because a flattened iterator yields nothing
				// but moves, lines and closes.
				area += lx * sy - sx * ly;
				lx = sx;
				ly = sy;
				break;
			}
		}
		// Closes the last subpath. Example: (0,0) to (1,0) to (1,1) to (0,1) sums to 2, giving
		// area 1. Counter-clockwise with y up is positive.
		area += lx * sy - sx * ly;
		return area / 2.0;
	}

	/**
	 * Returns the length of the flattened path, closing segments included.
	 */
	public double getPerimeter() {
		PathIterator it = path.getPathIterator(null, FLATNESS);
		double[] c = new double[6];
		double length = 0, sx = 0, sy = 0, lx = 0, ly = 0;
		for (; !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				sx = lx = c[0];
				sy = ly = c[1];
				break;
			case PathIterator.SEG_LINETO:
				length += Math.hypot(c[0] - lx, c[1] - ly);
				lx = c[0];
				ly = c[1];
				break;
			default:
				// Only an explicit close adds the way back to the start. An open subpath's missing
				// edge is not counted here, unlike in getArea.
				length += Math.hypot(sx - lx, sy - ly);
				lx = sx;
				ly = sy;
				break;
			}
		}
		return length;
	}

	public boolean contains(double x, double y) {
		return path.contains(x, y);
	}

	public boolean contains(PAN_CtlPoint p) {
		return path.contains(p.x, p.y);
	}

	public boolean contains(double x, double y, double w, double h) {
		return path.contains(x, y, w, h);
	}

	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions dim) {
		return path.contains(p.x, p.y, dim.getWidth(), dim.getHeight());
	}

	public boolean contains(PAN_Rectangle r) {
		return path.contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public boolean intersects(double x, double y, double w, double h) {
		return path.intersects(x, y, w, h);
	}

	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions dim) {
		return path.intersects(p.x, p.y, dim.getWidth(), dim.getHeight());
	}

	public boolean intersects(PAN_Rectangle r) {
		return path.intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public void translate(double dx, double dy) {
		// The coordinates are moved in place.
		path.transform(AffineTransform.getTranslateInstance(dx, dy));
	}

	public void translate(PAN_CtlPoint p) {
		translate(p.x, p.y);
	}

	/**
	 * Flatness used to measure curves.
	 */
	private static final double FLATNESS = 0.01;

	private final PathBuilder path;

	private final ShapeConverter helper = new ShapeConverter();
}
