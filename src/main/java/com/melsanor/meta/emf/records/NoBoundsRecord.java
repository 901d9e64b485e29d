package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

/**
 * The superclass for an EMF record that does not provide bounds.
 * 
 */
public abstract class NoBoundsRecord extends EmfRecord {

  /**
   * Returns null.
   */
  @Override
  public final PAN_Rectangle boundsInto(PAN_Rectangle rectangle) {
    // Final, so no subclass can report bounds; callers must handle null.
    return null;
  }
}
