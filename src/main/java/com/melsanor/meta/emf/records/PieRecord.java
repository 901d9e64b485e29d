package com.melsanor.meta.emf.records;

/**
 * The EMF record for drawing a pie-shaped wedge bounded by the intersection of
 * an ellipse and two radials. The pie is outlined by using the current pen and
 * filled by using the current brush.
 * 
 */
public class PieRecord extends ArcRecord {

  /**
   * Creates a new PieRecord from the recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public PieRecord(RecordState2 recordState) {
    // The ellipse and radial geometry are read by ArcRecord; this class only changes the visit and
    // the description.
    super(recordState);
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
    return "EMF Pie: " + describe();
  }
}
