/*
 * Closed, optionally filled form of the polyline. It reuses the point list and creation callbacks,
 * but draws with the first point repeated at the end and counts a filled interior as part of its
 * hit area.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;

import java.awt.Color;

class MarkupPolygon extends MarkupPolyline
{
    public MarkupPolygon()
    {
    }

    public MarkupPolygon(MarkupPolygon source)
    {
        super(source);
    }

    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupPolygon(this);
    }

    @Override
    public void initEntity()
    {
        this.polygon.npoints = 0;
    }

    @Override
    protected void drawPath(CGraphics2D g, PAN_CtlPolygon path)
    {
        // With fewer than three points there is no area, so the path draws as an open polyline.
        if (path.npoints < 3)
        {
            super.drawPath(g, path);
            return;
        }

        // Temporarily close the outline by repeating the first point
        path.addPoint(path.points[0]);

        if (isFilled())
        {
            Color penColor = g.getColor();
            Color fillColor = getFillColor();
            boolean wasXORMode = g.isXORMode();

            // Fill type 2 fills in XOR mode; the pen colour and the previous mode are restored
            // afterwards.
            if ((getFillType() == 2) && (!wasXORMode))
                g.setXORMode();
            if (fillColor != null) {
                g.setColor(fillColor);
            }
            g.fill(path);

            g.setColor(penColor);
            g.setMode(wasXORMode);
        }

        g.draw(path);
        // Dropping the repeated point restores the caller's path, so both fill and outline must be
        // drawn before this line.
        path.npoints--;
    }

    @Override
    public int getEntityType()
    {
        return 4;
    }

    @Override
    public PAN_CtlRange getEntityBoundingRect()
    {
    	return super.getEntityBoundingRect();
    }

    @Override
    public boolean intersects(PAN_Rectangle rect)
    {
        // A border hit counts, and a filled polygon also counts a rect that it contains.
        return (this.polygon.intersectsBorder(rect, true)) || 
          ((isFilled()) && (this.polygon.contains(rect)));
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec()
    {
        return new PolygonSpec(getEntitySpec(), new PAN_CtlPolygon(this.polygon));
    }

    @Override
    public boolean supportsSpecialLineStyle()
    {
        return true;
    }
}
