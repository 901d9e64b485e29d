package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * Base for shapes fully described by a bounding rectangle; they expose no control points.
 */
abstract class MarkupRectangularShape extends MarkupShape {
	/**
	 *  Standard constructor.
	 */
	public MarkupRectangularShape() {
		super();
	}

	/**
	 *  Copy constructor.
	 *@param  rhs  The object to be copied
	 */
	public MarkupRectangularShape(MarkupRectangularShape rhs) {
		super(rhs);
	}

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#getEntityControlPoints()} interface method.
	 *  For a Markup Primitive Rectangle object, this method returns <code>null</code>.
	 *
	 *@return                          The <b>null</b> object.
	 */
	public PAN_CtlPolygon getEntityControlPoints() {
		// Callers must handle null, since these shapes have no editable control polygon.
		return null;
	}

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#setEntityControlPoints(PAN_CtlPolygon)}
	 *  interface method.
	 *  For a Markup Primitive Rectangle object, this method has no effect.
	 *
	 *@param  ctrPoly                  The control polygon; ignored.
	 */
	public void setEntityControlPoints(PAN_CtlPolygon ctrPoly) {
	}
}
