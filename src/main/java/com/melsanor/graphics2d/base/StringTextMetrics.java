package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.impl.ScalableFont;
import com.melsanor.util.StringUtil;
import java.awt.FontMetrics;

/**
 * String based utility class for getting font metrics information.
 */
class StringTextMetrics implements CTextMetrics
{
    //-----------------------------------------------------
    // DAT - Class Data
    //-----------------------------------------------------

    /**
     * The computed font metrics.
     */
    private final FontMetrics fontMetrics;

    /**
     * The font that we're doing this for.
     */
    private final CFont font;

    /**
     * The string that we're representing.
     */
    private final String text;

    /**
     * Ratio between the requested font size and the reference font size.
     */
    private final PAN_CtlPoint scale;

    //-----------------------------------------------------
    // CON - Constructors
    //-----------------------------------------------------

    /**
     * Creates a new instance.
     *
     * @param   str     string to be measured
     * @param   font    font to be used for measuring
     */
    public StringTextMetrics(final String str, final CFont font)
    {
        this.text = str;
        this.font = font;
        // measure at a fixed reference size, then scale to the font's size
        final ScalableFont scalableFont = new ScalableFont(
            font.getName(), font.getExtendedStyle(),
            1024);
        // Metrics come from the 1024-size reference font, so every raw value must be multiplied by
        // scale before it is returned.
        this.fontMetrics = new java.awt.Canvas().getFontMetrics(scalableFont);
        // Ratio of the requested size to the reference size, for example 12 / 1024, which is about
        // 0.0117 per axis. A font width or height of zero gives a zero scale, so every measurement
        // becomes zero.
        this.scale = new PAN_CtlPoint(this.font.getWidth() / scalableFont.getWidth(),
                                      this.font.getHeight() / scalableFont.getHeight());
    }

    //------------------------------------------
    // PUB - CTextMetrics Interface Methods
    //------------------------------------------

    /**
     * Returns the total height of the font.
     */

    public double getHeight()
    {
        // Height, ascent, descent and leading scale by y only, and widths scale by x only, so a
        // font that is stretched in one direction stays consistent.
        return this.fontMetrics.getHeight() * this.scale.y;
    }

    /**
     * Returns the total width of the string.
     */
    public double getWidth()
    {
        return this.measureLines(StringUtil.splitLines(this.text));
    }

    /**
     * Returns the max width of an array of lines.
     */
    public double measureLines(String[] lines)
    {
        double maxWidth = 0.0;
        // A null array is treated as having no lines and gives a width of 0.
        for (int i = 0; (lines != null) && (i < lines.length); i++)
        {
            // Null and empty lines are skipped, so text that is all blank gives 0 width and gets
            // no italic allowance.
            if ((lines[i] != null) && (lines[i].length() > 0))
            {
                maxWidth = Math.max(maxWidth,
                                    this.fontMetrics.stringWidth(lines[i]));
            }
        }
        if ((maxWidth > 0.0) && this.font.isItalic())
        {   // add width of italic extra, using width of 'X' as measure
            // The italic allowance is added in reference units before scaling. With an 'X' 600
            // wide, 600 / 3 adds 200, and the division is integer division if charWidth returns
            // int.
            maxWidth += this.fontMetrics.charWidth('X') / 3;
        }

        return maxWidth * this.scale.x;
    }

    /**
     * Returns the ascent above the baseline.
     */
    public double getAscent()
    {
        return this.fontMetrics.getAscent() * this.scale.y;
    }

    /**
     * Returns the descent below the baseline.
     */
    public double getDescent()
    {
        return this.fontMetrics.getDescent() * this.scale.y;
    }

    /**
     * Returns the leading (inter-line spacing).
     */
    public double getLeading()
    {
        return this.fontMetrics.getLeading() * this.scale.y;
    }

    /**
     * Returns a dimensions object that contains the width and height of the
     * string metric.
     */
    public PAN_CtlDimensions getTextDimensions()
    {
        return this.getTextDimensions(null);
    }

    /**
     * Returns the dimensions of the text string.  The object will be
     * allocated if null is passed in as the argument.
     */
    public PAN_CtlDimensions getTextDimensions(PAN_CtlDimensions dim)
    {
        // Passing a buffer avoids allocating a new object, and its contents are overwritten.
        if (dim == null)
        {
            dim = new PAN_CtlDimensions();
        }

        final String[] lines = StringUtil.splitLines(this.text);
        dim.setWidth(this.measureLines(lines));
        // Height is the line count times the full font height, and leading is not included. For 3
        // lines at height 14.0 this gives 42.0.
        dim.setHeight(Math.max(0.0, lines.length * this.getHeight()));
        return dim;
    }

    //-----------------------------------------------------
    // PUB - Compound Geometry Accessors
    //-----------------------------------------------------

    /**
     * Returns the advance width for the specified char.
     */
    public double charAdvance(final char ch)
    {
        return this.fontMetrics.charWidth(ch) * this.scale.x;
    }

    /**
     * Returns a string representation of the receiver.
     */
    public String toString()
    {
        return "TextMetrics for string = " + this.text
            + ", font = " + this.font
            + " : height = " + this.getHeight()
            + " ascent = " + this.getAscent()
            + " descent = " + this.getDescent()
            + " leading = " + this.getLeading()
            + " dimensions = " + this.getTextDimensions(null);
    }
}
