package com.melsanor.smaction.mouseTools;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.STooltipManager;
import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.jvue3d.util.ColorHighlightOptions;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.AbstractVueAction;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Tool for snapping 3D geometries. Can be also used
 * for highlighting.
 */

public class SnapTool extends MouseToolBase implements Faceter, UnitChangeListener, ActionListener {
    private static String[] menuItemNames = {"MID_EDGE", "ARC_CENTER"};

    /** Bitmask to say no snap at all */
    public static final int SNAP_NONE       = 0x00;
    /** Bitmask to say that it snaps on any point */
    public static final int SNAP_VERTEX     = 0x01;
    /** Bitmask to say that it snaps any middle edge point */
    public static final int SNAP_MID_EDGE   = 0x02;
    /** Bitmask that enforce snap on edge extreme vertices */
    public static final int SNAP_END_POINTS = 0x04;
    /** Bitmask that enforce snap on arcs, the arc center */
    public static final int SNAP_ARC_CENTER = 0x08;
    /** Bitmask that enforce snap on arcs, the arc middle point */
    public static final int SNAP_ARC_MIDDLE = 0x10;
    public static final int SNAP_EDGE_MASK = SNAP_ARC_CENTER | SNAP_ARC_MIDDLE | SNAP_MID_EDGE;

    //Marker shapes
    public static final byte MODE_NONE = 0;
    public static final byte MODE_POINT = 1;       //point selection marker
    public static final byte MODE_EDGE  = 2;       //edge marker

    private static final Color XOR_COLOR = Color.black;
    private static final int  LINE_WIDTH = 3;

    /**
     * Scratch points reused while computing the snap point
     * on edge extreme vertices.
     */
    private PAN_CtlPoint[]          scratchPoints       = new PAN_CtlPoint[2];

    /** Ray trace options */
    private RayTraceOptionsImpl rayTraceOptions         = null;

    /** defined snap options */
    private int snapOptions                             = SNAP_NONE;

    /** highlight options */
    private ColorHighlightOptions highlight             = null;
    /** main cursor point */
    private PAN_CtlPoint cursorPoint                        = null;

    /** main snap point */
    private PAN_CtlPoint snapPoint                          = null;

    private int markerShape                            = MODE_POINT;
    /**
     * An entity being snapped.
     */
    private VueEntity snapEntity                          = null;

    /**
     * A list of all listeners interested in snap
     * result. Each snap listener is notified whenever
     * a moov point is detected.
     */
    private Vector snapListeners                        = null;

    /** A color used to output highligh geometries */
    private java.awt.Color highlightColor               = null;

    private java.awt.Color outputColor                  = null;

    /** an attribute indicating that the snapped point is provided */
    private boolean pointMode                           = false;

    private boolean reversibleMode                      = true;

    /** An active unit of the XY read out. */
    private int currentUnit                             = 65535;

    /** Stores last used viewer mode to align picking filter. */
    private int lastViewerMode = -1;

    private CPopupMenu  popupMenu;
    private CMenuItem[] menuItems;
    private boolean     tooltipEnabled = false;

    /** Graphics context used for drawing. Can be null  */
    private Graphics drawGraphics = null;


    /**
     * A constructor.
     * @param frame         The frame coresponding to the action.
     */
    public SnapTool(VueFrame frame) {
        super(frame);

        cursorPoint  = new PAN_CtlPoint();
        snapListeners= new Vector();

        // create popup menu
        initPopupMenu();
    }

    /**
     * A constructor.
     * @param frame         The frame coresponding to the action.
     * @param tooltip       enables show tooltip
     */
    public SnapTool(VueFrame frame, boolean tooltip) {
        this(frame);

        tooltipEnabled = tooltip;
    }

    /**
     * A constructor.
     * @param action        the owning action
     */
    public SnapTool(AbstractVueAction action) {
        this(action.getFrame());
    }

    /**
     * A constructor.
     * @param action        the owning action
     * @param color         Color to be used for highlighting geometries.
     *                      If the color is null, the input highlight color
     *                      is used.
     */
    public SnapTool(AbstractVueAction action, Color color) {
        this(action);

        highlightColor      = color;
    }

    /**
     * A constructor.
     * @param action        the owning action
     * @param options       The options to be used for selection.
     * @param pointMode     an boolean attribute indicating that the point
     *                      should be return for the closest point.
     * @param snapOption    flags to enable snap on specific features of entities (such as edge or arc center)
     */
    public SnapTool(AbstractVueAction action, RayTraceOptionsImpl options,
                    boolean pointMode, int snapOption) {
        this(action);

        setSnapOptions(options, pointMode, snapOption);
    }

    /**
     * A constructor.
     * @param action        the owning action
     * @param options       The options to be used for selection.
     * @param pointMode     an boolean attribute indicating that the point
     *                      should be return for the closest point.
     * @param snapOption    flags to enable snap on specific features of entities (such as edge or arc center)
     * @param color         Color to be used for highlighting geometries
     */
    public SnapTool(AbstractVueAction action, RayTraceOptionsImpl options,
                    boolean pointMode, int snapOption, Color color) {
        this(action, color);

        setSnapOptions(options, pointMode, snapOption);
    }

    /**
     * @param options
     *               if null will free previously assigned options
     */
    public void setSnapOptions(RayTraceOptions options, boolean pointMode, int snapOption) {
        //clear cursor, cached trace
        getView().getClientArea().setCursor(null);

        //clear the highlight
        clearHighlight();

        //set options
        snapOptions = snapOption;
        // A null argument leaves rayTraceOptions null, which makes mouse and snap handling return
        // early until new options are set.
        rayTraceOptions = (RayTraceOptionsImpl)options;
        this.pointMode = pointMode;

        if (options != null) {
            //add a picking filter
            int viewerMode = getView().getViewer().getCompareMode();
            // Also done on each movePoint when the viewer mode changes, so the filter follows the
            // current viewer mode.
            setPickFilter(rayTraceOptions, viewerMode);

            //setup the filter
            int[] topologicalFilter = options.getTopologicalFilter();
            boolean disableRadius = ((topologicalFilter == null) || (options.getRadius() == 0.0d)) ? true: false;

            // The loop stops at the first pass, because any element sets disableRadius to true or
            // leaves it false; only the first filter entry is tested against 7.
            for (int i = 0; ((disableRadius == false) && (i < topologicalFilter.length)); i++) {
                disableRadius = (topologicalFilter[i] == 7)? false: true;
            }

            // The radius is reset to zero only when a radius was given and the first topological
            // filter entry is 7.
            if (disableRadius == false) {
                rayTraceOptions.setRadius(0.0d);
            }
        }
    }

    /**
     * @param options
     *               if null will free previously assigned options
     */
    public void setSnapOptions(RayTraceOptions options, boolean pointMode) {
        setSnapOptions(options, pointMode, SNAP_NONE);
    }

    /**
     * Adds a listener that is capable to process snap points.
     * @snapListener an object to be added.
     */
    public void addSnapListener(SnapListener snapListener) {
        // Duplicates are rejected, so a listener is notified at most once per event.
        if (getSnapListeners().indexOf(snapListener) < 0) {
            getSnapListeners().addElement(snapListener);
        }
    }

    /**
     * Removes a listener
     */
    public void removeSnapListener(SnapListener snapListener) {
        getSnapListeners().removeElement(snapListener);
    }

    public boolean isReversibleMode() {
        return reversibleMode;
    }

    /**
     * Set the reversible mode.
     * In reversible mode outputs are drawn with AWT's
     * Graphics.setXORMode(), so drawing them again erases them.
     */
    public void setReversibleMode(boolean reversible) {
        this.reversibleMode = reversible;
    }

    /**
     * Sets the highlight color.
     * If the color is <tt>null</tt> the configured default color will be used.
     */
    public void setHigthlightColor(Color color) {
        this.highlightColor = color;
    }

    public Color getHighlightColor() {
        if(highlightColor == null) {
            // The lookup happens once; the configured color is cached in the field and stays until
            // setHigthlightColor changes it.
            highlightColor = SMColorsConfiguration.getColor(getActiveProfile(), 6);
        }

        return highlightColor;
    }

    /**
     * Returns the model unit.
     */
    public int getModelUnit () {
        //get the units
        int baseUnit = getView().getFileInfo().getInsertion().units;

        //check the with the default one if the base one is not set
        if(baseUnit == 65535) {
            baseUnit = getDefaultFileUnit();
        }

        return baseUnit;
    }

    /**
     * Returns the default file unit.
     */
    public int getDefaultFileUnit () {
        return getActiveProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
    }

    /**
     * @see #getCurrentUnit
     */
    public void setCurrentUnit (int currentUnit) {
        this.currentUnit = currentUnit;
    }

    /**
     * Returns the input unit value of the file.
     * It is used to convert input values of parameters
     * into universal units.
     *
     * @see #getModelUnit
     * @see #getDefaultFileUnit
     */
    public int getCurrentUnit () {
        return currentUnit;
    }

    /**
     * Clears memory: highlight, listeners.
     * Geometry clearing is done by XOR-ing.
     */
    public void clear() {
        clearHighlight();
        // Passing null options clears the ray trace options as well as the highlight and cursor.
        setSnapOptions(null, false);
        clearListeners();
    }

    /**
     * Reset the tool.
     */
    @Override
    public void reset() {
        snapEntity = null;
        snapPoint = null;
        markerShape = MODE_POINT;
        // reset only drops references; nothing is redrawn, so any XOR output already on screen
        // stays.
        outputColor = null;
        highlight = null;
    }

    @Override
    public boolean addPoints(Enumeration enumEnum) {
        //check the input
        if(enumEnum == null) {
            Messages.debugMsg("Faceter failed to output points: Invalid points enumeration");
            return false;
        }

        //get the graphics handler
        Graphics graphics3D = getOutputGraphics();

        if(graphics3D == null) {
            return false;
        }

        //clip plan
        PAN_CtlPlane clipPlane = getCameraClipPlane();
        boolean success = true;


        try {

            //save the output settings
            graphics3D.setColor(outputColor);

            if(isReversibleMode()) {
                // In XOR mode drawing the same geometry twice restores the pixels, which is how
                // clearHighlight erases it.
                graphics3D.setXORMode(XOR_COLOR);
            }

            PAN_CtlPoint point;
            while( (success == true) && (enumEnum.hasMoreElements() == true)) {
                point = (PAN_CtlPoint)enumEnum.nextElement();

                //skip the point that does not empty and it is set or if it clipped
                if ((point == null) || ((clipPlane != null) && (clipPlane.relativePosition(point) < 0.0d))) {
                    continue;
                }

                //display the point depending on the view orientation
                getController3D().worldToClient(point, point);
                graphics3D.drawRect((int)point.x - LINE_WIDTH, (int)point.y - LINE_WIDTH, 2*LINE_WIDTH, 2*LINE_WIDTH);
                graphics3D.drawRect((int)point.x - LINE_WIDTH - 2, (int)point.y - LINE_WIDTH - 2, 2*LINE_WIDTH + 4, 2*LINE_WIDTH + 4);
            }

        } catch(Throwable th) {
            Messages.error("Failed to add points", th);
            success = false;
        } finally {

            //release graphics
            disposeGraphics(graphics3D);
        }

        return success;
    }

    /**
     * @param polyline
     *               an enumeration of PAN_CtlPoint elements
     */
    @Override
    public boolean addPolyline(Enumeration polyline) {
        //check the input
        if(polyline == null) {
            Messages.debugMsg("Faceter failed to output polyline: Invalid points enumeration");
            return false;
        }

        //check if in walktrough out the polyline as line segments
        if(get3DController().getCamera().isWalkthrough() == true) {
            // In walkthrough mode segments go through addLines so each one is clipped against the
            // camera plane; a plain polyline is not clipped.
            return addLines(pairwiseEnumeration(polyline));
        }

        Graphics graphics3D = getOutputGraphics();

        //if graphics3d is null return
        boolean success = (graphics3D != null);

        if(success) {
            //*****
            //rendering
            //*****
            try {

                Point point = null;
                int oldX;
                int oldY;

                //save the output settings
                graphics3D.setColor(outputColor);

                if(isReversibleMode()) {
                    graphics3D.setXORMode(XOR_COLOR);
                }

                while( (success == true) && (polyline.hasMoreElements() == true)) {
                    PAN_CtlPoint worldPoint = (PAN_CtlPoint)polyline.nextElement();

                    //skip the point that does not empty and it is set
                    if (success = (worldPoint != null)) {
                        //manage the client points
                        if(point == null) {
                            // The first point only seeds the polyline; a segment is drawn from the
                            // second point on.
                            point = toScreenPoint(worldPoint, null);
                        } else {
                            //just connect the polyline; the point object is reused
                            oldX = point.x;
                            oldY = point.y;

                            point = toScreenPoint(worldPoint, point);

                            //line width should not be not less then 2 due
                            //rounding errors
                            drawSegment(graphics3D, oldX, oldY, point.x, point.y, LINE_WIDTH);
                        }
                    }
                }
            } catch(Throwable th) {
                Messages.error("Failed to add polyline", th);
                success = false;
            } finally {

                //release graphics
                disposeGraphics(graphics3D);
            }
        }

        return success;
    }

    /**
     * @param lineSegments
     *               an enumeration of arrays PAN_CtlPoint[].
     *               Each element of the array should represent
     *               a start and an end lines points.
     */
    @Override
    public boolean addLines(Enumeration lineSegments) {
        //check the input
        if(lineSegments == null) {
            Messages.debugMsg("Faceter failed to output lines: Invalid lines enumeration");
            return false;
        }

        Graphics graphics3D = getOutputGraphics();

        //if graphics3D is null return
        if(graphics3D == null) {
            return false;
        }

        boolean success = true;

        //save the output settings
        graphics3D.setColor(outputColor);

        if(isReversibleMode()) {
            graphics3D.setXORMode(XOR_COLOR);
        }

        //get clip plane, not clip if null
        PAN_CtlPlane clipPlane = getCameraClipPlane();

        try {

            PAN_CtlPoint[] lineSegment;

            while( (success == true) && (lineSegments.hasMoreElements() == true)) {
                lineSegment = (PAN_CtlPoint[])lineSegments.nextElement();

                //skip the point that does not empty and it is set or if it clipped
                if (success = ((lineSegment != null) && (lineSegment.length == 2))) {
                    // The clip may replace endpoints, and both points are converted to client
                    // coordinates in place.
                    drawClippedSegment(graphics3D, clipPlane, lineSegment[0], lineSegment[1], LINE_WIDTH);
                }
            }
        } catch(Throwable th) {
            Messages.error("Failed to add lines", th);
            success = false;
        } finally {

            //release graphics
            disposeGraphics(graphics3D);
        }

        return success;
    }

    /**
     * @param triangles
     *               an enumeration of arrays of PAN_CtlPoint[2][3] elements.
     */
    @Override
    public boolean addTriangles(Enumeration triangles) {
        //check the input
        if(triangles == null) {
            Messages.debugMsg("Faceter failed to output triangles: Invalid triangles enumeration");
            return false;
        }

        Graphics graphics3D = getOutputGraphics();

        //if graphics3d is null return
        boolean success = (graphics3D != null);

        if(success == true) {
            Point point = null;
            int[] xPoints = new int[3];
            int[] yPoints = new int[3];

            //*****
            //rendering
            //*****
            try {

                //save the output settings
                graphics3D.setColor(outputColor);

                if(isReversibleMode()) {
                    graphics3D.setXORMode(XOR_COLOR);
                }

                while( (success == true) && (triangles.hasMoreElements() == true)) {
                    PAN_CtlPoint[][] triangle = (PAN_CtlPoint[][])triangles.nextElement();

                    //skip the point that does not empty, and it is set
                    success = ((triangle != null) &&
                               (triangle.length == 2) &&
                               (triangle[0] != null) && (triangle[0].length == 3) &&
                               (triangle[1] != null) && (triangle[1].length == 3));

                    if(success) {
                        //manage the client points
                        for(int i = 0; i < 3; i++) {
                            // toScreenPoint also converts the world vertex in place.
                            point = toScreenPoint(triangle[0][i], point);

                            xPoints[i] = point.x;
                            yPoints[i] = point.y;
                        }

                        graphics3D.fillPolygon(xPoints, yPoints, 3);
                    }
                }

            } catch(Throwable th) {
                Messages.error("Failed to add traingles", th);
                success = false;
            } finally {

                //release graphics
                disposeGraphics(graphics3D);
            }
        }

        return success;
    }

    /**
     * @param color
     *               if null highlight color is used
     */
    @Override
    public boolean setColor(Color color) {
        outputColor = (color == null)? getHighlightColor(): color;

        return true;
    }

    ////////////////////////
    ///Attributes setting
    ////////////////////////

    @Override
    public boolean isOutputTransformed() {
        return false;
    }

    /////////////////////////////
    ///Mouse events
    /////////////////////////////

    /**
     * Make a selection of an entity
     * under the pointer.
     */
    @Override
    public void mouseClicked(MouseEvent e) {

        //check the ray trace options
        if (e.isConsumed()) {
            return;
        }

        if(rayTraceOptions == null) {
            return;
        }

        //point at selection
        PAN_CtlPoint point = new PAN_CtlPoint(e.getPoint());

        // Type 9 entities keep the ray-trace hit point; for others the computed snap point
        // replaces it.
        if((snapEntity != null) && (snapEntity.getType() != 9)) {
            rayTraceOptions.setHitPoint(snapEntity, snapPoint);
        }

        //clear highlight
        clearHighlight();

        //clear tooltip if necessary
        if (getTooltipManager() != null) {
            getTooltipManager().hideTipWindow();
        }

        // Cleared after use so the next mouseMoved treats any entity as new and highlights it
        // again.
        snapEntity = null;
        snapPoint = null;

        // if arc center is ignored, allow popup menu
        VueEntity[] entities = rayTraceOptions.getHitEntities();
        VueEntity entity = ((entities != null) && (entities.length > 0))? entities[0]: null;

        // Consuming the event keeps other tools from handling a click that hit an entity.
        if(entity != null) {
            e.consume();
        }

        //if arc is selected assume that the any popup is wanted
        if( (isArcOptionsEnabled() == true) && (entity != null) && (entity.getType() == 8) && (getPopupMenu() != null) ) {
            VueEdgeInfo edgeInfo = (VueEdgeInfo)entity.getEntityInfo();

            if((edgeInfo != null) && (edgeInfo.getShape() == 3)) {
                //open the popup menu
                PAN_CtlPoint centerPoint = rayTraceOptions.getCenter(null);
                // The menu opens 5 pixels up and left of the ray-trace center, that is the cursor
                // position.
                getPopupMenu().show(getView().getClientArea(), (int)centerPoint.x - 5, (int)centerPoint.y - 5);
            } else {
                notifySelection(rayTraceOptions, e);
            }
        } else {
            //notify selection anyway
            notifySelection(rayTraceOptions, e);
        }
    }

    private void notifySelection(RayTraceOptionsImpl options, MouseEvent e) {
        // Programmatic selections pass a null event and are reported with Ctrl not held.
        boolean isCntrlDown = (e != null)? e.isControlDown(): false;

        //notify about selection
        Enumeration snapListenerEnum = getSnapListeners().elements();

        while(snapListenerEnum.hasMoreElements() == true) {
            SnapListener snapListener = (SnapListener)snapListenerEnum.nextElement();

            //notify about selection
            snapListener.onSelection(options, isCntrlDown);
        }

        //invalidate the client window
        getView().getClientArea().repaint();
    }

    /**
     * Process appropriately the mouse moving.
     * Entities floating underneath are highlighted an feedback
     * view is performed depending on <t>doSnap</t> attribute.
     * @param e the event that must be processed
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }

        //pick a point
        movePoint(new PAN_CtlPoint(e.getPoint()), true);

        if (snapEntity != null) {
            e.consume();
        }
    }

    /**
     * Process appropriately the mouse moving.
     * Entities floating underneath are highlighted an feedback
     * view is performed depending on <t>doSnap</t> attribute.
     * @param x the X coordinate of a point
     * @param y the Y coordinate of a point
     */
    public synchronized void movePoint(int x, int y, boolean notify) {
        movePoint(new PAN_CtlPoint(x, y), notify);
    }

    private boolean isSameEntity(VueEntity entity1, VueEntity entity2) {
        // Reference equality first, so two nulls count as the same and no equals call is made on
        // null.
        return (entity1 == entity2) || ((entity1 != null) && (entity1.equals(entity2)));
    }

    /**
     * Process appropriately the mouse point detection.
     * Entities floating underneath are highlighted an feedback
     * view is performed depending on <t>doSnap</t> attribute.
     * @param point a client point that must be processed
     */
    public synchronized void movePoint(PAN_CtlPoint point, boolean notify) {
        //check the ray trace options
        if(rayTraceOptions == null) {
            return;
        }

        //clear results from previous calls
        rayTraceOptions.clearHits();

        //the snap point is always related to a center
        cursorPoint.setPoint(point);

        //set center for ray-tracing
        rayTraceOptions.setCenter(cursorPoint);

        //adjust the filter if necessary
        int viewerMode = getView().getViewer().getCompareMode();

        if(viewerMode != lastViewerMode) {
            //set a filter to improve selection
            setPickFilter(rayTraceOptions, viewerMode);
            lastViewerMode = viewerMode;
        }

        //ray trace
        getController3D().getRayTrace().rayTrace(rayTraceOptions);

        // The old entity is kept so that highlight and notifications happen only when the hovered
        // entity changes.
        VueEntity snapEntityOld = snapEntity;

        //get detected entity as soon as possible
        VueEntity newSnapEntity = getFirstEntity();

        // clear the previous marker
        if(markerShape != MODE_POINT) {
            drawSnapMarker();
        }

        //get info of the found entity
        if (isSameEntity(newSnapEntity, snapEntityOld) == false) {
            //clear highlighted entity
            clearHighlight();

            //set new snapEntity
            snapEntity = newSnapEntity;

            //build new highlight
            if(buildHighlight() == true) {
                //reveal new highlight
                drawHighlight();
            }

            // Listeners get onSnap only on change of entity, not on every mouse move over the same
            // entity.
            if(notify == true) {
                //hide menu if necessary
                if(getPopupMenu() != null) {
                    getPopupMenu().hide();
                }

                //notify about snap
                Enumeration snapListenerEnum = getSnapListeners().elements();

                while(snapListenerEnum.hasMoreElements() == true) {
                    SnapListener snapListener = (SnapListener)snapListenerEnum.nextElement();

                    //inform the listener about the new snap
                    snapListener.onSnap(rayTraceOptions);
                }
            }
        }

        //assign new snap entity
        snapEntity = newSnapEntity;

        //get snapPoint
        snapPoint = null;

        if(snapEntity != null) {
            //identify snapEntity
            snapPoint = computeSnapPoint(snapEntity, snapPoint);

            //update marker shape
            markerShape = computeMarkerShape(snapEntity);

            //paint it
            if(markerShape != MODE_POINT) {
                drawSnapMarker();
            }
        }

        //if tooltip is enabled display a tooltip describing the entity found
        if((tooltipEnabled == true) && (getTooltipManager() != null)) {
            String tipText = getSnapDescription(snapEntity, snapPoint);

            if(tipText != null) {
                //get the view coordinates in screen
                Point midPoint = getView().getClientArea().getLocationOnScreen();
                // The tooltip sits 10 pixels right of and below the cursor, in screen coordinates.
                midPoint.x += ((int)point.x + 10);
                midPoint.y += ((int)point.y + 10);

                getTooltipManager().showTipWindow(getView().getClientArea(), tipText, midPoint, -1);
            }
        }
    }

    /** get the tooltip manager */
    private STooltipManager getTooltipManager() {
        return (STooltipManager)getFrame().getFrameProperty("TOOLTIP_MANAGER");
    }

    /**
     * does snapping of a point given in client coordinates.
     * does not generate selection event. this is useful should pick
     * just the point without doing more.
     * @param x the X coordinate of a point
     * @param y the Y coordinate of a point
     */
    public synchronized  RayTraceOptions snapPoint(int x, int y) {
        // Defaults to no notification, so listeners and the popup menu are not involved.
        return snapPoint(x, y, false);
    }

    /**
     * does snapping of a point given in client coordinates.
     * @param x the X coordinate of a point
     * @param y the Y coordinate of a point
     * @param notify to inform about selection by listeners
     */
    public synchronized  RayTraceOptions snapPoint(int x, int y, boolean notify) {
        //move point
        if(rayTraceOptions != null) {
            movePoint(x, y, notify);
        } else {
            return null;
        }

        //store the snapped point as the hit point
        if((snapEntity != null) && (snapEntity.getType() != 9)) {
            rayTraceOptions.setHitPoint(snapEntity, snapPoint);
        }

        //clear highlight
        clearHighlight();

        //clear tooltip if necessary
        if (getTooltipManager() != null) {
            getTooltipManager().hideTipWindow();
        }

        snapEntity = null;
        snapPoint = null;

        if(notify == true) {
            //if arc is selected assume that the any popup is wanted

            // if arc center is ignored, allow popup menu
            VueEntity[] entities = rayTraceOptions.getHitEntities();
            VueEntity entity = ((entities != null) && (entities.length > 0))? entities[0]: null;

            if( (isArcOptionsEnabled() == true) && (entity != null) && (entity.getType() == 8) && (getPopupMenu() != null) ) {
                VueEdgeInfo edgeInfo = (VueEdgeInfo)entity.getEntityInfo();

                if((edgeInfo != null) && (edgeInfo.getShape() == 3)) {
                    //open the popup menu
                    PAN_CtlPoint centerPoint = rayTraceOptions.getCenter(null);
                    getPopupMenu().show(getView().getClientArea(), (int)centerPoint.x - 5, (int)centerPoint.y - 5);
                } else {
                    notifySelection(rayTraceOptions, null);
                }
            } else {
                //notify about selection
                notifySelection(rayTraceOptions, null);
            }
        }

        return rayTraceOptions;
    }

    //////////////////
    ///Private
    //////////////////
    private Vector getSnapListeners() {
        return snapListeners;
    }

    private VueEntity getFirstEntity() {
        VueEntity[] entities = rayTraceOptions.getHitEntities();

        // Only the first hit is used; null or empty hits give null.
        return ((entities == null) || (entities.length == 0))? null: entities[0];
    }

    /**
     * Builds the highlight options from the snapped entity.
     */
    private boolean buildHighlight() {
        //get entity
        if(snapEntity == null) {
            snapPoint = null;
            highlight = null;

            return false;
        } else {
            //do not highlight topology in the point mode
            if((snapEntity.getType() == 7) && (pointMode == true)) {
                return false;
            }
        }

        //map topology filter
        int[] topologyFilter = mapTopologicalFilter(rayTraceOptions.getTopologicalFilter());

        //create highlight
        highlight = new ColorHighlightOptions(snapEntity, true, 0, topologyFilter, rayTraceOptions.getGeometricFilter());

        //true for the success of highlight configured
        return true;
    }

    /**
     * Depends on the highighting mode draw the highlights or undraw them.
     */
    private void drawHighlight() {
        if (highlight != null) {
            getController3D().getHighlight().outputHighlight(highlight, this);
        }
    }

    private void clearHighlight() {
        // Outside reversible mode the output cannot be erased by redrawing, so the highlight is
        // only dropped.
        if((highlight != null) && (isReversibleMode() == true)) {
            drawHighlight();
        }

        highlight = null;
    }

    /**
     * Computes a snap point on <i>entity</i>
     */
    private PAN_CtlPoint computeSnapPoint(VueEntity entity, PAN_CtlPoint point) {
        try {
            //identify clicked point
             rayTraceOptions.setSnapOption(-1);

            if(entity.getType() == 8) {
                //detect where is the point
                HMatrix edgeTransform = entity.getEntityTransform().getCompleteTransform(null);
                VueEdgeInfo edgeInfo = (VueEdgeInfo)entity.getEntityInfo();

                if(edgeInfo != null) {
                    if(edgeInfo.getShape() == 3) {
                        //by default arc center can be harvested
                        if((snapOptions & SNAP_ARC_CENTER) != 0) {
                            rayTraceOptions.setSnapOption(8);

                            point = edgeInfo.getArcInfo().getCenter(point);
                            // Arc geometry is local to the entity; the complete transform brings
                            // it into world coordinates before it is used as the snap point.
                            edgeTransform.transform(point, point);
                        } else if(((snapOptions & SNAP_ARC_MIDDLE) != 0)  ||
                                  ((snapOptions & SNAP_MID_EDGE) != 0)) {
                            // if the SNAP_MID_EDGE option is chosen,
                            // also for middle arc point we should return middle arc point, not end point

                            rayTraceOptions.setSnapOption(16);

                            point = edgeInfo.getMiddlePoint(point);
                            edgeTransform.transform(point, point);
                        }
                    } else if((snapOptions & SNAP_MID_EDGE) != 0) {
                        rayTraceOptions.setSnapOption(2);

                        point = edgeInfo.getMiddlePoint(point);
                        edgeTransform.transform(point, point);
                    } else if((snapOptions & SNAP_END_POINTS) != 0) {
                        //vertex
                        scratchPoints[0] = rayTraceOptions.getHitPoint(entity, scratchPoints[0]);

                        //look for the vertex closest to the point
                        point = edgeInfo.getMiddlePoint(point);
                        // Moves the middle point into coordinates relative to the hit point, so
                        // norm() gives its distance to the hit; the start and end points are
                        // offset the same way and compared against it.
                        point = edgeTransform.transform(point, point).offset(scratchPoints[0]);

                        //check the start point
                        scratchPoints[1] = edgeInfo.getStartPoint(scratchPoints[1]);
                        scratchPoints[1] = edgeTransform.transform(scratchPoints[1], scratchPoints[1]).offset(scratchPoints[0]);

                        // Strict comparison: when the start point and the middle point are equally
                        // far from the hit, the middle point is kept.
                        if(scratchPoints[1].norm() < point.norm()) {
                            point.setPoint(scratchPoints[1]);
                        }

                        //check the end point
                        scratchPoints[1] = edgeInfo.getEndPoint(scratchPoints[1]);
                        scratchPoints[1] = edgeTransform.transform(scratchPoints[1], scratchPoints[1]).offset(scratchPoints[0]);

                        if(scratchPoints[1].norm() < point.norm()) {
                            point.setPoint(scratchPoints[1]);
                        }

                        //back to the hit point origin
                        point = point.translate(scratchPoints[0]);
                    }
                }
            }

            // If no snap option matched, or the entity is not an edge, the plain ray-trace hit
            // point is used.
            if(point == null) {
                point = rayTraceOptions.getHitPoint(entity, point);
            }
        } catch(Exception e) {
            Messages.error("Failed to get the snap point", e);
        }

        return point;
    }

    /**
     * Draw a marker at the snap point.
     */
    private boolean drawSnapMarker() {
        boolean success = true;

        // Markers are drawn only in point mode; without a snap point there is nothing to mark.
        if((pointMode == true) && (snapPoint != null)) {
            Graphics graphics3D = getOutputGraphics();

            try {
                int markerWidth = LINE_WIDTH + 2;

                //output the point depending on the view direction
                graphics3D.setColor(outputColor);
                // Always XOR, unlike the faceter output, because movePoint erases the marker by
                // drawing it again.
                graphics3D.setXORMode(XOR_COLOR);

                //draw the snap marker
                PAN_CtlPoint clientPoint = getController3D().worldToClient(snapPoint, null);

                // markerShape holds an edge shape (2 or 3), 8 for faces, or MODE_POINT; the cases
                // match those values.
                switch(markerShape) {
                case 2: {
                    //draw a thick cross
                    int x = (int)clientPoint.x,
                        y = (int)clientPoint.y;

                    // Three parallel lines per diagonal make a cross three pixels thick, 6 pixels
                    // wide.
                    graphics3D.drawLine(x - 3, y - 4, x + 3, y + 2);
                    graphics3D.drawLine(x - 3, y - 3, x + 3, y + 3);
                    graphics3D.drawLine(x - 3, y - 2, x + 3, y + 4);
                    graphics3D.drawLine(x - 3, y + 2, x + 3, y - 4);
                    graphics3D.drawLine(x - 3, y + 3, x + 3, y - 3);
                    graphics3D.drawLine(x - 3, y + 4, x + 3, y - 2);

                    break;
                }
                case 3: {
                    // With LINE_WIDTH 3 the marker width is 5, giving an 8 by 8 circle centered on
                    // the point.
                    graphics3D.drawOval((int)clientPoint.x - markerWidth + 1,
                                        (int)clientPoint.y - markerWidth + 1,
                                        2*markerWidth - 2,
                                        2*markerWidth - 2);

                    break;
                }
                case 8: {
                    // Triangle of side 10 pixels, base below the point and apex 5 pixels above.
                    int x1 = (int)clientPoint.x - markerWidth,
                        y1 = (int)clientPoint.y + markerWidth,
                        x2 = (int)clientPoint.x + markerWidth,
                        y2 = y1;
                    int x3 = (int)clientPoint.x,
                        y3 = (int)clientPoint.y - markerWidth;

                    //draw triangle
                    graphics3D.drawLine(x1, y1, x2, y2);
                    graphics3D.drawLine(x1, y1, x3, y3);
                    graphics3D.drawLine(x2, y2, x3, y3);

                    break;
                }
                default: {
                    // Two nested squares, 6 and 10 pixels wide, centered on the point.
                    graphics3D.drawRect((int)clientPoint.x - LINE_WIDTH, (int)clientPoint.y - LINE_WIDTH, 2*LINE_WIDTH, 2*LINE_WIDTH);
                    graphics3D.drawRect((int)clientPoint.x - LINE_WIDTH - 2, (int)clientPoint.y - LINE_WIDTH - 2, 2*LINE_WIDTH + 4, 2*LINE_WIDTH + 4);
                }
                }
            } catch(Throwable th) {
                Messages.error("Failed to draw snap point", th);
                success = false;
            } finally {

                //dispose marker
                disposeGraphics(graphics3D);
            }
        }

        return success;
    }

    /**
     * Maps filters used in ray tracing to filters used in display.
     */
    private int[] mapTopologicalFilter(int[] topologyFilter) {
        if(topologyFilter != null) {
            for(int i = 0; i < topologyFilter.length; i++) {
                switch(topologyFilter[i]) {
                case 1:
                case 2:
                case 3:
                case 4: {
                    //no faceters for these types
                    topologyFilter[i] = 0;
                    break;
                }
                case 7: {
                    topologyFilter[i] = 8;
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }

        return topologyFilter;
    }

    /**
     * Transforms a point from world to client.
     */
    private Point toScreenPoint(PAN_CtlPoint source, Point target) {
        if(source == null) {
            return null;
        }

        //transform
        PAN_CtlPoint clientPoint =  getController3D().worldToClient(source, source);

        //generate a point
        if(target == null) {
            target = new Point((int)clientPoint.x, (int)clientPoint.y);
        } else {
            target.setLocation((int)clientPoint.x, (int)clientPoint.y);
        }

        return target;
    }

    private void clearListeners() {
        getSnapListeners().removeAllElements();
    }

    @Override
    public boolean outputHighlight(VueEntity entity, HighlightOptions options) {
        return false;
    }

    private String getSnapDescription(VueEntity snapEntity, PAN_CtlPoint snapPoint) {
        if(snapEntity != null) {
            switch(snapEntity.getType()) {
            case 8: {
                return describeEdge(snapEntity, snapPoint);
            }
            case 7: {
                return describeFace(snapEntity, snapPoint);
            }
            case 9: {
                return describeVertex(snapEntity, snapPoint);
            }
            }
        }

        return null;
    }

    private String describeEdge(VueEntity snapEntity, PAN_CtlPoint edgePoint) {
        String description = getDialogString("EDGE");
        VueEdgeInfo edgeInfo = (VueEdgeInfo)snapEntity.getEntityInfo();
    
        if(edgeInfo == null) {
            return description;
        }

        int edgeShape = edgeInfo.getShape();
        int options = snapOptions;

        switch(edgeShape) {
        case 2: {
            if((options & SNAP_MID_EDGE) != 0) {
                description = getDialogString("MID_EDGE") + formatPoint(edgePoint);
            } else {
                description += ("(" + getDialogString("LINE") + ")");
            }

            break;
        }
        case 3: {
            if((options & SNAP_ARC_CENTER) != 0) {
                if((options & SNAP_ARC_MIDDLE) != 0) {
                    //get middel point
                    PAN_CtlPoint arcMiddlePoint = (((VueEdgeInfo)snapEntity.getEntityInfo()).getMiddlePoint(null));

                    //update the model coordinates
                    arcMiddlePoint = snapEntity.getEntityTransform().getCompleteTransform(null).transform(arcMiddlePoint, arcMiddlePoint);

                    //both center and middle arc point supported
                    description = getDialogString("MID_EDGE") + formatPoint(arcMiddlePoint) + "\n" +
                                  getDialogString("ARC_CENTER") + formatPoint(edgePoint);
                } else {
                    description = getDialogString("ARC_CENTER") + formatPoint(edgePoint);
                }
            } else {
                // circular or elliptic arc
                if(isEllipticArc(edgeInfo.getArcInfo())) {
                    description += ("(" + getDialogString("ELIIPTIC_ARC") + ")");
                } else {
                    description += ("(" + getDialogString("CIRCULAR_ARC") + ")");
                }
            }

            break;
        }
        }

        return description;
    }

    private String describeFace(VueEntity snapEntity, PAN_CtlPoint facePoint) {
        String description = getDialogString("FACE");

        if(pointMode == true) {
            description = getDialogString("POINT_ON_FACE") + formatPoint(facePoint);
        } else {
            //face type
            VueFaceInfo faceInfo = (VueFaceInfo)snapEntity.getEntityInfo();

            if(faceInfo == null) {
                return description;
            }

            int faceShape = faceInfo.getShape();
        
            switch(faceShape) {
            case 8: {
                description += ("(" + getDialogString("SHAPE_PLANE") + ")");
                break;
            }
            case 5: {
                description += ("(" + getDialogString("SHAPE_CYLINDER") + ")");
                break;
            }
            case 6: {
                description += ("(" + getDialogString("SHAPE_CONE") + ")");
                break;
            }
            case 4: {
                description += ("(" + getDialogString("SHAPE_SPHERE") + ")");
                break;
            }
            case 7: {
                description += ("(" + getDialogString("SHAPE_TORUS") + ")");
                break;
            }
            }
        }

        return description;
    }

    private String describeVertex(VueEntity snapEntity, PAN_CtlPoint facePoint) {
        return getDialogString("VERTEX") + formatPoint(facePoint);
    }

    private String formatPoint(PAN_CtlPoint point) {
        if (point == null) {
            return "";
        }

        //express the point relative to the current UCS
        CoordinateSystem ucs = getController3D().getCoordinateSystem().getActiveSystem();

        if (ucs != null) {
            PAN_CtlPoint ucsPoint = CoordinateSystem.getCoordinate(point, null, null, ucs);
            point = ucsPoint;
        }

        //convert axes units to the desired ones
        double x = point.getX();
        double y = point.getY();
        double z = point.getZ();

        int currentUnit = getCurrentUnit();

        // 65535 means no unit chosen yet; the profile default file unit is used.
        if(currentUnit == 65535) {
            currentUnit = getDefaultFileUnit();
        }

        x = convertToModelUnits(x, currentUnit);
        y = convertToModelUnits(y, currentUnit);
        z = convertToModelUnits(z, currentUnit);

        // Values under 0.0001 in size are shown as zero, avoiding results like -0.000000 from
        // rounding.
        if(Math.abs(x) < 0.0001) {
            x = 0.0d;
        }

        if(Math.abs(y) < 0.0001) {
            y = 0.0d;
        }

        if(Math.abs(z) < 0.0001) {
            z = 0.0d;
        }

        //number of digits 
        int digits = getDigitsNumber();

        //format
        return new StringBuffer("(").append(formatNumber(x, digits)).append(", ").
                                     append(formatNumber(y, digits)).append(", ").
                                     append(formatNumber(z, digits)).append(")").toString();

    }

    /**
     * Compute marker shape depending on the given entity.
     */
    private int computeMarkerShape(VueEntity snapEntity) {
        int markerShape = MODE_POINT;   //by default

        // A null entity is handled like type 9 and keeps the point marker.
        switch((snapEntity != null)? snapEntity.getType(): 9) {
        case 8: {
            VueEdgeInfo edgeInfo = (VueEdgeInfo)snapEntity.getEntityInfo();

            if(edgeInfo != null) {
                markerShape = edgeInfo.getShape();
            } else {
                // An edge without info gets marker shape 2, the cross.
                markerShape = 2;
            }

            break;
        }
        case 7: {
            // Faces get the triangle marker.
            markerShape = 8;
            break;
        }
        }

        return markerShape;
    }



    /////////////////
    ///Helpers
    /////////////////
    private Vue3DController getController3D() {
        return getView().getController().get3DController();
    }

    /**
     * Returns the active profile.
     */
    private Profile getActiveProfile() {
        return getView().getProfile();
    }

    /**
     * Returns digits number.
     */
    private int getDigitsNumber() {
        return getActiveProfile().getInteger("Options", "DigitsNumber", 6);
    }

    /**
     * Returns integral digits number.
     */
    private int getIntegralDigitsNumber() {
        return getActiveProfile().getInteger("Options", "IntegralDigitsNumber", 5);
    }

    private String formatNumber(double value, int digitsNumber) {
        return Util.formatDouble(value, getIntegralDigitsNumber(), digitsNumber, true);
    }


    /**
     * Converts the given value to model units.
     */
    private double convertToModelUnits (double value, int currentUnit) {
        double cf = 1.0d;

        try {
            //convert
            double cfBase = Util.getConversionFactor(currentUnit);
            // Ratio of the two factors; for example a factor of 25.4 for the current unit and 1
            // for the model unit gives 25.4.
            cf = cfBase/Util.getConversionFactor(getModelUnit());
        } catch(Exception e) {
            Messages.error("Unable to get base file units", e);
        }

        //convert
        return value*cf;
    }

    /////////////////////////
    //UnitChangeListener methods
    /////////////////////////

    /**
     * Handle change of the unit change event.
     */
    @Override
    public void onUnitChange(UnitChangeEvent e) {
        setCurrentUnit(e.getValue(1));
    }

    /**
     * @return the type of events expected as source
     */
    @Override
    public boolean hasType(int type) {
        return (type == 1);
    }

    ///////////////////////////////
    ///Displayman look-a-like methods
    ///////////////////////////////
    /**
     * Returns already set or creates a new graphics.
     */
    private Graphics getOutputGraphics() {
        // During draw() the caller's graphics is used; otherwise a new context is taken from the
        // client area.
        return (drawGraphics != null)? drawGraphics: getView().getClientArea().getGraphics();
    }

    /**
     * Dispose graphics that was created by this class appropriately.
     */
    private void disposeGraphics(Graphics graphics) {
        // Only contexts created here are disposed; the one given to draw() belongs to its caller.
        if((graphics != null) && (drawGraphics != graphics)) {
            graphics.dispose();
        }
    }

    /**
     * Returns the clip plane of the camera.
     */
    private PAN_CtlPlane getCameraClipPlane() {
        return getController3D().getCamera().getClipPlane();
    }

    /**
     * Can be used for painting directly on this tool within
     * some graphics context.
     * @param graphics the drawing graphics
     */
    public void draw(Graphics graphics) {
        // Set only for the duration of this call so output methods paint into the given context.
        drawGraphics = graphics;

        try {
            //repeat highliting, since it can be dropped by the AWT repaint procedure,
            //and there is no way to draw a highlight after everyone has been
            //finished drawing.
            drawHighlight();

            //draw snap marker.
            if(markerShape != MODE_POINT) {
                drawSnapMarker();
            }
        } finally {
            drawGraphics = null;
        }
    }

    /**
     * Draws a clipped line.
     * If <i>clipPlane</i> is <tt>null</tt> no clipping occures.
     * <tt>source</tt> and <tt>target</tt> that do not belong to the frustum remains unchanged.
     * Be carefull, passed points are modified!
     */
    private void drawClippedSegment(Graphics graphics3D, PAN_CtlPlane clipPlane, PAN_CtlPoint source, PAN_CtlPoint target, double lineWidth) {
        //clip the line against the frustum if necessary. if clipping failed just don't output the line
        if((clipPlane != null) && (clipPlane.clipSegment(source, target) == false)) {
            return;
        }

        //display the line
        getController3D().worldToClient(source, source);
        getController3D().worldToClient(target, target);

        drawSegment(graphics3D, source.x, source.y, target.x, target.y, lineWidth);
    }

    private void drawSegment(Graphics graphics3D, double x1, double y1, double x2, double y2, double lineWidth) {
        if(lineWidth <= 1.0d) {
            graphics3D.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
        } else {
            double lineWidth_2 = 0.5d*lineWidth;

            //draw a polygon
            double vectorX = x2 - x1;
            double vectorY = y2 - y1;
            double vectorLength = Math.sqrt(vectorX*vectorX + vectorY*vectorY);

            // A zero-length segment has no direction for the width offset; a plain line avoids a
            // division by zero.
            if(vectorLength == 0.0d) {
                graphics3D.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
                return;
            }

            double vectorExtension = lineWidth_2/vectorLength;
            // Offset perpendicular to the segment by half the width; for a horizontal 10-pixel
            // segment of width 3, deltaY is 1.5 and deltaX 0.
            double deltaX = -vectorY*vectorExtension;
            double deltaY = vectorX*vectorExtension;

            // The four corners form a filled quad of the requested width around the segment.
            int[] xPoints = new int[] {(int)Math.rint(x1 - deltaX), (int)Math.rint(x2 - deltaX), (int)Math.rint(x2 + deltaX), (int)Math.rint(x1 + deltaX)};
            int[] yPoints = new int[] {(int)Math.rint(y1 - deltaY), (int)Math.rint(y2 - deltaY), (int)Math.rint(y2 + deltaY), (int)Math.rint(y1 + deltaY)};

            graphics3D.fillPolygon(xPoints, yPoints, 4);
        }
    }

    ////////////////////
    // popup menu support
    ////////////////////

    protected void initPopupMenu() {
        popupMenu = GUIFactory.createPopupMenu();

        // create items
        menuItems = new CMenuItem[menuItemNames.length];

        for (int i = 0; i < menuItemNames.length; i++) {
            CMenuItem item = GUIFactory.createMenuItem();
            item.setName(menuItemNames[i]);

            Object[] data = loadMenuItemData(menuItemNames[i]);

            // Only the label is used; icon and shortcut are loaded but not applied.
            item.setText((String)data[0]);

            item.addActionListener(this);
            menuItems[i] = popupMenu.add(item);
        }
    }

    protected CPopupMenu getPopupMenu() {
        return popupMenu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // The first item, MID_EDGE, maps to index 1 and the second, ARC_CENTER, to index 2.
        if (source == menuItems[0]) {
            activateMenuItem(1);
        } else if (source == menuItems[1]) {
            activateMenuItem(2);
        }

        // repaint the view
        getView().repaint();
    }

    protected void activateMenuItem(int itemIndex) {
        // check the selected entity
        RayTraceOptionsImpl options = rayTraceOptions;

        if (options == null) {
            return;
        }

        VueEntity[] entities = options.getHitEntities();
        // Only a null array is checked here; entity is taken from element 0 without a length
        // check.
        VueEntity entity = (entities != null)? entities[0]: null;

        if (entity == null) {
            return;
        }

        //by default arc center can be harvested
        options.setSnapOption(-1);

        // update highlight
        PAN_CtlPoint worldPoint = null;
        HMatrix completeTransform = entity.getEntityTransform().getCompleteTransform(null);

        // get selected point
        switch (itemIndex) {
        case 1: {
            // set middle point
            VueEdgeInfo edgeInfo = (VueEdgeInfo)entity.getEntityInfo();

            // Arcs report snap option 16, other edges 2, matching computeSnapPoint.
            if(edgeInfo.getShape() == 3) {
                options.setSnapOption(16);
            } else {
                options.setSnapOption(2);
            }

            worldPoint = edgeInfo.getMiddlePoint(worldPoint);

            // middle point must be transformed by the entity matrix (it is treated as local)
            worldPoint = completeTransform.transform(worldPoint, worldPoint);

            }
            break;

        case 2: {
            // set center
            options.setSnapOption(8);

            worldPoint = ((VueEdgeInfo)entity.getEntityInfo()).getArcInfo().getCenter(worldPoint);

            // the center point must be transformed by the entity matrix (it is treated as local)
            worldPoint = completeTransform.transform(worldPoint, worldPoint);

            }
            break;

        default:
            worldPoint = options.getSnapPoint(entity, worldPoint);
            break;
        }

        // set highlighted point
        options.setHitPoint(entity, worldPoint);

        // notify about user selection
        notifySelection(options, null);
    }

    protected Object[] loadMenuItemData(String key) {
        StringBuffer sb = Resources.loadDialogStringBuffer(key);

        // extract label
        String label = Resources.nextPart(sb);

        // extract icon
        String iconKey = Resources.nextPart(sb);
        CIcon icon = IconCache.loadIcon(iconKey);

        // extract shortcut
        String shortcut = Resources.nextPart(sb);

        return new Object[] {label, icon, shortcut};
    }

    public boolean isArcOptionsEnabled() {
        // by default arc center can be harvested
        int currentSnapOption = snapOptions;

        // True only when both arc center and arc middle are enabled; this is what turns on the arc
        // popup menu.
        return ((currentSnapOption & SnapTool.SNAP_ARC_CENTER) != 0) && ((currentSnapOption & SnapTool.SNAP_ARC_MIDDLE) != 0);
    }

    private String getDialogString(String key) {
        return loadStringOrDefault(key, key, "VueDialog");
    }

    private String getDialogStringOrDefault(String key, String defValue) {
        return loadStringOrDefault(key, defValue, "VueDialog");
    }

    private String loadStringOrDefault(String key, String defValue, String bundleName) {
        String str = Resources.loadString(key, bundleName);

        if (str == null) {
            str = defValue;
        }

        return str;
    }

    private boolean isEllipticArc(VueArcInfo arcInfo) {
        // the arc is treated as elliptic when its ratio differs noticeably from 1
        return (arcInfo != null) && (Math.abs(1 - arcInfo.getRatio()) > 1.e-9);
    }

    /**
     * Returns an enumeration of pairwise points [a1, a2] [a2, a3] [a3, a4] ...
     * from the source one [a1, a2, a3, a4 ...].
     * The returned pair array is reused between calls.
     */
    private Enumeration pairwiseEnumeration(Enumeration polylineEnum) {
        return new Enumeration() {
            //shared point array for the pair
            private PAN_CtlPoint[] pair = new PAN_CtlPoint[] {new PAN_CtlPoint(), new PAN_CtlPoint()};

            //hold one point
            private PAN_CtlPoint prevPoint = null;

            @Override
            public boolean hasMoreElements() {
                //check if there is at least one point left
                if((prevPoint == null) && (polylineEnum.hasMoreElements() == true)) {
                    //save a point
                    prevPoint = new PAN_CtlPoint((PAN_CtlPoint)polylineEnum.nextElement());
                }

                //elelemnets are left
                return (polylineEnum.hasMoreElements() == true);
            }

            @Override
            public Object nextElement() throws NoSuchElementException {
                if(hasMoreElements() == false) {
                    //not point left
                    throw new NoSuchElementException("Out of enumeration");
                }

                //form a pair of points
                pair[0].setPoint(prevPoint);
                // The new point becomes the held point for the next pair, so consecutive pairs
                // share an endpoint.
                prevPoint.setPoint((PAN_CtlPoint)polylineEnum.nextElement());
                pair[1].setPoint(prevPoint);

                //elelemnets are left
                return pair;
            }
        };
    }
}
