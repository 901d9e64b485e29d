package com.melsanor.graphics2d;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;

import java.awt.font.GlyphVector;

/**
 * This interface provides methods to create complex paths to use in
 * graphics operations on <code>CGraphics2D</code> objects.  Basically,
 * this provides operations to push the "pen" to some location and then
 * draw lines commands to other locations.  Thus, it is possible to make
 * a complex shape combining straight line commands, quadratic curves
 * and bezier curves.
 */
public interface CGeneralPath extends PAN_Shape
{
   /**
    * Same values as CArea's winding rules.
    */
   public static final int WIND_EVEN_ODD = 0;
   public static final int WIND_NON_ZERO = 1;
   public void moveTo(double x, double y);
   public void lineTo(double x, double y);
   public void quadTo(double x1, double y1, double x2, double y2);
   public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3);
   public void closePath();
   public int getWindingRule();
   public void setWindingRule(int windingRule);
   public void reset();
   public void transform(Transform2D transform2D);
   public CPathIterator getPathIterator(Transform2D transform2D);
   /**
    * The flatness argument limits how far flattened curve segments may stray from the true curve.
    */
   public CPathIterator getPathIterator(Transform2D transform2D, double flatness);
   /**
    * Takes a rectangle to fill in, which can save an allocation on repeated calls.
    */
   public PAN_Rectangle getBounds(PAN_Rectangle bounds);
   /**
    * Adds the glyph outlines of the vector at offset (x, y).
    */
   public void appendOutline(GlyphVector vector, double x, double y, boolean flag);
   /**
    * Narrows the return type so callers need no cast.
    */
   public CGeneralPath clone();
   public boolean isClosed();
   public double getArea();
   public double getPerimeter();

}
