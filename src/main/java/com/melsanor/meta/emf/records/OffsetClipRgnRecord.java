package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF record to set the origin of the current clipping region to the
 * specified point, which are specified in logical units.
 * 
 */
public class OffsetClipRgnRecord extends RegionRecord {

  private PAN_CtlPoint offset;

  /**
   * Creates a new OffsetClipRgnRecord from the recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public OffsetClipRgnRecord(RecordState2 recordState) {
    // Keeps the point object from the record state; read() overwrites it in place.
    offset = recordState.getPoint();
  }

  /**
   * Returns the amount to offset the current clipping region.
   * 
   * @return The amount to offset the current clipping region.
   */
  public final PAN_CtlPoint getOffset() {
    return offset;
  }

  /**
   * Reads the record information from the input stream.
   * 
   * @param stream
   *          The input stream of the record
   * @param recordState
   *          The current record state.
   * 
   * @throws IOException
   *           returns a stream I/O exception
   */
  @Override
  public void read(DataInput stream, RecordState recordState)
      throws IOException {
    // The offset is stored in the shared point, so the record state sees it as well.
    readPoint(stream, offset);
  }

  /**
   * Invokes the visit() method on the RecordVisitor.
   * 
   * @param recordVisitor
   *          The RecordVisitor to be invoked.
   * 
   * @throws InterruptedException
   */
  @Override
  public void accept(RecordVisitor recordVisitor) throws InterruptedException {
    recordVisitor.visit(this);
  }

  /**
   * Returns a String object that describes this EMF record.
   */
  @Override
  public String toString() {
    return "EMF OffsetClipRgn: " + offset;
  }
}
