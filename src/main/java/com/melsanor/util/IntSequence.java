package com.melsanor.util;

import java.util.NoSuchElementException;

/**
 * Simple Generator for int sequences providing access
 * via a specialized nextInt() method rather than Objects
 *
 */
public interface IntSequence {

  /**
   * Must be true before each nextInt call.
   */
  public boolean hasMore ();

  public int nextInt ()
    throws NoSuchElementException;

} // end interface IntSequence
