/*
 * A java.awt.Polygon that pairs each vertex with a PointHandle carrying movement and alignment
 * flags, and acts as its own mouse listener so a user can select, drag and reshape it on an AWT
 * component. The append methods add a vertex and its handle together, keeping the handles array
 * parallel to xpoints and ypoints. mousePressed decides whether a press grabs a handle or starts a
 * whole-shape drag. mouseDragged then changes either the offset or one vertex through movePoint,
 * and repaint redraws the selection in XOR mode. The offset is kept apart from the vertex
 * coordinates: painting translates by it, and mouse points are shifted back by it before
 * hit-testing.
 */
package com.melsanor.mrkaction;

import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class EditablePolygon extends Polygon
        implements MouseListener, MouseMotionListener {

    /**
     * Held as Object; repaint and mouseMoved check that it is a java.awt.Component before using it
     * as one.
     */
    private Object component;
    boolean showHandles = true;
    private boolean selected;
    private boolean enabled;
    private Color outlineColor;
    private Color highlightColor;
    private int lineStyle;
    private int mode = 0;
    private boolean locked;
    private Color handleFillColor;

    private static final Cursor defaultCursor =
            new Cursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor moveCursor =
            new Cursor(Cursor.MOVE_CURSOR);
    private static final Cursor eastCursor =
            new Cursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor northCursor =
            new Cursor(Cursor.N_RESIZE_CURSOR);

    /** PointHandle[] handles
        - for testing whether handles have been pressed, and
        - for controlling the on-screen position of the point, and
        - for keeping track of the handle cursor(s)
      */
    private PointHandle[] handles;

    // Flags for indicating the behavior in various modes
    public static final int MOVE_X = 0x01;
    public static final int MOVE_Y = 0x02;
    public static final int ALIGN_NEXT_X = 0x10;
    public static final int ALIGN_NEXT_Y = 0x20;
    public static final int ALIGN_PREV_X = 0x100;
    public static final int ALIGN_PREV_Y = 0x200;
    public static final int MIDPOINT = 0x1000;
    /**
     * Holds STYLE_* bits; paintHandles reads STYLE_SHADOW to decide on a shadow and STYLE_ALT_2 or
     * STYLE_ALT_3 to pick its thickness.
     */
    private int displayFlags;

    // Flags controlling how to display the emphasized polygon
    public static final int STYLE_SINGLE = 0x01;
    public static final int STYLE_SHADOW = 0x02;
    public static final int STYLE_ALT_1 = 0x10;
    public static final int STYLE_ALT_2 = 0x20;
    public static final int STYLE_ALT_3 = 0x40;

    private static final int DEFAULT_MODE = 0x01; // MOVE_X
    private static final int HANDLE_SIZE = 8;
    private static final int HANDLE_WIDTH = 8;
    private static final int HANDLE_WIDTH_HALF = HANDLE_WIDTH / 2;
    private static final int HIT_RADIUS = 4;

    // Flags controlling how to perform hit-testing
    public static final int HIT_OUTLINE = 0x01;
    public static final int HIT_INTERIOR = 0x02;
    /**
     * Bitmask of HIT_OUTLINE and HIT_INTERIOR, read by hitTest and hitOutline.
     */
    private int hitTestMode;

    /**
     * Set only by a press inside an already selected polygon; while true, mouseDragged turns the
     * mouse travel since dragStart into the offset.
     */
    boolean dragging;
    /**
     * Selection state at the last press, so mouseClicked can toggle against it even though
     * mousePressed has already selected the shape.
     */
    boolean selectedBeforePress;
    /**
     * Index of the vertex whose handle was pressed, or -1 when no handle is being dragged.
     */
    int activeIndex = -1;
    Point dragStart = new Point();
    Point dragCurrent = new Point();
    /**
     * Translation applied when painting and removed from mouse positions; a whole-shape drag
     * changes only these, never the stored vertices.
     */
    int offsetX = 0;
    int offsetY = 0;

    /**
     * Starts enabled and unselected, with no points, four handle slots, a one-pixel shadow style
     * and both hit-test modes on.
     */
    public EditablePolygon() {
        super();
        selected = false;
        enabled = true;
        displayFlags = STYLE_SHADOW | STYLE_ALT_1;
        hitTestMode = HIT_OUTLINE | HIT_INTERIOR;
        component = null;
        handles = new PointHandle[4];
        outlineColor = Color.black;
        highlightColor = Color.black;
        lineStyle = 0x1;
        this.locked = false;
        handleFillColor = null;
    }

    // Accessors

    public void setComponent(Object component) {
        this.component = component;
    }

    public Object getComponent() {
        return component;
    }

    public void setShowHandles(boolean showHandles) {
        this.showHandles = showHandles;
    }

    /**
     * Ignored while disabled, so a disabled polygon keeps whatever selection it had.
     */
    public void setSelected(boolean selected) {
        if (getEnabled())
            this.selected = selected;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
    }

    public Color getOutlineColor() {
        return this.outlineColor;
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }

    public Color getHighlightColor() {
        return this.highlightColor;
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    public int getLineStyle() {
        return this.lineStyle;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getLocked() {
        return this.locked;
    }

    public void setHandleFillColor(Color handleFillColor) {
        this.handleFillColor = handleFillColor;
    }

    public Color getHandleFillColor() {
        return handleFillColor;
    }

    /**
     * Must run right after addPoint, because the handle goes into slot npoints - 1. When the array
     * is too short it grows to 2 * npoints; for example, with four slots and a fifth point just
     * added, it grows to ten and the first four handles are copied across.
     */
    private void addHandle(PointHandle handle) {
        if (handles.length < npoints) {
            PointHandle[] newHandles =
                    new PointHandle[2 * npoints];
            System.arraycopy(handles, 0, newHandles, 0, npoints - 1);
            handles = newHandles;
        }
        handles[npoints - 1] = handle;
    }

    private void addFlagHandle(int flags) {
        addHandle(new PointHandle(flags));
    }

    private void addCursorHandle(int flags, Cursor cursor) {
        addHandle(new PointHandle(flags, cursor));
    }

    public void appendFlaggedPoint(Point p, int handleFlags) {
        addPoint(p.x, p.y);
        addFlagHandle(handleFlags);
    }

    public void appendCursorPoint(Point p, int handleFlags, Cursor cursor) {
        addPoint(p.x, p.y);
        addCursorHandle(handleFlags, cursor);
    }

    /**
     * Appends a vertex that moves freely on both axes, gets the move cursor and has no alignment
     * links.
     */
    public void appendPoint(Point p) {
        appendFlaggedPoint(p, MOVE_X | MOVE_Y);
    }

    /**
     * Resets the count and offset but keeps the coordinate and handle arrays, so later appends
     * overwrite them from index 0.
     */
    public void clearPoints() {
        setOffset(0, 0);
        this.npoints = 0;
    }

    /**
     * Applies p only on the axes the vertex's handle allows, then pulls neighbours along. Each
     * neighbour moves through a recursive call, so its own align flags spread the change further.
     * The neighbour values are read before this vertex moves, and a neighbour that already matches
     * is left alone, which ends the recursion. Indices wrap at both ends.
     */
    public void movePoint(int index, Point p) {
        // Handles point arrays with wrap-around
        Point nextPoint =
                (index < npoints - 1) ?
                new Point(xpoints[index + 1], ypoints[index + 1]) :
                new Point(xpoints[0], ypoints[0]);
        Point prevPoint =
                (index > 0) ?
                new Point(xpoints[index - 1], ypoints[index - 1]) :
                new Point(xpoints[npoints - 1], ypoints[npoints - 1]);

        if (handles[index].hasFlag(MOVE_X))
            xpoints[index] = p.x;
        if (handles[index].hasFlag(MOVE_Y))
            ypoints[index] = p.y;
        // Clears Polygon's cached bounds so getBounds and contains work from the changed
        // coordinates.
        this.bounds = null;
        // Example with a RectangleEditablePolygon spanning (0,0) to (100,100): dragging the
        // top-left vertex to (5,5) moves the top midpoint to y 5, which moves the top-right corner
        // to (100,5). The ALIGN_PREV_X branch below then moves the left midpoint and the
        // bottom-left corner to x 5.
        if (handles[index].hasFlag(ALIGN_NEXT_X) && nextPoint.x != p.x) {
            if (index < npoints - 1)
                movePoint(index + 1, new Point(p.x, nextPoint.y));
            else
                movePoint(0, new Point(p.x, nextPoint.y));
        }
        if (handles[index].hasFlag(ALIGN_NEXT_Y) && nextPoint.y != p.y) {
            if (index < npoints - 1)
                movePoint(index + 1, new Point(nextPoint.x, p.y));
            else
                movePoint(0, new Point(nextPoint.x, p.y));
        }
        if (handles[index].hasFlag(ALIGN_PREV_X) && prevPoint.x != p.x) {
            if (index > 0)
                movePoint(index - 1, new Point(p.x, prevPoint.y));
            else
                movePoint(npoints - 1, new Point(p.x, prevPoint.y));
        }
        if (handles[index].hasFlag(ALIGN_PREV_Y) && prevPoint.y != p.y) {
            if (index > 0)
                movePoint(index - 1, new Point(prevPoint.x, p.y));
            else
                movePoint(npoints - 1, new Point(prevPoint.x, p.y));
        }
    }

    /**
     * Snaps each MIDPOINT vertex halfway between its neighbours, in index order, with integer
     * division; neighbours at x 0 and 101 give 0 + 101 / 2 = 50.
     */
    private void applyMidpoints() {
        // Handles point arrays with wrap-around
        for (int i = 0; i < npoints; ++i) {
            Point nextPoint =
                    (i < npoints - 1) ?
                    new Point(xpoints[i + 1], ypoints[i + 1]) :
                    new Point(xpoints[0], ypoints[0]);
            Point prevPoint =
                    (i > 0) ?
                    new Point(xpoints[i - 1], ypoints[i - 1]) :
                    new Point(xpoints[npoints - 1], ypoints[npoints - 1]);

            if (handles[i].hasFlag(MIDPOINT)) {
                xpoints[i] = prevPoint.x + (nextPoint.x - prevPoint.x) / 2;
                ypoints[i] = prevPoint.y + (nextPoint.y - prevPoint.y) / 2;
            }
        }
    }

    /**
     * Rebuilds the coordinate arrays with p at position index, where 0 <= index <= npoints. The
     * handles after index are shifted up by one, and p gets a freely movable handle.
     */
    public void insertPoint(Point p, int index) {
        // Copies the first index vertices, adds p, then appends the rest, so the rebuilt arrays
        // come from this temporary polygon.
        Polygon newPoly = new Polygon(xpoints, ypoints, index);
        newPoly.addPoint(p.x, p.y);

        for (int i = index; i < npoints; ++i)
            newPoly.addPoint(xpoints[i], ypoints[i]);

        xpoints = null;
        ypoints = null;
        xpoints = newPoly.xpoints;
        ypoints = newPoly.ypoints;
        npoints = newPoly.npoints;
        this.bounds = null;
        PointHandle handle = new PointHandle(MOVE_X | MOVE_Y);
        // addHandle puts the handle in slot npoints - 1, growing the array if needed; the
        // arraycopy then shifts the old handles from index onward up by one. Inserting at 1 into
        // four points moves old handles 1 to 3 into slots 2 to 4.
        addHandle(handle);
        System.arraycopy(handles, index, handles, index + 1, npoints - 1 - index);
        handles[index] = handle;
    }

    /**
     * Drops the cached bounds first so the box reflects the current vertices, then shifts it by
     * the drag offset into component coordinates.
     */
    public Rectangle getOffsetBounds() {
        this.bounds = null;
        Rectangle boundsIgnoringOffset = getBounds();
        boundsIgnoringOffset.x += offsetX;
        boundsIgnoringOffset.y += offsetY;
        return boundsIgnoringOffset;
    }

    public void setOffset(Point offset) {
        setOffset(offset.x, offset.y);
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * With a Graphics, paints the selection in XOR mode against the component's background; with
     * null, it falls back to repaint, which gets its own Graphics.
     */
    public void draw(Graphics g) {
        if (g != null) {
            g.setColor(outlineColor);
            g.setXORMode(((Component) component).getBackground());
            paintHandles(g);
        } else
            repaint();
    }

    /**
     * Under XOR drawing each call toggles the picture: the first paint shows the shadow and
     * handles, and a second paint with the same geometry brings the background back. The Graphics
     * is disposed in finally because it was obtained here.
     */
    public void repaint() {
        Graphics g;
        if (component != null && component instanceof Component) {
            g = ((Component) component).getGraphics();
            try {
                g.setColor(outlineColor);
                g.setXORMode(((Component) component).getBackground());
                this.paintHandles(g);
            } finally {
                g.dispose();
            }
        } else
            Messages.error("Don't know how to draw with no graphics");
    }

    /**
     * Draws nothing unless selected. Midpoints are snapped first so the handles sit on the current
     * edges. Drawing happens in a coordinate system translated by the offset, and the translation
     * and color are undone at the end so the caller's Graphics is left as it was.
     */
    public void paintHandles(Graphics g) {
        if (!getSelected())
            return;// if not highlighted, nothing to paint

        applyMidpoints();

        // Save graphics state
        java.awt.Color saveColor = g.getColor();

        // Set color
        g.setColor(getOutlineColor());

        // Offset the entire polygon (= emphasized rectangle)
        g.translate(offsetX, offsetY);

        // Draw a shadow for the polygon
        if ((displayFlags & STYLE_SHADOW) != 0) {
            // Thickness is 1 by default, 2 with STYLE_ALT_2 and 3 with STYLE_ALT_3; STYLE_ALT_3
            // wins when both are set because it is tested last.
            int offset = 1;
            if ((displayFlags & STYLE_ALT_2) != 0)
                offset = 2;
            if ((displayFlags & STYLE_ALT_3) != 0)
                offset = 3;
            drawShadow(g, 1 * offset);
        }

        // Draw grab handles if the option is selected (default)
        if (showHandles) {
            Rectangle handleRect;
            for (int i = 0; i < npoints; ++i) {
                handleRect = getHandleRect(i);

                g.fillRect(handleRect.x, handleRect.y,
                        handleRect.width, handleRect.height);

                // Fill the handle of the last point twice more
                if (i == npoints - 1) {
                    g.fillRect(handleRect.x, handleRect.y,
                            handleRect.width, handleRect.height);
                    g.fillRect(handleRect.x, handleRect.y,
                          handleRect.width, handleRect.height);
                }
            }
        }

        // Reset the offset for other drawing routines to work correctly
        g.translate(-offsetX, -offsetY);

        // Restore saved g state
        g.setColor(saveColor);
    }

    /**
     * An 8-pixel square centred on the vertex, in polygon coordinates without the offset; a vertex
     * at (20,30) gives a square whose top-left corner is (16,26).
     */
    private Rectangle getHandleRect(int index) {
        Rectangle handleRect = new Rectangle();
        handleRect.x = xpoints[index] - HANDLE_WIDTH_HALF;
        handleRect.y = ypoints[index] - HANDLE_WIDTH_HALF;
        handleRect.width = HANDLE_WIDTH;
        handleRect.height = HANDLE_WIDTH;
        return handleRect;
    }

    /**
     * Draws the outline offset times, stepping one pixel down and to the right each time, after
     * first stepping back by half the thickness. For offset 3 it moves by -2, draws at -1, 0 and
     * +1, then moves by -1, so the net translation is zero. Offsets 1 and 2 also end at zero.
     */
    private void drawShadow(Graphics g, int offset) {
        g.translate(-(offset+1) / 2, -(offset + 1) / 2);
        for (int i = 0; i < offset; ++i) {
            g.translate(1, 1);
            g.drawPolygon(this);
        }
        g.translate(-offset / 2, -offset / 2);
    }

    public void setDisplayFlags(int displayFlags) {
        this.displayFlags = displayFlags;
    }

    public int getDisplayFlags() {
        return displayFlags;
    }

    /**
     * Removes the drag offset so mouse positions line up with the stored vertex coordinates.
     */
    private Point toPolygonPoint(MouseEvent ev) {
        return new Point(ev.getX() - offsetX, ev.getY() - offsetY);
    }

    // Hit-testing methods
    public void setHitTestMode(int hitTestMode) {
        this.hitTestMode = hitTestMode;
    }

    public int getHitTestMode() {
        return hitTestMode;
    }

    protected boolean hasActiveHandle() {
        if (activeIndex == -1)
            return false;
        else
            return true;
    }

    /**
     * The interior counts only with HIT_INTERIOR; otherwise the test falls through to hitOutline,
     * which checks HIT_OUTLINE itself.
     */
    public boolean hitTest(Point p) {
        if ((getHitTestMode() & HIT_INTERIOR) != 0)
            if (contains(p.x, p.y))
                return true;
        if (hitOutline(p))
            return true;

        return false;
    }

    /**
     * Reports a hit when any of the four diagonal points two pixels from p lies inside the
     * polygon, so a point just outside an edge still counts. With fewer than two vertices the loop
     * never runs and the result is false.
     */
    public boolean hitOutline(Point p) {
        if ((getHitTestMode() & HIT_OUTLINE) == 0)
            return false;

        Point segmentPoint = new Point();
        for (int i = 0; i < npoints - 1; ++i) {
            segmentPoint.x = p.x - 2;
            segmentPoint.y = p.y - 2;
            if (this.contains(segmentPoint))
                return true;
            segmentPoint.x = p.x + 2;
            segmentPoint.y = p.y - 2;
            if (this.contains(segmentPoint))
                return true;
            segmentPoint.x = p.x + 2;
            segmentPoint.y = p.y + 2;
            if (this.contains(segmentPoint))
                return true;
            segmentPoint.x = p.x - 2;
            segmentPoint.y = p.y + 2;
            if (this.contains(segmentPoint))
                return true;
        }

        return false;
    }

    /**
     * Returns the lowest index whose handle square contains the point, so the earlier vertex wins
     * where handles overlap, or -1 if none does. Expects polygon coordinates, as produced by
     * toPolygonPoint.
     */
    private int findHandle(Point mouseLocation) {
        Rectangle testHandle;
        for (int i = 0; i < npoints; ++i) {
            testHandle = getHandleRect(i);
            if (testHandle.contains(mouseLocation.x, mouseLocation.y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void mousePressed(MouseEvent ev) {
        // Events already consumed by another listener are ignored; every handler here except the
        // two empty ones does the same.
        if (ev.isConsumed())
            return;

        Point mousePt = toPolygonPoint(ev);

        dragging = false;
        activeIndex = -1;
        selectedBeforePress = getSelected();

        int handleIndex = findHandle(mousePt);

        // A handle can be grabbed only once the polygon is selected, which is also the only time
        // paintHandles draws handles.
        if (handleIndex != -1 && getSelected()) {
            activeIndex = handleIndex;
            return;
        }

        // A body hit on an already selected polygon starts a whole-shape drag; on an unselected
        // one it only selects, so the first press never moves the shape.
        if (hitTest(mousePt)) {
            if (getSelected()) {
                dragStart.x = dragCurrent.x = mousePt.x;
                dragStart.y = dragCurrent.y = mousePt.y;
                dragging = true;
            }
            setSelected(true);
            return;
        }
        setSelected(false);
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        if (ev.isConsumed())
            return;

        dragging = false;
        activeIndex = -1;
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
        if (ev.isConsumed())
            return;

        // Toggles against the state before the press: mousePressed has already selected a hit
        // polygon, so a click on an unselected one leaves it selected, and a click on a selected
        // one deselects it.
        if (hitTest(toPolygonPoint(ev))) {
            if (selectedBeforePress)
                setSelected(false);
            else
                setSelected(true);
        }

        dragging = false;
        activeIndex = -1;
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
    }

    @Override
    public void mouseExited(MouseEvent ev) {
    }

    @Override
    public void mouseMoved(MouseEvent ev) {
        if (ev.isConsumed())
            return;

        Point mousePt = toPolygonPoint(ev);
        int handleNumber = findHandle(mousePt);

        // Cursor priority is the handle's own cursor, then the move cursor over the body, else the
        // default cursor.
        if (handleNumber != -1) {
            if (component instanceof Component)
                ((Component) component).setCursor(handles[handleNumber].getCursor());
        } else if (hitTest(mousePt)) {
            if (component instanceof Component)
                ((Component) component).setCursor(moveCursor);
        } else {
            if (component instanceof Component)
                ((Component) component).setCursor(defaultCursor);
        }
    }

    @Override
    public void mouseDragged(MouseEvent ev) {
        if (ev.isConsumed())
            return;

        // The first repaint erases the old XOR picture while the geometry is unchanged; the second
        // repaint draws the new one. Without both, old outlines would remain on screen.
        repaint(); // Erase the current polygon
        dragCurrent.x = ev.getX();
        dragCurrent.y = ev.getY();

        // Drag the polygon only if it was selected by mousePressed
        if (dragging) {
            // The offset is the total travel since the press, so it is recomputed each time rather
            // than added to.
            offsetX = dragCurrent.x - dragStart.x;
            offsetY = dragCurrent.y - dragStart.y;
        }

        // Move the point associated with the handle being dragged
        if (activeIndex != -1) {
            // Vertex dragging uses the polygon-space point; movePoint applies the axis limits and
            // alignment, then the midpoints are snapped again.
            dragCurrent = toPolygonPoint(ev);
            movePoint(activeIndex, dragCurrent);
            applyMidpoints();
        }
        repaint();
    }

    // Inner classes
    private static class PointHandle {
        private int flags;
        private Cursor cursor;

        public PointHandle(int flags, Cursor cursor) {
            this.flags = flags;
            this.cursor = cursor;
        }

        /**
         * Both MOVE_X and MOVE_Y give the move cursor, only MOVE_X gives east-resize, only MOVE_Y
         * gives north-resize, and neither leaves the cursor null.
         */
        public PointHandle(int flags) {
            this.flags = flags;
            if ((this.flags & MOVE_X) != 0 && (this.flags & MOVE_Y) != 0)
                this.cursor = moveCursor;
            else {
                if ((this.flags & MOVE_X) != 0)
                    cursor = eastCursor;
                if ((this.flags & MOVE_Y) != 0)
                    cursor = northCursor;
            }
         }

        /**
         * True when any bit of check is set, so a combined mask asks for either flag, not both.
         */
        public boolean hasFlag(int check) {
            return ((this.flags & check) != 0);
        }

        public Cursor getCursor() {
            return this.cursor;
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }
    }
}
