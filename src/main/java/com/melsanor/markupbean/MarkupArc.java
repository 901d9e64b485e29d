package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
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

/**
 * Markup Arc implementation
 */
class MarkupArc
        extends MarkupRectangularShape
    implements PointListener
{
    private static final boolean TRACE_ENABLED = true;
/**
* arc implementation
*/
    protected final PAN_Arc arc = new PAN_Arc();

/**
* the creation polygon
*/
    protected PAN_CtlPolygon creationPolygon = null;

/**
 * Constructor
 */
    public MarkupArc()
    {
        super();

        updateArcType();
    }

/**
 * Copy Constructor
 *
 * @param cpy the arc to copy
 */
    public MarkupArc(MarkupArc cpy)
    {
        super(cpy);

        arc.setArc(cpy.arc);
    }

    /**
     * sets the entity spec for this entity 
     * @param entitySpec the spec to set
     */
    @Override
    public void setEntitySpec(MarkupEntitySpec entitySpec)
    {
        super.setEntitySpec(entitySpec);

        if (entitySpec instanceof ArcSpec)
        {
            ArcSpec arcSpec = (ArcSpec) entitySpec;

            arc.setArc(arcSpec.arc);
        }
        updateArcType();
    }

/**
* updates the arc type 
*
 */
    private final void updateArcType()
    {
        if (spec != null && isFilled())
        {
            arc.setArcType(1);
        } 
        else
        {
            arc.setArcType(0);
        }
    }

    /**
     *  Gets the fullEntitySpec attribute of the MarkupArc object
     *
     * @return    The fullEntitySpec value
     */
    @Override
    public MarkupEntitySpec getFullEntitySpec()
    {
        return new ArcSpec(getEntitySpec(), new PAN_Arc(arc));
    }

    /**
     *  copies this entity 
     *
     * @return    the copied entity
     */
    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupArc(this);
    }

    /**
     *  getEntityBoundingRect 
     *
     * @return    a PAN_CtlRange indicating the bounding rect
     */
    @Override
    public PAN_CtlRange getEntityBoundingRect()
    {
        PAN_Rectangle bounds = arc.getBounds();

        PAN_CtlRange res = new PAN_CtlRange(bounds.getMin(), bounds.getMax());

        // a NaN axis collapses the range onto the center
        if (Double.isNaN(arc.getPrincipal()))
        {
            double cval = arc.getCenterX();

            if (Double.isNaN(cval))
            {
                cval = 0;
            }
            res.min.x = cval;

            res.max.x = cval;
        }
        if (Double.isNaN(arc.getSecondary()))
        {
            double cval = arc.getCenterY();

            if (Double.isNaN(cval))
            {
                cval = 0;
            }
            res.min.y = cval;
            res.max.y = cval;
        }
        return res;
    }

    /**
     *  sets the rectangle from within which the entity is contained
     *
     * @param rect  the PAN_CtlRange bounding rect
     */
    @Override
    public void setEntityBoundingRect(PAN_CtlRange rect)
    {
        PAN_Rectangle newFrame = new PAN_Rectangle(rect);
        PAN_Rectangle oldBounds = arc.getBounds();
        PAN_Rectangle oldFrame = arc.getFrame();

        // Bounds may be larger than the frame, so the new frame is scaled by bounds ratios; a
        // zero-width old bound gives an infinite or NaN scale.
        double xScale = newFrame.getWidth() / oldBounds.getWidth();
        double yScale = newFrame.getHeight() / oldBounds.getHeight();

        // find the offset of the frame into the bounds and scale it to obtain the new arc location
        double newX = newFrame.getX() + (oldFrame.getX() - oldBounds.getX()) * xScale;
        double newY = newFrame.getY() + (oldFrame.getY() - oldBounds.getY()) * yScale;

        double newWidth = oldFrame.getWidth() * xScale;
        double newHeight = oldFrame.getHeight() * yScale;

        // A NaN width arises from a zero-by-zero scale (0 * Infinity or 0/0); the new frame's own
        // size is used instead.
        if (Double.isNaN(newWidth)) newWidth = newFrame.getWidth();
        if (Double.isNaN(newHeight)) newHeight = newFrame.getHeight();

        arc.setFrame(newX, newY, newWidth, newHeight);
    }

/**
* recomputes the start and extent angles of an arc under the transformation
* given by the image of the origin and the images of the unit axes
*
* @param arc the arc to transform
* @param cutPoint the image of the origin
* @param oldCutPoint the image of the x axis unit point
* @param direction the image of the y axis unit point
*/
    public void transformAngles(PAN_Arc arc, PAN_CtlPoint cutPoint, PAN_CtlPoint oldCutPoint, PAN_CtlPoint direction)
    {
        // The axis images become vectors relative to the origin image, so translation drops out
        // and only the linear part remains.
        oldCutPoint.offset(cutPoint);

        direction.offset(cutPoint);

        double extentAngle = arc.getAngleExtent();

        // Full circles are left alone; only partial arcs need their angles remapped.
        if (extentAngle < 360.0)
        {
            double startAngle1 = PAN_Arc.toRadians(arc.getAngleStart());

            double extentAngle1 = PAN_Arc.toRadians(extentAngle);

            // The midpoint is sampled so the direction of travel survives a mirroring transform,
            // which a start/end pair alone cannot show.
            double midAngle1 = startAngle1 + 0.5 * extentAngle1;
            double endAngle1 = startAngle1 + extentAngle1;

            // transform the rectilinear basis vectors of the plane into
            // the coordinate system of the arc
            double c = Math.cos(startAngle1);
            double s = Math.sin(startAngle1);
            // forward rotate
            double e = oldCutPoint.y * c + direction.y * s;
            double f = oldCutPoint.x * c + direction.x * s;
            // The start angle is mapped through the linear part of the transform and read back
            // with atan2, giving degrees in (-180, 180].
            double a1 = PAN_Arc.toDegrees(Math.atan2(e, f));

            c = Math.cos(midAngle1);
            s = Math.sin(midAngle1);
            // forward rotate
            e = oldCutPoint.y * c + direction.y * s;
            f = oldCutPoint.x * c + direction.x * s;
            double a2 = PAN_Arc.toDegrees(Math.atan2(e, f));

            c = Math.cos(endAngle1);
            s = Math.sin(endAngle1);
            // forward rotate
            e = oldCutPoint.y * c + direction.y * s;
            f = oldCutPoint.x * c + direction.x * s;
            double a3 = PAN_Arc.toDegrees(Math.atan2(e, f));

            // Each half-arc is under 180 degrees, so wrapping each delta into (-180, 180] recovers
            // the signed sweep; e.g. a1 = 170, a2 = -170 gives delta1 = -340 + 360 = 20.
            double delta1 = a2 - a1;
            double delta2 = a3 - a2;

            if (delta1 > 180)
            {
                delta1 -= 360;
            }

            if (delta1 <= -180)
            {
                delta1 += 360;
            }

            if (delta2 > 180)
            {
                delta2 -= 360;
            }

            if (delta2 <= -180)
            {
                delta2 += 360;
            }
            // A negative extent means the transform reversed orientation, as under a y-axis flip.
            double extent = delta1 + delta2;

            arc.setAngleStart(a1);
            arc.setAngleExtent(extent);
        } 
    }

    /**
     * converts an arc from local to world coords
     *
     * @param localArc a PAN_Arc in local coords
     * @return a PAN_Arc in world coords
     */
    public PAN_Arc toWorld(PAN_Arc localArc)
    {
        PAN_Rectangle worldRect = convertToWorldRect(localArc.getFrame());

        PAN_Arc worldArc = new PAN_Arc(localArc);

        // Only the angles need remapping; the frame is converted separately by toWorldRectangle.
        if (Math.abs(localArc.getAngleExtent()) < 360.0)
        {
            double originX = 0;
            double originY = 0;

            PAN_CtlPoint deviceOrigin = new PAN_CtlPoint(originX, originY);
            
            double xAxisX = 1;
            double xAxisY = 0;

            PAN_CtlPoint deviceXAxis = new PAN_CtlPoint(xAxisX, xAxisY);

            double yAxisX = 0;
            double yAxisY = 1;

            PAN_CtlPoint deviceYAxis = new PAN_CtlPoint(yAxisX, yAxisY);

            // The device origin and the two unit-axis points are mapped to world so their
            // differences describe the device-to-world linear map.
            getEntitySpec().getMarkupBean().deviceToWorld(deviceOrigin);

            getEntitySpec().getMarkupBean().deviceToWorld(deviceXAxis);

            getEntitySpec().getMarkupBean().deviceToWorld(deviceYAxis);

            transformAngles(worldArc, deviceOrigin, deviceXAxis, deviceYAxis);

        } 
        else
        {
            // A closed ellipse is normalised to start 0, extent 360 whatever it held before.
            worldArc.setAngleStart(0);
            worldArc.setAngleExtent(360);
        }
        worldArc.setFrame(worldRect);
        return worldArc;
    }

    /**
     *  tests whether or not this entity contains the point specified 
     *
     * @param point PAN_CtlPoint to test
     * @return boolean indicating if the point was contained within
     *              this entity
     */
    @Override
    public boolean isEntityHit(PAN_CtlPoint point)
    {
        PAN_Rectangle pointRect = getHandleRect(point);

        return hitsRectangle(pointRect);
    }

/**
* utility to see if the arc hits on the rectangle specified
*/
    private boolean hitsRectangle(PAN_Rectangle rect)
    {
        if (isFilled())
        {
            return arc.intersects(rect);
        } else
        {
            return arc.intersectsBorder(rect);
        }

    }

    /**
     *  tests whether or not this entity is reached by the range specified 
     *
     * @param range a PAN_CtlRange to test
     * @return boolean indicating if the range touches this entity
     */
    @Override
    public boolean isEntityReached(PAN_CtlRange range)
    {
        PAN_Rectangle rangeRect = getRangeHandleRect(range);

        return hitsRectangle(rangeRect);
    }

/**
 * draws this arc
 *
 * @param arc the PAN_Arc to draw
 */
    public void drawArc(CGraphics2D g, PAN_Arc arc)
    {
        if (isFilled())
        {
            //  fill the region

            Color oldColor = g.getColor();
            Color fillColor = getFillColor();

            // A fill type of 2 means the fill is drawn in XOR mode; the mode is left set after
            // filling.
            boolean xorMode = (getFillType() == 2);

            if (xorMode)
            {
                if (!g.isXORMode()) g.setXORMode();
            }
            if (fillColor != null) g.setColor(fillColor);

            g.fill(arc);
            g.setColor(oldColor);
        }

        // The outline is always drawn, filled or not, so a filled arc still shows its border.
        g.draw(arc);
    }

    /**
     *  draws the shape
     *
     * @param g the CGraphics2D object to draw with
     */
    @Override
    public void drawShape(CGraphics2D g)
    {
        drawArc(g, arc);

        if (creationPolygon != null)
        {
            // During creation the picked points are drawn too; since drawing is XOR, a second call
            // erases them.
            drawHandles(g, creationPolygon, 5);
        }
    }

    /**
     *  gets the entity type as represented by a number
     *
     * @return int indicating the type of this entity
     */
    @Override
    public int getEntityType()
    {
        // Entity type number for an arc.
        return 6;
    }

    /**
* not used
*/
    @Override
    public void setDisplayType(int displayType)
    {
    }

    /**
     * return true if the entity contained within is valid
     *
     * @return true if the entity contained within is valid
     */
    @Override
    public boolean isValid()
    {
        return arc.isValid();
    }

    /**
     *  read this entity 
     *
     * @param is the ConvertedInputStream to read from
     * @exception IOException on stream read errors
     */
    @Override
    public void read(ConvertedInputStream is)
        throws IOException
    {
        PAN_CtlPoint ll = is.readPoint();
        PAN_CtlPoint ur = is.readPoint();

        // The stream holds angles in radians as start and end; they are stored as degrees with a
        // start and extent.
        double startAngle = is.readDouble();
        double endAngle = is.readDouble();

        arc.setFrameFromDiagonal(ll, ur);
        startAngle = PAN_Arc.toDegrees(startAngle);

        endAngle = PAN_Arc.toDegrees(endAngle);

        arc.setAngleStart(startAngle);
        double extent = endAngle - startAngle;

        // An end below the start is taken as wrapping past 0 degrees; e.g. start 300, end 30 gives
        // extent -270 + 360 = 90.
        if (extent < 0)
        {
            extent += 360;
        }
        arc.setAngleExtent(extent);
    }

    /**
     * write this entity
     *
     * @param os the ConvertedOutputStream to write to
     * @exception IOException on stream write errors
     */
    @Override
    public void write(ConvertedOutputStream os)
        throws IOException
    {
        PAN_CtlPoint ll = arc.getMin();
        PAN_CtlPoint ur = arc.getMax();

        double startAngle = arc.getAngleStart();
        double extent = arc.getAngleExtent();
        double endAngle = startAngle + extent;

        double startRad = PAN_Arc.toRadians(startAngle);
        double endRad = PAN_Arc.toRadians(endAngle);

        os.writePoint(ll);
        os.writePoint(ur);

        // The stream has no extent sign, so a negative extent is written with its angles swapped
        // to keep start before end.
        if (extent >= 0)
        {
            os.writeDouble(startRad);
            os.writeDouble(endRad);
        } 
        else
        {
            os.writeDouble(endRad);
            os.writeDouble(startRad);
        }
    }

    /**
     * init this entity
     *
     */
    @Override
    public void initEntity()
    {
        arc.setAngleStart(0);
        arc.setAngleExtent(360);
        updateArcType();

        if (creationPolygon == null)
        {
            creationPolygon = new PAN_CtlPolygon();
        }
        // The polygon is reused but emptied so a new creation starts with no points.
        creationPolygon.npoints = 0;

    }

    /**
     * this method is called to move the last point added
     * in response to a mouse move 
     *
     * @param point where the move takes place in world coords
     * @param modifierKeyMask the mask for the mouse event
     * @return true if handled
     */
    @Override
    public boolean movePoint(PAN_CtlPoint point, int modifierKeyMask)
    {
        if (creationPolygon != null)
        {
            if (creationPolygon.npoints > 0)
            {
                switch (creationPolygon.npoints)
                {
                // With one point there is no arc to show yet.
                case 1:
                    break;
                case 2:
                case 3:
                    {
                        CGraphics2D g = getCreationGraphics();

                        try
                        {
                            // undraw the shape
                            drawShape(g);

                            // Bit 1 of the modifier mask constrains the last point to a square
                            // around the first point.
                            if ((modifierKeyMask & 1) != 0)
                            {
                                point = constrainPoint(creationPolygon.points[0], point);
                            }

                            // The last point tracks the mouse; the arc is rebuilt from all picked
                            // points.
                            creationPolygon.points[creationPolygon.npoints - 1].setPoint(point);

                            arc.setArc(creationPolygon);
                            // draw new shape
                            drawShape(g);

                            // An extent above 360 is not expected, so it is logged.
                            if (arc.getAngleExtent() > 360.0) Messages.msg("arc = " + arc);
                        } 
                        finally
                        {
                            // The creation graphics is disposed even if drawing throws.
                            g.dispose();
                        }
                    }
                }
            }
        }
        return true;
    }

/**
* constrains the location of the mouse to a square
*/
    protected PAN_CtlPoint constrainPoint
        (PAN_CtlPoint anchorPoint,
        PAN_CtlPoint mouseLocation)
    {
        PAN_CtlPoint retval = new PAN_CtlPoint(mouseLocation);
        
        double dx = Math.abs(retval.x - anchorPoint.x);
        double dy = Math.abs(retval.y - anchorPoint.y);

        // The larger of dx and dy sets the square side; the other offset is replaced keeping its
        // sign, e.g. anchor (0,0), mouse (5,-2) gives (5,-5).
        if (dx > dy)
        {
            if (retval.getY() > anchorPoint.getY())
            {
                retval.y = anchorPoint.y + dx;
            } 
            else
            {
                retval.y = anchorPoint.y - dx;
            }
        } 
        else
        {
            if (retval.getX() > anchorPoint.getX())
            {
                retval.x = anchorPoint.x + dy;
            } 
            else
            {
                retval.x = anchorPoint.x - dy;
            }
        }
        return retval;
    }

    /**
     *  this method is called to end the addition of points
     *
     * @param point the end point added
     */
    @Override
    public void endPoint(PAN_CtlPoint point)
    {
        cancelPoint(point, 0);
    }

    /**
     * this method is called to end the addition of points
     * in response to a double mouse move 
     *
     * @param point where the move takes place in world coords
     * @param modifierKeyMask the mask for the mouse event
     * @return true if handled
     */
    @Override
    public boolean endMovePoint(PAN_CtlPoint point, int modifierKeyMask)
    {
        // An arc needs three points; with fewer, the double click is ignored.
        if (creationPolygon.npoints >= 3)
        {
            if ((modifierKeyMask & 1) != 0)
            {
                point = constrainPoint(creationPolygon.points[0], point);
            }

            creationPolygon.points[creationPolygon.npoints - 1].setPoint(point);

            arc.setArc(creationPolygon);

            Messages.debugMsg("using " + arc);
            // The polygon is cleared before finishing so later draws no longer show the picked
            // points.
            creationPolygon = null;
            completeCreation();
        }
        return true;
    }

    /**
     * this method is called to begin the addition of points
     *
     * @param point the start point
     * @param modifierKeyMask the mask for the mouse event
     */
    @Override
    public void startMovePoint(PAN_CtlPoint point, int modifierKeyMask)
    {
        addPoint(point, 0, 0);
    }

    /**
     * this method is called to cancel the addition of 
     * the last point
     *
     * @param point where the event takes place in world coords
     * @param stage the stage we are in
     * @return always false
     */
    @Override
    public boolean cancelPoint(PAN_CtlPoint point, int stage)
    {
        // The shape was drawn only once two or more points existed, so only then is there
        // something to erase.
        if (creationPolygon.npoints > 1)
        {
            CGraphics2D g = getCreationGraphics();

            try
            {
                // undraw the shape
                drawShape(g);
            } 
            finally
            {
                g.dispose();
            }
        }
        abortCreation();
        return false;
    }

    /**
     * adds a point to the entity
     *
     * @param point the point to be added
     */
    public void addPoint(PAN_CtlPoint point)
    {
        addPoint(point, 0, 0);
    }

    /**
     * adds a point to the entity
     *
     * @param point the point to be added
     * @param stage the stage we are adding too
     * @param modifierKeyMask the mask for the mouse event
     */
    @Override
    public void addPoint(PAN_CtlPoint point, int stage, int modifierKeyMask)
    {
        // Creation points go to creationPolygon, which initEntity must have created first, or this
        // throws.
        creationPolygon.addPoint(point);
    }

}
