/*
 * Loads a triangle mesh from a stream into the owner mesh in a fixed order: a vertex count and
 * three floats per vertex, then a polygon count and three vertex indices per triangle, then
 * per-polygon attributes through the reader passed to setup. setup has to run before read, and
 * reset clears both the owner and that reader.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;


/**
 * Reads vertex coordinates, triangle indices and polygon attributes from a
 * stream into its owner mesh.
 */
class ProgressiveMeshReader2 implements MeshReader {
TriangleMesh      owner                 = null;
MeshStreamReader  polygonAttributeReader = null;

ProgressiveMeshReader2(TriangleMesh _owner)
  throws IllegalArgumentException {
  if(_owner == null) throw new IllegalArgumentException("Unable to create JetScream progressive mesh reader: invalid owner mesh");
  owner = _owner;
}

@Override
public void       reset() {
  owner         = null;
  polygonAttributeReader = null;
}

private TriangleMesh getOwner() { return owner; }

MeshStreamReader  getPolygonAttributeReader() { return polygonAttributeReader; }

@Override
public void       setup(MeshStreamReader _polygonAttributeReader)
  throws IllegalArgumentException {
	if (_polygonAttributeReader == null) throw new IllegalArgumentException("Unable to set polygon attribute reader: invalid object");

	polygonAttributeReader      = _polygonAttributeReader;
}

/**
 * Reads vertices, polygons and polygon attributes from the stream.
 *
 * @param st (stream) from which to read mesh data.
 */
@Override
public boolean    read(ConvertedInputStream st)
  throws MeshIOException {
  int       ncoord  = 3;
  int       i       = 0;


  /*
   * READ VERTICES
   */
  // Read the vertex count
  int   numberVertices;
  try {
  	numberVertices = st.readInt();
  } catch(IOException e) {
    throw new MeshIOException("Failed to read polygon number"); }
  // Capping at Integer.MAX_VALUE / 3 (715827882) keeps the coordinate index i, which reaches 3 *
  // numberVertices, from overflowing.
  if (numberVertices < 0 || numberVertices > Integer.MAX_VALUE / ncoord)
    throw new MeshIOException("Invalid vertex number");

  // Read the vertices
  try {
    getOwner().ensureCapacity(numberVertices);
    for (int v = 0; v < numberVertices; ++v)
      for (int t = 0; t < ncoord; ++t)
        getOwner().getCoords()[i++]   = st.readFloat();
    // The count is set only after every coordinate has been read, so a read failure throws before
    // the count changes.
    getOwner().setVertexCount(numberVertices);
  } catch(IOException e) { throw new MeshIOException("Failed to read vertices"); }


  /*
   * READ POLYGONS
   */
  // Read the polygon count
  int   numberPolygons;
  try {
    numberPolygons = st.readInt();
  } catch(IOException e) { throw new MeshIOException("Failed to read polygon number"); }
  if (numberPolygons < 0 || numberPolygons > Integer.MAX_VALUE / 3)
    throw new MeshIOException("Invalid polygon number");

  // Read the polygons
  try {
    getOwner().ensurePolygonCapacity(numberPolygons);
    for(int p = 0; p < numberPolygons; p++)
      for(int d = 0; d < 3; ++d) { // three indices per triangle
        int index = st.readInt();
        // Each index must name a vertex just read: with 4 vertices, only 0 to 3 pass.
        if (index < 0 || index >= numberVertices)
          throw new MeshIOException("Invalid polygon vertex index");
        // Triangle p fills slots 3p to 3p+2 of the first index array, so p = 2 writes slots 6, 7
        // and 8.
        getOwner().getPolygonIndices()[0][3 * p + d] = index;
      }
    getOwner().setPolygonCountRaw(numberPolygons);
  } catch(IOException e) { throw new MeshIOException("Failed to read polygons"); }


  /*
   * READ POLYGON ATTRIBUTES
   */
  try {
    // The attribute reader goes on from the stream position right after the last index and is
    // given the range 0 to numberPolygons.
    getPolygonAttributeReader().readRange(st,0,numberPolygons);
  } catch(IOException e) { throw new MeshIOException("Failed to read normals and polygon attributes"); }

  // Adjacency is rebuilt only when the owner already keeps a neighbor table.
  if (getOwner().getNeighbors() != null) getOwner().computeAdjacency();

  return (getPolygonAttributeReader().hasBitArray() ? getPolygonAttributeReader().skipPolys() : true);
}
}
