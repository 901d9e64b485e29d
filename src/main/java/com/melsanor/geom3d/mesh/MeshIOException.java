package com.melsanor.geom3d.mesh;

import java.io.IOException;

/**
 * Signals an error while reading mesh data.
 */
class MeshIOException extends IOException
{
  /* ====================== Constructors ======================= */

  /**
   * Create a new MeshIOException with
   * the specified message string as a description.
   *
   * @param s description of the Exception.
   */
  public MeshIOException(String s)
  {
    // Being an IOException, callers that already catch I/O failures also catch this one.
    super(s);
  }
}
