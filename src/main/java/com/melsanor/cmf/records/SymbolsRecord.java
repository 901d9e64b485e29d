/*
 * Reads a symbols record: one coordinate point comes first, and then the payload that PointsRecord
 * reads. Its bounds cover both.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

/** Encapsulates a Metafile Symbols record. */
public class SymbolsRecord extends PointsRecord {

  /** Coordinates */
  private PAN_CtlPoint point = new PAN_CtlPoint();
  
  /**
   * @see com.melsanor.cmf.records.PointsRecord#readData(java.io.DataInput, 
   * com.melsanor.cmf.records.RecordHeader)
   */
  @Override
  public void readData(final DataInput in, final RecordHeader recordHeader) 
      throws IOException {
    // The point is read before the inherited payload, so the stream must carry it first.
    DataReader.readCoordinates(in, point);
    super.readPayload(in, recordHeader); 
  }

  @Override
  public void accept(final RecordVisitor visitor) throws IOException, InterruptedException {
    visitor.visit(this); 
  }
  
  /** @return coordinates. */
  public PAN_CtlPoint getPoint() {
    return point;
  }

  /**
   * @see com.melsanor.cmf.records.MetaRecord#getBounds(com.melsanor.core.PAN_Rectangle)
   */
  @Override
  public PAN_Rectangle getBounds(final PAN_Rectangle rectangle) {
    // The superclass fills the rectangle first. It is then expanded by the symbol point, so that
    // point counts toward the bounds.
    super.getBounds(rectangle);
    rectangle.expand(point.x, point.y);
    return rectangle;
  }

} // end class SymbolsRecord
