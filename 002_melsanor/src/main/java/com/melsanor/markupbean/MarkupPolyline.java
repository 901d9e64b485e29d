package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

/**
 * Open multi-point line built one click at a time through PointListener. The last point is a
 * rubber-band point that follows the pointer.
 */
class MarkupPolyline extends MarkupShape
  implements PointListener
{
    protected PAN_CtlPolygon polygon = null;
    /**
     * When set, the next add or end-move with more than one point finishes creation instead of
     * adding a point.
     */
    protected boolean autoFinish = false;

    /**
     * True for an entity made as a plain line: a line, or a leader made from a line spec.
     */
    protected boolean isLine = false;

    public MarkupPolyline()
    {
        this.polygon = new PAN_CtlPolygon();
    }

    public MarkupPolyline(MarkupPolyline paramMarkupPolyline)
    {
        super(paramMarkupPolyline);
        this.polygon = new PAN_CtlPolygon(paramMarkupPolyline.polygon);
    }

    public MarkupPolyline(MarkupEntitySpec paramMarkupEntitySpec)
    {
        this();
        setEntitySpec(paramMarkupEntitySpec);
    }

    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupPolyline(this);
    }

    @Override
    public void setEntitySpec(MarkupEntitySpec paramMarkupEntitySpec)
    {
        super.setEntitySpec(paramMarkupEntitySpec);

        // Points are taken from the spec only when it is a PolyLineSpec; other specs keep the
        // existing points.
        if ((paramMarkupEntitySpec instanceof PolyLineSpec)) {
            PolyLineSpec localPolyLineSpec = (PolyLineSpec)paramMarkupEntitySpec;
            this.polygon.setPolygon(localPolyLineSpec.polygon);
        }
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec()
    {
        PAN_CtlPolygon localPAN_CtlPolygon = null;

        if (this.polygon != null) {
            localPAN_CtlPolygon = new PAN_CtlPolygon(this.polygon);
        }

        return new PolyLineSpec(getEntitySpec(), localPAN_CtlPolygon);
    }

    @Override
    public PAN_CtlPolygon getEntityControlPoints()
    {
        return new PAN_CtlPolygon(this.polygon);
    }

    @Override
    public void setEntityControlPoints(PAN_CtlPolygon paramPAN_CtlPolygon)
    {
        this.polygon.setPolygon(paramPAN_CtlPolygon);
    }

    @Override
    public PAN_CtlRange getEntityBoundingRect()
    {
        return new PAN_CtlRange(this.polygon.getBounds(null));
    }

    @Override
    public void setEntityBoundingRect(PAN_CtlRange paramPAN_CtlRange)
    {
        Messages.debugMsg(100, "MarkupPolyline: setBoundingRect");

        // Does nothing for a null target range or an empty current bounding box, because scaling
        // from a zero-size box is undefined.
        if (paramPAN_CtlRange == null) {
            return;
        }
        PAN_CtlRange localPAN_CtlRange = getEntityBoundingRect();

        if ((localPAN_CtlRange == null) || (localPAN_CtlRange.isEmpty()))
        {
            return;
        }

        if (this.polygon == null)
        {
            return;
        }
        scalePoints(paramPAN_CtlRange, localPAN_CtlRange);
    }

    /**
     * Maps each point from range 2 (current bounds) to range 1 (target). For example, width 10 to
     * 20 gives factor 2, and x = min + 3 becomes newMin + 6.
     */
    protected void scalePoints(PAN_CtlRange paramPAN_CtlRange1, PAN_CtlRange paramPAN_CtlRange2)
    {
        if ((!paramPAN_CtlRange1.isValidRange()) || (!paramPAN_CtlRange2.isValidRange()))
        {
            return;
        }

        PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint();
        localPAN_CtlPoint.x = (paramPAN_CtlRange1.getWidth() / paramPAN_CtlRange2.getWidth());
        localPAN_CtlPoint.y = (paramPAN_CtlRange1.getHeight() / paramPAN_CtlRange2.getHeight());

        // A zero current width or height gives NaN or Infinity; that axis is left unscaled.
        if (Double.isNaN(localPAN_CtlPoint.x) || Double.isInfinite(localPAN_CtlPoint.x)) {
            localPAN_CtlPoint.x = 1.0D;
        }
        if (Double.isNaN(localPAN_CtlPoint.y) || Double.isInfinite(localPAN_CtlPoint.y)) {
            localPAN_CtlPoint.y = 1.0D;
        }

        Messages.debugMsg(100, "fact = " + localPAN_CtlPoint);

        // A factor below 1e-12 in magnitude is raised to 1e-12, so points never collapse onto one
        // coordinate; the sign of a tiny negative factor is lost.
        if (Math.abs(localPAN_CtlPoint.x) < 1.E-012D)
            localPAN_CtlPoint.x = 1.E-012D;
        if (Math.abs(localPAN_CtlPoint.y) < 1.E-012D)
            localPAN_CtlPoint.y = 1.E-012D;
        Messages.debugMsg(100, "fact = " + localPAN_CtlPoint);

        for (int i = 0; i < this.polygon.npoints; i++)
        {
            double d1 = this.polygon.points[i].x - paramPAN_CtlRange2.getMinX();
            double d2 = this.polygon.points[i].y - paramPAN_CtlRange2.getMinY();

            this.polygon.points[i].x = (d1 * localPAN_CtlPoint.x + paramPAN_CtlRange1.getMinX());
            this.polygon.points[i].y = (d2 * localPAN_CtlPoint.y + paramPAN_CtlRange1.getMinY());

            // Clears the cached bounds so getBounds recomputes them after the points have moved.
            this.polygon.bounds = null;
        }
    }

    @Override
    public void drawShape(CGraphics2D paramCGraphics2D)
    {
        drawPath(paramCGraphics2D, this.polygon);
    }

    protected void drawPath(CGraphics2D paramCGraphics2D, PAN_CtlPolygon paramPAN_CtlPolygon)
    {
        // Arrowheads are drawn only when the arrow setting equals 1.
        paramCGraphics2D.drawPolyline(paramPAN_CtlPolygon, null, 
          spec.getArrowStart() == 1, 
          spec.getArrowEnd() == 1);
    }

    protected void drawFilledShape(CGraphics2D paramCGraphics2D, PAN_Rectangle paramPAN_Rectangle)
    {
        if (spec.isFilled()) {
            Color localColor1 = paramCGraphics2D.getColor();
            Color localColor2 = getFillColor();
            boolean bool = paramCGraphics2D.isXORMode();

            if (localColor2 == null){
                localColor2 = localColor1;
            }
            else {
            	// For the listed 3D markup types, a fill colour equal to the pen colour is
            	// replaced with black so the outline stays visible.
            	if ((((this instanceof Markup3DAngle)) || ((this instanceof Markup3DArc)) || (
            			((this instanceof Markup3DDistance)) || ((this instanceof Markup3DVertex))
            			|| ((this instanceof Markup3DText))))
            			&& (localColor1.equals(localColor2))){
            		localColor2 = new Color(0, 0, 0);
            	}
            	
            }
            if ((getFillType() == 2) && (!paramCGraphics2D.isXORMode()))
                paramCGraphics2D.setXORMode();

            paramCGraphics2D.setColor(localColor2);
            paramCGraphics2D.fill(paramPAN_Rectangle);

            paramCGraphics2D.setColor(localColor1);
            paramCGraphics2D.setMode(bool);
        }

        paramCGraphics2D.draw(paramPAN_Rectangle);
    }

    @Override
    public boolean isEntityHit(PAN_CtlPoint paramPAN_CtlPoint)
    {
        return intersects(getHandleRect(paramPAN_CtlPoint));
    }

    @Override
    public boolean isEntityReached(PAN_CtlRange paramPAN_CtlRange)
    {
        return intersects(getRangeHandleRect(paramPAN_CtlRange));
    }

    protected boolean intersects(PAN_Rectangle paramPAN_Rectangle)
    {
        return this.polygon.intersectsBorder(paramPAN_Rectangle, false);
    }

    @Override
    public void initEntity()
    {
        if (hasSpecialLine()) {
            this.spec.setLineType(0);
        }
        this.polygon.npoints = 0;
    }

    @Override
    public void addPoint(PAN_CtlPoint paramPAN_CtlPoint, int paramInt1, int paramInt2)
    {
        if ((this.autoFinish) && (this.polygon.npoints > 1)) {
            completeCreation();
            return;
        }

        // Rubber-band drawing: the first draw erases the previous preview, which relies on the
        // creation graphics drawing in XOR-style mode, and the second draws the new shape.
        CGraphics2D localCGraphics2D = getCreationGraphics();
        try
        {
            drawShape(localCGraphics2D);
            this.polygon.addPoint(paramPAN_CtlPoint);
            drawShape(localCGraphics2D);
        }
        finally {
            localCGraphics2D.dispose();
        }
    }

    @Override
    public boolean endMovePoint(PAN_CtlPoint paramPAN_CtlPoint, int paramInt)
    {
        if ((this.autoFinish) && (this.polygon.npoints > 1)) {
            completeCreation();
            return true;
        }

        if (paramPAN_CtlPoint != null) {
            addPoint(paramPAN_CtlPoint, 0, 0);
            return true;
        }

        return false;
    }

    @Override
    public void startMovePoint(PAN_CtlPoint paramPAN_CtlPoint, int paramInt)
    {
        // The first click adds two points, an anchor and a moving end. After that, the last point
        // is moved.
        if (this.polygon.npoints < 2)
            addPoint(paramPAN_CtlPoint, 0, 0);
        else
            movePoint(paramPAN_CtlPoint, paramInt);
    }

    @Override
    public void endPoint(PAN_CtlPoint paramPAN_CtlPoint)
    {
        // Drops the trailing rubber-band point before finishing. With one point or none, creation
        // is cancelled.
        if (this.polygon.npoints > 1) {
            this.polygon.npoints--;
            completeCreation();
        } else {
            cancelPoint(paramPAN_CtlPoint, 0);
        }
    }

    @Override
    public boolean cancelPoint(PAN_CtlPoint paramPAN_CtlPoint, int paramInt)
    {
        // Only a cancel with flag 0 and at least two points keeps the shape. It erases the preview
        // and completes; every other case aborts.
        if ((this.polygon.npoints > 1) && (paramInt == 0)) {
            CGraphics2D localCGraphics2D = getCreationGraphics();
            try {
                drawShape(localCGraphics2D);
            }
            finally
            {
                localCGraphics2D.dispose();
            }
            completeCreation();

            return true;
        }

        abortCreation();

        return false;
    }

    @Override
    public boolean movePoint(PAN_CtlPoint paramPAN_CtlPoint, int paramInt)
    {
        // Needs the anchor and the moving point, so at least 2 points.
        if ((this.polygon == null) || (this.polygon.npoints <= 1)) {
            return false;
        }
        CGraphics2D localCGraphics2D = getCreationGraphics();
        try
        {
            drawShape(localCGraphics2D);

            // Constrain to a horizontal or vertical segment from the previous point
            if ((paramInt & 0x1) != 0)
            {
                PAN_CtlPoint localPAN_CtlPoint = this.polygon.points[(this.polygon.npoints - 2)];
                double d1 = paramPAN_CtlPoint.x - localPAN_CtlPoint.x;
                double d2 = paramPAN_CtlPoint.y - localPAN_CtlPoint.y;

                if (Math.abs(d1) > Math.abs(d2))
                  paramPAN_CtlPoint.y = localPAN_CtlPoint.y;
                else {
                    paramPAN_CtlPoint.x = localPAN_CtlPoint.x;
                }
            }
            // Only the last point follows the pointer; earlier points stay fixed.
            this.polygon.points[(this.polygon.npoints - 1)].setPoint(paramPAN_CtlPoint);
            drawShape(localCGraphics2D);
        }
        finally
        {
            localCGraphics2D.dispose();
        }
        return true;
    }

    @Override
    public void setDisplayType(int paramInt)
    {
    }

    @Override
    public int getEntityType()
    {
        return 11;
    }

    @Override
    public void read(ConvertedInputStream paramConvertedInputStream)
      throws IOException
    {
        // The point count is a signed short, so a negative count reads no points, and write
        // truncates counts above 32767.
        short s = paramConvertedInputStream.readShort();
        this.polygon.npoints = 0;

        int i = 0;
        for (int j = 0; j < s; j++) {
            PAN_CtlPoint localPAN_CtlPoint = paramConvertedInputStream.readPoint();
            this.polygon.addPoint(localPAN_CtlPoint);
        }
    }

    @Override
    public void write(ConvertedOutputStream paramConvertedOutputStream)
      throws IOException
    {
        paramConvertedOutputStream.writeShort(this.polygon.npoints);
        for (int i = 0; i < this.polygon.npoints; i++)
            paramConvertedOutputStream.writePoint(this.polygon.points[i]);
    }

    @Override
    public boolean isValid()
    {
        return (this.polygon != null) && (this.polygon.isValid());
    }
}
