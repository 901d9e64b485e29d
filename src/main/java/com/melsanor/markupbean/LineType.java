package com.melsanor.markupbean;

import com.melsanor.graphics2d.CComplexStroke;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.awt.BasicStroke;

/**
 * Builds the strokes of the markup line types: 0 solid, 1 dash, 2 dot, 3 dash dot, 4 dash dot
 * dot, 6 arcs (cloud) and 7 saw tooth; other values give a solid line.
 */
public final class LineType {

    /**
     * Dash patterns of line types 1 to 4 in line widths (pixels for lines of width 1 or less).
     */
    private static final float[][] DASHES = {
        { 18f, 6f },
        { 3f, 3f },
        { 9f, 6f, 3f, 6f },
        { 9f, 3f, 3f, 3f, 3f, 3f },
    };

    private LineType() {
    }

    /**
     * @param lineWidth the line width
     * @return a solid stroke
     */
    public static CStroke createStroke(double lineWidth) {
        return Graphics2DFactory.createBasicStroke((float) lineWidth);
    }

    /**
     * @param lineWidth the line width
     * @param lineType the markup line type
     * @return a stroke of the line type whose pattern does not follow the zoom
     */
    public static CStroke createStroke(double lineWidth, int lineType) {
        return createStroke(lineWidth, lineType, 1.0, false, false);
    }

    /**
     * @param lineWidth the line width
     * @param lineType the markup line type
     * @param scale the world to client scale of the entity when its width or pattern follows the
     *            zoom, else 1
     * @param scaleWidth true if the width follows the zoom
     * @param scaleType true if the pattern follows the zoom
     * @return the stroke
     */
    public static CStroke createStroke(double lineWidth, int lineType, double scale,
                                       boolean scaleWidth, boolean scaleType) {
        float width = (float) lineWidth;
        CStroke stroke;
        // Types 6 and 7 get a complex stroke that takes the scale itself; the dash table below
        // does not apply to them.
        if (lineType == 6 || lineType == 7) {
            int style = (lineType == 6) ? CComplexStroke.TYPE_ARC : CComplexStroke.TYPE_SAW;
            stroke = Graphics2DFactory.createComplexStroke(width, style, BasicStroke.CAP_ROUND,
                                                           BasicStroke.JOIN_ROUND, scale);
        } else if (lineType >= 1 && lineType <= DASHES.length) {
            float[] pattern = DASHES[lineType - 1];
            // Widths below 1 keep a one-pixel unit so thin lines still show their pattern.
            // Example: width 2, type 1 gives dashes 36 and 12; width 0.5, type 2 gives 3 and 3.
            float unit = Math.max(width, 1f);
            // A scale of zero or less leaves the unit as is, avoiding a division by zero. Example:
            // width 2, scale 4 gives unit 0.5, so type 2 becomes 1.5 and 1.5.
            if (scaleType && scale > 0.0) {
                // the pattern is given in world units that show at the stated size at this scale
                unit /= (float) scale;
            }
            float[] dash = new float[pattern.length];
            for (int i = 0; i < dash.length; i++) {
                dash[i] = pattern[i] * unit;
            }
            // Butt caps keep each dash at its table length; round caps would lengthen every dash
            // by the line width.
            stroke = Graphics2DFactory.createBasicStroke(width, BasicStroke.CAP_BUTT,
                                                         BasicStroke.JOIN_ROUND, 10f, dash, 0f);
        } else {
            stroke = Graphics2DFactory.createBasicStroke(width);
        }
        // Both flags are set on every kind of stroke, solid ones included.
        stroke.setScaledLineWidth(scaleWidth);
        stroke.setScaledLineStyle(scaleType);
        return stroke;
    }
}
