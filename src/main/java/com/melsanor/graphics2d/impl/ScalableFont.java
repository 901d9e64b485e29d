package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.util.Profile;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * This is a set of methods for scalable fonts.
 */
public class ScalableFont extends Font implements CFont {

  // the actual reference font size
  public final static int REFERENCE_SIZE = 1024;

  // Measure all fonts using this sample text.  We assume that the client
  //  will probably draw text containing both letters and spaces.
  //  Please don't change this as a font's metrics shouldn't change unless
  //  the font itself changes.
  private final static String SAMPLE_TEXT = "abcdefghijklmnopqrstuvwxyz      .";

  /**
   * Metrics of this font: x is the character width, y the character height
   *  and z the value returned by getDoubleFontSize.
   */
  protected final PAN_CtlPoint metrics = new PAN_CtlPoint(10.0, 6.0, 12.0);

  private double  size;
  private int extendedStyle;


  /**
   * Create a Scalable Font from a regular Java font.  This will scale the
   *  Java font to create one suitable for our use internally.
   *
   * @param fontToCopy a java as the basis for this font.  In all likelihood
   *               our client wants to save off the font name or something.
   */
  public ScalableFont(Font fontToCopy) {
    this(fontToCopy.getName(), extendedStyleOf(fontToCopy), fontToCopy.getSize());
  }

  /**
   * Create a scaleable font.  Our internal font will actually be a ,
   *  suitably scaled version, of our specified font.
   *
   * @param name name of the font
   * @param style: the style of the font to use.
   * @param fontSize size of the new Java font to use.  Our own specific metrics
   *  for the new font will take take care of scaling the font to the actual
   *  size, width, and height that we want.
   */
  public ScalableFont(String name, int style, int fontSize) {
    // The AWT font is built at the requested size, but the metrics are then measured at
    // REFERENCE_SIZE and scaled down by fontSize/1024, so width and height track the font at any
    // size without rounding from small point sizes. For example fontSize 12 scales a measured
    // height of 1200 to about 14.06.
    super(nameOrDefault(name), maskStyle(style), fontSize);

    // measure the metrics of the underlying java font at the reference size
    measureMetrics(getName(), style, REFERENCE_SIZE, metrics);
    // adjust our desired width and height into our reference size
    metrics.scale(fontSize / (double)REFERENCE_SIZE);
    metrics.z = fontSize;
    // Only the low two bits reach the AWT style; the full value is kept here so the underline (4)
    // and strikethrough (8) bits survive.
    extendedStyle = style;
  }

  /**
   * Create a scaleable font.  Our internal font will actually be a ,
   *  suitably scaled version, of our specified font.
   *
   * @param name name of the font
   * @param style: the style of the font to use.
   * @param width: the desired character width
   * @param height: the desired character height
   */
  public ScalableFont(String name, int style, double width, double height) {
    this(name, style, new PAN_CtlPoint(width, height));
  }

  /**
   * Create a scaleable font.  Our internal font will actually be a ,
   *  suitably scaled version, of our specified font.
   *
   * @param name name of the font
   * @param style: the style of the font to use.
   * @param scale The values in this point have the following meaning
   *  x - character width
   *  y - character height
   *  z - handled externally - a space holder for the extra scaling which may
   *    be required by the requested size.
   */
  public ScalableFont(String name, int style, PAN_CtlPoint scale) {
    // computeScale fills in any non-positive x or y of scale and writes the resulting size into
    // scale.z before metrics copies it, so it must run inside the super call, ahead of setPoint.
    // The size is rounded to the nearest int for AWT, while metrics.z keeps the unrounded value.
    super(nameOrDefault(name), maskStyle(style),
          (int)(computeScale(nameOrDefault(name), style, scale) + 0.5));
    metrics.setPoint(scale);
    extendedStyle = style;
  }


  /**
   * For subclasses to get to the extended style set for this font.
   *  This holds our custom extended style settings.
   */
  @Override
  public int getExtendedStyle() {
    return extendedStyle;
  }


  /** @see CFont#getDoubleFontSize */
  @Override
  public double getDoubleFontSize() {
    return metrics.z;
  }

  /** @see CFont#getHeightToWidthRatio */
  @Override
  public double getHeightToWidthRatio() {
      // Infinite or NaN when the width is zero.
      return metrics.y / metrics.x;
  }

  /**
   * Bit 1 maps to BOLD and bit 2 to ITALIC; all higher bits, such as underline and strikethrough,
   * are dropped because Font does not accept them.
   */
  private static int maskStyle(int style) {
    int maskedStyle = 0;
    if ((style & 1) != 0) {
      maskedStyle |= Font.BOLD;
    }
    if ((style & 2) != 0) {
      maskedStyle |= Font.ITALIC;
    }
    return maskedStyle;
  }

  /**
   * A CFont passed in keeps its extended bits; a plain Font contributes only its AWT style bits.
   */
  private final static int extendedStyleOf(Font font) {
    if (font instanceof CFont) {
      return ((CFont)font).getExtendedStyle();
    } else {
      return font.getStyle();
    }
  }

  /**
   * A null name falls back to the logical "Dialog" font, so the name is always non-null for AWT.
   */
  private static String nameOrDefault(String s) {
    if (s == null) {
      return "Dialog";
    }
    return s;
  }


  /**
   * Take a javafont and compute its metrics.  The result is as follows
   *  metrics.x contains the average character widths
   *  metrics.y contains the font height
   *  metrics.z contains the font descent
   * @param name Name of the font to measure metrics for
   * @param style Style of the font to measure metrics for
   * @param size Size of the Java font to use for metrics computation
   * @param metrics (out) where we store the metrics
   */
  private final static PAN_CtlPoint measureMetrics(String name, int style,
          int size, PAN_CtlPoint metrics) {
    // This fallback is only reached when a caller passes null; every caller here passes a point.
    if (metrics == null) {
      metrics = new PAN_CtlPoint(6.0, 12.0, 10.0);
    }

    // Only the low style bits affect the measurement, so fonts differing only in underline or
    // strikethrough measure the same.
    Font font = new Font(name, maskStyle(style), size);
    FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
    metrics.x = measureAvgCharWidth(font);
    metrics.y = fontMetrics.getHeight();
    metrics.z = fontMetrics.getDescent();

    return metrics;
  }


  /**
   * This is a convenience function to return the scale factor between a
   *   ScalableFont and the font scale specified.  The font size is the
   *   smaller of the sizes derived from the width and from the height.
   *   A font size of 12 is passed back if the metrics are null.
   * @param name: Name of the font to compute the scale for.
   * @param style: The style to compute the scale for
   * @param scale (in) The specified font size we're trying to set.
   *  (out) If y is zero or negative, its absolute value is taken as the
   *   font size and y is replaced with the height measured at that size.
   *   If x is zero or negative, it is replaced with the measured width.
   *   z is always modified and holds the resulting font size.
   * @return the desired font size to construct the ScalableFont with based on
   *   the scale specified.  This can be fed right into the ScalableFont
   *   constructor.
   */
  public static double computeScale(String name, int style, PAN_CtlPoint scale) {
    double fontSize = 12;
    if (scale != null) {
      PAN_CtlPoint baseMetrics = measureMetrics(name, style,
              REFERENCE_SIZE, new PAN_CtlPoint(6.0, 12.0, 10.0));
      // careful we will use fontsize for one value later
      double extraScale;

      // figure out what the fontSize we should use
      if (scale.y <= 0) {
        // A non-positive y is read as a point size: -12 gives extraScale 12/1024, and y becomes
        // the height that a size-12 font would have.
        extraScale = Math.abs(scale.y) / REFERENCE_SIZE;
        scale.y = baseMetrics.y * extraScale;
       } else {
        // A positive y is a target height. With a measured height of 1200 at size 1024, a y of 24
        // gives extraScale 0.02, which is size 20.48.
        extraScale = scale.y / baseMetrics.y;
      }

      fontSize = REFERENCE_SIZE * extraScale;
      if (scale.x <= 0) {
        scale.x = baseMetrics.x * extraScale;
      } else {
        // A positive x caps the size so that characters are never wider than x. The smaller of the
        // two sizes wins, so the requested height may not be reached.
        fontSize = Math.min(fontSize, REFERENCE_SIZE * scale.x / baseMetrics.x);
      }
      // The resulting size is written back into z, and the constructor then stores it as
      // getDoubleFontSize.
      scale.z = fontSize;

    }
    return fontSize;
  }


  /** @see CFont#isUnderline */
  @Override
  public boolean isUnderline() {
    // Bit 4 of the extended style is underline; it is never passed to the AWT Font.
    return (getExtendedStyle() & 4) != 0;
  }

  /** @see CFont#isStrikeThrough */
  @Override
  public boolean isStrikeThrough() {
    return (getExtendedStyle() & 8) != 0;
  }

  /** @see CFont#getWidth */
  @Override
  public double getWidth() {
    return metrics.x;
  }

  /** @see CFont#getHeight */
  @Override
  public double getHeight() {
    return metrics.y;
  }

  /** @see CFont#getTextMetrics(String) */
  @Override
  public CTextMetrics getTextMetrics(String str) {
    return new TextMetricsImpl(str, this);
  }

  /** @see CFont#getTextMetrics() */
  @Override
  public CTextMetrics getTextMetrics() {
    // The metrics of a single "X" stand in for the font's per-line metrics.
    return new TextMetricsImpl("X", this);
  }

  /** @see CFont#getTextMetrics(char[], int, int) */
  @Override
  public CTextMetrics getTextMetrics(char[] chars, int offset, int length) {
    return getTextMetrics(chars, offset, length, null);
  }

  /** @see CFont#getTextMetrics(char[], int, int, int[]) */
  @Override
  public CTextMetrics getTextMetrics(char[] chars, int offset, int length, int[] cAdvances) {
    return new TextMetricsImpl(chars, offset, length, this, cAdvances);
  }

  /** @see CFont#getAvgCharWidth */
  @Override
  public double getAvgCharWidth() {
    return measureAvgCharWidth(this);
  }

  /**
   * Measure the average character width of the specified font based on
   * a sample string.
   * @param font to measure the average char width for
   * @return the average char width
   */
  private static double measureAvgCharWidth(Font font) {
    // The context has no transform and uses anti-aliasing and fractional metrics, so the width
    // stays the same whatever the display.
    FontRenderContext context = new FontRenderContext(null, true, true);
    Rectangle2D bounds = font.getStringBounds(SAMPLE_TEXT, context);
    // The spaces and the period in the sample text weight the average toward mixed text; the width
    // is divided by the full length of 33 characters.
    return bounds.getWidth() / SAMPLE_TEXT.length();
  }

  /** @see CFont#getSubstitute */
  @Override
  public CFont getSubstitute(Profile p) {
    return FontSubstitution.substituteFont(this, p);
  }

  /** @see CFont#getSubstituteFontForText */
  @Override
  public CFont getSubstituteFontForText(String text, Profile options) {
    return FontSubstitution.findDisplayableFont(this, text, options);
  }


  @Override
  public String toString() {

    // The extended bits and the scaled metrics are appended, because Font.toString shows only the
    // AWT size and style.
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append(", isUnderline=");
    buf.append(isUnderline());
    buf.append(", isStrikeThrough=");
    buf.append(isStrikeThrough());
    buf.append(", ");
    buf.append(metrics);
    return buf.toString();

  }


}
