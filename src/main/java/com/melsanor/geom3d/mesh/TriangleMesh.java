/*
 * Stores a triangle mesh as flat index arrays with three entries per triangle: row 0 of
 * polygonIndices holds vertex indices and row 1 holds normal indices. When normals are compressed
 * into normalBits, each triangle corner instead owns the normal at its own position. Most public
 * accessors take 1-based polygon, vertex and normal numbers and translate them to 0-based array
 * slots. When a MeshVertex reducer is attached, the active polygon and vertex counts are delegated
 * to it and moved one coarsen or refine step at a time. A SpatialGrid is built lazily and shared
 * by the VoxelRayCaster and SectionPerformer, while computeAdjacency pairs opposite half-edges
 * through the inner LongIntMap to fill the neighbor table used for silhouette enumeration.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.GeometryFactory;
import com.melsanor.geom3d.RayHit;
import com.melsanor.geom3d.TriangleSource;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.GeometryData;
import com.melsanor.util.BitArray;
import com.melsanor.util.CtlPointArray;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A mesh represented as a sequence of triangles, with optional multi-resolution
 * reduction of the number of triangles.
 */
public class TriangleMesh extends AbstractMesh implements GeomSurface, GeomCounts {
    /**
     * Threshold for dot products: silhouette edges need a product at or below it, and
     * computeNormal flips a face normal whose dot with the summed vertex normals falls below it.
     */
    private static final double ZERO = 0.0;
    /**
     * Upper bound on the cross-product norm of two face normals for computeAdjacency to treat
     * their faces as lying in one plane; with unit normals that norm is the sine of the angle
     * between them, so this allows about 0.057 degrees from parallel or antiparallel.
     */
    private static final double EPSILON = 0.001;
    /**
     * Only setPolygonCountRaw writes it; with a reducer attached, setPolygonCountAtLevel updates
     * the reducer's valence instead.
     */
    private int polygonCount = 0; // number of polygons at current resolution
    /**
     * Written only in getCountFromStream when coarsening stops more than the tolerance above a
     * nonzero request; 0 means nothing has been recorded yet.
     */
    private int minPolygonCount = 0; // minimum number of polygons that was active
    private int loadedNormalCount = 0; // number of loaded normals
    /**
     * Starts at -1 until readData or a clone sets it; it bounds allocatePolygons and
     * ensurePolygonCapacity and is what getPointCount returns.
     */
    private int maxPolygonCount = -1; // overall number of polygons
    /**
     * Caps ensureNormalCapacity and allocateNormals; readData takes it from the stream header.
     */
    private int maxNormals = 0; // overall number of normals
    private float[] normalCoords = null; // normal coordinates
    private BitArray normalBits = null; // normals compressed to bits
    /**
     * Decodes normalBits codes into points in getTopologyPoint; readData creates it with the same
     * code length as normalBits.
     */
    private PolarPointTable normalCompressor = null;
    /**
     * Each row holds three 0-based entries per triangle, row 0 for vertex indices and row 1 for
     * normal indices; the allocators create only row 0 when normalBits is set, because normal
     * positions are then implied by corner position.
     */
    private int[][] polygonIndices = (int[][]) null; // vertex / normal indices
    private MeshVertex multiResolution = null; // multi-resolution vertex reducer
    /**
     * Lazily created by getEdgeCache and shared by the ray tracer and the sectioner; isFlagSet
     * reports it as present only when it is built.
     */
    private SpatialGrid edgeCache = null; // spatial grid
    private SectionPerformer sectionCache = null;
    private VoxelRayCaster rayTracer = null; // ray tracer
    /**
     * One entry per triangle corner edge, holding a 1-based partner edge id: positive when the
     * faces differ in normal, negative when coplanar, 0 when unpaired. It stays null until
     * computeAdjacency runs.
     */
    private int[] neighbors = null; // neighboring edges
    /**
     * Divisor that setAllocation uses to split the total sizes into rounding steps, so it must be
     * nonzero there.
     */
    private int allocationLevels = 0;

    /**
     * Delegates with a single allocation level, so setAllocation rounds against the full totals,
     * and logs a debug note on every use.
     */
    public TriangleMesh(int iType) {
        this(iType, 1);
        Messages.debugMsg("(JVueMesh) Don't use this constructor please");
    }

    /**
     * iAllocationLevels is kept for setAllocation, which divides the total polygon, normal and
     * vertex counts by it.
     */
    public TriangleMesh(int iType, int iAllocationLevels) {
        super(iType);
        allocationLevels = iAllocationLevels;
    }

    @Override
    public int getSubTypeCount() {
        return 1;
    }

    /**
     * Releases the reducer, grid, sectioner and ray tracer and clears the normal decoding tables
     * before reset2 clears counts and arrays. The references are nulled afterwards, so the next
     * lazy getter builds fresh objects.
     */
    @Override
    public void reset() {
        if (multiResolution != null) {
            multiResolution.release();
        }
        if (edgeCache != null) {
            edgeCache.release();
        }
        if (sectionCache != null) {
            sectionCache.release();
        }
        if (rayTracer != null) {
            rayTracer.release();
        }
        if (normalCompressor != null) {
            normalCompressor.clearTables();
        }
        reset2();
        normalCoords = null;
        polygonIndices = (int[][]) null;
        neighbors = null;
        multiResolution = null;
        edgeCache = null;
        sectionCache = null;
        rayTracer = null;
        normalCompressor = null;
        normalBits = null;
    }

    final BitArray getNormalBits() {
        return normalBits;
    }

    /**
     * Returns polygonCount, the bound that the loops over 1-based polygons below use as their last
     * polygon number.
     */
    @Override
    public final int getCountA() {
        return polygonCount;
    }

    /**
     * Returns the highest normal index in use.
     */
    public final int getMaxVertexIndex() {
        int maxIndex = 0;
        // Without a reducer the loaded normal count is the answer; with compressed normals every
        // active corner has its own normal, so 40 triangles give 3 * 40 = 120.
        if (getMultiResolution() == null) {
            maxIndex = loadedNormalCount;
        } else {
            if (normalBits != null) {
                maxIndex = 3 * getCountA();
            } else {
                // mesh doesn't have separate array of normals
                // max index is maximum of all indices from polygon normals
                for (int polygon = getCountA(); polygon > 0; polygon--) {
                    // Scans 1-based polygons from getCountA() down to 1. The result is the largest
                    // 1-based normal index found, or 0 when there are no polygons.
                    for (int vertex = 0; vertex < 3; vertex++) {
                        int normalIndex = getNormalIndex(polygon, vertex);
                        if (normalIndex > maxIndex) {
                            maxIndex = normalIndex;
                        }
                    }
                }
            }
        }
        return maxIndex;
    }

    @Override
    public final IntIterator getEdgeIterator() {
        return Util.succession(1, getCountA());
    }

    @Override
    public final int getIndexBetween(int polygon, int vertex) {
        // Takes a 1-based polygon and a 0-based corner 0..2 and returns a 1-based vertex index;
        // entries are stored 0-based, so polygon 2 corner 1 reads slot 4 and adds 1.
        int[] indices = polygonIndices[0];
        --polygon;
        return indices[vertex + 3 * polygon] + 1;
    }

    //counted from 1
    public final int getNormalIndex(int polygon, int vertex) {
        // Compressed normals are laid out one per corner in triangle order, so the index is
        // computed rather than stored: polygon 2 corner 1 gives 1 + 3 * 1 + 1 = 5.
        if (normalBits != null) {
            polygon--;
            return vertex + 3 * polygon + 1;
        } else {
            int[] indices = polygonIndices[1];
            --polygon;
            return indices[vertex + 3 * polygon] + 1;
        }
    }

    @Override
    public final IntIterator getLoopIterator(int loop) {
        // Without pickable topology, the loop value is handed straight to Util.succession instead
        // of filtering polygons by topology.
        if (!isPickable()) {
            return Util.succession(loop, 1);
        }
        return new IntIterator() {
            private int counter = 0;
            // Initialised after counter because field initialisers run in declaration order, so
            // the first match is already located when the iterator is built.
            private boolean pending = findNext();

            @Override
            public boolean hasNext() {
                return pending;
            }

            @Override
            public int next() throws NoSuchElementException {
                if (!hasNext()) {
                    throw new NoSuchElementException("Out of enumerator scope");
                }
                // counter already points one past the matched 0-based slot, so the value returned
                // is the 1-based polygon number: a match at slot 4 returns 5.
                int current = counter;
                pending = findNext();
                return current;
            }

            private boolean findNext() {
                boolean found = false;
                MeshTopology topology = getTopology();
                int total = getCountA();
                // The post-increment tests slot counter and leaves counter on the following slot,
                // which is both the resume point and the 1-based number of the match.
                while (counter < total && !found) {
                    found = topology.getCurveOrder(counter++) == loop;
                }
                return found;
            }
        };
    }

    @Override
    public final Enumeration getEnumerationAt(final PAN_CtlPoint direction) {
        // No edges are enumerated unless the mesh is pickable and the neighbor table is available;
        // computeAdjacency builds the table on first use.
        final boolean skip = !isPickable() || !computeAdjacency();
        return new Enumeration() {
            private int index = 0;
            private boolean hasMore = advance();
            // Every nextElement call fills and returns this same two-point array, so a caller must
            // copy the points before asking for the next edge.
            private PAN_CtlPoint[] pair = {new PAN_CtlPoint(), new PAN_CtlPoint()};

            @Override
            public boolean hasMoreElements() {
                return hasMore;
            }

            @Override
            public Object nextElement() {
                if (!hasMoreElements()) {
                    throw new NoSuchElementException("Out of enumeration scope");
                }
                // We need to return pair of points that represent the contour
                int polygon = getPolygonIndex(index);
                // index is already the 1-based id of the found edge, so (index + 2) % 3 is the
                // corner the edge starts at and index % 3 the corner it ends at; for id 5 that is
                // corner 1 to corner 2 of triangle 2.
                getVertexPoint(polygon, (index + 2) % 3, pair[0]);
                getVertexPoint(polygon, index % 3, pair[1]);
                // Searching for the next edge here keeps hasMore correct for the following
                // hasMoreElements call.
                hasMore = advance();
                return pair;
            }

            /*
             * Advances to the next edge with a neighbor whose two faces have normals
             * pointing to opposite sides of the direction.
             */
            private boolean advance() {
                if (skip) {
                    return false;
                }
                boolean hasNext = false;
                while (true) {
                    // Find the next edge that has a neighbor
                    while ((hasNext = (index < getVertexIndexCount())) && (getNeighbor(index++) == 0)) {
                    }
                    // The scan leaves index one past the 0-based edge it stopped on, which is that
                    // edge's 1-based id. getNeighbor turns coplanar (negative) entries into 0, so
                    // only edges whose faces differ in normal are candidates.
                    if (!hasNext) {
                        return false;
                    }
                    // Separate scratch slots 3 and 4 keep both normals alive, since computeNormal
                    // itself overwrites slots 0 to 2.
                    PAN_CtlPoint normalA = computeNormal(getPolygonIndex(index), tmpPoints[3]);
                    // index - 1 is the 0-based edge, whose table entry is the partner's 1-based
                    // edge id; getPolygonIndex maps that id to the neighbouring triangle.
                    PAN_CtlPoint normalB = computeNormal(getPolygonIndex(getNeighbor(index - 1)), tmpPoints[4]);
                    // The edge is a silhouette when the two face normals lie on opposite sides of
                    // direction, or one is perpendicular to it, so the product of the dot products
                    // is at most zero. Otherwise the search continues with the next edge.
                    if (direction.dot(normalA) * direction.dot(normalB) <= ZERO) {
                        // Both halves of a pair hold positive entries, so a silhouette edge is
                        // reported once from each of its faces, with its endpoints in opposite
                        // order.
                        return true;
                    }
                }
            }
        };

    }

    //counted from 1
    public final PAN_CtlPoint getTopologyPoint(int i, PAN_CtlPoint point) {
        // Compressed normals decode the code stored at 0-based slot i - 1; uncompressed ones read
        // three floats starting at 3 * (i - 1) and allocate a point only when none is passed.
        if (normalBits != null) {
            return normalCompressor.toPoint(normalBits.getValue(i - 1), point);
        } else {
            int index = 3 * (i - 1);
            float[] coords = normalCoords;
            if (point == null) {
                point = new PAN_CtlPoint();
            }
            point.setPoint(coords[index], coords[index + 1], coords[index + 2]);
            return point;
        }
    }

    @Override
    final public void transformPoints(int polygon, PAN_CtlPoint[] points, PAN_CtlPoint[] normals) {
        // Fills the given arrays in place with the three corners and normals of a 1-based polygon,
        // reusing existing elements; either array may be null to skip it.
        int vertex = 0;
        for (; vertex < 3; vertex++) {
            if (points != null) {
                points[vertex] = getVertexPoint(polygon, vertex, points[vertex]);
            }
            if (normals != null) {
                normals[vertex] = getNormalPoint(polygon, vertex, normals[vertex]);
            }
        }
    }

    //counted from 1
    public final PAN_CtlPoint getVertexPoint(int polygon, int vertex, PAN_CtlPoint point) {
        // The polygon is 1-based and the vertex a 0-based corner; getPoint receives the resulting
        // 1-based vertex index.
        return getPoint(getIndexBetween(polygon, vertex), point);
    }

    //counted from 1
    public final PAN_CtlPoint getNormalPoint(int polygon, int vertex, PAN_CtlPoint point) {
        return getTopologyPoint(getNormalIndex(polygon, vertex), point);
    }

    //counted from 1
    @Override
    public final int getFaceCount(int i) {
        // Shifts the 1-based polygon to the topology's 0-based curve order and returns the colour
        // attribute id of that order; the result is 0 when there is no topology.
        int count = 0;
        MeshTopology iFaceset = getTopology();
        if (iFaceset != null) {
            count = iFaceset.getFaceColorId(GeometryEntity.COLOR_ATTRIBUTE, iFaceset.getCurveOrder(i - 1));
        }
        return count;
    }

    public final Integer getPolygonAttributeObject(int i) {
        // Same lookup as getFaceCount(int), but it returns the stored attribute object, or null
        // without topology; the cast needs the stored value to be an Integer.
        Integer attribute = null;
        MeshTopology iFaceset = getTopology();
        if (iFaceset != null) {
            attribute = (Integer) iFaceset.getFaceColor(GeometryEntity.COLOR_ATTRIBUTE, iFaceset.getCurveOrder(i - 1));
        }
        return attribute;
    }

    /**
     * Returns this mesh as counts provider when it has multi-resolution support.
     */
    @Override
    public GeomCounts getCounts() {
        return (getMultiResolution() == null) ? (null) : this;
    }

    @Override
    public boolean intersects(PAN_CtlPoint origin, PAN_CtlPoint norm, double toler, List foundParams, GeometryContext ctx) {
        RayWorkspace workspace;
        // The ray tracer is created on first use and attached to the shared spatial grid; if
        // attaching fails, the query ends with false.
        if (getRayTracer() == null) {
            if (!initRayTracer()) {
                Messages.error("Failed to initialize mesh ray tracing: Mesh " + getTypeCode());
                return false;
            }
        }
        // A workspace and a RayParams object are cached on the context and reused by later queries
        // that go through the same context.
        workspace = (RayWorkspace) ctx.getUserData();
        if (workspace == null) {
            workspace = new RayWorkspace();
            ctx.setUserData(workspace);
        }
        RayParams rayParams = (RayParams) ctx.getAuxData();
        if (rayParams == null) {
            rayParams = new RayParams();
            ctx.setAuxData(rayParams);
        }
        rayParams.set(origin, norm, toler, (ctx == null) ? (false) : ctx.isReversed());
        // Size of the result list before tracing, so the filter below only touches hits added by
        // this call.
        int foundHits = foundParams.size();
        List foundHitsList = new ArrayList();
        if (!getRayTracer().intersectRay(rayParams, foundHitsList, foundParams, workspace)) {
            return false;
        }
        if (isPickable()) {
            // adjust marked mesh
            MeshTopology topology = getTopology();
            // Walks only the new hits. A hit the topology rejects is removed in place, and the
            // index stays put so that the element shifted into that slot is tested next.
            while (foundHits < foundParams.size()) {
                RayHit hit = (RayHit) foundParams.get(foundHits);
                if (!topology.traceHit(hit)) {
                    foundParams.remove(foundHits);
                } else {
                    foundHits++;
                }
            }
        }
        // After the grid query and the filter, findIntersections receives the same list with its
        // last argument true; its failure also makes the result false.
        if (!findIntersections(origin, norm, toler, foundParams, true)) {
            return false;
        }
        return true;
    }

    @Override
    public final GeomSolid getSolidForPlane(PAN_CtlPlane plane, CtlPointArray polyList) {
        // returns sectioned solid
        GeomSolid resultSolid = null;
        // The sectioner is built lazily on the shared grid; if that fails, null is returned.
        if (getSectioner() == null) {
            if (!initSectioner()) {
                Messages.debugMsg("Failed to Initialize mesh sectionning");
                return resultSolid;
            }
        }
        resultSolid = getSectioner().computeSection(plane, polyList);
        if (resultSolid != null) {
            // sync bounding box of the result with source mesh
            ((AbstractMesh) resultSolid).setBoundingBox(getRange((PAN_CtlRange) null));
            // A pickable result also gets its topology marked modified after the bounding box
            // change.
            if (resultSolid.isPickable()) {
                ((AbstractMesh) resultSolid).getTopology().markModified();
            }
        }
        return resultSolid;
    }

    /** Returns true if the neighbor table is built. */
    public boolean hasNeighbors() {
        return neighbors != null;
    }

    @Override
    public boolean isFlagSet(byte flag) {
        // Every bit set in flag must be satisfied: bits 1 and 2 need a built spatial grid and bit
        // 4 needs the neighbor table. A flag of 0 is always satisfied.
        boolean hasEdgeCache = (edgeCache != null) && edgeCache.isBuilt();
        return ((flag & 2) == 0 || hasEdgeCache)
               && ((flag & 4) == 0 || neighbors != null)
               && ((flag & 1) == 0 || hasEdgeCache);
    }

    @Override
    public void setFlag(byte flag) {
        // Releases the structures for each set bit rather than recording a state. Bit 2 drops the
        // ray tracer together with the grid because the tracer is attached to that grid.
        if ((flag & 2) != 0) {
            if (edgeCache != null) {
                if (rayTracer != null) {
                    rayTracer.release();
                    rayTracer = null;
                }
                edgeCache.release();
                edgeCache = null;
            }
        }
        if ((flag & 4) != 0) {
            if (neighbors != null) {
                neighbors = null;
            }
        }
        // Bit 1 releases only the sectioner; the grid stays unless bit 2 is also set.
        if ((flag & 1) != 0) {
            if (sectionCache != null) {
                sectionCache.release();
                sectionCache = null;
            }
        }
    }

    /** Returns overall number of polygons in this mesh. */
    @Override
    public final int getPointCount() {
        return maxPolygonCount;
    }

    /** Returns number of polygons available in this mesh. */
    @Override
    public final int getFaceCount() {
        // Copied to a local so that the null test and the call use the same reducer; with a
        // reducer, the count is its valence.
        MeshVertex mrm = this.multiResolution;
        return (mrm == null) ? getCountA() : mrm.getValence();
    }

    @Override
    public final int readFrom(GeometryData param) {
        // A MeshCache on the parameter can report more mapped polygons than are active, and the
        // larger count wins.
        int count = getFaceCount();
        if ((param != null) && (param.getCache() instanceof MeshCache)) {
            count = Math.max(count, ((MeshCache) param.getCache()).getNumMappedPolygons());
        }
        return count;
    }

    @Override
    public int getCountFiltered(int count, boolean test) {
        return getCountFromStream(count, null, test);
    }

    /** Sets the number of polygons at the given resolution level. */
    @Override
    public synchronized int getCountFromStream(int count, GeometryData param, boolean test) {
        int limit;
        // Without a reducer the count cannot change, so the current active count is returned as
        // is.
        if (getMultiResolution() == null) {
            Messages.debugMsg("Failed to set polygon number: mesh don't have multi-resolution support");
            return getCountA();
        }
        // Lowering: when a GeometryData is given, its cache is created if needed and the current
        // state is written to it before any coarsening step.
        if (count < getCountA()) {
            if (param != null) {
                if (!(param.getCache() instanceof MeshCache)) {
                    param.setCache(new MeshCache(this));
                }
                ((MeshCache) param.getCache()).writeCache(param);
            }
            // Coarsens one step at a time until the active count is at or below the request or the
            // reducer refuses.
            while ((count < getCountA()) && getMultiResolution().coarsen()) {
                ;
            }
            // Record minimum number of polygons that was active
            limit = (int) Math.max(25, getPointCount() * 0.01);
            // The tolerance is 1% of all polygons but at least 25. With 10,000 polygons it is 100,
            // so coarsening that sticks at 3,200 for a request of 3,000 is 200 above and updates
            // minPolygonCount.
            if (getCountA() - count > limit && count != 0) {
                minPolygonCount = (minPolygonCount == 0) ? (getCountA()) : Math.min(getCountA(), minPolygonCount);
            }
            // With test set, the arrays are shrunk to the new active size; a request of 0 also
            // finishes the cache write.
            if (test) {
                compact();
            }
            if ((count == 0) && test && (param != null)) {
                ((MeshCache) param.getCache()).finishWrite(param);
            }
        } else {
            if (count > getCountA()) {
                // Raising: the target comes from the cache's restore step when a MeshCache is
                // present, and is otherwise capped at getFaceCount().
                limit = count;
                if ((param != null) && param.getCache() instanceof MeshCache) {
                    limit = ((MeshCache) param.getCache()).restoreMesh(param, limit);
                } else {
                    limit = Math.min(count, getFaceCount());
                }
                // Refines until the target is reached or the reducer refuses; the returned count
                // is what was actually reached, which can differ from the request.
                while (limit > getCountA() && getMultiResolution().refine()) {
                    ;
                }
            }
        }
        return getCountA();
    }

    /**
     * Rounds each requested size up against a step of total / allocationLevels and caps it at the
     * total, unless the request already equals the total. With 1,000 polygons and 4 levels the
     * step is 250, so a request of 300 becomes ceil(300 / 250 * 251) = 302. The step uses integer
     * division, so a total below the level count gives step 0, an infinite ratio and, after the
     * cap, the full total.
     */
    public boolean setAllocation(int maxPolygons, int maxVertices, int maxNormals) {
        int allocationPolygons = maxPolygons;
        if (allocationPolygons != getPointCount()) {
            final double step = getPointCount() / allocationLevels;
            allocationPolygons = (int) Math.ceil((allocationPolygons / step) * (step + 1));
            if (allocationPolygons > getPointCount()) {
                allocationPolygons = getPointCount();
            }
        }
        int allocatedNormals = maxNormals;
        if (allocatedNormals != getMaxNormals()) {
            final double step = getMaxNormals() / allocationLevels;
            allocatedNormals = (int) Math.ceil((allocatedNormals / step) * (step + 1));
            if (allocatedNormals > getMaxNormals()) {
                allocatedNormals = getMaxNormals();
            }
        }
        int allocatedVertices = maxVertices;
        if (allocatedVertices != getCapacity()) {
            final double step = getCapacity() / allocationLevels;
            allocatedVertices = (int) Math.ceil((allocatedVertices / step) * (step + 1));
            if (allocatedVertices > getCapacity()) {
                allocatedVertices = getCapacity();
            }
        }
        // Polygon capacity is grown first. Compressed normals then reserve three codes per polygon
        // slot, uncompressed ones a float array for the rounded normal count, and the base class
        // reserves the vertex store last.
        ensurePolygonCapacity(allocationPolygons);
        if (normalBits != null) {
            normalBits.ensureCapacity(3 * allocationPolygons);
        } else {
            ensureNormalCapacity(allocatedNormals);
        }
        super.reserve(allocationPolygons, allocatedVertices);
        return true;
    }

    @Override
    protected void compact() {
        Messages.debugMsg("JVueMesh::releaseMemory");
        // Trims the arrays to what the active mesh uses: index rows to exactly three entries per
        // active polygon, and normals to the count getMaxVertexIndex reports.
        int polys = getCountA();
        if (polygonIndices != null && polygonIndices[0] != null) {
            // Shrink the index arrays if they hold more than needed
            if (polygonIndices[0].length > polys * 3) {
                // The compressed layout has no normal index row, so only row 0 is copied.
                if (normalBits != null) {
                    int[][] newPI = new int[1][polys * 3];
                    System.arraycopy(polygonIndices[0], 0, newPI[0], 0, newPI[0].length);
                    polygonIndices = newPI;
                } else {
                    int[][] newPI = new int[2][polys * 3];
                    System.arraycopy(getPolygonIndices()[0], 0, newPI[0], 0, newPI[0].length);
                    System.arraycopy(getPolygonIndices()[1], 0, newPI[1], 0, newPI[0].length);
                    polygonIndices = newPI;
                }
                setPolygonCountAtLevel(getCountA());
            }
        }
        // When trimming happens, the loaded normal count is lowered to the number of normals kept.
        int vertices = getMaxVertexIndex();
        if (normalBits != null) {
            if (normalBits.size() > vertices) {
                normalBits.setSize(vertices);
                setLoadedNormalCount(vertices);
            }
        } else {
            if ((getNormalCoords() != null) && (getNormalCoords().length > (vertices * 3))) {
                float[] newNC = new float[vertices * 3];
                System.arraycopy(getNormalCoords(), 0, newNC, 0, newNC.length);
                setNormalCoords(newNC);
                setLoadedNormalCount(vertices);
            }
        }
        // The vertex count is taken before super.compact, and the reducer trims its neighbor data
        // to that value.
        int size = size();
        super.compact();
        if (getMultiResolution() != null) {
            getMultiResolution().trimNeighbors(size);
        }
    }

    @Override
    public final int getCountIndex(int vertices) {
        // Throws instead of estimating when no reducer is attached.
        if (getMultiResolution() == null) {
            Messages.debugMsg("Failed to get resolution level");
            throw new IllegalStateException("Mesh don't have multi-resolution support");
        }
        // The argument is clamped to the total polygon count, and a negative value yields -1.
        if (vertices > getPointCount()) {
            vertices = getPointCount();
        }
        if (vertices < 0) {
            return -1;
        }
        // Below the current face count, the reducer's history is walked from its marker. Each
        // valid neighbor entry adds its record's polygon count until the request is reached, and
        // the answer is the capacity minus the number of entries passed.
        if (vertices < getFaceCount()) {
            MeshVertex mesh = getMultiResolution();
            int numPoly = mesh.getMarker();
            int neighbor = mesh.getDepth();
            int record = 0;
            MeshVertex.ResolutionHistory history = mesh.getHistory();
            try {
                // Position vertex and polygon position at the right places
                while (numPoly < vertices) {
                    int adj = 0;
                    if (mesh.getNeighbor(neighbor) != -1) {
                        // step if at valid record
                        numPoly += history.getRecordSize(record++);
                    }
                    neighbor++;
                }
                return getCapacity() - neighbor;
            } catch (ArrayIndexOutOfBoundsException ex) {
                // An out-of-range walk is logged and falls through to the linear estimate.
                Messages.error(ex + " getPolygonResLevel: currentNumVert=" + neighbor + " currentNumPoly = " + numPoly);
            }
        }
        // Linear estimate otherwise
        double ratio = (double) (getCapacity() - size()) / (double) (getPointCount() - getFaceCount());
        // Interpolates between the current state and the full mesh. With capacity 500, size 400,
        // 1,000 polygons in all and 800 faces, the ratio is 0.5, so a request of 900 gives (1000 -
        // 900) * 0.5 = 50.
        return (int) ((getPointCount() - vertices) * ratio);
    }

    @Override
    public final int getLoopCount() {
        // Level of the current vertex count, computed by getReductionAmount, which throws when no
        // reducer is attached.
        return getReductionAmount(size());
    }

    @Override
    public int getOrderCount(int verb) {
        // Maps the verb codes 9, 7, 10 and 8 to the level, the active polygon count, the highest
        // normal index and the corner count; any other code gives -1.
        return (verb == 9) ? getLevel()
                           : (verb == 7) ? getCountA()
                                         : (verb == 10) ? getMaxVertexIndex()
                                                        : (verb == 8) ? getVertexIndexCount() : -1;
    }

    @Override
    public IntIterator getCurveSegments(int verb, int index) {
        // Verb 7 passes the triangle's first 1-based corner index and the count 3 to
        // Util.succession; other verbs go to the base class.
        return (verb == 7) ? Util.succession(getCurveEnd(index, 0), 3) : super.getCurveSegments(verb, index);
    }

    @Override
    public int getIndexOf(Object faceSetAttr, int loop) {
        // Loop 0 looks up attribute index 0 in the mesh's attribute table, giving 0 when there is
        // none; other loops ask the topology.
        if (loop == 0) {
            AttributeTable attributes = getAttributes();
            return (attributes != null) ? attributes.lookupAttributeIndex(faceSetAttr, 0) : 0;
        }
        return getTopology().getFaceColorId(faceSetAttr, loop);
    }

    @Override
    public Object getValueOf(Object faceSetAttr, int loop) {
        // Loop 0 reads table entry 0 directly, while other loops first translate through the
        // topology's colour id; the result is null without an attribute table.
        AttributeTable attributes = getAttributes();
        if (attributes == null) {
            return null;
        }
        return (loop == 0) ? attributes.lookupAttribute(faceSetAttr, 0) : attributes.lookupAttribute(faceSetAttr, getTopology()
                .getFaceColorId(faceSetAttr, loop));
    }

    @Override
    public synchronized int getCurveKind(int order) {
        return 8;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointH(int order, PAN_CtlPoint point) {
        // Averages the three corners of 1-based triangle order, accumulating into the point
        // returned for corner 0; the point argument is not used.
        PAN_CtlPoint center = getVertexPoint(order, 0, (PAN_CtlPoint) null);
        PAN_CtlPoint second = getVertexPoint(order, 1, (PAN_CtlPoint) null);
        PAN_CtlPoint third = getVertexPoint(order, 2, (PAN_CtlPoint) null);
        center.x += second.x + third.x;
        center.y += second.y + third.y;
        center.z += second.z + third.z;
        center.x /= 3.0;
        center.y /= 3.0;
        center.z /= 3.0;
        return center;
    }

    @Override
    public synchronized PAN_CtlPoint getCurvePointI(int order, PAN_CtlPoint point) {
        // Returns the oriented face normal of 1-based triangle order, written into point by
        // computeNormal.
        return computeNormal(order, point);
    }

    @Override
    public synchronized int getCurveOrder(int curve) {
        MeshTopology topology = getTopology();
        return (topology != null) ? topology.getCurveOrder(curve) : 0;
    }

    // Changes the number of active vertices and returns the resulting level
    final int adjustVertexCount(int numVertices, boolean test) {
        // Moves the reducer toward numVertices one coarsen or refine step at a time, stopping when
        // the level matches or the reducer refuses. Without a reducer, only a debug note is
        // logged.
        if (getMultiResolution() == null) {
            Messages.debugMsg("Failed to set vertex number: mesh don't have multi-resolution support");
        } else {
            if (numVertices < getLevel()) {
                while ((numVertices < getLevel()) && getMultiResolution().coarsen()) {
                    ;
                }
            } else {
                while ((numVertices > getLevel()) && getMultiResolution().refine()) {
                    ;
                }
            }
            // compact
            if ((test) && getLevel() < size()) {
                // With test set and fewer active vertices than stored, a clone sized to the active
                // level, polygon count and normal count replaces this mesh's data through
                // copyFrom. A null clone leaves the mesh unchanged.
                TriangleMesh clone = cloneWithLevels(getLevel(), getCountA(), getMaxVertexIndex());
                if (clone != null) {
                    copyFrom(clone);
                }
            }
        }
        return getLevel();
    }

    // Returns the resolution level for the given number of vertices
    final int getReductionAmount(int numVertices) {
        // Counts how many vertices are removed relative to capacity: capacity 1,000 and 700
        // vertices give 300. Any value above capacity is clamped, so it gives 0.
        if (getMultiResolution() == null) {
            Messages.debugMsg("Failed to get resolution level");
            throw new IllegalStateException("Mesh don't have multi-resolution support");
        }
        if (numVertices > getCapacity()) {
            numVertices = getCapacity();
        }
        return getCapacity() - numVertices;
    }

    @Override
    int size() {
        // Active vertex count: the reducer's neighbor count when one is attached, otherwise the
        // plain level.
        return (getMultiResolution() == null) ? getLevel() : getMultiResolution().getNeighborCount();
    }

    @Override
    void resizeVertexCount(int numVertices) {
        // Without a reducer the base vertex count is set. With one, the count must lie within the
        // allocated vertices and is stored on the reducer.
        if (getMultiResolution() == null) {
            setVertexCount(numVertices);
        } else {
            if ((numVertices < 0) || (numVertices > getAllocatedVertexCount())) {
                throw new ArrayIndexOutOfBoundsException(numVertices);
            }
            getMultiResolution().setNeighborCount(numVertices);
        }
    }

    final void setMaxPolygonCount(int count) {
        maxPolygonCount = count;
    }

    // Return number of polygon structures currently allocated
    final int getPolygonCapacity() {
        // Allocated triangle slots, the row 0 length divided by three; 0 before any allocation.
        return (getPolygonIndices() == null) ? (0) : getPolygonIndices()[0].length / 3;
    }

    final void allocateNormals(int maxNormals) {
        // Compressed normals need no float array, so the call is ignored for them. Otherwise the
        // request must lie within getMaxNormals, and a new zeroed array replaces any existing one.
        if (normalBits != null) {
            return;
        }
        if ((maxNormals < 0) || (maxNormals > getMaxNormals())) {
            throw new ArrayIndexOutOfBoundsException(maxNormals);
        }
        setNormalCoords(new float[maxNormals * 3]);
    }

    final void setMaxNormals(int count) {
        maxNormals = count;
    }

    final int getMaxNormals() {
        return maxNormals;
    }

    final void setLoadedNormalCount(int count) {
        // The count may not exceed the normals the current storage can hold, so storage must be
        // reserved before normals are counted.
        if ((count < 0) || (count > getNormalCount())) {
            throw new ArrayIndexOutOfBoundsException(count);
        }
        loadedNormalCount = count;
    }

    // Return currently reserved number of normal vectors
    final int getNormalCount() {
        // Compressed storage has one code per triangle corner, so it holds three per allocated
        // polygon; uncompressed storage holds one normal per three floats.
        if (normalBits != null) {
            return 3 * getPolygonCapacity();
        }
        float[] coords = getNormalCoords();
        return (coords == null) ? 0 : (coords.length / 3);
    }

    final int getPolygonIndex(int vertex) {
        // Maps a 1-based corner or edge id to its 1-based triangle: ids 1 to 3 give 1, and ids 4
        // to 6 give 2.
        return (vertex - 1) / 3 + 1;
    }

    final int getEdgeNeighbor(int vertex) {
        // Takes the absolute value, so both coplanar (negative) and differing (positive) partners
        // come back as 1-based edge ids; the result is 0 when unpaired or before the table exists.
        return Math.abs((neighbors == null) ? 0 : neighbors[vertex]);
    }

    final int getLoadedNormals() {
        return loadedNormalCount;
    }

    // Allocates empty polygon index arrays
    final void allocatePolygons(int maxPolygons) {
        // Replaces the index rows with zeroed arrays for maxPolygons triangles, one row when
        // normals are compressed and two otherwise, while 0 leaves the current arrays in place.
        // The limit is getPointCount, so setMaxPolygonCount must run first.
        if ((maxPolygons < 0) || (maxPolygons > getPointCount())) {
            throw new ArrayIndexOutOfBoundsException(maxPolygons);
        }
        if (maxPolygons > 0) {
            if (normalBits != null) {
                setPolygonIndices(new int[1][3 * maxPolygons]);
            } else {
                setPolygonIndices(new int[2][3 * maxPolygons]);
            }
        }
    }

    final void ensurePolygonCapacity(int maxPolygons) {
        // Grows only: existing entries are copied into the larger rows, and a smaller or equal
        // request changes nothing. Like allocatePolygons, it throws when the request exceeds
        // getPointCount.
        if ((maxPolygons < 0) || (maxPolygons > getPointCount())) {
            throw new ArrayIndexOutOfBoundsException(maxPolygons);
        }
        if (maxPolygons > 0) {
            if (getPolygonIndices() == null || getPolygonIndices()[0].length < 3 * maxPolygons) {
                int[][] newPI = (int[][]) null;
                // Allocate if new size leave us some more room
                if (normalBits != null) {
                    // The row count follows the current compression setting, not the shape of the
                    // old array.
                    newPI = new int[1][3 * maxPolygons];
                    if (getPolygonIndices() != null && getPolygonIndices()[0].length > 0) {
                        System.arraycopy(getPolygonIndices()[0], 0, newPI[0], 0, getPolygonIndices()[0].length);
                    }
                } else {
                    newPI = new int[2][3 * maxPolygons];
                    if (getPolygonIndices() != null && getPolygonIndices()[0].length > 0) {
                        System.arraycopy(getPolygonIndices()[0], 0, newPI[0], 0, getPolygonIndices()[0].length);
                        System.arraycopy(getPolygonIndices()[1], 0, newPI[1], 0, getPolygonIndices()[1].length);
                    }
                }
                setPolygonIndices(newPI);
            }
        }
    }

    // Reserve number of normals for holding them in memory
    final void ensureNormalCapacity(int maxNormals) {
        // Ignored for compressed normals. Otherwise it grows the float array to three floats per
        // normal, copying the old values, and never shrinks it.
        if (normalBits != null) {
            return;
        }
        if ((maxNormals < 0) || (maxNormals > getMaxNormals())) {
            throw new ArrayIndexOutOfBoundsException(maxNormals);
        }
        if ((getNormalCoords() == null) || (getNormalCoords().length < maxNormals * 3)) {
            float[] newNC = (float[]) null;
            // Allocate if new size leave us some more room
            newNC = new float[maxNormals * 3];
            if (getNormalCoords() != null && getNormalCoords().length > 0) {
                System.arraycopy(getNormalCoords(), 0, newNC, 0, getNormalCoords().length);
            }
            setNormalCoords(newNC);
        }
    }

    /**
     * Sets the number of polygons for the current resolution level.
     */
    void setPolygonCountAtLevel(int numPolygons) {
        // Routes the active polygon count either to polygonCount or to the reducer's valence; in
        // both cases it must lie within the allocated polygon slots.
        if (getMultiResolution() == null) {
            setPolygonCountRaw(numPolygons);
        } else {
            if ((numPolygons < 0) || (numPolygons > getPolygonCapacity())) {
                throw new ArrayIndexOutOfBoundsException(numPolygons);
            }
            getMultiResolution().setValence(numPolygons);
        }
    }

    // Initialize polygons when mesh is not prepared for reduction
    void setPolygonCountRaw(int numPolygons) {
        if ((numPolygons < 0) || (numPolygons > getPolygonCapacity())) {
            throw new ArrayIndexOutOfBoundsException(numPolygons);
        }
        polygonCount = numPolygons;
    }

    /**
     * Returns active multi-resolution object that reduces geometry. Reduction is
     * suspended when multi-resolution is not active.
     */
    MeshVertex getMultiResolution() {
        return multiResolution;
    }

    // Establishes new connection with geometry reduction module
    boolean setMultiResolution(MeshVertex instance) {
        // A reducer bound to a different mesh is refused, while null detaches the current reducer.
        if ((instance != null) && instance.getMesh() != this) {
            Messages.debugMsg("Unable to set multi-resolution object: inconsistent operation!");
            return false;
        }
        multiResolution = instance;
        return true;
    }

    VoxelRayCaster getRayTracer() {
        return rayTracer;
    }

    boolean initRayTracer() {
        // Reuses an existing tracer; the result tells whether attaching the shared grid, created
        // on demand, succeeded.
        if (getRayTracer() == null) {
            rayTracer = new VoxelRayCaster(this);
        }
        return rayTracer.attachGrid(getEdgeCache());
    }

    SectionPerformer getSectioner() {
        return sectionCache;
    }

    boolean initSectioner() {
        // Follows the same pattern as initRayTracer, and both work on the one grid returned by
        // getEdgeCache.
        if (sectionCache == null) {
            sectionCache = new SectionPerformer(this);
        }
        return sectionCache.initSectioning(getEdgeCache());
    }

    // Return the three vertex indices of the given triangle, counted from 0
    final int[] getPolygonVertexIndices(int polygon, int[] retval) {
        // Converts the 0-based triangle to a 1-based one and the 1-based results back to 0-based,
        // so the output matches the stored row values; a passed array must have length 3.
        if (retval == null) {
            retval = new int[3];
        } else if (retval.length != 3) {
            throw new IllegalArgumentException("Bad array length of return argument");
        }
        for (int vertex = 0; vertex < 3; vertex++) {
            retval[vertex] = getIndexBetween(polygon + 1, vertex) - 1;
        }
        return retval;
    }

    // Return the three normal indices of the given triangle, counted from 0
    final int[] getPolygonNormalIndices(int polygon, int[] retval) {
        if (retval == null) {
            retval = new int[3];
        } else if (retval.length != 3) {
            throw new IllegalArgumentException("Bad array length of return argument");
        }
        for (int normal = 0; normal < 3; normal++) {
            // Same conversion for normal indices; with compressed normals these are computed, so
            // triangle 0 gives 0, 1 and 2.
            retval[normal] = getNormalIndex(polygon + 1, normal) - 1;
        }
        return retval;
    }

    // Return the face normal, oriented like the vertex normals
    final PAN_CtlPoint computeNormal(int polygon, PAN_CtlPoint result) {
        // Takes a 1-based triangle; the geometric normal comes from the cross product of the edges
        // from the first corner, normalized into result.
        PAN_CtlPoint vtx1 = getVertexPoint(polygon, 0, tmpPoints[0]);
        PAN_CtlPoint vtx2 = getVertexPoint(polygon, 1, tmpPoints[1]);
        PAN_CtlPoint vtx3 = getVertexPoint(polygon, 2, tmpPoints[2]);
        PAN_CtlPoint normal = vtx2.offset(vtx1).cross(vtx3.offset(vtx1), result).normalize();
        // Scratch slots 0 to 2 are reused for the vertex normals only after the face normal is
        // built, so callers must not pass those slots as result.
        PAN_CtlPoint nrm1 = getNormalPoint(polygon, 0, tmpPoints[0]);
        PAN_CtlPoint nrm2 = getNormalPoint(polygon, 1, tmpPoints[1]);
        PAN_CtlPoint nrm3 = getNormalPoint(polygon, 2, tmpPoints[2]);
        // Flips the face normal when it points away from the sum of the three vertex normals, so
        // its direction follows the vertex normals whatever the corner order.
        if (normal.dot(nrm1.translate(nrm2).translate(nrm3)) < ZERO) {
            normal.scale(-1.0);
        }
        return normal;
    }

    final int getVertexIndexCount() {
        // One entry per triangle corner, which is also the number of directed edges in the
        // neighbor table.
        return 3 * getCountA();
    }

    //counted from 1
    @Override
    public final int getCurveEnd(int order, int extremity) {
        // Flat 1-based corner index of an extremity of a 1-based triangle: triangle 2 with
        // extremity 0 gives 4.
        return 1 + extremity + 3 * (order - 1);
    }

    //counted from 1
    @Override
    public final int getEntityIndex(int polygon, int vertex) {
        // Here polygon is a 1-based corner id: getPolygonIndex finds its triangle, and vertex 0 or
        // 1 selects the start or end corner of that edge. Id 5 gives corners 1 and 2 of triangle
        // 2.
        return getIndexBetween(getPolygonIndex(polygon), (polygon + vertex - 1) % 3);
    }

    private final int getNeighbor(int vertex) {
        // Coplanar pairs are stored negative and come out as 0 here, so only partners with
        // differing normals count.
        return Math.max((neighbors == null ? 0 : neighbors[vertex]), 0);
    }

    /**
     * Builds the table of neighboring edges. A positive entry marks a neighbor edge
     * whose face has a different normal, a negative entry a neighbor in the same plane.
     */
    boolean computeAdjacency() {
        int edgeId;
        int polygon;
        // The table is built once; later calls return at once until setFlag or resetState drop it.
        if (hasNeighbors()) {
            return true;
        }
        int edgeCount = getVertexIndexCount();
        neighbors = new int[edgeCount];
        int[] adjacency = neighbors;
        int i = 0;
        // Zeroed explicitly, because 0 marks an edge with no partner yet.
        for (; i < edgeCount; adjacency[i++] = 0) {
            ;
        }
        // The hash size is half the edge count, clamped to 11..5000. For example, 900 edges give
        // 450 buckets and a threshold of 337 entries, and 100,000 edges give 5,000 buckets and
        // 3,750 entries.
        int hashSize = Math.max(Math.min(edgeCount / 2, 5000), 11);
        PAN_CtlPoint normal1 = tmpPoints[3];
        PAN_CtlPoint normal2 = tmpPoints[4];
        PAN_CtlPoint result = tmpPoints[0];
        // Maps a directed vertex pair to the 1-based id of the edge that stored it. The map holds
        // at most its threshold of entries, and a put beyond that drops the oldest entry, so an
        // edge whose entry was dropped keeps 0.
        LongIntMap contours = new LongIntMap(hashSize);
        MeshTopology topology = getTopology();
        for (int edge = 0; edge < edgeCount; ++edge) {
            // Skips edges already paired from their partner's side.
            if (adjacency[edge] == 0) {
                edgeId = edge + 1;
                polygon = getPolygonIndex(edgeId);
                // Edge e runs from corner e % 3 to corner (e + 1) % 3 of its triangle, so edge 4
                // goes from corner 1 to corner 2 of triangle 2. A consistently wound neighbour
                // traverses the shared edge the other way, hence the reversed key with the first
                // vertex in the high 32 bits.
                int vertex1 = getIndexBetween(polygon, edge % 3);
                int vertex2 = getIndexBetween(polygon, edgeId % 3);
                // see if edge vertex2 --> vertex1 was already stored by another polygon
                int neighbor = contours.remove(((long) vertex2 << 32) + vertex1);
                // remove returns 0 only when the reversed pair is absent, a value no 1-based edge
                // id can take. A found entry is taken out of the map, so each stored edge pairs at
                // most once.
                if (neighbor == 0) {
                    // store entry for pair of points that represent the edge to find it later
                    contours.put(((long) vertex1 << 32) + vertex2, edgeId);
                } else {
                    int neighborNeighbor = neighbor;
                    int neighborPolygon1 = getPolygonIndex(neighborNeighbor);
                    // Both face normals go to scratch slots 3 and 4 so they survive
                    // computeNormal's use of slots 0 to 2; slot 0 then receives the cross product.
                    computeNormal(polygon, normal1);
                    computeNormal(neighborPolygon1, normal2);
                    // Check is clamp-section border on the other side
                    boolean onEdge = (topology != null) && topology.getCurveFlag(8, neighborNeighbor) != 0;
                    // Edges on a flagged border are grouped with the coplanar case; other faces
                    // count as coplanar when the cross product of their normals is at most
                    // EPSILON.
                    boolean setConn = onEdge || (normal2.cross(normal1, result).norm() <= EPSILON);
                    if (!setConn) {
                        // Neighbors with different normals
                        adjacency[edge] = neighbor;
                        // Both directions are written so that the outer loop skips the partner
                        // edge when it gets there.
                        adjacency[neighbor - 1] = edge + 1;
                    } else if ((topology == null) || topology.isValid() || !onEdge) {
                        // Neighbors in the same plane
                        adjacency[edge] = -1 * neighbor;
                        adjacency[neighbor - 1] = -1 * (edge + 1);
                    } else {
                        // Clamped mesh
                        adjacency[edge] = 0;
                    }
                }
            }
        }
        // Always true; the table is complete once every edge has been visited.
        return true;
    }

    /**
     * Method used when creating new mesh to set another normal during reading.
     *
     * @param normal the normal to add
     * @return the new number of loaded normals
     */
    final int addNormal(PAN_CtlPoint normal) {
        // Appends at slot getLoadedNormals(), so normals must be added in index order after
        // ensureNormalCapacity or allocateNormals reserved the floats. It returns the new count,
        // which is also the 1-based index of the added normal.
        if (normalBits != null) {
            throw new IllegalStateException("Invalid call: normals are compressed");
        }
        int nCurrentIndex = getLoadedNormals();
        if (normal == null) {
            throw new IllegalArgumentException("Invalid normal");
        }
        float[] coords = getNormalCoords();
        if (coords == null) {
            throw new ArrayIndexOutOfBoundsException(nCurrentIndex + 1);
        }
        for (int i = 3 * nCurrentIndex, comp = 0; comp < 3; comp++) {
            coords[i + comp] = (float) normal.coord(comp);
        }
        setLoadedNormalCount(++nCurrentIndex);
        return nCurrentIndex;
    }

    /** Method used when creating new mesh to set polygon indices. */
    final int addPolygon(int[] indices) {
        int nCurrentIndex;
        // The next free slot is the current face count, so triangles are appended in order.
        // Indices are stored as given and read back as 0-based, and only the vertex row is
        // written.
        nCurrentIndex = getFaceCount();
        if ((indices == null) || (indices.length != 3)) {
            throw new IllegalArgumentException("Invalid polygon connectivity");
        }
        int[][] pi = getPolygonIndices();
        if (pi == null) {
            throw new ArrayIndexOutOfBoundsException(nCurrentIndex + 1);
        }
        for (int i = 3 * nCurrentIndex, Vertex = 0; Vertex < 3; Vertex++) {
            pi[0][i + Vertex] = indices[Vertex];
        }
        // Raising the count goes through setPolygonCountAtLevel, which rejects a count beyond the
        // allocated slots.
        setPolygonCountAtLevel(++nCurrentIndex);
        return nCurrentIndex;
    }

    /** Method used when creating new mesh to set polygon normal indices. */
    final void setPolygonNormals(int polygonIndex, int[] indices) {
        // polygonIndex is 0-based and must already exist, so addPolygon has to run for that
        // triangle first.
        if (normalBits != null) {
            throw new IllegalStateException("Invalid call: normals are compressed");
        }
        if ((indices == null) || (indices.length != 3)) {
            throw new IllegalArgumentException("Invalid polygon normal array");
        }
        if (polygonIndex >= getFaceCount()) {
            throw new ArrayIndexOutOfBoundsException(polygonIndex);
        }
        int[][] pi = getPolygonIndices();
        for (int i = 3 * polygonIndex, Vertex = 0; Vertex < 3; Vertex++) {
            pi[1][i + Vertex] = indices[Vertex];
        }
    }

    final int[][] getPolygonIndices() {
        return polygonIndices;
    }

    private final void setPolygonIndices(int[][] newPolygonIndices) {
        polygonIndices = newPolygonIndices;
    }

    final float[] getNormalCoords() {
        return normalCoords;
    }

    private final void setNormalCoords(float[] newNormalCoords) {
        normalCoords = newNormalCoords;
    }

    // Return the bounds of the given triangle
    final boolean getPolygonBounds(int polygon, PAN_CtlRange bounds) {
        return computePolygonBounds(polygon, bounds, null, null);
    }

    public boolean computePolygonBounds(int polygon, PAN_CtlRange bounds, PAN_CtlPoint[] points, PAN_CtlPoint[] normals) {
        // Returns false only for null bounds. The polygon is 1-based, the point and normal arrays
        // are filled as a side effect, and the range is spanned by the three corners.
        if (bounds == null) {
            return false;
        }
        if (points == null) {
            points = new PAN_CtlPoint[3];
        }
        if (normals == null) {
            normals = new PAN_CtlPoint[3];
        }
        transformPoints(polygon, points, normals);
        bounds.setRange(points[0], points[0]);
        bounds.add(points[1]);
        bounds.add(points[2]);
        return true;
    }

    SpatialGrid getEdgeCache() {
        // Creates the grid without building it; isFlagSet reports it as present only once isBuilt
        // is true.
        if (edgeCache == null) {
            edgeCache = new SpatialGrid(this);
        }
        return edgeCache;
    }

    /** Takes over the data of the given mesh. */
    @Override
    void copyFrom(TriangleMesh source) {
        // Adopts the source's arrays by reference rather than copying them, so both meshes share
        // storage, and moves the source's reducer over to this mesh. The polygon count goes
        // through setPolygonCountRaw, which checks it against the adopted arrays; normalBits is
        // not taken over.
        super.copyFrom(source);
        setPolygonIndices(source.getPolygonIndices());
        setPolygonCountRaw(source.getCountA());
        setNormalCoords(source.getNormalCoords());
        setLoadedNormalCount(source.getLoadedNormals());
        if (source.getMultiResolution() != null) {
            source.getMultiResolution().attachMesh(this);
        }
    }

    /** Releases the auxiliary tables used for tracing, sectioning and adjacency. */
    void resetState() {
        // Unlike reset, this keeps counts, arrays and the reducer; only the derived tables go, and
        // the topology's vertex ids are reset.
        if (edgeCache != null) {
            edgeCache.release();
        }
        if (sectionCache != null) {
            sectionCache.release();
        }
        if (rayTracer != null) {
            rayTracer.release();
        }
        rayTracer = null;
        sectionCache = null;
        edgeCache = null;
        neighbors = null;
        if (this.getTopology() != null) {
            this.getTopology().resetVertexIds();
        }
    }

    /** Returns the area of the given triangle. */
    @Override
    public final double getFaceArea(int index) {
        // Half the length of the cross product of the two edges from the first corner, for a
        // 1-based triangle; scratch slots 0 to 2 are overwritten.
        PAN_CtlPoint base = getPoint(getIndexBetween(index, 0), tmpPoints[0]);
        return getPoint(getIndexBetween(index, 1), tmpPoints[1]).offset(base)
                .cross(getPoint(getIndexBetween(index, 2), tmpPoints[2]).offset(base)).norm() / 2.0;
    }

    /** Creates the reader for the mesh format of the stream. */
    @Override
    protected MeshReader createFormat(ConvertedInputStream src) throws MeshIOException {
        // The header is one type byte followed by an int that must equal 10. Type 1 and type 2
        // select the two progressive readers, and anything else fails.
        int type = 0;
        int version = 0;
        try {
            type = src.readByte();
            version = src.readInt();
        } catch (IOException ex) {
            throw new MeshIOException("Failed to read 3D mesh stream format");
        }
        if (version != 10) {
            throw new MeshIOException("Not supported version for mesh format");
        }
        MeshReader format = null;
        if (type == 1) {
            format = new ProgressiveMeshReader(this);
        } else if (type == 2) {
            format = new ProgressiveMeshReader2(this);
        } else {
            throw new MeshIOException("Not supported mesh format");
        }
        return format;
    }

    /**
     * Retrieves the mesh sizes and normal compression options from the input stream.
     */
    @Override
    protected void readData(ConvertedInputStream src) throws MeshIOException {
        // Reads vertex capacity, polygon total and normal total, then a compression byte; the
        // three totals must be set before any allocation because the allocators check against
        // them.
        byte value = 0;
        int capacity;
        int polygons;
        int normals;
        try {
            capacity = src.readInt();
            polygons = src.readInt();
            normals = src.readInt();
        } catch (IOException ex) {
            throw new MeshIOException("Failed to read mesh size");
        }
        // Each count is later multiplied by three for array sizes, so values above
        // Integer.MAX_VALUE / 3 (715,827,882) or below zero are refused before any allocation.
        if (!isValidSize(capacity) || !isValidSize(polygons) || !isValidSize(normals)) {
            throw new MeshIOException("Invalid mesh size");
        }
        setCapacity(capacity);
        setMaxPolygonCount(polygons);
        setMaxNormals(normals);
        MeshStreamReader meshFormat = null;
        try {
            // A positive byte is the code length for both the bit array and the polar decoding
            // table. Zero or a negative byte keeps normals as floats, and the stream reader is
            // built to match.
            if ((value = src.readByte()) > 0) {
                normalCompressor = new PolarPointTable(value);
                normalBits = new BitArray(value, 0);
                meshFormat = new MeshStreamReader(this, normalBits);
            } else {
                meshFormat = new MeshStreamReader(this);
            }
        } catch (IOException ex) {
            throw new MeshIOException("Failed to read normal compression options");
        }
        getFormat().setup(meshFormat);
    }

    // Return true if the count is non-negative and three entries per element fit in an array
    private static boolean isValidSize(int count) {
        return count >= 0 && count <= Integer.MAX_VALUE / 3;
    }

    /**
     * Resets all mesh data.
     */
    @Override
    protected void reset2() {
        // Counts are zeroed and arrays dropped, the reducer is detached, and resetState runs last
        // to drop the derived tables.
        super.reset2();
        setPolygonCountRaw(0);
        setMaxPolygonCount(0);
        setLoadedNormalCount(0);
        setMaxNormals(0);
        setNormalCoords((float[]) null);
        setPolygonIndices((int[][]) null);
        setMultiResolution((MeshVertex) null);
        resetState();
    }

    /**
     * Creates a copy of this mesh limited to the given numbers of vertices, polygons and
     * normals.
     */
    TriangleMesh cloneWithLevels(int numVertices, int numPolygons, int numNormals) throws OutOfMemoryError {
        // The totals are copied first because ensurePolygonCapacity and allocateNormals check
        // against them, and the capacity request is made before numPolygons is capped at the face
        // count.
        TriangleMesh clone = (TriangleMesh) GeometryFactory.createGeometry(getTypeCode());
        clone.setMaxPolygonCount(maxPolygonCount);
        clone.setMaxNormals(maxNormals);
        clone.ensurePolygonCapacity(numPolygons);
        if (numPolygons > getFaceCount()) {
            numPolygons = getFaceCount();
        }
        int[] indices = new int[3];
        // Triangles are copied in order through addPolygon, which assigns slot i, and normal
        // indices follow for that same 0-based slot; the compressed layout needs none.
        for (int i = 0; i < numPolygons; i++) {
            clone.addPolygon(getPolygonVertexIndices(i, indices));
            if (normalBits == null) {
                clone.setPolygonNormals(i, getPolygonNormalIndices(i, indices));
            }
        }
        clone.allocateNormals(numNormals);
        if (numNormals > getLoadedNormals()) {
            numNormals = getLoadedNormals();
        }
        // Compressed normals are copied as a whole bit array with a fresh decoding table of the
        // same code length. Otherwise, the first numNormals float normals are appended one by one.
        if (normalBits != null) {
            clone.normalBits = new BitArray(normalBits);
            clone.normalCompressor = new PolarPointTable(normalCompressor.getCodeLength());
        } else {
            PAN_CtlPoint point = new PAN_CtlPoint();
            // ++i passes 1-based normal numbers, and one point is reused because addNormal copies
            // its components into the float array.
            for (int i = 0; i < numNormals; clone.addNormal(getTopologyPoint(++i, point))) {
                ;
            }
        }
        // A failure in copying vertices, attaching a copy of the reducer or the final comparison
        // resets the clone and returns null.
        if (!copyVerticesTo(clone, numVertices)) {
            clone.reset();
            return null;
        }
        if (getMultiResolution() != null) {
            // Now connect to the multi resolution processor if any
            if (!clone.setMultiResolution(getMultiResolution().copyFor(clone))) {
                clone.reset();
                return null;
            }
        }
        // Checks the clone against this mesh without the capacity comparison, since the clone's
        // arrays are sized to the requested levels.
        if (!matches(clone, true, false, false)) {
            Messages.debugMsg("Created clone is wrong");
            clone.reset();
            return null;
        }
        return clone;
    }

    // Return true if the given object is the same as this one
    public boolean isEqualTo(Object o) {
        // Strictest comparison: equality, capacities and the attribute note are all enabled.
        if (!(o instanceof TriangleMesh)) {
            return false;
        } else {
            return matches((TriangleMesh) o, true, true, true);
        }
    }

    /**
     * Compares this mesh with another one.
     */
    boolean matches(TriangleMesh other, boolean checkEquality, boolean highPrecision, boolean looksEqual) {
        if (other == null) {
            return false;
        }
        // Check if both meshes are empty
        if (getCoords() == null && getPolygonIndices() == null && getNormalCoords() == null) {
            // An empty mesh matches a peer with no active vertices, faces or loaded normals, or,
            // under highPrecision, one whose three arrays are also null.
            if (!highPrecision) {
                return other.size() == 0 && other.getFaceCount() == 0 && other.getLoadedNormals() == 0;
            } else {
                return other.getCoords() == null && other.getPolygonIndices() == null && other.getNormalCoords() == null;
            }
        }
        // Compare capacities
        if (highPrecision) {
            // Every size and capacity must agree, but only when highPrecision is set.
            if (getCapacity() != other.getCapacity()
                || getPointCount() != other.getPointCount()
                || size() != other.size()
                || getFaceCount() != other.getFaceCount()
                || getLoadedNormals() != other.getLoadedNormals()
                || getAllocatedVertexCount() != other.getAllocatedVertexCount()
                || getPolygonCapacity() != other.getPolygonCapacity()
                || getNormalCount() != other.getNormalCount()) {
                return false;
            }
        }
        // Compare point coordinates
        PAN_CtlPoint a = new PAN_CtlPoint();
        PAN_CtlPoint b = new PAN_CtlPoint();
        // The loops are bounded by the other mesh's counts, so this mesh must hold at least as
        // many points, normals and faces.
        for (int i = 0; i < other.size(); i++) {
            if (!getPoint(i + 1, a).equals(other.getPoint(i + 1, b))) {
                return false;
            }
        }
        // Compare normal coordinates
        for (int i = 0; i < other.getLoadedNormals(); i++) {
            if (!getTopologyPoint(i + 1, a).equals(other.getTopologyPoint(i + 1, b))) {
                return false;
            }
        }
        // Compare indices
        int[] indices = new int[3];
        int[] OtherIndices = new int[3];
        for (int i = 0; i < other.getFaceCount(); i++) {
            if (getPolygonVertexIndices(i, indices).length != other.getPolygonVertexIndices(i, OtherIndices).length) {
                return false;
            }
            for (int q = 0; q < indices.length; q++) {
                if (indices[q] != OtherIndices[q]) {
                    return false;
                }
            }
            if (getPolygonNormalIndices(i, indices).length != other.getPolygonNormalIndices(i, OtherIndices).length) {
                return false;
            }
            for (int q = 0; q < indices.length; q++) {
                if (indices[q] != OtherIndices[q]) {
                    return false;
                }
            }
        }
        // Attributes are not compared; the flag only causes a debug message.
        if (looksEqual) {
            Messages.debugMsg("Mesh attributes still are not compared");
        }
        // Compare topology objects
        if (getTopology() == null && other.getTopology() != null) {
            // A missing topology matches only a missing one; otherwise the topologies compare
            // themselves with the same precision flag.
            return false;
        } else if (getTopology() != null && !getTopology().isSameTopology(other.getTopology(), highPrecision)) {
            return false;
        }
        // Compare markup objects
        if (getMarkup() == null && other.getMarkup() != null) {
            // Markup here but not on the other mesh passes this test; with markup here, the
            // getMeasurement results are compared.
            return false;
        } else if (getMarkup() != null && !getMeasurement().matches(other.getMeasurement(), highPrecision)) {
            return false;
        }
        // Check multi-resolution objects
        if (checkEquality) {
            // Fails only when both the level and the active polygon count differ.
            if (getLevel() != other.getLevel() && getCountA() != other.getCountA()) {
                return false;
            }
        }
        // Finally, both meshes must lack a reducer, or the reducers must match under the same two
        // flags.
        if (getMultiResolution() == null) {
            return other.getMultiResolution() == null;
        }
        return getMultiResolution().sameAs(other.getMultiResolution(), checkEquality, highPrecision);
    }

    private final void setNeighbors(int[] newNeighbors) {
        neighbors = newNeighbors;
    }

    final int[] getNeighbors() {
        return neighbors;
    }

    @Override
    public TriangleSource getSurfaceForMap(Map limit) {
        // A new strip iterator is prepared with the limit map and returned as the triangle source.
        TriangleStripIterator iterator = new TriangleStripIterator(this);
        iterator.prepare(limit);
        return iterator;
    }

    @Override
    public int getMinPolygonCount() {
        return minPolygonCount;
    }

    private void writeFloats(PrintWriter out, float[] array) {
        // Breaks the line after every index where i % 10 == 0, so the first line holds one value
        // and later lines hold ten (indices 1 to 10, 11 to 20, and so on); any remainder gets its
        // own line.
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            float value = array[i];
            line.append(value + " ");
            if (i % 10 == 0) {
                out.println(line.toString());
                line = new StringBuffer();
            }
        }
        if (line.length() != 0) {
            out.println(line.toString());
        }
    }

    private void writeInts(PrintWriter out, int[] array) {
        // Same line layout as writeFloats, for int values.
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            int value = array[i];
            line.append(value + " ");
            if (i % 10 == 0) {
                out.println(line.toString());
                line = new StringBuffer();
            }
        }
        if (line.length() != 0) {
            out.println(line.toString());
        }
    }

    /**
     * Writes the counts and then the raw arrays as text. Only a failure to open the file reaches
     * the catch, because PrintWriter records write errors instead of throwing them.
     */
    private void dumpToFile(String fileName) {
        try {
            PrintWriter out = new PrintWriter(new FileOutputStream(fileName));
            out.println("Number of polygons: " + polygonCount);
            out.println("Min number of polygons: " + minPolygonCount);
            out.println("Number of loaded normals: " + loadedNormalCount);
            out.println("Maximal number of polygons: " + maxPolygonCount);
            out.println("Maximal number of normals: " + maxNormals);
            if (normalCoords != null && normalCoords.length != 0) {
                out.println("Array of norm. coords: ");
                writeFloats(out, normalCoords);
            } else {
                out.println("Array of norm. coords is empty");
            }
            out.println("Polygon vert indices length: " + polygonIndices[0].length);
            // Row 1 exists only in the uncompressed layout.
            writeInts(out, polygonIndices[0]);
            if (polygonIndices.length > 1) {
                out.println("Polygon normal indices length: " + polygonIndices[1].length);
                writeInts(out, polygonIndices[1]);
            }
            out.println("Allocation levels: " + allocationLevels);
            out.close();
        } catch (IOException ex) {
            //ignore
        }
    }

    @Override
    public synchronized double getCurveLength(int idx) {
        return ZERO;
    }

    @Override
    public int getCurveFlag(int idx, int fragment) {
        // Returns fragment unchanged, whatever idx is.
        return fragment;
    }

    /**
     * Chained hash map from long keys to int values that also links entries in insertion order,
     * from head (oldest) to tail (newest), and recycles one freed node. The bucket array never
     * grows: once size reaches the threshold, each put drops the oldest entry first. remove
     * returns 0 for a missing key, so stored values must be nonzero to be told apart.
     */
    class LongIntMap {
        private HashNode[] buckets;
        private HashNode head;
        private HashNode tail;
        private HashNode freeNode;
        private int size;
        /**
         * Largest entry count before puts start evicting, 0.75 of the bucket count; 11 buckets
         * give 8.
         */
        private int threshold;

        public LongIntMap(int initialSize) {
            this(initialSize, 0.75f);
        }

        public LongIntMap(int initialSize, float loadFactor) {
            buckets = new HashNode[initialSize];
            threshold = (int) (initialSize * loadFactor);
            head = tail = freeNode = null;
            size = 0;
        }

        public void put(long key, int value) {
            // A full map evicts its oldest entry and retries, so the new key goes in at the cost
            // of the oldest one.
            if (size >= threshold) {
                remove(head.key);
                put(key, value);
                return;
            }
            // Masking clears the sign bit so that the modulo yields a valid bucket for any hash.
            int hash = (hash(key) & 0x7FFFFFFF) % buckets.length;
            HashNode node = null;
            // Reuses the single node kept by the last remove, if there is one, before allocating a
            // new node.
            if (freeNode != null) {
                node = freeNode;
                freeNode = null;
            } else {
                node = new HashNode();
            }
            node.key = key;
            node.value = value;
            node.bucketNext = buckets[hash];
            buckets[hash] = node;
            size++;
            // With one entry, only head is set and tail stays null. The second entry sets tail,
            // and each newer node is linked behind the tail through chainPrev.
            if (head == null) {
                head = node;
            } else {
                if (tail == null) {
                    tail = head;
                }
                tail.chainPrev = node;
                node.chainNext = tail;
                tail = node;
            }
        }

        /**
         * Unlinks the matching node from its bucket chain and from the insertion order, keeps it
         * as freeNode and returns its value; the result is 0 when the key is absent.
         */
        public int remove(long key) {
            int hash = (hash(key) & 0x7FFFFFFF) % buckets.length;
            HashNode node = buckets[hash];
            HashNode prev = null;
            for (; node != null; node = node.bucketNext) {
                if (node.key == key) {
                    if (prev != null) {
                        prev.bucketNext = node.bucketNext;
                    } else {
                        buckets[hash] = node.bucketNext;
                    }
                    // Removing the head promotes the next newer node, and if that leaves a single
                    // node, tail is nulled to restore the one-entry form.
                    if (node == head) {
                        head = node.chainPrev;
                        if (head != null) {
                            head.chainNext = null;
                            if (head == tail) {
                                tail = null;
                            }
                        }
                    } else if (node == tail) {
                        // Removing the tail makes the next older node the tail, with the same
                        // one-entry rule when it reaches head.
                        tail = node.chainNext;
                        if (tail != null) {
                            tail.chainPrev = null;
                            if (tail == head) {
                                tail = null;
                            }
                        }
                    } else {
                        // Interior nodes are bridged between their older and newer neighbours.
                        node.chainNext.chainPrev = node.chainPrev;
                        node.chainPrev.chainNext = node.chainNext;
                    }
                    size--;
                    int oldValue = node.value;
                    // Only the most recently removed node is kept for reuse; an earlier one is
                    // left to the garbage collector.
                    freeNode = node;
                    freeNode.reset();
                    return oldValue;
                }
                prev = node;
            }
            return 0;
        }

        public void clear() {
            // Empties the buckets and the order list, while freeNode is kept for the next put.
            int capacity = buckets.length;
            while (--capacity >= 0) {
                buckets[capacity] = null;
            }
            size = 0;
            head = tail = null;
        }

        public int size() {
            return size;
        }

        public boolean isEmpty() {
            return (size == 0);
        }

        private int hash(long key) {
            // Folds the high half of the key into the low half, so both vertex ids packed into an
            // edge key affect the bucket.
            return (int) (key ^ (key >> 32));
        }
    }

    /**
     * Entry of LongIntMap: bucketNext links the bucket chain, chainPrev points to the next newer
     * entry and chainNext to the next older one.
     */
    class HashNode {
        long key;
        int value;
        HashNode bucketNext;
        HashNode chainPrev;
        HashNode chainNext;

        HashNode() {
            reset();
        }

        final void reset() {
            // Key and value are set to -1 and all links cleared, so a recycled node carries
            // nothing from its previous use.
            key = -1;
            value = -1;
            bucketNext = chainPrev = chainNext = null;
        }
    }
}
