package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF record for setting the clipping region as the intersection of the
 * current clipping region and the specified rectangle.
 * 
 */
public class IntersectClipRectRecord extends RegionRecord {

  private PAN_Rectangle clipRect;

  /**
   * Creates a new IntersectClipRectRecord from the recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public IntersectClipRectRecord(RecordState2 recordState) {
    // Keeps the rectangle object from the record state; read() fills that same object, so the
    // state sees the new values.
    clipRect = recordState.getClipRect();
  }

  /**
   * Returns the rectangle that is used to set the clipping region.
   * 
   * @return The rectangle that is used to set the clipping region.
   */
  public final PAN_Rectangle getClipRect() {
    return clipRect;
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
    // Overwrites the shared clip rectangle in place.
    readRectangle(stream, clipRect);
  }

  /**
   * Invokes the visit() method on the RecordVisitor.
   * 
   * @param visitor
   *          The RecordVisitor to be invoked.
   * @throws InterruptedException
   */
  @Override
  public void accept(RecordVisitor visitor) throws InterruptedException {
    visitor.visit(this);
  }

  /**
   * Returns a String object that describes this EMF record.
   */
  @Override
  public String toString() {
    // Shows the values as last read, since the rectangle is shared.
    return "EMF IntersectClipRect: " + clipRect;
  }
}
