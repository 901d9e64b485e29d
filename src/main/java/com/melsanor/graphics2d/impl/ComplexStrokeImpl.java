/*
 * A BaseStroke with no dash pattern and a miter limit of 10 that outlines polygons through
 * ComplexStrokeBuilder, using a corner style and tolerance fixed at construction; it reports
 * itself as complex.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CComplexStroke;
import com.melsanor.graphics2d.base.ComplexStrokeBuilder;

class ComplexStrokeImpl extends BaseStroke implements CComplexStroke {

	public ComplexStrokeImpl(float lineWidth, int cornerStyle, 
	    int capStyle, int joinStyle, double tolerance) {
		super(lineWidth, capStyle, joinStyle, 10, null, 0);
		this.cornerStyle = cornerStyle;
		this.tolerance = tolerance;
	}

	public PAN_CtlPolygon strokePolygon(PAN_CtlPolygon polygon, 
	    boolean outlineClosed, PAN_CtlPolygon strokedPolygon) {
		double defaultLineWidth = 1e0;
		// The width sent to the builder comes from the scale settings, not the constructor's
		// lineWidth: with scaled line styles it is 1/tolerance, otherwise lineWidthFactor/scale,
		// e.g. factor 2 and scale 4 give 0.5.
		double lineWidth;
		if(isScaledLineStyle())
			lineWidth = defaultLineWidth / tolerance;
		else
			lineWidth = (defaultLineWidth * getLineWidthFactor()) / getScale();
		return ComplexStrokeBuilder.strokePolygon(cornerStyle, polygon, lineWidth, outlineClosed,
				strokedPolygon);
	}

	public boolean isComplex() {
		return true;
	}
//\ private fields

	/**
	  * The corner style passed to the stroke builder.
	  * */
	private int cornerStyle = 1;

	/**
	  * The relative tolerance that is used when line styles scale.
	  * */
	private double tolerance = 1;
}
