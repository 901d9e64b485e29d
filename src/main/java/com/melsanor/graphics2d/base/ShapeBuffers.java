package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Polygon;

/**
 * Collection of reusable geometry objects used as scratch buffers while
 * rendering.
 */
public class ShapeBuffers
{

    //------------------------------------------------------------
    // DATA - Geometry Data
    //------------------------------------------------------------
    private PAN_CtlPoint[] anchors = new PAN_CtlPoint[2]; // 2 handles
    /**
     * Every getter returns the shared instance, never a copy, so two callers that use the same
     * buffer at once overwrite each other's data.
     */
    private PAN_CtlPolygon outlinePolygon = new PAN_CtlPolygon();
    private PAN_CtlPolygon clipPolygon = new PAN_CtlPolygon();
    private PAN_CtlPolygon hitPolygon = new PAN_CtlPolygon();
    private PAN_CtlPolygon fillPolygon = new PAN_CtlPolygon();
    private PAN_CtlPolygon selectionPolygon = new PAN_CtlPolygon();
    private PAN_CtlPoint anchorPoint = new PAN_CtlPoint();
    private PAN_CtlPoint cursorPoint = new PAN_CtlPoint();
    private PAN_CtlPoint offsetPoint = new PAN_CtlPoint();
    private PAN_CtlPoint scalePoint = new PAN_CtlPoint();
    private PAN_Rectangle clipRectangle = new PAN_Rectangle();
    private PAN_Line baseline = new PAN_Line();
    private PAN_Rectangle textBounds = new PAN_Rectangle();
    private Polygon awtPolygon = new Polygon();
    private PAN_CtlDimensions dimensions = new PAN_CtlDimensions();
    private Transform2D transform = new Transform2D();

    //------------------------------------------------------------
    // CON - Constructors
    //------------------------------------------------------------

    /**
     * Creates a new instance.
     */
    public ShapeBuffers()
    {
        // The array is filled here so that getAnchors never hands out null entries.
        this.anchors[0] = new PAN_CtlPoint();
        this.anchors[1] = new PAN_CtlPoint();
    }

    //------------------------------------------------------------
    // ACC - Geometry Accessors
    //------------------------------------------------------------

    /**
     * Returns the array of shape handle objects.
     */
    public PAN_CtlPoint[] getAnchors()
    {
        // Callers get the array itself, so assigning one of its slots replaces the handle for
        // every later caller.
        return this.anchors;
    }

    /**
     * Returns the point used for storing an anchor point position.
     */
    public PAN_CtlPoint getAnchorPoint()
    {
        return this.anchorPoint;
    }

    /**
     * Returns the point used for storing the cursor position.
     */
    public PAN_CtlPoint getCursorPoint()
    {
        return this.cursorPoint;
    }

    /**
     * Returns the point used for storing offset data.
     */
    public PAN_CtlPoint getOffsetPoint()
    {
        return this.offsetPoint;
    }

    /**
     * Returns the point used for storing scale data.
     */
    public PAN_CtlPoint getScalePoint()
    {
        return this.scalePoint;
    }

    /**
     * Returns the text bounds object, which stores the enclosing boundary of
     * text strings.
     */
    public PAN_Rectangle getTextBounds()
    {
        return this.textBounds;
    }

    /**
     * Returns the baseline object, which stores the baseline for text.
     */
    public PAN_Line getBaseline()
    {
        return this.baseline;
    }

    /**
     * Returns the clip rectangle object, which can store a rectangle.
     */
    public PAN_Rectangle getClipRectangle()
    {
        return  this.clipRectangle;
    }

    /**
     * Returns the polygon object used for storing outline geometry.
     */
    public PAN_CtlPolygon getOutlinePolygon()
    {
        return this.outlinePolygon;
    }

    /**
     * Returns the polygon object used for storing clipping geometry.
     */
    public PAN_CtlPolygon getClipPolygon()
    {
        return this.clipPolygon;
    }

    /**
     * Returns the polygon object used for storing hit geometry.
     */
    public PAN_CtlPolygon getHitPolygon()
    {
        return this.hitPolygon;
    }

    /**
     * Returns the polygon object used for storing fill geometry.
     */
    public PAN_CtlPolygon getFillPolygon()
    {
        return this.fillPolygon;
    }

    /**
     * Returns the polygon object used for storing selection geometry.
     */
    public PAN_CtlPolygon getSelectionPolygon()
    {
        return this.selectionPolygon;
    }

    /**
     * Returns the AWT polygon object.
     */
    public Polygon getAwtPolygon()
    {
        // The AWT polygon is shared like the others and is not reset here, so a caller that reuses
        // it should clear any points left by an earlier use.
        return this.awtPolygon;
    }

    /**
     * Returns the internal dimensions object, which is used for storing various
     * dimension data.
     */
    public PAN_CtlDimensions getDimensions()
    {
        return this.dimensions;
    }

    /**
     * Returns the scratch transform object.
     */
    public Transform2D getTransform()
    {
        // TextRenderer.drawString2 overwrites this transform with the current state transform on
        // each call, so it holds nothing between calls.
        return this.transform;
    }
}
