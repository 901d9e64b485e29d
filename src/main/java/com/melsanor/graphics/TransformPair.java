/*
 * Pairs a forward and an inverse Transform given at construction, and routes every conversion
 * through one or the other. Points go straight to Transform.transform. Ranges, rectangles and
 * polygons go through the matching TransformUtil helper with a source and a target. The in-place
 * variants pass one object as both source and target and drop the returned value. Subclasses
 * decide what counts as identity and which view state the pair belongs to.
 */
package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Transform;
import com.melsanor.core.ViewState;

public abstract class TransformPair {
//***************************************************************************
	private Transform forward = null;
	/**
	 * Both fields are set once by the constructor; nothing here checks that inverse undoes forward
	 * or that either is non-null.
	 */
	private Transform inverse = null;

//***************************************************************************

	public TransformPair(Transform forward, Transform inverse) {
		this.forward = forward;
		this.inverse = inverse;
	}
	
//***************************************************************************

	public Transform getForward() {
		return forward;
	}
	
	public Transform getInverse() {
		return inverse;
	}
	
//***************************************************************************

	public abstract boolean isIdentity();

	/**
	 * The second argument is handed on as the target, as in every two-argument method below.
	 */
	public PAN_CtlPoint transformForward(PAN_CtlPoint p1, PAN_CtlPoint p2){
		return forward.transform(p1, p2);
	}

	public PAN_CtlPoint transformInverse(PAN_CtlPoint p1, PAN_CtlPoint p2){
		return inverse.transform(p1, p2);
	}

	public PAN_CtlRange transformForwardRange(PAN_CtlRange s, PAN_CtlRange t){
		return TransformUtil.transformRangeInto(forward, s, t);
	}

	public PAN_CtlRange transformInverseRange(PAN_CtlRange s, PAN_CtlRange t){
		return TransformUtil.transformRangeInto(inverse, s, t);
	}

	public PAN_Rectangle transformForwardRect(PAN_Rectangle s, PAN_Rectangle t){
		return TransformUtil.transformRectInto(forward, s, t);
	}

	public PAN_Rectangle transformInverseRect(PAN_Rectangle s, PAN_Rectangle t){
		return TransformUtil.transformRectInto(inverse, s, t);
	}

	public PAN_CtlPolygon transformForwardPolygon(PAN_CtlPolygon s, PAN_CtlPolygon t){
		return TransformUtil.transformPolygonInto(forward, s, t);
	}

	public PAN_CtlPolygon transformInversePolygon(PAN_CtlPolygon s, PAN_CtlPolygon t){
		return TransformUtil.transformPolygonInto(inverse, s, t);
	}

	//*************************************************************************

	public void transformForwardInPlace(PAN_CtlPoint p) {
		// Same object as source and target; the returned point is discarded.
		transformForward(p, p);
	}

	public void transformInverseInPlace(PAN_CtlPoint p) {
		transformInverse(p, p);
	}

	public void transformForwardRangeInPlace(PAN_CtlRange r){
		transformForwardRange(r, r);
	}

	public void transformInverseRangeInPlace(PAN_CtlRange r){
		transformInverseRange(r, r);
	}

	public void transformForwardRectInPlace(PAN_Rectangle r) {
		transformForwardRect(r, r);
	}

	public void transformInverseRectInPlace(PAN_Rectangle r) {
		transformInverseRect(r, r);
	}

	public void transformForwardPolygonInPlace(PAN_CtlPolygon p){
		transformForwardPolygon(p, p);
	}

	public void transformInversePolygonInPlace(PAN_CtlPolygon p){
		transformInversePolygon(p, p);
	}

	/**
	 * Left to subclasses, like isIdentity.
	 */
	public abstract ViewState getViewState();

}
