/*
 * Holds one axis-aligned rectangle, or the fact that there is none, so it can be written to and
 * read back from a data stream; setFrom captures a rectangle and fillRectangle copies it into a
 * caller's object.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.Persistable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class BoundsRecord
  implements Persistable
{
  private double minX;
  private double minY;
  private double width;
  private double height;
  private boolean isEmpty = false;

  public BoundsRecord() {
  }

  public final void setFrom(PAN_Rectangle bounds) {
    // A null rectangle only sets the empty flag and leaves the previous coordinates in place, and
    // writeTo still writes them.
    if (bounds == null)
      this.isEmpty = true;
    else {
      this.minX = bounds.getX();
      this.minY = bounds.getY();
      this.width = bounds.getWidth();
      this.height = bounds.getHeight();
      this.isEmpty = false;
    }
  }

  public final PAN_Rectangle fillRectangle(PAN_Rectangle target) {
    // An empty record returns null without touching target, so callers must check the result.
    if (this.isEmpty) {
      return null;
    }
    target.setRectangle(this.minX, this.minY, this.width, this.height);

    return target;
  }

  @Override
  public final void writeTo(DataOutput out)
    throws IOException
  {
    out.writeDouble(this.minX);
    out.writeDouble(this.minY);
    out.writeDouble(this.width);
    out.writeDouble(this.height);
    out.writeBoolean(this.isEmpty);
  }

  @Override
  public final void readFrom(DataInput in)
    throws IOException
  {
    this.minX = in.readDouble();
    this.minY = in.readDouble();
    this.width = in.readDouble();
    this.height = in.readDouble();
    this.isEmpty = in.readBoolean();
  }

  public static final int getSerializedSize() {
    // Four doubles of 8 bytes plus one boolean byte: 4 × 8 + 1 = 33, the bytes writeTo emits.
    return 33;
  }
}
