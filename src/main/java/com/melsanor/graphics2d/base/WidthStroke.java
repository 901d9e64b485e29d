package com.melsanor.graphics2d.base;

import com.melsanor.graphics2d.CStroke;

import java.awt.BasicStroke;

/**
 * A plain solid stroke of a fixed width, used for text decorations. Its width is not scaled.
 */
public class WidthStroke extends BasicStroke implements CStroke
{
    /**
     * The factor is only stored and returned; nothing in this class applies it to the width.
     */
    private double lineWidthFactor = 1.0;

    public WidthStroke(float width)
    {
        // The other attributes take the BasicStroke defaults: solid, square caps and mitre joins.
        super(width);
    }

    public void setLineWidthFactor(double lwf)
    {
        this.lineWidthFactor = lwf;
    }

    public double getLineWidthFactor()
    {
        return this.lineWidthFactor;
    }

    /**
     * A fixed-width stroke has no line style to scale.
     */
    public void setScaledLineStyle(boolean onOff)
    {
    }

    /**
     * A fixed-width stroke never scales its width.
     */
    public void setScaledLineWidth(boolean onOff)
    {
    }
}
