package com.melsanor.meta.attributes;

import com.melsanor.meta.dib.DibImage;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * A GDI brush: a style (BS_SOLID 0, BS_NULL 1, BS_HATCHED 2, BS_PATTERN 3, BS_DIBPATTERN 5,
 * BS_DIBPATTERNPT 6, monochrome pattern 9), a colour, a hatch style and, for pattern brushes, the
 * pattern bitmap.
 */
public class Brush extends ColorAttribute {

    /** The brush style that paints nothing. */
    private static final int BS_NULL = 1;

    /**
     * Style 0 with the inherited colour 0 makes a new brush solid black. Every style except
     * BS_NULL counts as visible, including the hatched and pattern styles.
     */
    private int style = 0;
    private int hatch = 0;
    private DibImage dib = null;

    /** Colour worked out for a pattern brush by resolveColor. */
    private final ColorAttribute resolved = new ColorAttribute();

    /**
     * Creates a solid black brush.
     */
    public Brush() {
    }

    /**
     * Creates a pattern brush.
     *
     * @param style the pattern style
     * @param dib the pattern bitmap
     */
    public Brush(int style, DibImage dib) {
        this.style = style;
        this.dib = dib;
    }

    @Override
    public int getType() {
        return BRUSH;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    public void setHatch(int hatch) {
        this.hatch = hatch;
    }

    public int getHatch() {
        return hatch;
    }

    /**
     * Returns the pattern bitmap, or null for brushes without one.
     */
    public DibImage getDib() {
        return dib;
    }

    /**
     * True unless this is a null brush.
     */
    public boolean isVisible() {
        return style != BS_NULL;
    }

    /**
     * True for brushes painted with a bitmap pattern.
     */
    public boolean isDib() {
        return dib != null;
    }

    /**
     * Copies another brush into this one.
     */
    public void load(Brush other) {
        // The pattern bitmap is shared with the other brush, not duplicated, so both brushes refer
        // to the same DibImage afterwards.
        setColor(other);
        this.style = other.style;
        this.hatch = other.hatch;
        this.dib = other.dib;
    }

    /**
     * Returns one colour that stands for the pattern. A monochrome pattern is drawn in the text
     * colour for its 0 bits and the background colour for its 1 bits; when the background is
     * used, the two are mixed in the proportion of the bits, else the text colour is taken. Any
     * other pattern gives the mean colour of its pixels.
     *
     * @param text the text colour of the drawing context
     * @param useBackground true when the background colour takes part
     * @param background the background colour of the drawing context
     * @return the colour (owned by this brush)
     */
    public ColorAttribute resolveColor(ColorAttribute text, boolean useBackground,
                                       ColorAttribute background) {
        // Without a BufferedImage there are no pixels to count, so the text colour stands in. This
        // covers a brush with no pattern and a pattern that did not decode.
        Image image = (dib != null) ? dib.getImage() : null;
        if (!(image instanceof BufferedImage)) {
            // The same resolved object is returned by every call, so a caller that keeps the
            // colour must copy it before calling again.
            resolved.setColor(text);
            return resolved;
        }
        BufferedImage img = (BufferedImage) image;
        int w = img.getWidth();
        int h = img.getHeight();
        if (dib.getBitCount() == 1) {
            // An empty pattern would divide by zero below, so it falls back to the text colour as
            // well.
            if (!useBackground || w * h == 0) {
                resolved.setColor(text);
                return resolved;
            }
            Raster raster = img.getRaster();
            long zeros = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (raster.getSample(x, y, 0) == 0) {
                        zeros++;
                    }
                }
            }
            // f is the share of 0 bits, which take the text colour. Example: 48 zeros out of 64
            // bits give f = 0.75, so a text red of 200 over a background red of 0 gives 150.
            double f = (double) zeros / (w * h);
            resolved.setRgb(mix(text.getRed(), background.getRed(), f)
                | (mix(text.getGreen(), background.getGreen(), f) << 8)
                | (mix(text.getBlue(), background.getBlue(), f) << 16));
            // A high byte of 0 makes the mixed value a plain colour, never a palette reference.
            resolved.setAlpha(0);
            return resolved;
        }
        long r = 0, g = 0, b = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                // getRGB gives 0xAARRGGBB, so red is read from bits 16 to 23 here and stored in
                // the low byte of the COLORREF below.
                r += (argb >> 16) & 0xFF;
                g += (argb >> 8) & 0xFF;
                b += argb & 0xFF;
            }
        }
        // The product is taken as a long and kept at 1 or more, so an empty image gives black
        // rather than a division by zero.
        long n = Math.max(1L, (long) w * h);
        resolved.setRgb((int) (r / n) | ((int) (g / n) << 8) | ((int) (b / n) << 16));
        resolved.setAlpha(0);
        return resolved;
    }

    private static int mix(int a, int b, double f) {
        return (int) Math.round(a * f + b * (1.0 - f));
    }

    @Override
    public String toString() {
        return "Brush[style=" + style + ", " + super.toString() + ", hatch=" + hatch
            + (dib != null ? ", dib " + dib.getWidth() + "x" + dib.getHeight() : "") + "]";
    }
}
