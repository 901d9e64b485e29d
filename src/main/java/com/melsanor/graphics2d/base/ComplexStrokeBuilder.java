package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CComplexStroke;

/**
 * Builds the outline of a decorated line: each edge of a polygon is cut into equal pieces and
 * every piece is replaced by an arc (a cloud line, CComplexStroke.TYPE_ARC) or by a tooth (a saw
 * line, CComplexStroke.TYPE_SAW). Any other style gives the polygon unchanged.
 */
public final class ComplexStrokeBuilder
{
    /**
     * Length of one arc or tooth, in line widths.
     */
    private static final double PIECE_LENGTH = 10.0;

    /**
     * Number of straight steps each arc is flattened into.
     */
    private static final int ARC_STEPS = 8;

    private ComplexStrokeBuilder()
    {
    }

    /**
     * Strokes a polygon.
     *
     * @param style CComplexStroke.TYPE_ARC or TYPE_SAW
     * @param polygon the line to decorate
     * @param lineWidth line width in user units; a piece is ten line widths long
     * @param outlineClosed true to also decorate the edge from the last point back to the first
     * @param strokedPolygon receives the result (a new polygon when null)
     * @return the decorated outline
     */
    public static PAN_CtlPolygon strokePolygon(int style, PAN_CtlPolygon polygon,
                                               double lineWidth, boolean outlineClosed,
                                               PAN_CtlPolygon strokedPolygon)
    {
        if (strokedPolygon == null)
        {
            strokedPolygon = new PAN_CtlPolygon();
        }
        // The output is cleared first, so points from an earlier use never survive.
        strokedPolygon.reset(polygon.npoints);
        if (polygon.npoints < 2 || lineWidth <= 0.0
            || (style != CComplexStroke.TYPE_ARC && style != CComplexStroke.TYPE_SAW))
        {
            strokedPolygon.setPolygon(polygon);
            return strokedPolygon;
        }
        double piece = lineWidth * PIECE_LENGTH;
        int n = polygon.npoints;
        // A closed outline whose last point already repeats the first gets no extra closing edge.
        // For 4 distinct points, 4 edges are decorated; otherwise 3.
        int edges = outlineClosed && !polygon.points[0].equals(polygon.points[n - 1]) ? n : n - 1;
        strokedPolygon.addPoint(polygon.points[0].x, polygon.points[0].y);
        for (int i = 0; i < edges; i++)
        {
            PAN_CtlPoint a = polygon.points[i];
            PAN_CtlPoint b = polygon.points[(i + 1) % n];
            addEdge(style, a.x, a.y, b.x, b.y, piece, strokedPolygon);
        }
        return strokedPolygon;
    }

    /**
     * Appends the decorated edge from (x0, y0) to (x1, y1); the start point is already present.
     */
    private static void addEdge(int style, double x0, double y0, double x1, double y1,
                                double piece, PAN_CtlPolygon out)
    {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0.0)
        {
            // A zero-length edge adds nothing, which also avoids dividing by zero below.
            return;
        }
        // Pieces are rounded to whole counts, at least one, and stretched to fit. Example: length
        // 25 with piece 10 gives 3 pieces of about 8.33.
        int count = Math.max(1, (int) Math.round(length / piece));
        double ux = dx / length;
        double uy = dy / length;
        double step = length / count;
        // the decoration bulges to the left of the direction of travel
        double nx = -uy;
        double ny = ux;
        for (int k = 0; k < count; k++)
        {
            double sx = x0 + ux * step * k;
            double sy = y0 + uy * step * k;
            if (style == CComplexStroke.TYPE_ARC)
            {
                double r = step / 2.0;
                double cx = sx + ux * r;
                double cy = sy + uy * r;
                for (int j = 1; j <= ARC_STEPS; j++)
                {
                    // j starts at 1 because the piece's start point is already in the output. j =
                    // ARC_STEPS lands on the piece's end, so consecutive arcs join.
                    double a = Math.PI * j / ARC_STEPS;
                    double along = -Math.cos(a) * r;
                    double across = Math.sin(a) * r;
                    out.addPoint(cx + ux * along + nx * across, cy + uy * along + ny * across);
                }
            }
            else
            {
                double h = step / 2.0;
                // The tooth tip lies half a step along and half a step out, giving a right-angled
                // tooth.
                out.addPoint(sx + ux * h + nx * h, sy + uy * h + ny * h);
                out.addPoint(sx + ux * step, sy + uy * step);
            }
        }
    }
}
