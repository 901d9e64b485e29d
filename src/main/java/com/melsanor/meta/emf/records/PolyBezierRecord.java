package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/**
 * This is the EMF record for drawing one or more Bezier curves. This record
 * does not change the current position.
 * 
 */
public class PolyBezierRecord extends ShapeRecord {

  private PAN_Rectangle bounds;
  private CGeneralPath path;

  /**
   * Creates a new PolyBezierRecord from the recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public PolyBezierRecord(RecordState2 recordState) {
    // Bounds and path are objects taken from the record state and filled in place.
    bounds = recordState.getBounds();
    path = recordState.getPath();
  }

  /**
   * Returns the bounding rectangle, in logical units.
   * 
   * @return The bounding rectangle, in logical units.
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
    int nBeziers = stream.readInt();

    // use the path from the recordState if it exists,
    // otherwise reset this record's own path
    CGeneralPath curPath = recordState.getPath();
    CGeneralPath theNewPath;
    if (curPath != null)
      theNewPath = curPath;
    else {
      theNewPath = getPath();
      // Only this record's own path is cleared; a shared path from the state is never reset.
      theNewPath.reset();
    }

    // Zero or a negative count reads no points, leaving the stream after the count.
    if (nBeziers > 0) {
      int x1 = stream.readInt();
      int y1 = stream.readInt();

      theNewPath.moveTo(x1, y1);

      // The count covers the start point plus three points per curve; for example 7 points give
      // (7-1)/3 = 2 curves. Leftover points are not read.
      int bezierCount = (nBeziers - 1) / 3;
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
   * Returns the bounds of this record inside the provided rectangle.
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
    return "EMF PolyBezier: " + path;
  }
}
