package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;

import java.awt.Graphics;

/**
 * Draws the PAN shapes onto a Graphics through the transform and stroke of a GraphicsState.
 * Subclasses do the drawing for one kind of Graphics; this class holds the shared state and the
 * helpers for arrow heads and for the shapes that text rendering falls back to.
 */
public abstract class ShapeCanvas
{
    /**
     * Default arrow head length in device units, before the line width is added.
     */
    private static final double DEFAULT_ARROW_SIZE = 0.2 * 36.0;

    //------------------------------------------------------------
    // DAT - Class Data
    //------------------------------------------------------------
    private final Graphics graphics;
    private final GraphicsState state;
    private final ShapeBuffers geometry;

    //------------------------------------------------------------
    // CON - Constructors
    //------------------------------------------------------------

    /**
     * Creates a new instance.
     *
     * @param g Graphics to draw on
     * @param state drawing attributes
     * @param buffers scratch geometry
     */
    protected ShapeCanvas(Graphics g, GraphicsState state, ShapeBuffers buffers)
    {
        this.graphics = g;
        this.state = state;
        this.geometry = buffers;
    }

    //------------------------------------------------------------
    // ACC - Accessors
    //------------------------------------------------------------

    protected Graphics getGraphics()
    {
        return this.graphics;
    }

    protected GraphicsState getState()
    {
        return this.state;
    }

    protected ShapeBuffers getGeometry()
    {
        return this.geometry;
    }

    //------------------------------------------------------------
    // DRAW - Drawing
    //------------------------------------------------------------

    public abstract void draw(PAN_Shape shape);

    /**
     * Fills a shape, and also draws its outline when <code>draw</code> is true.
     */
    public abstract void fill(PAN_Shape shape, boolean draw);

    public abstract void drawLine(double x1, double y1, double x2, double y2);

    public abstract void drawPixel(double x, double y);

    public abstract void drawRect(double x, double y, double w, double h);

    public abstract void fillRect(double x, double y, double w, double h);

    /**
     * Draws a polyline with arrow heads at the chosen ends.
     *
     * @param polygon the polyline
     * @param clip area left out of the drawing, or null
     * @param atStart arrow head at the first point
     * @param atEnd arrow head at the last point
     * @param size arrow head length in device units; 0 or less for the default
     */
    public abstract void drawPolylineWithArrows(PAN_CtlPolygon polygon, PAN_Rectangle clip,
                                                boolean atStart, boolean atEnd, double size);

    /**
     * Draws subpaths given as point counts (negative for open subpaths) and one point array.
     */
    public abstract void drawPath(int pathCount, int[] segmentCounts, PAN_CtlPoint[] points,
                                  int windingRule);

    public abstract void fillPath(int pathCount, int[] segmentCounts, PAN_CtlPoint[] points,
                                  int windingRule);

    /**
     * Returns the line width of the current stroke in device units.
     */
    protected abstract float getLineWidth();

    /**
     * Returns the width the lines come out with in device units.
     */
    protected abstract double getEffectiveLineWidth();

    /**
     * Adds a filled rectangle, as drawn for text too small to read.
     */
    public void addRect(double x, double y, double w, double h)
    {
        // Text too small to read is drawn as a filled block, not an outline.
        fillRect(x, y, w, h);
    }

    /**
     * Adds a line with the current stroke.
     */
    public void addLine(double x1, double y1, double x2, double y2)
    {
        PAN_Line line = getGeometry().getBaseline();
        line.p1.setPoint(x1, y1);
        line.p2.setPoint(x2, y2);
        draw(line);
    }

    //------------------------------------------------------------
    // ARROW - Arrow heads
    //------------------------------------------------------------

    /**
     * Returns the scale of user units to device units used to flatten arcs.
     */
    protected double getArcTransform()
    {
        return getState().getTransform().getScaleDouble();
    }

    /**
     * Returns the default arrow head length in user units for a polyline: the default device
     * size plus twice the line width, but never more than half of the first or last segment.
     */
    protected double getArrowHeight(PAN_CtlPolygon polygon)
    {
        double scale = getArcTransform();
        // Example: line width 1 gives (7.2 + 2) * 0.5 = 4.6 device units, which is 2.3 user units
        // at scale 2.
        double height = (DEFAULT_ARROW_SIZE + 2.0 * getEffectiveLineWidth()) * 0.5;
        // A scale of zero or less would give no usable division, so the device value is kept as it
        // is.
        if (scale > 0.0)
        {
            height /= scale;
        }
        int n = polygon.npoints;
        // The polygon needs at least two points, since points[1] and points[n - 2] are read.
        double first = distance(polygon.points[0], polygon.points[1]);
        double last = distance(polygon.points[n - 1], polygon.points[n - 2]);
        // The cap is half of the longer end segment. With a first segment of 4 and a last of 10,
        // the limit is 5. When both are zero length there is no cap.
        double limit = Math.max(first, last) * 0.5;
        if (limit > 0.0 && height > limit)
        {
            height = limit;
        }
        return height;
    }

    /**
     * Creates a closed triangle whose tip is at <code>tip</code> and which points away from
     * <code>from</code>.
     *
     * @param tip end point of the line
     * @param from neighbour of the end point, giving the direction
     * @param height arrow length in user units
     * @param size arrow length in device units, used instead of height when above 0
     */
    protected PAN_CtlPolygon createArrow(PAN_CtlPoint tip, PAN_CtlPoint from, double height,
                                         double size)
    {
        if (size > 0.0)
        {
            double scale = getArcTransform();
            // A device size is turned into user units by the same scale used for arcs.
            height = scale > 0.0 ? size / scale : size;
        }
        double dx = tip.x - from.x;
        double dy = tip.y - from.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Coincident points give no direction, so the arrow points along +x.
        if (len == 0.0)
        {
            dx = 1.0;
            dy = 0.0;
        }
        else
        {
            dx /= len;
            dy /= len;
        }
        // base of the arrow, back along the line, and half its width across the line
        double bx = tip.x - dx * height;
        double by = tip.y - dy * height;
        // The base is two thirds as wide as the arrow is long.
        double half = height / 3.0;
        PAN_CtlPolygon arrow = new PAN_CtlPolygon(4);
        arrow.addPoint(tip.x, tip.y);
        // (-dy, dx) is the unit normal; the two base corners lie on either side of the line.
        arrow.addPoint(bx - dy * half, by + dx * half);
        arrow.addPoint(bx + dy * half, by - dx * half);
        // The tip is repeated so the triangle is closed.
        arrow.addPoint(tip.x, tip.y);
        return arrow;
    }

    private static double distance(PAN_CtlPoint a, PAN_CtlPoint b)
    {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
