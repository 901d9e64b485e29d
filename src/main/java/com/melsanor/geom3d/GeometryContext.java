/*
 * Holds the render state of one shape. The geometry kind, range, bounds, base matrix, flags,
 * origin and transform are set at creation, alongside a replaceable matrix and scratch or
 * caller-set data. The three factories differ in what they fill: create sets the matrix,
 * createWithTransform sets an origin and a transform in its place, and createSimple sets only the
 * kind.
 */
package com.melsanor.geom3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Transform;
import com.melsanor.geom3d.pmi.PrimitiveFactory;

import java.awt.Rectangle;

/**
 * Provides state information about a shape being rendered.
 */
public final class GeometryContext {
	
	private int kind;			//Geometry kind
	/**
	 * The one matrix that setMatrix can replace; baseMatrix stays fixed after construction.
	 */
	private HMatrix matrix;
	private final HMatrix baseMatrix;
	private final PAN_CtlRange range;
	private final boolean symmetric;
	private final boolean reversed;
	private final Rectangle bounds;
	private final PAN_CtlPoint origin;
	private final Transform transform;
	private PrimitiveFactory pmiData;
	private PAN_CtlPoint[] points = null;
	private Object userData = null;
	private Object auxData = null;
	
	private GeometryContext(int kind, PAN_CtlRange range, Rectangle bounds, HMatrix m, HMatrix base,
							boolean symm, boolean rev, PAN_CtlPoint origin, Transform transform) {
		this.kind = kind;
		this.range = range;
		this.bounds = bounds;
		this.matrix = m;
		this.baseMatrix = base;
		this.symmetric = symm;
		this.reversed = rev;
		this.transform = transform;
		this.origin = new PAN_CtlPoint( origin );
	}
	
	/**
	 * Factory method.
	 * 
	 * @param kind The graphic kind
	 * @param range The range
	 * @param bounds The bounds
	 * @param matrix The matrix
	 * @param base The base matrix
	 * @param symmetric is the matrix symmetric
	 * @param reversed should polygon direction be reversed for the context
	 * @return A context
	 */
	public static GeometryContext create(int kind, PAN_CtlRange range, Rectangle bounds,
								HMatrix matrix, HMatrix base, boolean symmetric, boolean reversed) {
		return new GeometryContext(kind, range, bounds, matrix, base,
							symmetric, reversed, null, null);
	}

	public static GeometryContext createWithTransform(int kind, PAN_CtlRange range, Rectangle bounds,
									HMatrix base, boolean symmetric, boolean reversed,
									PAN_CtlPoint origin, Transform transform) {
		return new GeometryContext(kind, range, bounds, null, base,
							symmetric, reversed, origin, transform);
	}
	
	public static GeometryContext createSimple(int kind) {
		return new GeometryContext(kind, null, null, null, null, false, false, null, null);
	}
	 
	public int getKind() {
		return kind;
	}
	
	public HMatrix getMatrix() {
		return matrix;
	}
	
	public void setMatrix( HMatrix matrix ) {
		this.matrix = matrix;
	}
	
	public HMatrix getBaseMatrix() {
		return baseMatrix;
	}
	
	public PAN_CtlRange getRange() {
		return range;
	}
	
	public boolean isSymmetric() {
		return symmetric;
	}
	
	public boolean isReversed() {
		return reversed;
	}
	
	public Rectangle getBounds() {
		return bounds;
	}
	
	/**
	 * Passes the stored origin to result.setPoint and returns result, so the caller supplies the
	 * target object.
	 */
	public PAN_CtlPoint mapOrigin( PAN_CtlPoint result ) {
		result.setPoint( origin );
		return result;
	}
	
	public final Transform getTransform() {
		return transform;
	}
	
	public PrimitiveFactory getPmiData() {
		// Created on the first request and reused afterwards.
		if ( pmiData == null ) {
			pmiData = new PrimitiveFactory();
		}
		return pmiData;
	}
	
	/**
	 * Scratch points shared between calls: the cached array is reused when it is long enough, so
	 * it may be longer than count and still hold earlier contents. Example: getPoints(4) followed
	 * by getPoints(3) returns the same 4-element array; getPoints(6) then allocates and caches a
	 * new one.
	 */
	public PAN_CtlPoint[] getPoints( int count ) {
		PAN_CtlPoint[] result = points;
		if ( result == null || result.length < count ) {
			result = new PAN_CtlPoint[ count ];
			for ( int k = 0; k < result.length; k++ ) {
				result[k] = new PAN_CtlPoint();
			}
			points = result;
		}
		return result;
	}
	
	/**
	 * Slots for callers' own data; the context itself never reads userData or auxData.
	 */
	public void setUserData( Object data ) {
		userData = data;
	}
	
	public Object getUserData() {
		return userData;
	}
	
	public void setAuxData( Object data ) {
		auxData = data;
	}
	
	public Object getAuxData() {
		return auxData;
	}
}
