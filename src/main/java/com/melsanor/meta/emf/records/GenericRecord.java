package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * A default EMF record used for unknown or unsupported records.
 * 
 */
public class GenericRecord extends EmfRecord {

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
    // Skips the whole payload so the next record starts at the right offset even though this
    // record's content is ignored.
    stream.skipBytes(recordState.getDataSize());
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
   * Always returns null.
   */
  @Override
  public PAN_Rectangle boundsInto(PAN_Rectangle rectangle) {
    // No geometry is read, so there are no bounds to report; callers must handle null.
    return null;
  }

  /**
   * Returns a String object that describes this EMF record.
   */
  @Override
  public String toString() {
    return "EMF Generic Record";
  }
}
