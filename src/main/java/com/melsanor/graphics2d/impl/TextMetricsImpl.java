package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.util.StringUtil;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 *	A specialized class to support measuring string extents.
 */
class TextMetricsImpl implements CTextMetrics
{

	/**
	 *	The string to be measured.
	 */
	private String text = null;
	/**
	 * When chars is set, only the range from offset for length characters is measured, and text
	 * stays null.
	 */
	private char[] chars = null;
	private int offset = 0;
	private int length = 0;
	/**
	 * Advances are only kept when the array covers offset plus length, so later loops may index
	 * them without a bounds check.
	 */
	private int[] charAdvances = null;

	/**
	 *	Font to be measured.
	 */
	private CFont font;

	/**
	 *	LineMetrics for the text.
	 */
	private LineMetrics lineMetrics;

	/**
	 *	FontRenderContext for the specified region, including antialiasing
	 *	parameters.
	 */
	private FontRenderContext fontRenderContext;

	/**
	 *	Width is the string length (width) - cached for future calls.
	 */
	private double cachedWidth = -1;

	/**
	 *	Average character width for this string.
	 */
	private double cachedAverageCharWidth = -1;

	private PAN_CtlDimensions cachedDimensions = null;
	/**
	 * Null means the chars range has not been scanned yet; hasNewline fills it once.
	 */
	private Boolean containsNewline = null;

	/**
	 *	Create a TextMetricsImpl for the specified string,
	 *	using the specified pre-scaled font.
	 *
	 *	@param	text The string to be measured.
	 *	@param	font The font for this object.
	 */
	public TextMetricsImpl(String text, CFont font)
	{
		this.text = text;
		this.font = font;
		// The render context has an identity transform with antialiasing and fractional metrics
		// on, so measurements do not depend on any device.
		this.fontRenderContext = new FontRenderContext(null, true, true);
		this.lineMetrics = ((ScalableFont)font).getLineMetrics(text, fontRenderContext);
	}

	/**
	 *	Create a TextMetricsImpl for the specified character array,
	 *	using the specified pre-scaled font.
	 *
	 *	@param	chars The array of characters to be measured.
	 *	@param	offset The start position of the measurement in the array.
	 *	@param	length The number of characters to measure.
	 *	@param	font The font for this object.
	 *	@param	advances The specific spacing to be applied between
	 *			characters in the string to be measured.
	 *
	 */
	public TextMetricsImpl(char[] chars, int offset, int length, CFont font, int[] advances)
	{

		this.chars = chars;
		this.offset = offset;
		this.length = length;
		this.font = font;

		// Ok if this turns out to be null.
		if (advances != null && advances.length >= offset + length)
		{
			charAdvances = advances;
		}

		this.fontRenderContext = new FontRenderContext(null, true, true);
		this.lineMetrics = ((ScalableFont)font).getLineMetrics(chars, offset, offset + length, fontRenderContext);
	}


	/**
	 *	Return the line height of the text.
	 *	@return the line height.
	 */
	@Override
	public double getHeight()
	{
		return lineMetrics.getHeight();
	}


	/**
	 *	Return the string length (width).
	 *	@return the length (width) of the string.
	 */
	@Override
	public double getWidth()
	{

		// Check to see if already cached.
		if (cachedWidth >= 0)
		{
			return cachedWidth;
		}

		String fullString = null;
		int[] fullCharAdvances = null;
		double fullWidth = 0;

		// Get a string to measure, if possible.
		if (chars != null)
		{
			// A char range is only turned into a string when it has lines to split; otherwise it
			// is measured whole below.
			if (this.hasNewline())
			{
				fullString = new String(chars, offset, length);
				if (charAdvances != null)
				{
					fullCharAdvances = copyIntRange(charAdvances, offset, length);
				}
			}
		}
		else
		{
			fullString = text;
		}

		String[] lines = null;
		int[] advances = null;
		Object[] objects = null;

		if (fullString != null)
		{

			if (fullCharAdvances == null)
				lines = StringUtil.splitLines(fullString);
			else
			{
				// With advances, the width of each line is the sum of its advances rather than a
				// measured width.
				objects = StringUtil.splitWithWeights(fullString, "\n", fullCharAdvances);
				lines = (String[]) objects[0];
				advances = (int[]) objects[1];
			}
			// The width of multi-line text is the widest line, not the sum of the lines.
			for (int n = 0; lines != null && n < lines.length; n++)
			{
				if (advances == null)
				{
					fullWidth = Math.max(fullWidth, ((ScalableFont)font).getStringBounds(lines[n], fontRenderContext).getWidth());
				}
				else
					fullWidth = Math.max(fullWidth, advances[n]);
			}

		}
		else
		{
			// do it without splitting the string.

			// This does the real work of finding the length - all other
			// calls to get the width will take advantage of the cached
			// value.  Use the font metrics to get the string width.
			fullWidth = ((ScalableFont)font).getStringBounds(chars, offset, offset + length, fontRenderContext).getWidth();

			// Using char advances overrides the use of font metrics to
			// calculate width.
			if (charAdvances != null)
			{
				fullWidth = 0;
				for (int n = offset; n < offset + length; n++)
				{
					fullWidth += charAdvances[n];
				}
			}
		}

		cachedWidth = fullWidth;
		return cachedWidth;
	}

	private static int[] copyIntRange(int[] array, int offset, int length)
	{
		int[] result = new int[length];
		System.arraycopy(array, offset, result, 0, length);
		return result;
	}

	/**
	 *	Return the average character width.
	 *	Use when word wrapping occurs for a string.
	 */
	public double getAverageCharWidth()
	{
		// Check to see if width is already cached.
		if (cachedAverageCharWidth >= 0)
		{
			return cachedAverageCharWidth;
		}

		String fullString = null;
		double fullWidth = 0;
		double charCount = 0;


		// Get a string to measure, if possible.
		if (chars != null)
		{
			if (this.hasNewline())
			{
				fullString = new String(chars, offset, length);
			}
		}
		else
		{
			fullString = text;
		}

		// Calculate a non-default average.
		if (fullString != null)
		{

			// This string contains newlines.
			String[] lines = null;
			lines = StringUtil.splitLines(fullString);

			for (int n = 0; lines != null && n < lines.length; n++)
			{
				// Empty lines are skipped so they add neither width nor characters to the average.
				if (lines[n].length() > 0)
				{
					fullWidth += ((ScalableFont)font).getStringBounds(lines[n], fontRenderContext).getWidth();
					charCount += lines[n].length();
				}
			}

		}
		else
		{
			// Don't split this string - avoid counting newlines.
			if (length > 0)
			{
				fullWidth = ((ScalableFont)font).getStringBounds(chars, offset, offset + length, fontRenderContext).getWidth();
				charCount = length;
			}
		}


		// Cache average to avoid re-calculation.
		this.cachedAverageCharWidth = charCount > 0 ? fullWidth / charCount : 0;

		return cachedAverageCharWidth;
	}



	@Override
	public double getAscent()
	{
		return lineMetrics.getAscent();
	}

	@Override
	public double getDescent()
	{
		return lineMetrics.getDescent();
	}


	@Override
	public double getLeading()
	{
		return lineMetrics.getLeading();
	}


	/**
	 *	Return the PAN_CtlDimensions of the string.
	 *	@return PAN_CtlDimensions for this text string.
	 */
	@Override
	public PAN_CtlDimensions getTextDimensions()
	{

		return getTextDimensions(null);
	}

	/**
	 *	Return the PAN_CtlDimensions of the string. The dimensions are
	 *	calculated once and cached.
	 *	@param dimensions Not used.
	 *	@return PAN_CtlDimensions for this text string.
	 */
	@Override
	public PAN_CtlDimensions getTextDimensions(PAN_CtlDimensions dimensions)
	{

		// Use cached dimensions for this string if possible.  This is
		// the basic case - only calculation if needed.
		if (cachedDimensions != null)
		{
			return cachedDimensions;
		}

		double fullHeight = 0.0;
		double fullWidth = 0.0;

		// Create a reference sized font object to get consistent measurement values.
		ScalableFont scFont = new ScalableFont(font.getName(), font.getExtendedStyle(), 1024);

		String fullString = null;
		int[] fullCharAdvances = null;
		// Get a string to measure, if possible.
		if (chars != null)
		{
			if (this.hasNewline())
			{
				fullString = new String(chars, offset, length);
				if (charAdvances != null)
				{
					fullCharAdvances = copyIntRange(charAdvances, offset, length);
				}
			}
		}
		else
		{
			fullString = text;
		}

		String[] lines = null;
		int[] advances = null;
		Object[] objects = null;

		if (fullString != null)
		{

			if (fullCharAdvances == null)
				lines = StringUtil.splitLines(fullString);
			else
			{
				objects = StringUtil.splitWithWeights(fullString, "\n", fullCharAdvances);
				lines = (String[]) objects[0];
				advances = (int[]) objects[1];
			}
			for (int n = 0; lines != null && n < lines.length; n++)
			{
				Rectangle2D bounds = scFont.getStringBounds(lines[n], fontRenderContext);
				// Multi-line height is the sum of each line's bounds height, with no leading
				// between lines.
				fullHeight += bounds.getHeight();
				if (advances == null)
				{
					fullWidth = Math.max(fullWidth, bounds.getWidth());
				}
				else
					fullWidth = Math.max(fullWidth, advances[n]);
			}

		}
		else
		{
			Rectangle2D bounds;
			// do it without splitting the string.

			// Calculate width and height using the bounds of the whole string.
			bounds = scFont.getStringBounds(chars, offset, offset + length, fontRenderContext);
			fullHeight = bounds.getHeight();
			fullWidth = bounds.getWidth();

			// Character advances override the measured width.
			if (charAdvances != null)
			{
				fullWidth = 0;
				for (int n = offset; n < offset + length; n++)
				{
					fullWidth += charAdvances[n];
				}
			}
		}

		if (cachedDimensions == null)
		{
			cachedDimensions = new PAN_CtlDimensions();
		}


		// Adjust for reference sized font.
		double widthScale = font.getWidth() / scFont.getAvgCharWidth();
		double heightScale = font.getHeight() / scFont.getHeight();

		cachedDimensions.setWidth(charAdvances != null ? fullWidth : fullWidth * widthScale);
		cachedDimensions.setHeight(fullHeight * heightScale);

		return cachedDimensions;
	}

	private boolean hasNewline()
	{
		if (containsNewline == null)
		{
			containsNewline = Boolean.FALSE;

			int upperBound = offset + length;
			for (int i = offset; i < upperBound; i++)
			{
				// The scan does not stop at the first newline, but the result is computed only
				// once.
				if (chars[i] == '\n')
				{
					containsNewline = Boolean.TRUE;
				}
			}
		}
		return containsNewline.booleanValue();
	}

	/**
	 *	Create a pretty String describing this object.
	 *	@return String representation of the metrics
	 */
	@Override
	public String toString()
	{
		// This triggers the cached dimension calculation, so calling toString can cost a full
		// measurement.
		return "TextMetrics for string = " + (chars == null ? text : new String(chars, offset, length)) + ", font = " + font + " : height = " + getHeight() + " ascent = " + getAscent() + " descent = " + getDescent() + " leading = " + getLeading() + " dimensions = " + getTextDimensions(null);
	}



}
