package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

/**
 *  A class to display an area in Markup Info Label
 *
 */
class MarkupArea
    extends MarkupCDistance
{
/**
 * Constructor
 */
    public MarkupArea()
    {
        super();
    }

    /**
     * Copy Constructor
     *
     */
    public MarkupArea(MarkupArea cpy)
    {
        super(cpy);
    }

/**
 * Constructor from an entity Spec
 *
 * @param entitySpec the entity Spec to use for initialization
 */
    public MarkupArea(MarkupEntitySpec entitySpec)
    {
        super(entitySpec);
    }

    /**
     * copies this entity 
     *
     * @return the copied MarkupEntityImpl
     */
    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupArea(this);
    }

    /**
     *  Gets the fullEntitySpec attribute of the 
     * object
     *
     * @return the fullEntitySpec for this entity
     */
    @Override
    public MarkupEntitySpec getFullEntitySpec( )
    {
        return new AreaSpec((MeasureSpec)(super.getFullEntitySpec( )));
    }

    /**
     *  true if the shape is a region closed back to the first
     *  point. 
     *
     * @return always true
     */
    @Override
    protected boolean isArea()
    {
        return true;
    }

/**
 * gets the label anchor point: the center of the polygon bounds (local coords)
 * 
 * @return the center point
 */
    @Override
    protected PAN_CtlPoint getTextPosition()
    {
        // Cached bounds are cleared because points are edited in place; stale bounds would
        // misplace the label.
        polygon.bounds = null;

        return polygon.getBounds().getCenter();
    }

/**
* compute the area of a polygon
*
* @return the area
*/
    @Override
    protected double getMeasuredValue()
    {
        double dis = 0;

        // Fewer than three points enclose no area; zero is returned.
        if (polygon.npoints < 3)
        {
            Messages.msg("An area requires at least thee points !!");
            return dis;
        }

        PAN_CtlPoint first = polygon.points[0];

        // Shoelace formula: one extra step wraps back to point 0 so the closing edge counts; the
        // sign depends on winding, so the absolute value is taken.
        for(int i = 0; i < polygon.npoints + 1; i++)
        {
            // connect first and last points.
            int index = i < polygon.npoints ? i : i - polygon.npoints;
            PAN_CtlPoint p = polygon.points[index];

            dis += (first.x + p.x)*(p.y - first.y);
            first = p;
        }
        dis = Math.abs(dis) * 0.5;

        PAN_CtlPoint calibration = getSafeScale();

        // Area scales by both calibration factors; e.g. an area of 200 with calibration (2, 5)
        // gives 20.
        return dis / (calibration.x * calibration.y);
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
        // In single-segment mode a third click ends creation instead of adding a point.
        if (autoFinish && polygon.npoints > 1)
        {
            completeCreation();
            return;
        }

        CGraphics2D g = getCreationGraphics();

        try
        {
            // With exactly two points the plain line with arrowheads is drawn first, so the XOR
            // draw erases it before the shape changes.
            if (polygon.npoints == 2)
            {
                // draw the simple line with arrowheads
                g.drawPolyline
                    (polygon, null,
                    spec.getArrowStart() == 1,
                    spec.getArrowEnd() == 1);
            }

            super.addPoint(point, stage, modifierKeyMask);
        } 
        finally
        {
            g.dispose();
        }
    }

    /**
     *  draws the shape
     *
     * @param g graphics object to draw into
     */
    @Override
    public void drawShape(CGraphics2D g)
    {
        if (polygon.npoints < 2)
        {
            super.drawPath(g, polygon);
        } 
        else
        {
            // close the area
            polygon.addPoint(polygon.points[0]);

            if (isFilled())
            {
                Color oldColor = g.getColor();
                Color fillColor = getFillColor();

                boolean oldXOR = g.isXORMode();

                boolean xorMode = (getFillType() == 2);

                if (xorMode)
                {
                    if (!g.isXORMode()) g.setXORMode();
                }
                if (fillColor != null) g.setColor(fillColor);

                g.fill(polygon);

                // XOR mode and colour are restored after the fill so the outline uses the caller's
                // state.
                g.setMode(oldXOR);
                g.setColor(oldColor);
            }

            // draw the polyline
            PAN_Rectangle bdr = null;

            // Label bounds, grown to take in the cap label, are passed so the polyline is not
            // drawn under the text.
            if (valueText != null)
            {
                bdr = valueText.computeBounds();

                // check for modifications to the text label
                if (hasUnitText())
                {
                    positionUnitText();

                    unitText.setFont(getFont());

                    bdr.add(unitText.computeBounds());
                }
            }
            g.drawPolyline(polygon, bdr, false, false);

            if (valueText != null)
            {
                valueText.drawShape(g);
                if (hasUnitText())
                {
                    positionUnitText();
                    unitText.drawShape(g);
                }

            }

            // remove the extra point
            polygon.npoints--;
        }
    }

    /**
     * gets the ude name
     *
     */
    @Override
    public String getUDEName()
    {
        return "ude_area.dll";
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
        // Stored areas carry a closing point equal to the first; it is dropped here to match
        // write, which adds it.
        super.read(is);

        // and now remove the last point
        if (polygon.npoints > 0)
        {
            polygon = new PAN_CtlPolygon(polygon.points, polygon.npoints - 1);
        }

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
        // A closed copy is written and the open polygon is put back, so in memory an area never
        // holds its closing point.
        PAN_CtlPolygon npoly = new PAN_CtlPolygon(polygon);

        // be sure we close the polygon
        if (npoly.npoints > 0)
        {
            npoly.addPoint(npoly.points[0]);
        }

        PAN_CtlPolygon cpoly = polygon;

        polygon = npoly;

        super.write(os);
        polygon = cpoly;

    }

}
