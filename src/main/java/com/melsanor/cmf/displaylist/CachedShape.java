package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_Shape;

/**
 * A shape which has an associated completeness attribute
 * 
 */
class CachedShape
{
    /**
     * The actual shape.
     */
    private PAN_Shape shape = null;


    /**
     * True if the shape is complete.
     * False if the shape has been built from the client-specified clip rectangle.
     */
    private boolean complete = true;

    /**
     * Creates a new cached shape.
     * 
     * @param shape The underlying shape.
     * @param complete True if the shape is complete
     */
    public CachedShape(PAN_Shape shape, boolean complete)
    {
        this.shape = shape;
        this.complete = complete;
    }

    /**
     * @return True if the shape is complete.
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * @return Returns the shape.
     */
    public PAN_Shape getShape()
    {
        return shape;
    }
    //setter for complete
    void setComplete(boolean complete)
    {
        // DisplayCache.buildShape lowers this when the base shape it combined was itself
        // incomplete, so incompleteness carries up through chains of combined shapes.
        this.complete = complete;
    }
}
