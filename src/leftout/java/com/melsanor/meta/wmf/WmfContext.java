package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BaseAttribute;
import com.melsanor.meta.attributes.BrushAttribute;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.meta.attributes.FontAttribute;
import com.melsanor.meta.attributes.PaletteAttribute;
import com.melsanor.meta.attributes.PenAttribute;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Point;

/**
 * Graphic context used to render Metafile records.
 */
public final class WmfContext {

	/**
	 * Every window or viewport change rebuilds this same instance in place, so callers holding the
	 * returned transform see later updates too.
	 */
	private Transform2D     transform      = new Transform2D(); // current transform
	/**
	 * Viewport starts with min.y 1 and max.y 0, so its height is negative and the default mapping
	 * flips Y.
	 */
	private PAN_CtlRange    viewRect       = new PAN_CtlRange(0.0, 1.0, 1.0, 0.0);
	private PAN_CtlRange    windowRect     = new PAN_CtlRange(0.0, 0.0, 1.0, 1.0);
	private PAN_CtlPoint     position       = new PAN_CtlPoint();
	private PAN_Shape        clipShape      = null;
	private PenAttribute     pen            = new PenAttribute();
	private BrushAttribute   brush          = new BrushAttribute();
	private FontAttribute    font           = new FontAttribute();
	private PaletteAttribute palette        = new PaletteAttribute();
	private ColorAttribute   textColor      = new ColorAttribute();
	private ColorAttribute   bgColor        = new ColorAttribute();
	private Color            fgColor        = null;
	private boolean          forceToBlack   = false;
	private boolean          isotropic      = true;
	private int              textAlign      = 0;
	private int              polyfillMode   = 0;
	/**
	 * Background mode and stretch mode keep these starting values until a record sets them.
	 */
	private int              bgMode         = 1;
	private int              stretchMode    = 13;

	/**
	 * Constructor.
	 */
	WmfContext() {
		// empty
	}

	/**
	 * Copies the specified WMF context into the current one.
	 *
	 * @param ctx the WMF context to copy
	 */
	public void copyFrom(WmfContext ctx) {

		// Transform, ranges, position and colors are copied by value, while pen, brush, font and
		// palette are shared by reference, so changes to those objects show in both contexts.
		transform.setTransform(ctx.transform);

		viewRect.setRange(ctx.viewRect);
		windowRect.setRange(ctx.windowRect);
		position.setPoint(ctx.getPosition());
		// The clip shape is duplicated so that intersectClip on this context does not change the
		// shape held by the source context.
		clipShape      = copyShape(ctx.getClipShape());
		pen            = ctx.getPen();
		brush          = ctx.getBrush();
		font           = ctx.getFont();
		palette        = ctx.palette;
		textColor.copyFrom(ctx.getTextColor());
		bgColor.copyFrom(ctx.getBgColor());
		fgColor        = ctx.getFgColor();
		forceToBlack   = ctx.isForceToBlack();
		isotropic      = ctx.isIsotropic();
		textAlign      = ctx.getTextAlign();
		polyfillMode   = ctx.getPolyfillMode();
		bgMode         = ctx.bgMode;
		stretchMode    = ctx.stretchMode;
	}

    /**
     * Moves the window origin to a specified logical location.
     * This also causes a translation of the window-to-viewport transform.
     *
     * @param p the logical location of the new window origin
     *
     * @return the transform
     */
    public Transform2D moveWindowOrigin(PAN_CtlPoint p) {

        // get the offset values
        double dx = p.x - windowRect.min.x;
        // The window keeps its size; only its origin moves, so max shifts by the same offset.
        double dy = p.y - windowRect.min.y;

        // update window origin
        windowRect.translate(dx, dy);

        // recompute transform
        return buildTransform();
    }

    /**
     * Sets the width and the height values of the current logical
     * window, in logical units.
     *
     * @param p the width and height values of the new window extents
     *
     * @return the new transform
     */
    public Transform2D setWindowExtent(PAN_CtlPoint p) {
        // The extent is measured from the current origin, so moving the origin after this keeps
        // the size. A negative extent flips the axis.
        windowRect.max.x = windowRect.min.x +   p.x;
        windowRect.max.y = windowRect.min.y +   p.y;

        // recompute transform
        return buildTransform();
    }

    /**
     * Scales the width and the height values of the current logical
     * window, in logical units.
     *
     * @param sx the scale to apply to current window width
     * @param sy the scale to apply to current window height
     *
     * @return the new transform
     */
    public Transform2D scaleWindowExtent(double sx, double sy) {
        // Scales the current size in place, for example width 100 with sx 0.5 becomes width 50
        // from the same origin.
        windowRect.max.x = windowRect.min.x + sx * windowRect.width();
        windowRect.max.y = windowRect.min.y + sy * windowRect.height();

        // recompute transform
        return buildTransform();
    }

    /**
     * Offsets the window by the specified amounts.
     * This also causes a translation of the window-to-viewport transform.
     *
     * @param p the offset to apply to the window
     *
     * @return the transform
     */
    public Transform2D offsetWindow(PAN_CtlPoint p) {

        // update window origin
        windowRect.translate(p.x, p.y);

        // recompute transform
        return buildTransform();
    }

    /**
     * Sets the view range.
     *
     * @param r the new viewport range
     *
     * @return the new transform
     */
    public Transform2D setViewRange(PAN_CtlRange r) {
        // The points are copied rather than the range kept, so later changes to r do not affect
        // this context.
        viewRect.min.setPoint(r.min);
        viewRect.max.setPoint(r.max);
        return buildTransform();
    }

    /**
     * Sets the origin of the current viewport.
     *
     * @param p the location of the new viewport origin
     *
     * @return the new transform
     */
    public Transform2D setViewOrigin(Point p) {
        // Only min changes, so the viewport extent changes with the origin unless setViewExtent is
        // called again.
        viewRect.min.x = p.x;
        viewRect.min.y = p.y;

        // recompute transform
        return buildTransform();
    }

    /**
     * Sets the width and the height values of the current logical
     * viewport extents.
     *
     * @param p the width and height values of the new viewport extents
     *
     * @return the new transform
     */
    public Transform2D setViewExtent(Point p) {
        viewRect.max.x = viewRect.min.x +   p.x;
        viewRect.max.y = viewRect.min.y +   p.y;

        // recompute transform
        return buildTransform();
    }

    /**
     * Scales the current viewport extent.
     * The logical viewport extents of the current logical viewport are
     * scaled by scale factors sx and sy.
     *
     * @param sx the scale to apply to current viewport width
     * @param sy the scale to apply to current viewport height
     *
     * @return the new transform
     */
    public Transform2D scaleViewExtent(double sx, double sy) {
        // Same rule as scaleWindowExtent, applied to the viewport.
        viewRect.max.x = viewRect.min.x + sx * viewRect.width();
        viewRect.max.y = viewRect.min.y + sy * viewRect.height();

        // recompute transform
        return buildTransform();
    }

	/**
	 * Sets a new clipping shape in the current WMF context.
	 *
	 * @param clipShape the new clipping shape
	 */
	public void setClipShape(PAN_Shape clipShape) {
		// The shape is stored by reference; intersectClip can later change it in place.
		this.clipShape = clipShape;
	}

	/**
	 * Gets the current clipping shape.
	 *
	 * @return the clipping shape
	 */
	public PAN_Shape getClipShape() {
		return clipShape;
	}

	/**
	 * Intersects the clipping shape with a rectangle passed in parameter.
	 *
	 * @param rect the rectangle used to intersect the clipping shape
	 *
	 * @return the intersected shape
	 */
	public PAN_Shape intersectClip(PAN_Rectangle rect) {

		// No clip shape means no clipping, and the rectangle is not stored as a new clip.
		if (clipShape == null) {
			return null;
		}

		switch(clipShape.getType()) {
			case 2: // rectangle
				PAN_Rectangle rectShape = (PAN_Rectangle) clipShape;
				// For a rectangle a new intersected shape replaces the field; an area is
				// intersected in place instead.
				clipShape = rectShape.intersect(rect, rectShape);
				break;
			case 6: // area
				CArea area = Graphics2DFactory.createArea(rect);
				((CArea) clipShape).intersect(area);
				break;
			// Other shape types are left unchanged and returned as they are.
			default:
				Messages.debugMsg("Shape type " + clipShape.getType() + " is unexpected!");
				break;
		}
		return clipShape;
	}

	/**
	 * Duplicates the clip shape passed in parameter.
	 *
	 * @param shape the shape to copy
	 *
	 * @return the copied shape
	 */
	public PAN_Shape copyShape(PAN_Shape shape) {

		if (shape == null) {
			return  null;
		}

		// Only rectangles and areas are duplicated; any other type is returned as the same
		// instance.
		switch (shape.getType()) {
			case 2: // rectangle
				shape = new PAN_Rectangle((PAN_Rectangle) shape);
				break;
			case 6: // area
				shape = Graphics2DFactory.createArea((CArea) shape);
				break;
			default:
				Messages.debugMsg("Shape type " + shape.getType() + " is unexpected!");
				break;
		}
		return shape;
	}

	/**
	 * Sets the isotropic flag.
	 *
	 * @param isotropic the isotropic flag
	 */
	public void setIsotropic(boolean isotropic) {
		this.isotropic = isotropic;
	}

	/**
	 * Gets the isotropic flag.
	 * A device is called anisotropic if its axes do not have the same scale.
	 * If an anisotropic device is being used, the <CODE>setIsotropic()</CODE>
	 * function can be used to specify an isotropic mapping between the
	 * viewport and window selected for this device.
	 *
	 * @return true if it is isotropic
	 */
	public boolean isIsotropic() {
		return isotropic;
	}

    /**
     * Sets the current position.
     *
     * @param p the new logical point location in the current context
     */
    public void setPosition(PAN_CtlPoint p) {
        position.setPoint(p);
    }

    /**
     * Gets the current position.
     *
     * @return the logical point location in the current context
     */
    public PAN_CtlPoint getPosition() {
        return position;
    }

    /**
     * Sets the Pen of the current context.
     *
     * @param pen the new Pen.
     */
    public void setPen(PenAttribute pen) {
        this.pen = pen;
    }

    /**
     * Gets the Pen definition currently used in this context.
     *
     * @return the Pen attribute
     */
    public PenAttribute getPen() {
        return pen;
    }

	/**
	 * Sets the Brush of the current context.
	 *
	 * @param brush the new Brush.
	 */
	public void setBrush(BrushAttribute brush) {
		this.brush = brush;
	}

	/**
	 * Gets the Brush definition currently used in this context.
	 *
	 * @return the Brush attribute
	 */
	public BrushAttribute getBrush() {
		return brush;
	}

    /**
     * Sets the Font of the current context.
     *
     * @param font the new Font.
     */
    public void setFont(FontAttribute font) {
        this.font = font;
    }

    /**
     * Gets the Font definition currently used in this context.
     *
     * @return the font attribute
     */
    public FontAttribute getFont() {
        return font;
    }

    /**
     * Gets a reference to the palette associated with this context.
     *
     * @return the palette attribute
     */
    public PaletteAttribute getPalette() {
        return palette;
    }

    /**
     * Tells if the current palette contains entries.
     *
     * @return true if the palette contains entries
     */
    public boolean hasPaletteEntries() {
        PaletteAttribute pal = getPalette();
        // A null palette counts as having no entries.
        return pal != null && pal.getEntryCount() > 0;
    }

	/**
	 * Gets the current text color.
	 *
	 * @return the color used for writing text
	 */
	public ColorAttribute getTextColor() {
		return textColor;
	}

	/**
	 * Sets the text color to use when drawing text.
	 *
	 * @param  textColor the text color
	 */
	public void setTextColor(ColorAttribute textColor) {
		// Copies the color into the held instance, so the caller's object stays separate from this
		// context.
		this.textColor.copyFrom(textColor);
	}

	/**
	 * Gets the current BG mode.
	 *
	 * @return the background mode
	 */
	public int getBgMode() {
		return bgMode;
	}

	/**
	 * Sets the current BG mode.
	 *
	 * @param bgMode the new background mode
	 */
	public void setBgMode(int bgMode) {
		this.bgMode = bgMode;
	}

	/**
	 * Gets the current stretch mode.
	 *
	 * @return the stretching mode
	 */
	public int getStretchMode() {
		return stretchMode;
	}

	/**
	 * Sets the current stretch mode.
	 * Defines how color data is added to or removed from bitmaps that are stretched
	 * or shrunk.
	 *
	 * @param stretchMode the new stretching mode
	 */
	public void setStretchMode(int stretchMode) {
		this.stretchMode = stretchMode;
	}

	/**
	 * Sets the current background color to the color value specified.
	 *
	 * @param bgColor the new background color.
	 */
	public void setBgColor(ColorAttribute bgColor) {
		this.bgColor.copyFrom(bgColor);
	}

	/**
	 * Gets the current background color.
	 *
	 * @return the background color
	 */
	public ColorAttribute getBgColor() {
		return bgColor;
	}

	/**
	 * Sets the default foreground color to the color value specified.
	 *
	 * @param color the new foreground color
	 */
	public void setFgColor(Color color) {
		this.fgColor = color;
	}

	/**
	 * Gets the default foreground color.
	 *
	 * @return the foreground color
	 */
	public Color getFgColor() {
		return fgColor;
	}

	/**
     * Tells if drawing is forced to the foreground color.
     *
	 * @return the forceToBlack flag
	 */
	public boolean isForceToBlack() {
		return forceToBlack;
	}

    /**
     * Sets whether drawing is forced to the foreground color.
     *
     * @param forceToBlack the new forceToBlack flag
     */
    public void setForceToBlack(boolean forceToBlack) {
        this.forceToBlack = forceToBlack;
    }

	/**
	 * Sets the polygon-filling mode for PolyPolygon and Polygon drawing functions.
	 *
	 * @param polyfillMode the polygon-filling mode, either <CODE>ALTERNATE</CODE>
	 * or <CODE>WINDING</CODE>
	 */
	public void setPolyfillMode(int polyfillMode) {
		this.polyfillMode = polyfillMode;
	}

	/**
	 * Gets the polygon-filling mode used for PolyPolygon and Polygon drawing functions.
	 *
	 * @return the polygon filling mode
	 */
	public int getPolyfillMode() {
		return polyfillMode;
	}

	/**
	 * Sets an attribute in the current context.
	 *
	 * @param attr the attribute to set
	 */
	public final void applyAttribute(BaseAttribute attr) {

		// Types 0, 2, 3 and 4 replace the held attribute by reference; type 5 is accepted and has
		// no effect here.
		switch (attr.getType()) {
			case 0: // brush
				brush = (BrushAttribute) attr;
				break;
			case 2: // font
				font = (FontAttribute) attr;
				break;
			case 3: // palette
				palette = (PaletteAttribute) attr;
				break;
			case 4: // pen
				pen = (PenAttribute) attr;
				break;
			case 5: // ignored
				break;

			default:
				Messages.debugMsg("Unknown attribute: " + attr);
				break;
		}
	}

	/**
	 * Inverts the y-axis range.
	 *
	 * @return the new transform
	 */
	public Transform2D flipViewY() {
		// Swapping min.y and max.y negates the viewport height, which negates scaleY at the next
		// rebuild.
		double yTmp = viewRect.min.y;
		viewRect.min.y = viewRect.max.y;
		viewRect.max.y = yTmp;
		return buildTransform();
	}

	/**
	 * Computes the scaling and offsets that are used to convert the logical point
	 * into device points.
	 *
	 * @return the new transform to apply
	 */
	public final Transform2D buildTransform() {

		// A zero window width or height falls back to scale 1 so the division never runs on zero.
		double scaleX = 1.0;
		if(windowRect.width() != 0.0) {
			scaleX = viewRect.width() / windowRect.width();
		}
		double scaleY = 1.0;
		if(windowRect.height() != 0.0) {
			scaleY = viewRect.height() / windowRect.height();
		}

		// The smaller absolute scale is used on both axes, each keeping its own sign; for example
		// scales 2 and -0.5 become 0.5 and -0.5.
		if(isIsotropic()) {
			// correct one of the scales to keep aspect ratio
			if (Math.abs(scaleX) > Math.abs(scaleY)) {
				scaleX = Math.abs(scaleY) * scaleX / Math.abs(scaleX);
			} else {
				scaleY = Math.abs(scaleX) * scaleY / Math.abs(scaleY);
			}
		}

		// compute offset
		double offsetX = viewRect.min.x - scaleX * windowRect.min.x;
		// The offset maps window min to viewport min; for example window min 10, viewport min 0,
		// scale 2 gives offset -20.
		double offsetY = viewRect.min.y - scaleY * windowRect.min.y;
		transform.setMatrix(scaleX, 0.0, 0.0, scaleY);
		transform.setOffset(offsetX, offsetY);

		return  transform;
	}

	/**
	 * Sets the current alignment used to render text.
     *
	 * @param textAlign the alignment
	 */
	public void setTextAlign(int textAlign) {
		this.textAlign = textAlign;
	}

	/**
	 * Gets the text  alignment.
	 *
     * @return the text alignment
	 */
	public int getTextAlign() {
		return textAlign;
	}

	/**
	 * Gets the scale applied in the X direction.
	 *
     * @return the scale in X direction
	 */
	public double getScaleX() {
		// Reads the transform as last built, so it is only current after a window or viewport
		// change has called buildTransform.
		return transform.getM11();
	}

	/**
	 * Gets the scale applied in the Y direction.
	 *
     * @return the scale in Y direction
	 */
	public double getScaleY() {
		return transform.getM22();
	}

	@Override
	public String toString() {
		return "WMFContext transform: " + transform +
				", m_viewRect: " + viewRect +
				", windowRect: " + windowRect +
				", position: " + position +
				", clipShape: " + clipShape +
				", pen: " + pen +
				", brush: " + brush +
				", font: " + font +
				", palette: " + palette +
				", textColor: " + textColor +
				", bgColor: " + bgColor +
				", fgColor: " + fgColor +
				", forceToBlack: " + forceToBlack +
				", isotropic: " + isotropic +
				", textAlign: " + textAlign +
				", polyfillMode: " + polyfillMode +
				", bgMode: " + bgMode;
	}
}
