/*
 * Declares a mesh data reader: setup binds it to a MeshStreamReader, reset clears its state, and
 * read consumes stream data and returns success or throws MeshIOException.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;

/**
 * Reads mesh data from a stream.
 */
interface MeshReader
{
  /* ===================== Constants =========================== */

  public static final int TYPE_SIMPLE = 1;
  public static final int TYPE_COMPLEX = 2;

  /* ====================== Methods ============================= */

  public void setup(MeshStreamReader reader) throws IllegalArgumentException;

  public void reset();

  public boolean read(ConvertedInputStream in) throws MeshIOException;
}
