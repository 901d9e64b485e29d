package com.melsanor.util;

/**
 * A class that implements Compatible implements a method to keep track
 * of compatible objects. Comparison of objects can be filtered with the
 * Compatible interface.
 *
 */
public interface Compatible {

  /**
   * Reports whether this object is compatible with t, so comparisons can be filtered by it.
   */
  public boolean isCompatibleWith(Compatible t);
  
}
