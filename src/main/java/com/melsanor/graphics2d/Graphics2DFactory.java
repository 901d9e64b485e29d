/*
 * Static front end for building graphics wrappers without naming an implementation class. The
 * static initializer instantiates com.melsanor.graphics2d.impl.Graphics2DObjectCreatorImpl by name
 * and keeps it in creator. Every public method forwards to that creator, directly or through
 * another overload here, passing arguments on without checking them. getGraphics2DCapabilities
 * folds the five is...Supported answers into one bitmask, and getFontList caches the creator's
 * font names after sorting them. Nothing here reloads or replaces creator after class
 * initialization.
 */
package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Shape;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * This class acts as a resource for the creation of appropriate implementations of
 * <code>CGraphics2D</code>, <code>CBasicStroke</code>,
 * <code>CComplexStroke</code>, and <code>CFont</code> interfaces.
 *
 * <p>The static methods delegate to a <code>Graphics2DObjectCreator</code>
 * implementation that is loaded by class name when this class is initialized.
 */
public class Graphics2DFactory {
    /**
     * The capability bits are distinct powers of two so they can be ORed: with only clipping and
     * composite supported, getGraphics2DCapabilities returns 1 | 8 = 9.
     */
    public static final int SUPPORT_ARBITRARY_SHAPE_CLIPPING = 1;
    public static final int SUPPORT_GRADIENT_PAINT = 2;
    public static final int SUPPORT_TEXTURE_PAINT = 4;
    public static final int SUPPORT_COMPOSITE = 8;
    public static final int SUPPORT_CONSTRUCTIVE_GEOMETRY = 16;

    /**
     * Assigned only by the static block below; it stays null if loading fails.
     */
    private static Graphics2DObjectCreator creator = null;
    /**
     * Cache for getFontList: null until the first call, after which the same sorted array is
     * handed to every caller.
     */
    private static String [] fontList = null;
    static
    {
        try
        {
            // Class.forName plus newInstance needs the class on the classpath with an accessible
            // no-argument constructor, and the cast requires it to implement
            // Graphics2DObjectCreator.
            creator =
                (Graphics2DObjectCreator)Class.forName("com.melsanor.graphics2d.impl.Graphics2DObjectCreatorImpl").newInstance();
    	}
        catch (Throwable t)
        {
            // Any Throwable, including a ClassCastException or a linkage error, is only passed to
            // Messages.debugMsg, so class initialization still completes and creator keeps its
            // null.
            Messages.debugMsg(50,
                              "Error creating Graphics2D object creator: ", t);
        }
    }

    private static Graphics2DObjectCreator getCreator()
    {
        return creator;
    }

    public static int getGraphics2DCapabilities()
    {
        // Starts at zero and ORs in one bit per supported feature; each test asks the creator
        // again, so five calls are made.
        int rc = 0;
        if (isArbitraryShapeClippingSupported())
        {
            rc |= SUPPORT_ARBITRARY_SHAPE_CLIPPING;
        }
        if (isGradientPaintSupported())
        {
            rc |= SUPPORT_GRADIENT_PAINT;
        }
        if (isTexturePaintSupported())
        {
            rc |= SUPPORT_TEXTURE_PAINT;
        }
        if (isCompositeSupported())
        {
            rc |= SUPPORT_COMPOSITE;
        }
        if (isConstructiveAreaSupported())
        {
            rc |= SUPPORT_CONSTRUCTIVE_GEOMETRY;
        }
        return ( rc );
    }

    public static boolean isArbitraryShapeClippingSupported()
    {
        return getCreator().isArbitraryShapeClippingSupported();
    }

    public static boolean isGradientPaintSupported()
    {
        return getCreator().isGradientPaintSupported();
    }

    public static boolean isTexturePaintSupported()
    {
        return getCreator().isTexturePaintSupported();
    }

    public static boolean isCompositeSupported()
    {
        return getCreator().isCompositeSupported();
    }

    public static boolean isConstructiveAreaSupported()
    {
        return getCreator().isConstructiveAreaSupported();
    }

    public static CGraphics2D createGraphics2D(Graphics g)
    {
        return getCreator().createGraphics2D(g);
    }

    public static CBasicStroke createBasicStroke(float lineWidth, int
        endCaps, int join, float miterLimit, float[] dash, float dashPhase)
    {
        return getCreator().createBasicStroke(lineWidth, endCaps, join,
                                              miterLimit, dash, dashPhase);
    }

    public static CBasicStroke createBasicStroke(float lineWidth)
    {
        return getCreator().createBasicStroke(lineWidth);
    }

    public static CComplexStroke createComplexStroke(float
        lineWidth, int type, int totalSegments, int amplitude, double invert)
    {
        return getCreator().createComplexStroke(lineWidth, type,
            totalSegments, amplitude, invert);
    }

    public static CPaint createGradientPaint(float x1, float y1,
        Color color1, float x2, float y2, Color color2,
        boolean cycle)
    {
        return getCreator().createGradientPaint(x1, y1, color1,
                                                x2, y2, color2, cycle);
    }

    public static CPaint createTexturePaint(Image texture,
       Rectangle srcBounds)
    {
        return getCreator().createTexturePaint(texture, srcBounds);
    }

    public static Color createColor(int red, int green, int blue, int transparency)
    {
        return getCreator().createColor(red, green, blue, transparency);
    }

    public static CAlphaComposite createAlphaComposite(int rule, float transparency)
    {
        return getCreator().createAlphaComposite(rule, transparency);
    }

    public static CComposite createComposite(CCompositeContext compositeContext)
    {
        return getCreator().createComposite(compositeContext);
    }

    public static CArea createArea(PAN_Shape shape)
    {
        return getCreator().createArea(shape);
    }

    public static CArea createArea(int windingRule, PAN_CtlPolygon points,  int[] numPointsPerPoly, int numPoly)
    {
        return getCreator().createArea(windingRule, points, numPointsPerPoly, numPoly);
    }

    public static CGeneralPath createGeneralPath(int windingRule)
    {
        return getCreator().createGeneralPath(windingRule);
    }

    /**
     * Creates a font with the specified font size, name, and style.
     */
    public static CFont createFont(String name, int style, int size)
    {
        return getCreator().createFont(name, style, size);
    }

    /**
     * Only the name, style and size are copied from the AWT Font; its other attributes are not
     * passed on. AWT style bits match CFont.PLAIN, BOLD and ITALIC.
     */
    public static CFont createFont(Font font)
    {
        return createFont(font.getName(), font.getStyle(), font.getSize());
    }

    public static CFont createFont(String name, int style,
        double size, double heightToWidthRatio)
    {
        return getCreator().createFont(name, style, size,
                                       heightToWidthRatio);
    }

    /**
     * Returns a string of font names supported.
     *
     * @return the list of font names
     */
    public static String [] getFontList() {
    	// The cache is set before sorting, but the sort works in place, so the cached array and
    	// the returned one are the same sorted object.
    	if (null != fontList )
    	    return fontList;
    	// The creator's array itself becomes the cache, so later changes to that array by the
    	// creator or by any caller show up in every later result.
    	fontList = getCreator().getFontList();
    	return sortFontList(fontList);
    }
    
    // sorts the given array in place and returns it
    private static String [] sortFontList (String [] list) {
    	// Precondition: list must be fontList itself, because the loop runs to fontList.length;
    	// getFontList passes it that way.
    	Vector vec = new Vector(list.length);
    	for (int i = 0; i < fontList.length; ++i )
    		vec.addElement(list[i]);
	    // Util.sortString takes the Vector, the method name "QuickSort" and the full element
	    // count.
	    Util.sortString(vec, "QuickSort", vec.size());
	    // copyInto writes the reordered names back over the same array slots, which is how the
	    // sort reaches both list and the fontList cache.
	    vec.copyInto(list);
	    return list;
    }

    /**
     * Returns the default font.
     *
     * @return the default font
     */
    public static CFont getDefaultFont() {
        // Fixed defaults, Font.PLAIN (0) at size 10, routed through the two-argument overload.
        return getDefaultFont(Font.PLAIN, 10);
    }

    public static CFont getDefaultFont(int style,
        int size)
    {
        return getCreator().getDefaultFont(style, size);
    }
}
