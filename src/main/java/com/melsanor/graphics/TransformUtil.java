package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Transform;

/**
 * This class is used to perform the most complex transformations such as
 * rectangle transformation (they would produce polygons as well) as well as 
 * direction transformation - which requires to disable the translation.
 * 
 */
public class TransformUtil {
	
	
	// Shared scratch structures; their usage is contained in blocks
	// synchronized on scratchPolygon.
	private final static PAN_CtlPolygon scratchPolygon = new PAN_CtlPolygon();
	/**
	 * Guarded by the scratchPolygon monitor, not by its own.
	 */
	private final static PAN_Rectangle scratchRect = new PAN_Rectangle();

	/**
	 * Transforms in place a rect according to the supplied transform
	 */
	public final static void transformRect(Transform transform, PAN_Rectangle rect) {
		transformRectInto(transform, rect, rect);
	}
	
		
	/**
	 * Transforms a rect according to the supplied transform
	 * The bounds of the transformed rect are copied into outRect
	 * 
	 * If outRect is null a new is allocated and returned
	 */
	public final static PAN_Rectangle transformRectInto(Transform transform, PAN_Rectangle rect, PAN_Rectangle outRect) {
		// Locking scratchPolygon is what serializes use of the shared scratch objects. The nested
		// calls lock it again, which Java allows reentrantly.
		synchronized(scratchPolygon) {
			outRect = transformRectToPolygon(transform, rect, scratchPolygon).getBounds(outRect);
			return outRect;
		}
	}
	
	/**
	 * Transforms in place a range according to the supplied transform
	 * 
	 */
	public final static void transformRange(Transform transform, PAN_CtlRange range) {
		transformRangeInto(transform, range, range);
	}

	/**
	 * Transforms a range according to the supplied transform.
	 * 
	 * The result is copied into outRange. If outRange is null a new range is allocated.
	 * 
	 * The result is the 2D range bounding the transformed corners.
	 */
	public final static PAN_CtlRange transformRangeInto(Transform transform, PAN_CtlRange range, PAN_CtlRange outRange) {

		// The bounds pass through scratchRect, which is why it must be used inside this block. The
		// min and max z of outRange are left untouched.
		synchronized(scratchPolygon) {
			PAN_CtlPolygon poly = transformRangeToPolygon(transform, range, scratchPolygon);
			poly.getBounds(scratchRect);
			if (outRange == null)
				outRange = new PAN_CtlRange();
			outRange.min.setPoint(scratchRect.getMinX(), scratchRect.getMinY());
			outRange.max.setPoint(scratchRect.getMaxX(), scratchRect.getMaxY());
			return outRange;
		}
	}

	
	public final static void transformPolygon(Transform transform, PAN_CtlPolygon polygon) {
		transformPolygonInto(transform, polygon, polygon);
	}
	
	public final static PAN_CtlPolygon transformPolygonInto(Transform transform, PAN_CtlPolygon polygon, PAN_CtlPolygon outPolygon) {

		// A null output gets a new polygon sized to the input. Passing the same polygon as input
		// and output transforms it in place.
		if (outPolygon == null) {
			outPolygon = new PAN_CtlPolygon(polygon.npoints);
		}
		int npoints = polygon.npoints;
		outPolygon.ensureCapacity(npoints);
		// Clears the cached bounds so that a later getBounds recomputes them from the new points.
		outPolygon.bounds = null;
		for (int i = 0; i < npoints; i++) {
			// Writes into the existing point objects when present and stores whatever the
			// transform returns.
			outPolygon.points[i] = transform.transform(polygon.points[i], outPolygon.points[i]);
		}
		outPolygon.npoints = npoints;
		return outPolygon;
	}
	
	/**
	 * Transforms a rect into a polygon by applying the transform
	 * The result is copied into outPolygon if not null else a new structure is allocated.
	 */
	public final static PAN_CtlPolygon transformRectToPolygon(Transform transform, PAN_Rectangle rect, PAN_CtlPolygon outPolygon) {
		synchronized(scratchPolygon) {
			// Builds the corners in the shared scratch polygon. If outPolygon is scratchPolygon,
			// the transform runs in place on those corners.
			PAN_CtlPolygon poly = rectToPolygon(rect, scratchPolygon);
			return transformPolygonInto(transform, poly, outPolygon);
		}
	}

	/**
	 * Transforms a range into a polygon by applying the transform.
	 * 
	 * The result is into outPolygon if not null else a new structure is allocated.
	 */
	public final static PAN_CtlPolygon transformRangeToPolygon(Transform transform, PAN_CtlRange range, PAN_CtlPolygon outPolygon) {
		synchronized(scratchPolygon) {
			// Only a PerspectiveTransform gets the 4 front corners; every other transform gets all
			// 8 corners of the box.
			PAN_CtlPolygon poly = rangeToPolygon(range, !(transform instanceof PerspectiveTransform), scratchPolygon);
			return transformPolygonInto(transform, poly, outPolygon);
		}
	}

	
	/**
	 * Computes the polygon for a rectangle's 4 corners 
	 */
	public static PAN_CtlPolygon rectToPolygon(PAN_Rectangle rect, PAN_CtlPolygon outPolygon) {
		if (outPolygon == null)
			outPolygon = new PAN_CtlPolygon();

		// Warning: to save computation some optimizations are done. A rectangle will only
		// accepted if it has all its faces parallel to the grid
		outPolygon.npoints = 0;

		// Corners are added in the order top-left, top-right, bottom-right, bottom-left, with z
		// set to 0.
		outPolygon.addPoint(rect.getX(), rect.getY(), 0);
		outPolygon.addPoint(rect.getX() + rect.getWidth(), rect.getY(), 0);
		outPolygon.addPoint(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight(), 0);
		outPolygon.addPoint(rect.getX(), rect.getY() + rect.getHeight(), 0);
		return outPolygon;
	}
	
	/**
	 * Computes the polygon for a range's 4 corners, or its 8 corners when computeDepth is set
	 * @param range - The range whose corners are computed
	 * @param computeDepth
	 */
	public static PAN_CtlPolygon rangeToPolygon(PAN_CtlRange range, boolean computeDepth, PAN_CtlPolygon outPolygon) {
		// Unlike rectToPolygon, a null outPolygon is not allowed here.
		outPolygon.npoints = 0;
		// Warning: to save computation some optimizations are done. A rectangle will only
		// accepted if it has all its faces parallel to the grid
		outPolygon.addPoint(range.min.x, range.min.y, range.min.z);
		outPolygon.addPoint(range.max.x, range.min.y, range.min.z);
		outPolygon.addPoint(range.max.x, range.max.y, range.min.z);
		outPolygon.addPoint(range.min.x, range.max.y, range.min.z);
		if (computeDepth) {
			outPolygon.addPoint(range.min.x, range.min.y, range.max.z);
			outPolygon.addPoint(range.max.x, range.min.y, range.max.z);
			outPolygon.addPoint(range.max.x, range.max.y, range.max.z);
			outPolygon.addPoint(range.min.x, range.max.y, range.max.z);
		}
		return outPolygon;
	}
	
	/**
	 * Transforms a point applying only the scaling found in the transform.
	 * 
	 * P = T(p)
	 * Sx = T((x, 0, 0)).norm()
	 * Sy = T((0, y, 0)).norm()
	 * Sz = T((0, 0, z)).norm()
	 * 
	 * Considering p as a position P (Px = p.x, Py = p.y, Pz = p.z) the method uses the above 4 equations
	 * to compute and return a point S (which is a vector) such as Sx = S.x, Sy = S.y, Sz = S.z
	 *        
	 */
	public static PAN_CtlPoint transformPointScale(Transform transform, PAN_CtlPoint p, PAN_CtlPoint scale) {
		if (scale == null)
			scale = new PAN_CtlPoint();
		
		final double x = p.x;
		final double y = p.y;
		final double z = p.z;
		// The transformed origin is subtracted from each axis image, so translation drops out and
		// only scale and rotation remain. For example, with scale 2 and translate 5, x=3 maps to
		// 11, and 11 - 5 gives 6.
		scale.setPoint(0, 0, 0);
		PAN_CtlPoint origin = transform.transform(scale, scale);
		final double ox = -origin.x;
		final double oy = -origin.y;
		final double oz = -origin.z;
		
		scale.setPoint(x, 0, 0);
		PAN_CtlPoint Pt = transform.transform(scale, scale);
		Pt.translate(ox, oy, oz);
		// The norm is always non-negative, so a negative component of p or a mirroring transform
		// loses its sign.
		final double Sx = Pt.norm();
		
		scale.setPoint(0, y, 0);
		Pt = transform.transform(scale, scale);
		Pt.translate(ox, oy, oz);
		final double Sy = Pt.norm();
		
		scale.setPoint(0, 0, z);
		Pt = transform.transform(scale, scale);
		Pt.translate(ox, oy, oz);
		final double Sz = Pt.norm();
		
		// The same scale object serves as scratch for each step and is returned, so the input p
		// must not be this same object.
		scale.setPoint(Sx, Sy, Sz);
		return scale;
	}
}
