/*
 * Draws and hit-tests a fixed-size crosshair marker centred on the entity's single insertion
 * point. Bounds and hit tests convert that point from world to device through the markup bean and
 * build their geometry around it there. Drawing places the point through the view or graphics
 * transform. Setting a bounding rectangle only moves the insertion point, because the marker's
 * size never changes. Drawing paints a thick crosshair in the current pen colour, then outlines it
 * with thin strokes in the inverted colour.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Color;

class MarkupPointer extends MarkupPointObject
{


    /**
     * Marker sizes in device units, shared by drawShape and intersectsShape, so changing one
     * changes both the picture and the hit area. With radius 12 the ring is 24 units across, and
     * the arms reach armLength 24 from the centre.
     */
    private int armLength = 24;
    double haloWidth = 2.0D;
    private int radius = 12;
    double lineWidth = 0.8D;

    public MarkupPointer() {
    }

    public MarkupPointer(MarkupEntitySpec entitySpec) {
        super.setEntitySpec(entitySpec);
    }

    public MarkupPointer(MarkupPointer source) {
        super(source);
    }

    @Override
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupPointer(this);
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec()
    {
      return new PointerSpec(getEntitySpec(),getInsertionPoint2());
    }

    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect()
    {
        return getEntityDeviceBoundingRect();
    }

    /**
     * Returns the device square from getDeviceRectangleFromInsertionPoint wrapped as a range, with
     * no conversion back to world.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect()
    {
      PAN_Rectangle deviceRect = getDeviceRectangleFromInsertionPoint();
      deviceRect.setRectangle(deviceRect.getX(), deviceRect.getY(), deviceRect.getWidth(),deviceRect.getHeight());

      return new PAN_CtlRange(deviceRect);
    }

    /**
     * Returns a 40 by 40 device square centred on the insertion point, or null when there is no
     * insertion point or spec. For a device centre (100, 50) it runs from (80, 30) to (120, 70).
     */
    public PAN_Rectangle getDeviceRectangleFromInsertionPoint()
    {
        PAN_CtlPoint point = getInsertionPoint2();

        if ((point == null) || (getEntitySpec() == null)) {
            return null;
        }

        // The conversion is applied to point itself, and the square below reads the converted
        // coordinates.
        getEntitySpec().getMarkupBean().worldToDevice(point);

        return new PAN_Rectangle(point.x - 20.0D, 
          point.y - 20.0D, 
          40.0D, 
          40.0D);
    }

    /**
     * Gives the world-coordinate form of the device square by converting it back with
     * convertToWorldRect. The result is null when there is no insertion point or spec.
     */
    public PAN_Rectangle getBounds()
    {
      PAN_Rectangle deviceRect = getDeviceRectangleFromInsertionPoint();
      if (deviceRect == null) {
          return null;
      }
      deviceRect.setRectangle(deviceRect.getX(), deviceRect.getY(), deviceRect.getWidth(),deviceRect.getHeight());

      return convertToWorldRect(deviceRect);
    }

    @Override
    public PAN_CtlRange getEntityBoundingRect()
    {
        return new PAN_CtlRange(getBounds());
    }

    @Override
    public PAN_CtlPolygon getEntityControlPoints()
    {
        // Reports a single control point, the insertion point, in page coordinates: first world to
        // device, then forward through the page transform.
        PAN_CtlPolygon controlPoints = new PAN_CtlPolygon(1);

        PAN_CtlPoint point = new PAN_CtlPoint(getInsertionPoint2());
        getMarkupBean3().worldToDevice(point);

        controlPoints.addPoint(getMarkupBean3().getPageTransform()
          .transformForward(point, point));

        return controlPoints;
    }

    @Override
    public void setEntityControlPoints(PAN_CtlPolygon controlPoints, int id)
    {
        // Undoes getEntityControlPoints step by step. Only the first point is read; it goes
        // through the inverse page transform, then from device to world, and is then passed to
        // toLocal. The id argument is not used.
        PAN_CtlPoint pagePoint = new PAN_CtlPoint(
            controlPoints.points[0]);

        PAN_CtlPoint point = getMarkupBean3().getPageTransform().
          transformInverse(pagePoint, pagePoint);

        getMarkupBean3().deviceToWorld(point);

        toLocal(point);
    }

    @Override
    public void setEntityBoundingRect(PAN_CtlRange range)
    {
        // Only the range's centre matters, since the marker cannot be resized. The range is taken
        // to device and back to world, and the insertion point moves to its centre: a range from
        // (0, 0) to (10, 4) places the marker at (5, 2).
        PAN_Rectangle rect = convertToDeviceRect(new PAN_Rectangle(range));

        rect.setRectangle(rect.getX(), rect.getY(), rect.getWidth(),rect.getHeight());
        rect = convertToWorldRect(rect);
        setInsertionPoint(rect.getCenterX(), rect.getCenterY());
    }

    @Override
    public boolean isEntityHit(PAN_CtlPoint point)
    {
        PAN_CtlPoint testPoint = new PAN_CtlPoint(point);

        // Only when the page transform is the identity is the copy taken through its inverse and
        // from device to world. Otherwise it is used as given, before the handle rectangle is
        // built around it.
        if (getMarkupBean3().getPageTransform().isIdentity()) {
            testPoint = getMarkupBean3().getPageTransform().transformInverse(testPoint, testPoint);

            getMarkupBean3().deviceToWorld(testPoint);
        }

        PAN_Rectangle handleRect = getHandleRect(testPoint);

        return intersectsShape(handleRect);
    }

    @Override
    public boolean isEntityReached(PAN_CtlRange range)
    {
      return intersectsShape(getRangeHandleRect(range));
    }

    @Override
    public boolean isEntityEditable()
    {
        return false;
    }

    @Override
    protected final boolean showDialog2(int x, int y, int mode)
    {
        // The dialog hook is final here; it opens nothing and reports false.
        return false;
    }

    /**
     * Tests rect, in world coordinates, against three device-space shapes: the ring, a horizontal
     * arm band and a vertical arm band. With the defaults the ring's diameter is (12 + 1 + 0.8) *
     * 2 = 27.6. The ring test converts a copy of rect to device, while each arm band is converted
     * to world and compared with the original rect.
     */
    protected boolean intersectsShape(PAN_Rectangle rect)
    {
        PAN_CtlPoint center = getInsertionPoint2();

        getMarkupBean3().worldToDevice(center);

        PAN_Arc circle = new PAN_Arc(center.x, center.y, 
          (this.radius + this.haloWidth / 2.0D + 
          this.lineWidth) * 2.0D, ((this.radius + 
          this.haloWidth / 2.0D + 
          this.lineWidth) * 2.0D), 0.0D, 360.0D, 2);

        PAN_Rectangle testRect = new PAN_Rectangle(rect);

        getMarkupBean3().worldToDevice(testRect);

        if (circle.intersects(testRect)) {
            return true;
        }
        // Horizontal arm band, built from the centre truncated to whole units. For centre (100,
        // 50) x runs from 100 - 24 - 0.8 = 75.2 over a width of 48.8, and y runs from 48.2 over a
        // height of 3.6.
        testRect = new PAN_Rectangle((int)center.x - 
          this.armLength - this.lineWidth, 
          (int)center.y - 
          this.haloWidth / 2.0D - this.lineWidth, 
          2.0D * (this.armLength + this.lineWidth / 2.0D), 
          this.haloWidth + 2.0D * 
          this.lineWidth);

        getMarkupBean3().deviceToWorld(testRect);

        if (testRect.intersects(rect)) {
            return true;
        }
        // Vertical arm band. For centre (100, 50) x runs from 100 - 2 - 0.4 = 97.6 over a width of
        // 3.6, and y runs from 25.2 over a height of 48.8.
        testRect = new PAN_Rectangle((int)center.x - 
          this.haloWidth - this.lineWidth / 2.0D, 
          (int)center.y - 
          this.armLength - this.lineWidth, 
          this.haloWidth + 2.0D * 
          this.lineWidth, 
          2.0D * (this.armLength + this.lineWidth / 2.0D));

        getMarkupBean3().deviceToWorld(testRect);

        if (testRect.intersects(rect)) {
            return true;
        }
        return false;
    }

    @Override
    public void drawShape(CGraphics2D g)
    {
        Transform2D savedTransform = g.getTransform();

        PAN_CtlPoint center = getInsertionPoint2();

        if (center == null) {
            return;
        }
        // When the page transform is the identity, the view transform places the centre in device
        // space; otherwise the graphics object's own transform does. Drawing then continues under
        // a new Transform2D, so the sizes below are not passed through the saved transform.
        if (getMarkupBean3().getPageTransform().isIdentity())
          center = getMarkupBean3().getViewTransform().
            transform(center, center);
        else {
            center = savedTransform.transform(center, center);
        }
        g.setTransform(new Transform2D());

        int x = (int)center.x;
        int y = (int)center.y;

        Color color = g.getColor();
        // The outline uses the inverted pen colour, so pen (255, 0, 0) gives an outline of (0,
        // 255, 255).
        Color outlineColor = new Color(255 - color.getRed(), 
          255 - color.getGreen(), 
          255 - color.getBlue());

        // First pass, in the pen colour at haloWidth stroke: a ring of radius 12, centre lines
        // across it, and four arms running from radius + haloWidth (14) out to armLength (24).
        g.setStroke(LineType.createStroke(this.haloWidth));
        g.draw(new PAN_Arc(x, y, this.radius * 2, this.radius * 2, 
          0.0D, 
          360.0D, 
          0));

        g.drawLine(new PAN_CtlPoint(x, y - this.radius), new PAN_CtlPoint(x, y + this.radius));
        // The horizontal centre line skips the centre pixel and stops at x - 1 and x + 1.
        g.drawLine(new PAN_CtlPoint(x - this.radius, y), new PAN_CtlPoint(x - 1, y));
        g.drawLine(new PAN_CtlPoint(x + 1, y), new PAN_CtlPoint(x + this.radius, y));
        g.drawLine(new PAN_CtlPoint(x, y - this.radius - this.haloWidth), new PAN_CtlPoint(x, y - this.armLength  ));
        g.drawLine(new PAN_CtlPoint(x, y + this.radius + this.haloWidth), new PAN_CtlPoint(x, y + this.armLength  ));

        g.drawLine(new PAN_CtlPoint(x - this.armLength, y), new PAN_CtlPoint(x - this.radius - this.haloWidth, y));
        g.drawLine(new PAN_CtlPoint(x + this.armLength, y), new PAN_CtlPoint(x + this.radius + this.haloWidth, y));

        // Second pass, in thin inverted-colour strokes that edge the halo. The outer ring is made
        // of four 70-degree arcs of diameter (12 + 2) * 2 = 28, starting at 10, 100, 190 and 280
        // degrees. This leaves 20-degree gaps where the arms cross the ring.
        g.setColor(outlineColor);
        g.setStroke(LineType.createStroke(this.lineWidth));
        g.draw(new PAN_Arc(x, y, (this.radius + this.haloWidth) * 2.0D, ((this.radius + this.haloWidth) * 2.0D), 10.0D, 70.0D, 0));

        g.draw(new PAN_Arc(x, y, (this.radius + this.haloWidth) * 2.0D, ((this.radius + this.haloWidth) * 2.0D), 100.0D, 70.0D, 0));

        g.draw(new PAN_Arc(x, y, (this.radius + this.haloWidth) * 2.0D, ((this.radius + this.haloWidth) * 2.0D), 190.0D, 70.0D, 0));

        g.draw(new PAN_Arc(x, y, (this.radius + this.haloWidth) * 2.0D, ((this.radius + this.haloWidth) * 2.0D), 280.0D, 70.0D, 0));

        // Outer arm edges run 2.4 units (haloWidth + lineWidth / 2) either side of each axis, from
        // 14.4 out to 24 units from the centre. The four lines after them cap each arm at 24.
        g.drawLine(new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y - this.radius - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y - this.armLength));

        g.drawLine(new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y + this.radius + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y + this.armLength));

        g.drawLine(new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y + this.radius + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y + this.armLength));

        g.drawLine(new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y - this.radius - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y - this.armLength));

        g.drawLine(new PAN_CtlPoint(x - this.radius - this.haloWidth - this.lineWidth / 2.0D, y - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.armLength, y - this.haloWidth - this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x - this.radius - this.haloWidth - this.lineWidth / 2.0D, y + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.armLength, y + this.haloWidth + this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x + this.radius + this.haloWidth + this.lineWidth / 2.0D, y + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.armLength, y + this.haloWidth + this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x + this.radius + this.haloWidth + this.lineWidth / 2.0D, y - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.armLength, y - this.haloWidth - this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y - this.armLength), new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y - this.armLength));

        g.drawLine(new PAN_CtlPoint(x - this.armLength, y - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.armLength, y + this.haloWidth + this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y + this.armLength), new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y + this.armLength));

        g.drawLine(new PAN_CtlPoint(x + this.armLength, y + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.armLength, y - this.haloWidth - this.lineWidth / 2.0D));

        // The inner ring uses the same four 70-degree arcs at radius 12 - 1 - 0.4 = 10.6.
        g.draw(new PAN_Arc(x, y, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 10.0D, 70.0D, 
          0));

        g.draw(new PAN_Arc(x, y, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 100.0D, 
          70.0D, 0));

        g.draw(new PAN_Arc(x, y, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 190.0D, 
          70.0D, 0));

        g.draw(new PAN_Arc(x, y, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 
          (this.radius - this.haloWidth / 2.0D - 
          this.lineWidth / 2.0D) * 2.0D, 280.0D, 
          70.0D, 0));

        // Inner edges run 2.4 units off each axis, from near the centre out to 10.6 where they
        // meet the inner ring; the horizontal ones start 2.8 from the centre.
        g.drawLine(new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y - this.radius + this.haloWidth / 2.0D + this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.haloWidth - this.lineWidth / 2.0D, y + this.radius - this.haloWidth / 2.0D - this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y + this.radius - this.haloWidth / 2.0D - this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.haloWidth + this.lineWidth / 2.0D, y - this.radius + this.haloWidth / 2.0D + this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x - this.haloWidth - this.lineWidth, y - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.radius + this.haloWidth / 2.0D + this.lineWidth / 2.0D, y - this.haloWidth - this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x - this.haloWidth - this.lineWidth, y + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x - this.radius + this.haloWidth / 2.0D + this.lineWidth / 2.0D, y + this.haloWidth + this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x + this.haloWidth + this.lineWidth, y + this.haloWidth + this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.radius - this.haloWidth / 2.0D - this.lineWidth / 2.0D, y + this.haloWidth + this.lineWidth / 2.0D));

        g.drawLine(new PAN_CtlPoint(x + this.haloWidth + this.lineWidth, y - this.haloWidth - this.lineWidth / 2.0D), new PAN_CtlPoint(x + this.radius - this.haloWidth / 2.0D - this.lineWidth / 2.0D, y - this.haloWidth - this.lineWidth / 2.0D));

        // The pen colour is always restored; the transform is restored only when one was saved.
        g.setColor(color);

        if (savedTransform != null)
            g.setTransform(savedTransform);
    }

    /**
     * No border is drawn for this entity.
     */
    @Override
    public void drawBorder(CGraphics2D g)
    {
    }

    @Override
    public int getEntityType() {
        return 17;
    }
}
