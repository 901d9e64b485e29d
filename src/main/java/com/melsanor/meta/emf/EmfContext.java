package com.melsanor.meta.emf;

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

/**
 * Contains the current state of EMF drawing that shared by records.
 *
 */
public final class EmfContext {
    /**
     * Default miter limit used both at construction and whenever a context starts fresh.
     */
    private static final float DEFAULT_MITER_LIMIT = 10.0f;

    /**
     * Transformation to apply to current graphics context.
     */
    private Transform2D transform = new Transform2D();

    /**
     * Current world transformation.
     */
    private Transform2D worldTransform = new Transform2D();

    /**
     * Current page transformation.
     */
    private Transform2D pageTransform = new Transform2D();

    /**
     * The viewport rectangle.
     */
    private PAN_CtlRange viewRect = new PAN_CtlRange(0, 0, 1, 1);

    /**
     * The viewport window rectangle.
     */
    private PAN_CtlRange windowRect = new PAN_CtlRange(0, 0, 1, 1);

    /**
     * The current coordinates.
     */
    private PAN_CtlPoint position = new PAN_CtlPoint();

    /**
     * Clip shape.
     */
    private PAN_Shape clipShape = null;

    /**
     * The current pen object.
     */
    private Pen2 pen = new Pen2();

    /**
     * The current brush object.
     */
    private Brush brush = new Brush();

    /**
     * The current font.
     */
    private Font2 font = new Font2();

    /**
     * The current palette.
     */
    private Palette palette = new Palette();

    /** The text color */
    private ColorAttribute textColor = new ColorAttribute();

    /** The miter limit */
    private float miterLimit = DEFAULT_MITER_LIMIT;

    /** The background color */
    private ColorAttribute bgColor = new ColorAttribute();

    /** The foreground color */
    private Color fgColor = null;

    /** Force to black attribute. */
    private boolean forceToBlack = false;

    /** Indicates if coordinate space is isotropic */
    private boolean isotropic = true;

    /* TextAlignment settings. */
    private int textAlign = 0;

    private int mapMode = 1;

    /** Polygon fill mode */
    private int polyfillMode = 0;

    private int bgMode = 1;

    private int textAlignFlags = 13;

    private boolean arcDirectionCW = false;

    private int stretchBltMode = 1;

    /**
     * Package-private so that only code in this package creates contexts.
     */
    EmfContext() {

    }

    /**
     * Copies the content of another context into this one.
     * @param other other context to copy from
     */
    public void copyFrom(EmfContext other) {
        // Transforms, rectangles and the position are copied into this context's own objects, so
        // later edits to either context stay separate; the text and background colors are copied
        // likewise; pen, brush, font, palette and the clip shape are shared by reference with the
        // other context.
        transform.setTransform(other.transform);
        worldTransform.setTransform(other.worldTransform);
        pageTransform.setTransform(other.pageTransform);
        viewRect.setRange(other.viewRect);
        windowRect.setRange(other.windowRect);
        position.setPoint(other.getPosition());
        // The clip shape is shared with the other context, and intersectClipShape changes an area
        // clip in place, so the other context sees that change; use cloneShape where the two must
        // stay separate.
        clipShape = other.getClipShape();
        pen = other.getPen();
        brush = other.getBrush();
        font = other.getFont();
        palette = other.palette;
        // The text and background colors are copied into this context's own objects, since
        // setTextColor and setBgColor copy into the current object.
        textColor.copyFrom(other.getTextColor());
        miterLimit = other.miterLimit;
        bgColor.copyFrom(other.getBgColor());
        fgColor = other.getFgColor();
        forceToBlack = other.isForceToBlack();

        isotropic = other.isIsotropic();
        textAlign = other.getTextAlign();
        mapMode = other.getMapMode();
        polyfillMode = other.getPolyfillMode();
        bgMode = other.bgMode;
        textAlignFlags = other.textAlignFlags;
        arcDirectionCW = other.arcDirectionCW;
        stretchBltMode = other.stretchBltMode;
    }

    /**
     * Sets the window origin. It specifies the window rectangle's origin
     * coordinates. By default it is (0,0).
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    public void setWindowOrigin(double x, double y) {
        // Only the origin moves; the current width and height are kept. For example, window
        // (0,0)-(1,1) set to origin (5,5) becomes (5,5)-(6,6).
        double dx = x - windowRect.min.x;
        double dy = y - windowRect.min.y;
        windowRect.translate(dx, dy);
    }

    /**
     * Sets the window extent. It specifies the window rectangle's width and
     * height. By default it is (1,1).
     *
     * @param x width
     * @param y height
     */
    public void setWindowExtent(double x, double y) {
        // The extent is measured from the current origin, so set the origin before the extent if
        // both change.
        windowRect.max.x = windowRect.min.x + x;
        windowRect.max.y = windowRect.min.y + y;
    }

    /**
     * Sets the window extent. It specifies the window rectangle's width and
     * height to be relative to the current value. By default it is (1,1).
     *
     * @param x width
     * @param y height
     */
    public void setWindowExtentRelative(double x, double y) {
        // Scales the current extent by the given factors, so (2,2) on a 100 by 50 window gives 200
        // by 100.
        windowRect.max.x = windowRect.min.x + x * windowRect.width();
        windowRect.max.y = windowRect.min.y + y * windowRect.height();
    }

    /**
     * Translates window origin.
     *
     * @param x delta-x component of translation
     * @param y delta-y component of translation
     */
    public void translateWindow(double x, double y) {
        windowRect.translate(x, y);
    }

    /**
     * Sets the viewport origin. It specifies the viewport rectangle's origin
     * coordinates. By default it is (0,0).
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    public void setViewOrigin(double x, double y) {
        // Only the origin moves; the viewport keeps its current width and height.
        double dx = x - viewRect.min.x;
        double dy = y - viewRect.min.y;
        viewRect.translate(dx, dy);
    }

    /**
     * Sets the viewport extent. It specifies the viewport rectangle's width and
     * height. By default it is (1,1).
     *
     * @param x width
     * @param y height
     */
    public void setViewExtent(double x, double y) {
        // The extent is measured from the current viewport origin.
        viewRect.max.x = viewRect.min.x + x;
        viewRect.max.y = viewRect.min.y + y;
    }

    /**
     * Sets the viewport extent. It specifies the viewport rectangle's width and
     * height to be relative to the current extent. By default it is (1,1).
     *
     * @param x width
     * @param y height
     */
    public void setViewExtentRelative(double x, double y) {
        // Scales the current viewport extent, so (0.5,0.5) on a 200 by 100 viewport gives 100 by
        // 50.
        viewRect.max.x = viewRect.min.x + (x * viewRect.width());
        viewRect.max.y = viewRect.min.y + (y * viewRect.height());
    }

    /**
     * Sets the new clip shape.
     *
     * @param shape new clip shape
     */
    public void setClipShape(PAN_Shape shape) {
        clipShape = shape;
    }

    /**
     * Returns current clip shape.
     *
     * @return current clip shape
     */
    public PAN_Shape getClipShape() {
        return clipShape;
    }

    /**
     * Intersects clip shape with specified another shape.
     *
     * @param rectangle the Rectangle to intersect clip shape with.
     * @return The intersected clip shape.
     */
    public PAN_Shape intersectClipShape(PAN_Rectangle rectangle) {
        // With no clip shape there is nothing to intersect, and the context stays unclipped.
        if (clipShape == null) {
            return null;
        }
        switch (clipShape.getType()) {
            case 2: // rectangle
                PAN_Rectangle rect = (PAN_Rectangle) clipShape;
                // The rectangle clip is intersected into itself, so the stored rectangle changes
                // in place.
                clipShape = rect.intersect(rectangle, rect);
                break;
            case 6: // area
                // The area clip is changed in place, which every holder of the same shape object
                // also sees.
                CArea area = Graphics2DFactory.createArea(rectangle);
                ((CArea) clipShape).intersect(area);
                break;
            // Any other shape type is left unchanged and is returned as it is.
            default:
                Messages.debugMsg("Shape type " + clipShape.getType()
                                  + " is unexpected!");
        }
        return clipShape;
    }

    /**
     * Creates a clone of the given shape.
     *
     * @param shape A shape to clone.
     * @return The clone of the given shape.
     */
    public PAN_Shape cloneShape(PAN_Shape shape) {
        if (shape == null) {
            return null;
        }
        switch (shape.getType()) {
            case 2: // rectangle
                // Only rectangles and areas get a copy; other types come back as the same object.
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
     * Sets the isotropic attribute.
     *
     * @param isotropic modified isotropic value
     */
    public void setIsotropic(boolean isotropic) {
        this.isotropic = isotropic;
    }

    /**
     * Returns the current isotropic attribute.
     *
     * @return current isotropic attribute
     */
    public boolean isIsotropic() {
        return isotropic;
    }

    public void setPosition(double x, double y) {
        position.setPoint(x, y);
    }

    public PAN_CtlPoint getPosition() {
        return position;
    }

    public void setPen(Pen2 pen) {
        this.pen = pen;
    }

    public Pen2 getPen() {
        return pen;
    }

    public void setBrush(Brush brush) {
        this.brush = brush;
    }

    public Brush getBrush() {
        return brush;
    }

    public void setFont(Font2 font) {
        this.font = font;
    }

    public Font2 getFont() {
        return font;
    }

    public Palette getPalette() {
        return palette;
    }

    /**
     * Being present is not enough: a palette counts only if it has at least one entry.
     */
    public boolean hasPalette() {
        Palette palette1 = getPalette();
        return palette1 != null && palette1.getEntryCount() > 0;
    }

    public ColorAttribute getTextColor() {
        return textColor;
    }

    public void setTextColor(ColorAttribute tColor) {
        // Copies into the existing text color object, so the caller's object is not kept.
        textColor.copyFrom(tColor);
    }

    public void setMiterLimit(float miterLimit) {
        this.miterLimit = miterLimit;
    }

    public float getMiterLimit() {
        return miterLimit;
    }

    public void setBgMode(int bgMode) {
        this.bgMode = bgMode;
    }


    public int getBgMode() {
        return bgMode;
    }

    public void setTextAlignFlags(int textAlignFlags) {
        this.textAlignFlags = textAlignFlags;
    }

    public int getTextAlignFlags() {
        return textAlignFlags;
    }

    public void setArcDirectionCW(boolean arcDirectionCW) {
        this.arcDirectionCW = arcDirectionCW;
    }

    public boolean isArcDirectionCW() {
        return arcDirectionCW;
    }

    public void setStretchBltMode(int stretchBltMode) {
        this.stretchBltMode = stretchBltMode;
    }

    public int getStretchBltMode() {
        return stretchBltMode;
    }

    public void setBgColor(ColorAttribute bgColor) {
        // Copies into the existing background color object, so the caller's object is not kept.
        this.bgColor.copyFrom(bgColor);
    }

    public ColorAttribute getBgColor() {
        return bgColor;
    }

    public void setFgColor(Color color) {
        this.fgColor = color;
    }

    public Color getFgColor() {
        return fgColor;
    }

    public boolean isForceToBlack() {
        return forceToBlack;
    }

    public void setForceToBlack(boolean forceToBlack) {
        this.forceToBlack = forceToBlack;
    }

    public void setPolyfillMode(int polyfillMode) {
        this.polyfillMode = polyfillMode;
    }

    public int getPolyfillMode() {
        return polyfillMode;
    }

    /**
     * The attribute is stored by reference; type 5 and unknown types leave the context unchanged.
     */
    public final void setAttribute(Attribute a) {
        switch (a.getType()) {
            case 0: // brush
                brush = (Brush) a;
                break;
            case 2: // font
                font = (Font2) a;
                break;
            case 3: // palette
                palette = (Palette) a;
                break;
            case 4: // pen
                pen = (Pen2) a;
                break;
            case 5:
                // ignored
                break;
            default:
                Messages.debugMsg("Unknown attribute: " + a);
                break;
        }

    }

    /**
     * Flips viewport Y axis.
     */
    public void flipViewY() {
        // Swapping min and max makes the viewport height negative, which makes scaleY in
        // computeTransform negative and turns the Y axis around.
        double yTemp = viewRect.min.y;
        viewRect.min.y = viewRect.max.y;
        viewRect.max.y = yTemp;
    }

    /**
     * Computes transform based on the viewport and window settings.
     * Unless the mapping mode is 8, both scales are made equal in magnitude.
     *
     * @return computed transform
     */

    public final Transform2D computeTransform() {
        // A zero window width or height would divide by zero, so that axis keeps a scale of 1.
        double scaleX = 1;
        if (windowRect.width() != 0.0) {
            scaleX = viewRect.width() / windowRect.width();
        }
        double scaleY = 1;
        if (windowRect.height() != 0.0) {
            scaleY = viewRect.height() / windowRect.height();
        }
        // Outside mapping mode 8 the larger scale is reduced to the smaller magnitude and keeps
        // its sign. For example, 4 and -2 become 2 and -2.
        if (getMapMode() != 8) {
            if (Math.abs(scaleX) > Math.abs(scaleY)) {
                scaleX = Math.abs(scaleY) * scaleX / Math.abs(scaleX);
            } else {
                scaleY = Math.abs(scaleX) * scaleY / Math.abs(scaleY);
            }
        }
        // The offset maps the window origin onto the viewport origin.
        double offsetX = viewRect.min.x - (scaleX * windowRect.min.x);
        double offsetY = viewRect.min.y - (scaleY * windowRect.min.y);

        // The shared transform object is reused and returned, so callers that keep it see the next
        // computation.
        transform.setMatrix(scaleX, 0, 0, scaleY);
        transform.setOffset(offsetX, offsetY);
        return transform;
    }

    /**
     * Returns the world transform.
     *
     * @return transformation
     */
    public Transform2D getWorldTransform() {
        return worldTransform;
    }

    /**
     * Sets the world transform.
     *
     * @param newTransform new transformation
     */
    public void setWorldTransform(Transform2D newTransform) {
        // Copies the values, so the caller's transform is not kept.
        worldTransform.setTransform(newTransform);
    }

    /**
     * Returns the page transform.
     *
     * @return transformation
     */
    public Transform2D getPageTransform() {
        return pageTransform;
    }

    /**
     * Sets the page transform.
     *
     * @param newTransform new transformation
     */
    public void setPageTransform(Transform2D newTransform) {
        // Copies the values, so the caller's transform is not kept.
        pageTransform.setTransform(newTransform);
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    public int getTextAlign() {
        return textAlign;
    }

    /**
     * * Sets a new mapping mode value.
     *
     * @param mode new mode to set
     */
    public final void setMapMode(int mode) {
        mapMode = mode;
    }

    /**
     * Returns the current mapping mode value.
     *
     * @return current mapping mode
     */
    public final int getMapMode() {
        return mapMode;
    }

    /**
     * Returns the string representation of the EmfContext object.
     */
    @Override
    public String toString() {
        return "EmfContext"
               + " transform: " + transform
               + ", m_viewRect: " + viewRect
               + ", windowRect: " + windowRect
               + ", position: " + position
               + ", clipShape: " + clipShape
               + ", pen: " + pen
               + ", brush: " + brush
               + ", font: " + font
               + ", palette: " + palette
               + ", textColor: " + textColor
               + ", miterLimit: " + miterLimit
               + ", bgColor: " + bgColor
               + ", fgColor: " + fgColor
               + ", forceToBlack: " + forceToBlack
               + ", isotropic: " + isotropic
               + ", textAlign: " + textAlign
               + ", mapMode: " + mapMode
               + ", polyfillMode: " + polyfillMode
               + ", bgMode: " + bgMode
               + ", isArcDirectionCW: " + arcDirectionCW
               + ", stretchBltMode: " + stretchBltMode;
    }
}
