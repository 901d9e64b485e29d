package com.melsanor.meta.attributes;

import com.melsanor.util.Util;

import java.awt.Color;

/**
 * A Windows COLORREF: the colour is kept as 0x00BBGGRR (red in the low byte) and the high byte
 * is kept apart. A high byte of 1 makes the value a palette index (PALETTEINDEX) held in the low
 * 16 bits.
 */
public class ColorAttribute extends Attribute {

    /** High byte value of a palette index reference. */
    private static final int PALETTE_INDEX = 1;

    private int rgb = 0;
    private int alpha = 0;

    public ColorAttribute() {
    }

    @Override
    public int getType() {
        return COLOR;
    }

    /**
     * Sets the colour as a COLORREF without its high byte (0x00BBGGRR).
     */
    public void setRgb(int rgb) {
        // Only the low 24 bits are kept; the high byte lives in alpha alone, so rgb never carries
        // the palette flag.
        this.rgb = rgb & 0xFFFFFF;
    }

    /**
     * Sets the high byte of the COLORREF.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha & 0xFF;
    }

    /**
     * Sets the whole COLORREF (0xAABBGGRR).
     */
    public void setColor(int colorRef) {
        setRgb(colorRef);
        // The unsigned shift gives 0 to 255 for any input. Example: 0x01000005 gives high byte 1,
        // a palette reference to entry 5.
        setAlpha(colorRef >>> 24);
    }

    /**
     * Copies the colour of another attribute.
     */
    public void setColor(ColorAttribute other) {
        this.rgb = other.rgb;
        this.alpha = other.alpha;
    }

    /**
     * Copies the colour of another attribute.
     */
    public void copyFrom(ColorAttribute other) {
        setColor(other);
    }

    public int getRed() {
        return rgb & 0xFF;
    }

    public int getGreen() {
        return (rgb >> 8) & 0xFF;
    }

    public int getBlue() {
        return (rgb >> 16) & 0xFF;
    }

    /**
     * True when the value refers to a palette entry rather than giving a colour.
     */
    public boolean isPaletteRef() {
        return alpha == PALETTE_INDEX;
    }

    /**
     * The palette index of a palette reference.
     */
    public int getPaletteIndex() {
        // Only 16 bits form the index, so the blue byte is left out of it.
        return rgb & 0xFFFF;
    }

    /**
     * Returns the colour as an opaque Java colour.
     */
    public Color getColor() {
        return Util.getRGBColor(rgb);
    }

    @Override
    public String toString() {
        // The high byte is shown only when it is not 0, after a slash.
        return "color=0x" + Integer.toHexString(rgb) + (alpha != 0 ? "/" + alpha : "");
    }
}
