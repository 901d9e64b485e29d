/*
 * Provides exactly one point, three rectangles, a polygon, a general path and a transform, each
 * created with the RecordState2 instance and returned by reference on every call. Records that
 * take these in their constructors, such as EllipseRecord, StrokeAndFillPathRecord and the bitmap
 * records' xForm, share that storage. Reading one record therefore overwrites what an earlier
 * record from the same state still points to, so each record's values must be used or copied
 * before the next record is read. The class and its getters are package-private.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;

/**
 * Holds shared objects that records reuse instead of allocating their own.
 */
final class RecordState2 {

    private PAN_CtlPoint point = new PAN_CtlPoint();
    private PAN_Rectangle bounds = new PAN_Rectangle();
    private PAN_Rectangle frame = new PAN_Rectangle();
    private PAN_Rectangle clipRect = new PAN_Rectangle();
    private PAN_CtlPolygon polygon = new PAN_CtlPolygon();
    /**
     * Built with the non-zero winding rule, which decides which regions count as inside when the
     * path is filled.
     */
    private CGeneralPath path = Graphics2DFactory.createGeneralPath(java.awt.geom.Path2D.WIND_NON_ZERO);
    /**
     * Shared by BitBltRecord, StretchBltRecord, StretchDIBitsRecord and TransparentBltRecord, each
     * of which fills or resets it during read().
     */
    private Transform2D xForm = new Transform2D();

    PAN_CtlPoint getPoint() {
        return point;
    }

    PAN_Rectangle getBounds() {
        return bounds;
    }

    PAN_Rectangle getFrame() {
        return frame;
    }

    PAN_Rectangle getClipRect() {
        return clipRect;
    }

    PAN_CtlPolygon getPolygon() {
        return polygon;
    }

    CGeneralPath getPath() {
        return path;
    }

    Transform2D getXForm() {
        return xForm;
    }
}
