package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.STooltipManager;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

//=============================================================================
// Select tool class.
//=============================================================================

class MarkupSelectTool extends MarkupEditor
{
    //-------------------------------------
    // Constants
    //-------------------------------------

    private static final boolean DEBUG = false;

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance relies on tooltips being built
     * on a single thread.
     */
    private static final   SimpleDateFormat    dateFormat  = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss aaa");    // used by tooltip.


    //-------------------------------------
    // Member variables
    //-------------------------------------

    private PAN_CtlPoint anchorPoint = null;
    /**
     * Holds the min and max corners of the hit polygon's bounds; boundsIndex picks the corner that
     * the active handle moves.
     */
    private PAN_CtlPoint[] boundsPoints = new PAN_CtlPoint[2];
    private int boundsIndex = 0;
    /**
     * boundsRange.min and max are set to the same objects as boundsPoints, so translating a bounds
     * point also moves the range.
     */
    private PAN_CtlRange boundsRange = new PAN_CtlRange();

    /**
     * The most recent mouse event, kept so that pressing or releasing shift can replay it with
     * different modifiers.
     */
    private MouseEvent lastEvent = null;

    //--------------------------------------------------------------------------
    // Construct tool, setting default state.
    //--------------------------------------------------------------------------

    public MarkupSelectTool(MarkupBean bean)
    {
        super(bean);
        // Listeners are added before the selection-changed notification so the tool is already
        // active when observers react.
        addListeners();
        fireSelectionChanged();
    }

    //--------------------------------------------------------------------------
    // Activate tool by adding listeners, repainting and refreshing.
    //--------------------------------------------------------------------------

    @Override
    public void addListeners()
    {
        super.addListeners();
        repaintBean();
        refresh();
    }

    //--------------------------------------------------------------------------
    // Return whether the end point lies beyond the drag threshold.
    //--------------------------------------------------------------------------

    private final boolean isBeyondThreshold(Point end)
    {
        // The anchor is copied because transform writes into its second argument, and anchorPoint
        // must stay in world space.
        PAN_CtlPoint start = new PAN_CtlPoint(anchorPoint);

        // transform anchor point to device space.
        TransformPair xform = getPageTransform();
        // The delta is the anchor in device space offset by the end point; only its length
        // matters, so a drag of 4.5 pixels or less does not count.
        PAN_CtlPoint delta = xform.transformForward(start, start);

        // offset by end point and test length against threshold.
        delta.offset(end.x, end.y, 0.0);

        // For example, an offset of (3, 4) has length 5 and counts as beyond the threshold; an
        // offset of (3, 3) has length about 4.24 and does not.
        return (delta.norm() > 4.5);
    }

    //-------------------------------------
    // Constrain point to major axis of a
    // straight polygon segment.
    //-------------------------------------

    private final  PAN_CtlPoint  constrainToAxis  (PAN_CtlPoint  p1)
    {
        PAN_CtlPoint  p0 = null;

        MarkupEntityImpl entity = getSelectedEntity ();
        if (entity == null) return p1;
        if (getHitPolygon() == null) return p1;

        // find index of point to be moved.
        if (getPointIndex () < 0) return p1;
        // Entities whose name contains "3D" are never constrained.
        if (entity.getName().indexOf ("3D") >= 0) return p1;

        PAN_CtlPoint[] points = getHitPolygon().points;
        int j = getPointIndex();

        // For distance entities only the last two points form the constrained segment, and each
        // one is constrained to the other.
        if (entity instanceof MarkupDistance)
        {
            if (j == points.length - 1)
            {
                // constrain last point to the one before it.
                p0 = points[points.length - 2];
            }
            else if (j == points.length - 2)
            {
                // constrain next-to-last point to the last one.
                p0 = points[points.length - 1];
            }
            else
            {
                // can't constrain other points.
                return p1;
            }
        }
        else if (j == 0)
        {
            // Point 0 has no predecessor, so it is constrained to point 1; this needs at least two
            // points.
            p0 = points[1];
        }
        else
        {
            p0 = points[j - 1];
        }

        if (p0 == null) return p1;

        // constrain point to axis of segment.
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;

        PAN_CtlPoint  ret = new PAN_CtlPoint  (p1.x, p1.y);
        // Ties go to the vertical branch: with dx equal to dy, x snaps to p0.x.
        if (Math.abs(dx) > Math.abs(dy))
        {
            // constrain to horizontal line.
            ret.y = p0.y;
        }
        else
        {
            // constrain to vertical line.
            ret.x = p0.x;
        }
        return  ret;
    }

    //-----------------------------------------------
    // Rotate the entity by changing its  rotation
    // angle to match the mouse cursor.  Any angle
    // can be specified or if  shift key is pressed,
    // angle is constrained to multiples of  pi/4.
    //-----------------------------------------------

    private final void rotateEntity  (int j, PAN_CtlPoint end, boolean shift)
    {
        PAN_CtlPoint center = new PAN_CtlPoint (getSelectedEntity().getRotationPoint());
        PAN_CtlPolygon polygon = getHitPolygon();
        PAN_CtlPoint  start = new PAN_CtlPoint (polygon.points[j]);

        // The rotation is the angle swept around the rotation point from the grabbed handle to the
        // cursor, in radians.
        double theta1 = Math.atan2(start.y - center.y, start.x - center.x);
        double theta2 = Math.atan2(end.y   - center.y, end.x   - center.x);
        double theta3 = theta2 - theta1;

        if (shift)
        {
            // round angle to nearest 45 degrees.
            double quantum = 0.25 * Math.PI;
            // For example, 0.9 rad / (pi/4) is about 1.15, which rounds to 1, giving pi/4.
            theta3 = quantum * Math.round(theta3 / quantum);
        }

        if (getSelectedEntity().isRotationReversed())
        {
            // rotation direction is inverted.
            theta3 = -theta3;
        }

        // The swept angle is set directly as the rotation angle, not added to it, so the rotation
        // is measured from the handle's position in the hit polygon.
        getSelectedEntity().setRotationAngle(theta3);
    }

    //-------------------------------------------------------------
    // Handle mouse click event.  On double-click, this shows the
    // tooltip of the selected or hit entity.
    //-------------------------------------------------------------

    @Override
    public  void  mouseClicked (MouseEvent event)
    {
        if (event.isConsumed())
        {
            // mouse event has already been consumed.
            return;
        }
        lastEvent = event;

        // hide any tooltip currently shown.
        hideTooltip();

        int consume = 0;

        // show tooltip on double-click.
        if (Util.isLeftButtonPressed(event)  &&  event.getClickCount() == 2)
        {
            // check the selected entity and its hit child polygon.
            MarkupEntityImpl entity = getSelectedEntity();
            MarkupEntityImpl tip = null;
            if (entity != null)
            {
                // Polygon index 0 is the entity itself and index n is child n-1; a negative index
                // means nothing was hit.
                int index = getPolygonIndex();
                if (index > 0)
                {
                    tip = (MarkupEntityImpl)entity.getChild(index - 1);
                }
                else if (index == 0)
                {
                    tip = entity;
                }
                if (tip != null)
                {
                    MarkupEntity hyper = findHyperlinkChild(tip);
                    if (hyper != null)
                    {
                        tip = (MarkupEntityImpl)hyper;
                    }

                    // Fireable entities show the hyperlink child's tip without forced links;
                    // editable ones show the parent entity's tip with links forced.
                    if (entity.isFireable())
                    {
                        showTooltip(tip, new PAN_CtlPoint(event.getPoint()), false);
                    }
                    else if (entity.isEditable())
                    {
                        showTooltip(entity, new PAN_CtlPoint(event.getPoint()), true);
                    }
                    // The click is consumed even when neither branch shows a tooltip, so a
                    // double-click on a selected hit entity never reaches later listeners.
                    consume = 1;
                }
            }
            if (entity == null)
            {
                // search for entity at mouse location.
                Point point = event.getPoint();
                PAN_CtlPoint location = new PAN_CtlPoint(point.x, point.y);

                // Convert point from device to world space.
                TransformPair xform = getPageTransform();
                // The inverse page transform converts the device-space click into world space so
                // it can be compared with entity geometry.
                location = xform.transformInverse(location, location);

                MarkupEntity hitEntity = findEntityAt(location);
                if (hitEntity != null)
                {
                    // check for hyperlink.
                    MarkupEntity hyper = findHyperlinkChild((MarkupEntityImpl)hitEntity);
                    if (hyper != null)
                    {
                        hitEntity = (MarkupEntityImpl)hyper;
                    }

                    if (((MarkupEntityImpl)hitEntity).isFireable())
                    {
                        showTooltip(((MarkupEntityImpl)hitEntity), new PAN_CtlPoint(event.getPoint()), false);
                        consume = 1;
                    }
                    else if (((MarkupEntityImpl)hitEntity).isEditable())
                    {
                        showTooltip(((MarkupEntityImpl)hitEntity), new PAN_CtlPoint(event.getPoint()), true);
                        consume = 1;
                    }
                }
            }
        }

        // consume mouse click when appropriate.
        if (consume != 0)
        {
            event.consume();
        }
    }

    //--------------------------------------------------------------------------
    // This handles mouse down by setting initial state and selecting/deselecting
    // markup entities.
    //--------------------------------------------------------------------------

    @Override
    public void mousePressed(MouseEvent event)
    {
        if (event.isConsumed()) return;
        // Double-click presses are left to mouseClicked so that they do not change the selection.
        if (event.getClickCount() >= 2) return;

        lastEvent = event;

        markupBean.requestFocus();

        Point point = event.getPoint();

        // get anchor point in world space.
        anchorPoint = new PAN_CtlPoint(point);
        TransformPair xform = getPageTransform();
        // anchorPoint is kept in world space; mouseDragged measures each move from it and then
        // advances it.
        anchorPoint = xform.transformInverse(anchorPoint, anchorPoint);

        if (Util.isRightButtonPressed(event))
        {
            // commit current change on right button press.
            commitIfModified();
        }

        if (Util.isLeftButtonPressed(event))
        {
            // When a control point is already hit on an editable selection, the press is consumed
            // and the selection is kept so that the following drag moves that point.
            if (hasPoint()  &&  getSelectedEntity()  !=  null  &&  getSelectedEntity().getMarkup()  !=  null  &&
                    !getSelectedEntity().getMarkup().isReadOnly ())
            {
                // allow dragging corner point of currently selected entity.
                Messages.debugMsg (20, "clicked on move cpoint");
                event.consume();
                return;
            }

            MarkupEntityImpl entity = getSelectedEntity();

            // check for selection of previously selected entity.
            if  ( entity != null  &&  entity.isHit(anchorPoint))
            {
                if (entity == entity.getHitEntity(anchorPoint))
                {
                    // Without ctrl, a press on the selected entity keeps the selection; the event
                    // is left unconsumed on read-only layers so other listeners can still react.
                    if (!event.isControlDown())
                    {
                        if (!isActiveReadOnly ()) {
                        event.consume();
                        }
                        return;
                    }

                    // check for group hit polygon to delete individual note.
                    MarkupEntityImpl group = (MarkupEntityImpl)getEntity();
                    if (group != null  &&  group instanceof MarkupGroup  &&  isGrouped()  )
                    {
                        boolean found     = false;
                        int     childcount = group.getChildCount();
                        for (int i = 0; !found  &&  i < childcount; i++)
                        {
                            MarkupEntityImpl child = (MarkupEntityImpl)group.getChild(i);
                            if (child != null  &&  child.isHit(anchorPoint))
                            {
                                // clear selected entity and refresh before removing the child.
                                clearSelectedEntity();
                                refreshEntities();

                                group.removeChild(child);

                                // replace selection with group to update hit entity index.
                                replaceSelection(group);
                                // The removed child is made visible again because it now stands on
                                // its own.
                                child.setHidden(false);

                                event.consume();
                                found = true;
                            }
                        }
                        if (found)
                        {
                            // A group left with one child collapses its selection to that child;
                            // an empty group drops the selection entirely.
                            if (group.getChildCount() == 1)
                            {
                                selectEntity((MarkupEntity)(MarkupEntityImpl)group.getChild(0));
                            }
                            else if (group.getChildCount() == 0)
                            {
                                deselect(false);
                                resetHitIndices();
                            }
                            return;
                        }
                    }
                }
            }

            // find entity with a control handle near the anchor point.
            LayerEntityPair pair = findHandleAt(anchorPoint);

            if  ( pair == null )
            {
                // deselect the currently selected entity, if any.
                boolean notify = entity != null;
                deselect(false);
                resetHitIndices();
                if (notify)
                {
                    fireSelectionChanged();
                }

                // Shift-press on empty space starts a rubber-band selection rectangle.
                if (event.isShiftDown ())
                {
                    startDrag (point);
                }
            }
            else
            {
                if (event.isControlDown() || event.isShiftDown())
                {
                    // multiple selection with ctrl or shift.
                    if (pair.entity instanceof MarkupEntityImpl)
                    {
                        // Pointers, read-only layers and a selected pointer cannot be part of a
                        // multiple selection.
                        if (pair.entity instanceof MarkupPointer  ||
                            pair.entity.getMarkupLayer ().isReadOnly () ||
                            (getSelectedEntity() instanceof MarkupPointer))
                        {
                            event.consume();
                            return;
                        }

                        addToSelection((MarkupEntityImpl) pair.entity);
                    }
                }
                else
                {
                    // select just this one note.
                    selectEntity(pair.entity);
                }

                // Control points and the hit test are refreshed so that a drag starting right
                // after this press acts on the newly selected entity.
                updateControlPoints();
                hitTest(point);

                event.consume();
            }
        }
        // Each press clears the inhibited flag, so the next drag reloads the bounds instead of
        // carrying over state from the previous drag.
        setInhibited(false);
    }

    //--------------------------------------------------------------------------
    // Finish a move or drag operation on mouse release.
    //--------------------------------------------------------------------------

    @Override
    public void mouseReleased(MouseEvent event)
    {
        if (event.isConsumed()) return;

        // A release ending a double-click without a drag in between is ignored so that it is not
        // committed as an edit.
        if (lastEvent  !=  null  &&  lastEvent.getID() != MouseEvent.MOUSE_DRAGGED  &&  event.getClickCount() >= 2)
        {
            return;
        }

        lastEvent = event;

        if (getSelectedEntity()  !=  null)
        {
            getSelectedEntity().setMarked(false);
        }

        Point point = event.getPoint();

        if (Util.isLeftButtonPressed(event))
        {
            if (getEntity()  !=  null)
            {
                if (getSelectedEntity()  !=  null)
                {
                    // The inhibited flag is set only by mouseDragged, so a commit happens only
                    // when something was actually moved.
                    if  (isInhibited())
                    {
                        Messages.debugMsg(20, "entity moved");

                        // Entities that are not drawn in XOR mode need a full redraw to remove the
                        // drag image.
                        if  (!getSelectedEntity().isXorable())
                        {
                            refreshEntities();
                        }
                        commitEdit();
                        highlightSelection();
                        updateControlPoints();
                        hitTest(point);
                    }
                    else
                    {
                        refreshSelected();
                    }
                }
                if (!isActiveReadOnly ()) {
                event.consume();
                }
            }
            else if (isDragActive())
            {
                endDrag(point);
            }

            // restore cursor to its default shape that is appropriate
            // for current tool state.
            updateCursor();

            setInhibited(false);
        }

    }

    //-------------------------------------------------------------------------
    // Load bounds of the hit polygon and choose which bounds point is moved
    // by the active control point.
    //-------------------------------------------------------------------------

    private void loadSelectedEntity()
    {
        // Without control polygons there is no hit polygon to measure.
        if (controlPolygons == null) return;

        // Set bounds and range.
        PAN_Rectangle rect = getHitPolygon().getBounds();
        boundsPoints[0] = rect.getMin();
        boundsPoints[1] = rect.getMax();

        boundsRange.min = boundsPoints[0];
        boundsRange.max = boundsPoints[1];


        // Adjust, based on control point index.
        boundsIndex = 0;

        // Handles 0-3 are corners and 4-7 are side handles; odd corners swap x so that
        // boundsPoints[boundsIndex] is the corner under the handle.
        switch (getPointIndex())
        {
            case 0:
                boundsIndex = 0;
                break;
            case 1:
                boundsIndex = 0;
                double swap = boundsPoints[0].x;
                boundsPoints[0].x = boundsPoints[1].x;
                boundsPoints[1].x = swap;
                break;
            case 2:
                boundsIndex = 1;
                break;
            case 3:
                boundsIndex = 1;
                swap = boundsPoints[0].x;
                boundsPoints[0].x = boundsPoints[1].x;
                boundsPoints[1].x = swap;
                break;
            case 4:
            case 7:
                boundsIndex = 0;
                break;
            case 5:
            case 6:
                boundsIndex = 1;
                break;
            default:
                Messages.debugMsg(20, "bad bounding box cpoint index");
                boundsIndex = 0;
                break;
        }
    }

    //--------------------------------------------------------------------------
    // This moves the selected entity or its control point with the mouse.
    //--------------------------------------------------------------------------

    @Override
    public void mouseDragged(MouseEvent event)
    {
        if (event.isConsumed()) return;

        lastEvent = event;

        hideTooltip();

        if ((getSelectedEntity()  !=  null)  &&   ( getSelectedEntity().getMarkup()  !=  null )  && (!getSelectedEntity().getMarkup().isReadOnly())  &&  hasPolygon())
        {
            getSelectedEntity().setMarked(true);

            // Initialization.
            Point point = event.getPoint();
            // A pending modification is committed first so this drag starts from a committed
            // state.
            commitIfModified();

            // On the first drag event the bounds are loaded once; later events reuse them and only
            // clear the previous drag image.
            if (!isInhibited())
            {
                loadSelectedEntity();
                getSelectedEntity().setIndex (getPointIndex());

                // set pending replace when shift is down and no control point is hit.
                setPendingReplace(event.isShiftDown()  &&  !hasPoint());

            }
            else
            {
                clearEntity();
                refreshEntities();
            }


            // loadSelectedEntity can leave nothing to move; the event is still consumed so no
            // rubber band starts.
            if (controlPolygons == null)
            {
                event.consume();
                return;
            }

            // Compute vector from anchor point to mouse-end point.
            PAN_CtlPoint mouse = new PAN_CtlPoint(point);
            Transform2D xform = null;
            mouse = getPageTransform().transformInverse(mouse, mouse);
            // This is the world-space step since the previous drag event, not since the press,
            // because anchorPoint is advanced at the end of every event.
            PAN_CtlPoint vector = new PAN_CtlPoint(mouse.x - anchorPoint.x,
                    mouse.y - anchorPoint.y,
                    mouse.z - anchorPoint.z);

            // Move control points for shape and selected entity.
            // control point is selected.
            boolean rotate = false;

            if (hasPoint())
            {
                // Convert vector in device space to vector in object space.
                xform = getInverseTransform();
                if (xform  !=  null)
                {
                    vector = xform.transformRelative(vector, vector);
                }

                int j = getPointIndex();
                Messages.debugMsg("moving CPoint(" + j + ")");

                // check for rotated rectangle.
                rotate = (isSuspended()  &&  j < 4);

                // Move range point, using vector as initial value.
                if  (isGeneratedControl())
                {
                    // The labelled block lets side-handle aspect cases skip the corner aspect
                    // adjustment with break constrain.
                    constrain:
                    {
                        if (rotate)
                        {
                            rotateEntity(j, mouse, event.isShiftDown());
                        }
                        else
                        {
                            // side handles move along one axis only.
                            switch (j)
                            {
                                case 4:
                                case 6:
                                    vector.x = 0.0;
                                    break;
                                case 5:
                                case 7:
                                    vector.y = 0.0;
                                    break;
                                default:
                                    break;
                            }


                            // apply aspect ratio constraint for shift key on rectangular elements.
                            if (getSelectedEntity().isDeletable()   &&   event.isShiftDown ()   &&
                                    boundsRange.isValidRange () &&   (!boundsRange.isEmpty ()))
                            {
                                // compute aspect ratio of bounds.
                                double aspect;
                                if (boundsRange.getHeight() != 0.0)
                                {
                                    aspect = boundsRange.getWidth() / boundsRange.getHeight();;
                                }
                                else
                                {
                                    aspect =  1.0;
                                }

                                // set sign based on control point case.
                                double sign = 1.0;

                                switch (getPointIndex()) {
                                    case 0:
                                    case 2:
                                        break;
                                    case 1:
                                    case 3:
                                        sign = -1.0;
                                        break;
                                    case 4:
                                    case 6:
                                    {
                                        // A side handle drives both axes: the other extent grows
                                        // by half on each side, so the opposite corner moves by
                                        // -half. For example, vector.y = 4 and aspect = 2 give
                                        // half = 4.
                                        double half = 0.5 * vector.y * aspect;
                                        vector.x = half;
                                        boundsPoints[1 - boundsIndex].translate(-half, 0.0);
                                        break constrain;
                                    }
                                    case 5:
                                    case 7:
                                    {
                                        double half = 0.5 * vector.x / aspect;
                                        vector.y = half;
                                        boundsPoints[1 - boundsIndex].translate(0.0, -half);
                                        break constrain;
                                    }
                                    default:
                                        Messages.debugMsg ("bad bounding box cpoint index");
                                        break constrain;
                                }

                                // use longer delta and set other to ratio of that.  this way, a
                                // sufficient scale factor results from any drag motion, either
                                // horizontally or vertically.

                                double dx = vector.y * aspect;
                                double dy = vector.x / aspect;

                                if (Math.abs(dx) > Math.abs(vector.x))
                                {
                                    vector.x = sign * dx;
                                }
                                else
                                {
                                    vector.y = sign * dy;
                                }
                            }
                        }
                    }

                    // Move current point and then adjust range, based on entity case.
                    boundsPoints[boundsIndex].translate(vector);

                    // xform still holds the inverse transform here; half the step is taken out and
                    // put back through the entity transform so that a center-based control stays
                    // consistent.
                    if (xform  !=  null)
                    {
                        // take half of vector in case control point denotes center.
                        PAN_CtlPoint delta = new PAN_CtlPoint(vector.x * 0.5, vector.y * 0.5);
                        boundsRange.translate(-delta.x, -delta.y);

                        // map delta through the entity transform before translating range back.
                        xform = getSelectedEntity().getEntityTransform ();
                        if (xform  !=  null)
                        {
                            delta = xform.transformRelative(delta, delta);
                        }
                        boundsRange.translate(delta.x, delta.y);
                    }
                }
                else
                {
                    // Move single control point.
                    // Default is free translation, shift constrains to major axis.
                    if (event.isShiftDown())
                    {
                        // constrain to major axis.
                        mouse = constrainToAxis(mouse);
                        // Shift snaps the point to the world-space mouse position aligned with its
                        // neighbour, rather than moving it by the step.
                        getHitPolygon().points[j].setPoint(mouse);
                    }
                    else
                    {
                        getHitPolygon().points[j].translate(vector);
                    }
                }
            }
            else
            {
                // Move entire entity.
                if (isGeneratedControl())
                {
                    boundsRange.translate(vector);
                }
                else
                {
                    getHitPolygon().translate(vector);
                }
            } // (hasPoint())

            // Update shape display.
            if  (isGeneratedControl())
            {
                if (!rotate)
                {
                    // During rotation the bounds are not committed because rotateEntity has
                    // already applied the change.
                    commitBoundingRect (boundsRange); // moves entity, subject to possible constraint.
                }
            }
            else
            {
                commitControlPoints();
            }

            if  (isInhibited())
            {
                // prevent artifact trails during continuous dragging.
                clearEntity();
                refreshEntities();
            }
            else
            {
                refreshEntities();
            }

            // Update original mouse-point position.
            anchorPoint = mouse;

            // Marks a drag in progress; mouseReleased commits only when this is set.
            setInhibited(true);
            event.consume();
        } // entity selected & modifiable.
        else if (isDragActive())
        {
            moveDragRectangle(event.getPoint());
            event.consume();
        }
    }

    //--------------------------------------------------------------------------
    // This shows the tooltip of the entity under the mouse and updates cursor.
    //--------------------------------------------------------------------------

    @Override
    public void mouseMoved(MouseEvent event)
    {
        if (event.isConsumed()) return;
        lastEvent = event;

        Point point = event.getPoint();

        // get mouse location in world space.
        PAN_CtlPoint location  = new PAN_CtlPoint(point.x, point.y);

        TransformPair xform = getPageTransform();

        location = xform.transformInverse(location, location);

        MarkupEntity entity  = null;

        if  ((getSelectedEntity() != null)  &&   (getSelectedEntity() .isHit(location)))
        {
            // check for selected entity first to include points that are not in the range.
            entity = getSelectedEntity();
        }
        else
        {
            // check for entity in range of nearby control handle.
            entity = findEntityAt(location);
        }

        // present tooltip if entity is found.
        if  ( entity == null )
        {
            // reset tooltip.
            hideTooltip();
        }
        else if  ( !(entity instanceof MarkupPointer))
        {
            // Pointers never show a hover tooltip, but they still consume the event.
            showTooltip((MarkupEntityImpl)entity, new PAN_CtlPoint(point.x, point.y), false);
        }

        if (entity != null)
        {
            event.consume();
        }

        if ( getSelectedEntity() != null)
        {
            if (hitTest(point))
            {
                event.consume();
            }

            // update mouse cursor to reflect entity's control point handles.
            updateCursor();
        }
    }

    //--------------------------------------------------------------------------
    // Re-dispatch last mouse event with shift modifier when shift is pressed.
    //--------------------------------------------------------------------------
    @Override
    public void  keyPressed  (KeyEvent  event)
    {
        if (lastEvent == null) return;

        // A shift press replays the last mouse event with shift added, so the constraint applies
        // at once without moving the mouse.
        if  ( event.isShiftDown()  ||  (event.getKeyCode() ==  KeyEvent.VK_SHIFT) )
        {
            fireModifiedMouseEvent (MouseEvent.SHIFT_MASK | lastEvent.getModifiers());
        }
    }

    //--------------------------------------------------------------------------
    // Re-dispatch last mouse event without shift modifier on key release.
    //--------------------------------------------------------------------------
    @Override
    public void  keyReleased  (KeyEvent  event)
    {
        if (lastEvent == null) return;

        if  ((lastEvent.isShiftDown ()))
        {
            // invoke last known mouse event instead.
            fireModifiedMouseEvent(lastEvent.getModifiers() & (~MouseEvent.SHIFT_MASK));
        }
    }

    //-------------------------------------------------------------------------
    // Dispatch a copy of the last mouse event with the given modifiers.
    //-------------------------------------------------------------------------

    private void fireModifiedMouseEvent(int modifiers)
    {
        if (lastEvent  ==  null)
        {
            return;
        }

        // Replaying is skipped when the modifiers are unchanged, which stops repeated key events
        // from dispatching the same event again.
        if (lastEvent.getModifiers() == modifiers)
        {
            return;
        }

        // create copy of last known mouse event, replacing old modifiers
        // with new value.
        MouseEvent event = new MouseEvent((Component) lastEvent.getSource(),
                lastEvent.getID(), lastEvent.getWhen(),
                modifiers, lastEvent.getX(), lastEvent.getY(),
                lastEvent.getClickCount(), lastEvent.isPopupTrigger());

        switch (lastEvent.getID())
        {
            //-- mouse events --
            case MouseEvent.MOUSE_CLICKED:
                mouseClicked(event);
                break;
            case MouseEvent.MOUSE_PRESSED:
                mousePressed(event);
                break;
            case MouseEvent.MOUSE_RELEASED:
                mouseReleased(event);
                break;

            //-- mouse motion events --
            case MouseEvent.MOUSE_MOVED:
                mouseMoved(event);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                mouseDragged(event);
                break;

            default:
                break;

        }
    }

    //-------------------------------------------------------------------------
    // Return entity whose control handle is near the location, or null.
    //-------------------------------------------------------------------------

    private MarkupEntity findEntityAt(PAN_CtlPoint location) {
        LayerEntityPair pair = findHandleAt(location);
        if  ( pair == null ) {
            return null;
        }

        return pair.entity;
    }

    //-------------------------------------------------------------
    // Show tooltip for the note at its location in device space.
    //-------------------------------------------------------------

    @Override
    protected void onNoteShown(MarkupNote note)
    {
        PAN_CtlPoint point = note.getInsertionPoint2();
        markupBean.worldToDevice(point);

        showTooltip(note, point, true);
    }

    //-------------------------------------------------------------
    // Hide tooltip when note is hidden.
    //-------------------------------------------------------------

    @Override
    protected void onNoteHidden (MarkupNote note)
    {
        hideTooltip();
    }

    //--------------------------------------------------------------------------
    // Return first child entity that is a hyperlink or null if none is found.
    //--------------------------------------------------------------------------

    private MarkupEntity findHyperlinkChild(MarkupEntityImpl parent)
    {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++)
        {
            MarkupEntity child = parent.getChild(i);
            if (child instanceof MarkupHyperlink)
            {
                return child;
            }
        }
        return null;
    }


    // show tooltip for entity next to the given device point.
    public void showTooltip(MarkupEntityImpl entity, PAN_CtlPoint point, boolean forceLinks)
    {
        // check if group contains the hit child entity.
        if (entity instanceof MarkupGroup)
        {
            for (int i = 0; i < entity.getChildCount(); i++)
            {
                MarkupEntityImpl child = (MarkupEntityImpl)entity.getChild(i);

                PAN_CtlRange range = new PAN_CtlRange(child.getBoundingRect());

                // worldToDevice converts to device space.
                markupBean.worldToDevice(range);

                // point is in device space, so each child's bounds are converted before the test;
                // the first child that contains the point wins.
                if (range.contains (point))
                {
                    // Replace group with first hit child.
                    entity = child;
                    break;
                }
            }
        }

        if (entity == null)
        {
            // do not show tooltip on null entity.
            hideTooltip();
        }
        else
        {
            Component canvas = markupBean.getGraphicsSource();

            // set proper location on screen so tip is seen in the right place
            Point tipLocation = canvas.getLocationOnScreen();

            // The tooltip is placed 5 pixels right of and below the point, in screen coordinates.
            final int offset = 5; // 5 pixels offset from clicking position

            tipLocation.x += (int) point.x + offset;
            tipLocation.y += (int) point.y + offset;

            getTooltipManager().showTipWindow(canvas, buildTooltipText(entity),
                    tipLocation, forceLinks ? 0 : -1);
        }
    }

    private STooltipManager getTooltipManager()
    {
        // each markup bean can have its own tooltip manager.
        STooltipManager manager = (STooltipManager)markupBean.getProperty("TOOLTIP_MANAGER");
        if  ( manager == null )
        {
            manager = new STooltipManager(markupBean.getGraphicsSource());
            markupBean.setProperty("TOOLTIP_MANAGER", manager);
        }

        return  manager;
    }

    // Hides tooltip window.
    private void hideTooltip()
    {
        getTooltipManager().hideTipWindow();
    }


    private String buildTooltipText(MarkupEntityImpl entity)
    {
        if (entity == null)
        {
            return null;
        }

        // getTooltipText must not return null here, because equals is called on the result.
        String entityText = entity.getTooltipText(50);

        // separate entity text from following lines.
        if ( !entityText.equals ("") )
        {
            entityText = entityText + "\n";
        }

        // search for child hyperlink.
        StringBuffer buffer = null;

        int count = entity.getChildCount();
        for (int i = 0; i < count; i++)
        {
            MarkupEntity child = entity.getChild(i);
            if (child instanceof MarkupHyperlink)
            {
                entityText = entityText + child.getTooltipText(50) + "\n";
                break;
            }
        }

        // The resource holds consecutive message patterns: the first is used without session info
        // and the second with it.
        buffer = Resources.loadFrameStringBuffer("MARKUP_ENTITY_TOOLTIP");

        String tooltipText;

        Date modified = null;

        // modification date of entity
        modified = new Date(entity.getModificationDate());

        String authorname = entity.getAuthorName();

        if (authorname == null)
        {
            authorname = "";
        }

        if (entity.getSessionInfo() == null)
        {
            // no session info
            MessageFormat messageFormat = new MessageFormat (Resources.nextPart (buffer));

            // concatenate author name and date string
            tooltipText = entityText + messageFormat.format(new String[]{"\n", authorname, dateFormat.format(modified)});
        }
        else
        {
            // The first pattern is read and dropped only to reach the second.
            Resources.nextPart (buffer);
            MessageFormat messageFormat = new MessageFormat (Resources.nextPart (buffer));

            tooltipText = entityText + messageFormat.format(new String[]{"\n", authorname, dateFormat.format(modified), entity.getSessionInfo()});
        }

        return tooltipText;
    }



}
