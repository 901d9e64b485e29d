/*
 * Adapts an AWT Graphics for drawing and creates fonts, strokes, colors, paints, composites, areas
 * and paths, mostly as implementation classes from this package. Before wrapping, it turns on
 * fractional metrics and text antialiasing on the given Graphics. Every feature query here returns
 * true, so callers may rely on clipping, gradients, textures, composites and constructive areas.
 * No fields are kept, so calls may come in any order and each create call builds a new object.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CAlphaComposite;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CComplexStroke;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CCompositeContext;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.Graphics2DObjectCreator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Vector;

public class Graphics2DObjectCreatorImpl implements Graphics2DObjectCreator {

 /**
  * Constructs a new CGraphics2D given the destination Java 2D Graphics
  *
  * @param graphics  the destination Java 2D Graphics
  * @return  the CGraphics2D
  */
  public CGraphics2D createGraphics2D(Graphics graphics) {
	((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
	  RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
	  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The hints are set on the caller's own object, so they stay in effect on it after
		// wrapping; a Graphics that is not a Graphics2D fails the cast with ClassCastException
		// before any wrapper is built.
		return new GraphicsImpl(graphics);
	}

 /**
  * Return an array of strings containing the names of the available fonts.
  */
	public String[] getFontList() {
		String[] availableFamilies = GraphicsEnvironment
		  .getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		// A Vector keeps insertion order, so the result follows the environment's order; the
		// contains check is a linear scan, so the loop is quadratic in the number of families.
		Vector fontFamilies = new Vector();
		for(int i = 0; i < availableFamilies.length; i++) {
			// Duplicate family names are dropped, and families that cannot show 'a' are left out.
			if(!fontFamilies.contains(availableFamilies[i])) {
				// The plain 10-point font exists only to probe whether the family can render a
				// glyph; it is not returned.
				Font f = new Font(availableFamilies[i], Font.PLAIN, 10);
				if(f.canDisplay('a')){ 
					fontFamilies.addElement(availableFamilies[i]);
				}
			}
		}
		// The array is sized to the kept families only, so it is empty when none pass the probe.
		String[] fontList = new String[fontFamilies.size()];
		fontFamilies.copyInto(fontList);
		return fontList;
	}

	public CFont createFont(String familyName, int fontStyle, int fontSize) {
		return new ScalableFont(familyName, fontStyle, fontSize);
	}

	/**
	 * Unlike the int-size overload, width and height are separate doubles and are handed unchanged
	 * to ScalableFont.
	 */
	public CFont createFont(String familyName, int fontStyle, double fontWidth, 
													double fontHeight) {
		return new ScalableFont(familyName, fontStyle, fontWidth, fontHeight);
	}

	public CFont getDefaultFont() {
		// Routing through the two-argument overload and then createFont keeps one path for
		// building default fonts.
		return getDefaultFont(Font.PLAIN, 10);
	}

	public CFont getDefaultFont(int fontStyle, int fontSize) {
		// The default font is SansSerif, plain 10 when no style or size is given.
		return createFont("SansSerif", fontStyle, fontSize);
	}
  
  /**
   * Returns true because we support arbitrary clipping shapes.
   */
  public boolean isArbitraryShapeClippingSupported() {
    return true;
  }

	public CBasicStroke createBasicStroke(float lineWidth, int lineCap, 
	    int lineJoin, float miterLimit, float dashArray[], float dashPhase) {
	  // The dash array is passed on as the same array object, without copying here.
	  return new BasicStrokeImpl(lineWidth, lineCap, lineJoin, miterLimit, 
	    dashArray, dashPhase);
	}

	public CBasicStroke createBasicStroke(float lineWidth) {
	  return new BasicStrokeImpl(lineWidth);
	}

	public CComplexStroke createComplexStroke(float lineWidth, int scalingType,
	    int lineCap, int lineJoin, double tolerance) {
	  return new ComplexStrokeImpl(lineWidth, scalingType, lineCap, lineJoin,
	    tolerance);
	}

  public Color createColor(int red, int green, int blue, int alpha) {
		// java.awt.Color rejects any component outside 0 to 255 with an IllegalArgumentException,
		// so out-of-range input fails here.
		return new Color(red, green, blue, alpha);
	}

  public boolean isGradientPaintSupported() {
		return true;
	}

  public CPaint createGradientPaint(float x1, float y1, Color color1, 
                      float x2, float y2, Color color2, boolean cyclic) {
		// The gradient runs from (x1, y1) in color1 to (x2, y2) in color2, and cyclic is passed
		// through unchanged.
		return new GradientPaintImpl(x1, y1, color1, x2, y2, color2, cyclic);
	}

	public boolean isTexturePaintSupported() {
	  return true;
	}

	public CPaint createTexturePaint(Image texture, Rectangle anchor) {
	  return new TexturePaintImpl(texture, anchor);
	}

	public boolean isCompositeSupported() {
	  return true;
	}

	public CAlphaComposite createAlphaComposite(int ruleValue, float alpha) {
	  return new AlphaCompositeImpl(ruleValue, alpha);
	}

	public CComposite createComposite(CCompositeContext context) {
	  // The caller's context is wrapped as is; no composite is built from it here.
	  return new CompositeWrapper(context);
	}

	public boolean isConstructiveAreaSupported() {
	  return true;
	}

	public CArea createArea(PAN_Shape theShape) {
	  return new AreaImpl(theShape);
	}

	public CArea createArea(int windingRule, PAN_CtlPolygon polygon, 
	    int[] areaSizes, int nAreas) {
	  // Polygons from points are appended per areaSizes into one path, then turned into an area.
	  GeneralPathImpl.PathBuilder pathBuilder = 
	      new GeneralPathImpl.PathBuilder(nAreas);
	  // The points are read directly from the polygon's field, so a null polygon throws
	  // NullPointerException here.
	  ShapeConverter.appendPolygons(pathBuilder, nAreas, areaSizes,
	                  polygon.points, windingRule, false);
	  return new AreaImpl(pathBuilder);
	}

	public CGeneralPath createGeneralPath(int pathType) {
	  // Each call gives a new, separate path of the requested type.
	  return new GeneralPathImpl(pathType);
	}
}
