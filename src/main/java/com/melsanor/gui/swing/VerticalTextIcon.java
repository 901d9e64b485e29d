package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * An icon that shows an optional icon with a text below it, the text turned a quarter turn
 * counter-clockwise so it reads from bottom to top. Vertical buttons are painted with it.
 */
class VerticalTextIcon implements Icon {

    /** Space between the icon and the text, as JLabel's default icon text gap. */
    private static final int GAP = 4;

    /** Metrics are taken as the text is painted: antialiased, fractional metrics off. */
    private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, false);

    private Icon icon;
    private String text;
    private Font font;

    /**
     * The icon or the text may be null. The font is only read when there is text.
     */
    VerticalTextIcon(Icon icon, String text, Font font) {
        this.icon = icon;
        this.text = text;
        this.font = font;
    }

    String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    void setFont(Font font) {
        this.font = font;
    }

    private boolean hasText() {
        return text != null && text.length() > 0;
    }

    /** The length of the text along the turned base line. */
    private int getTextLength() {
        if (!hasText()) {
            return 0;
        }
        // Measured with the same render context that painting uses, so the length matches the
        // drawn string. Rounding up keeps the last pixel inside the icon; a width of 41.3 gives
        // 42.
        Rectangle2D bounds = font.getStringBounds(text, RENDER_CONTEXT);
        return (int) Math.ceil(bounds.getWidth());
    }

    /** The height of a text line, which is its width once turned. */
    private int getTextThickness() {
        if (!hasText()) {
            return 0;
        }
        // The height covers ascent, descent and leading, so the turned descenders stay inside the
        // icon's width.
        return (int) Math.ceil(font.getLineMetrics(text, RENDER_CONTEXT).getHeight());
    }

    public int getIconWidth() {
        int iconWidth = (icon != null) ? icon.getIconWidth() : 0;
        // A turned line that is thicker than the icon makes the whole icon that wide.
        return Math.max(iconWidth, getTextThickness());
    }

    public int getIconHeight() {
        int height = (icon != null) ? icon.getIconHeight() : 0;
        if (hasText()) {
            // The gap is added only when both parts are shown. Text alone starts at the top.
            if (icon != null) {
                height += GAP;
            }
            height += getTextLength();
        }
        return height;
    }

    /**
     * Paints the icon centered at the top and the text below it in the graphics' color.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int width = getIconWidth();
        int textTop = y;
        if (icon != null) {
            icon.paintIcon(c, g, x + (width - icon.getIconWidth()) / 2, y);
            // The text starts below the icon and the gap. A 16-pixel icon puts it 20 pixels down.
            textTop += icon.getIconHeight() + GAP;
        }
        if (hasText()) {
            // Works on a copy, so the font, translation and rotation stay out of the caller's
            // graphics. The finally block disposes the copy even if drawing throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setFont(font);
                LineMetrics metrics = font.getLineMetrics(text, RENDER_CONTEXT);
                // After the turn the base line runs upwards from the bottom of the text area; the
                // line is centered across the width.
                int left = x + (width - getTextThickness()) / 2;
                // The origin is the bottom of the text area, one ascent in from the left edge.
                // After the rotation the ascent runs leftward, so the glyphs fill the column.
                g2.translate(left + metrics.getAscent(), textTop + getTextLength());
                g2.rotate(-Math.PI / 2);
                g2.drawString(text, 0, 0);
            } finally {
                g2.dispose();
            }
        }
    }
}
