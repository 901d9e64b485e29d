/*
 * Holds an ordered point list drawn as an open path, optionally with arrowheads, and built
 * interactively through PointListener callbacks. During creation addPoint appends points and
 * movePoint drags the last one; both draw the shape on the creation graphics before and after
 * changing the list. endPoint, cancelPoint, endMovePoint and the autoFinish rule end creation. The
 * bounding-rect setter rescales every point into a new rectangle, and read and write store a short
 * count followed by the points.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

class MarkupPolyline extends MarkupShape
  implements PointListener
{
    protected PAN_CtlPolygon polygon = null;
    /**
     * When true, creation completes once the list holds more than one point and another point or
     * release arrives.
     */
    protected boolean autoFinish = false;

    /**
     * True for an entity made as a plain line: a line, or a leader made from a line spec.
     */
    protected boolean isLine = false;

    public MarkupPolyline()
    {
        this.polygon = new PAN_CtlPolygon();
    }

    public MarkupPolyline(MarkupPolyline source)
    {
        super(source);
        this.polygon = new PAN_CtlPolygon(source.polygon);
    }

    public MarkupPolyline(MarkupEntitySpec entitySpec)
    {
        // this() runs first, so the polygon exists before setEntitySpec copies points into it.
        this();
        setEntitySpec(entitySpec);
    }

    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupPolyline(this);
    }

    @Override
    public void setEntitySpec(MarkupEntitySpec entitySpec)
    {
        super.setEntitySpec(entitySpec);

        // Only a PolyLineSpec carries points; any other spec leaves the current list unchanged.
        if ((entitySpec instanceof PolyLineSpec)) {
            PolyLineSpec polyLineSpec = (PolyLineSpec)entitySpec;
            this.polygon.setPolygon(polyLineSpec.polygon);
        }
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec()
    {
        PAN_CtlPolygon polygonCopy = null;

        // polygonCopy stays null when there is no polygon.
        if (this.polygon != null) {
            polygonCopy = new PAN_CtlPolygon(this.polygon);
        }

        return new PolyLineSpec(getEntitySpec(), polygonCopy);
    }

    @Override
    public PAN_CtlPolygon getEntityControlPoints()
    {
        return new PAN_CtlPolygon(this.polygon);
    }

    @Override
    public void setEntityControlPoints(PAN_CtlPolygon controlPoints)
    {
        this.polygon.setPolygon(controlPoints);
    }

    @Override
    public PAN_CtlRange getEntityBoundingRect()
    {
        return new PAN_CtlRange(this.polygon.getBounds(null));
    }

    @Override
    public void setEntityBoundingRect(PAN_CtlRange targetRange)
    {
        Messages.debugMsg(100, "MarkupPolyline: setBoundingRect");

        // Nothing changes for a null target, empty current bounds or a missing polygon.
        if (targetRange == null) {
            return;
        }
        PAN_CtlRange currentRange = getEntityBoundingRect();

        if ((currentRange == null) || (currentRange.isEmpty()))
        {
            return;
        }

        if (this.polygon == null)
        {
            return;
        }
        scalePoints(targetRange, currentRange);
    }

    /**
     * Maps each point from currentRange (the current bounds) to targetRange. For example, width 10 to
     * 20 gives factor 2, and x = min + 3 becomes newMin + 6.
     */
    protected void scalePoints(PAN_CtlRange targetRange, PAN_CtlRange currentRange)
    {
        if ((!targetRange.isValidRange()) || (!currentRange.isValidRange()))
        {
            return;
        }

        PAN_CtlPoint factor = new PAN_CtlPoint();
        factor.x = (targetRange.getWidth() / currentRange.getWidth());
        factor.y = (targetRange.getHeight() / currentRange.getHeight());

        // A zero current width or height gives NaN or Infinity; that axis is left unscaled.
        if (Double.isNaN(factor.x) || Double.isInfinite(factor.x)) {
            factor.x = 1.0D;
        }
        if (Double.isNaN(factor.y) || Double.isInfinite(factor.y)) {
            factor.y = 1.0D;
        }

        Messages.debugMsg(100, "fact = " + factor);

        // A factor below 1e-12 in magnitude is raised to 1e-12, so a zero-width target still gives
        // a non-zero factor.
        if (Math.abs(factor.x) < 1.E-012D)
            factor.x = 1.E-012D;
        if (Math.abs(factor.y) < 1.E-012D)
            factor.y = 1.E-012D;
        Messages.debugMsg(100, "fact = " + factor);

        for (int i = 0; i < this.polygon.npoints; i++)
        {
            double dx = this.polygon.points[i].x - currentRange.getMinX();
            double dy = this.polygon.points[i].y - currentRange.getMinY();

            this.polygon.points[i].x = (dx * factor.x + targetRange.getMinX());
            this.polygon.points[i].y = (dy * factor.y + targetRange.getMinY());

            // The stored bounds no longer match the moved points, so the field is cleared.
            this.polygon.bounds = null;
        }
    }

    @Override
    public void drawShape(CGraphics2D g)
    {
        drawPath(g, this.polygon);
    }

    protected void drawPath(CGraphics2D g, PAN_CtlPolygon path)
    {
        // An arrowhead is drawn at an end only when that end's arrow setting is 1.
        g.drawPolyline(path, null, 
          spec.getArrowStart() == 1, 
          spec.getArrowEnd() == 1);
    }

    protected void drawFilledShape(CGraphics2D g, PAN_Rectangle rect)
    {
        // Fills rect, then always draws its outline. A null fill colour falls back to the pen
        // colour. For the 3D measurement subclasses, a fill equal to the pen colour becomes black
        // (0, 0, 0). Fill type 2 fills in XOR mode, and colour and mode are restored before the
        // outline.
        if (spec.isFilled()) {
            Color penColor = g.getColor();
            Color fillColor = getFillColor();
            boolean wasXORMode = g.isXORMode();

            if (fillColor == null){
                fillColor = penColor;
            }
            else {
            	if ((((this instanceof Markup3DAngle)) || ((this instanceof Markup3DArc)) || (
            			((this instanceof Markup3DDistance)) || ((this instanceof Markup3DVertex))
            			|| ((this instanceof Markup3DText))))
            			&& (penColor.equals(fillColor))){
            		fillColor = new Color(0, 0, 0);
            	}
            	
            }
            if ((getFillType() == 2) && (!g.isXORMode()))
                g.setXORMode();

            g.setColor(fillColor);
            g.fill(rect);

            g.setColor(penColor);
            g.setMode(wasXORMode);
        }

        g.draw(rect);
    }

    @Override
    public boolean isEntityHit(PAN_CtlPoint point)
    {
        return intersects(getHandleRect(point));
    }

    @Override
    public boolean isEntityReached(PAN_CtlRange range)
    {
        return intersects(getRangeHandleRect(range));
    }

    protected boolean intersects(PAN_Rectangle rect)
    {
        // Only the border counts here; MarkupPolygon passes true and may also count its interior.
        return this.polygon.intersectsBorder(rect, false);
    }

    @Override
    public void initEntity()
    {
        // A special line style is reset to line type 0, and the list is emptied, before a new
        // creation.
        if (hasSpecialLine()) {
            this.spec.setLineType(0);
        }
        this.polygon.npoints = 0;
    }

    @Override
    public void addPoint(PAN_CtlPoint point, int id, int numPointsSoFar)
    {
        // With autoFinish and two or more points, another click completes creation instead of
        // adding a point.
        if ((this.autoFinish) && (this.polygon.npoints > 1)) {
            completeCreation();
            return;
        }

        CGraphics2D g = getCreationGraphics();
        try
        {
            // The shape is drawn before and after appending, and g is disposed even if drawing
            // throws.
            drawShape(g);
            this.polygon.addPoint(point);
            drawShape(g);
        }
        finally {
            g.dispose();
        }
    }

    @Override
    public boolean endMovePoint(PAN_CtlPoint point, int modifiers)
    {
        if ((this.autoFinish) && (this.polygon.npoints > 1)) {
            completeCreation();
            return true;
        }

        if (point != null) {
            addPoint(point, 0, 0);
            return true;
        }

        return false;
    }

    @Override
    public void startMovePoint(PAN_CtlPoint point, int modifiers)
    {
        // The first two presses add points; after that the last point is dragged through
        // movePoint.
        if (this.polygon.npoints < 2)
            addPoint(point, 0, 0);
        else
            movePoint(point, modifiers);
    }

    @Override
    public void endPoint(PAN_CtlPoint point)
    {
        // The last point is the one being dragged, so it is dropped before completing; with one
        // point or none, creation is cancelled instead.
        if (this.polygon.npoints > 1) {
            this.polygon.npoints--;
            completeCreation();
        } else {
            cancelPoint(point, 0);
        }
    }

    @Override
    public boolean cancelPoint(PAN_CtlPoint point, int modifiers)
    {
        // With two or more points and no modifiers, the shape is drawn once more and creation
        // completes, returning true. Otherwise creation is aborted and false is returned.
        if ((this.polygon.npoints > 1) && (modifiers == 0)) {
            CGraphics2D g = getCreationGraphics();
            try {
                drawShape(g);
            }
            finally
            {
                g.dispose();
            }
            completeCreation();

            return true;
        }

        abortCreation();

        return false;
    }

    @Override
    public boolean movePoint(PAN_CtlPoint point, int modifiers)
    {
        // At least two points are needed, because the last one is moved relative to the one before
        // it.
        if ((this.polygon == null) || (this.polygon.npoints <= 1)) {
            return false;
        }
        CGraphics2D g = getCreationGraphics();
        try
        {
            drawShape(g);

            // Constrain to a horizontal or vertical segment from the previous point
            if ((modifiers & 0x1) != 0)
            {
                // With modifier bit 0x1 the axis with the larger change wins: previous (0, 0) and
                // point (10, 3) give (10, 0), and a tie keeps x from the previous point. The
                // caller's point object is changed.
                PAN_CtlPoint previous = this.polygon.points[(this.polygon.npoints - 2)];
                double dx = point.x - previous.x;
                double dy = point.y - previous.y;

                if (Math.abs(dx) > Math.abs(dy))
                  point.y = previous.y;
                else {
                    point.x = previous.x;
                }
            }
            this.polygon.points[(this.polygon.npoints - 1)].setPoint(point);
            drawShape(g);
        }
        finally
        {
            g.dispose();
        }
        return true;
    }

    @Override
    public void setDisplayType(int displayType)
    {
    }

    @Override
    public int getEntityType()
    {
        return 11;
    }

    @Override
    public void read(ConvertedInputStream in)
      throws IOException
    {
        // The count is read as a signed short, and the list is emptied first so the stream's
        // points replace the current ones.
        short pointCount = in.readShort();
        this.polygon.npoints = 0;

        for (int j = 0; j < pointCount; j++) {
            PAN_CtlPoint point = in.readPoint();
            this.polygon.addPoint(point);
        }
    }

    @Override
    public void write(ConvertedOutputStream out)
      throws IOException
    {
        // npoints is written with writeShort, the counterpart of the readShort in read.
        out.writeShort(this.polygon.npoints);
        for (int i = 0; i < this.polygon.npoints; i++)
            out.writePoint(this.polygon.points[i]);
    }

    @Override
    public boolean isValid()
    {
        // Valid only with a polygon that itself reports valid.
        return (this.polygon != null) && (this.polygon.isValid());
    }
}
