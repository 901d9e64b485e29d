package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 *  A class to display a cumulative (polyline) distance in Markup Info Label
 *
 */
class MarkupCDistance
    extends MarkupMeasure
{
    /**
     * Point flag values; the same numbers are written as one byte per point in the stream.
     */
    private final static int CONTROL_POINT = 0;
    private final static int SECONDARY_POINT = 1;

/**
* the point types for control and secondary points
*/
    private final Vector pointFlags = new Vector();

/**
 * Constructor
 */
    public MarkupCDistance()
    {
        super();
    }

    /**
     * Copy Constructor
     *
     */
    public MarkupCDistance(MarkupCDistance cpy)
    {
        super(cpy);

        for (int i = 0; i < cpy.pointFlags.size(); i++)
        {
            pointFlags.addElement(cpy.pointFlags.elementAt(i));
        }

    }

/**
 * Constructor from an entity Spec
 *
 * @param entitySpec the entity Spec to use for initialization
 */
    public MarkupCDistance(MarkupEntitySpec entitySpec)
    {
        super(entitySpec);
    }

/**
 *  copies this entity 
 *
 * @return    the copied entity
 */
    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupCDistance(this);
    }

    /**
     * applies the area symbol option from the settings
     * and then finishes the creation
     *
     */
    @Override
    protected void completeCreation()
    {
        setSymbol(getMarkupBean3().getProfile().getString("Markup Options", "AreaSelectedSymbol", null));
        super.completeCreation();
    }

/**
 * gets the control points
 *
 * @return     the control points
 */
    @Override
    public PAN_CtlPolygon getEntityControlPoints()
    {
        PAN_CtlPolygon truePoly = new PAN_CtlPolygon();

        // Only points flagged CONTROL_POINT are editable; the bound on both sizes guards against
        // fewer flags than points.
        for (int i = 0; i < polygon.npoints && i < pointFlags.size(); i++)
        {
            if (((Integer)pointFlags.elementAt(i)).intValue() == CONTROL_POINT)
            {
                truePoly.addPoint(polygon.points[i]);
            }
        }

        return truePoly;
    }

/**
 * sets the control points
 *
 * @param poly the control points to set
 */
    @Override
    public void setEntityControlPoints(PAN_CtlPolygon poly)
    {
        // The old length is taken first so the label's value is updated only when the edit changed
        // the length.
        double oldDis = getMeasuredValue();

        int pointLoc = 0;

        for (int i = 0; i < polygon.npoints; i++)
        {
            if (((Integer)pointFlags.elementAt(i)).intValue() == CONTROL_POINT)
            {
                // Takes one point of poly for each control point in order; poly must have at least
                // that many, or this throws.
                polygon.points[i].setPoint(poly.points[pointLoc++]);
            }
        }

        boolean changedDistance = (oldDis != getMeasuredValue());

        refreshText(changedDistance);
    }

    /**
     * end the addition of the current control point in 
     * response to a mouse double click
     *
     * @param point the point to be ended at (null = not spec'ed)
     */
    @Override
    public void endPoint(PAN_CtlPoint point)
    {
        if (polygon.npoints > 1)
        {
            if (point != null)
            {
                // be sure that we remove duplicate points
                for (int i = polygon.npoints - 1; i > 0 && polygon.points[i].equals(point); i--)
                {
                    polygon.npoints--;
                }

                polygon.addPoint(point);

                while (pointFlags.size() > polygon.npoints)
                {
                    pointFlags.removeElementAt(pointFlags.size() - 1);
                }
            }
            completeCreation();
        }
    }

    /**
     * this method is called to add a point to the line in response to a
     * mouseClicked with a double count
     *
     * @param point the point to add
     * @param modifierKeyMask the ammended mask from the mouse event
     * @return always true
     */
    @Override
    public boolean endMovePoint(PAN_CtlPoint point, int modifierKeyMask)
    {
        // The last point's flag is replaced by the mask, which marks it as a control or secondary
        // point.
        pointFlags.setElementAt(new Integer(modifierKeyMask), pointFlags.size() - 1);

        if (autoFinish && polygon.npoints > 1)
        {
            completeCreation();
        } 
        else if (point != null)
        {
            // undraw the shape
            CGraphics2D g = getCreationGraphics();

            try
            {
                // XOR drawing: the first draw erases the old shape, the second draws the new one.
                drawShape(g);

                // use the last point if there is no new point
                if (polygon.npoints > 0)
                {
                    polygon.points[polygon.npoints - 1].setPoint(point);
                }

                //update our point flags
                addPoint(point, modifierKeyMask, 0);

                // draw new shape
                drawShape(g);
            }
            finally
            {
                g.dispose();
            }
        }

        clearPending();

        return true;
    }

    /**
     * this method is called to cancel the addition of a point
     * in response to a mouse exit or escape 
     *
     * @param point the point marked as the end point of the addition
     *               of the segment
     * @param modifierKeyMask the mask from the mouse event
     * @return the result of the inherited cancel
     */
    @Override
    public boolean cancelPoint(PAN_CtlPoint point, int modifierKeyMask)
    {
        boolean retval = super.cancelPoint(point, modifierKeyMask);

        clearPending();

        return retval;

    }

    /**
     * adds a point to the entity
     *
     * @param point the point to be added
     * @param stage the point flag for the added point
     * @param modifierKeyMask the mask for the mouse event
     */
    @Override
    public void addPoint(PAN_CtlPoint point, int stage, int modifierKeyMask)
    {
        if (autoFinish && polygon.npoints > 1)
        {
            completeCreation();
        }
        else
        {
            CGraphics2D g = getCreationGraphics();

            try
            {
                drawShape(g);

                polygon.addPoint(point);
                pointFlags.addElement(new Integer(stage));

                drawShape(g);

            } 
            finally
            {
                g.dispose();
            }
        }
        clearPending();
    }

    /**
     *  Gets the fullEntitySpec attribute of the MarkupCDistance object
     *
     * @return    The fullEntitySpec value
     */
    @Override
    public MarkupEntitySpec getFullEntitySpec( )
    {
        return new CDistanceSpec((MeasureSpec)super.getFullEntitySpec( ));
    }

/**
* hook for clearing a pending point; currently does nothing
*/
    private void clearPending()
    {
    }

/**
 * gets the middle point of the polyline (local coords)
 * 
 * @return the middle point, or null with fewer than two points
 */
    @Override
    protected PAN_CtlPoint getTextPosition()
    {
        PAN_CtlPoint midPoint = null;

        if (polygon != null && polygon.npoints > 1)
        {
            // With an odd count the middle point is used; with an even count, the two middle
            // points are averaged, e.g. 4 points give the midpoint of points 1 and 2.
            int midIndex = (polygon.npoints - 1) / 2;

            midPoint = new PAN_CtlPoint(polygon.points[midIndex]);

            if (polygon.npoints % 2 == 0)
            {
                midPoint.translate(polygon.points[midIndex + 1]);
                midPoint.scale(0.5);
            }
        }

        return midPoint;
    }

    /**
     * recomputes the length from the control points (local coords)
     * 
     * @return the length
     */
    @Override
    protected double getMeasuredValue()
    {
        double dis = 0;

        if (polygon != null)
        {
            PAN_CtlPoint calibration = getSafeScale();

            for (int i = 1; i < polygon.npoints; i++)
            {

                double dx = (polygon.points[i].x - polygon.points[i - 1].x);
                double dy = (polygon.points[i].y - polygon.points[i - 1].y);

                // Each axis is divided by its own calibration before the segment length is taken,
                // so uneven scales give true lengths.
                dx /= calibration.x;
                dy /= calibration.y;

                dis += Math.sqrt(dx * dx + dy * dy);
            }
        }
        return dis;
    }

    /**
     * gets the ude name
     *
     */
    @Override
    public String getUDEName()
    {
        return "ude_cdis.dll";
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
        int wmVersion = readHeader(is);

        readMeasure(is);

        readMeasureUnit(is, wmVersion);

        // append the measure units
        if (getDisplayUnit())
        {
            String labelText = valueText.getText();

            // The unit suffix is added to the label text after the value is read.
            labelText = labelText + ' ' + getUnitSuffix(isArea());

            valueText.setText(labelText);
        }

        // flag 4: a point flag byte follows for each point
        boolean hasSymbolData = (wmVersion & 4) != 0;

        for (int i = 0; i < polygon.npoints; i++)
        {
            int pointFlag;

            if (hasSymbolData)
            {
                byte b = is.readByte();

                // One signed flag byte per point; older data without flag 4 treats every point as
                // a control point.
                pointFlag = (int) b;
            } 
            else
            {
                pointFlag = CONTROL_POINT;
            }

            pointFlags.addElement(new Integer(pointFlag));
        }

        readMeasureSymbol(is, wmVersion);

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
        // Bit 1 is always set; bit 4 means point flags follow, bit 2 means units, bit 0x20 means a
        // cap label, matching what read tests.
        int wmVersion = 1;

        boolean hasSecondaryPoints = false;

        for (int i = 0; i < pointFlags.size(); i++)
        {
            if (((Integer)pointFlags.elementAt(i)).intValue() == SECONDARY_POINT)
            {
                hasSecondaryPoints = true;
                break;
            }
        }

        if (hasSecondaryPoints)
        {
            // point flags follow
            wmVersion |= 4;
        }

        if (getDisplayUnit())
        {
            //have units as well!
            wmVersion |= 2;
        }

        if (hasUnitText())
        {
            wmVersion |= 0x20;
        }

        os.writeInt(wmVersion);

        writeFont(os);

        writeString(os, getTextWithoutUnit());

        os.writePoint(valueText.getInsertionPoint2());

        writeMeasure(os);

        //write the symbols
        os.writeShort(unit);

        if (hasSecondaryPoints)
        {
            for (int i = 0; i < polygon.npoints; i++)
            {
                Integer pointFlag;

                if (i < pointFlags.size())
                {
                    pointFlag = (Integer)pointFlags.elementAt(i);
                } 
                else
                {
                    // A point without a flag reuses the first flag so one byte is still written
                    // per point, keeping the stream aligned with read.
                    pointFlag = (Integer)pointFlags.elementAt(0);
                }

                os.writeByte(pointFlag.byteValue());
            }
        }

        writeMeasureSymbol(os);
    }

    /**
     * utility to read the measure part of this entry which can
     * be overrrided by the subclass if something else is there
     *
     * @param is the ConvertedInputStream to read from
     * @exception IOException on read error
     */
    @Override
    public void readMeasure(ConvertedInputStream is)
        throws IOException
    {
        readEntity(is);
    }

    /**
     * utility to write the measure part of this entry which can
     * be overrrided by the subclass if something else is there
     *
     * @param os the ConvertedOutputStream to write to
     * @exception IOException on write error
     */
    @Override
    public void writeMeasure(ConvertedOutputStream os)
        throws IOException
    {

        writeEntity(os);

    }

}
