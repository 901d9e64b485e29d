package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.Attribute;
import com.melsanor.meta.attributes.Brush;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.meta.attributes.Font2;
import com.melsanor.meta.attributes.Palette;
import com.melsanor.meta.attributes.Pen2;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Point;

/**
 * This class provides a WMF drawing context corresponding to the Device Context
 * (DC) of the Microsoft API. It contains the drawing attributes, mapping
 * between window and viewport, etc. for device independent graphics.
 */
public final class WmfContext {
    /**
     * Constructor for Context
     */
    WmfContext() {

    }

    /**
     * Copies the state of another context into this one
     * 
     * @param context
     *            context to copy from
     */
    public void copyFrom(WmfContext context) {
        // Copies the transform values into this context's own Transform2D, so the two contexts
        // never share one mutable transform.
        this.m_transform.setTransform(context.m_transform);
        this.m_viewRect.setRange(context.m_viewRect);
        this.m_windowRect.setRange(context.m_windowRect);
        this.m_position.setPoint(context.getPosition());
        // The clip is duplicated because intersectClip changes an area clip in place; sharing it
        // would let one context narrow the other's clip.
        this.m_clipShape = copyShape(context.getClipShape());
        // Pen, brush and font are shared by reference; setAttribute replaces these references
        // rather than changing the objects they point to.
        this.m_pen = context.getPen();
        this.m_brush = context.getBrush();
        this.m_font = context.getFont();
        this.m_palette = context.m_palette;
        // Text and background colors are copied into this context's own ColorAttribute objects, so
        // later setColor calls stay local to this context.
        this.m_textColor.setColor(context.getTextColor());
        this.m_bgColor.setColor(context.getBgColor());
        this.m_fgColor = context.getFgColor();
        this.m_forceToBlack = context.isForceToBlack();
        this.m_isotropic = context.isIsotropic();
        this.m_textAlign = context.getTextAlign();
        this.m_polyfillMode = context.getPolyfillMode();
        this.m_bgMode = context.m_bgMode;
        this.m_rop2Mode = context.m_rop2Mode;
    }

    /**
     * The Transform2D that maps the window rectangle to the viewport. The
     * offset is the window rectangle offset scaled from the view rectangle
     * offset. The scale factors are the ratios of the view rectangle extent to
     * the window rectangle extent.
     */
    private Transform2D m_transform = new Transform2D();

    /**
     * Viewport rectangle. Initialized for a Y-up right handed system.
     */

    private PAN_CtlRange m_viewRect = new PAN_CtlRange(0, 1, 1, 0);

    /**
     * Rectangular region that is mapped into the viewport. It is expressed in
     * logical coordinates.
     */
    private PAN_CtlRange m_windowRect = new PAN_CtlRange(0, 0, 1, 1);

    /**
     * Current pen position in logical coordinates.
     */
    private PAN_CtlPoint m_position = new PAN_CtlPoint();

    /**
     * Region used to limit drawing. May be any arbitrary shape.
     */
    private PAN_Shape m_clipShape = null;

    /**
     * Current pen.
     */
    private Pen2 m_pen = new Pen2();

    /**
     * Current brush.
     */
    private Brush m_brush = new Brush();

    /**
     * Current font.
     */
    private Font2 m_font = new Font2();

    /**
     * Current palette, used for converting indexed colors.
     */
    private Palette m_palette = new Palette();

    /**
     * The color used for text.
     */
    private ColorAttribute m_textColor = new ColorAttribute();

    /**
     * The color used for a background.
     */
    private ColorAttribute m_bgColor = new ColorAttribute();

    /**
     * Foreground color. This replaces the default of black.
     */
    private Color m_fgColor = null;

    /**
     * Indicates that all the WMF records should be interpreted in black and
     * white.
     */
    private boolean m_isotropicPlaceholderUnused;
    private boolean m_forceToBlack = false;

    /**
     * A flag indicating if the viewports and windows are isotropic.
     */
    private boolean m_isotropic = true;

    /**
     * Text alignment attribute.
     */
    private int m_textAlign = 0;

    /**
     * Polygon fill mode.
     */
    private int m_polyfillMode = 0;

    /**
     * Background mode, opaque or transparent.
     */
    private int m_bgMode = 1;

    /**
     * drawing mode
     */
    private int m_rop2Mode = 13;

    /**
     * moves window origin
     * 
     * @param point
     *            new window origin
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D moveWindowOrigin(PAN_CtlPoint point) {
        // The window is translated rather than rebuilt, so its width and height are preserved. For
        // example, window (10,10)-(110,60) moved to origin (0,0) gives dx = -10, dy = -10 and a
        // window of (0,0)-(100,50).
        double dx, dy;

        dx = point.x - m_windowRect.min.x;
        dy = point.y - m_windowRect.min.y;
        m_windowRect.translate(dx, dy);
        return computeTransform();
    }

    /**
     * sets the extent of the window to a width and height with origin at
     * current origin.
     * 
     * @param point
     *            width and height of window
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D setWindowExtent(PAN_CtlPoint point) {
        // The extent is relative to the current origin, so the origin must be set first; a
        // negative extent gives max below min and flips that axis in computeTransform.
        m_windowRect.max.x = m_windowRect.min.x + (point.x);
        m_windowRect.max.y = m_windowRect.min.y + (point.y);
        return computeTransform();
    }

    /**
     * Scales the window extents.
     * 
     * @param sx
     *            scale in width
     * @param sy
     *            scale in height
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D scaleWindowExtent(double sx, double sy) {
        // Scales about the window origin. For example, width 100 with sx 0.5 gives max.x = min.x +
        // 50.
        m_windowRect.max.x = m_windowRect.min.x + (sx * m_windowRect.width());
        m_windowRect.max.y = m_windowRect.min.y + (sy * m_windowRect.height());
        return computeTransform();
    }

    /**
     * Offsets the window.
     * 
     * @param point
     *            increment that point x,y values to add to window origin
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D offsetWindow(PAN_CtlPoint point) {
        m_windowRect.translate((point.x), (point.y));
        return computeTransform();
    }

    /**
     * Sets the viewport rectangle to the parameter.
     * 
     * @param rect
     *            The rectangular region in device coordinates to which the
     *            window is mapped
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D setViewRange(PAN_CtlRange rect) {
        // Copies the coordinates rather than keeping a reference to rect, so later changes to rect
        // do not affect the viewport.
        m_viewRect.min.setPoint(rect.min);
        m_viewRect.max.setPoint(rect.max);
        return computeTransform();
    }

    /**
     * Sets the origin of the viewport rectangle.
     * 
     * @param point
     *            Point which is the new origin for the viewport
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D setViewOrigin(Point point) {
        // Only min moves, so the viewport extent changes unless setViewExtent is called again
        // afterwards.
        m_viewRect.min.x = (double) point.x;
        m_viewRect.min.y = (double) point.y;
        return computeTransform();
    }

    /**
     * Sets the viewport extent.
     * 
     * @param point
     *            Maximum width and height of viewport. (origin must be set
     *            first)
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D setViewExtent(Point point) {
        // The extent is added to the current min, so setViewOrigin must come first for the result
        // to be correct.
        m_viewRect.max.x = m_viewRect.min.x + (double) point.x;
        m_viewRect.max.y = m_viewRect.min.y + (double) point.y;
        return computeTransform();
    }

    /**
     * Scales the view extents.
     * 
     * @param scx
     *            scale in width
     * @param scy
     *            scale in height
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D scaleViewExtent(double scx, double scy) {
        m_viewRect.max.x = m_viewRect.min.x + (scx * m_viewRect.width());
        m_viewRect.max.y = m_viewRect.min.y + (scy * m_viewRect.height());
        return computeTransform();
    }

    /**
     * Sets the clip shape
     * 
     * @param clipShape
     *            the new clip shape
     */
    public void setClipShape(PAN_Shape clipShape) {
        m_clipShape = clipShape;
    }

    /**
     * Gets the current clip shape
     * 
     * @return the current clip shape
     */
    public PAN_Shape getClipShape() {
        return m_clipShape;
    }

    /**
     * Intersects the passed in rectangle with the current clip. For rect
     * shapes, the result is a rect shape. For area shapes, the area is
     * intersected in place.
     * 
     * @param rect
     *            rectangle shape to intersect with current clip
     * @return the shape that is intersected.
     */
    public PAN_Shape intersectClip(PAN_Rectangle rect) {

        // A null clip means no clip, and it stays null; the rectangle is not installed as a new
        // clip.
        if (m_clipShape == null) {
            return null;
        }

        switch (m_clipShape.getType()) {

        case 2: // rectangle
            PAN_Rectangle clipRect = (PAN_Rectangle) m_clipShape;
            // Rectangle clips are replaced by the intersection result, while area clips below are
            // changed in place; both cases return the current clip.
            PAN_Rectangle resultRect = clipRect.intersect(rect, clipRect);
            m_clipShape = resultRect;
            break;
        case 6: // area
            CArea rectArea = Graphics2DFactory.createArea(rect);
            CArea currentArea = (CArea) m_clipShape;
            currentArea.intersect(rectArea);
            break;
        default:
            // Any other shape type leaves the clip unchanged.
            Messages.debugMsg("Shape type " + m_clipShape.getType()
                    + " is unexpected!");
        }
        return m_clipShape;
    }

    /**
     * Copies the shape according to implementation specific rules.
     * 
     * @param shape
     *            shape to copy
     * @return copied shape
     */
    public PAN_Shape copyShape(PAN_Shape shape) {
        if (shape == null) {
            return null;
        }

        // Only rectangles and areas are really copied; any other type is logged and returned as
        // the same instance, so it stays shared.
        switch (shape.getType()) {

        case 2: // rectangle
            shape = new PAN_Rectangle((PAN_Rectangle) shape);
            break;
        case 6: // area
            shape = Graphics2DFactory.createArea((CArea) shape);
            break;
        default:
            Messages.debugMsg("Shape type " + shape.getType()
                    + " is unexpected!");
        }
        return shape;
    }

    /**
     * Sets if the context is isotropic, ie the viewport and windows are
     * isotropic
     * 
     * @param isotropic
     *            a flag indicating if the viewports and windows are isotropic
     */
    public void setIsotropic(boolean isotropic) {
        m_isotropic = isotropic;
    }

    /**
     * Returns if the context is isotropic, ie the viewport and windows are
     * isotropic
     * 
     * @return a flag indicating if the viewports and windows are isotropic
     */
    public boolean isIsotropic() {
        return m_isotropic;
    }

    /**
     * Sets the DC's current position
     * 
     * @param position
     *            the new 2D point
     */
    public void setPosition(PAN_CtlPoint position) {
        m_position.setPoint(position);
    }

    /**
     * Returns the DC's current position
     * 
     * @return the DC's current position
     */
    public PAN_CtlPoint getPosition() {
        return m_position;
    }

    /**
     * Sets the pen
     * 
     * @param mpen
     *            the new Pen
     */
    public void setPen(Pen2 mpen) {
        m_pen = mpen;
    }

    /**
     * Returns the pen, if any
     * 
     * @return the pen, if any
     */
    public Pen2 getPen() {
        return m_pen;
    }

    /**
     * Sets the WmfContext's brush, if any
     * 
     * @param brush
     *            the Brush
     */
    public void setBrush(Brush brush) {
        m_brush = brush;
    }

    /**
     * Returns the brush, if any
     * 
     * @return the brush, if any
     */
    public Brush getBrush() {
        return m_brush;
    }

    /**
     * Sets the font
     * 
     * @param font
     *            the font
     */
    public void setFont(Font2 font) {
        m_font = font;
    }

    /**
     * Returns the font
     * 
     * @return the font, if any
     */
    public Font2 getFont() {
        return m_font;
    }

    /**
     * Gets the palette to use for converting indexed colors to RGB colors
     * 
     * @return the palette, if any
     */
    public Palette getPalette() {
        return (m_palette);
    }

    /**
     * Returns true if there are palette entries
     * 
     * @return true if there are palette entries
     */

    public boolean hasPaletteEntries() {
        Palette pal = getPalette();
        // False both when there is no palette and when the palette is empty.
        return (pal != null && pal.getEntryCount() > 0);
    }

    /**
     * Returns the color used for text.
     * 
     * @return the text color.
     */
    public ColorAttribute getTextColor() {
        return (m_textColor);
    }

    /**
     * Sets the color used for text.
     * 
     * @param color
     *            the color used for text.
     */
    public void setTextColor(ColorAttribute color) {
        m_textColor.setColor(color);
    }

    /**
     * Sets the background mode
     * 
     * @param mode
     *            the new background mode
     * 
     * @see #getBgMode
     */
    public void setBgMode(int mode) {
        m_bgMode = mode;
    }

    /**
     * Gets the background mode
     * 
     * @return the background mode
     */
    public int getBgMode() {
        return m_bgMode;
    }

    /**
     * Sets the drawing mode
     * 
     * @param mode
     *            the new drawing mode
     * 
     * @see #getRop2Mode
     */
    public void setRop2Mode(int mode) {
        m_rop2Mode = mode;
    }

    /**
     * Gets the drawing mode
     * 
     * @return the drawing mode
     */
    public int getRop2Mode() {
        return m_rop2Mode;
    }

    /**
     * Sets the color used for the background.
     * 
     * @param bgColor
     *            the color used for the background.
     */
    public void setBgColor(ColorAttribute bgColor) {
        m_bgColor.setColor(bgColor);
    }

    /**
     * Returns the color used for a background.
     * 
     * @return the background color.
     */
    public ColorAttribute getBgColor() {
        return (m_bgColor);
    }

    /**
     * Sets the foreground color
     * 
     * @param fgColor
     *            the foreground color
     */
    public void setFgColor(Color fgColor) {
        m_fgColor = fgColor;
    }

    /**
     * Gets the foreground color
     * 
     * @return the foreground color
     */
    public Color getFgColor() {
        return (m_fgColor);
    }

    /**
     * Gets if all colors should be converted to black and white
     * 
     * @return if all colors should be converted to black and white
     */
    public boolean isForceToBlack() {
        return (m_forceToBlack);
    }

    /**
     * Sets if all colors should be converted to black and white
     * 
     * @param forceToBlack
     *            if all colors should be converted to black and white
     */
    public void setForceToBlack(boolean forceToBlack) {
        m_forceToBlack = forceToBlack;
    }

    /**
     * Sets the polygon fill mode
     * 
     * @param polyfillMode
     *            the polygon fill mode
     * @see #getPolyfillMode
     */
    public void setPolyfillMode(int polyfillMode) {
        m_polyfillMode = polyfillMode;
    }

    /**
     * Gets the polygon fill mode
     * 
     * @return the polygon fill mode
     */
    public int getPolyfillMode() {
        return m_polyfillMode;
    }

    /**
     * Installs a selected object by its attribute type. Region attributes are accepted but have no
     * effect, and any unknown type leaves every attribute as it was.
     */
    public final void setAttribute(Attribute attribute) {
        switch (attribute.getType()) {

        case 4: // pen
            m_pen = (Pen2) attribute;
            break;

        case 0: // brush
            m_brush = (Brush) attribute;
            break;

        case 2: // font
            m_font = (Font2) attribute;
            break;

        case 3: // palette
            m_palette = (Palette) attribute;
            break;

        case 5: // region, ignored
            break;

        default:
            Messages.debugMsg("Unknown attribute: " + attribute);
        }
    }

    /**
     * Flips the viewRect vertically, effectively swapping max.y with min.y. Has
     * the effect of flipping the y axis, making up = down
     * 
     * @return the Transform2D that maps the Window rectangle to the viewport
     */
    public Transform2D flipViewVertically() {
        // flip y-axis, creating a 'left-handed' coord system
        double temp = m_viewRect.min.y;
        // Swapping min.y and max.y makes the view height change sign, so the computed y scale is
        // negated.
        m_viewRect.min.y = m_viewRect.max.y;
        m_viewRect.max.y = temp;
        return computeTransform();
    }

    /**
     * Rebuilds the window-to-viewport mapping as x' = sx*x + dx, y' = sy*y + dy. For example,
     * window (0,0)-(100,50) and view (0,1)-(1,0) give sx = 0.01, sy = -0.02, dx = 0, dy = 1.
     */
    public final Transform2D computeTransform() {

        // a zero window extent leaves the scale at 1
        double sx = 1.0d;

        // Guards against division by zero when the window width is zero.
        if (m_windowRect.width() != 0) {
            sx = m_viewRect.width() / m_windowRect.width();
        }

        double sy = 1.0d;

        if (m_windowRect.height() != 0) {
            sy = m_viewRect.height() / m_windowRect.height();
        }

        // isotropic: use the smaller scale magnitude on both axes, keeping
        // each axis' sign
        if (isIsotropic()) {
            // With sx = 0.01 and sy = -0.02, |sx| is smaller, so sy becomes -0.01. Dividing by
            // |sy| is only safe because it is larger and therefore non-zero.
            if (Math.abs(sx) > Math.abs(sy)) {
                sx = (Math.abs(sy) * sx) / Math.abs(sx);
            } else {
                sy = (Math.abs(sx) * sy) / Math.abs(sy);
            }
        }

        // The offset places window.min exactly on view.min after scaling.
        double dx = m_viewRect.min.x - (sx * m_windowRect.min.x);
        double dy = m_viewRect.min.y - (sy * m_windowRect.min.y);

        m_transform.setMatrix(sx, 0, 0, sy);

        m_transform.setOffset(dx, dy);

        return m_transform;
    }

    /**
     * Sets the text alignment attribute.
     * 
     * @param align
     *            the text align
     */
    public void setTextAlign(int align) {
        m_textAlign = align;
    }

    /**
     * Returns text alignment attribute.
     * 
     * @return the text align
     */
    public int getTextAlign() {
        return m_textAlign;
    }

    /**
     * Returns the x scale for this context
     * 
     * @return the x scale for this context
     */
    public double getScaleX() {
        // Returns the value from the last computeTransform call; copyFrom copies the transform
        // without recomputing it.
        return m_transform.getM11();
    }

    /**
     * Returns the y scale for this context
     * 
     * @return the y scale for this context
     */
    public double getScaleY() {
        return m_transform.getM22();
    }

    /**
     * For debugging
     */
    @Override
    public String toString() {
        String string = "WMFContext transform: " + m_transform
                + ", m_viewRect: " + m_viewRect + ", windowRect: "
                + m_windowRect + ", position: " + m_position + ", clipShape: "
                + m_clipShape + ", pen: " + m_pen + ", brush: " + m_brush
                + ", font: " + m_font + ", palette: " + m_palette
                + ", textColor: " + m_textColor + ", bgColor: " + m_bgColor
                + ", fgColor: " + m_fgColor + ", forceToBlack: "
                + m_forceToBlack + ", isotropic: " + m_isotropic
                + ", textAlign: " + m_textAlign + ", polyfillMode: "
                + m_polyfillMode + ", bgMode: " + m_bgMode;
        return string;
    }

}
