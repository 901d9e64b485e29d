/*
 * Wraps a printer Graphics2D so that every drawing call still reaches it, while noting which
 * device-space areas will not print as plain vectors. Shape, line and text calls are checked
 * against the current composite and paint. When either lets light through, the device bounds of
 * the drawn outline go into the polygon list; text whose extent cannot be measured records the
 * whole clip instead. Image calls record their bounds, or the clip where the size is unknown, and
 * raise a running scale of device pixels per image pixel. Graphics made by create share the same
 * lists and scale array, so the results cover all derived graphics together.
 */
package com.melsanor.vueframe;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Graphics that draws through to the printer graphics it wraps and records, in device space,
 * where the drawing cannot be printed as vectors: images, and shapes filled or drawn with a
 * translucent paint or composite. Those regions are printed again as images afterwards.
 */
class GraphicsCapture extends Graphics2D
{
    /**
     * All drawing and state calls are forwarded here, and the transform, clip, paint and composite
     * read while capturing are always the target's current ones.
     */
    private final Graphics2D target;
    /**
     * Device-space Rectangles, shared with every graphics made by create.
     */
    private final List polygons;
    /**
     * Device-space Polygons of clips, shared the same way as polygons.
     */
    private final List clipPolygons;
    /**
     * A one-element array, so that the running maximum scale, a primitive, is shared and raised by
     * graphics made by create as well; it starts at 0.0, which isVectorOnly reads as no image.
     */
    private final double[] scale;

    GraphicsCapture(Graphics2D target)
    {
        // A top-level capture starts with empty lists and a scale of 0.0.
        this(target, new ArrayList(), new ArrayList(), new double[] { 0.0 });
    }

    /**
     * Used by create to hand the same collectors to the derived graphics.
     */
    private GraphicsCapture(Graphics2D target, List polygons, List clipPolygons, double[] scale)
    {
        this.target = target;
        this.polygons = polygons;
        this.clipPolygons = clipPolygons;
        this.scale = scale;
    }

    /**
     * Returns the device bounds (Rectangles) of the images and translucent shapes drawn.
     */
    List getPolygons()
    {
        return polygons;
    }

    /**
     * Returns the device polygons of the clips under which translucent drawing of unknown extent
     * happened; they cover the whole clip.
     */
    List getClipPolygons()
    {
        return clipPolygons;
    }

    /**
     * True when no image was drawn.
     */
    boolean isVectorOnly()
    {
        // The scale becomes positive only once an image of known positive size, or a renderable
        // image, is recorded, so 0.0 means none was.
        return scale[0] == 0.0;
    }

    /**
     * Returns the largest number of device pixels an image pixel was drawn on.
     */
    double getScale()
    {
        return scale[0];
    }

    private boolean isTranslucent()
    {
        // An AlphaComposite with alpha below 1.0, for example 0.5, blends whatever is drawn, so
        // the drawing counts as translucent even with an opaque color.
        Composite composite = target.getComposite();
        if (composite instanceof AlphaComposite && ((AlphaComposite) composite).getAlpha() < 1.0f)
            return true;
        // A Color with alpha under 255 reports TRANSLUCENT, and a gradient with a translucent stop
        // is not OPAQUE either; both count.
        Paint paint = target.getPaint();
        return paint != null && paint.getTransparency() != Transparency.OPAQUE;
    }

    /**
     * Records the device bounds of the user space shape, cut to the clip.
     */
    private void capture(Shape shape)
    {
        // The shape is in user space, so it goes through the current transform first; the integer
        // bounds enclose the transformed outline.
        Shape device = target.getTransform().createTransformedShape(shape);
        Rectangle bounds = device.getBounds();
        // getClip is also in user space, so it takes the same transform before the two device
        // rectangles are intersected.
        Shape clip = target.getClip();
        if (clip != null)
            bounds = bounds.intersection(target.getTransform().createTransformedShape(clip).getBounds());
        // A shape wholly outside the clip, or of zero size, leaves an empty intersection and is
        // not recorded.
        if (!bounds.isEmpty())
            polygons.add(bounds);
    }

    private void captureClip()
    {
        // With no clip there is nothing to bound the unknown extent, so nothing is recorded.
        Shape clip = target.getClip();
        if (clip != null)
            clipPolygons.add(toPolygon(target.getTransform().createTransformedShape(clip)));
    }

    private void captureImage(double x, double y, double width, double height, int imageWidth, int imageHeight)
    {
        // The destination rectangle is in user space; capture turns it into device bounds.
        capture(new Rectangle2D.Double(x, y, width, height));
        AffineTransform t = target.getTransform();
        // Sizes of zero or below, such as -1 from an Image whose size is not known yet, leave the
        // scale unchanged.
        if (imageWidth > 0 && imageHeight > 0) {
            // The length of the transformed x unit vector gives device pixels per user unit, even
            // under rotation; multiplied by width per image pixel it gives device pixels per image
            // pixel. Example: a scale of 2, drawn 100 units wide from a 50-pixel image, gives 2 *
            // 100 / 50 = 4.
            double sx = Math.hypot(t.getScaleX(), t.getShearY()) * width / imageWidth;
            double sy = Math.hypot(t.getShearX(), t.getScaleY()) * height / imageHeight;
            scale[0] = Math.max(scale[0], Math.max(sx, sy));
        }
    }

    /**
     * Records an image of the given pixel size drawn through the image transform.
     */
    private void captureTransformed(AffineTransform xform, int imageWidth, int imageHeight)
    {
        // Without a positive pixel size, neither bounds nor scale are recorded.
        if (imageWidth <= 0 || imageHeight <= 0)
            return;
        // The xform maps image pixel coordinates to user space, so the pixel rectangle is carried
        // through it before capture applies the current transform.
        capture(xform.createTransformedShape(new Rectangle(0, 0, imageWidth, imageHeight)));
        // The copy keeps concatenate from changing the target's transform. The combined transform
        // maps one image pixel straight to device space, so its column lengths are the device
        // pixels per image pixel.
        AffineTransform t = new AffineTransform(target.getTransform());
        t.concatenate(xform);
        scale[0] = Math.max(scale[0], Math.max(Math.hypot(t.getScaleX(), t.getShearY()), Math.hypot(t.getShearX(), t.getScaleY())));
    }

    private static Polygon toPolygon(Shape shape)
    {
        Polygon polygon = new Polygon();
        double[] c = new double[6];
        // A flattening iterator with flatness 1.0 turns curves into line segments within about one
        // device unit, so only move, line and close segments come back.
        for (PathIterator it = shape.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // Close segments carry no new point and are passed over, since the polygon closes
            // itself.
            if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
                polygon.addPoint((int) Math.round(c[0]), (int) Math.round(c[1]));
        }
        return polygon;
    }

    // drawing that may be translucent

    @Override
    public void draw(Shape s)
    {
        // The stroke widens the outline, so the stroked shape, not the path itself, gives the area
        // drawn.
        if (isTranslucent())
            capture(target.getStroke().createStrokedShape(s));
        // The target draws in every case; capturing only adds a record.
        target.draw(s);
    }

    @Override
    public void fill(Shape s)
    {
        if (isTranslucent())
            capture(s);
        target.fill(s);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        // The int drawing calls become shapes and go through draw or fill, so they are checked for
        // translucency the same way.
        draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
    }

    @Override
    public void fillRect(int x, int y, int width, int height)
    {
        fill(new Rectangle(x, y, width, height));
    }

    @Override
    public void clearRect(int x, int y, int width, int height)
    {
        // Clearing fills with the background color, which is neither checked nor recorded.
        target.clearRect(x, y, width, height);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        draw(new java.awt.geom.RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        fill(new java.awt.geom.RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void drawOval(int x, int y, int width, int height)
    {
        draw(new java.awt.geom.Ellipse2D.Double(x, y, width, height));
    }

    @Override
    public void fillOval(int x, int y, int width, int height)
    {
        fill(new java.awt.geom.Ellipse2D.Double(x, y, width, height));
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        draw(new java.awt.geom.Arc2D.Double(x, y, width, height, startAngle, arcAngle, java.awt.geom.Arc2D.OPEN));
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        fill(new java.awt.geom.Arc2D.Double(x, y, width, height, startAngle, arcAngle, java.awt.geom.Arc2D.PIE));
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
    {
        java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
        // Only the first point starts the path; with nPoints 0 the path stays empty.
        for (int i = 0; i < nPoints; i++) {
            if (i == 0)
                path.moveTo(xPoints[i], yPoints[i]);
            else
                path.lineTo(xPoints[i], yPoints[i]);
        }
        draw(path);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        draw(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void drawString(String str, int x, int y)
    {
        drawString(str, (float) x, (float) y);
    }

    @Override
    public void drawString(String str, float x, float y)
    {
        // getStringBounds gives the logical box relative to the baseline origin, so it is moved to
        // x, y before capture.
        if (isTranslucent())
            capture(AffineTransform.getTranslateInstance(x, y).createTransformedShape(
                    target.getFont().getStringBounds(str, target.getFontRenderContext())));
        target.drawString(str, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y)
    {
        drawString(iterator, (float) x, (float) y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        // The extent of styled text is not measured here, so the whole clip is recorded when the
        // drawing is translucent.
        if (isTranslucent())
            captureClip();
        target.drawString(iterator, x, y);
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y)
    {
        // The glyph outline at x, y is the exact area of the text in user space.
        if (isTranslucent())
            capture(g.getOutline(x, y));
        target.drawGlyphVector(g, x, y);
    }

    // images

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
    {
        // Images are recorded whether or not a translucent paint or composite is set.
        captureTransformed(xform, img.getWidth(obs), img.getHeight(obs));
        return target.drawImage(img, xform, obs);
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
    {
        // The filtered image is taken at the image's own size drawn at x, y, one user unit per
        // pixel.
        captureImage(x, y, img.getWidth(), img.getHeight(), img.getWidth(), img.getHeight());
        target.drawImage(img, op, x, y);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform)
    {
        captureTransformed(xform, img.getWidth(), img.getHeight());
        target.drawRenderedImage(img, xform);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform)
    {
        // The extent of a renderable image is not known here, so the whole clip is recorded.
        captureClip();
        // Raising the scale to at least 1.0 marks that an image was drawn even though its
        // resolution is unknown.
        scale[0] = Math.max(scale[0], 1.0);
        target.drawRenderableImage(img, xform);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        // Drawn at natural size, so the destination size and the pixel size are the same.
        captureImage(x, y, img.getWidth(observer), img.getHeight(observer), img.getWidth(observer), img.getHeight(observer));
        return target.drawImage(img, x, y, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
    {
        // The image is stretched to width by height, so the pixel size comes from the image
        // itself.
        captureImage(x, y, width, height, img.getWidth(observer), img.getHeight(observer));
        return target.drawImage(img, x, y, width, height, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
    {
        captureImage(x, y, img.getWidth(observer), img.getHeight(observer), img.getWidth(observer), img.getHeight(observer));
        return target.drawImage(img, x, y, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
    {
        captureImage(x, y, width, height, img.getWidth(observer), img.getHeight(observer));
        return target.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer)
    {
        // Destination corners may come in either order, as when an image is flipped; min and abs
        // give the rectangle, so dx1 100 and dx2 0 give x 0 and width 100. The source span gives
        // the image pixel size.
        captureImage(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1),
                Math.abs(sx2 - sx1), Math.abs(sy2 - sy1));
        return target.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer)
    {
        captureImage(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1),
                Math.abs(sx2 - sx1), Math.abs(sy2 - sy1));
        return target.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    // state, passed through

    @Override
    public Graphics create()
    {
        // The derived graphics wraps a copy of the target but writes into the same lists and scale
        // array.
        return new GraphicsCapture((Graphics2D) target.create(), polygons, clipPolygons, scale);
    }

    @Override
    public void dispose()
    {
        // Only the target is released; the recorded lists stay readable through any graphics that
        // shares them.
        target.dispose();
    }

    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke)
    {
        return target.hit(rect, s, onStroke);
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
        return target.getDeviceConfiguration();
    }

    @Override
    public void setComposite(Composite comp)
    {
        target.setComposite(comp);
    }

    @Override
    public Composite getComposite()
    {
        return target.getComposite();
    }

    @Override
    public void setPaint(Paint paint)
    {
        target.setPaint(paint);
    }

    @Override
    public Paint getPaint()
    {
        return target.getPaint();
    }

    @Override
    public void setStroke(Stroke s)
    {
        target.setStroke(s);
    }

    @Override
    public Stroke getStroke()
    {
        return target.getStroke();
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
    {
        target.setRenderingHint(hintKey, hintValue);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey)
    {
        return target.getRenderingHint(hintKey);
    }

    @Override
    public void setRenderingHints(Map hints)
    {
        target.setRenderingHints(hints);
    }

    @Override
    public void addRenderingHints(Map hints)
    {
        target.addRenderingHints(hints);
    }

    @Override
    public RenderingHints getRenderingHints()
    {
        return target.getRenderingHints();
    }

    @Override
    public void translate(int x, int y)
    {
        target.translate(x, y);
    }

    @Override
    public void translate(double tx, double ty)
    {
        target.translate(tx, ty);
    }

    @Override
    public void rotate(double theta)
    {
        target.rotate(theta);
    }

    @Override
    public void rotate(double theta, double x, double y)
    {
        target.rotate(theta, x, y);
    }

    @Override
    public void scale(double sx, double sy)
    {
        target.scale(sx, sy);
    }

    @Override
    public void shear(double shx, double shy)
    {
        target.shear(shx, shy);
    }

    @Override
    public void transform(AffineTransform tx)
    {
        target.transform(tx);
    }

    @Override
    public void setTransform(AffineTransform tx)
    {
        target.setTransform(tx);
    }

    @Override
    public AffineTransform getTransform()
    {
        return target.getTransform();
    }

    @Override
    public void setBackground(Color color)
    {
        target.setBackground(color);
    }

    @Override
    public Color getBackground()
    {
        return target.getBackground();
    }

    @Override
    public void clip(Shape s)
    {
        target.clip(s);
    }

    @Override
    public FontRenderContext getFontRenderContext()
    {
        return target.getFontRenderContext();
    }

    @Override
    public Color getColor()
    {
        return target.getColor();
    }

    @Override
    public void setColor(Color c)
    {
        target.setColor(c);
    }

    @Override
    public void setPaintMode()
    {
        target.setPaintMode();
    }

    @Override
    public void setXORMode(Color c1)
    {
        target.setXORMode(c1);
    }

    @Override
    public Font getFont()
    {
        return target.getFont();
    }

    @Override
    public void setFont(Font font)
    {
        target.setFont(font);
    }

    @Override
    public FontMetrics getFontMetrics(Font f)
    {
        return target.getFontMetrics(f);
    }

    @Override
    public Rectangle getClipBounds()
    {
        return target.getClipBounds();
    }

    @Override
    public void clipRect(int x, int y, int width, int height)
    {
        target.clipRect(x, y, width, height);
    }

    @Override
    public void setClip(int x, int y, int width, int height)
    {
        target.setClip(x, y, width, height);
    }

    @Override
    public Shape getClip()
    {
        return target.getClip();
    }

    @Override
    public void setClip(Shape clip)
    {
        target.setClip(clip);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        target.copyArea(x, y, width, height, dx, dy);
    }
}
