/*
 * A 3D vertex markup: a two-point polygon whose point 0 is the marked 3D vertex and whose point 1
 * is the leader end where a text showing the vertex coordinates is anchored. During creation, the
 * first addPoint stores the click twice, movePoint drags point 1, and endMovePoint or a second
 * addPoint calls completeCreation, which picks the unit and builds the text. Drawing, bounds and
 * hit tests project the 3D points to the page and first call getSymbolList, so the text sits at
 * the current projection of point 1. write and read exchange the same fields in a fixed order:
 * flags, font, leader marker, text, unit, point count, two points and a trailing int.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Util;

/**
 * The displayed text is built from the coordinates of point 0, not from a numeric measure, which
 * is why getMeasuredValue returns 0.
 */
class Markup3DVertex extends MarkupMeasure implements PointListener, LeaderReader
{
    
    public Markup3DVertex()
    {
        // Cleared in every constructor; here creation ends through the explicit completeCreation
        // calls in addPoint and endMovePoint.
        autoFinish = false;
    }
    
    public Markup3DVertex(final Markup3DVertex leader)
    {
        super(leader);
        autoFinish = false;
    }
    
    public Markup3DVertex(final MarkupEntitySpec spec)
    {
        super.setEntitySpec(spec);
        valueText = new MarkupText(spec, true);
        // Alignment 4 is the same value that setEntitySpec reapplies, so the text keeps its
        // alignment when the spec changes later.
        valueText.setAlignment(4);
        autoFinish = false;
    }
    
    /**
     * Sets entity spec.
     * 
     * @param spec  The specification of the entity.
     */
    @Override
    public void setEntitySpec(final MarkupEntitySpec spec)
    {
        super.setEntitySpec(spec);
        // An existing text object is reused so its content survives a spec change, and only its
        // spec is replaced.
        if (valueText == null)
        {
            valueText = new MarkupText(spec, true);
        }
        else
        {
            valueText.setEntitySpec(spec);
        }
        valueText.setAlignment(4);
        // Re-anchors the text at the projected leader end after the spec change.
        getSymbolList();
    }
    
    @Override
    public MarkupEntitySpec getFullEntitySpec()
    {
        return new Vertex3DSpec((MeasureSpec) super.getFullEntitySpec());
    }
    
    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new Markup3DVertex(this);
    }
    
    @Override
    public void setEntityBoundingRect(final PAN_CtlRange r)
    {
        if (r == null)
        {
            return;
        }
        // The current bounds are the denominator of the scale factors, so an empty rectangle or a
        // missing polygon skips scaling.
        final PAN_CtlRange rect0 = getEntityBoundingRect();
        if (rect0 != null && !rect0.isEmpty() && polygon != null)
        {
            scalePoints(r, rect0);
        }
    }
    
    @Override
    protected void scalePoints(final PAN_CtlRange r, final PAN_CtlRange rect0)
    {
        final PAN_CtlPoint scalefactor = new PAN_CtlPoint();
        scalefactor.x = r.getWidth() / rect0.getWidth();
        scalefactor.y = r.getHeight() / rect0.getHeight();
        // A 0/0 ratio, from a zero-sized old and new rectangle, gives NaN and leaves the entity
        // unchanged.
        if (Double.isNaN(scalefactor.x) || Double.isNaN(scalefactor.y))
        {
            return;
        }
        // avoid zero sized actions
        if (Math.abs(scalefactor.x) < 0.0001)
        {
            scalefactor.x = 0.0001;
        }
        if (Math.abs(scalefactor.y) < 0.0001)
        {
            scalefactor.y = 0.0001;
        }
        // One uniform factor, the larger of the two, is used. For example, old 100x50 and new
        // 200x50 give x=2, y=1 and z=2.
        scalefactor.z = Math.max(scalefactor.x, scalefactor.y);
        // The leader end is made relative to the vertex, rescaled to its old length times the
        // factor, then moved back, so the vertex stays fixed and only the leader length changes.
        // With z=2, a leader of length 5 becomes 10.
        polygon.points[1].offset(polygon.points[0]);
        final double modulo = polygon.points[1].norm();
        polygon.points[1].normalize().scale(modulo * scalefactor.z);
        polygon.points[1].translate(polygon.points[0]);
        // Clears the cached bounds so they are recomputed from the moved point.
        polygon.bounds = null;
        final PAN_CtlRange bbSymbol = valueText.getEntityBoundingRect();
        bbSymbol.scale(scalefactor.z);
        valueText.setEntityBoundingRect(bbSymbol);
        // The text box is scaled by the same factor, then the entity font is taken back from the
        // text so both agree on the new size.
        setFont(valueText.getFont());
    }
    
    /**
     * Returns the entity bounding rectangle in device coordinates.
     * 
     */
    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect()
    {
        return getEntityDeviceBoundingRect();
    }
    
    
    /**
     * Returns the entity bounding rectangle in device coordinates.
     * 
     */
    public PAN_CtlRange getEntityDeviceBoundingRect()
    {
        PAN_CtlRange rect = null;
        // The rectangle spans both polygon points passed through the page transform, then grows to
        // include the text's device bounds. The result is null when there are fewer than two
        // points and no text bounds.
        if (polygon.npoints > 1)
        {
            rect = new PAN_CtlRange(polygon.points[0], polygon.points[0]);
            rect.add(polygon.points[1]);
            getMarkupBean3().getPageTransform().transformForwardRangeInPlace(rect);
        }
        if (valueText != null)
        {
            getSymbolList();
            final PAN_CtlRange symbolRect = valueText.getEntityDeviceBoundingRect();
            if (symbolRect != null)
            {
                if (rect == null)
                {
                    rect = symbolRect;
                }
                else
                {
                    rect.add(symbolRect);
                }
            }
        }
        return rect;
    }
    
    
    /**
     * Returns the enclosing rectangle of this entity.
     * 
     */
    @Override
    public PAN_CtlRange getEntitiesBoundingRect()
    {
        return getEntityBoundingRect();
    }
    
    /**
     * The bounding rectangle of this entity in world coordinates.
     * @return the rectangle
     */
    @Override
    public synchronized PAN_CtlRange getEntityBoundingRect()
    {
        final PAN_CtlRange r = getEntityDeviceBoundingRect();
        if (r != null)
        {
            // World bounds come from the device union converted back, so they include the text,
            // which exists only in device space.
            getMarkupBean3().deviceToWorld(r);
        }
        return r;
    }
    
    @Override
    public PAN_CtlPolygon getEntityControlPoints()
    {
        // The four text corners follow the order min/min, max/min, max/max, min/max, so opposite
        // corners are two indices apart. The leader handle follows them and is index 4 when text
        // exists.
        final PAN_CtlPolygon ctlPts = new PAN_CtlPolygon(5);
        if (valueText != null)
        {
            final PAN_Rectangle bbText = valueText.computeBounds();
            ctlPts.addPoint(bbText.getMinX(), bbText.getMinY());
            ctlPts.addPoint(bbText.getMaxX(), bbText.getMinY());
            ctlPts.addPoint(bbText.getMaxX(), bbText.getMaxY());
            ctlPts.addPoint(bbText.getMinX(), bbText.getMaxY());
        }
        // Only the text corners are inverse-transformed, because they are added before this call.
        // The leader point is appended afterwards in its stored form.
        getMarkupBean3().getPageTransform().transformInversePolygonInPlace(ctlPts);
        ctlPts.addPoint(polygon.points[1]); // attach line handle
        return ctlPts;
    }
    
    @Override
    public void setEntityControlPoints(final PAN_CtlPolygon ctlPts, final int index)
    {
        switch (index)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            {
                final PAN_CtlPolygon bbText2 = new PAN_CtlPolygon();
                // The diagonally opposite corner is index+2 wrapped into 0..3, so index 3 pairs
                // with 1 and index 0 pairs with 2.
                int indexOpposite = index + 2;
                if (indexOpposite > 3)
                {
                    indexOpposite -= 4;
                }
                bbText2.addPoint(ctlPts.points[index]);
                bbText2.addPoint(ctlPts.points[indexOpposite]);
                // The dragged corner and its opposite corner are projected to 2D, and their bounds
                // become the new text rectangle.
                getMarkupBean3().projectTo2D(bbText2); // projected text corners
                valueText.setBoundingRect(bbText2.getBounds());
                setFont(valueText.getFont());
                break;
            }
            default:
            {
                // Any other index moves the leader end and reads the handle from position 4 of the
                // given polygon.
                polygon.points[1].setPoint(ctlPts.points[4]);
                break;
            }
        }
    }
    
    
    
    public void addPoint(final PAN_CtlPoint point)
    {
        // Defaults to button 2 and zero clicks.
        addPoint(point, 2, 0);
    }
    
    
    @Override
    public void addPoint(final PAN_CtlPoint point, final int buttonId, final int clicksNb)
    {
        if (polygon.npoints <= 1)
        {
            final CGraphics2D g = getCreationGraphics();
            try
            {
                // The shape is drawn before and after the change on the creation graphics. The
                // graphics are disposed in finally even if drawing throws.
                drawShape(g);
                // The first click is stored twice, so the vertex and the leader end both exist and
                // later drags move only point 1.
                polygon.addPoint(point);
                polygon.addPoint(point);
                drawShape(g);
            }
            finally
            {
                g.dispose();
            }
        }
        else
        {
            // A click after the first point finishes creation.
            completeCreation();
        }
    }
    
    @Override
    public void endPoint(final PAN_CtlPoint point)
    {
        
    }
    
    @Override
    public boolean movePoint(final PAN_CtlPoint point, final int buttonId)
    {
        // Only the leader end follows the pointer. The method returns false until the first point
        // exists.
        if (polygon.npoints > 1)
        {
            final CGraphics2D g = getCreationGraphics();
            try
            {
                drawShape(g);
                polygon.points[1].setPoint(point);
                drawShape(g);
            }
            finally
            {
                g.dispose();
            }
            
            return true;
        }
        return false;
    }
    
    @Override
    public boolean endMovePoint(final PAN_CtlPoint point, final int buttonId)
    {
        if (polygon.npoints > 1)
        {
            completeCreation();
            return true;
        }
        return false;
    }
    
    @Override
    public boolean cancelPoint(final PAN_CtlPoint point, final int buttonId)
    {
        // Button 2 switches the bean to action mode 'S', and any other button aborts creation.
        // Both paths return false.
        if (buttonId == 2)
        {
            getMarkupBean3().setActionMode('S');
        }
        else
        {
            abortCreation();
        }
        return false;
    }
    
    @Override
    public void drawShape(final CGraphics2D g2d)
    {
        if (polygon.npoints > 1)
        {
            PAN_Rectangle rc0 = null;
            final PAN_CtlPoint pos = new PAN_CtlPoint();
            
            // The vertex marker is filled only when the vertex lies inside the view volume.
            if (getMarkupBean3().isInViewVolume(polygon.points[0]))
            {
                pos.setPoint(polygon.points[0]);
                getMarkupBean3().projectTo2D(pos);
                rc0 = toLocal(pos);
                
                g2d.fillRect((int)rc0.getMinX(), (int)rc0.getMinY(), (int)rc0.getWidth(), (int)rc0.getHeight());
            }
            PAN_Rectangle rc1 = null;
            if (valueText != null)
            {
                // The entity font is pushed to the text and the text is re-anchored before
                // measuring it, so the bounds match what is drawn.
                valueText.setFont(getFont());
                getSymbolList();
                rc1 = valueText.computeBounds();
                // page with an inverted y axis
                if (getMarkupBean3().getPageSize().height() < 0)
                {
                    rc1.setY(rc1.getY() + rc1.getHeight());
                }
                // A copy is projected so the stored 3D points stay unchanged. The polyline is
                // drawn toward the text box with an arrow sized from the spec and line width.
                final PAN_CtlPolygon worldPolygon = new PAN_CtlPolygon(polygon);
                getMarkupBean3().projectTo2D(worldPolygon);
                g2d.drawPolyline(worldPolygon, rc1, true, false,
                        getArrowSize(g2d, getEntitySpec(), getDefaultLineWidth()));
                drawFilledShape(g2d, rc1);
                valueText.drawShape(g2d);
            }
        }
        else if (polygon != null && polygon.npoints > 0)
        {
            // With a single point, each point is shown as a 9-unit square centered on its stored
            // coordinates, without projection.
            final PAN_Rectangle rect = new PAN_Rectangle();
            final double sizePx = 9;
            for (int i = 0; i < polygon.npoints; i++)
            {
                rect.setRectangle(polygon.points[i].x - sizePx * 0.5, polygon.points[i].y - sizePx * 0.5, sizePx,
                        sizePx);
                g2d.fill(rect);
            }
        }
    }
    
    /**
     * Returns a data-independant device-coordinate rectangle on a center.
     * @param pos the center
     * @return a rectangle
     */
    protected final PAN_Rectangle toLocal(final PAN_CtlPoint pos)
    {
        final double sizePx = 3;
        // A 6x6 square around the origin is converted by deviceToWorld and then moved so its
        // center lands on pos, which keeps the marker size independent of the data scale.
        PAN_Rectangle rc = new PAN_Rectangle(-sizePx, -sizePx, 2 * sizePx, 2 * sizePx);
        getMarkupBean3().deviceToWorld(rc);
        rc.translate(pos.x - rc.getCenterX(), pos.y - rc.getCenterY());
        return rc;
    }
    
    /**
     * Completes entity creation.
     */
    @Override
    protected void completeCreation()
    {
        // The unit comes from the dimension settings when they exist, otherwise the current unit
        // is kept.
        final MarkupModeProvider acd = getMarkupBean3().getDimensionSettings();
        if (acd != null)
        {
            setUnit(acd.getIndex());
        }
        // Text is built only once both points exist, then anchored at the leader end.
        if (valueText != null && polygon.npoints > 1)
        {
            refreshText(true);
            getSymbolList();
        }
        getMarkupBean3().entityCreationSucceeded();
    }
    
    
    /**
     * Sets symbol list position according to 3D point.
     */
    private void getSymbolList()
    {
        // Anchors the text at the device projection of point 1. It is called before any bounds,
        // drawing or hit test, because that projection changes with the view.
        if (valueText != null && polygon.npoints > 1)
        {
            final PAN_CtlPoint textPos = new PAN_CtlPoint(polygon.points[1]);
            getMarkupBean3().projectTo2D(textPos); // to device coordinates

            valueText.toLocal(textPos);
        }
    }
    
    
    @Override
    protected final PAN_Rectangle getHandleRect(final PAN_CtlPoint pos)
    {
        // Half size is max(2, lineWidth/2 + 1): a width of 6 gives a half size of 4 (an 8x8
        // square), and a width of 1 gives 2.
        final double sizePx = Math.max(2, 0.5 * getDefaultLineWidth() + 1);
        final PAN_Rectangle rect = new PAN_Rectangle(-sizePx, -sizePx, 2 * sizePx, 2 * sizePx);
        rect.translate(pos.x - rect.getCenterX(), pos.y - rect.getCenterY());
        return rect;
    }
    
    /**
     * Checks if the point is located on the entity.
     * 
     * @param point
     *            The point in coordinates of the device.
     * 
     */
    @Override
    public boolean isEntityHit(final PAN_CtlPoint point)
    {
        // The point is copied so the caller's point is not changed by the page transform.
        final PAN_CtlPoint pt = new PAN_CtlPoint(point);
        final PAN_Rectangle searchRc = getHandleRect(getMarkupBean3().getPageTransform().transformForward(pt, pt));
        getSymbolList();
        
        // The text box is tested first. If it misses, the border of a page-transformed copy of the
        // polygon is tested.
        if (valueText != null && valueText.computeBounds().intersects(searchRc))
        {
            return true;
        }
        
        final PAN_CtlPolygon ptgn = new PAN_CtlPolygon(polygon);
        getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(ptgn);
        if (ptgn.intersectsBorder(searchRc, false))
        {
            return true;
        }
        
        return false;
    }
    
    
    @Override
    public boolean isEntityReached(final PAN_CtlRange searchRange)
    {
        // A copy of the search range is transformed, so the caller's range is left for the next
        // entity.
        final PAN_CtlRange pageRange = new PAN_CtlRange(searchRange);
        getMarkupBean3().getPageTransform().transformForwardRangeInPlace(pageRange);
        final PAN_Rectangle searchRc = getRangeHandleRect(pageRange);
        // The text is re-anchored before its bounds are compared with the search rectangle.
        getSymbolList();
        
        if (valueText != null && valueText.computeBounds().intersects(searchRc))
        {
            return true;
        }
        
        final PAN_CtlPolygon ptgn = new PAN_CtlPolygon(polygon);
        getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(ptgn);
        if (ptgn.intersectsBorder(searchRc, false))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns measured value to display.
     * @return double
     */
    @Override
    protected double getMeasuredValue()
    {
        return 0;
        
    }
    
    
    /**
     * Returns position of the text.
     * 
     * @return point in device coordinates.
     */
    @Override
    protected PAN_CtlPoint getTextPosition()
    {
        PAN_CtlPoint pos = null;
        // The result is null until the leader end exists. Otherwise it is point 1 projected to
        // device coordinates.
        if (polygon != null && polygon.npoints > 1)
        {
            pos = new PAN_CtlPoint(polygon.points[1]);
            getMarkupBean3().projectTo2D(pos);
        }
        return pos;
    }
    
    /**
     * Shows dialog box for entity.
     * 
     * @param editing
     *            If <code>true</code>, this entity is being created or
     *            edited.
     * 
     * @return value indicating if dialog should be processed
     */
    @Override
    protected final boolean showDialog(final boolean editing)
    {
        // No dialog is shown for an entity without points.
        if (polygon.npoints < 1)
        {
            return false;
        }
        boolean ed = editing;
        if (ed && !isEditable())
        {
            ed = false; // for locked entities we only show parameters
        }
        final com.melsanor.markupbean.dialogs.MeasureDialog3 dlg = new com.melsanor.markupbean.dialogs.MeasureDialog3(
                findFrame(), "VERTEX");
        dlg.setFormatWidth(getIntegralDigitsNumber());
        dlg.setPrecision(getDigitsNumber());
        dlg.center(getMarkupBean3().getGraphicsSource());
        // bring values from entity to dialog
        if (valueText == null)
        {
            refreshText(true);
        }
        dlg.setLocked(!ed);
        dlg.setUnit(getUnit());
        dlg.setDisplayUnit(getDisplayUnit());
        
        // The dialog shows the vertex converted from world units into the entity's current unit.
        final double x = convertWorldToMeasure(polygon.points[0].x, getUnit(), false);
        final double y = convertWorldToMeasure(polygon.points[0].y, getUnit(), false);
        final double z = convertWorldToMeasure(polygon.points[0].z, getUnit(), false);
        dlg.setVertex(new PAN_CtlPoint(x, y, z));
        dlg.setSelectedFont(getFont());
        // show dialog
        dlg.show();
        // Changes are applied only when the dialog is accepted and the entity is editable. The
        // unit becomes both current and default, and the text is rebuilt from the world
        // coordinates in that unit.
        if (dlg.getResult() && ed)
        {
            // bring values from dialog to entity
            setFont(dlg.getSelectedFont());
            setUnit(dlg.getUnit());
            setDefaultUnit(dlg.getUnit());
            setDisplayUnit(dlg.isDisplayUnit());
            setCoordinateText(polygon.points[0].x, polygon.points[0].y, polygon.points[0].z);

            return true;
        }
        return false;
    }
    
    /**
     * Updates entity as a result of markup properties change.
     */
    @Override
    public void updateText()
    {
        // The coordinate text is rebuilt only when the text object was missing; existing text is
        // left as it is.
        refreshText(valueText == null);
    }
    
    /**
     * Computes measured value and refreshes text according to it.
     */
    @Override
    protected void refreshText(final boolean nativeValue)
    {
        if (valueText == null)
        {
            createValueText();
        }
        // The text is checked again because createValueText is not relied on to have produced it.
        if (valueText != null && nativeValue)
        {
            final PAN_CtlPoint pnt0 = polygon.points[0];
            setCoordinateText(pnt0.x, pnt0.y, pnt0.z);
        }
    }
    
    /**
     * Displays coordinate values in the text
     * @param x x-value
     * @param y y-value
     * @param z z-value
     */
    protected void setCoordinateText(final double x, final double y, final double z)
    {
        if (valueText != null)
        {
            final double x1 = convertWorldToMeasure(x, getUnit(), false);
            final double y1 = convertWorldToMeasure(y, getUnit(), false);
            final double z1 = convertWorldToMeasure(z, getUnit(), false);
            // The text has the form "(x, y, z)", each coordinate converted to the current unit and
            // formatted with the entity's digit settings. When display unit is on, "(unit)" is
            // appended with no space, which is the form stripUnit removes.
            String text = "(" + formatNumber(x1) + ", " + formatNumber(y1) + ", " + formatNumber(z1)
                    + ")";
            if (getDisplayUnit())
            {
                text += "(" + getUnitName() + ")";
            }
            valueText.setText(text); // coordinates, optionally with unit
        }
    }
    
    
    
    
    /**
     * Formats given measured value using entity settings.
     * @param disableUnit 
     *            The flag indicating if unit should this value should be reset.
     * 
     * @return Formatted string.
     */
    @Override
    protected String formatValue(final boolean disableUnit)
    {
        final PAN_CtlPoint pnt = polygon.points[0];
        // Joins the three converted coordinates with ", " and adds no parentheses, unlike
        // setCoordinateText.
        return convertMeasureToString(pnt.x, getUnit(), isArea(), disableUnit).concat(", ")
                .concat(convertMeasureToString(pnt.y, getUnit(), isArea(), disableUnit)).concat(", ")
                .concat(convertMeasureToString(pnt.z, getUnit(), isArea(), disableUnit));
    }
    
    @Override
    public String getUDEName()
    {
        return "ude_3dlder.dll";
    }
    
    
    ///////////AutoCad Read/Write Support/////////
    
    @Override
    public void read(final ConvertedInputStream file) throws java.io.IOException
    {
        // Bit 2 of the flags carries display unit; write always sets bit 1.
        final int flags = file.readInt();
        // flag bitset:
        // 1 - always on
        // 2 - unit is displayed
        setDisplayUnit((flags & 2) != 0);
        readFont(file);
        final short lenderID = file.readShort();
        // A leader block follows only when the marker short equals 2, which is the value write
        // emits.
        if (lenderID == 2)
        {
            readLeader(file, flags);
        }
        
    }
    
    
    @Override
    public void readLeader(final ConvertedInputStream file, final int flags) throws java.io.IOException
    {
        if (valueText == null)
        {
            createValueText();
        }
        final String text = readString(file); // text
        valueText.setText(text);
        
        // The unit short read from the file becomes the entity's unit.
        final int unit = file.readShort(); // length unit
        setUnit(unit);
        setDisplayUnit((flags & 2) != 0);
        
        // read control points
        final int npoints = file.readShort();
        // 3D vertex
        polygon.addPoint(file.readPoint());
        // text position
        polygon.addPoint(file.readPoint());
        
        // The text read from the file is replaced by coordinates rebuilt from the vertex in the
        // read unit.
        refreshText(true);
        
        // The trailing int is read to consume it; its value is unused.
        final int flag = file.readInt();
        // unknown
        
    }
    
    @Override
    public void readMeasure(final ConvertedInputStream file) throws java.io.IOException
    {
        
    }
    
    @Override
    public void write(final ConvertedOutputStream file) throws java.io.IOException
    {
        // Bit 1 is always set, and bit 2 mirrors display unit, matching what read decodes.
        int flags = 1;
        if (getDisplayUnit())
        {
            flags |= 2;
        }
        file.writeInt(flags);
        writeFont(file);
        file.writeShort(2); // leader is following
        
        // The text is written without its unit suffix.
        final String text = getTextWithoutUnit();
        writeString(file, text);
        
        file.writeShort(getUnit());
        
        file.writeShort(2); // number of control points
        // The count is written as 2 and is followed by exactly the vertex and the anchor, in the
        // order readLeader expects.
        file.writePoint(polygon.points[0]);
        file.writePoint(polygon.points[1]);
        file.writeInt(2); // unknown
    }
    
    
    @Override
    public void writeMeasure(final ConvertedOutputStream file) throws java.io.IOException
    {
        
    }
    
    /**
     * Returns text without unit.
     * @return String
     */
    @Override
    protected String getTextWithoutUnit()
    {
        String text = valueText.getText();
        // The suffix is stripped only when display unit is on, since only then was it appended.
        if (getDisplayUnit())
        {
            text = stripUnit(valueText.getText());
        }
        return text;
    }
    
    /**
     * Strips text of measurement units.
     * 
     * @param mText
     *            The text containing measure.
     * @return The input text where units string is removed.
     */
    
    private String stripUnit(final String mText)
    {
        String text = mText;
        // The first and last '(' differ only when a unit suffix follows the coordinates. The text
        // is cut at the last one, so "(1, 2, 3)(m)" becomes "(1, 2, 3)" and text with a single '('
        // is returned unchanged.
        final int i = text.indexOf('(');
        final int j = text.lastIndexOf('(');
        if (i != j)
        {
            text = text.substring(0, j);
        }
        return text;
    }
    
    private String formatNumber(final double doubleValue)
    {
        // Uses the entity's integral-digit count and decimal-digit count.
        return Util.formatDouble(doubleValue, getIntegralDigitsNumber(), getDigitsNumber());
    }
    
    
}
