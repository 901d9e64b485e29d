/*
 * Contract for the class that Graphics2DFactory's static block loads by name, creates through a
 * no-argument constructor and casts to this type. Each public method of Graphics2DFactory ends up
 * calling into it. The is...Supported methods report optional features that the factory packs into
 * its SUPPORT_ bitmask, and the create methods build the matching wrappers: fonts, strokes,
 * paints, composites, areas and paths.
 */
package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Shape;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Graphics2D Object Creator
 */
public interface Graphics2DObjectCreator {
    CGraphics2D createGraphics2D(Graphics g);
    /**
     * The factory caches the returned array and sorts it in place, so an implementation hands that
     * array over rather than keeping it for its own use.
     */
    String[] getFontList();
    CFont createFont(String name, int style, int size);
    CFont createFont(String name, int style,
        double size, double heightToWidthRatio);
    CFont getDefaultFont();
    CFont getDefaultFont(int style, int size);
    boolean isArbitraryShapeClippingSupported();
    CBasicStroke createBasicStroke(float lineWidth, int endCaps,
        int join, float miterLimit, float[] dash, float dashPhase);
    CBasicStroke createBasicStroke(float lineWidth);
    CComplexStroke createComplexStroke(float lineWidth, int type,
        int totalSegments, int amplitude, double invert);
    Color createColor(int red, int green, int blue, int transparency);
    boolean isGradientPaintSupported();
    CPaint createGradientPaint(float x1, float y1,
        Color color1, float x2, float y2,
        Color color2, boolean cycle);
    boolean isTexturePaintSupported();
    CPaint createTexturePaint(Image texture,
       Rectangle srcBounds);
    boolean isCompositeSupported();
    CAlphaComposite createAlphaComposite(int rule, float transparency);
    CComposite createComposite(CCompositeContext compositeContext);
    boolean isConstructiveAreaSupported();
    CArea createArea(PAN_Shape shape);
    CArea createArea(int windingRule, PAN_CtlPolygon points,  int[] numPointsPerPoly, int numPoly);
    CGeneralPath createGeneralPath(int windingRule);
}
