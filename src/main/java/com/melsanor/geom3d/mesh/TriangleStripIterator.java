/*
 * Splits the faces of a TriangleMesh into triangle strips for a TriangleSource consumer. prepare
 * must run first: it sizes and clears the visited flags, chooses whether topology faces may decide
 * smoothness, and builds adjacency if missing. Each extractStrip call takes the lowest unvisited
 * face, grows a strip forward across edges to smooth unvisited neighbours, and may grow a mirror
 * strip backward and join the two. Faces are numbered from 1 with 0 meaning none, so the visited
 * array is indexed by face minus one, and doneCount tracks how many are visited until isReady
 * turns false.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.TriangleSource;
import com.melsanor.geom3d.TriangleStrip;

import java.util.Map;

/**
 * Builds triangle strips from the faces of a triangle mesh.
 */
class TriangleStripIterator implements TriangleSource
{
  /* ===================== Constants =========================== */

  public static final int NONE = 0;

  /**
   * Neighbours count as smooth when the dot product of their normals exceeds this; for unit
   * normals that is an angle below about 26 degrees.
   */
  private static final double COS_THRESHOLD = .9;

  private static final boolean checkOrientation = false;
  private static final boolean useCache = true;
  private static final boolean forceRebuild = false;

  /**
   * Caps the initial capacity of a new strip, not its final length.
   */
  private static final int MAX_STRIP_LENGTH = 1000;


  /* ===================== Instance Members ==================== */

  private TriangleMesh mesh = null;
  private Map attributes = null;

  /**
   * visited[f - 1] marks face f as already placed in a strip; scanStart is the array position
   * where the search for the next unvisited face begins.
   */
  private boolean[] visited = null;
  private int scanStart = 0, stripCount = 0, triangleCount = 0;
  private int faceTotal = 0, doneCount = 0;
  private int[] triIndices = { 0, 0, 0 };
  /**
   * Scratch normals reused by findSmoothNeighbor to avoid allocating per comparison.
   */
  private PAN_CtlPoint normalA = new PAN_CtlPoint();
  private PAN_CtlPoint normalB = new PAN_CtlPoint();

  /**
   * Spare strip buffer for the backward half; after a successful join it takes the forward strip
   * so the two buffers alternate between calls.
   */
  private TriangleStrip cachedStrip = null;

  private boolean smoothOk = true;

  /* ==================== Class Methods ========================= */

  /**
   * Class constructor
   */
   public TriangleStripIterator(TriangleMesh mesh) {
     this.mesh = mesh;
  }

  /* ====================== Methods ============================= */

  public void prepare(Map attributes) {
    this.attributes = attributes;
    this.faceTotal = this.mesh.getCountA();
    this.doneCount = 0;
    if (mesh.isPickable()) {
      MeshTopology topology = mesh.getTopology();
      // Topology faces decide smoothness only for pickable meshes whose topology exists, reports
      // isValid false and has at least one edge; otherwise only normals decide.
      smoothOk = (topology != null && topology.isValid() == false && topology.getEdgeCount() > 0);
    } else
      smoothOk = false;
    if (visited == null || visited.length != faceTotal)
      visited = new boolean[faceTotal];
    for (int i = 0; i < faceTotal; i++)
      visited[i] = false;
    if (mesh.hasNeighbors() == false)
      mesh.computeAdjacency();
  }

  @Override
  public boolean isReady() { return (doneCount < faceTotal); }

  @Override
  public TriangleStrip extractStrip(TriangleStrip strip, boolean ccw) {
    if (strip == null)
      strip = new TriangleStrip(Math.min(faceTotal - doneCount, MAX_STRIP_LENGTH));

    // find first unvisited face index and find initial shared vertices
    int face = findUnvisited();
    // NONE means every face is visited; an empty strip signals the end.
    if (face == 0) {
      strip.clear();
      return strip;
    }

    // Up to two edges of the face that lead to smooth unvisited neighbours; with none,
    // triIndices[0] holds the face's first edge.
    int vertexCount = collectNeighbors(face, triIndices);
    if (vertexCount < 2) {
      // Zero or one smooth edge: a single forward strip from that edge is the whole result.
      return buildStrip(face, triIndices[0], strip, ccw);
    } else {
      strip = buildStrip(face, triIndices[1], strip, ccw);
    }
    if (isReady() == false)
      return strip;
    // A short forward strip is rebuilt from the other edge instead of being extended backward.
    if (strip.size() < 4)
      return buildStrip(face, triIndices[0], strip, ccw);
    if (cachedStrip == null)
      cachedStrip = new TriangleStrip(Math.min(faceTotal - doneCount, MAX_STRIP_LENGTH));
    TriangleStrip hein = cachedStrip;
    // The start face was marked by the forward pass and must be unvisited so the backward pass can
    // begin from it with the opposite winding.
    unvisit(face);
    TriangleStrip mirror = buildStrip(face, triIndices[0], hein, (ccw == false));

    // remove last element if the mirror strip size is even
    if ((mirror.size() & 1) == 0)
      unvisit(mirror.removeLast());
    if (mirror.size() < 4)
      return strip;
    mirror.reverse();
    // The result is the backward strip reversed followed by the forward strip; the forward buffer
    // becomes the cache, so the returned object can differ from the one passed in.
    mirror.appendStrip(strip);
    cachedStrip = strip;
    return mirror;
  }

  @Override
  public PAN_CtlPoint getVertex(int index, PAN_CtlPoint vertex) {
    return mesh.getTopologyPoint(index, vertex);
  }

  @Override
  public PAN_CtlPoint getNormal(int index, PAN_CtlPoint normal) {
    return mesh.getPoint(index, normal);
  }

  public boolean isSmooth() { return smoothOk; }

  /* ===================== Utility Methods ===================== */

  private TriangleStrip buildStrip(int face, int vertex, TriangleStrip strip, boolean ccw) {
    int vertexA = -1, vertexB = -1, index, tnext;
    // indexA and indexB first hold the two endpoints of the starting edge.
    index = mesh.getEntityIndex(vertex, 0);
    int indexA = index;
    int indexB = mesh.getEntityIndex(vertex, 1);
    int edgeIndex = 0;
    int flipFlop = 0;
    // For the start face, vertexB becomes the corner matching the edge's first endpoint and
    // vertexA the corner off the edge.
    for (int i = 0; i < 3; i++) {
      index = mesh.getIndexBetween(face, i);
      if (index == indexA)
	      vertexB = i;
      else if (index != indexB)
        vertexA = i;
    }
    // Swapping the two starting corners reverses the winding for clockwise strips.
    if (ccw == false) {
      int temp = vertexA;
      vertexA = vertexB;
      vertexB = temp;
    }
    indexA = mesh.getIndexBetween(face, vertexA);
    index = mesh.getNormalIndex(face, vertexA);
    indexB = mesh.getIndexBetween(face, vertexB);
    strip.reset(ccw, indexA, index, indexB, mesh.getNormalIndex(face, vertexB),
                getFaceAttribute(face));
    // Each pass appends the face's vertex that is not on the current shared edge, then moves to
    // the smooth unvisited face across the new edge; the walk stops when none is found.
    for (int tri = face; tri != 0; tri = findSmoothNeighbor(tri, tnext)) {
      for (int i = 0; i < 3; i++) {
        index = mesh.getIndexBetween(tri, i);
        if (index != indexA && index != indexB) {
          strip.append(tri, index, mesh.getNormalIndex(tri, i));
          break;
        }
      }
      markVisited(tri);
      // flipFlop alternates which end of the shared edge is replaced by the new vertex, so the
      // last two vertices always form the next shared edge.
      if (flipFlop != 0) {
        indexB = index;
      } else {
        indexA = index;
      }
      flipFlop = ((flipFlop == 0) ? 1 : 0);
			// tnext is the edge of tri joining indexA and indexB, found by findFaceWithEdge.
			tnext = findFaceWithEdge(tri, indexA, indexB);
    }
    return strip;
  }

  private void unvisit(int tri) {
    if (isVisited(tri)) {
      visited[tri - 1] = false;
      doneCount--;
      // Moving scanStart back lets findUnvisited find the freed face again.
      if (tri - 1 <= scanStart)
        scanStart = tri - 1;
    }
  }

  private void unvisitStrip(TriangleStrip strip) {
    for (int i = 0; i < strip.size() - 2; i++) {
      unvisit(strip.getFirstIndex(i));
    }
  }

  private void markVisited(int tri) {
    if (isVisited(tri) == false) {
      visited[tri - 1] = true;
      doneCount++;
    }
  }

  private boolean isVisited(int tri) { return visited[tri - 1]; }

  private int findUnvisited() {
    int face = NONE;
    for (int i = scanStart; face == NONE && i < visited.length; i++) {
      if (visited[i] == false) {
        face = i + 1;
        // Later searches start after this face; unvisit moves the start back when needed.
        scanStart = i + 1;
      }
    }
    return face;
  }

  private int collectNeighbors(int tri, int[] vertices) {
    int index = 0, tnext;
    for (int i = 0; index < 2 && i < 3; i++) {
      int edge = mesh.getCurveEnd(tri, i);
      tnext = findSmoothNeighbor(tri, edge);
      if (tnext != NONE)
        vertices[index++] = edge;
    }
    if (index == 0)
      vertices[index] = mesh.getCurveEnd(tri, NONE);
    return index;
  }

  private int findFaceWithEdge(int startFace, int indexA, int indexB) {
    int find = NONE;
    for (int i = 0; i < 3; i++) {
      find = mesh.getCurveEnd(startFace, i);
      int indexX = mesh.getEntityIndex(find, 0);
      int indexY = mesh.getEntityIndex(find, 1);
      // Edges are matched by the sum of their endpoint indices, e.g. endpoints 4 and 9 match any
      // pair summing to 13; the first such edge of startFace wins.
      if (indexX + indexY == indexA + indexB)
	       break;
      find = NONE;
    }
    return find;
  }

  private int neighborOf(int edgeIndex) {
    // Edge numbers are 1-based, hence the minus one.
    return mesh.getEdgeNeighbor(edgeIndex - 1);
  }

  /**
   * Returns the unvisited face across the given edge when it has the same
   * attribute as tri and lies on the same topology face or has a nearly
   * parallel normal; 0 otherwise.
   */
  private int findSmoothNeighbor(int tri, int edge) {
    int nIndex = neighborOf(edge);
    if (nIndex != 0) {
      int neighbor = mesh.getPolygonIndex(nIndex);
      if (neighbor == NONE || isVisited(neighbor))
        return 0;
      if (getFaceAttribute(tri) != getFaceAttribute(neighbor))
        return 0;
      // With topology smoothing on, faces on the same topology face join without a normal test.
      if (smoothOk && mesh.getTopology().getCurveOrder(tri - 1) == mesh.getTopology().getCurveOrder(neighbor - 1))
        return neighbor;
      normalA = mesh.computeNormal(mesh.getPolygonIndex(edge), normalA);
      normalB = mesh.computeNormal(mesh.getPolygonIndex(nIndex), normalB);
      double dot = normalA.dot(normalB);
      if (Double.isNaN(dot) == false && dot > COS_THRESHOLD)
        return neighbor;
    }
    return 0;
  }

  private int getFaceAttribute(int tri) {
    if (attributes != null) {
      // The map under key 2 is consulted first, keyed by a topology value of the face; the map
      // under key 1 is keyed by mesh.getFaceCount(tri).
      Map t = (Map) attributes.get(new Integer(1));
      Map b = (Map) attributes.get(new Integer(2));
      if (b != null) {
        MeshTopology topo = mesh.getTopology();
        int face = topo.getCurveOrder(tri - 1);
        Integer part = (Integer) b.get(new Integer(topo.getCurveStart(7, face)));
        if (part != null)
          return part.intValue();
      }
      if (t != null) {
        int face = mesh.getFaceCount(tri);
        Integer subobject = (Integer) t.get(new Integer(face));
        if (subobject != null)
          return subobject.intValue();
      }
    }
    // Without a mapped value the mesh's own polygon attribute is used, or 0 if it has none.
    Integer subobject = mesh.getPolygonAttributeObject(tri);
    return subobject != null ? subobject.intValue() : 0;
  }
}
