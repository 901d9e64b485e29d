package com.melsanor.meta.attributes;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A GDI region given as its bounds and the rectangles it is made of.
 */
public class RegionAttributes extends Attribute {

    private final PAN_Rectangle bounds = new PAN_Rectangle();
    private final List<PAN_Rectangle> rectangles = new ArrayList<PAN_Rectangle>();

    public RegionAttributes() {
    }

    @Override
    public int getType() {
        return REGION;
    }

    /**
     * Starts a new region of the given number of rectangles; the rectangles are added after.
     */
    public void setRectangleCount(int count) {
        // The rectangles of the previous region are dropped. A negative count reserves no room.
        rectangles.clear();
        ((ArrayList<PAN_Rectangle>) rectangles).ensureCapacity(Math.max(count, 0));
    }

    public void setBounds(PAN_Rectangle r) {
        bounds.setRectangle(r);
    }

    public PAN_Rectangle getBounds() {
        return bounds;
    }

    /**
     * Adds a copy of the rectangle.
     */
    public void addRectangle(PAN_Rectangle r) {
        // The region keeps its own copy, so the caller may reuse its rectangle afterwards.
        rectangles.add(new PAN_Rectangle(r));
    }

    public int getRectangleCount() {
        return rectangles.size();
    }

    /**
     * Returns the region as a shape (the union of its rectangles), or null when it has none.
     */
    public PAN_Shape getShape() {
        if (rectangles.isEmpty()) {
            return null;
        }
        if (rectangles.size() == 1) {
            // A single rectangle is returned as a fresh rectangle rather than an area, so the
            // caller can change it without touching the region.
            return new PAN_Rectangle(rectangles.get(0));
        }
        // Several rectangles are joined into one area, so overlapping parts are filled once and
        // are not drawn twice under XOR.
        CArea area = Graphics2DFactory.createArea(rectangles.get(0));
        for (int i = 1; i < rectangles.size(); i++) {
            area.add(Graphics2DFactory.createArea(rectangles.get(i)));
        }
        return area;
    }

    @Override
    public String toString() {
        return "Region[bounds=" + bounds + ", " + rectangles.size() + " rectangles]";
    }
}
