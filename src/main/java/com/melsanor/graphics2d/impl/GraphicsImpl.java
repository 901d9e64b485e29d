package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.CRenderingHints;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextAlignment;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics2d.base.GraphicsState;
import com.melsanor.graphics2d.base.ShapeBuffers;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ImageObserver;
import java.awt.image.RescaleOp;

/**
 * The CGraphics2D of the Java 2D implementation. Shapes are given in user space; the current
 * Transform2D maps them onto the space of the wrapped Graphics2D, whose own transform (for
 * example the scaling of a printer) is left as it was found and applied on top.
 */
class GraphicsImpl implements CGraphics2D {

	/**
	 * The Graphics must be a Graphics2D, or the cast throws ClassCastException. The starting font
	 * and background are read from it, and the stroke starts one unit wide.
	 */
	GraphicsImpl(Graphics g) {
		this.graphics = (Graphics2D) g;
		this.state.setFont(new ScalableFont(graphics.getFont()));
		this.state.setStroke(new BasicStrokeImpl(1.0F));
		// Both renderers share this state, buffers and converter, so the setters below take effect
		// on their next call without being passed again.
		this.canvas = new Graphics2DRenderer(g, state, buffers, converter);
		this.textRenderer = new Graphics2DTextRenderer(g, state, buffers, converter);
		this.background = graphics.getBackground();
	}

	//------------------------------------------------------------
	// Transform
	//------------------------------------------------------------

	public void setTransform(Transform2D transform) {
		if (transform == null) {
			// Null resets the existing transform object to identity rather than storing null.
			state.getTransform().identity();
		} else {
			state.setTransform(transform);
		}
	}

	/**
	 * Applies transform before the current one: transform acts on user coordinates first.
	 */
	public void transform(Transform2D transform) {
		// Works on a copy so the caller's transform is left unchanged.
		Transform2D t = new Transform2D(transform);
		t.applyTransform(state.getTransform());
		state.setTransform(t);
	}

	/**
	 * Returns a copy of the current transform.
	 */
	public Transform2D getTransform() {
		return new Transform2D(state.getTransform());
	}

	public Transform2D getTransform(Transform2D transform2D) {
		if (transform2D == null) {
			return getTransform();
		}
		// Fills the caller's object so that no new transform is created.
		transform2D.setTransform(state.getTransform());
		return transform2D;
	}

	/**
	 * Returns the transform from user space to the device: the current transform followed by the
	 * transform of the wrapped Graphics2D.
	 */
	public Transform2D getFullTransform(Transform2D transform2D) {
		Transform2D full = getTransform(transform2D);
		// The order matters: user space is mapped by the current transform first and by the device
		// transform of the wrapped Graphics2D second.
		full.applyTransform(converter.toTransform2D(graphics.getTransform(), null));
		return full;
	}

	//------------------------------------------------------------
	// Clip
	//------------------------------------------------------------

	/**
	 * Sets the clip to a shape in user space; null removes the clip.
	 */
	public void setClip(PAN_Shape shape) {
		setClip(shape, state.getTransform());
	}

	/**
	 * Sets a clip that callers identify by a number: when the same number comes again under the
	 * same transform, the shape converted the last time is used again.
	 */
	public void setClip(PAN_Shape shape, int id) {
		// The cache is used only for a non-null shape with the same id under an equal transform. A
		// null shape always goes through the full path and removes the clip.
		if (shape != null && id == clipId && clipShape != null
		    && clipTransform.equals(state.getTransform())) {
			graphics.setClip(clipShape);
			return;
		}
		setClip(shape, state.getTransform());
		// Set after the call above, because setClip(shape, transform) resets clipId to -1.
		clipId = id;
		clipShape = (shape == null) ? null : graphics.getClip();
		// Copies the values, so a later change of the current transform makes the cache miss.
		clipTransform.setTransform(state.getTransform());
	}

	/**
	 * Sets the clip to a shape mapped by transform2D instead of the current transform.
	 */
	public void setClip(PAN_Shape shape, Transform2D transform2D) {
		// Any clip set without an id ends the cached entry, so the next setClip(shape, id)
		// converts its shape again.
		clipId = -1;
		if (shape == null) {
			graphics.setClip(null);
		} else {
			graphics.setClip(toDeviceShape(shape, transform2D));
		}
	}

	public void clip(PAN_Shape shape) {
		// Unlike setClip, a null shape leaves the clip as it is instead of removing it.
		if (shape != null) {
			graphics.clip(toDeviceShape(shape, state.getTransform()));
		}
	}

	/**
	 * Returns the clip in user space, or null when there is none.
	 */
	public PAN_Shape getClip() {
		Shape clip = graphics.getClip();
		if (clip == null) {
			return null;
		}
		try {
			// The device clip is mapped back through the inverse of the current transform. When
			// that transform cannot be inverted, for example at zero scale, null is returned just
			// as when there is no clip.
			AffineTransform inverse = converter.toAffineTransform(state.getTransform()).createInverse();
			return converter.toPanShape(inverse.createTransformedShape(clip));
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public PAN_Rectangle getClipBounds() {
		PAN_Shape clip = getClip();
		return (clip == null) ? null : clip.getBounds();
	}

	private Shape toDeviceShape(PAN_Shape shape, Transform2D transform) {
		Shape s = converter.toTransformedAwtShape(shape, transform);
		// The converter hands back shared objects; the clip must keep its own copy.
		return new GeneralPathImpl.PathBuilder(s);
	}

	//------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------

	public void setStroke(CStroke stroke) {
		state.setStroke(stroke);
	}

	public CStroke getStroke() {
		return state.getStroke();
	}

	/**
	 * Sets a paint in device space; null goes back to the current colour.
	 */
	public void setPaint(CPaint paint) {
		// Anything that is not a java Paint sets the current colour again. This makes the
		// Graphics2D stop using the earlier paint.
		this.paint = paint;
		if (paint instanceof Paint) {
			graphics.setPaint((Paint) paint);
		} else {
			graphics.setColor(graphics.getColor());
		}
	}

	/**
	 * Returns the paint set last, or null when a colour was set after it.
	 */
	public CPaint getPaint() {
		return paint;
	}

	public void setComposite(CComposite composite) {
		this.composite = composite;
		if (composite instanceof CompositeImpl) {
			graphics.setComposite(((CompositeImpl) composite).getComposite());
		} else {
			// Null or composites of other implementations fall back to plain source-over.
			graphics.setComposite(AlphaComposite.SrcOver);
		}
	}

	public CComposite getComposite() {
		return composite;
	}

	public void setFont(CFont font) {
		state.setFont(font);
		// A CFont that is not a java Font is kept only in the state, and the Graphics2D font stays
		// as it was.
		if (font instanceof Font) {
			graphics.setFont((Font) font);
		}
	}

	public CFont getFont() {
		return state.getFont();
	}

	public void setColor(Color color) {
		// Cleared so that getPaint reports null once a colour has replaced the paint.
		paint = null;
		graphics.setColor(color);
	}

	public Color getColor() {
		return graphics.getColor();
	}

	public void setBackground(Color color) {
		background = color;
		graphics.setBackground(color);
	}

	public Color getBackground() {
		return background;
	}

	public void setPaintMode() {
		xorMode = false;
		graphics.setPaintMode();
	}

	public void setXORMode(Color color) {
		xorMode = true;
		graphics.setXORMode(color);
	}

	/**
	 * XORs against the background colour (white when none is set).
	 */
	public void setXORMode() {
		setXORMode(background != null ? background : Color.white);
	}

	public boolean isXORMode() {
		return xorMode;
	}

	/**
	 * Switches to XOR mode when flag is true and to paint mode otherwise.
	 */
	public void setMode(boolean flag) {
		if (flag) {
			setXORMode();
		} else {
			setPaintMode();
		}
	}

	/**
	 * Puts the current stroke onto the Graphics2D, scaled for the current transform.
	 */
	private void applyStroke() {
		CStroke stroke = state.getStroke();
		// Called before every drawing call, because the transform and enhanceThinLines can change
		// between calls and the derived stroke depends on both. Strokes that are not BaseStroke
		// are used as they are, without scaling.
		if (stroke instanceof BaseStroke) {
			BaseStroke base = (BaseStroke) stroke;
			base.setScale(state.getTransform().getScaleDouble());
			graphics.setStroke(base.deriveStroke(enhanceThinLines ? 1.0F : 0.0F));
		} else if (stroke instanceof Stroke) {
			graphics.setStroke((Stroke) stroke);
		}
	}

	//------------------------------------------------------------
	// Shapes
	//------------------------------------------------------------

	public void draw(PAN_Shape shape) {
		applyStroke();
		canvas.draw(shape);
	}

	public void drawPoint(double x, double y) {
		applyStroke();
		canvas.drawPixel(x, y);
	}

	public void drawLine(double x1, double y1, double x2, double y2) {
		applyStroke();
		canvas.drawLine(x1, y1, x2, y2);
	}

	public void drawLine(PAN_CtlPoint start, PAN_CtlPoint end) {
		// Neither point may be null.
		drawLine(start.x, start.y, end.x, end.y);
	}

	/**
	 * Draws a polyline with arrow heads; the part inside rectangle (when given) is left out.
	 */
	public void drawPolyline(PAN_CtlPolygon polygon, PAN_Rectangle rectangle, boolean arrowAtStart,
	                         boolean arrowAtEnd) {
		drawPolyline(polygon, rectangle, arrowAtStart, arrowAtEnd, 0.0);
	}

	public void drawPolyline(PAN_CtlPolygon polygon) {
		// Draws without arrow heads and without leaving any part out.
		draw(polygon);
	}

	/**
	 * As drawPolyline(PAN_CtlPolygon, PAN_Rectangle, boolean, boolean) with the arrow head
	 * length given in device units.
	 */
	public void drawPolyline(PAN_CtlPolygon polygon, PAN_Rectangle rectangle, boolean arrowAtStart,
	                         boolean arrowAtEnd, double arrowSize) {
		applyStroke();
		canvas.drawPolylineWithArrows(polygon, rectangle, arrowAtStart, arrowAtEnd, arrowSize);
	}

	public void drawRect(double x, double y, double width, double height) {
		applyStroke();
		canvas.drawRect(x, y, width, height);
	}

	public void fill(PAN_Shape shape) {
		fill(shape, false);
	}

	/**
	 * Fills a shape, and draws its outline too when draw is true.
	 */
	public void fill(PAN_Shape shape, boolean draw) {
		applyStroke();
		canvas.fill(shape, draw);
	}

	public void fillRect(double x, double y, double width, double height) {
		applyStroke();
		canvas.fillRect(x, y, width, height);
	}

	public void drawPolyPolygon(int numPoly, int[] numPolyPts, PAN_CtlPoint[] polyPts,
	                            int windingRule) {
		applyStroke();
		canvas.drawPath(numPoly, numPolyPts, polyPts, windingRule);
	}

	public void fillPolyPolygon(int numPoly, int[] numPolyPts, PAN_CtlPoint[] polyPts,
	                            int windingRule) {
		applyStroke();
		canvas.fillPath(numPoly, numPolyPts, polyPts, windingRule);
	}

	//------------------------------------------------------------
	// Text
	//------------------------------------------------------------

	/**
	 * Draws text with its left end of the baseline at (x, y).
	 */
	public void drawText(String text, double x, double y) {
		drawText(text, x, y, CTextAlignment.TEXT_ALIGN_TOPLEFT);
	}

	/**
	 * Draws text aligned by a CTextAlignment.TEXT_ALIGN_* value around (x, y) on its baseline.
	 */
	public void drawText(String text, double x, double y, int alignment) {
		drawText(text, x, y, alignment, CTextAlignment.TEXT_FONT_BASELINE);
	}

	/**
	 * Draws text aligned by a CTextAlignment.TEXT_ALIGN_* value, with y placed on the line as
	 * the CTextAlignment.TEXT_FONT_* value says.
	 */
	public void drawText(String text, double x, double y, int alignment, int fontAlignment) {
		applyStroke();
		textRenderer.drawString2(text, x, y, alignment, fontAlignment);
	}

	/**
	 * Draws characters; stringBounds, when given, holds the advance of each character.
	 */
	public void drawChars(char[] chars, int offset, int length, double x, double y,
	                      int alignment, int fontAlignment, int[] stringBounds) {
		applyStroke();
		textRenderer.drawChars2(chars, offset, length, x, y, alignment, fontAlignment, stringBounds);
	}

	public FontRenderContext getFontRenderContext() {
		return graphics.getFontRenderContext();
	}

	public void setRenderTextMode(int renderText) {
		renderTextMode = renderText;
	}

	public int getRenderTextMode() {
		return renderTextMode;
	}

	//------------------------------------------------------------
	// Images
	//------------------------------------------------------------

	/**
	 * Draws an image with its top left pixel at (x, y) in user space, one pixel per user unit.
	 */
	public boolean drawImage(Image image, double x, double y, ImageObserver observer) {
		return drawImage(image, x, y, null, observer);
	}

	public boolean drawImage(Image image, double x, double y, Color color, ImageObserver observer) {
		if (image == null) {
			// A null image counts as fully drawn.
			return true;
		}
		int w = image.getWidth(observer);
		int h = image.getHeight(observer);
		// Width and height are -1 while the image is still loading. False is returned, and the
		// observer is told later.
		if (w <= 0 || h <= 0) {
			return false;
		}
		return drawImage(image, x, y, x + w, y + h, 0, 0, w, h, color, observer);
	}

	/**
	 * Draws the part (sx1, sy1)-(sx2, sy2) of the image, in pixels, into the user space
	 * rectangle (dx1, dy1)-(dx2, dy2).
	 */
	public boolean drawImage(Image image, double dx1, double dy1, double dx2, double dy2,
	                         double sx1, double sy1, double sx2, double sy2, Color color,
	                         ImageObserver observer) {
		// An empty source range draws nothing. The check also keeps the division by zero out of
		// the scale below.
		if (image == null || sx2 == sx1 || sy2 == sy1) {
			return true;
		}
		Image source = adjustImage(image, observer);
		// Copied so that the translate and scale calls do not alter the converter's result.
		AffineTransform xform = new AffineTransform(converter.toAffineTransform(state.getTransform()));
		// The three steps map source pixel (sx1, sy1) to (dx1, dy1) and (sx2, sy2) to (dx2, dy2).
		// For example, source 0..100 drawn into 10..60 gives scale 0.5, and pixel 100 lands at 10
		// + 50 = 60.
		xform.translate(dx1, dy1);
		xform.scale((dx2 - dx1) / (sx2 - sx1), (dy2 - dy1) / (sy2 - sy1));
		xform.translate(-sx1, -sy1);
		Object oldHint = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		// With image anti-aliasing on, bilinear is used whatever setInterpolation chose.
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, imageAntiAliasing
		    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : interpolationValue(interpolation));
		AffineTransform old = graphics.getTransform();
		try {
			graphics.transform(xform);
			// Fractional source bounds widen to whole pixels, so 2.5..7.2 becomes 2..8. The same
			// rectangle serves as source and destination because xform already places the source
			// pixels.
			int ix1 = (int) Math.floor(sx1), iy1 = (int) Math.floor(sy1);
			int ix2 = (int) Math.ceil(sx2), iy2 = (int) Math.ceil(sy2);
			return graphics.drawImage(source, ix1, iy1, ix2, iy2, ix1, iy1, ix2, iy2, color, observer);
		} finally {
			// Both are restored so that later drawing sees the Graphics2D as it was. A hint that
			// was unset before is left at the value set here.
			graphics.setTransform(old);
			if (oldHint != null) {
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
			}
		}
	}

	/**
	 * Applies the image colour option, brightness and contrast. The image is used as it is when
	 * none of them is set.
	 */
	private Image adjustImage(Image image, ImageObserver observer) {
		// Default settings return the image itself without copying.
		if (imageColorOption == CRenderingHints.RENDER_IMAGE_COLOR && imageBrightness == 0
		    && imageContrast == 0) {
			return image;
		}
		int w = image.getWidth(observer);
		int h = image.getHeight(observer);
		if (w <= 0 || h <= 0) {
			return image;
		}
		// Works on an ARGB copy, so the caller's image is never changed.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(image, 0, 0, observer);
		g.dispose();
		if (imageBrightness != 0 || imageContrast != 0) {
			// contrast and brightness in percent: contrast stretches about mid-grey
			float scale = 1.0F + imageContrast / 100.0F;
			float offset = 128.0F * (1.0F - scale) + imageBrightness * 2.55F;
			new RescaleOp(new float[] {scale, scale, scale, 1.0F},
			              new float[] {offset, offset, offset, 0.0F}, null).filter(img, img);
		}
		if (imageColorOption == CRenderingHints.RENDER_IMAGE_GRAYSCALE) {
			BufferedImage gray = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			// Grey conversion runs after brightness and contrast, so both still apply.
			new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null).filter(img, gray);
			img = gray;
		} else if (imageColorOption == CRenderingHints.RENDER_IMAGE_BLACK) {
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					int argb = img.getRGB(i, j);
					// every visible pixel that is not white becomes black
					if ((argb >>> 24) != 0 && (argb & 0xFFFFFF) != 0xFFFFFF) {
						// The alpha byte is kept, so translucent pixels stay translucent.
						img.setRGB(i, j, argb & 0xFF000000);
					}
				}
			}
		}
		return img;
	}

	public void setImageCreator(Component c) {
		imageCreator = c;
	}

	public void setRenderTransparentImageMode(int renderImage) {
		renderTransparentImageMode = renderImage;
	}

	public int getRenderTransparentImageMode() {
		return renderTransparentImageMode;
	}

	public void setImageRenderingQuality(int quality) {
		imageRenderingQuality = quality;
	}

	public int getImageRenderingQuality() {
		return imageRenderingQuality;
	}

	public void setImageRenderingBrightness(int brightness) {
		imageBrightness = brightness;
	}

	public int getImageRenderingBrightness() {
		return imageBrightness;
	}

	public void setImageRenderingContrast(int contrast) {
		imageContrast = contrast;
	}

	public int getImageRenderingContrast() {
		return imageContrast;
	}

	public void setImageColorOption(int colorOption) {
		imageColorOption = colorOption;
	}

	public int getImageColorOption() {
		return imageColorOption;
	}

	public void setImageAntiAliasing(boolean flag) {
		imageAntiAliasing = flag;
	}

	public boolean isImageAntiAliasing() {
		return imageAntiAliasing;
	}

	//------------------------------------------------------------
	// Rendering hints
	//------------------------------------------------------------

	public boolean isAntiAliasing() {
		return antiAliasing;
	}

	public void setAntiAliasing(boolean flag) {
		antiAliasing = flag;
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, flag
		    ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	public int getInterpolation() {
		return interpolation;
	}

	public void setInterpolation(int interpolation) {
		this.interpolation = interpolation;
		// The hint is set at once. drawImage overrides it only for the duration of its own call.
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationValue(interpolation));
	}

	private static Object interpolationValue(int interpolation) {
		switch (interpolation) {
		case CRenderingHints.INTERPOLATION_BILINEAR:
			return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
		case CRenderingHints.INTERPOLATION_BICUBIC:
			return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
		default:
			return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		}
	}

	public int getDithering() {
		return dithering;
	}

	public void setDithering(int dithering) {
		this.dithering = dithering;
		graphics.setRenderingHint(RenderingHints.KEY_DITHERING, pick(dithering,
		    RenderingHints.VALUE_DITHER_DISABLE, RenderingHints.VALUE_DITHER_ENABLE,
		    RenderingHints.VALUE_DITHER_DEFAULT));
	}

	public int getRendering() {
		return rendering;
	}

	public void setRendering(int rendering) {
		this.rendering = rendering;
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, pick(rendering,
		    RenderingHints.VALUE_RENDER_SPEED, RenderingHints.VALUE_RENDER_QUALITY,
		    RenderingHints.VALUE_RENDER_DEFAULT));
	}

	public void setTextAntialiasing(int textAntialiasing) {
		this.textAntialiasing = textAntialiasing;
		// Here 0 means on and 1 means off, the reverse of the order used by the other hints.
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, pick(textAntialiasing,
		    RenderingHints.VALUE_TEXT_ANTIALIAS_ON, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
		    RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT));
	}

	public int getTextAntialiasing() {
		return textAntialiasing;
	}

	public void setFractionalMetrics(int fractionalMetrics) {
		this.fractionalMetrics = fractionalMetrics;
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, pick(fractionalMetrics,
		    RenderingHints.VALUE_FRACTIONALMETRICS_OFF, RenderingHints.VALUE_FRACTIONALMETRICS_ON,
		    RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT));
	}

	public int getFractionalMetrics() {
		return fractionalMetrics;
	}

	public void setAlphaInterpolation(int alphaInterpolation) {
		this.alphaInterpolation = alphaInterpolation;
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, pick(alphaInterpolation,
		    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED,
		    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY,
		    RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT));
	}

	public int getAlphaInterpolation() {
		return alphaInterpolation;
	}

	public void setColorRendering(int colorRendering) {
		this.colorRendering = colorRendering;
		graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, pick(colorRendering,
		    RenderingHints.VALUE_COLOR_RENDER_SPEED, RenderingHints.VALUE_COLOR_RENDER_QUALITY,
		    RenderingHints.VALUE_COLOR_RENDER_DEFAULT));
	}

	public int getColorRendering() {
		return colorRendering;
	}

	public void setStrokeControl(int strokeControl) {
		this.strokeControl = strokeControl;
		graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, pick(strokeControl,
		    RenderingHints.VALUE_STROKE_NORMALIZE, RenderingHints.VALUE_STROKE_PURE,
		    RenderingHints.VALUE_STROKE_DEFAULT));
	}

	public int getStrokeControl() {
		return strokeControl;
	}

	/**
	 * Maps the CRenderingHints values 0, 1 and 2 (any other value) onto three hint values.
	 */
	private static Object pick(int value, Object zero, Object one, Object other) {
		return value == 0 ? zero : value == 1 ? one : other;
	}

	/**
	 * Lines thinner than a pixel are drawn one pixel wide when this is on.
	 */
	public void setEnhanceThinLines(boolean enhanceThinLines) {
		this.enhanceThinLines = enhanceThinLines;
	}

	public boolean isEnhanceThinLines() {
		return enhanceThinLines;
	}

	//------------------------------------------------------------
	// Other
	//------------------------------------------------------------

	/**
	 * Returns the number of device units per user unit of the current transform.
	 */
	public double getScale() {
		// This is the same scale that applyStroke applies to BaseStroke widths.
		return state.getTransform().getScaleDouble();
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public void dispose() {
		// Disposes the wrapped Graphics too, so this object must not be used afterwards.
		graphics.dispose();
	}

	private final Graphics2D graphics;
	private final GraphicsState state = new GraphicsState();
	private final ShapeBuffers buffers = new ShapeBuffers();
	private final ShapeConverter converter = new ShapeConverter();
	private final Graphics2DRenderer canvas;
	private final Graphics2DTextRenderer textRenderer;

	private CPaint paint = null;
	private CComposite composite = null;
	private Color background;
	private boolean xorMode = false;

	/**
	 * -1 means there is no cached clip. It never matches a fresh call, because every
	 * setClip(shape, id) sets its id after the clip has been converted.
	 */
	private int clipId = -1;
	/**
	 * Holds the clip as read back from the Graphics2D after it was set, not the user-space shape.
	 */
	private Shape clipShape = null;
	private final Transform2D clipTransform = new Transform2D();

	private Component imageCreator = null;
	private int renderTextMode = CRenderingHints.RENDER_TEXT_SHAPES_OFF;
	private int renderTransparentImageMode = CRenderingHints.RENDER_TRANSPARENT_IMAGE_OFF;
	private int imageRenderingQuality = 0;
	private int imageBrightness = 0;
	private int imageContrast = 0;
	private int imageColorOption = CRenderingHints.RENDER_IMAGE_COLOR;
	/**
	 * On by default, so drawImage uses bilinear interpolation until this is switched off.
	 */
	private boolean imageAntiAliasing = true;
	private boolean antiAliasing = false;
	private boolean enhanceThinLines = false;
	private int interpolation = CRenderingHints.INTERPOLATION_NEAREST_NEIGHBOR;
	private int dithering = CRenderingHints.DITHER_DEFAULT;
	private int rendering = CRenderingHints.RENDER_DEFAULT;
	private int textAntialiasing = CRenderingHints.TEXT_ANTIALIAS_ON;
	private int fractionalMetrics = CRenderingHints.FRACTIONALMETRICS_ON;
	private int alphaInterpolation = CRenderingHints.ALPHA_INTERPOLATION_DEFAULT;
	private int colorRendering = CRenderingHints.COLOR_RENDER_DEFAULT;
	private int strokeControl = CRenderingHints.STROKE_DEFAULT;
}
