package com.melsanor.meta.attributes;

/**
 * A GDI pen: a style, a width in logical units and a colour. The low 4 bits of the style give
 * the line kind (PS_SOLID 0, PS_DASH 1, PS_DOT 2, PS_DASHDOT 3, PS_DASHDOTDOT 4, PS_NULL 5,
 * PS_INSIDEFRAME 6, PS_USERSTYLE 7); the higher bits give the end cap and join.
 */
public class Pen2 extends ColorAttribute {

    private static final int PS_STYLE_MASK = 0xF;
    private static final int PS_NULL = 5;
    private static final int PS_INSIDEFRAME = 6;
    /** The brush style of an extended pen that paints nothing. */
    private static final int BS_NULL = 1;

    private int style = 0;
    private double width = 0.0;
    private int brushStyle = 0;

    public Pen2() {
    }

    @Override
    public int getType() {
        return PEN;
    }

    public void setStyleAndWidth(int style, int width) {
        this.style = style;
        // The width stays in logical units; applyPen scales it by the graphics transform when it
        // makes the stroke.
        this.width = width;
    }

    /**
     * Sets the brush style of an extended pen; a null brush makes the pen invisible.
     */
    public void setBrushStyle(int brushStyle) {
        this.brushStyle = brushStyle;
    }

    public int getStyle() {
        return style;
    }

    public double getWidth() {
        return width;
    }

    /**
     * True unless the pen draws nothing.
     */
    public boolean isVisible() {
        // The low 4 bits are masked off first, so cap and join bits never hide a pen. Example:
        // style 0x105 is still PS_NULL. A null brush of an extended pen hides the pen as well.
        return (style & PS_STYLE_MASK) != PS_NULL && brushStyle != BS_NULL;
    }

    /**
     * True for pens whose lines stay inside the frame of the shapes they outline.
     */
    public boolean isInsideFrame() {
        return (style & PS_STYLE_MASK) == PS_INSIDEFRAME;
    }

    /**
     * True when the other pen draws the same lines as this one.
     */
    public boolean isSameAs(Pen2 other) {
        // getColor ignores the high byte, so the palette flag is compared on its own. Other
        // high-byte values are not compared.
        return other != null && style == other.style && width == other.width
            && brushStyle == other.brushStyle && getColor().equals(other.getColor())
            && isPaletteRef() == other.isPaletteRef();
    }

    /**
     * Copies another pen into this one.
     */
    public void load(Pen2 other) {
        setColor(other);
        this.style = other.style;
        this.width = other.width;
        this.brushStyle = other.brushStyle;
    }

    @Override
    public String toString() {
        return "Pen[style=0x" + Integer.toHexString(style) + ", width=" + width + ", "
            + super.toString() + "]";
    }
}
