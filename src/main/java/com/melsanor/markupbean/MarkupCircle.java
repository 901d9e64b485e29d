/*
 * Models a circle as an arc with start angle 0 and extent 360, so it always sweeps the full
 * ellipse inside its frame. It is stored as the frame's two corner points and rebuilt from them
 * with both angles reset to a full sweep. Interactive creation ends when endMovePoint fixes the
 * last creation point.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

class MarkupCircle extends MarkupArc
{
  public MarkupCircle()
  {
    arc.setAngleStart(0.0D);
    arc.setAngleExtent(360.0D);
  }

  public MarkupCircle(MarkupCircle circle) {
    super(circle);
  }

  public MarkupEntityImpl copyEntity() { return new MarkupCircle(this); }

  public int getEntityType()
  {
    return 5;
  }

  public void read(ConvertedInputStream stream)
    throws IOException
  {
    PAN_CtlPoint corner1 = stream.readPoint();
    PAN_CtlPoint corner2 = stream.readPoint();

    // The angles are reset after the frame is set, so a loaded circle always comes back as a full
    // 360-degree sweep, matching the constructor.
    this.arc.setFrameFromDiagonal(corner1, corner2);

    this.arc.setAngleStart(0.0D);
    this.arc.setAngleExtent(360.0D);
  }

  public void write(ConvertedOutputStream stream)
    throws IOException
  {
    PAN_CtlPoint min = this.arc.getMin();
    PAN_CtlPoint max = this.arc.getMax();
    stream.writePoint(min);
    stream.writePoint(max);
  }

  public boolean endMovePoint(PAN_CtlPoint point, int flags)
  {
    boolean moved = false;

    // With fewer than two creation points nothing changes and false is returned. Otherwise the
    // last point is replaced, the arc is fitted to the polygon and creation completes.
    if (this.creationPolygon.npoints >= 2) {
      if ((flags & 0x1) != 0) {
        // Flag bit 0x1 constrains the dragged point relative to the first creation point.
        point = constrainPoint(this.creationPolygon.points[0], point);
      }
      this.creationPolygon.points[(this.creationPolygon.npoints - 1)].setPoint(point);
      this.arc.setArc(this.creationPolygon);
      this.creationPolygon = null;
      completeCreation();

      moved = true;
    }

    return moved;
  }

  public MarkupEntitySpec getFullEntitySpec() {
    return new CircleSpec(getEntitySpec(), new PAN_Arc(this.arc));
  }
  public boolean supportsSpecialLineStyle() {
    return true;
  }
}
