package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics2d.impl.ScalableFont;
import com.melsanor.util.Messages;
import com.melsanor.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Renders strings for the graphics classes, using glyph-based, image-based
 * or plain AWT string drawing depending on the current transform.
 */
public class TextRenderer
{
    //------------------------------------------------------------
    // DAT - Class Data
    //------------------------------------------------------------
    private Graphics graphics;
    private GraphicsState state;
    private ShapeBuffers geometry;
    private ShapeCanvas canvas;
    private ImageRenderer imageRenderer;
    private Component component = null;

    //------------------------------------------------------------
    // CON - Constructors
    //------------------------------------------------------------

    /**
     * Creates a new instance.
     */
    public TextRenderer(Graphics graphics,
                        GraphicsState state,
                        ShapeBuffers buffers,
                        ShapeCanvas canvas,
                        ImageRenderer imageRenderer,
                        Component component)
    {
        this.graphics = graphics;
        this.state = state;
        this.geometry = buffers;
        this.canvas = canvas;
        this.imageRenderer = imageRenderer;
        this.component = component;
    }

    //------------------------------------------------------------
    // ACC - Functional Accessors
    //------------------------------------------------------------

    /**
     * Returns the Graphics used by the renderer.
     */
    protected Graphics getGraphics()
    {
        return  this.graphics;
    }

    /**
     * Returns the GraphicsState used by the renderer.
     */
    protected GraphicsState getState()
    {
        return  this.state;
    }

    /**
     * Returns the ShapeBuffers used by the renderer.
     */
    protected ShapeBuffers getGeometry()
    {
        return  this.geometry;
    }

    /**
     * Returns the ShapeCanvas used by the renderer.
     */
    private ShapeCanvas getCanvas()
    {
        return  this.canvas;
    }

    /**
     * Returns the ImageRenderer used by the renderer.
     */
    private ImageRenderer getImageRenderer()
    {
        return  this.imageRenderer;
    }

    /**
     * Sets the component object.
     */
    void setComponent(Component component)
    {
        this.component = component;
    }

    /**
     * Returns the component object.
     */
    private Component getComponent()
    {
        return this.component;
    }

    //------------------------------------------------------------
    // G2D - Graphics2D Methods
    //------------------------------------------------------------

    /**
     * Transforms extent by only the scaling factors in the 2D transform;
     * the translation is ignored.
     *
     * @param   transform   transform used for scaling operation
     * @param   pt          extent to be scaled
     */
    private static final PAN_CtlPoint transformExtent(Transform2D transform,
                                               PAN_CtlPoint pt)
    {
        // Each axis is sent through the full transform and the offset is then applied again, so
        // only the scale and rotation length of that axis is kept. The result is written back into
        // pt.
        PAN_CtlPoint scaledPt = new PAN_CtlPoint(0.0, 0.0);
        PAN_CtlPoint offset = transform.getOffset();
        scaledPt.setPoint(pt.x,  0.0,  0.0);
        PAN_CtlPoint scaledPtTransformed = transform.transform(scaledPt, scaledPt);
        scaledPtTransformed = scaledPtTransformed.offset(offset);
        double temp = scaledPtTransformed.norm();
        scaledPtTransformed.setPoint(0.0,  pt.y,  0.0);
        scaledPtTransformed = transform.transform(scaledPtTransformed, scaledPtTransformed);
        scaledPtTransformed = scaledPtTransformed.offset(offset);
        pt.setPoint(temp,  scaledPtTransformed.norm(),  0.0);
        return  pt;
    }

    /**
     * Renders a multi-line string.  The string is aligned using the
     * specified flags relative to the given x and y positions.
     */
    public void drawString2(String str, double x, double y,
                            int horizAlign, int vertAlign)
    {
        if ((str == null) || (str.length() == 0))
        {
            return;
        }

        String[] lines = StringUtil.splitLines(str);
        if ((lines == null) || (lines.length == 0))
        {
            return;
        }
        // The state transform is copied into the shared scratch transform so that the state stays
        // unchanged while the text transform is used.
        Transform2D transform =this.getState().getTransform();
        Transform2D textTransform = this.getGeometry().getTransform();
        textTransform.setTransform(transform);
        PAN_CtlPoint textScale = textTransform.getScale(this.getGeometry().getScalePoint());
        CFont  font = this.getState().getFont();

        double textScaledX = textScale.x * font.getWidth();
        double textScaledY = textScale.y * font.getHeight();
        CFont scaledFont = this.createScaledFont(font.getName(), font.getExtendedStyle(),
                                             textScaledX, textScaledY);
        // determine optimal font size for current resolution
        PAN_CtlPoint fitSize = new PAN_CtlPoint(0.0, textScaledY, 0.0);
        // computeScale returns the chosen point size in z. That size is used for the font set on the
        // Graphics, and scaleX and scaleY measure how far it is from the exact scaled size.
        ScalableFont.computeScale(font.getName(), font.getExtendedStyle(), fitSize);
        int fontSize = (int)fitSize.z;
        CFont measuredFont = this.createFont(font.getName(), font.getExtendedStyle(),
                                         fontSize);
        this.getGraphics().setFont((Font) measuredFont);
        double scaleX = scaledFont.getWidth() / measuredFont.getWidth();
        double scaleY = scaledFont.getHeight() / measuredFont.getHeight();

        // Mode 0 is plain drawString, 1 is glyph by glyph, and 2 is an image drawn through the
        // transform. Mode 0 is kept only when both axes are within 0.0001 of the fitted
        // size.
        int renderMode = 0;
        if (textTransform.isRotated())
        {   // for anything besides pure scale/translate, use image-based
            // rendering
            renderMode = 2;
        }
        else if ((Math.abs(scaleX - 1.0) > 0.0001) ||
                 (Math.abs(scaleY - 1.0) > 0.0001))
        {
            // determine if aspect ratio of scaled font has changed sufficiently
            // to skip glyph-based rendering
            double scaleRatio = (scaleX / scaleY);
            // A ratio of 0.75 to 1.33 is roughly a 3:4 stretch either way. For example, scaleX 1.2
            // and scaleY 1.0 gives 1.2, which selects glyphs.
            if ((scaleRatio >= 0.75) && (scaleRatio <= 1.33))
            {   // with small change in aspect ratio, use glyphs for rendering
                renderMode = 1;
            }
            else
            {
                renderMode = 2;
            }
        }
        // determine size of string with specified font
        CTextMetrics metrics = font.getTextMetrics(str);
        // The vertical offset is computed once for the whole block using the unscaled font's
        // metrics. Each line then moves down from there.
        double y2 = y + this.verticalOffset(metrics, horizAlign, vertAlign);

        Graphics unScaledGraphics = null;
        Transform2D unScaledTransform = null;
        double unScaleX = 1.0;
        if (renderMode != 0)
        {
            // The underline thickness uses the average of the two axis scales when the glyph
            // fitting is not exact.
            unScaleX = (scaleX + scaleY) * 0.5;
        }
        if (renderMode == 2)
        {
            unScaledTransform = new Transform2D(textTransform);
        }

        int pixelWidth = (int)(textScaledX+0.5);
        int pixelHeight = (int)(textScaledY+0.5);
        // computed but not used
        int smallRotatedFlag =
            (((pixelWidth >= 4) && (pixelHeight >= 4)) || (renderMode != 2))
            && (pixelWidth >= 3) && (pixelHeight >= 3) ? 0 : 1;
        // Text less than 2 pixels on both axes becomes one rectangle per line, and text less than
        // 4 becomes one per character. Text that is small on only one axis is still drawn
        // normally.
        boolean isTiny =
            (pixelWidth < 2) &&
            (pixelHeight < 2);

        boolean isSmall =
            ((pixelWidth < 4) &&
             (pixelHeight < 4));

        for (int i = 0; i < lines.length; i++)
        {
            if ((lines[i] == null) || (lines[i].length() == 0))
            {
                continue;
            }

            metrics = font.getTextMetrics(lines[i]);
            double x2 = x + this.horizontalOffset(metrics, horizAlign);
            if (isTiny)
            {   // very small text, just output a rectangle in place of the text
                this.getCanvas().addRect(x2, y2 - metrics.getAscent(),
                                   metrics.getWidth(), metrics.getAscent());
            }
            else if (isSmall && (metrics instanceof StringTextMetrics))
            {   // draw a rectangle for each glyph in the string.
                StringTextMetrics textMetrics = (StringTextMetrics)metrics;
                double xTemp = x2;

                for (int j = 0; j < lines[i].length(); j++)
                {
                    double deltaX = textMetrics.charAdvance(lines[i].charAt(j));
                    this.getCanvas().addRect(xTemp, y2 - metrics.getAscent(),
                                       deltaX, metrics.getAscent());
                    xTemp += deltaX;
                }
            }
            else
            {   // render using image-based or glyph-based rendering
                switch (renderMode)
                {
                    case 1:
                        this.drawGlyphs(x2, y2, textTransform, lines[i], metrics);
                        break;
                    case 2:
                        this.drawRotatedText(x2, y2, textTransform, lines[i], font, measuredFont);
                        break;
                    case 0:
                    default:
                        PAN_CtlPoint point = this.getGeometry().getCursorPoint();
                        point.setPoint(x2, y2);
                        point = textTransform.transform(point, point);
                        this.getGraphics().drawString(lines[i],
                                                      (int) Math.rint(point.x), (int) Math.rint(point.y));
                        break;
                }
            }
            // The underline is drawn in user space for every line that is not skipped, including
            // tiny lines drawn as boxes.
            if (measuredFont.isUnderline())
            {
                this.drawUnderline(x2, y2, metrics, unScaleX);
            }

            // position to next row
            y2 += metrics.getHeight() + metrics.getLeading();
        }

        // font was dereferenced above, so it is never null at this point. The Graphics font
        // changed to measuredFont, and this puts it back.
        if (font != null)
        {   // restore the original font
            this.getGraphics().setFont((Font) font);
            this.getState().setFont(font);
        }
    }

    /**
     * Not supported by this renderer; only logs a warning.
     */
    public void drawChars2(char[] chars, int start, int count,
                           double x, double y, int horizAlign, int vertAlign,
                           int[] xyPoints)
    {
        Messages.debugMsg("Warning: TextRenderer.drawChars called.  Does nothing.  Should call TextRendererImpl.drawChars.");
    }


    /**
     * Draws an underline for the specified string metrics, with the
     * starting position given by x & y.
     */
    protected void drawUnderline(double x, double y, CTextMetrics metrics,
                                 double scale)
    {
        // The result is discarded, but the shared dimensions buffer is overwritten as a side
        // effect.
        metrics.getTextDimensions(this.getGeometry().getDimensions());
        // we use a reasonable proportionate thickness to ensure it is visible
        // without being obnoxious
        double deltaY = metrics.getHeight();
        // Thickness is one sixteenth of the scaled line height, never less than 1. For height 32
        // and scale 1 this gives 2.
        float thickness = (float)Math.max(1.0, deltaY * scale / 16.0);
        double dv = metrics.getDescent() * 0.5;
        // since we plot with respect to center of line, we need to
        // offset by half the thickness
        double dthick = thickness / 2.0;
        double width = metrics.getWidth();
        // The start moves right by half the thickness and the length shrinks by the same amount,
        // so the line's right end stays at x + width.
        this.drawLine(thickness, x + dthick, y + dv, width - dthick);
    }

    /**
     * Draws a horizontal line with the specified thickness and length
     * starting at (x,y).
     */
    private void drawLine(float thickness, double x, double y, double width)
    {
        // The previous stroke is put back afterwards so that the temporary width does not affect
        // later shapes. If addLine throws, the stroke is not restored.
        CStroke stroke = this.getState().getStroke();
        WidthStroke wStroke = new WidthStroke(thickness);
        getState().setStroke(wStroke);
        getCanvas().addLine(x, y, x + width, y);
        getState().setStroke(stroke);
    }

    /**
     * Draws the specified string glyph by glyph using the current graphics.
     * Each glyph is positioned using the specified Transform2D (aligned at
     * the baseline).
     *
     * @param x  x-coordinate of the start of the string.
     * @param y  y-coordinate of the baseline of the string.
     * @param transform   transform used for positioning text
     *                    (aligned at baseline)
     * @param str   String to be rendered
     * @param metrics  The metrics to use for spacing of glyphs.
     */

    private void drawGlyphs(double x, double y, Transform2D transform,
                            String str, CTextMetrics metrics)
    {
        PAN_CtlPoint pt = this.getGeometry().getCursorPoint();
        double currentWidth = 0.0;
        char[] chars = new char[1];

        for (int i = 0; i < str.length(); i++)
        {
            char ch = str.charAt(i);
            pt.setPoint(x + currentWidth, y);
            pt = transform.transform(pt, pt);
            chars[0] = ch;
            this.getGraphics().drawChars(chars, 0, 1,
                                         (int) Math.rint(pt.x), (int) Math.rint(pt.y));
            // This cast assumes renderMode 1 is used only with StringTextMetrics, and any other
            // CTextMetrics throws ClassCastException.
            currentWidth +=
                ((StringTextMetrics)metrics).charAdvance(ch);
        }
    }

    /**
     * Using an image of the text, perform rotated text-based rendering.
     */
    private void drawRotatedText(double x, double y, Transform2D transform,
                                 String str, CFont font, CFont measuredFont)
    {
        final PAN_CtlDimensions dimensions = this.getGeometry().getDimensions();
        final CTextMetrics metrics = measuredFont.getTextMetrics(str);

        final PAN_CtlDimensions unscaledDimensions = metrics.getTextDimensions(dimensions);
        // Adding 1.5 and truncating rounds up with a margin. A width of 40.2 gives 41.
        int w = (int)(unscaledDimensions.getWidth() + 1.5);  //Oversize by 1.5
        int h = (int)(unscaledDimensions.getHeight() + 1.5);  // so there's no chance of clipping

        Component component = this.getComponent();
        if (component == null)
        {
            Messages.error("Couldn't create image from NULL component");
            return;
        }
        Image img = component.createImage(w, h);
        if (img == null)
        {   // on errors just return
            Messages.error("Couldn't create image from component " + component);
            return;
        }
        // make sure that the background won't be the same as the text color
        Color textColor = this.getGraphics().getColor();
        // The background only has to differ from the text colour. The image renderer treats it as
        // transparent, so gray text switches to a black background.
        Color backgroundColor = textColor.equals(Color.gray)?
                                Color.black : Color.gray;

        Graphics offScreenGfx = img.getGraphics();
        offScreenGfx.setFont((Font) measuredFont);
        offScreenGfx.setColor(backgroundColor);
        offScreenGfx.fillRect(0, 0, w, h);
        offScreenGfx.setColor(textColor);

        offScreenGfx.drawString(str, 0, (int)Math.rint(metrics.getAscent()));
        PAN_Rectangle textRect = this.getGeometry().getClipRectangle();
        Transform2D textTransform = new Transform2D();
        textTransform.identity();
        // Order matters: the image top moves to the baseline, then it is scaled back to the
        // requested size, then placed at x and y, and then the view transform is applied.
        textTransform.translate(0.0, -metrics.getAscent());
        // scale the image from the measured font size to the requested size
        textTransform.scale(font.getWidth() / measuredFont.getWidth(),
                        font.getHeight() / measuredFont.getHeight());
        textTransform.translate(x, y);
        textTransform.applyTransform(transform);
        textRect.setRectangle(0.0, 0.0, w, h);
        this.getImageRenderer().drawImage(img, textRect, null, null, textTransform, null, backgroundColor);
        // flush frees the image's native resources because a new image is made for each line.
        img.flush();
    }

    /**
     * Returns the horizontal offset in user space.
     */
    protected final double horizontalOffset(CTextMetrics metrics, int horizAlign)
    {
        double hOffset = 0.0;
        PAN_CtlDimensions dim = metrics.getTextDimensions(this.getGeometry().getDimensions());
        // Bits 0 and 1 set the horizontal alignment: 1 is centre, 2 is right, and 0 or 3 is left.
        switch (horizAlign & 3)
        {
            case 1: // centered
                hOffset = -dim.getWidth() / 2.0;
                break;
            case 2: // right aligned
                hOffset = -dim.getWidth();
                break;
            default:
                break;
        }
        return hOffset;
    }

    /**
     * Returns the vertical offset in user space.
     */
    protected final double verticalOffset(CTextMetrics metrics, int horizAlign,
                                          int vertAlign)
    {
        double vOffset = 0.0;
        PAN_CtlDimensions dim = metrics.getTextDimensions(this.getGeometry().getDimensions());

        // Bits 2 and 3 of horizAlign, not vertAlign, shift the whole block by its height. The
        // height comes from the full string's metrics.
        switch(horizAlign & 0xc)
        {
            case 4: // vertically centered
                vOffset -= dim.getHeight() * 0.5;
                break;
            case 8: // bottom aligned
                vOffset -= dim.getHeight();
                break;
            default:
                break;
        }

        // The baseline adjustment comes from vertAlign: 0 raises by half the descent, 1 centres
        // the line on y, and 2 puts the top at y. Other values leave y as the baseline.
        switch(vertAlign)
        {
            case 0:
            {
                vOffset -= metrics.getDescent() * 0.5;
                break;
            }
            case 1:
            {
                vOffset += metrics.getAscent()
                    - metrics.getHeight() * 0.5;
                break;
            }
            case 2:
            {
                vOffset += metrics.getAscent();
                break;
            }
            default:
                break;
        }

        return vOffset;
    }

    /**
     * Creates and returns a font object. This method should be overridden if
     * a client other than AWT is making use of this class.
     *
     * @param name the font name.
     * @param style the font style.
     * @param size  the font point size.
     */
    protected CFont createFont(String name, int style, int size)
    {
        return new ScalableFont(name, style, size);
    }

    /**
     * Creates and returns a font object. This method should be overridden if
     * a client other than AWT is making use of this class.
     *
     * @param name the font name.
     * @param style the font style.
     * @param width  the font width.
     * @param height  the font height.
     */
    protected CFont createScaledFont(String name, int style, double width, double height)
    {
        return new ScalableFont(name, style, width, height);
    }

    /**
     * Returns the reference size used by this renderer.
     */
    protected int getReferenceSize()
    {
        return 144;
    }

}
