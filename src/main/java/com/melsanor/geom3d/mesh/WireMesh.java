/*
 * Holds a wire model as a list of edges, each a pair of vertex indices, and restores it from a
 * stream in two steps. readData reads the vertex and edge totals and allocates storage; then read,
 * with the mesh as its own reader, loads vertex coordinates and an edge chain, grouping
 * consecutive edges into polylines set in the mesh topology. Edges are numbered from 1 for
 * callers, and vertex indices are stored 0-based but returned 1-based. A section request turns
 * stored section regions into a tessellated TriangleMesh, while face queries log that wires have
 * no faces and return empty values.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.List;

class WireMesh extends AbstractMesh implements MeshReader, GeomSolid {
    public static final int BASE_INDEX = 0;
    /**
     * Reused for every vertex read from the stream.
     */
    protected float[] vertexBuffer = new float[3];
    /**
     * edgeCount counts edges added so far; storedEdgeCount is the total announced by the stream
     * and bounds the allocation.
     */
    private int edgeCount = 0;
    private int storedEdgeCount = 0;
    /**
     * Flat pairs: edge e, counted from 1, uses slots 2*(e-1) and 2*(e-1)+1.
     */
    private int[] edgeVertexPairs = null;

    public WireMesh(int n) {
        super(n);
    }

    @Override
    public int getSubTypeCount() {
        return 3;
    }

    @Override
    public synchronized void reset() {
        reset2();
    }

    @Override
    public synchronized int getSolidCount() {
        return this.edgeCount;
    }

    @Override
    public synchronized IntIterator getSolidIterator() {
        // Edges are numbered from 1 to the edge count.
        return Util.succession(1, getSolidCount());
    }

    @Override
    public final int getEntityIndex(int localEdgeIndex, int localVertexIndex) {
        if (localVertexIndex >= 0 && localVertexIndex <= 1) {
            return BASE_INDEX + 1 + getEdgeVertexArray()[(2 * (localEdgeIndex - 1)) + localVertexIndex];
        }
        Messages.error("Failed to get polygon vertex ID: Local vertex index out of range");
        return 0;
    }

    @Override
    public synchronized void transformSolid(int edge, PAN_CtlPoint start, PAN_CtlPoint end) {
        getEdgeVertexPoint(edge, 0, start);
        getEdgeVertexPoint(edge, 1, end);
    }

    public final PAN_CtlPoint getEdgeVertexPoint(int edge, int localVertexIndex, PAN_CtlPoint point) {
        return getPoint(getEntityIndex(edge, localVertexIndex), point);
    }

    @Override
    public int getIndexOf(Object object, int n) {
        if (n == 0) {
            AttributeTable attributes = getAttributes();
            return attributes != null ? attributes.lookupAttributeIndex(object, BASE_INDEX) : BASE_INDEX;
        }
        MeshTopology topology = getTopology();
        return topology != null ? topology.getEdgeColor(object, n) : BASE_INDEX;
    }

    @Override
    public synchronized boolean intersects(PAN_CtlPoint from, PAN_CtlPoint to, double tolerance, List results, GeometryContext context) {
        if (getStyle() == null || getStyle().isValid()) {
            Messages.error("Failed to perform wire ray tracing: Topology not available");
            return false;
        }
        return findIntersections(from, to, tolerance, results, false);
    }

    @Override
    public final synchronized GeomSurface getSurfaceForPlane(PAN_CtlPlane plane, Tesselator tesselator) {
        Object sectionInfo = getAttributes().lookupAttribute(AttributeTable.SECTION_EDGES_KEY, BASE_INDEX);
        if (!(sectionInfo instanceof List)) {
            Messages.error("getSectionFaces called on a wire with invalid section info");
            return null;
        }
        List regions = (List) sectionInfo;
        if (regions.isEmpty()) {
            return null;
        }
        return buildSectionFaces(plane, regions, tesselator);
    }

    /**
     * Builds a triangle mesh from the section regions; each region is a list of loops,
     * each loop a list of topology face ids whose vertices form its outline.
     */
    private GeomSurface buildSectionFaces(PAN_CtlPlane plane, List regions, Tesselator tesselator) {
        TriangleMesh triangleMesh = new TriangleMesh(BASE_INDEX, 1);
        int edgeTotal = BASE_INDEX;
        int vertexTotal = BASE_INDEX;
        int regionCount = regions.size();
        int[] edgeCounts = new int[regionCount];
        int[][] loopVertexCounts = new int[regionCount][];
        // First pass only counts: each face id adds its vertex id list minus the last entry, and
        // one edge. A loop of two faces with 4 and 3 ids gives 3 + 2 = 5 vertices and 2 edges.
        for (int region = BASE_INDEX; region < regionCount; region++) {
            List regionLoops = (List) regions.get(region);
            loopVertexCounts[region] = new int[regionLoops.size()];
            for (int loop = BASE_INDEX; loop < regionLoops.size(); loop++) {
                List loopFaces = (List) regionLoops.get(loop);
                int[] counts = loopVertexCounts[region];
                int index = loop;
                for (Integer faceId : (List<Integer>) loopFaces) {
                    counts[index] = counts[index] + (getTopology().getEdgeVertexIds(faceId.intValue()).length - 1);
                }
                vertexTotal += loopVertexCounts[region][loop];
                edgeCounts[region] = edgeCounts[region] + loopFaces.size();
            }
            edgeTotal += edgeCounts[region];
        }
        // Room for every counted vertex is reserved before any is added.
        triangleMesh.setCapacity(vertexTotal);
        triangleMesh.ensureCapacity(vertexTotal);
        MeshTopology meshTopology = new MeshTopology(triangleMesh, edgeTotal, regionCount);
        triangleMesh.setTopology(meshTopology);
        // Section faces are attached to the topology only when this wire is pickable.
        boolean isPickable = isPickable();
        triangleMesh.setTopologyEnabled(isPickable);
        int[][] regionEdges = new int[regionCount][];
        int[][][] regionLoopVertices = new int[regionCount][][];
        // Second pass copies each vertex's coordinates into the new mesh through the shared
        // scratch point, keeps the new indices per loop and adds one topology edge per face id.
        for (int region = BASE_INDEX; region < regionCount; region++) {
            List regionLoops = (List) regions.get(region);
            regionEdges[region] = new int[edgeCounts[region]];
            regionLoopVertices[region] = new int[regionLoops.size()][];
            int edgeIndex = BASE_INDEX;
            for (int loop = BASE_INDEX; loop < regionLoops.size(); loop++) {
                List loopFaces = (List) regionLoops.get(loop);
                regionLoopVertices[region][loop] = new int[loopVertexCounts[region][loop]];
                int vertexIndex = BASE_INDEX;
                for (Integer faceId : (List<Integer>) loopFaces) {
                    int[] faceVertices = getTopology().getEdgeVertexIds(faceId.intValue());
                    int length = faceVertices.length - 1;
                    int[] edgeVertices = new int[length];
                    for (int k = BASE_INDEX; k < length; k++) {
                        regionLoopVertices[region][loop][vertexIndex++] = edgeVertices[k] = triangleMesh.addVertex(getPoint(faceVertices[k], tmpPoints[BASE_INDEX]));
                    }
                    regionEdges[region][edgeIndex++] = meshTopology.addEdge(edgeVertices);
                }
            }
        }
        PAN_CtlPoint normal = plane.getNormal();
        SectionTessellator sectionTessellator = new SectionTessellator(triangleMesh, tesselator);
        for (int region = BASE_INDEX; region < regionLoopVertices.length; region++) {
            // All loops of a region are tessellated together along the plane normal; a result of 0
            // marks failure, and that region gets no face.
            int face = sectionTessellator.tessellate(regionLoopVertices[region], normal);
            if (face == 0) {
                Messages.error("Poly-polygon tessellation failed in shaded sectioning.");
            } else if (isPickable) {
                sectionTessellator.attachFace(face, meshTopology.addSectionFace(regionEdges[region], (short) 16));
            }
        }
        sectionTessellator.close();
        meshTopology.pack();
        return triangleMesh;
    }

    @Override
    public int getOrderCount(int n) {
        return n == 9 ? getLevel() : n == 8 ? getSolidCount() : BASE_INDEX;
    }

    @Override
    public synchronized int getCurveKind(int n) {
        Messages.error("Wires have no faces");
        return BASE_INDEX;
    }

    @Override
    public synchronized double getCurveLength(int n) {
        return 0.0d;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointH(int n, PAN_CtlPoint point) {
        Messages.error("Wires have no faces");
        return null;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointI(int n, PAN_CtlPoint point) {
        Messages.error("Wires have no faces");
        return null;
    }

    @Override
    public synchronized int getCurveOrder(int n) {
        Messages.error("Wires have no faces");
        return BASE_INDEX;
    }

    @Override
    public int getCurveFlag(int n, int n2) {
        return BASE_INDEX;
    }

    @Override
    public int getCurveEnd(int n, int n2) {
        // Computed without stored data: n of 2 and n2 of 1 give 1 + 1 + 3 = 5.
        return 1 + n2 + (3 * (n - 1));
    }

    @Override
    public boolean read(ConvertedInputStream stream) throws MeshIOException {
        MeshTopology meshTopology = getTopology();
        int capacity = getCapacity();
        try {
            for (int i = BASE_INDEX; i < capacity; i++) {
                for (int j = BASE_INDEX; j < 3; j++) {
                    this.vertexBuffer[j] = stream.readFloat();
                }
                addVertexCoords(this.vertexBuffer);
            }
        } catch (IOException unused) {
            throw new MeshIOException("Failed to restore wire vertices from the stream");
        }
        int[] polyline = null;
        int fill = BASE_INDEX;
        int polylineIndex = BASE_INDEX;
        int startVertex = BASE_INDEX;
        int lastEdge = BASE_INDEX;
        int storedEdgeCount = getStoredEdgeCount();
        try {
            for (int edge = BASE_INDEX; edge < storedEdgeCount; edge++) {
                int endVertex = stream.readInt();
                // a zero starts a new polyline and is followed by its first two vertices
                if (endVertex == 0) {
                    if ((startVertex = stream.readInt()) == 0 || (endVertex = stream.readInt()) == 0) {
                        throw new MeshIOException("Inconsistence in edge stream");
                    }
                    // A marker after earlier edges closes the previous polyline: the start of each
                    // of its edges, then the end of its last. If edges 1 to 3 formed it, the
                    // marker read for the fourth edge yields four entity indices.
                    if (edge > lastEdge) {
                        polyline = new int[(edge - lastEdge) + 1];
                        do {
                            lastEdge++;
                            polyline[fill++] = getEntityIndex(lastEdge, BASE_INDEX);
                        } while (lastEdge < edge);
                        polyline[fill] = getEntityIndex(lastEdge, 1);
                        meshTopology.setEdge(polylineIndex++, polyline);
                        fill = BASE_INDEX;
                    }
                }
                // Each edge starts where the previous one ended, so after a marker only end
                // vertices are read.
                addEdge(startVertex - 1, endVertex - 1);
                startVertex = endVertex;
            }
        } catch (IOException unused) {
            throw new MeshIOException("Failed to restore wire edges from the stream");
        }
        // The last polyline, covering the edges after the final marker, is built once the loop
        // ends.
        if (storedEdgeCount > 0) {
            polyline = new int[(storedEdgeCount - lastEdge) + 1];
            do {
                lastEdge++;
                polyline[fill++] = getEntityIndex(lastEdge, BASE_INDEX);
            } while (lastEdge < storedEdgeCount);
            polyline[fill] = getEntityIndex(lastEdge, 1);
        }
        // When none of the mask bits are set in the flags, the last polyline takes the next slot;
        // otherwise it is appended with addEdge.
        if ((getFlags() & 0xf0b) == 0) {
            meshTopology.setEdge(polylineIndex, polyline);
        } else {
            meshTopology.addEdge(polyline);
        }
        setTopologyEnabled(true);
        meshTopology.pack();
        return true;
    }

    @Override
    public void setup(MeshStreamReader reader) throws IllegalArgumentException {
        // A wire mesh reads its own edges and takes no attribute reader, so this always throws.
        throw new IllegalArgumentException("AutoVue wire mesh has no polygon attribute reader");
    }

    final int getStoredEdgeCount() {
        return this.storedEdgeCount;
    }

    final void setStoredEdgeCount(int n) {
        this.storedEdgeCount = n;
    }

    final int getEdgeCapacity() {
        // Two array slots per edge; 0 before allocation.
        return getEdgeVertexArray() == null ? BASE_INDEX : getEdgeVertexArray().length / 2;
    }

    final void allocateEdges(int n) {
        // The allocation cannot exceed the stored edge total.
        if (n < 0 || n > getStoredEdgeCount()) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        setEdgeVertexArray(new int[2 * n]);
    }

    final void setEdgeCount(int n) {
        if (n < 0 || n > getEdgeCapacity()) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        this.edgeCount = n;
    }

    final int addEdge(int start, int end) {
        // Writes the pair into the next free slots and returns the new count, which is the 1-based
        // number of the added edge. A full array throws from the store itself, and a missing one
        // is reported as ArrayIndexOutOfBoundsException as well.
        int count = getSolidCount();
        try {
            getEdgeVertexArray()[2 * count] = start;
            getEdgeVertexArray()[(2 * count) + 1] = end;
            int next = count + 1;
            setEdgeCount(next);
            return next;
        } catch (NullPointerException unused) {
            throw new ArrayIndexOutOfBoundsException(count + 1);
        }
    }

    final int[] getEdgeVertexArray() {
        return this.edgeVertexPairs;
    }

    final void setEdgeVertexArray(int[] pairs) {
        this.edgeVertexPairs = pairs;
    }

    @Override
    protected MeshReader createFormat(ConvertedInputStream stream) throws MeshIOException {
        return this;
    }

    @Override
    protected void readData(ConvertedInputStream stream) throws MeshIOException {
        try {
            setCapacity(stream.readInt());
            setStoredEdgeCount(stream.readInt());
            allocateCoords(getCapacity());
            allocateEdges(getStoredEdgeCount());
        } catch (IOException unused) {
            throw new MeshIOException("Failed to read mesh size");
        }
    }

    @Override
    protected synchronized void reset2() {
        super.reset2();
        setEdgeCount(BASE_INDEX);
        setStoredEdgeCount(BASE_INDEX);
        setEdgeVertexArray(null);
    }
}
