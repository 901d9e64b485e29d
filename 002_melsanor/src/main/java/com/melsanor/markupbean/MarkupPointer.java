package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Color;

/**
 * Crosshair-in-circle marker drawn at a single insertion point; its size is fixed in device
 * pixels, so it keeps the same screen size at any zoom.
 */
class MarkupPointer extends MarkupPointObject
{


    /**
     * Shape sizes in device pixels: arms reach armLength from the centre, the circle has this
     * radius, and the halo stroke is haloWidth wide, with a thin lineWidth outline on both sides.
     */
    private int armLength = 24;
    double haloWidth = 2.0D;
    private int radius = 12;
    double lineWidth = 0.8D;

    public MarkupPointer() {
    }

    public MarkupPointer(MarkupEntitySpec paramMarkupEntitySpec) {
        super.setEntitySpec(paramMarkupEntitySpec);
    }

    public MarkupPointer(MarkupPointer paramMarkupPointer) {
        super(paramMarkupPointer);
    }

    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupPointer(this);
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec()
    {
      // The spec carries only the insertion point, because the marker's size comes from the fixed
      // pixel constants.
      return new PointerSpec(getEntitySpec(),getInsertionPoint2());
    }

    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect()
    {
        return getEntityDeviceBoundingRect();
    }

    /**
     * Returns a 40 by 40 pixel box centred on the insertion point. That covers the circle's hit
     * radius of 12 + 1 + 0.8 = 13.8 but not the arm tips at 24.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect()
    {
      PAN_Rectangle localPAN_Rectangle = getDeviceRectangleFromInsertionPoint();
      // Resets the rectangle to its own values, so nothing about it changes. It also throws
      // NullPointerException when there is no insertion point or spec.
      localPAN_Rectangle.setRectangle(localPAN_Rectangle.getX(), localPAN_Rectangle.getY(), localPAN_Rectangle.getWidth(),localPAN_Rectangle.getHeight());

      return new PAN_CtlRange(localPAN_Rectangle);
    }

    /**
     * Returns null when there is no insertion point or no spec; callers that dereference the
     * result will fail in that case.
     */
    public PAN_Rectangle getDeviceRectangleFromInsertionPoint()
    {
        PAN_CtlPoint localPAN_CtlPoint = getInsertionPoint2();

        if ((localPAN_CtlPoint == null) || (getEntitySpec() == null)) {
            return null;
        }

        // Converts the point in place, which is only harmless if getInsertionPoint2 returns a
        // point the entity does not keep.
        getEntitySpec().getMarkupBean().worldToDevice(localPAN_CtlPoint);

        return new PAN_Rectangle(localPAN_CtlPoint.x - 20.0D, 
          localPAN_CtlPoint.y - 20.0D, 
          40.0D, 
          40.0D);
    }

    /**
     * World-space bounds, taken from the fixed device box. The world size of the marker therefore
     * shrinks as the view zooms in.
     */
    public PAN_Rectangle getBounds()
    {
      PAN_Rectangle localPAN_Rectangle = getDeviceRectangleFromInsertionPoint();
      if (localPAN_Rectangle == null) {
          return null;
      }
      localPAN_Rectangle.setRectangle(localPAN_Rectangle.getX(), localPAN_Rectangle.getY(), localPAN_Rectangle.getWidth(),localPAN_Rectangle.getHeight());

      return convertToWorldRect(localPAN_Rectangle);
    }

    @Override
    public PAN_CtlRange getEntityBoundingRect()
    {
        return new PAN_CtlRange(getBounds());
    }

    @Override
    public PAN_CtlPolygon getEntityControlPoints()
    {
        // The marker has a single control point, the insertion point, given in page coordinates.
        PAN_CtlPolygon localPAN_CtlPolygon = new PAN_CtlPolygon(1);

        PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint(getInsertionPoint2());
        getMarkupBean3().worldToDevice(localPAN_CtlPoint);

        localPAN_CtlPolygon.addPoint(getMarkupBean3().getPageTransform()
          .transformForward(localPAN_CtlPoint, localPAN_CtlPoint));

        return localPAN_CtlPolygon;
    }

    @Override
    public void setEntityControlPoints(PAN_CtlPolygon paramPAN_CtlPolygon, int paramInt)
    {
        // Only points[0] is read, so the polygon must hold at least one point. The int argument is
        // ignored.
        PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint(
            paramPAN_CtlPolygon.points[0]);

        // Reverses getEntityControlPoints: page to device, then device to world, then into local
        // coordinates.
        PAN_CtlPoint localPAN_CtlPoint2 = getMarkupBean3().getPageTransform().
          transformInverse(localPAN_CtlPoint1, localPAN_CtlPoint1);

        getMarkupBean3().deviceToWorld(localPAN_CtlPoint2);

        toLocal(localPAN_CtlPoint2);
    }

    /**
     * Only the centre of the given range is kept. The marker moves there and keeps its fixed pixel
     * size.
     */
    @Override
    public void setEntityBoundingRect(PAN_CtlRange paramPAN_CtlRange)
    {
        PAN_Rectangle localPAN_Rectangle = convertToDeviceRect(new PAN_Rectangle(paramPAN_CtlRange));

        localPAN_Rectangle.setRectangle(localPAN_Rectangle.getX(), localPAN_Rectangle.getY(), localPAN_Rectangle.getWidth(),localPAN_Rectangle.getHeight());
        localPAN_Rectangle = convertToWorldRect(localPAN_Rectangle);
        setInsertionPoint(localPAN_Rectangle.getCenterX(), localPAN_Rectangle.getCenterY());
    }

    @Override
    public boolean isEntityHit(PAN_CtlPoint paramPAN_CtlPoint)
    {
        PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint(paramPAN_CtlPoint);

        // The conversion back to world coordinates happens only when the page transform is on.
        // Otherwise the point is taken to be in world coordinates already.
        if (getMarkupBean3().getPageTransform().isIdentity()) {
            localPAN_CtlPoint = getMarkupBean3().getPageTransform().transformInverse(localPAN_CtlPoint, localPAN_CtlPoint);

            getMarkupBean3().deviceToWorld(localPAN_CtlPoint);
        }

        PAN_Rectangle localPAN_Rectangle = getHandleRect(localPAN_CtlPoint);

        return intersectsShape(localPAN_Rectangle);
    }

    @Override
    public boolean isEntityReached(PAN_CtlRange paramPAN_CtlRange)
    {
      return intersectsShape(getRangeHandleRect(paramPAN_CtlRange));
    }

    /**
     * Cannot be edited, and showDialog2 below always returns false, so there is no property
     * dialog.
     */
    @Override
    public boolean isEntityEditable()
    {
        return false;
    }

    @Override
    protected final boolean showDialog2(int paramInt1, int paramInt2, int paramInt3)
    {
        return false;
    }

    /**
     * Hit test against three device-space shapes: the circle grown by half the halo and one line
     * width, then the horizontal arm bar, then the vertical arm bar.
     */
    protected boolean intersectsShape(PAN_Rectangle paramPAN_Rectangle)
    {
        PAN_CtlPoint localPAN_CtlPoint1 = getInsertionPoint2();

        getMarkupBean3().worldToDevice(localPAN_CtlPoint1);

        // Worked diameter: (12 + 2/2 + 0.8) * 2 = 27.6 pixels.
        PAN_Arc localPAN_Arc = new PAN_Arc(localPAN_CtlPoint1.x, localPAN_CtlPoint1.y, 
          (this.radius + this.haloWidth / 2.0D + 
          this.lineWidth) * 2.0D, ((this.radius + 
          this.haloWidth / 2.0D + 
          this.lineWidth) * 2.0D), 0.0D, 360.0D, 2);

        // Works on a copy, so the caller's rectangle stays in world coordinates for the two bar
        // tests below.
        PAN_Rectangle localPAN_Rectangle = new PAN_Rectangle(paramPAN_Rectangle);

        getMarkupBean3().worldToDevice(localPAN_Rectangle);

        if (localPAN_Arc.intersects(localPAN_Rectangle)) {
            return true;
        }
        // Horizontal bar from x - 24.8, 49.6 wide and 3.6 tall. The centre is truncated to int to
        // match the integer centre used in drawShape.
        localPAN_Rectangle = new PAN_Rectangle((int)localPAN_CtlPoint1.x - 
          this.armLength - this.lineWidth, 
          (int)localPAN_CtlPoint1.y - 
          this.haloWidth / 2.0D - this.lineWidth, 
          2.0D * (this.armLength + this.lineWidth / 2.0D), 
          this.haloWidth + 2.0D * 
          this.lineWidth);

        // The bar is taken back to world coordinates and compared with the caller's world
        // rectangle, unlike the circle test, which is done in device space.
        getMarkupBean3().deviceToWorld(localPAN_Rectangle);

        if (localPAN_Rectangle.intersects(paramPAN_Rectangle)) {
            return true;
        }
        // Vertical bar: the same dimensions as the horizontal bar with x and y swapped, except the
        // x offset uses half a line width.
        localPAN_Rectangle = new PAN_Rectangle((int)localPAN_CtlPoint1.x - 
          this.haloWidth - this.lineWidth / 2.0D, 
          (int)localPAN_CtlPoint1.y - 
          this.armLength - this.lineWidth, 
          this.haloWidth + 2.0D * 
          this.lineWidth, 
          2.0D * (this.armLength + this.lineWidth / 2.0D));

        getMarkupBean3().deviceToWorld(localPAN_Rectangle);

        if (localPAN_Rectangle.intersects(paramPAN_Rectangle)) {
            return true;
        }
        return false;
    }

    @Override
    public void drawShape(CGraphics2D paramCGraphics2D)
    {
        // The transform is saved so it can be restored at the end; drawing below uses identity
        // device coordinates.
        Transform2D localTransform2D1 = paramCGraphics2D.getTransform();

        PAN_CtlPoint localPAN_CtlPoint1 = getInsertionPoint2();

        if (localPAN_CtlPoint1 == null) {
            return;
        }
        // With the page transform on, the view transform positions the point instead of the
        // graphics' current transform.
        if (getMarkupBean3().getPageTransform().isIdentity())
          localPAN_CtlPoint1 = getMarkupBean3().getViewTransform().
            transform(localPAN_CtlPoint1, localPAN_CtlPoint1);
        else {
            localPAN_CtlPoint1 = localTransform2D1.transform(localPAN_CtlPoint1, localPAN_CtlPoint1);
        }
        // Identity transform, so the sizes in pixels stay fixed regardless of zoom.
        paramCGraphics2D.setTransform(new Transform2D());

        int i = (int)localPAN_CtlPoint1.x;
        int j = (int)localPAN_CtlPoint1.y;

        // The outline uses the inverse of the current colour so it shows against the halo. For
        // example, black (0,0,0) gives white (255,255,255).
        Color localColor1 = paramCGraphics2D.getColor();
        Color localColor2 = new Color(255 - localColor1.getRed(), 
          255 - localColor1.getGreen(), 
          255 - localColor1.getBlue());

        // First pass: the thick halo in the current colour, made of the circle, the crosshair
        // through it and the arms outside it.
        paramCGraphics2D.setStroke(LineType.createStroke(this.haloWidth));
        paramCGraphics2D.draw(new PAN_Arc(i, j, this.radius * 2, this.radius * 2, 
          0.0D, 
          360.0D, 
          0));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i, j - this.radius), new PAN_CtlPoint(i, j + this.radius));
        // The horizontal centre line skips the centre pixel and stops at i - 1 and i + 1.
        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.radius, j), new PAN_CtlPoint(i - 1, j));
        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + 1, j), new PAN_CtlPoint(i + this.radius, j));
        paramCGraphics2D.drawLine(new PAN_CtlPoint(i, j - this.radius - this.haloWidth), new PAN_CtlPoint(i, j - this.armLength  ));
        paramCGraphics2D.drawLine(new PAN_CtlPoint(i, j + this.radius + this.haloWidth), new PAN_CtlPoint(i, j + this.armLength  ));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.armLength, j), new PAN_CtlPoint(i - this.radius - this.haloWidth, j));
        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.armLength, j), new PAN_CtlPoint(i + this.radius + this.haloWidth, j));

        // Second pass: thin outlines in the inverted colour around the halo strokes. Each quadrant
        // arc is 70 degrees starting 10 degrees past the axis, leaving gaps where the arms cross.
        paramCGraphics2D.setColor(localColor2);
        paramCGraphics2D.setStroke(LineType.createStroke(this.lineWidth));
        paramCGraphics2D.draw(new PAN_Arc(i, j, (this.radius + this.haloWidth) * 2.0D, ((this.radius + this.haloWidth) * 2.0D), 10.0D, 70.0D, 0));

        paramCGraphics2D.draw(new PAN_Arc(i, j, (this.radius + this.haloWidth) * 2.0D, ((this.radius + this.haloWidth) * 2.0D), 100.0D, 70.0D, 0));

        paramCGraphics2D.draw(new PAN_Arc(i, j, (this.radius + this.haloWidth) * 2.0D, ((this.radius + this.haloWidth) * 2.0D), 190.0D, 70.0D, 0));

        paramCGraphics2D.draw(new PAN_Arc(i, j, (this.radius + this.haloWidth) * 2.0D, ((this.radius + this.haloWidth) * 2.0D), 280.0D, 70.0D, 0));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j - this.radius - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j - this.armLength));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j + this.radius + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j + this.armLength));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j + this.radius + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j + this.armLength));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j - this.radius - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j - this.armLength));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.radius - this.haloWidth - this.lineWidth / 2.0D, j - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.armLength, j - this.haloWidth - this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.radius - this.haloWidth - this.lineWidth / 2.0D, j + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.armLength, j + this.haloWidth + this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.radius + this.haloWidth + this.lineWidth / 2.0D, j + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.armLength, j + this.haloWidth + this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.radius + this.haloWidth + this.lineWidth / 2.0D, j - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.armLength, j - this.haloWidth - this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j - this.armLength), new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j - this.armLength));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.armLength, j - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.armLength, j + this.haloWidth + this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j + this.armLength), new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j + this.armLength));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.armLength, j + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.armLength, j - this.haloWidth - this.lineWidth / 2.0D));

        // Inner ring radius: 12 - 1 - 0.4 = 10.6 pixels, which traces the inside edge of the halo
        // circle.
        paramCGraphics2D.draw(new PAN_Arc(i, j, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 10.0D, 70.0D, 
          0));

        paramCGraphics2D.draw(new PAN_Arc(i, j, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 100.0D, 
          70.0D, 0));

        paramCGraphics2D.draw(new PAN_Arc(i, j, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 190.0D, 
          70.0D, 0));

        paramCGraphics2D.draw(new PAN_Arc(i, j, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 280.0D, 
          70.0D, 0));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j - this.radius + this.haloWidth / 2.0D + this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.haloWidth - this.lineWidth / 2.0D, j + this.radius - this.haloWidth / 2.0D - this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j + this.radius - this.haloWidth / 2.0D - this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.haloWidth + this.lineWidth / 2.0D, j - this.radius + this.haloWidth / 2.0D + this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.haloWidth - this.lineWidth, j - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.radius + this.haloWidth / 2.0D + this.lineWidth / 2.0D, j - this.haloWidth - this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i - this.haloWidth - this.lineWidth, j + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i - this.radius + this.haloWidth / 2.0D + this.lineWidth / 2.0D, j + this.haloWidth + this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.haloWidth + this.lineWidth, j + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.radius - this.haloWidth / 2.0D - this.lineWidth / 2.0D, j + this.haloWidth + this.lineWidth / 2.0D));

        paramCGraphics2D.drawLine(new PAN_CtlPoint(i + this.haloWidth + this.lineWidth, j - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(i + this.radius - this.haloWidth / 2.0D - this.lineWidth / 2.0D, j - this.haloWidth - this.lineWidth / 2.0D));

        // Restores the colour and the transform. The stroke set above is not restored.
        paramCGraphics2D.setColor(localColor1);

        if (localTransform2D1 != null)
            paramCGraphics2D.setTransform(localTransform2D1);
    }

    @Override
    public void drawBorder(CGraphics2D paramCGraphics2D)
    {
    }

    @Override
    public int getEntityType() {
        // Entity type code for this class; MarkupPolygon returns 4 and MarkupPolyline 11.
        return 17;
    }
}
