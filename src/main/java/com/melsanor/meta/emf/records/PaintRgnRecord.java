package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.RegionAttributes;

import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF record for painting the specified region using the brush defined by
 * the brush handle.
 * 
 */
public class PaintRgnRecord extends ShapeRecord {

  /**
   * Shared with the record state; read() updates it in place, and subclasses reach it through
   * getBounds().
   */
  private PAN_Rectangle bounds;

  private RegionAttributes region = new RegionAttributes();
  /**
   * Scratch rectangle handed to readRegion; it is not exposed.
   */
  private PAN_Rectangle regionBounds = new PAN_Rectangle();
  /**
   * Creates a new PaintRgnRecord from the recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public PaintRgnRecord(RecordState2 recordState) {
    bounds = recordState.getBounds();
  }

  /**
   * Returns the bounding rectangle, in logical units.
   * 
   * @return The bounding rectangle, in logical units
   */
  public final PAN_Rectangle getBounds() {
    return bounds;
  }

  /**
   * Returns the region for painting.
   * 
   * @return The region for painting.
   */
  public final RegionAttributes getRegion() {
    return region;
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
    // Bounds, then data size, then region must be read in this order.
    readRectangle(stream, bounds);

    // Read only to advance the stream.
    stream.readInt(); // rgnDataSize

    readRegion(stream);

  }
  /**
   * Final so that subclasses with longer headers reuse the same region parsing after their own
   * fields.
   */
  protected final void readRegion(DataInput stream) throws IOException{
    readRegion(stream, region, regionBounds);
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
   * Returns this record bounds.
   */
  @Override
  public PAN_Rectangle boundsInto(PAN_Rectangle rectangle) {
    rectangle.setRectangle(bounds);
    return rectangle;
  }

  /**
   * Returns a String object that describes this EMF record.
   */
  @Override
  public String toString() {
    return "EMF PaintRgn: " + region;
  }
}
