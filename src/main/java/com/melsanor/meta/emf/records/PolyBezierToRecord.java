package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/**
 * This is the EMF record for drawing one or more Bezier curves. The first Bezier
 * curve is drawn from the current position to the first specified point and the
 * subsequent Bezier curves need one Bezier curve's destination as a starting
 * point for the next curve.
 * 
 */
public class PolyBezierToRecord extends PolyBezierRecord {

  /**
   * Creates a new PolyBezierToRecord from the recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public PolyBezierToRecord(RecordState2 recordState) {
    super(recordState);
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
    // Overrides the whole read instead of calling super because there is no separate start point
    // in the data.
    readRectangle(stream, getBounds());

    int nBeziers = stream.readInt();

    CGeneralPath curPath = recordState.getPath();
    CGeneralPath theNewPath;
    if (curPath != null)
      theNewPath = curPath;
    else {
      theNewPath = getPath();
      theNewPath.reset();
    }

    if (nBeziers > 0) {
      // The curves continue from the current position; with no last point, no moveTo is issued and
      // curveTo relies on the path's existing state.
      PAN_CtlPoint lastPoint = recordState.getLastPoint();
      if (lastPoint != null)
        theNewPath.moveTo(lastPoint.x, lastPoint.y);

      // Every point belongs to a curve here, so 6 points give 2 curves; any remainder is not read.
      int bezierCount = nBeziers / 3;

      for (int i = 0; i < bezierCount; ++i) {
        // Bezier 1
        int x2 = stream.readInt();
        int y2 = stream.readInt();
        // Bezier 2
        int x3 = stream.readInt();
        int y3 = stream.readInt();
        // Bezier 3
        int x4 = stream.readInt();
        int y4 = stream.readInt();
        theNewPath.curveTo(x2, y2, x3, y3, x4, y4);
      }
    }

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
    return "EMF PolyBezierTo: " + getPath();
  }
}
