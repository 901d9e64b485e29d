package com.melsanor.graphics2d;

/**
 * Walks the segments of a path. Segment types: 0 move to, 1 line to, 2 quadratic to, 3 cubic to,
 * 4 close. Winding rules: 0 even-odd, 1 non-zero (as in CGeneralPath).
 */
public interface CPathIterator
{
   public int getWindingRule();
   public boolean isDone();
   public void next();
   /**
    * Returns the segment type; coords receives its points as x, y pairs, up to three points (six
    * values) for a cubic.
    */
   public int currentSegment(float[] coords);
   public int currentSegment(double[] coords);
}
