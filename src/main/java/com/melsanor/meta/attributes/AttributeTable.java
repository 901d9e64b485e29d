package com.melsanor.meta.attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the brush, font, palette and pen objects that a metafile player creates, and takes
 * back the deleted ones to hand them out again.
 */
public class AttributeTable {

    private final List<Brush> brushes = new ArrayList<Brush>();
    private final List<Font2> fonts = new ArrayList<Font2>();
    private final List<Palette> palettes = new ArrayList<Palette>();
    private final List<Pen2> pens = new ArrayList<Pen2>();

    public AttributeTable() {
    }

    public Brush newBrush() {
        return brushes.isEmpty() ? new Brush() : brushes.remove(brushes.size() - 1);
    }

    public Font2 newFont() {
        return fonts.isEmpty() ? new Font2() : fonts.remove(fonts.size() - 1);
    }

    public Palette newPalette() {
        return palettes.isEmpty() ? new Palette() : palettes.remove(palettes.size() - 1);
    }

    public Pen2 newPen() {
        return pens.isEmpty() ? new Pen2() : pens.remove(pens.size() - 1);
    }

    /**
     * Takes back an object that is no longer used; other kinds of objects are dropped.
     */
    public void release(Attribute a) {
        switch (a.getType()) {
        case Attribute.BRUSH:
            brushes.add((Brush) a);
            break;
        case Attribute.FONT:
            fonts.add((Font2) a);
            break;
        case Attribute.PALETTE:
            palettes.add((Palette) a);
            break;
        case Attribute.PEN:
            pens.add((Pen2) a);
            break;
        default:
            break;
        }
    }
}
