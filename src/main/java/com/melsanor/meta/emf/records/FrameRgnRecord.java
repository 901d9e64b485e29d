package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF record for filling the specified region with the specified brush. In
 * addition to A FillRgnRecord, this record specifies the width and height of
 * the rectangle used for framing the region.
 * 
 */
public class FrameRgnRecord extends FillRgnRecord {

  /**
   * Frame width and height hide the similarly named getters of superclasses; these are the values
   * read in this record.
   */
  private int width;
  private int height;

  /**
   * Creates a FrameRgnRecord from the recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public FrameRgnRecord(RecordState2 recordState) {
    super(recordState);
  }

  /**
   * Returns the width of the frame. Frame width defines the width of the
   * rectangle used to frame the path.
   * 
   * @return The width of the frame. Frame width defines the width of the
   *         rectangle used to frame the path.
   */
  public final int getWidth() {
    return width;
  }

  /**
   * Returns the height of the frame. Frame height defines the height of the
   * rectangle used to frame the path.
   * 
   * @return The height of the frame. Frame height defines the height of the
   *         rectangle used to frame the path.
   */
  public final int getHeight() {
    return height;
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
    // This read does not call the superclass read, because the width and height sit between the
    // brush index and the region data.
    readRectangle(stream, getBounds());

    stream.readInt(); // rgnDataSize
    brushIndex = stream.readInt();
    // Width and height come before the region data, so they must be read before readRegion.
    width = stream.readInt();
    height = stream.readInt();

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
    return "EMF FrameRgn: " + getRegion();
  }
}
