package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * The ModifyWorldTransformRecord describes a new world space to page space
 * xform matrix. The pertinent information is inside the base class.
 * 
 * @see TransformRecord
 */
public class ModifyWorldTransformRecord extends TransformRecord {

  /**
   * No xform.
   */
  public static final int MODE_IDENTITY = 1;

  /**
   * Pre-multiply.
   */
  public static final int MODE_LEFT_MULTIPLY = 2;

  /**
   * Post-multiply.
   */
  public static final int MODE_RIGHT_MULTIPLY = 3;

  /**
   * Replace.
   */
  public static final int MODE_SET = 4;

  /**
   * One of the MODE_ constants as read from the stream; the value is not checked against them.
   */
  private int mode;

  /**
   * Determines how the created transformation should be set with respect to the
   * current one.
   * 
   * @return mode can be {@link #MODE_IDENTITY}, {@link #MODE_LEFT_MULTIPLY},
   *         {@link #MODE_RIGHT_MULTIPLY}, {@link #MODE_SET}
   */
  public final int getMode() {
    return mode;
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
    // The transform matrix comes first in the record, so the superclass must read it before the
    // mode is read.
    super.read(stream, recordState);
    mode = stream.readInt();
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
    return "EMF ModifyWorldTransform: " + getXForm() + ", mode: " + getMode();
  }
}
