/*
 * Declares the drawing surface the rest of the package feeds: a CGraphics2D from
 * Graphics2DFactory.createGraphics2D(Graphics) has paired setters and getters for transform, clip,
 * stroke, paint, composite, font, colors, XOR mode and rendering hints, alongside draw, fill, text
 * and image calls. The stroke, paint, composite and font setters take the wrapper types
 * Graphics2DFactory builds, so callers create those through the factory and then install them
 * here. Shapes are passed as PAN_Shape, which both CGeneralPath and CArea extend.
 */
package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.image.ImageObserver;

/**
 * This defines a high level interface developed to provide methods to draw
 * graphics and text on various graphics contexts.
 */
public interface CGraphics2D {
    public void setTransform(Transform2D transform);
    public void transform(Transform2D transform);
    public Transform2D getTransform();
    public Transform2D getTransform(Transform2D transform2D);
    public Transform2D getFullTransform(Transform2D transform2D);
    /**
     * Graphics2DFactory reports whether the loaded implementation handles clipping to arbitrary
     * shapes through the SUPPORT_ARBITRARY_SHAPE_CLIPPING bit of getGraphics2DCapabilities.
     */
    public void setClip(PAN_Shape shape);
    public void setClip(PAN_Shape shape, int i);
    public void setClip(PAN_Shape shape, Transform2D transform2D);
    public void clip(PAN_Shape shape);
    public PAN_Shape getClip();
    public PAN_Rectangle getClipBounds();
    /**
     * A CComplexStroke from createComplexStroke is a CStroke and can be passed here, as can the
     * result of createBasicStroke.
     */
    public void setStroke(CStroke stroke);
    public CStroke getStroke();
    /**
     * Paints come from createGradientPaint or createTexturePaint; the SUPPORT_GRADIENT_PAINT and
     * SUPPORT_TEXTURE_PAINT bits say which of them the loaded implementation supports.
     */
    public void setPaint(CPaint paint);
    public CPaint getPaint();
    /**
     * Composites come from createAlphaComposite, given a CAlphaComposite rule code and a
     * transparency, or from createComposite wrapping a CCompositeContext.
     */
    public void setComposite(CComposite composite);
    public CComposite getComposite();
    public void setFont(CFont font);
    public CFont getFont();
    public void setColor(Color color);
    public Color getColor();
    public void setBackground(Color color);
    public Color getBackground();
    /**
     * setPaintMode, the two setXORMode overloads and isXORMode together switch and read back the
     * paint or XOR drawing mode.
     */
    public void setPaintMode();
    public void setXORMode(Color color);
    public void setXORMode();
    public boolean isXORMode();
    public void setMode(boolean flag);
    public void draw(PAN_Shape shape);
    public void drawPoint(double x, double y);
    public void drawLine(double x1, double y1, double x2, double y2);
    public void drawLine(PAN_CtlPoint start, PAN_CtlPoint end);
    public void drawPolyline(PAN_CtlPolygon polygon, PAN_Rectangle rectangle, boolean closed,
                             boolean isPolygon);
    public void drawPolyline(PAN_CtlPolygon polygon);
    public void drawPolyline(PAN_CtlPolygon polygon, PAN_Rectangle rectangle, boolean closed,
                                   boolean isPolygon, double lineWidth);
    public void drawRect(double x, double y, double width, double height);
    public void fill(PAN_Shape shape);
    public void fill(PAN_Shape shape, boolean skipTransform);
    public void fillRect(double x, double y, double width, double height);
    public void drawText(String text, double x, double y);
    /**
     * By name, alignment takes a CTextAlignment code combining one X and one Y choice, and
     * fontAlignment takes one of that interface's separate TEXT_FONT_ values.
     */
    public void drawText(String text, double x, double y, int alignment);
    public void drawText(String text, double x, double y, int fontAlignment, int orientation);
    public void drawChars(char[] chars, int offset, int length, double x, double y, int fontAlignment,
                          int orientation, int[] stringBounds);

    public boolean drawImage(Image image, double x, double y, ImageObserver observer);
    public boolean drawImage(Image image, double x, double y, Color color, ImageObserver observer);
    public boolean drawImage(Image image, double width, double height, double x, double y,
                             double x1, double y1, double x2, double y2, Color color, ImageObserver observer);
    /**
     * By name, windingRule takes WIND_EVEN_ODD (0) or WIND_NON_ZERO (1) as declared on CArea and
     * CGeneralPath, and numPolyPts gives a point count for each of the numPoly polygons.
     */
    public void drawPolyPolygon(int numPoly, int[] numPolyPts, PAN_CtlPoint[] polyPts, int windingRule);
    public void fillPolyPolygon(int numPoly, int[] numPolyPts, PAN_CtlPoint[] polyPts, int windingRule);
    public void setImageCreator(Component c);
    public void dispose();
    double getScale();
    public boolean isAntiAliasing();
    public void setAntiAliasing(boolean flag);
    public void setImageAntiAliasing(boolean flag);
    public boolean isImageAntiAliasing();
    public void setImageRenderingQuality(int quality);
    public int getImageRenderingQuality();
    public void setImageRenderingBrightness(int brightness);
    public int getImageRenderingBrightness();
    public void setImageRenderingContrast(int contrast);
    public int getImageRenderingContrast();
    public void setImageColorOption(int colorOption);
    public int getImageColorOption();
    /**
     * The int quality setters and getters from here on match CRenderingHints groups by name, for
     * example setDithering with DITHER_DISABLE, DITHER_ENABLE or DITHER_DEFAULT. Plain ints are
     * not checked by type, so a value from the wrong group still compiles.
     */
    public int getInterpolation();
    public void setInterpolation(int interpolation);
    public int getDithering();
    public void setDithering(int dithering);
    public int getRendering();
    public void setRendering(int rendering);
    public void setTextAntialiasing(int textAntialiasing);
    public int getTextAntialiasing();
    public void setFractionalMetrics(int fractionalMetrics);
    public int getFractionalMetrics();
    public void setAlphaInterpolation(int alphaInterpolation);
    public int getAlphaInterpolation();
    public void setColorRendering(int alpha);
    public int getColorRendering();
    public void setStrokeControl(int strokeControl);
    public int getStrokeControl();
    public void setEnhanceThinLines(boolean enhanceThinLines);
    public boolean isEnhanceThinLines();
    public FontRenderContext getFontRenderContext();
    /**
     * By name, these take the RENDER_TEXT_SHAPES_ and RENDER_TRANSPARENT_IMAGE_ flags from
     * CRenderingHints.
     */
    public void setRenderTextMode(int renderText);
    public int getRenderTextMode();
    public void setRenderTransparentImageMode(int renderImage);
    public int getRenderTransparentImageMode();
    /**
     * Gives back a plain AWT Graphics, the type createGraphics2D accepts, for callers that need
     * direct AWT drawing.
     */
    public Graphics getGraphics();
}
