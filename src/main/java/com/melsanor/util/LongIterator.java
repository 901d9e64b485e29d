/*
 * Yields primitive long values one at a time, checked first with hasNext.
 */
package com.melsanor.util;

import java.util.NoSuchElementException;

public interface LongIterator {

  public boolean hasNext();
  public long nextLong() throws NoSuchElementException;
  
}
