package com.melsanor.meta.attributes;

/**
 * A graphics object of a metafile (a GDI object): brush, colour, font, palette, pen or region.
 * Metafiles create these objects, keep them in an object table and select them into the drawing
 * context by type.
 */
public abstract class Attribute {

    /** Type of a brush. */
    protected static final int BRUSH = 0;
    /** Type of a plain colour. */
    protected static final int COLOR = 1;
    /** Type of a font. */
    protected static final int FONT = 2;
    /** Type of a palette. */
    protected static final int PALETTE = 3;
    /** Type of a pen. */
    protected static final int PEN = 4;
    /** Type of a region. */
    protected static final int REGION = 5;

    /**
     * Returns the type of the object: 0 brush, 1 colour, 2 font, 3 palette, 4 pen, 5 region.
     */
    public abstract int getType();

    /**
     * Returns the kind of the object, the same code as {@link #getType()}.
     */
    public final int getKind() {
        // getKind is final and only passes getType on, so a subclass sets its code by overriding
        // getType alone; the two can never differ.
        return getType();
    }
}
