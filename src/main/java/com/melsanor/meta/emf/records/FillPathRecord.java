package com.melsanor.meta.emf.records;

/**
 * The EMF record to fill the current path using the current brush, and
 * selects the current path as a clipping region for the device context,
 * replacing the current clipping region.
 * 
 */
public class FillPathRecord extends StrokeAndFillPathRecord {

  /**
   * Creates a new FillPathRecord from the current recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public FillPathRecord(RecordState2 recordState) {
    // All reading and bounds come from the stroke-and-fill superclass; this class differs only in
    // the visit it triggers and its description.
    super(recordState);
  }

  /**
   * Invokes the visit() method on the RecordVisitor.
   * 
   * @param visitor
   *          The RecordVisitor to be invoked.
   * 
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
    return "EMF FillPath";
  }
}
