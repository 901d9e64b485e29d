/*
 * Implements an interactive angle measure between two arms in 3D, held in a seven-point control
 * polygon. The user places two arm ends and a vertex, and the code derives two arm ends stretched
 * to a shared radius, a point on the arc and the label position. addPoint collects the three
 * defining points and then derives the other points, the plane normal and the signed arm
 * directions. movePoint, setEntityControlPoints and scalePoints later change the radius or the
 * label while the vertex and the arm directions stay fixed. Hit testing records in lastHit which
 * part was touched, and that choice decides how a later control point edit is applied. readHeader
 * and readMeasure rebuild the polygon from the fields that writeMeasureHeader and writeMeasure
 * store.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MeasureDialog2;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Units;

import java.awt.Color;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The Markup3DAngle class represents a 3D angle measure. Points 0 and 2 of
 * the control polygon are the ends of the two arms and point 1 is the vertex.
 * Points 3 and 4 are the arm ends stretched to a common length, point 5 lies
 * on the arc and the point at insertionIndex positions the label. startAngle
 * and endAngle give the direction of each arm relative to a reference axis in
 * the plane of the angle, whose normal is kept in normal.
 */
class Markup3DAngle extends MarkupMeasure implements PointListener {

    /**
     * Tolerance for treating two points as equal.
     */
    private final static double epsilon = 1.0e-10;

    /**
     * Index of the label point in polygon. A complete polygon holds points 0 to 6, so a check such
     * as npoints > insertionIndex means creation has reached the label point.
     */
    private int insertionIndex = 6;

    /**
     * Part found by the last hit test: -1 for none or the arc, 0 for the arms, 1 for the label or
     * its leader line. isEntityHit resets it, and setEntityControlPoints reads it to choose
     * between moving the label and changing the radius.
     */
    private int lastHit = -1;

    /**
     * Signed direction of the arm through point 0, in radians, measured from the reference axis
     * that addPoint builds in the plane of the arms.
     */
    private double startAngle;

    private double endAngle;

    /**
     * Draw mode passed to addPoint. In mode 100 a repeated point is rejected, markers are drawn at
     * both arm ends, and movePoint runs even before the polygon is complete.
     */
    private short angleType;

    /**
     * Unit normal of the plane through the arms, set when the third point is added. It stays null
     * before that, and writeMeasure then writes a fixed vector instead.
     */
    private PAN_CtlPoint normal;

    /**
     * Fallback symbol for completeCreation, used when no symbol list is configured and the profile
     * holds no saved symbol.
     */
    private char defaultSymbol;

    /**
     * Starts with unit 1, which isOnPage converts from radians with Units.convertAngleUnit.
     */
    public Markup3DAngle() {
        super();
        defaultSymbol = (char) 0x03b1;
        startAngle = 0.0;
        endAngle = 0.0;
        angleType = (short) 100;
        normal = null;
        autoFinish = false;
        setUnit(1);
    }

    /**
     * Copies the angles, the draw mode, the normal and the unit from the source. insertionIndex
     * and lastHit are not copied, so they keep their initial values 6 and -1.
     */
    public Markup3DAngle(Markup3DAngle markupAngle) {
        super(markupAngle);
        defaultSymbol = (char) 0x03b1;
        startAngle = 0.0;
        endAngle = 0.0;
        angleType = (short) 100;
        normal = null;
        autoFinish = false;
        startAngle = markupAngle.startAngle;
        endAngle = markupAngle.endAngle;
        angleType = markupAngle.angleType;
        normal = new PAN_CtlPoint(markupAngle.normal);
        setUnit(markupAngle.getUnit());
    }

    /**
     * Construct an entity given a MarkupEntitySpec.
     * 
     */
    public Markup3DAngle(MarkupEntitySpec info) {
        // The defaults are set before setEntitySpec, so an Angle3DSpec overrides them while any
        // other spec leaves them as set here.
        super();
        defaultSymbol = (char) 0x03b1;
        startAngle = 0.0;
        endAngle = 0.0;
        angleType = (short) 100;
        normal = null;
        setEntitySpec(info);
        autoFinish = false;
        setUnit(1);
    }

    @Override
    public MarkupEntityImpl copyEntity() {
        return new Markup3DAngle(this);
    }

    @Override
    public void setEntitySpec(MarkupEntitySpec info) {
        super.setEntitySpec(info);
        // Only an Angle3DSpec carries the angle fields; for any other spec type the current values
        // stay.
        if (info instanceof Angle3DSpec) {
            Angle3DSpec spec = (Angle3DSpec) info;
            insertionIndex = spec.getInsertionIndex();
            lastHit = spec.getLastHit();
            startAngle = spec.getStartAngle();
            endAngle = spec.getEndAngle();
            angleType = spec.getAngleType();
            normal = spec.getNormal();
        }
    }

    /**
     * Return an object describing the entity.
     * 
     */
    @Override
    public MarkupEntitySpec getFullEntitySpec() {
        // The superclass spec is cast to MeasureSpec and wrapped, then given the fields that
        // setEntitySpec reads back.
        Angle3DSpec info = new Angle3DSpec((MeasureSpec) super.getFullEntitySpec());
        info.setInsertionIndex(insertionIndex);
        info.setLastHit(lastHit);
        info.setStartAngle(startAngle);
        info.setEndAngle(endAngle);
        info.setAngleType(angleType);
        info.setNormal(normal);
        return info;
    }

    @Override
    public void setEntityBoundingRect(PAN_CtlRange boundingRect) {
        // A null target, or an entity with no current extent or no polygon, leaves everything
        // unchanged.
        if (boundingRect == null) {
            return;
        }
        PAN_CtlRange currentBounds = getEntityBoundingRect();
        if ((currentBounds != null) && !currentBounds.isEmpty()) {
            if (polygon != null) {
                scalePoints(boundingRect, currentBounds);
                return;
            }
        }
    }

    /**
     * Scales the control points of the markup entity by the ratio of the new
     * width and height to the old respective sizes.
     * 
     * @param newBounds
     *            The bounding rectangle to resize to.
     * @param oldBounds
     *            The original bounding rectangle.
     */
    @Override
    protected void scalePoints(PAN_CtlRange newBounds, PAN_CtlRange oldBounds) {
        PAN_CtlPoint scale = new PAN_CtlPoint();
        scale.x = newBounds.getWidth() / oldBounds.getWidth();
        scale.y = newBounds.getHeight() / oldBounds.getHeight();
        // A 0/0 ratio gives NaN, and in that case the resize is cancelled.
        if (Double.isNaN(scale.x) || Double.isNaN(scale.y)) {
            return;
        }
        // Each ratio is clamped to at least 1e-4 in magnitude so the scaled points cannot collapse
        // onto the vertex.
        if (Math.abs(scale.x) < 1.0e-4) {
            scale.x = 1.0e-4;
        }
        if (Math.abs(scale.y) < 1.0e-4) {
            scale.y = 1.0e-4;
        }
        // One uniform factor, the larger ratio, is used so the angle keeps its shape. For example,
        // a width going from 100 to 200 and a height from 50 to 75 give 2 and 1.5, so an arm end
        // 30 units from the vertex moves to 60.
        scale.z = Math.max(scale.x, scale.y);
        double l = 0.0;
        // Each point is taken relative to the vertex, its length is multiplied by the factor and
        // the vertex is added back, so its direction from the vertex stays. Points 0, 1 and 2 are
        // not changed.
        polygon.points[3].offset(polygon.points[1]);
        l = polygon.points[3].norm();
        polygon.points[3].normalize().scale(l * scale.z);
        polygon.points[3].translate(polygon.points[1]);
        polygon.points[4].offset(polygon.points[1]);
        l = polygon.points[4].norm();
        polygon.points[4].normalize().scale(l * scale.z);
        polygon.points[4].translate(polygon.points[1]);
        // The arc point is recomputed from the new arm ends instead of being scaled.
        polygon.points[5].setPoint(getSymbolList());
        polygon.points[insertionIndex].offset(polygon.points[1]);
        l = polygon.points[insertionIndex].norm();
        polygon.points[insertionIndex].normalize().scale(l * scale.z);
        polygon.points[insertionIndex].translate(polygon.points[1]);
        polygon.bounds = null;
        // The label box, together with the unit text when present, is scaled by the same factor
        // and applied to the value text.
        PAN_CtlRange txtBounds = valueText.getEntityBoundingRect();
        if (hasUnitText()) {
            txtBounds.add(unitText.getEntityBoundingRect());
        }
        txtBounds.scale(scale.z);
        valueText.setEntityBoundingRect(txtBounds);
        setFont(valueText.getFont());
    }

    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    /**
     * Return a range of device coordinates bounding the entity.
     * 
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_CtlRange result = null;
        // Points 3 to 6 are read only once the polygon is complete; before that only the vertex
        // is used.
        if (polygon.npoints > 1) {
            // The range starts at the vertex. The other points are added only once all seven
            // exist, so a partly created angle is bounded by its vertex alone.
            result = new PAN_CtlRange(polygon.points[1], polygon.points[1]);
            if (polygon.npoints > 6) {
                result.add(polygon.points[3]);
                result.add(polygon.points[4]);
                result.add(polygon.points[5]);
                result.add(polygon.points[6]);
            }
            // Polygon points are world coordinates; the forward page transform turns the range
            // into device coordinates before the text bounds are merged.
            getMarkupBean3().getPageTransform().transformForwardRangeInPlace(result);
        }
        if (valueText != null) {
            // The label is moved to the insertion point first so that its device bounds are
            // current.
            updateLabelPosition();
            PAN_CtlRange txtBounds = valueText.getEntityDeviceBoundingRect();
            if (txtBounds != null) {
                if (result == null) {
                    result = txtBounds;
                } else {
                    result.add(txtBounds);
                }
            }
            // The unit text is optional, and result may still be null here if neither the polygon
            // nor the value text gave a range.
            if (unitText != null) {
                PAN_CtlRange txtUnitBounds = unitText.getEntityDeviceBoundingRect();
                if (txtUnitBounds != null) {
                    if (result == null) {
                        result = txtUnitBounds;
                    } else {
                        result.add(txtUnitBounds);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public PAN_CtlRange getEntitiesBoundingRect() {
        return getEntityBoundingRect();
    }

    /**
     * Return a range of world coordinates bounding the entity.
     * 
     */
    @Override
    public PAN_CtlRange getEntityBoundingRect() {
        // The range is built in device space and converted back with deviceToWorld. It is null
        // when neither the polygon nor the label gives a range.
        PAN_CtlRange drgCtlRange = getEntityDeviceBoundingRect();
        if (drgCtlRange != null) {
            getMarkupBean3().deviceToWorld(drgCtlRange);
        }
        return drgCtlRange;
    }

    /**
     * Return the control points of the entity in world coordinates: the
     * corners of the label, the point on the arc and the label position.
     * 
     */
    @Override
    public PAN_CtlPolygon getEntityControlPoints() {
        // Indices 0 to 3 are the label corners, 4 is the arc point and 5 is the label position,
        // and setEntityControlPoints relies on this order. Without a value text, the arc point and
        // the label land at indices 0 and 1.
        PAN_CtlPolygon result = new PAN_CtlPolygon(6);
        if (valueText != null) {
            PAN_Rectangle bounds = valueText.computeBounds();
            if (hasUnitText()) {
                bounds.add(unitText.computeBounds());
            }
            result.addPoint(bounds.getMinX(), bounds.getMinY());
            result.addPoint(bounds.getMaxX(), bounds.getMinY());
            result.addPoint(bounds.getMaxX(), bounds.getMaxY());
            result.addPoint(bounds.getMinX(), bounds.getMaxY());
        }
        // The corners come from device bounds, so they are taken back to world with the inverse
        // transform before the two world points are appended.
        getMarkupBean3().getPageTransform().transformInversePolygonInPlace(result);
        result.addPoint(polygon.points[5]);
        result.addPoint(polygon.points[insertionIndex]);
        return result;
    }

    /**
     * Sets the world control point given its index to the point.
     * 
     */
    @Override
    public void setEntityControlPoints(PAN_CtlPolygon controlPoints, int idx) {
        // Indices 0 to 3 drag a label corner against the opposite corner, which is idx + 2 wrapped
        // into 0..3. For example, idx 3 gives 5 - 4 = 1, and the box spanning those two corners
        // sets the label size.
        switch (idx) {
            case 0:
            case 1:
            case 2:
            case 3:
                PAN_CtlPolygon points = new PAN_CtlPolygon();
                int oidx = idx + 2;
                if (oidx > 3) {
                    oidx -= 4;
                }
                points.addPoint(controlPoints.points[idx]);
                points.addPoint(controlPoints.points[oidx]);
                getMarkupBean3().projectTo2D(points);
                valueText.setBoundingRect(points.getBounds());
                setFont(valueText.getFont());
                break;
            default:
                // A label drag (lastHit 1) with index 5 or a negative index moves only the label.
                // Any other case, including index 4, changes the arc radius.
                if (lastHit == 1 && ((idx < 0) || (idx == 5))) {
                    polygon.points[insertionIndex].setPoint(controlPoints.points[5]);
                    // Keep the label at the device depth of the arc point.
                    PAN_CtlPoint symbol = new PAN_CtlPoint(polygon.points[5]);
                    // The new label position is taken to device space and given the arc point's
                    // depth, then returned to world before snapLabelToArc runs.
                    PAN_CtlPoint device = toDeviceSpace(symbol, symbol);
                    double fixedZ = device.z;
                    device.setPoint(polygon.points[insertionIndex]);
                    PAN_CtlPoint label = toDeviceSpace(device, device);
                    label.z = fixedZ;
                    polygon.points[insertionIndex].setPoint(toWorldSpace(label, label));
                    snapLabelToArc();
                } else {
                    // The new radius is the distance from the vertex to the dragged arc point, and
                    // both arm ends are rescaled to that radius along their own directions.
                    PAN_CtlPoint temp = new PAN_CtlPoint(polygon.points[1]);
                    temp.offset(controlPoints.points[4]);
                    double l = temp.norm();
                    temp.setPoint(polygon.points[1]);
                    polygon.points[3].offset(temp);
                    polygon.points[3].normalize().scale(l);
                    polygon.points[3].translate(temp);
                    polygon.points[4].offset(temp);
                    polygon.points[4].normalize().scale(l);
                    polygon.points[4].translate(temp);
                    // The label keeps its offset from the arc point: a label 5 units to the right
                    // of the old arc point ends 5 units to the right of the new one.
                    temp.setPoint(polygon.points[insertionIndex]);
                    temp.offset(polygon.points[5]);
                    polygon.points[5].setPoint(getSymbolList());
                    polygon.points[insertionIndex].setPoint(polygon.points[5]);
                    polygon.points[insertionIndex].translate(temp);
                }
                break;
        }
    }

    /**
     * Add a point passed in world coordinates with the default control point
     * index and draw mode.
     * 
     */
    public void addPoint(PAN_CtlPoint pnt) {
        // Points added through this overload use control index 1 and draw mode 100, so repeated
        // points are always rejected.
        addPoint(pnt, 1, 100);
    }

    /**
     * Add a point passed in world coordinates. Also pass in a control point
     * index value and a draw mode. In draw mode 100 a point that repeats an
     * existing one is ignored.
     * 
     */
    @Override
    public void addPoint(PAN_CtlPoint pnt, int ptIdx, int drwMode) {
        // Still collecting the three defining points.
        if (polygon.npoints <= 2) {


            // The graphics are disposed in the finally block even when a repeated point returns
            // early.
            CGraphics2D g2 = getCreationGraphics();

            try {
                // Each call stores its mode, so the mode of the latest call is the one that
                // counts.
                angleType = (short) drwMode;
                boolean nonColinear = true;
                if (angleType == 100) {
                    // Reject a point that repeats an existing one.
                    nonColinear = toLocal(pnt);
                }
                if (!nonColinear) {
                    return;
                }
                // We got this far, erase the old line or symbol.
                drawShape(g2);
                polygon.addPoint(pnt);
                // All three points are placed: complete the control polygon.
                if (polygon.npoints > 2) {
                    // Points 3 and 4 start as copies of the arm ends.
                    polygon.addPoint(polygon.points[2]);
                    polygon.addPoint(polygon.points[0]);
                    // Stretch the shorter arm to the length of the longer one.
                    double l1 = polygon.points[3].offset(polygon.points[1]).norm();
                    double l2 = polygon.points[4].offset(polygon.points[1]).norm();
                    // pnt serves as scratch from here on, so the caller's point object ends up
                    // holding the arc point.
                    pnt.setPoint(polygon.points[1]);
                    // The offset calls above changed points 3 and 4 in place, so both are reset to
                    // their arm ends before one is stretched.
                    polygon.points[3].setPoint(polygon.points[2]);
                    polygon.points[4].setPoint(polygon.points[0]);
                    // If the arm to point 2 has length 3 and the arm to point 0 has length 5, then
                    // l1 = 3 < l2 = 5, and point 3 moves to distance 5 along the direction of
                    // point 2.
                    if (l1 < l2) {
                        polygon.points[3].offset(pnt);
                        polygon.points[3].normalize().scale(l2);
                        polygon.points[3].translate(pnt);
                    } else {
                        polygon.points[4].offset(pnt);
                        polygon.points[4].normalize().scale(l1);
                        polygon.points[4].translate(pnt);
                    }
                    // Points 5 and 6 both start at the middle of the arc, so the label starts on
                    // the arc.
                    pnt.setPoint(getSymbolList());
                    polygon.addPoint(pnt);
                    polygon.addPoint(pnt);
                    // Find the normal of the plane through the two arms.
                    PAN_CtlPoint a = new PAN_CtlPoint(polygon.points[0]);
                    PAN_CtlPoint b = new PAN_CtlPoint(polygon.points[2]);
                    a.offset(polygon.points[1]).normalize();
                    b.offset(polygon.points[1]).normalize();
                    // The normal is the normalised cross product of the unit arm vectors.
                    normal = a.cross(b, normal).normalize();
                    // Reference frame in the arm plane: normal2 is perpendicular to both the z
                    // axis and the normal, and vect = normal × normal2 completes the frame.
                    PAN_CtlPoint z = new PAN_CtlPoint(0.0, 0.0, 1.0);
                    PAN_CtlPoint normal2 = z.cross(normal);
                    PAN_CtlPoint vect = new PAN_CtlPoint();
                    // When the normal is parallel to z the cross product vanishes, and the x axis,
                    // signed by normal.z, is used instead.
                    if (normal2.equals(vect)) {
                        normal2.setPoint(normal.z, 0.0, 0.0);
                    }
                    normal2.normalize();
                    vect = normal.cross(normal2, vect).normalize();
                    // Each angle is the unsigned angle from normal2, negated when the arm points
                    // to the negative side of vect, which gives values from -π to π.
                    startAngle = angleBetween(a, normal2);
                    if (a.dot(vect) < 0) {
                        startAngle *= -1;
                    }
                    endAngle = angleBetween(b, normal2);
                    if (b.dot(vect) < 0) {
                        endAngle *= -1;
                    }
                }
                drawShape(g2);
            } finally {
                g2.dispose();
            }
        }
        else {
            // With all seven points in place, the next added point ends creation.
            completeCreation();
        }
    }

    /**
     * Drag the arms and the label so that the arc passes through the point
     * passed in world coordinates.
     * 
     */
    @Override
    public boolean movePoint(PAN_CtlPoint pnt, int idx) {
        CGraphics2D g2 = null;
        boolean retVal = false;
        // Before three points exist, the call only redraws in mode 100 and returns false.
        if ((polygon.npoints > 2) || (angleType == 100)) {
            g2 = getCreationGraphics();
            try {
                // We got this far, erase the old line or symbol.
                if (polygon.npoints > 2) {
                    drawShape(g2);

                    // The pointer is placed at the device depth of the current mid-arc point, so a
                    // 2D drag maps to one 3D position.
                    PAN_CtlPoint temp = getSymbolList();
                    PAN_CtlPoint z = toDeviceSpace(temp, temp);
                    double fixedZ = z.z;
                    PAN_CtlPoint device = toDeviceSpace(pnt, pnt);
                    device.z = fixedZ;
                    PAN_CtlPoint p = toWorldSpace(device, device);

                    // The distance from the vertex to that position becomes the new radius for
                    // both arm ends.
                    z.setPoint(polygon.points[1]);
                    z.offset(p);
                    double l = z.norm();
                    z.setPoint(polygon.points[1]);
                    polygon.points[3].offset(z);
                    polygon.points[3].normalize().scale(l);
                    polygon.points[3].translate(z);
                    polygon.points[4].offset(z);
                    polygon.points[4].normalize().scale(l);
                    polygon.points[4].translate(z);
                    z.setPoint(polygon.points[insertionIndex]);
                    z.offset(polygon.points[5]);
                    // The arc point is recomputed, and the label is set onto it, so a radius drag
                    // puts the label back at the middle of the arc.
                    polygon.points[5].setPoint(getSymbolList());
                    polygon.points[insertionIndex].setPoint(polygon.points[5]);
                    retVal = true;
                }
                drawShape(g2);

            } finally {
                g2.dispose();
            }
        }
        return retVal;
    }

    /**
     * Released a point at position passed in world coordinates. Index is the
     * control point that is being terminated.
     * 
     */
    @Override
    public boolean endMovePoint(PAN_CtlPoint pnt, int idx) {
        // Releasing a point after the three defining points exist completes creation; before that,
        // nothing happens.
        if (polygon.npoints > 2) {
            completeCreation();
            return true;
        }
        return false;
    }

    /**
     * Indicates that point creation should be terminated.
     * 
     */
    @Override
    public boolean cancelPoint(PAN_CtlPoint pnt, int idx) {
        // Cancelling at index 2 switches the bean to action mode 'S'; any other index aborts
        // creation. The method always returns false.
        if (idx == 2) {
            getMarkupBean3().setActionMode('S');
        } else {
            abortCreation();
        }
        return false;
    }

    /**
     * Indicates that point creation should be finished.
     * 
     */
    @Override
    public void endPoint(PAN_CtlPoint pnt) {
        // Creation finishes only once the label point exists; otherwise the bean switches to
        // action mode 'A'.
        if (polygon.npoints > insertionIndex) {
            endMovePoint(pnt, 0);
        } else {
            getMarkupBean3().setActionMode('A');
        }
    }

    /**
     * Draws the angle on the passed CGraphics2D.
     * 
     */
    @Override
    public void drawShape(CGraphics2D g2) {
        if (polygon.npoints > 2) {
            PAN_Rectangle pnl = null;
            // The vertex always gets a marker, and the arm ends get one only in mode 100.
            // drawPointMarker changes its argument, so a scratch copy is used.
            PAN_CtlPoint point = new PAN_CtlPoint(polygon.points[1]);
            drawPointMarker(g2, point);
            if (angleType == 100) {
                point.setPoint(polygon.points[0]);
                drawPointMarker(g2, point);
                point.setPoint(polygon.points[2]);
                drawPointMarker(g2, point);
            }
            PAN_CtlPoint[] ctlPoints = polygon.points;
            PAN_CtlPolygon ctlPoly = new PAN_CtlPolygon(2);
            ctlPoly.npoints = 0;
            if (valueText != null) {
                valueText.setFont(getFont());
                updateLabelPosition();
                pnl = valueText.computeBounds();
                if (hasUnitText()) {
                    pnl.add(unitText.computeBounds());
                }
                // Shift the label box when the page height is negative.
                if (!getMarkupBean3().getPageTransform().isIdentity()) {
                    if (getMarkupBean3().getPageSize().height() < 0) {
                        pnl.setY(pnl.getY() + pnl.getHeight());
                    }
                }
                // The leader line runs from the arc point to the label position and is drawn
                // before the text background and the text.
                ctlPoly.npoints = 0;
                ctlPoly.addPoint(polygon.points[5]);
                ctlPoly.addPoint(ctlPoints[insertionIndex]);
                getMarkupBean3().projectTo2D(ctlPoly);
                g2.drawPolyline(ctlPoly, pnl, false, false);
                drawTextBackground(g2, pnl);
                valueText.drawShape(g2);
                if (hasUnitText()) {
                    unitText.drawShape(g2);
                }
            }
            // Draw first fragment
            ctlPoly.npoints = 0;
            ctlPoly.addPoint(ctlPoints[1]);
            ctlPoly.addPoint(ctlPoints[4]);
            // adjustArrow moves the far end 5 device units beyond the arm. For example, device
            // ends (0,0) and (10,0) become (0,0) and (15,0).
            adjustArrow(ctlPoly);
            getMarkupBean3().projectTo2D(ctlPoly);
            g2.drawPolyline(ctlPoly, pnl, false, false);
            ctlPoly.npoints = 0;
            ctlPoly.addPoint(ctlPoints[1]);
            ctlPoly.addPoint(ctlPoints[3]);
            adjustArrow(ctlPoly);
            getMarkupBean3().projectTo2D(ctlPoly);
            g2.drawPolyline(ctlPoly, pnl, false, false);
            // The arc runs from the direction of point 4 toward point 3 at the shared radius.
            Enumeration arcPointEnum = arcPoints();
            ctlPoly.npoints = 0;
            while (arcPointEnum.hasMoreElements()) {
                PAN_CtlPoint arcPoint = (PAN_CtlPoint) arcPointEnum.nextElement();
                ctlPoly.addPoint(arcPoint);
            }
            int last = ctlPoly.getNumPoints();
            // If the last two arc points nearly coincide, the second-to-last one is dropped so the
            // final segment keeps a usable direction. This step needs at least two arc points.
            if (ctlPoly.points[last - 1].distanceFrom(ctlPoly.points[last - 2]) < epsilon) {
                ctlPoly = trimPolygon(ctlPoly);
            }
            getMarkupBean3().projectTo2D(ctlPoly);
            g2.drawPolyline(ctlPoly, pnl, true, true, getArrowSize(g2, 
                    getEntitySpec(), getDefaultLineWidth()));
        }
        else {
            // While still collecting points, markers are painted in white in paint mode, and the
            // previous colour is restored afterwards.
            Color oldColor = g2.getColor();
            g2.setPaintMode();
            g2.setColor(Color.white);
            PAN_CtlPoint point = new PAN_CtlPoint();
            if (angleType == 100) {
                for (int idx = 0; idx < polygon.npoints; idx++) {
                    point.setPoint(polygon.points[idx]);
                    drawPointMarker(g2, point);
                }
            } else {
                if (polygon.npoints > 1) {
                    point.setPoint(polygon.points[1]);
                    drawPointMarker(g2, point);

                }

            }

            g2.setColor(oldColor);
        }
    }

    /**
     * Create a copy of the polygon given without its second-to-last point.
     * 
     */
    private PAN_CtlPolygon trimPolygon(PAN_CtlPolygon curve) {
        // Keeps every point except the second-to-last one. For example, five points p0..p4 give
        // p0, p1, p2, p4.
        int last = curve.getNumPoints() - 1;
        PAN_CtlPolygon tmpSpline = new PAN_CtlPolygon(last);
        for (int idx = 0; idx < last - 1; idx++) {
            tmpSpline.addPoint(curve.points[idx]);
        }
        tmpSpline.addPoint(curve.points[last]);
        return tmpSpline;
    }

    /**
     * Indicates that point creation is complete.
     * 
     */
    @Override
    protected void completeCreation() {
        // The unit comes from the dimension settings when they exist, and the text is formatted
        // before the bean is told that creation succeeded.
        MarkupModeProvider li = getMarkupBean3().getDimensionSettings();
        if (li != null) {
            setUnit(li.getIndex());
        }
        if (valueText != null) {
            if (polygon.npoints > 1) {
                refreshText(true);
                updateLabelPosition();
            }
        }
        String[] opts = loadSymbolList("AngleSymbolList");
        // With no configured symbol list, the symbol saved by applyDialogResult is used, or
        // defaultSymbol when the profile has none.
        if ((opts == null) || (opts.length == 0)) {
            setSymbol(getMarkupBean3().getProfile().getString("Markup Options", "AngleSelectedSymbol", "" + defaultSymbol));
        }
        getMarkupBean3().entityCreationSucceeded();
    }

    /**
     * Return a small square around the point for hit testing.
     * 
     */
    @Override
    protected final PAN_Rectangle getHandleRect(PAN_CtlPoint point) {
        // Half size is max(2, lineWidth/2 + 1). For example, a line width of 6 gives an 8 × 8
        // square centred on the point, and a width of 1 gives the minimum 4 × 4.
        double dim = Math.max(2.0, (0.5 * getDefaultLineWidth()) + 1.0);
        PAN_Rectangle safeRect = new PAN_Rectangle(-dim, -dim, 2 * dim, 2 * dim);
        safeRect.translate((point.x - safeRect.getCenterX()), 
                (point.y - safeRect.getCenterY()));
        return safeRect;
    }

    /**
     * Indicates if the passed-in world coordinates point falls within the
     * representation of the angle for selection/highlighting.
     * 
     */
    @Override
    public boolean isEntityHit(PAN_CtlPoint pnt) {
        // The world point is taken to device space, because the text bounds and the transformed
        // polygon parts are compared in device units.
        PAN_CtlPoint point = new PAN_CtlPoint(pnt);
        PAN_Rectangle pnl = 
                getHandleRect(toDeviceSpace(point, point));
        lastHit = -1;
        updateLabelPosition();
        // The label wins over the arms; a label hit sets lastHit to 1, so a following control
        // point edit moves the label.
        if (((valueText != null) && valueText.computeBounds().intersects(pnl)) 
                || ((unitText != null) && unitText.computeBounds().intersects(pnl))) {
            lastHit = 1;
            return true;
        }
        return intersectsAngle(pnl);
    }

    /**
     * Indicates whether the angle intersects with the passed-in world
     * coordinates range.
     * 
     */
    @Override
    public boolean isEntityReached(PAN_CtlRange rng) {
        // The range is taken to device space first. Unlike isEntityHit, lastHit is not reset here
        // and changes only through intersectsAngle.
        PAN_CtlRange worRng = new PAN_CtlRange(rng);
        getMarkupBean3().getPageTransform().transformForwardRangeInPlace(worRng);
        PAN_Rectangle pnl = getRangeHandleRect(worRng);
        if (((valueText != null) && valueText.computeBounds().intersects(pnl)) 
                || ((unitText != null) && unitText.computeBounds().intersects(pnl))) {
            return true;
        }
        return intersectsAngle(pnl);
    }

    /**
     * Return the index of the unit table used by this measure.
     * 
     */
    @Override
    protected int getUnitTableIndex() {
        return 0;
    }

    /**
     * Return the measured value used for the text and scaled to the unit
     * specified.
     * 
     */
    @Override
    protected double getMeasuredValue() {
        // The value is the angle between the arms, already converted to the current unit.
        double result = isOnPage(getUnit());
        return(result);
    }

    /**
     * Return the position for the text of the measure - at the insertion
     * point.
     * 
     */
    @Override
    protected PAN_CtlPoint getTextPosition() {
        // Until the label point exists, this returns a newly constructed point.
        PAN_CtlPoint res = new PAN_CtlPoint();
        if ((polygon != null) && (polygon.npoints > insertionIndex)) {
            res.setPoint(polygon.points[insertionIndex]);
            getMarkupBean3().projectTo2D(res);
        }
        return res;
    }

    /**
     * Refresh the text attribute of the measure: position the label and,
     * if requested, set its text to the formatted value.
     * 
     */
    @Override
    protected void refreshText(boolean createItem) {
        if (valueText == null) {
            // The value text is created on demand, and its text is set only when createItem is
            // true.
            createValueText();
        }
        if (valueText != null) {
            updateLabelPosition();
            if (createItem) {
                valueText.setText(formatValue(getDisplayUnit()));
            }
        }
    }

    /**
     * Returns the formatted value without the unit name.
     * 
     */
    @Override
    protected String getValueString() {
        return formatValue(false);
    }

    /**
     * Format the measured value, appending the unit name if requested.
     * 
     */
    @Override
    protected String formatValue(boolean checkMark) {
        // The unit name is appended with no separator, while read and applyDialogResult insert a
        // space.
        String temp = convertToString(getMeasuredValue());
        if (checkMark) {
            temp += getUnitName();
        }
        return temp;
    }

    /**
     * Return the dialog filled with the settings of this measure.
     * 
     */
    @Override
    protected MeasureDialog2 findFireableChild() {
        MeasureDialog2 sboxChild = new MeasureDialog2(findFrame(), "ANGLE");
        sboxChild.setFieldWidth(getIntegralDigitsNumber());
        sboxChild.setPrecision(getDigitsNumber());
        sboxChild.center(getMarkupBean3().getGraphicsSource());
        sboxChild.selectUnit(getUnit());
        sboxChild.setValue(getValueString());
        sboxChild.setMarkupFont(getFont());
        sboxChild.setChecked(getDisplayUnit());
        String[] opts = loadSymbolList("AngleSymbolList");
        if (opts != null) {
            sboxChild.setSymbolOptions(opts);
        }
        sboxChild.setSymbol(getSymbol());
        return sboxChild;
    }

    /**
     * Apply the dialog results.
     * 
     */
    @Override
    protected void applyDialogResult(MeasureDialog2 dialog) {
        // The chosen unit becomes both the current and the default unit. The dialog's value string
        // is used as the label text instead of a recomputed value.
        setFont(dialog.getMarkupFont());
        setUnit(dialog.getCurrentUnit());
        setDefaultUnit(dialog.getCurrentUnit());
        setDisplayUnit(dialog.isChecked());
        String temp = dialog.getValue();
        if (getDisplayUnit()) {
            temp += " " + getUnitName();
        }
        valueText.setText(temp);
        setSymbol(dialog.getSymbol());
        // The symbol is saved under the same profile key that completeCreation reads, so the next
        // angle starts with it.
        getMarkupBean3().getProfile().addString("Markup Options", "AngleSelectedSymbol", dialog.getSymbol());
    }

    /**
     * Return the UDE library name of this entity.
     * 
     */
    @Override
    public String getUDEName() {
        return "ude_angd.dll";
    }

    /**
     * Reads the entity from the stream.
     * 
     */
    @Override
    public void read(ConvertedInputStream in) throws IOException {
        // The header comes first because it creates the value text and sets the display unit flag
        // that the rest of the read uses.
        int head = readHeader(in);
        readMeasure(in);
        readMeasureUnit(in, head);
        if ((head & 0x20) != 0) {
            readMeasureSymbol(in, head);
        }
        // The header text is stored without the unit, so the unit name is appended again when the
        // unit is to be displayed.
        if (getDisplayUnit()) {
            String txt = valueText.getText();
            String textWithUnit = txt + " " + getUnitName();
            valueText.setText(textWithUnit);
        }
    }

    /**
     * Read in the body of the measure after the head.
     * 
     */
    @Override
    public void readMeasure(ConvertedInputStream in) throws IOException {
        // Mirrors writeMeasure. With an empty polygon and a count of 3, indices 0..2 receive an
        // arm end, the arc point and the other arm end.
        angleType = in.readShort();
        short nextx = in.readShort();
        for (int idx = 0; idx < nextx; idx++) {
            polygon.addPoint(in.readPoint());
        }
        // The copies make index 3 equal to point 2, index 4 equal to point 0 and index 5 equal to
        // the arc point.
        polygon.addPoint(polygon.points[2]);
        polygon.addPoint(polygon.points[0]);
        polygon.addPoint(polygon.points[1]);
        PAN_CtlPoint temp = in.readPoint();
        // Index 1, which held the arc point, is overwritten with the vertex read next.
        polygon.points[1].setPoint(temp);
        // The radius is the distance from the vertex to the arc point, and both arm ends are
        // stretched to it.
        temp.offset(polygon.points[5]);
        double l = temp.norm();
        temp.setPoint(polygon.points[1]);
        polygon.points[3].offset(temp);
        polygon.points[3].normalize().scale(l);
        polygon.points[3].translate(temp);
        polygon.points[4].offset(temp);
        polygon.points[4].normalize().scale(l);
        polygon.points[4].translate(temp);
        startAngle = in.readDouble();
        endAngle = in.readDouble();
        normal = in.readPoint();
        // The label point becomes index 6, taken from the position that readHeader gave the value
        // text.
        polygon.addPoint(valueText.getInsertionPoint2());
    }

    /**
     * Writes out the body of the measure.
     * 
     */
    @Override
    public void writeMeasure(ConvertedOutputStream cout) throws IOException {
        // Only three points plus the vertex are written, in the order 0, 5, 2, 1. readMeasure
        // rebuilds points 3, 4 and 6 from these.
        cout.writeShort(angleType);
        cout.writeShort((short) 3);
        cout.writePoint(polygon.points[0]);
        cout.writePoint(polygon.points[5]);
        cout.writePoint(polygon.points[2]);
        cout.writePoint(polygon.points[1]);
        cout.writeDouble(startAngle);
        cout.writeDouble(endAngle);
        if (normal != null) {
            cout.writePoint(normal);
        } else {
            cout.writePoint(new PAN_CtlPoint(0.0, 0.0, 0.1));
        }
    }

    /**
     * Reads the head of an entity.
     * 
     */
    @Override
    protected int readHeader(ConvertedInputStream in) throws IOException {
        // The field order matches writeMeasureHeader: flags, font, label point, then text.
        int head = in.readInt();
        setDisplayUnit((head & 2) != 0);
        // The value text must exist before the font, position and text are read into it.
        if (valueText == null) {
            createValueText();
        }
        readFont(in);
        valueText.toLocal(in.readPoint());
        valueText.setText(readString(in));
        return head;
    }

    /**
     * Writes out the head of the measure.
     * 
     */
    @Override
    public void writeMeasureHeader(ConvertedOutputStream cout) throws IOException {
        // Bit 0x01 is always set, 0x02 marks a displayed unit and 0x20 marks unit text; read
        // checks 0x20 to decide whether a symbol follows.
        int head = 0x01;
        if (getDisplayUnit()) {
            head |= 0x02;
        }
        if (hasUnitText()) {
            head |= 0x20;
        }
        cout.writeInt(head);
        writeFont(cout);
        cout.writePoint(polygon.points[insertionIndex]);
        writeString(cout, getTextWithoutUnit());
    }

    /**
     * Determines if an angle intersects a range on the screen.
     * 
     */
    private boolean intersectsAngle(PAN_Rectangle pnl) {
        // Parts are tested in order: arms (lastHit 0), then leader line (lastHit 1), then arc,
        // which leaves lastHit unchanged. Each part is taken to device space first.
        PAN_CtlPolygon partPolygon = new PAN_CtlPolygon();
        partPolygon.addPoint(polygon.points[3]);
        partPolygon.addPoint(polygon.points[1]);
        partPolygon.addPoint(polygon.points[4]);
        getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(partPolygon);
        if (partPolygon.intersectsBorder(pnl, false)) {
            lastHit = 0;
            return true;
        }
        partPolygon.npoints = 0;
        partPolygon.addPoint(polygon.points[5]);
        // The leader is read at index 6 directly rather than through insertionIndex.
        partPolygon.addPoint(polygon.points[6]);
        getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(partPolygon);
        if (partPolygon.intersectsBorder(pnl, false)) {
            lastHit = 1;
            return true;
        }
        partPolygon.npoints = 0;
        Enumeration arcPointEnum = arcPoints();
        while (arcPointEnum.hasMoreElements()) {
            PAN_CtlPoint arcPoint = (PAN_CtlPoint) arcPointEnum.nextElement();
            partPolygon.addPoint(arcPoint);
        }
        getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(partPolygon);
        return (partPolygon.intersectsBorder(pnl, false));
    }

    /**
     * Callers pass the same object for both arguments and use the returned point.
     */
    private PAN_CtlPoint toDeviceSpace(PAN_CtlPoint world, PAN_CtlPoint device) {
        return getMarkupBean3().getPageTransform().transformForward(world, device);
    }

    private PAN_CtlPoint toWorldSpace(PAN_CtlPoint screen, PAN_CtlPoint world) {
        return getMarkupBean3().getPageTransform().transformInverse(screen, world);
    }

    /**
     * Return the point on the arc halfway between the two arms.
     * 
     */
    private PAN_CtlPoint getSymbolList() {
        // Returns vertex + x·cos(θ/2) + y·sin(θ/2), where θ is the angle between the arms. For
        // example, unit arms along x and y with radius 2 give the vertex plus (√2, √2, 0).
        double step = 0.17453292519943295;
        PAN_CtlPoint a = new PAN_CtlPoint(polygon.points[4]);
        PAN_CtlPoint b = new PAN_CtlPoint(polygon.points[3]);
        double l1 = a.offset(polygon.points[1]).norm();
        double l2 = b.offset(polygon.points[1]).norm();
        double l = Math.max(l1, l2);
        PAN_CtlPoint x = new PAN_CtlPoint(a).normalize().scale(l);
        // y = (a × b) × a lies in the arm plane, perpendicular to a and on the side of b. For
        // colinear arms it is zero, and x rotated in the xy plane is used instead.
        PAN_CtlPoint y = a.cross(b).cross(a).normalize().scale(l);
        if (y.norm() == 0.0) {
            y.setPoint(-x.y, x.x, x.z);
        }

        a.normalize();
        b.normalize();
        double cq = a.dot(b);
        double ang = Math.acos(cq);
        while (ang < 0) {
            ang += 2.0 * Math.PI;
        }
        ang /= 2.0;
        a.setPoint(polygon.points[1]);
        a.add(x, Math.cos(ang));
        a.add(y, Math.sin(ang));
        return a;
    }

    /**
     * Return a set of points representing the arc.
     * 
     */
    private Enumeration arcPoints() {
        // Angular step between the arc points, in radians.
        double step = 0.17453292519943295;
        PAN_CtlPoint[] vect = new PAN_CtlPoint[2];
        vect[0] = new PAN_CtlPoint(polygon.points[4]);
        vect[1] = new PAN_CtlPoint(polygon.points[3]);
        double l1 = vect[0].offset(polygon.points[1]).norm();
        double l2 = vect[1].offset(polygon.points[1]).norm();
        double l = Math.max(l1, l2);
        PAN_CtlPoint x = new PAN_CtlPoint(vect[0]).normalize().scale(l);
        // Same frame as getSymbolList. Because x and y both have length l, the tessellated ellipse
        // is a circular arc from angle 0 to the angle between the arms.
        PAN_CtlPoint y = vect[0].cross(vect[1]).cross(vect[0]).normalize().scale(l);
        if (y.norm() == 0.0) {
            y.setPoint(-x.y, x.x, x.z);
        }

        vect[0].normalize();
        vect[1].normalize();
        double cq = vect[0].dot(vect[1]);
        double ang = Math.acos(cq);

        return GeometryMath.tessellateEllipse(polygon.points[1], x, y, 0.0, ang, step);
    }

    private void updateLabelPosition() {
        if (valueText != null) {
            // The insertion point is projected to 2D, the value text is moved there, and the unit
            // text is positioned after it.
            PAN_CtlPoint position = new PAN_CtlPoint(polygon.points[insertionIndex]);
            getMarkupBean3().projectTo2D(position);
            valueText.toLocal(position);
            positionUnitText();
        }
    }

    private double isOnPage(int unit) {
        double res = 1.0;

        // The angle is measured between the original arm ends 0 and 2; points 3 and 4 share their
        // directions.
        PAN_CtlPoint n1 = new PAN_CtlPoint(polygon.points[0]);
        PAN_CtlPoint n2 = new PAN_CtlPoint(polygon.points[2]);


        n1.offset(polygon.points[1]);
        n2.offset(polygon.points[1]);
        n1.normalize();
        n2.normalize();

        double cq = n1.dot(n2);
        // Rounding can push the dot product of unit vectors slightly outside [-1, 1], where acos
        // would return NaN.
        if (cq > 1.0) {
            cq = 1.0;
        } else {
            if (cq < -1.0) {
                cq = -1.0;
            }
        }
        res = Math.acos(cq);
        // Math.acos returns radians in [0, π], which serve as unit 0; unit 1 is converted, and any
        // other unit index is reset to 0. For example, perpendicular arms give π/2 ≈ 1.5708.
        if (unit == 1) {
            res = Units.convertAngleUnit(res, 0, 1);
        } else {
            if (unit != 0) {
                // Unrecognized unit index.
                setUnit(0);
            }
        }
        return(res);
    }

    // Quick paint routine.
    private void drawPointMarker(CGraphics2D g2, PAN_CtlPoint point) {
        try {
            // Markers are drawn only under a non-identity page transform and for points inside the
            // view volume; any exception skips the marker.
            if (!getMarkupBean3().getPageTransform().isIdentity()
                    && getMarkupBean3().isInViewVolume(point)) {
                getMarkupBean3().projectTo2D(point);
                // A square of fixed device radius 3 is taken to world space and centred on the
                // projected point.
                double safeRadius = 3.0;
                PAN_Rectangle rect = new PAN_Rectangle(-safeRadius, -safeRadius, 
                        2 * safeRadius, 2 * safeRadius);
                getMarkupBean3().getPageTransform().transformInverseRectInPlace(rect);
                rect.translate(point.x - rect.getCenterX(), point.y - rect.getCenterY());
                g2.fillRect(rect.getMinX(), rect.getMinY(), 
                        rect.getWidth(), rect.getHeight());
            }
        } catch (Exception e) {
        }
    }

    private void adjustArrow(PAN_CtlPolygon polly) {
        // The second point of polly is moved in place to 5 device units beyond the first point,
        // along the line through both.
        PAN_CtlPoint point1 = new PAN_CtlPoint(polly.points[0]);
        PAN_CtlPoint point2 = polly.points[1];
        PAN_CtlPoint point = toDeviceSpace(point1, point1);
        point2 = toDeviceSpace(point2, point2);
        point.offset(point2).normalize().scale(-5.0);
        point2.translate(point);
        toWorldSpace(point2, point2);
    }

    private boolean toLocal(PAN_CtlPoint pnt) {
        boolean nonColinear = true;
        // Returns false when pnt exactly equals any point already placed, and true otherwise.
        for (int idx = 0; idx < polygon.npoints; idx++) {
            if (pnt.equals(polygon.points[idx])) {
                nonColinear = false;
                break;
            }
        }
        return nonColinear;
    }

    /**
     * Snaps the label onto the arc when it lies within 10 device units of an
     * arc point; otherwise resets point 5 to the middle of the arc.
     */
    private void snapLabelToArc() {
        PAN_CtlPoint curVect = new PAN_CtlPoint(polygon.points[insertionIndex]);
        // Label and arc points are compared in device space with depth ignored; the first arc
        // point within 10 units takes both the label and point 5.
        PAN_CtlPoint labelPoint = toDeviceSpace(curVect, curVect);
        labelPoint.z = 0.0;
        curVect = new PAN_CtlPoint();
        Enumeration arcPointEnum = arcPoints();
        while (arcPointEnum.hasMoreElements()) {
            PAN_CtlPoint arcPoint = (PAN_CtlPoint) arcPointEnum.nextElement();
            curVect.setPoint(arcPoint);
            curVect = toDeviceSpace(curVect, curVect);
            curVect.z = 0.0;
            if (curVect.offset(labelPoint).norm() < 10) {
                polygon.points[insertionIndex].setPoint(arcPoint);
                polygon.points[5].setPoint(arcPoint);
                break;
            }
        }
        // With no snap, point 5 goes back to the middle of the arc while the label stays where it
        // was placed.
        if (!polygon.points[insertionIndex].equals(polygon.points[5])) {
            polygon.points[5].setPoint(getSymbolList());
        }

    }

    private double angleBetween(PAN_CtlPoint v1, PAN_CtlPoint v2) {
        PAN_CtlPoint v1n = new PAN_CtlPoint(v1);
        // The dot product is clamped to [-1, 1] before acos, and callers pass unit vectors so the
        // result is the angle between them.
        double cq = v1n.dot(v2);
        if (cq > 1.0) {
            cq = 1.0;
        } else if (cq < -1.0) {
            cq = -1.0;
        }
        return Math.acos(cq);
    }
}
