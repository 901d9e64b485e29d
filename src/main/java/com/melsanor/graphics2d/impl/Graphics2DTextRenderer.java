package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics2d.base.GraphicsState;
import com.melsanor.graphics2d.base.ShapeBuffers;
import com.melsanor.graphics2d.base.TextRenderer;
import com.melsanor.util.StringUtil;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * Graphics2D interface for text rendering.
 *
 * @see TextRenderer
 */
class Graphics2DTextRenderer extends TextRenderer
{


	private ShapeConverter renderState;

	/**
	 * Creates a Graphics2D-specific renderer for text.
	 *
	 * @param	g Graphics object (Graphics2D assumed)
	 * @param	state Graphics state.
	 * @param	buffers Buffers for shape renderers.
	 * @param	renderState Converter for Java2D shapes and transforms.
	 */
	public Graphics2DTextRenderer(
			Graphics g,
			GraphicsState state,
			ShapeBuffers buffers,
			ShapeConverter renderState)
	{
		super(g, state, buffers, null, null, null);
		this.renderState = renderState;
	}

	/**
	 * Returns Graphics 2D object underlying PAN Canvas class.
	 *
	 * @return Graphics 2D object
	 */
	protected Graphics2D getCanvas()
	{
		return (Graphics2D) getGraphics();
	}

	/**
	 * Returns the shape converter.
	 */
	private ShapeConverter getImageRenderer()
	{
		return renderState;
	}



	/**
	 * Draws a text string line by line with the current font and transform.
	 *
	 * @param str Text to be drawn; lines are separated by newlines.
	 * @param x x position.
	 * @param y y position.
	 * @param xScale Horizontal placement value passed to the offset calculations.
	 * @param yScale Vertical placement value passed to the offset calculation.
	 */
	@Override
	public void drawString2(String str, double x, double y, int xScale, int yScale)
	{

		// Nothing to draw.
		if (str == null || str.length() == 0)
			return;

		String[] lines = StringUtil.splitLines(str);
		if (lines == null || lines.length == 0)
			return;

		// Get required attributes of this text, which include the font, its
		// size and transform.
		Transform2D transform = getState().getTransform();
		CFont font = getState().getFont();

		CFont tmpFont = null;
		// Text is laid out with a reference-size font, and the real size comes from scaling the
		// transform, so glyph shapes and metrics do not depend on the requested size.
		tmpFont = createFont(font.getName(), font.getExtendedStyle(), getReferenceSize());
		getGraphics().setFont((Font) tmpFont);

		Transform2D fontTransform = getGeometry().getTransform();
		PAN_CtlPoint scale = getGeometry().getScalePoint();

		applyFontScale(transform, font, tmpFont, fontTransform, scale);

		// Positions are divided by the font scale because the drawing transform scales them back
		// up.
		double cy = y / scale.y;

		CTextMetrics m = tmpFont.getTextMetrics(str);
		cy += verticalOffset(m, xScale, yScale);
		double cx = x / scale.x;

		for (int i = 0; i < lines.length; i++)
		{
			CTextMetrics lineMetrics = tmpFont.getTextMetrics(lines[i]);
			double xOffset = horizontalOffset(lineMetrics, xScale);
			if (lines[i] != null && lines[i].length() != 0)
			{
				// Each line gets a copy of the font transform, because drawTextLine overwrites it
				// with its inverse.
				drawTextLine(lines[i], cx + xOffset, cy, new Transform2D(fontTransform), tmpFont);
			}
			// Lines advance by height plus leading in reference units.
			cy += lineMetrics.getHeight() + lineMetrics.getLeading();
		}

		// The original font is put back because the reference font was set on the Graphics object
		// above.
		if (font != null)
		{
			// restore the old font.
			getGraphics().setFont((Font) font);
			getState().setFont(font);
		}
	}

	private void applyFontScale(
			Transform2D transform,
			CFont font,
			CFont tmpFont,
			Transform2D fontTransform,
			PAN_CtlPoint scale)
	{
		fontTransform.setTransform(transform);

		// The scale is the ratio of the real font to the reference font; for example a height of
		// 12 against 1024 gives 12/1024.
		scale.y = font.getHeight() / tmpFont.getHeight();
		scale.x = font.getWidth() / tmpFont.getWidth();

		PAN_CtlPoint pt = fontTransform.getOffset();

		double angle = fontTransform.getRotationAngle();

		// Scale around the offset, along the rotated axes.
		fontTransform.translate(-pt.x, -pt.y);
		fontTransform.rotate(-angle);
		fontTransform.scale(scale.x, scale.y);
		fontTransform.rotate(angle);
		fontTransform.translate(pt);
	}


	/**
	 * Draws a range of characters with the current font and transform.
	 *
	 * @param chars Characters to be drawn.
	 * @param offset First character to draw.
	 * @param length Number of characters to draw.
	 * @param x x position.
	 * @param y y position.
	 * @param xScale Horizontal placement value passed to the offset calculations.
	 * @param yScale Vertical placement value passed to the offset calculation.
	 * @param charAdvances Optional advance for each character.
	 */
	@Override
	public void drawChars2(char[] chars, int offset, int length, double x, double y, int xScale, int yScale, int[] charAdvances)
	{

		// Nothing to draw.
		if (chars == null || length == 0)
			return;

		// Get required attributes of this text, which include the font, its
		// size and transform.
		Transform2D transform = getState().getTransform();
		CFont font = getState().getFont();

		CFont tmpFont = null;
		tmpFont = createFont(font.getName(), font.getExtendedStyle(), getReferenceSize());

		getGraphics().setFont((Font) tmpFont);

		Transform2D fontTransform = getGeometry().getTransform();
		PAN_CtlPoint scale = getGeometry().getScalePoint();

		applyFontScale(transform, font, tmpFont, fontTransform, scale);

		double cy = y / scale.y;

		CTextMetrics m = tmpFont.getTextMetrics(chars, offset, length, charAdvances);
		cy += verticalOffset(m, xScale, yScale);
		double xOffset = horizontalOffset(m, xScale);

		double cx;

		// If there are character advances set then the horizontal offset
		// is scaled by the font scale factor as well.
		if ((charAdvances != null) && (charAdvances.length >= offset + length))
		{
			cx = (x + xOffset) / scale.x;
		}
		else
		{
			cx = x / scale.x + xOffset;
		}

		drawCharsWithAdvances(chars, offset, length, cx, cy, fontTransform, tmpFont, charAdvances, scale.x);

		if (font != null)
		{
			// restore the old font.
			getGraphics().setFont((Font) font);
			getState().setFont(font);
		}
	}


	/**
	 * Draw a line of text, determined by the x,y point of the baseline.
	 *
	 * @param	str String to draw.
	 * @param	x Left edge.
	 * @param	y Baseline of the text.
	 * @param	fontTransform Transform to apply to the font.
	 * @param	tmpFont Font to draw.
	 */
	protected void drawTextLine(String str, double x, double y, Transform2D fontTransform, CFont tmpFont)
	{

		// Text above 20 device units is antialiased and smaller text is not, and the hint is set
		// back to on afterwards.
		double h2do = tmpFont.getHeight() * fontTransform.getScaleDouble();

		if (h2do > 20.0)
			getCanvas().setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		else
			getCanvas().setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);


		AffineTransform old = getCanvas().getTransform();
		AffineTransform fontXForm = getImageRenderer().getAffineTransform();

		// Only the linear part goes into the graphics transform; the translation is applied to the
		// point, because setting it here as well would apply it twice.
		fontXForm.setTransform(
				fontTransform.getM11(),
				fontTransform.getM21(),
				fontTransform.getM12(),
				fontTransform.getM22(),
				0,
				0
				);

		Transform2D invTransform2D = getImageRenderer().toTransform2D(fontXForm, getImageRenderer().getTransform2D());

		fontXForm.preConcatenate(old);

		getCanvas().setTransform(fontXForm);

		PAN_CtlPoint pt = getImageRenderer().getTmpPoint1();
		pt.setPoint(x, y);

		fontTransform.transform(pt, pt);

		// The font transform is replaced by the inverse of its linear part, leaving just the
		// translated position for the drawString call.
		invTransform2D.inverse(fontTransform);

		fontTransform.transform(pt, pt);

		// Draw the string.
		getCanvas().drawString(str, (float) pt.x, (float) pt.y);

		if (tmpFont.isUnderline() || tmpFont.isStrikeThrough())
		{
			CTextMetrics m = tmpFont.getTextMetrics(str);
			if (tmpFont.isUnderline())
				drawTextDecoration(pt.x, pt.y, m, m.getWidth(), 1.0);
			if (tmpFont.isStrikeThrough())
				drawTextDecoration(pt.x, pt.y - m.getAscent() / 2.0, m, m.getWidth(), 1.0);
		}

		getCanvas().setTransform(old);
		// Afterwards the hint is always left on, whatever it was before.
		if (h2do <= 20.0)
			getCanvas().setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	protected void drawCharsWithAdvances(char[] chars, int offset, int length, double x, double y, Transform2D fontTransform, CFont tmpFont, int[] charAdvances, double scale)
	{

		boolean hasAdvances = false;

		AffineTransform old = getCanvas().getTransform();
		AffineTransform fontXForm = getImageRenderer().getAffineTransform();

		fontXForm.setTransform(
				fontTransform.getM11(),
				fontTransform.getM21(),
				fontTransform.getM12(),
				fontTransform.getM22(),
				fontTransform.getXOffset(),
				fontTransform.getYOffset()
				);


		fontXForm.preConcatenate(old);

		getCanvas().setTransform(fontXForm);


		// Used to determine if each character has a custom advance width.
		if ((charAdvances != null) && (charAdvances.length >= offset + length))
		{
			hasAdvances = true;

			// The baseline is the same for every character.
			int discreteY = (int) Math.round(y);

			double tmpX = 0.0;

			for (int i = offset; i < (offset + length); i++)
			{
				getCanvas().drawChars(chars, i, 1, (int) Math.round(x + (tmpX / scale)), discreteY);
				tmpX += charAdvances[i];
			}
		}
		else
		{
			long x2 = Math.round(x);
			long y2 = Math.round(y);
			getCanvas().drawChars(chars, offset, length, (int) x2, (int) y2);
		}

		if (tmpFont.isUnderline() || tmpFont.isStrikeThrough())
		{
			CTextMetrics m = tmpFont.getTextMetrics(chars, offset, length, charAdvances);
			// Get total width of text
			double tmpWidth = 1.0;

			// Since the graphics object was scaled by the font/text scale, then
			// this scale needs to be divided back out of the width.
			if (hasAdvances)
			{
				// The advance total is in scaled units, so it is divided by the scale to match the
				// scaled graphics transform.
				tmpWidth = m.getWidth() / scale;
			}
			else
			{
				tmpWidth = m.getWidth() * 1.0;
			}

			if (tmpFont.isUnderline())
			{
				drawTextDecoration(x, y, m, tmpWidth, 1.0);
			}

			if (tmpFont.isStrikeThrough())
			{
				// Adjust position for strikethrough
				y -= m.getAscent() / 2.0;

				drawTextDecoration(x, y, m, tmpWidth, 1.0);
			}
		}

		getCanvas().setTransform(old);
	}


	/**
	 * Draw text decorations, such as underline and strikethrough.
	 *
	 * @param	x				x position of the baseline
	 * @param	y				y position of the baseline
	 * @param	m				Metrics for the font being drawn
	 * @param	displayWidth	Total width of the decoration line.
	 * @param	scale			Scale of the graphics context.
	 */
	protected void drawTextDecoration(double x, double y, CTextMetrics m, double displayWidth, double scale)
	{
		// computation of float width from double computation:
		float width = (float) Math.max(1, m.getHeight() * scale / 16.0);
		double vertPos = m.getDescent() * 0.5;
		// Half the line width in unscaled units, so the line ends stay
		// within the text width.
		double hlw = width / (scale * 2.0);
		drawDecorationLine(width, x + hlw, y + vertPos, displayWidth - hlw * 2.0, scale);

	}

	private void drawDecorationLine(float width, double x, double y, double totalWidth, double scale)
	{
		BasicStrokeImpl stroke = new BasicStrokeImpl(width);
		// The stroke is scaled by the inverse of the graphics scale so its width stays as
		// computed.
		stroke.setScale(1.0 / scale);
		getCanvas().setStroke(stroke);
		getCanvas().draw(getImageRenderer().makeLine2D(x, y, x + totalWidth, y));
		// The state's stroke is put back after drawing; when the state has none, the decoration
		// stroke stays set on the canvas.
		CStroke oldStroke = getState().getStroke();
		if (oldStroke != null)
		{
			getCanvas().setStroke((BaseStroke) oldStroke);
		}
	}




	/**
	 * Factory method to create a font.  Subclass can override this method
	 * if a different default font is desired.
	 *
	 *	@param	name The name of the font.
	 *	@param	style Font styles as modeled in this interface.
	 *	@param	size The point size.
	 *	@return A font.
	 */
	@Override
	protected CFont createFont(String name, int style, int size)
	{
		return new ScalableFont(name, style, size);
	}


	/**
	 * Factory method to create a font.  Subclass can override this method
	 * if a different default font is desired.
	 *
	 *	@param	name The name of the font.
	 *	@param	style Font styles as modeled in this interface.
	 *	@param	width The reference width.
	 *	@param	height The reference height.
	 *	@return A font.
	 */
	@Override
	protected CFont createScaledFont(String name, int style, double width, double height)
	{
		return new ScalableFont(name, style, width, height);
	}

	/**
	 *	Get the reference size.
	 *	@return int reference size.
	 */
	@Override
	protected int getReferenceSize()
	{
		// This must match the 1024 reference size used by TextMetricsImpl for its dimensions.
		return 1024;
	}

}
