package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/**
 * This EMF record draws one or more Bezier curves, and specifies the control
 * points as 16 bit signed integers of logical units.
 * 
 */
public class PolyBezier16Record extends ShapeRecord {

  private PAN_Rectangle bounds;
  private CGeneralPath path;

  /**
   * Creates a new PolyBezier16Record from the recordState.
   * 
   * @param recordState
   *          The current Record state.
   */
  public PolyBezier16Record(RecordState2 recordState) {
    // Bounds and path are objects shared from the record state.
    bounds = recordState.getBounds();
    path = recordState.getPath();
  }

  /**
   * Returns the bounding rectangle, in logical space.
   * 
   * @return the bounding rectangle, in logical space.
   */
  public final PAN_Rectangle getBounds() {
    return bounds;
  }

  /**
   * Returns the path that describes the shape.
   * 
   * @return The path that describes the shape.
   */
  public final CGeneralPath getPath() {
    return path;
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
    readRectangle(stream, bounds);

    // Counts points, not curves, like PolyBezierRecord.
    int nBeziers = stream.readInt();

    // use the path from the recordState if it exists,
    // otherwise reset this record's own path
    CGeneralPath curPath = recordState.getPath();
    CGeneralPath theNewPath;
    if (curPath != null)
      theNewPath = curPath;
    else {
      theNewPath = getPath();
      theNewPath.reset();
    }

    if (nBeziers > 0) {
      // first point of the curves
      int x1 = stream.readShort();
      int y1 = stream.readShort();

      theNewPath.moveTo(x1, y1);

      // For example 10 points give (10-1)/3 = 3 curves; remaining points are left unread.
      int bezierCount = (nBeziers - 1) / 3;
      for (int i = 0; i < bezierCount; ++i) {
        // Bezier 1
        int x2 = stream.readShort();
        int y2 = stream.readShort();
        // Bezier 2
        int x3 = stream.readShort();
        int y3 = stream.readShort();
        // Bezier 3
        int x4 = stream.readShort();
        int y4 = stream.readShort();
        theNewPath.curveTo(x2, y2, x3, y3, x4, y4);
      }
    }

  }

  /**
   * Invokes the visit() method on the RecordVisitor.
   * 
   * @param recordVisitor
   *          The RecordVisitor to be invoked.
   * @throws InterruptedException
   */
  @Override
  public void accept(RecordVisitor recordVisitor) throws InterruptedException {
    recordVisitor.visit(this);

  }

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
    return "EMF PolyBezier16: " + path;
  }
}
