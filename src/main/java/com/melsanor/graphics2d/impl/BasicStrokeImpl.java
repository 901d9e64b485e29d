/*
 * Concrete BaseStroke for the CBasicStroke interface; each constructor only forwards to the
 * matching BaseStroke constructor, so all scaling and dash caching come from the base class.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CBasicStroke;

class BasicStrokeImpl extends BaseStroke implements CBasicStroke {

	public BasicStrokeImpl() {
	}

	public BasicStrokeImpl(float lineWidth) {
		super(lineWidth);
	}

	public BasicStrokeImpl(float lineWidth, int lineCap, int lineJoin,
	                 float miterLimit, float dashArray[], float dashPhase) {
		super(lineWidth, lineCap, lineJoin, miterLimit, dashArray, dashPhase);
	}
}
