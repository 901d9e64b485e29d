/*
 * Wraps a java.awt.geom PathIterator so it can be used as a CPathIterator, forwarding iteration to
 * the wrapped iterator and translating its winding rule and segment types into CPathIterator's
 * integer codes.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CPathIterator;

import java.awt.geom.PathIterator;

/*
 * Adapter class wrapping a java.awt.geom.PathIterator to supply the
 * com.melsanor.graphics2d.CPathIterator interface
 */
public class PathIteratorAdapter implements CPathIterator {

  private PathIterator delegate;

  public PathIteratorAdapter(PathIterator delegate) {
    this.delegate = delegate;
  }

  @Override
  public int getWindingRule() {
    // Even-odd maps to 0 and any other rule, such as non-zero, maps to 1.
    if (delegate.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
      return 0;
    } else {
      return 1;
    }
  }

  @Override
  public boolean isDone() {
    return delegate.isDone();
  }

  @Override
  public void next() {
    delegate.next();
  }

  @Override
  public int currentSegment(float[] coords) {
    // The delegate fills coords directly, and only the returned type is remapped; for example,
    // SEG_QUADTO becomes 2.
    return mapSegmentType(delegate.currentSegment(coords));
  }

  @Override
  public int currentSegment(double[] coords) {
    return mapSegmentType(delegate.currentSegment(coords));
  }

  // Maps a java.awt.geom segment type onto the CPathIterator segment type.
  private int mapSegmentType(int type) {
    switch (type) {
      case PathIterator.SEG_LINETO : return 1;
      case PathIterator.SEG_QUADTO : return 2;
      case PathIterator.SEG_CUBICTO : return 3;
      case PathIterator.SEG_MOVETO : return 0;
      // SEG_CLOSE falls through, so it and any unrecognised code both map to 4.
      case PathIterator.SEG_CLOSE :
      default : return 4;
    }
  }

}
