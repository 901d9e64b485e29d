package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/** Encapsulates a Metafile MetaRect record. */
public class RectRecord extends MetaRecord {

  /**
   * Kept normalized: the origin is the smaller corner, and width and height are never negative.
   */
  private PAN_Rectangle bounds = new PAN_Rectangle();
  
  /** Array of coordinate values used for whenever a rectangle is stored in a double[] */
  private double[] values = new double[4];
  
  /**
   * @see com.melsanor.cmf.records.MetaRecord#readData(java.io.DataInput, 
   * com.melsanor.cmf.records.RecordHeader)
   */
  @Override
  public void readData(final DataInput in, final RecordHeader recordHeader) 
      throws IOException {
    // With flag bit 5 the corners arrive as x1, y1, x2, y2. Otherwise the array holds x1, x2, y1,
    // y2, hence the reordering.
    if (recordHeader.hasFlagBit5()) {
      setBounds(bounds, in.readDouble(), in.readDouble(), 
          in.readDouble(), in.readDouble());
    } else {
      final double[] v = values;
      ArrayCodec.readDoubleArray(in, 4, v);
      setBounds(bounds, v[0],v[2], v[1], v[3]);
    }
    // The base record data follows this record's fields in the stream, so it is read last.
    super.readData(in, recordHeader);
  }

  /** Sets bounds such that the corners are not assumed in any particular order. */
  private void setBounds(final PAN_Rectangle b, 
      final double x1, final double y1, final double x2, final double y2) {
    // Example: corners (5,8) and (2,3) give origin (2,3), width 3, height 5.
    bounds.setRectangle(Math.min(x1, x2), Math.min(y1, y2),
        Math.abs(x1-x2), Math.abs(y1-y2)); 
  }

  @Override
  public void accept(final RecordVisitor visitor) throws IOException, InterruptedException {
    visitor.visit(this); 
  }
  
  /**
   * @see com.melsanor.cmf.records.MetaRecord#getBounds(com.melsanor.core.PAN_Rectangle)
   */
  @Override
  public PAN_Rectangle getBounds(final PAN_Rectangle rectangle) {
    // Copies into the caller's rectangle and leaves the record's own bounds untouched.
    rectangle.setRectangle(bounds);
    return rectangle;
  }

  /**  @return the rectangle of this record */
  public PAN_Rectangle getBounds() {
    // Returns the record's own instance, so changing it alters this record's bounds.
    return bounds;
  }

} // end class RectRecord
