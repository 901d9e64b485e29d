package com.melsanor.markupbean;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.io.Serializable;

/**
 * The serializable description of a markup font (a spec keeps its font transient), so that the
 * font of an entity can travel with its spec.
 */
public class FontSpec implements Serializable {
    /**
     * Fixed so that stored specs stay readable; change it when a field change breaks the stored
     * form.
     */
    static final long serialVersionUID = 1L;

    private final String name;
    private final int style;
    private final double size;
    private final double heightToWidthRatio;

    /**
     * The font must not be null; its four values are read once, and the font itself is not kept.
     */
    public FontSpec(CFont font) {
        name = font.getName();
        style = font.getExtendedStyle();
        size = font.getDoubleFontSize();
        heightToWidthRatio = font.getHeightToWidthRatio();
    }

    /**
     * @return a font of the stored name, style, size and height to width ratio
     */
    public CFont getFont() {
        return Graphics2DFactory.createFont(name, style, size, heightToWidthRatio);
    }
}
