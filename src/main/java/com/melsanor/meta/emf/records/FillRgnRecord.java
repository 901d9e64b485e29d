package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * This is the EMF record for filling a region with the specified brush.
 * 
 */
public class FillRgnRecord extends PaintRgnRecord {

  /**
   * Protected so that FrameRgnRecord can set it while reading its own longer layout.
   */
  protected int brushIndex;

  /**
   * Creates a new FillRgnRecord from the recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public FillRgnRecord(RecordState2 recordState) {
    super(recordState);
  }

  /**
   * Returns the index of the brush object in the EMF Object Table that is used
   * for the region.
   * 
   * @return The index of the brush object in the EMF Object Table that is used
   *         for the region.
   */
  public final int getBrushIndex() {
    return brushIndex;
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
    // Fills the bounds object shared from the record state, so the rectangle is updated in place
    // rather than replaced.
    readRectangle(stream, getBounds());
    // The region data size is read only to advance the stream; readRegion does not receive it.
    stream.readInt(); // rgnDataSize
    brushIndex = stream.readInt();

    // Must come after the brush index because the region data follows the fixed fields.
    readRegion(stream);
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
    return "EMF FillRgn: " + getRegion();
  }
}
