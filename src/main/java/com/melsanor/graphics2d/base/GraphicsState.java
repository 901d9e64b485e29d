package com.melsanor.graphics2d.base;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;

/**
 * The drawing attributes that the shape and text renderers read while they draw: the user to
 * device transform, the stroke and the font.
 */
public class GraphicsState
{
    //------------------------------------------------------------
    // DATA - State Data
    //------------------------------------------------------------
    private final Transform2D transform = new Transform2D();
    /**
     * Stroke and font stay null until they are set.
     */
    private CStroke stroke = null;
    private CFont font = null;

    //------------------------------------------------------------
    // ACC - Accessors
    //------------------------------------------------------------

    /**
     * Returns the current transform itself, not a copy; it maps user space to the device.
     */
    public Transform2D getTransform()
    {
        // Changes made through the returned object change this state directly.
        return this.transform;
    }

    /**
     * Copies the given transform into the current one.
     */
    public void setTransform(Transform2D transform)
    {
        // Copied into the final field, so later changes to the argument do not reach this state.
        this.transform.setTransform(transform);
    }

    public CStroke getStroke()
    {
        return this.stroke;
    }

    public void setStroke(CStroke stroke)
    {
        this.stroke = stroke;
    }

    public CFont getFont()
    {
        return this.font;
    }

    public void setFont(CFont font)
    {
        this.font = font;
    }
}
