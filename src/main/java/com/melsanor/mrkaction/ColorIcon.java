package com.melsanor.mrkaction;

import com.melsanor.gui.CIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * A square icon filled with one color, optionally outlined with a border color.
 */
public class ColorIcon implements CIcon {
    /** The fill color; protected so that variants of this icon can change it. */
    protected Color color;
    /** The outline color, or null for no outline. */
    private Color borderColor;
    /** Width and height of the icon in pixels. */
    private int size;

    /**
     * Creates a square icon without outline.
     *
     * @param color the fill color
     * @param size the width and height in pixels
     */
    public ColorIcon(Color color, int size) {
        // A null border color means paintIcon draws no outline.
        this(color, null, size);
    }

    /**
     * Creates a square icon outlined with the given border color.
     *
     * @param color the fill color
     * @param borderColor the outline color
     * @param size the width and height in pixels
     */
    public ColorIcon(Color color, Color borderColor, int size) {
        this.color = color;
        this.borderColor = borderColor;
        this.size = size;
    }

    /**
     * @return the fill color
     */
    public Color getColor() {
        return color;
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The fill goes first so the outline is drawn over its edge pixels.
        g.setColor(color);
        g.fillRect(x, y, size, size);
        if (borderColor != null) {
            g.setColor(borderColor);
            // drawRect covers width + 1 pixels, so size - 1 keeps the outline inside the filled
            // square: a size of 16 outlines pixels 0 to 15.
            g.drawRect(x, y, size - 1, size - 1);
        }
    }
}
