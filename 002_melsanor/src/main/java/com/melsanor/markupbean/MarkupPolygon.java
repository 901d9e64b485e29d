package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;

import java.awt.Color;

/**
 * Closed polyline; it can be filled, and a fill counts as part of the hit area.
 */
class MarkupPolygon extends MarkupPolyline
{
    public MarkupPolygon()
    {
    }

    public MarkupPolygon(MarkupPolygon paramMarkupPolygon)
    {
        super(paramMarkupPolygon);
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
    protected void drawPath(CGraphics2D paramCGraphics2D, PAN_CtlPolygon paramPAN_CtlPolygon)
    {
        // With fewer than 3 points there is no area, so the path is drawn as an open polyline.
        if (paramPAN_CtlPolygon.npoints < 3)
        {
            super.drawPath(paramCGraphics2D, paramPAN_CtlPolygon);
            return;
        }

        // Temporarily close the outline by repeating the first point
        paramPAN_CtlPolygon.addPoint(paramPAN_CtlPolygon.points[0]);

        // Fill type 2 switches to XOR only when XOR is not already on; the earlier mode and colour
        // are restored afterwards.
        if (isFilled())
        {
            Color localColor1 = paramCGraphics2D.getColor();
            Color localColor2 = getFillColor();
            boolean bool = paramCGraphics2D.isXORMode();

            if ((getFillType() == 2) && (!bool))
                paramCGraphics2D.setXORMode();
            if (localColor2 != null) {
                paramCGraphics2D.setColor(localColor2);
            }
            paramCGraphics2D.fill(paramPAN_CtlPolygon);

            paramCGraphics2D.setColor(localColor1);
            paramCGraphics2D.setMode(bool);
        }

        paramCGraphics2D.draw(paramPAN_CtlPolygon);
        // Removes the temporary closing point so the stored polygon keeps its own point count.
        paramPAN_CtlPolygon.npoints--;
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
    public boolean intersects(PAN_Rectangle paramPAN_Rectangle)
    {
        // The outline is always hit-tested; the inside counts only when filled.
        return (this.polygon.intersectsBorder(paramPAN_Rectangle, true)) || 
          ((isFilled()) && (this.polygon.contains(paramPAN_Rectangle)));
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
