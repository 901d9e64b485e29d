/*
 * Builds an eight-vertex EditablePolygon for editing an axis-aligned rectangle: four corners with
 * diagonal resize cursors and four edge midpoints. The align flags on each vertex make movePoint
 * keep the edges horizontal and vertical whichever handle is dragged. The MIDPOINT flag keeps the
 * middle handles centred on their edges.
 */
package com.melsanor.mrkaction;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;

public class RectangleEditablePolygon extends EditablePolygon {
    /**
     * Hides Polygon's cached bounds field inside this class; it holds the rectangle given to
     * setRectangle and is not changed by dragging handles.
     */
    Rectangle bounds = null;
    private static final Cursor neCursor =
            new Cursor(Cursor.NE_RESIZE_CURSOR);
    private static final Cursor nwCursor =
            new Cursor(Cursor.NW_RESIZE_CURSOR);
    private static final Cursor swCursor =
            new Cursor(Cursor.SW_RESIZE_CURSOR);
    private static final Cursor seCursor =
            new Cursor(Cursor.SE_RESIZE_CURSOR);

    /**
     * Vertices run clockwise from the top-left. Each corner aligns with the neighbour on each of
     * its two edges, and each midpoint moves only across its edge.
     */
    public void setRectangle(Rectangle rect) {
        this.bounds = rect;
        this.clearPoints();
        final int moveXY = MOVE_X | MOVE_Y;

        // (0,0)--(1,0)--(2,0)
        //   |             |
        // (0,1)         (2,1)
        //   |             |
        // (0,2)--(1,2)--(2,2)
        appendCursorPoint(new Point(rect.x, rect.y), moveXY | ALIGN_NEXT_Y
                | ALIGN_PREV_X, nwCursor);
        appendFlaggedPoint(new Point(rect.x + rect.width / 2, rect.y),
                MOVE_Y | ALIGN_NEXT_Y | ALIGN_PREV_Y | MIDPOINT);
        appendCursorPoint(new Point(rect.x + rect.width, rect.y), moveXY
                | ALIGN_NEXT_X | ALIGN_PREV_Y, neCursor);
        appendFlaggedPoint(new Point(rect.x + rect.width, rect.y
                + rect.height / 2), MOVE_X | ALIGN_NEXT_X | ALIGN_PREV_X
                | MIDPOINT);
        appendCursorPoint(new Point(rect.x + rect.width, rect.y + rect.height),
                moveXY | ALIGN_NEXT_Y | ALIGN_PREV_X, seCursor);
        appendFlaggedPoint(new Point(rect.x + rect.width / 2, rect.y
                + rect.height), MOVE_Y | ALIGN_NEXT_Y | ALIGN_PREV_Y | MIDPOINT);
        appendCursorPoint(new Point(rect.x, rect.y + rect.height), moveXY
                | ALIGN_NEXT_X | ALIGN_PREV_Y, swCursor);
        appendFlaggedPoint(new Point(rect.x, rect.y + rect.height / 2), MOVE_X
                | ALIGN_NEXT_X | ALIGN_PREV_X | MIDPOINT);
    }

    public Rectangle getRectangle() {
        return this.bounds;
    }

}
