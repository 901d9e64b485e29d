package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CPaint;

import java.awt.Color;
import java.awt.GradientPaint;

/**
 * A java GradientPaint usable where a CPaint is needed.
 */
class GradientPaintImpl extends GradientPaint implements CPaint {
	public GradientPaintImpl(float x1, float y1, Color color1, 
	  float x2, float y2, Color color2, boolean cyclic) {
		super(x1, y1, color1, x2, y2, color2, cyclic);
	}
}
