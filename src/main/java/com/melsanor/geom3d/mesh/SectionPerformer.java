/*
 * Cuts a triangle mesh with a plane and returns the section as a wire mesh of polylines grouped
 * into outer and inner loops. computeSection prepares the bounding box, spatial grid and tolerance
 * once. cutEdges then walks only the grid cells the plane crosses, classifies each triangle by the
 * signed distances of its corners, and links each crossing segment into an open SectionLoop keyed
 * by the mesh edge or vertex at each of its ends. Loops whose ends meet are closed or merged,
 * first by key and then by distance in closeLoops, and loops that revisit a vertex are split.
 * buildSection hands the shared vertex and edge arrays to a WireMesh, fits arc or line entities
 * per surface kind when topology is present, and groups closed loops into components by ray tests.
 * Per-section state (the arrays, the loops list, pendingCount and the numbered scratch points of
 * pointPool) is shared by all these methods and cleared by reset.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.io.GeometryData;
import com.melsanor.util.CtlPointArray;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Container and manager for mesh section edges and face.<br>
 * This class handles the generation of mesh section lines and edges necessary 
 * for the representation of a mesh section. It also takes care of attaching 
 * the section topology to the actual section mesh.
 */
class SectionPerformer {
    //----------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------

    static final boolean DEBUG = true;
    /**
     * Scratch points supplied by the caller of computeSection and addressed by slot number. Slot
     * 10 is overwritten by most helpers, 11 and 12 hold the two ends of a crossing segment, 3 and
     * 4 the ends of a topology edge, and 13 to 15 serve loop walks. A point taken from a slot is
     * valid only until the next call that uses the same slot.
     */
    private CtlPointArray pointPool = null;
    /**
     * Allocating step value for section entities
     */
    private int blockSize = 0;
    
    /**
     * Mesh being sectioned; set by the constructor and cleared by release.
     */
    private GeomSurface ownerMesh = null;
    
    /**
     * Topological data for owner mesh
     */	
    private GeomCurve topology = null;
    
    /**
     * Spatial grid of the mesh triangles, stored and built by initSectioning; the triangle numbers
     * it returns are 1-based, as the visited bit for triangle t is t - 1.
     */
    private SpatialGrid meshIndex = null;
    
    /**
     * Mesh bounding box; sizes the grid cells in scanCells and clipSlab and scales both the
     * on-plane tolerance and the loop-joining tolerance of closeLoops.
     */
    private PAN_CtlRange bounds = null;

    /**
     * Class status flag
     */
    private boolean initialized = false;
    /**
     * Current assigned number of vertices
     */
    private int vertexCount = 0;
    /**
     * Capacity of section vertices array
     */
    private int vertexCapacity = 0;
    /**
     * Vertices array buffer
     */
    private float[] vertices = null;
    /**
     * Current assigned number of edges
     */
    private int edgeCount = 0;
    /**
     * Number of pending edges on the section topology
     */
    private int pendingCount = 0;
    /**
     * Capacity of section edges defining array
     */
    private int edgeCapacity = 0;
    /**
     * Edges vertex indices arrays buffer
     */
    private int[] edgeIds = null;
    /**
     * List of split loops
     */
    private List loops = null;
    /**
     * Tracking data for visited faces
     */
    private BitSet visited = null;
    /**
     * Testing epsilon for geometric functions
     */
    private double tolerance = 0.0;
    //----------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------

    /**
     * Default relative tolerance for joining loops
     */
    static final double EPSILON = 1.0e-3;
    //----------------------------------------------------------------
    // Variables
    //----------------------------------------------------------------

    /**
     * Keys of the mesh triangles already processed
     */
    HashSet edgeKeys;
    /**
     * Lookup table for mesh vertices
     */
    HashMap vertexIndex;
    /**
     * Counter used to index created loops
     */
    int loopCounter = 0;
    //----------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------

    /**
     * This section performer's constructor.
     * Creates an instance of class <code>SectionPerformer</code> using 
     * the provided arguments.
     * @param derivedMesh Owner mesh for this performer
     * @exception IllegalArgumentException if the provided <code>derivedMesh
     * </code> value is not valid.
     */
    SectionPerformer(GeomSurface derivedMesh) throws IllegalArgumentException {
        // The assignment happens inside the test, so ownerMesh is already set when the null check
        // runs.
        if ( (ownerMesh = derivedMesh) == null)
            throw new IllegalArgumentException(
                "Unable to create section performer: invalid owner mesh");
        // Loops that are finished, either closed or accepted while open, and that will make up the
        // section; reset empties it between sections.
        loops = new ArrayList();
        // Both this initial capacity and the grow step blockSize come from the same readFrom(null)
        // count of the mesh.
        edgeKeys = new HashSet(derivedMesh.readFrom((GeometryData) null));
        vertexIndex = new HashMap(derivedMesh.getLevel());
        // A null topology switches off per-face tags (they become 0), the topology branches of
        // SectionLoop.closeLoop and the entity fitting in buildSection.
        topology = ownerMesh.isPickable() ? ownerMesh.getStyle() : null;
    }
    //----------------------------------------------------------------
    // Initialization Methods
    //----------------------------------------------------------------

    boolean initSectioning(SpatialGrid grid) {
        // Initializes the mesh bounding box, the allocation block size, the
        // spatial index of the mesh triangles, the visited faces tracking and
        // the testing tolerance.
        if (isReady()) // If called more than once, just return true.
            return true;
        // The current bounds object is passed in to be refilled. A null result counts as failure
        // and leaves the instance uninitialized, so a later call tries again.
        bounds = getOwnerMesh().getRange(bounds);
        if (bounds == null) {
            Messages.debugMsg("Failed to compute mesh bounding box");
            return false;
        }
        // Normalized once here; scanCells and clipSlab read min and max directly from it.
        bounds.normalize();
        // The cast binds to Math.pow before the integer multiply and divide, so blockSize is
        // floor(n^(2/3)) * 3 / 2 for n = readFrom(null). For n = 1,000,000 that is about 10,000 *
        // 3 / 2, roughly 15,000. It is the step by which the vertex and edge arrays grow.
        blockSize = (int)Math.pow(getOwnerMesh().readFrom(
            (GeometryData) null), 2.0 / 3.0) * 3 / 2;
        // A null grid or a failed build returns false before initialized is set.
        meshIndex = grid;
        if (meshIndex == null || !meshIndex.build())
            return false;
        // visited
        visited = new BitSet(ownerMesh.getCountA());
        if (visited == null)
            return false;
        // tolerance
        tolerance = (getBounds().getRadius() * 1.0e-012);
        // Set only after every step has succeeded, and this is what isReady reports.
        initialized = true;
        return true;
    }
    //----------------------------------------------------------------
    // Core Methods
    //----------------------------------------------------------------

    /**
     * Tells whether the structures for section computing are initialized.
     * @return <code>true</code> if the instance is ready to work;
     */
    boolean isReady() {
        return initialized;
    }

    /**
     * Creates the section edges and mesh and the section attributes for using
     * face materials.
     * @param cuttingPlane Plane to cut the parent.
     * @param cpa Pool of temporary points.
     * @return a wireMesh containing the computed section, or <code>null</code>
     * if the section could not be created.
     */
    GeomSolid computeSection(PAN_CtlPlane cuttingPlane, CtlPointArray cpa) {
        // Rejects a missing or uninitialized plane before any state is touched.
        if (cuttingPlane == null || !cuttingPlane.isInited() ) 
            return null;
        
        // Passes the stored grid back in; once the instance is initialized this returns true at
        // once without rebuilding anything.
        if ( !initSectioning( meshIndex) ) {
            Messages.error(
                "Failed to initialize section edges processing");
            return null;
        }
        pointPool = cpa; 
        // The helpers address pool slots up to 15, so 16 points are needed.
        pointPool.ensureCapacity(16);
        // Drops vertices, edges and loops left from a previous section.
        reset();
        // Every triangle is marked unvisited again; traceFaceEdges uses these bits to handle a
        // triangle once even when several cells list it.
        for (int i = 0; i < getOwnerMesh().getCountA(); ++i)
            visited.clear(i);
        // If all box corners lie on one side of the plane, nothing can be cut and nothing has been
        // allocated yet.
        if (!rangeIntersectsPlane(
            getBounds(), cuttingPlane)) {
            return null;
        }
        // On failure the partial arrays and loops are discarded so the next call starts clean.
        if ( !cutEdges(cuttingPlane) ) {
            Messages.error(
                "Failed to perform mesh section edges");
            reset();
            return null;
        }
        // When buildSection succeeds it ends with its own reset, so the arrays it handed to the
        // returned mesh are no longer referenced here.
        GeomSolid section = buildSection(cuttingPlane);
        pointPool = null;
        return section;
    }

    /**
     * Disposes of internal arrays that holds pending section data.<br>
     * All variable set by this method are set null so that the garbage 
     * collector is allowed to reclaim their dynamically allocated memory.
     */
    void release() {
        // reset runs first, while the loops can still release their arrays, and only then are the
        // mesh and grid references dropped.
        reset();
        ownerMesh = null;
        meshIndex = null;
    }

    //----------------------------------------------------------------
    // Protected Methods
    //----------------------------------------------------------------

    /**
     * Returns the owner mesh.
     * @return owner mesh
     */
    private GeomSurface getOwnerMesh() {
        return ownerMesh;
    }

    /**
     * Returns delegate topology.
     * @return Mesh topology.
     */
    private GeomCurve getTopology() {
        return topology;
    }

    /**
     * Returns the mesh bounding box.
     * @return PAN_CtlRange Container for the mesh box.
     */
    private PAN_CtlRange getBounds() {
        return bounds;
    }

    /**
     * Approximates mesh triangles intersections with the provided cutting plane 
     * using line segments.
     * Iterates through the spatial index to queue the triangles around the 
     * cutting plane and perform cuts with it.
     * @param plane Cutting plane
     * @return <code>true</code> if section computation was successful;
     */
    private boolean cutEdges(PAN_CtlPlane plane) {
        // Setup the implicit loops container for edge concatenation
        HashMap loops = new HashMap();
        // The local loops map, which shadows the field, maps the key of every open loop end to its
        // SectionLoop, so each open loop appears under both end keys. This second map records
        // vertex pairs of segments that run along a mesh edge lying in the plane, so that the two
        // triangles sharing such an edge produce only one section segment.
        HashMap boundaryLoopsHashMap = new HashMap();
        // Triangle intersection with plane reference points
        double[] signedDistance = new double[3];
        // Clear edge information for current section
        edgeKeys.clear();
        // Triangle keys from an earlier section were cleared above so that every triangle is
        // classified afresh; scanCells then visits the cells the plane passes through.
        if ( !scanCells(plane, loops, boundaryLoopsHashMap, signedDistance) )
            return false;
        
        // Triangles the grid lists for cell -1 are processed after the scan without the visited
        // check; processFace still skips any triangle already handled, through its triangle key.
        int[] neighbors = meshIndex.getPolygons(-1);
        for (int i = 0; neighbors != null && i < neighbors.length; i++)
            if (!processFace(neighbors[i], plane, loops, 
                boundaryLoopsHashMap, signedDistance))
                return false;
        // Joins or closes open loops whose ends coincide in space, within 1e-3 of half the box
        // diagonal, even though their keys differ.
        closeLoops(loops, EPSILON);
        // Drains the map. An open loop sits under two keys, so when its first key comes up the
        // other key is still present and the loop is skipped. When its second key comes up both
        // keys are gone, and the loop is accepted once through closeLoop(false, 0), which keeps it
        // open. A loop whose closeLoop fails is dropped.
        for (Iterator iterator = loops.keySet().iterator(); iterator.hasNext();) {
            SectionLoop loop = (SectionLoop)loops.get(iterator.next());            
            iterator.remove();
            if (loops.get(new Long(loop.getKey(0))) == null && 
                loops.get(new Long(loop.getKey(1))) == null && 
                loop.closeLoop(false, 0))
                this.loops.add(loop);
        }
        // Loops that pass through one vertex more than once are cut into simple loops before the
        // mesh is built.
        splitLoops();
        return true;
    }

    /**
     * Iteratively visiting the cells that intersects the section plane.
     * @param plane Cutting plane.
     * @param loops Storage for loops.
     * @param loopKeys HashMap for loop keys.
     * @param lft Signed distances.
     * @return <code>true</code> if the iteration over section cells is successful;
     */
    private boolean scanCells(PAN_CtlPlane plane, Map loops, Map loopKeys, 
        double[] lft) {
        // Each entry starts as |n_i| times the box extent on axis i, which is how much the plane
        // function changes across the box along that axis; the largest entry picks the slab axis.
        PAN_CtlPoint planeNormal = plane.getNormal();
        double[] sectionSpeed = { Math.abs(planeNormal.x * getBounds().width()), 
            Math.abs(planeNormal.y * getBounds().height()), Math.abs(
            planeNormal.z * getBounds().depth())};
        // Choose quasi-dominant axis of plane normal vector
        int axis0 = (sectionSpeed[0] > sectionSpeed[1] && sectionSpeed[0] > 
            sectionSpeed[2]) ? 0 : (sectionSpeed[1] > sectionSpeed[0] && 
            sectionSpeed[1] > sectionSpeed[2]) ? 1 : 2;
        int resolution = meshIndex.getResolution();
        sectionSpeed[axis0] /= (double)resolution;
        // Sort second and third each other
        // 1-axis index
        int axis1 = (sectionSpeed[(axis0 + 1) % 3] > sectionSpeed[
            (axis0 + 2) % 3]) ? (axis0 + 1) % 3 : (axis0 + 2) % 3;
        // 2-axis index
        int axis2 = 3 - axis0 - axis1;
        // From here on the array holds the grid cell size along each axis.
        sectionSpeed[0] = getBounds().getWidth() / resolution;
        sectionSpeed[1] = getBounds().getHeight() / resolution;
        sectionSpeed[2] = getBounds().getDepth() / resolution;
        // These corners start as the whole box and are narrowed by each clipSlab call, which snaps
        // their coordinate on the clipped axis to cell boundaries.
        PAN_CtlPoint dominantPlaneMinCorner = new PAN_CtlPoint(getBounds().min), 
            dominantPlaneMaxCorner = new PAN_CtlPoint(getBounds().max);
        PAN_CtlPoint cellMin = new PAN_CtlPoint(), cellMax = new PAN_CtlPoint();
        // Dominant plane ranges array
        // Dominant axis range, 1-axis range and 2-axis range.
        int[][] cpd = new int[3][2];
        // cpd[0], cpd[1] and cpd[2] receive the half-open cell index ranges along axis0, axis1 and
        // axis2; this first clip limits the axis0 slabs to those the plane reaches.
        if ( !clipSlab(
            plane, 
            dominantPlaneMinCorner, 
            dominantPlaneMaxCorner, 
            axis0, 
            cpd[0]) )
            return false;
        // Starts at the axis0 cell boundary that clipSlab wrote into the lower corner.
        double slabCoord = dominantPlaneMinCorner.coord(axis0);
        // Three-dimensional cell index, converted by linearIndexOf; each loop level fills the
        // entry of its own axis.
        int[] li = {0, 0, 0};
        li[axis0] = cpd[0][0];
        while (li[axis0] < cpd[0][1]) {
            // Narrows the corners to one axis0 slab, one cell thick.
            dominantPlaneMinCorner.set(axis0, slabCoord);
            dominantPlaneMaxCorner.set(axis0, slabCoord += sectionSpeed[axis0]);
            // The axis2 extent is reset to the full box so that the axis1 clip of this slab is not
            // limited by the axis2 clip of the previous slab.
            dominantPlaneMinCorner.set(axis2, getBounds().min.coord(axis2));
            dominantPlaneMaxCorner.set(axis2, getBounds().max.coord(axis2));
            if ( !clipSlab(
                plane, 
                dominantPlaneMinCorner, 
                dominantPlaneMaxCorner, 
                axis1, 
                cpd[1]) )
                return false;
            cellMin.setPoint(dominantPlaneMinCorner);
            cellMax.setPoint(dominantPlaneMaxCorner);
            // Running axis1 coordinate of the current cell, starting at the clipped lower corner.
            double clippedEdgeLength = dominantPlaneMinCorner.coord(axis1);
            li[axis1] = cpd[1][0];
            while (li[axis1] < cpd[1][1]) {
                cellMin.set(axis1, clippedEdgeLength);
                cellMax.set(axis1, clippedEdgeLength += sectionSpeed[axis1]);
                // The axis2 range is computed again for every axis1 step, from the slab corners.
                if ( !clipSlab(
                    plane, 
                    dominantPlaneMinCorner, 
                    dominantPlaneMaxCorner, 
                    axis2, 
                    cpd[2]) )
                    return false;
                li[axis2] = cpd[2][0];
                while (li[axis2] < cpd[2][1]) {
                    // A failure in any cell aborts the whole scan.
                    if ( !traceFaceEdges(
                        meshIndex.linearIndexOf(li), plane, loops, loopKeys, 
                        lft) )
                        return false;
                    li[axis2]++;
                }
                li[axis1]++;
            }
            li[axis0]++;
        }
        return true;
    }

    /**
     * Used to track the axis-aligned segment of a plane in a spatial grid
     * @param plane Cutting plane
     * @param v0 Lower corner, updated to the clipped range
     * @param v1 Upper corner, updated to the clipped range
     * @param normalIndex Axis to clip along
     * @param s Receives the cell index range along the axis
     * @return <code>true</code> if successful;
     */
    private boolean clipSlab(PAN_CtlPlane plane, PAN_CtlPoint v0, 
        PAN_CtlPoint v1, int normalIndex, int[] s) {
        // The normal is written into scratch slot 10. Only its components are read, and all of
        // them are read before slot 10 is taken again below.
        PAN_CtlPoint positionOnPlane = plane.getNormal(
            pointPool.getPoint(10));
        // d_f1 is -n_k for the clipped axis k. Near zero the plane is parallel to that axis and
        // every cell along it may be crossed, so the full range [0, resolution) is returned and
        // the corners are left unchanged.
        double d_f1 = -positionOnPlane.coord(normalIndex);
        if (Math.abs(d_f1) < 1.0e-009) {
            s[0] = 0;
            s[1] = meshIndex.getResolution();
            return true;
        }
        
        // For each of the two other axes, the selection picks the corner coordinate that gives the
        // smallest crossing along k: the lower corner when d_f1 and that normal component have the
        // same sign, the upper one otherwise. The second probe below uses the opposite corners to
        // get the largest crossing.
        int tangentIndex0 = (normalIndex + 1) % 3;
        int tangentIndex1 = (normalIndex + 2) % 3;
        int selection0 = d_f1 * positionOnPlane.coord(
            tangentIndex0) > 0 ? 1 : 0;
        int selection1 = d_f1 * positionOnPlane.coord(
            tangentIndex1) > 0 ? 1 : 0;
        // bsY and offset are the box limits on axis k, and kl is the cell size along it.
        double bsY = getBounds().min.coord(normalIndex);
        double offset = getBounds().max.coord(normalIndex);
        double kl = (offset - bsY) / meshIndex.getResolution();
        PAN_CtlPoint tmp = pointPool.getPoint(10);
        // With the probe's k coordinate at 0, the plane's relative position divided by d_f1 is the
        // k coordinate where the plane meets the line through the probe parallel to axis k,
        // provided relativePosition is linear in the point.
        tmp.set(normalIndex, 0.0);
        tmp.set(tangentIndex0, selection0 != 0 ? v0.coord(
            tangentIndex0) : v1.coord(tangentIndex0));
        tmp.set(tangentIndex1, selection1 != 0 ? v0.coord(
            tangentIndex1) : v1.coord(tangentIndex1));
        double getAp = plane.relativePosition(tmp) / d_f1;
        // A lowest crossing above the box top means the plane misses this range.
        if (getAp > offset) {
            Messages.debugMsg("Failed to get intersection bounds!");
            return false;
        }
        // Example: a box from 0 to 10 on axis k with resolution 10 gives kl = 1, and a lowest
        // crossing of 2.3 gives s[0] = 2, so the lower corner moves to 2. A crossing below the box
        // clamps to cell 0.
        s[0] = (int)Math.floor((getAp - bsY) / kl);
        if (s[0] < 0)
            s[0] = 0;
        v0.set(normalIndex, bsY + kl * s[0]);
        tmp.set(tangentIndex0, selection0 != 0 ? v1.coord(
            tangentIndex0) : v0.coord(tangentIndex0));
        tmp.set(tangentIndex1, selection1 != 0 ? v1.coord(
            tangentIndex1) : v0.coord(tangentIndex1));
        double upperPos = plane.relativePosition(tmp) / d_f1;
        // An upper crossing below the box, or below the lower crossing, is treated as no
        // intersection.
        if (upperPos < bsY || upperPos < getAp) {
            Messages.debugMsg("Failed to get intersection bounds!");
            return false;
        }
        // The end index is exclusive. Continuing the example, an upper crossing of 5.7 gives s[1]
        // = 6, so cells 2 to 5 are scanned and the upper corner moves to 6. The value is capped at
        // the resolution.
        s[1] = (int)Math.floor((upperPos - bsY) / kl) + 1;
        if (s[1] >= meshIndex.getResolution())
            s[1] = meshIndex.getResolution();
        v1.set(normalIndex, bsY + kl * s[1]);
        return true;
    }

    /**
     * Find edges of mesh intersected by the plane in the given grid.
     * @param cell Linear offset of a cell.
     * @param plane Cutting plane.
     * @param loops Storage for loops
     * @param loopKeys HashMap for loop keys.
     * @param lft Signed distances
     * @return <code>true</code> if successful.
     */
    private boolean traceFaceEdges(int cell, PAN_CtlPlane plane, Map loops, Map loopKeys, 
        double[] lft) {
        // Triangle numbers listed for this cell; a triangle that spans several cells is listed in
        // each of them.
        int[] neighbors = meshIndex.getPolygons(cell);
        for (int i = 0; neighbors != null && i < neighbors.length; i++) {
            int tri = neighbors[i];
            // If we have already visited this face on this fetch of the neighborhood
            if (visited.get(tri - 1)) 
                continue;
            // The bit is set before processing, so the triangle is not processed again when
            // another cell lists it.
            visited.set(tri - 1);
            if (!processFace(tri, plane, loops, loopKeys, lft))
                return false;
        }
        return true;
    }

    /**
     * Process a single mesh triangle according to its relationship with the 
     * plane.
     * Decide if the edge is past the plane, intersecting the plane, in the plane
     * or not needing to be processed
     * @param face Triangle index
     * @param plane Cutting plane.
     * @param loops Storage for loops
     * @param loopKeys HashMap for loop keys.
     * @param lft Signed distances
     * @return <code>true</code> if successful.
     */
    private boolean processFace(int face, PAN_CtlPlane plane, Map loops, 
        Map loopKeys, double[] lft) {
        // The key holds the triangle's corners, in face order, as shared vertex ids looked up by
        // position.
        TriangleKey triangleKey = new TriangleKey();
        // s0 sums the absolute distances, s1 sums the signed ones and s2 multiplies them; together
        // they tell whether and how the plane crosses the triangle.
        double s2 = 1.0, s1 = 0.0, s0 = 0.0;
        for (int k = 0; k < 3; k++) {
            int meshVertex = getOwnerMesh().getIndexBetween(face, k);
            PAN_CtlPoint vertexCoords = vertexAt(meshVertex, 
                pointPool.getPoint(10));
            PointKey pk = new PointKey(vertexCoords);
            // Vertices at the same float position share the mesh vertex id first seen there, so
            // triangles that use separate but coincident vertices still build matching loop keys.
            Integer id = (Integer)vertexIndex.get(pk);
            if (id == null)
                vertexIndex.put(pk, triangleKey.vertexIds[k] = meshVertex);
            else
                triangleKey.vertexIds[k] = id.intValue();
            // Signed distance of the corner from the plane, reused by intersectEdge for
            // interpolation.
            lft[k] = plane.relativePosition(vertexCoords);
            s0 += Math.abs(lft[k]);
            s1 += lft[k];
            s2 *= lft[k];
        }
        // A triangle already seen in this section, with its corners in the same cyclic order, is
        // skipped.
        if (edgeKeys.contains(triangleKey))
            return true;
        edgeKeys.add(triangleKey);
        // When the sum of absolute distances is within tolerance, the triangle lies in the plane
        // and adds no segment.
        if (s0 > tolerance) {
            // Find the last vertex lying on the plane, if any
            int q01 = 3;
            while (q01-- > 0 && Math.abs(lft[q01]) > tolerance)
                ;
            if (q01 < 0) {
                // No vertex on the plane: the plane crosses two edges
                if (Math.abs(s1) != s0) {
                    // The sum of absolute values equals the absolute sum only when all signs
                    // agree, so a difference means the plane separates one corner from the other
                    // two. The product s2 has the sign of that lone corner, and the scan stops on
                    // it: for distances (1, -2, 3), s2 = -6 and q01 stops at 1.
                    while (++q01 < 3 && s2 * lft[q01] < 0.0)
                        ;
                    // The crossed edges are the two that meet at the lone corner: edge q01 runs
                    // from it to the next corner, and edge (q01 + 2) % 3 runs from the previous
                    // corner to it.
                    if (!connectEdges(
                        loops, face, triangleKey, q01, (q01 + 2) % 3, loopKeys, 
                        plane, lft))
                        return false;
                }
            } else {
                // q0 keeps the on-plane corner already found, and the scan continues over the
                // lower indices. If it finds a second on-plane corner, the segment is the mesh
                // edge between the two, passed as two corner codes.
                int q0 = q01;
                while (q01-- > 0 && Math.abs(lft[q01]) > tolerance)
                    ;
                // A negative edge code -(v + 1) stands for corner v itself. With one corner on the
                // plane, a segment exists only if the other two corners lie on opposite sides; it
                // runs from that corner to the opposite edge (q0 + 1) % 3. For example, q0 = 0
                // with distances (0, 2, -1) connects corner 0 to edge 1.
                if (q01 < 0) {
                    // One vertex on the plane
                    if (lft[(q0 + 1) % 3] * lft[(q0 + 2) % 3] < 0.0 && 
                        !connectEdges(
                            loops, 
                            face, 
                            triangleKey, 
                            -(q0 + 1), 
                            (q0 + 1) % 3, 
                            loopKeys, 
                            plane, 
                            lft))
                        return false;
                } else if (!connectEdges(loops, face, triangleKey, 
                    -(q0 + 1), -(q01 + 1), loopKeys, plane, lft))
                    return false;
            }
        }
        return true;
    }

    /**
     * Joins loops that formed with the edges of a mesh triangle
     * @param loops Storage for loops
     * @param face Triangle index
     * @param triangleKey encoding for triangle edge keys
     * @param edge1 Intersected edge 1
     * @param edge2 Intersected edge 2
     * @param loopKeys HashMap for loop keys.
     * @param plane Cutting plane.
     * @param lft Signed Distances
     */
    private boolean connectEdges(Map loops, int face, TriangleKey triangleKey, 
        int edge1, int edge2, Map loopKeys, PAN_CtlPlane plane, double[] lft) {
        if (loops == null) {
            Messages.debugMsg("Failed to add section edge: " + 
                "Provided loops object is not valid");
            return false;
        }
        // Each end of the new segment gets a map key: for an on-plane corner, the negated vertex
        // id in both halves; for a crossed edge, its two vertex ids packed into one long. The
        // loops found are removed from the map, so every path that keeps them must put them back.
        Long leadingMapKey = null, closingMapKey = null;
        SectionLoop leadingLoop = null, closingLoop = null;
        int leadingKey = 0, closingKey = 0;
        if (edge1 < 0) {
            // Edge starts at a mesh vertex lying on the plane
            leadingKey = -triangleKey.vertexIds[-1 - edge1];
            // Negating the id makes corner keys negative, which is how the test further down
            // recognizes a corner-to-corner segment.
            leadingMapKey = Long.valueOf(
                ((long)leadingKey << 32) + leadingKey);
            leadingLoop = (SectionLoop)loops.remove(leadingMapKey);
        } else {
            // leadingKey is the positive edge number here; only its sign is used later.
            leadingKey = edgeIndex(face, edge1);
            int vertex = triangleKey.vertexIds[edge1];
            int nextVertex = 
                triangleKey.vertexIds[(edge1 + 1) % 3];
            // The neighbouring triangle walks a shared edge in the other direction, so both
            // packing orders are tried. When neither finds a loop, the key left is the (vertex,
            // next) order, and it is used to register the new end.
            leadingMapKey = Long.valueOf(
                ((long)nextVertex << 32) + vertex);
            leadingLoop = (SectionLoop)loops.remove(leadingMapKey);
            if (leadingLoop == null) {
                leadingMapKey = Long.valueOf(
                    ((long)vertex << 32) + nextVertex);
                leadingLoop = (SectionLoop)loops.remove(leadingMapKey);
            }
        }
        // The closing end is resolved the same way.
        if (edge2 < 0) {
            closingKey = -triangleKey.vertexIds[-1 - edge2];
            closingMapKey = Long.valueOf(
                ((long)closingKey << 32) + closingKey);
            closingLoop = (SectionLoop)loops.remove(closingMapKey);
        } else {
            closingKey = edgeIndex(face, edge2);
            int vertex = triangleKey.vertexIds[edge2];
            int nextVertex = 
                triangleKey.vertexIds[(edge2 + 1) % 3];
            closingMapKey = Long.valueOf(
                ((long)nextVertex << 32) + vertex);
            closingLoop = (SectionLoop)loops.remove(closingMapKey);
            if (closingLoop == null) {
                closingMapKey = Long.valueOf(
                    ((long)vertex << 32) + nextVertex);
                closingLoop = (SectionLoop)loops.remove(closingMapKey);
            }
        }
        // A segment between two on-plane corners lies along a mesh edge. If registerEdgeKey
        // reports the pair as already seen, the segment was added from the other triangle, and the
        // removed loops are restored unchanged.
        if (leadingKey < 0 && closingKey < 0 && 
            registerEdgeKey(loopKeys, leadingKey, closingKey)) {
            if (leadingLoop != null)
                loops.put(leadingMapKey, leadingLoop);
            if (closingLoop != null)
                loops.put(closingMapKey, closingLoop);
            return true;
        }
        // Separate slots 11 and 12 keep the two ends apart, and intersectEdge uses slot 10 for its
        // own scratch.
        PAN_CtlPoint p0 = intersectEdge(
            face, edge1, pointPool.getPoint(11), lft);
        PAN_CtlPoint p1 = intersectEdge(
            face, edge2, pointPool.getPoint(12), lft);
        // If leading and closing points are the same, we are done with this face
        if (Math.abs(p0.x - p1.x) < 1.0e-012 && 
            Math.abs(p0.y - p1.y) < 1.0e-012 && 
            Math.abs(p0.z - p1.z) < 1.0e-012) {
            if (leadingLoop != null)
                loops.put(leadingMapKey, leadingLoop);
            if (closingLoop != null)
                loops.put(closingMapKey, closingLoop);
            return true;
        }
        // Tag depending on the geometry
        int tag = getTopology() == null ? 0 : 
            getTopology().getCurveOrder(face - 1);
        boolean doNext = true;
        // Neither end touches an open loop, so a new two-vertex loop is registered under both
        // keys.
        if (leadingLoop == null) {
            if (closingLoop == null) {
                try {
                    leadingLoop = new SectionLoop(
                        p0, leadingMapKey.longValue(), p1, 
                        closingMapKey.longValue(), tag);
                    loops.put(leadingMapKey, leadingLoop); 
                    loops.put(closingMapKey, leadingLoop); 
                } catch (OutOfMemoryError memory_err) {
                    Messages.debugMsg(
                        "Failed to create section loop: Memory overflow", 
                        memory_err);
                    return false;
                }
            } else {
                // The closing loop is extended at the end whose key is closingMapKey: side 0 when
                // key(0) matches, side 1 otherwise. The closing key stays out of the map because
                // that end is now interior, and the leading key takes its place.
                int side = closingLoop.getKey(0) != 
                    closingMapKey.longValue() ? 1 : 0;
                doNext = closingLoop.addVertexToLoop(
                    side, 
                    p0, 
                    leadingMapKey.longValue(), 
                    tag);
                if (doNext)
                    loops.put(leadingMapKey, closingLoop);
            }
        } else if (closingLoop == null) {
            // Mirror case: the leading loop grows by p1 at its matching end and is registered
            // again under the closing key.
            int side = leadingLoop.getKey(0) != 
                leadingMapKey.longValue() ? 1 : 0;
            doNext = leadingLoop.addVertexToLoop(side, p1, 
                closingMapKey.longValue(), tag);
            if (doNext)
                loops.put(closingMapKey, leadingLoop);
        } else if (leadingLoop == closingLoop) {
            doNext = leadingLoop.closeLoop(true, tag);
            if (!doNext) {
                loops.put(leadingMapKey, leadingLoop);
                return true;
            }
            this.loops.add(leadingLoop);
        } else {
            // Two different loops are merged into one, and the result is registered under its two
            // new end keys, autoboxed from long to match the Long keys. A false result abandons
            // the section, because cutEdges then returns false.
            SectionLoop joined = leadingLoop.joinWith(closingLoop, 
                leadingMapKey.longValue(), closingMapKey.longValue(), tag);
            doNext = joined != null;
            if (doNext) {
                loops.put(joined.getKey(0), joined);
                loops.put(joined.getKey(1), joined);
            }
        }
        return doNext;
    }

    /**
     * Determines the location of the intersection of a plane with a mesh
     * triangle edge.
     * @param face Triangle index
     * @param edge triangle edge index to be tested
     * @param result Placeholder for the test result
     * @param distances Signed Distances
     * @return Intersection point if it exists, otherwise null. Note that the
     * <code>result</code> is the actual point returned.
     */
    private PAN_CtlPoint intersectEdge(int face, int edge, 
        PAN_CtlPoint result, double[] distances) {
        // A negative code -(v + 1) means the end is corner v itself.
        if (edge < 0)
            return vertexAt(getOwnerMesh().getIndexBetween(face, 
                -1 - edge), result);
        int vindex0 = getOwnerMesh().getIndexBetween(face, edge);
        // Edge e runs from corner e to corner (e + 1) % 3; the post-increment and the modulo step
        // the index to the second corner.
        double h0 = distances[edge++];
        double h1 = distances[edge %= 3];
        int vindex1 = getOwnerMesh().getIndexBetween(face, edge);
        // Equal signs, or a zero, mean the edge does not strictly cross the plane.
        if (h0 * h1 >= 0.0) {
            Messages.debugMsg(
                "Section plane don't cut the provided edge");
            return null;
        }
        // Since offset subtracts, the result is (h1 * v0 - h0 * v1) / (h1 - h0), the zero of the
        // linear interpolation of the distances. For h0 = -1, h1 = 3, v0 = (0,0,0) and v1 =
        // (4,0,0) it gives (1,0,0), a quarter of the way along.
        PAN_CtlPoint v1 = 
            vertexAt(vindex1, pointPool.getPoint(10))
            .scale(h0);
        return vertexAt(vindex0, result)
            .scale(h1).offset(v1)
            .scale(1.0 / (h1 - h0));
    }

    /**
     * Used by SectionPerformer to get positions.
     * @param vertexIndex the index of the vertex
     * @param result result placeholder.
     * @return the vertex at <code>vertexIndex</code>
     */
    protected PAN_CtlPoint vertexAt(int vertexIndex, PAN_CtlPoint result) {
        return getOwnerMesh().getPoint(vertexIndex, result);
    }

    /**
     * Inserts a new edge key in the provided map.
     * @param loopKeys Map of registered keys
     * @param first First vertex key
     * @param second Second vertex key
     * @return <code>true</code> if the key was already registered.
     */
    private boolean registerEdgeKey(Map loopKeys, int first, int second) {
        // Looks up the pair in the given order and stores it reversed, so a second call with the
        // pair in either order returns true. After (-5, -9) stores (-9, -5), a call with (-9, -5)
        // finds it through get, and a repeat of (-5, -9) finds it because put returns the stored
        // performer. Only the first call for a pair returns false.
        return loopKeys.get(new Long(((long)first << 32) + second)) != null || 
            loopKeys.put(new Long(((long)second << 32) + first), 
            this) == this;
    }

    /**
     * Adds a single vertex at the end of the section topology.
     * @param vectorPoint Vertex coordinates.
     * @return Vertex section index.
     */
    private int addVertex(PAN_CtlPoint vectorPoint) {
        // Returns the 0-based index of the new vertex, whose coordinates sit at 3 * index; readers
        // such as getVertexPosition take the index plus one.
        int pos = 3 * vertexCount;
        // Check the need to expand vertices array
        if (vertexCount == vertexCapacity) {
            try {
                float[] arrayRef = vertices;
                vertexCapacity += blockSize;
                vertices = new float[3 * vertexCapacity];
                if (vertexCount > 0)
                    System.arraycopy(arrayRef, 0, vertices, 0, pos);
            } catch (OutOfMemoryError oom) {
                Messages.debugMsg(
                    "Failed to add section vertex: Memory overflow", oom);
                return -1;
            }
        }
        // Transfer and update vertex set size
        try {
            // Coordinates are narrowed to float.
            for (int i = 0; i < 3; i++) {
                vertices[pos++] = (float)vectorPoint.coord(i);
            }
        } catch (NullPointerException npe) {
            // Thrown when the provided point is null
            Messages.debugMsg(
                "Failed to add section vertex: Vertex not valid", 
                npe);
            return -1;
        }
        return vertexCount++;
    }

    /**
     * Adds a single section edge data at the end of the edges arrays.
     * @param v0 Vertex section index.
     * @param v1 Vertex section index.
     * @return <code>true</code> if successful.
     */
    private boolean addEdge(int v0, int v1) {
        // Each edge is two 0-based vertex indices at 2 * edgeCount; the array grows by blockSize
        // edges, like the vertex array.
        int pos = 2 * edgeCount;
        // Check the need to expand edges vertex array
        if (edgeCount == edgeCapacity) {
            try {
                int[] arrayPtr = edgeIds;
                edgeCapacity += blockSize;
                edgeIds = new int[2 * edgeCapacity];
                if (edgeCount > 0)
                    System.arraycopy(arrayPtr, 0, edgeIds, 0, pos);
            } catch (OutOfMemoryError oom) {
                Messages.debugMsg(
                    "Failed to add section edge: Memory overflow");
                return false;
            }
        }
        edgeIds[pos++] = v0;
        edgeIds[pos++] = v1;
        edgeCount++;
        return true;
    }

    /**
     * Detects section plane intersection with a given box.
     * @param range Type of the structure used to represent the bounding 
     * rectangle
     * @param plane Plane used to cut the mesh.
     */
    private boolean rangeIntersectsPlane(PAN_CtlRange range, 
        PAN_CtlPlane plane) {
        if (range == null || !range.isInited()) {
            Messages.debugMsg(
                "Error in intersect function: Box not valid");
            return false;
        }
        // result sums the signed corner distances and total their absolute values. The two stay
        // equal in size only while every corner seen is on the same side, and the loop stops at
        // the first corner that breaks this. Distances 2, 3, -1 give 4 against 6 and return true;
        // a corner exactly on the plane adds nothing either way.
        double result = 0.0, total = 0.0;
        // Corners come from enumVertices with scratch slot 10.
        for (Enumeration points = range.enumVertices(3, 
            pointPool.getPoint(10)); points.hasMoreElements() && 
            Math.abs(result) == total;) {
            double test = plane.relativePosition(
                ((PAN_CtlPoint)points.nextElement()));
            result += test;
            total += Math.abs(test);
        }
        return total > Math.abs(result);
    }

    /**
     * Clears the pending section data and releases the loops.
     */
    private void reset() {
        // Only the references are dropped; arrays already handed to a WireMesh stay with it.
        vertexCapacity = edgeCapacity = 0;
        vertexCount = edgeCount = 0;
        pendingCount = 0;
        vertices = null;
        edgeIds = null;
        // Each finished loop releases its per-side arrays before removal; its edge list is not
        // among them.
        while (loops.size() > 0) {
            ((SectionLoop)loops.get(0)).releaseArrays();
            loops.remove(0);
        }
    }

    /**
     * Tries to close loops, or join loops with a common endpoint, by comparing
     * endpoint positions.
     * @param loops Storage for loops
     * @param tol Relative tolerance for the test
     */
    private void closeLoops(Map loops, double tol) {
        // A non-positive relative tolerance falls back to 1e-9.
        if (tol <= 0.0)
            tol = 1.0e-009;
        // Get tolerance value.
        double tolerance = tol * 
            ((new PAN_CtlPoint(bounds.max)).offset(
            bounds.min).norm() / 2.0);
        // Loops already checked without success
        HashMap keysHash = new HashMap();
        // The absolute tolerance above is tol times half the box diagonal, so 1e-3 with a diagonal
        // of 20 gives 0.01; it shadows the tolerance field. keysHash holds the end keys of loops
        // already tried without success, so they are not tried again.
        PAN_CtlPoint start = new PAN_CtlPoint(), end = new PAN_CtlPoint(), 
            otherStart = new PAN_CtlPoint(), otherEnd = new PAN_CtlPoint();
        // Each loop appears twice among the map values, once per end key. After any change the
        // iterator is rebuilt, because the map was modified.
        Iterator it = loops.values().iterator();
        while (it.hasNext()) {
            SectionLoop current = (SectionLoop)it.next();
            // Check only the loops which are not yet closed or associated
            if (keysHash.get(new Long(current.getKey(0))) != 
                null || keysHash.get(new Long(current.getKey(
                1))) != null)
                continue;
            // Get the endpoints locations to verify if they are the same
            int[] tmpKeys = current.getEndpoints(start, end);
            // Loops with an empty side are skipped.
            if (tmpKeys == null)
                continue;
            // Check if a loop can be closed or joined
            // By closing
            if (Math.abs(start.x - end.x) < tolerance && Math.abs(
                start.y - end.y) < tolerance && Math.abs(start.z
                - end.z) < tolerance) {
                // Do close
                loops.remove(new Long(current.getKey(0)));
                loops.remove(new Long(current.getKey(1)));
                // The ends coincided within tolerance on every axis, so both keys were removed.
                // Success moves the loop to the finished list; failure puts it back under both
                // keys and marks it as tried.
                if (current.closeLoop(true, tmpKeys[0]))
                    this.loops.add(current);
                else {
                    Messages.debugMsg("Failed to close loop");
                    loops.put(new Long(current.getKey(0)), 
                        current);
                    loops.put(new Long(current.getKey(1)), 
                        current);
                    keysHash.put(new Long(current.getKey(0)), new Boolean(true));
                    keysHash.put(new Long(current.getKey(1)), new Boolean(true));
                }
                // The map changed, so iteration restarts from the beginning.
                it = loops.values().iterator();
                continue;
            }
            boolean joined = false;
            // The inner scan shares the outer iterator, so it only looks at entries after the
            // current one and consumes them.
            Iterator it2 = it;
            while (it2.hasNext()) {
                SectionLoop tmpLoop = (SectionLoop)it2.next();
                // Skips the loop's own second entry.
                if (current == tmpLoop || 
                    tmpLoop.getEndpoints(otherStart, otherEnd) == null)
                    continue;
                // By joining
                //
                // loop(1)start - tmpLoop(1)start
                if (Math.abs(start.x - otherStart.x) < tolerance && 
                    Math.abs(start.y - otherStart.y) < tolerance && 
                    Math.abs(start.z - otherStart.z) < tolerance) {
                    // Start meets start: the matching end keys leave the map, joinWith merges the
                    // loops at those ends with the start tag, and the merged loop is registered
                    // under its new end keys. The other three cases differ only in which ends meet
                    // and which tag is passed.
                    loops.remove(new Long(current.
                        getKey(0)));
                    loops.remove(new Long(tmpLoop.getKey(
                        0)));
                    current = current.joinWith(tmpLoop, 
                        current.getKey(0), 
                        tmpLoop.getKey(0), tmpKeys[0]);
                    loops.put(new Long(current.getKey(
                        0)), current);
                    loops.put(new Long(current.getKey(
                        1)), current);
                    it = loops.values().iterator();
                    joined = true;
                    break;
                }
                // loop(1)start - tmpLoop(2)end
                if (Math.abs(start.x - otherEnd.x) < tolerance && 
                    Math.abs(start.y - otherEnd.y) < tolerance && 
                    Math.abs(start.z - otherEnd.z) < tolerance) {
                    // Start meets the other loop's end.
                    loops.remove(new Long(current.
                        getKey(0)));
                    loops.remove(new Long(tmpLoop.getKey(
                        1)));
                    current = current.joinWith(tmpLoop, 
                        current.getKey(0), 
                        tmpLoop.getKey(1), tmpKeys[0]);
                    loops.put(new Long(current.getKey(
                        0)), current);
                    loops.put(new Long(current.getKey(
                        1)), current);
                    it = loops.values().iterator();
                    joined = true;
                    break;
                }
                // loop(2)end - tmpLoop(2)end
                if (Math.abs(end.x - otherEnd.x) < tolerance && 
                    Math.abs(end.y - otherEnd.y) < tolerance && 
                    Math.abs(end.z - otherEnd.z) < tolerance) {
                    // End meets end, and the end tag of this loop is passed.
                    loops.remove(new Long(current.
                        getKey(1)));
                    loops.remove(new Long(tmpLoop.getKey(
                        1)));
                    current = current.joinWith(tmpLoop, 
                        current.getKey(1), 
                        tmpLoop.getKey(1), tmpKeys[1]);
                    loops.put(new Long(current.getKey(
                        0)), current);
                    loops.put(new Long(current.getKey(
                        1)), current);
                    it = loops.values().iterator();
                    joined = true;
                    break;
                }
                // loop(2)end - tmpLoop(1)start
                if (!(Math.abs(end.x - otherStart.x) < tolerance) || 
                    !(Math.abs(end.y - otherStart.y) < tolerance) || 
                    !(Math.abs(end.z - otherStart.z) < tolerance))
                    continue;
                // End meets the other loop's start; this last case is reached only when its test
                // passed.
                loops.remove(new Long(current.
                    getKey(1)));
                loops.remove(new Long(tmpLoop.getKey(
                    0)));
                current = current.joinWith(tmpLoop, 
                    current.getKey(1), 
                    tmpLoop.getKey(0), tmpKeys[1]);
                loops.put(new Long(current.getKey(
                    0)), current);
                loops.put(new Long(current.getKey(
                    1)), current);
                it = loops.values().iterator();
                joined = true;
                break;
            }
            // No partner was found, so both keys are marked as tried.
            if (!joined) {
                keysHash.put(new Long(current.getKey(0)), new Boolean(true));
                keysHash.put(new Long(current.getKey(1)), new Boolean(true));
            }
        }
    }

    /**
     * Splits pending inner loops and pushes all the resulting loops into the
     * loops container.
     */
    private void splitLoops() {
        // Pieces cut off are gathered in a separate list and appended only after the scan, so the
        // list being indexed does not change during it.
        ArrayList loops = new ArrayList();
        for (int j = 0; j < this.loops.size(); j++) {
            SectionLoop loop = (SectionLoop)this.loops.get(j);           
            if (!loop.splitLoop(loops))
                Messages.debugMsg("Failed to split a loop");
        }
        this.loops.addAll(loops);
    }

    /**
     * Generates section mesh representation performing data transfer.<br>
     * Computes and add face materials to section mesh.
     * @param plane Plane used to cut the owner mesh.
     * @see AttributeTable
     */
    private GeomSolid buildSection(PAN_CtlPlane plane) {
        // No loops means no section; the arrays stay until the next reset.
        if (loops.isEmpty())
            return null;
        // The wire mesh is handed this performer's vertex and edge arrays directly. They may be
        // longer than the counts, because they grow in blockSize steps, so the counts are set
        // explicitly.
        WireMesh wireMesh = new WireMesh(0);
        wireMesh.setCoords(vertices);
        wireMesh.setCapacity(vertexCount);
        wireMesh.setVertexCount(vertexCount);
        wireMesh.setEdgeVertexArray(edgeIds);
        wireMesh.setStoredEdgeCount(edgeCount);
        wireMesh.setEdgeCount(edgeCount);
        // Get loop split ids list for each face material.
        PAN_CtlPoint normal = plane.getNormal();
        // toEdgeList hands out each loop's own edge-list object, so edge numbers that the topology
        // pass appends below still appear in this list.
        List list = groupLoopsIntoComponents(normal);
        if (getTopology() != null) {
            // The pending count gathered by the loops goes to the topology constructor.
            MeshTopology meshTopology = new MeshTopology(wireMesh, 
                pendingCount, 0);
            try {
                for (Iterator it = loops.iterator(); it.hasNext();) {
                    SectionLoop loop = (SectionLoop)it.next();
                    Enumeration edges = loop.getEdgeEnumeration();
                    while (edges.hasMoreElements()) {
                        SectionEdge sectionEdge = 
                            (SectionEdge)edges.nextElement();
                        // Each run between flagged vertices becomes one entity, fitted as an arc
                        // or line where the surface kind allows, and its number is appended to the
                        // loop's edge list; the success flag is not checked.
                        sectionEdge.addToTopology(meshTopology, loop, normal);
                        // The id array is dropped once it has been added.
                        sectionEdge.clearIds();
                        pendingCount--;
                    }
                }
                meshTopology.pack();
                wireMesh.setTopology(meshTopology);
                wireMesh.setTopologyEnabled(true);
            } catch (ArrayIndexOutOfBoundsException e) {
                meshTopology.clear();
                Messages.debugMsg(
                    "Failed to create complete section topology", e);
            }
        }
        // Set measurements.
        wireMesh.setMeasurement(new MeshMeasurements(
            wireMesh, false));
        // The component list, one list of loop edge lists per component, is attached as the
        // section's attribute.
        AttributeTable attributeTable = new AttributeTable(1);
        attributeTable.addAttribute(list, 1);
        attributeTable.putAttributeIndex(AttributeTable.SECTION_EDGES_KEY, 
            1, 0);
        wireMesh.setAttributes(attributeTable);
        // Releases the loops' arrays and drops this performer's references; releaseArrays leaves
        // edge lists alone, so those referenced from the attribute table survive.
        reset();
        return wireMesh;
    }

    /**
     * Joins loops into components.<br>
     * This method groups the generated closed planar loops into components,
     * using ray tests to find which loops contain which, and creates the 
     * component list.
     */
    private List groupLoopsIntoComponents(PAN_CtlPoint reference) {
        // Only closed loops take part; open ones are left out of every component.
        List closed = new ArrayList();
        for (Iterator loop = this.loops.iterator(); loop.hasNext();) {
            SectionLoop loopitr = (SectionLoop)loop.next();
            if (loopitr.isClosed())
                closed.add(loopitr);
        }
        int deadlockCheck = Integer.MAX_VALUE;
        RayProbe probe = new RayProbe();
        // Build components
        List todo = new LinkedList(closed);
        // TreeMap and TreeSet order loops by compareTo, that is, by creation index. componentMap
        // maps each outer loop to its component, temp collects the loops placed in this pass, and
        // partioned holds the loops placed as inner loops.
        Map componentMap = new TreeMap();
        // Holds components set aside while the ray is inside one of their inner loops.
        Stack componentStack = new Stack();
        Set temp = new TreeSet();
        Set partioned = new TreeSet();
        while (!todo.isEmpty() && todo.size() < deadlockCheck) {
            // Remaining loops count.
            deadlockCheck = todo.size();
            // Hits are keyed by their Double value, so iterating the values follows ascending hit
            // order.
            Map hitMap = new TreeMap();
            Iterator it = todo.iterator();
            SectionLoop current = (SectionLoop)it.next(); 
            // Clears the probe's loop and index; its line object is kept for reuse.
            probe.clearRay();
            while (true) {
                // Look for a loop providing a usable ray
                if (!current.findGoodRay(reference, probe) && it.hasNext()) {
                    current = (SectionLoop)it.next();
                    continue;
                }
                if (!probe.hasRay()) {
                    Messages.error(
                        "Error during section components generation: " + 
                        "Failed to find a good ray to test the loops");
                    break;
                }
                // Collect the ray hits of every closed loop; the ray is dropped
                // when two loops hit it at the same place
                for (Iterator loopIt = closed.iterator(); loopIt.hasNext();) {
                    // A hit shared by two loops drops the ray inside findRayHits; the outer while
                    // then asks the same loop again, and the search starts past the segment index
                    // stored in the probe.
                    if (!probe.hasRay())
                        break;
                    ((SectionLoop)loopIt.next()).findRayHits(probe, hitMap);
                }
                if (probe.hasRay())
                    break;
            }
            // See if a valid ray was found
            if (!probe.hasRay())
                break;

            // Process the hits in ray order
            LoopComponent tested = null;
            // Walking the hits in order: with no component open, a hit on an unplaced loop opens
            // that loop's component. The next hit adds its loop as an inner loop of the open
            // component, unless it is itself an outer loop, and pushes the component. A hit on an
            // inner loop with nothing open pops the enclosing component back. For outer loop A
            // holding B, the hits A, B, B, A create {A}, add B and push, pop on the second B, and
            // close on the second A.
            for (Iterator hitIt = hitMap.values().iterator(); hitIt.hasNext();) {
                SectionLoop hitLoop = (SectionLoop)hitIt.next();
                if (tested != null) {
                    if (!componentMap.containsKey(hitLoop)) {
                        if (!partioned.contains(hitLoop)) {
                            tested.addLoop(hitLoop);
                            temp.add(hitLoop);
                            partioned.add(hitLoop);
                        }
                        componentStack.push(tested);
                    }
                    tested = null;
                    continue;
                }
                if (!partioned.contains(hitLoop)) {
                    tested = (LoopComponent)componentMap.get(hitLoop);
                    if (tested == null) {
                        componentMap.put(hitLoop, tested = 
                            new LoopComponent(hitLoop));
                        temp.add(hitLoop);
                    }
                    continue;
                }
                if (componentStack.isEmpty()) {
                    Messages.error(
                        "Internal error during section components generation: " + 
                        "Empty Stack");
                    break;
                }
                tested = (LoopComponent)componentStack.pop();
            }
            // Every push must be matched by a pop by the end of the ray.
            if (!componentStack.isEmpty()) {
                Messages.error(
                    "Internal error during section components generation: " + 
                    "Non Empty Stack");
                break;
            }
            // A pass that places nothing stops the grouping.
            if (temp.isEmpty()) {
                Messages.error(
                    "Internal error during section components " + 
                    "generation: No Ray Test Hit");
                break;
            }
            // Loops placed in this pass leave the work list.
            todo.removeAll(temp);
            temp.clear();
        }
        List changeLock = new ArrayList(componentMap.size());
        for (Iterator it = componentMap.values().iterator(); it.hasNext();) {
            LoopComponent partitionedLoop = (LoopComponent)it.next();
            // The first loop of each component is oriented one way against the plane normal, and
            // its inner loops the other way.
            partitionedLoop.orientLoops(reference);
            // Output edge list component
            changeLock.add(partitionedLoop.toEdgeList());
        }
        return changeLock;
    }

    /**
     * Adds a section circular arc using a circular entity.
     * @param topology Part topology.
     * @param storage List to add the generated segment.
     * @param vertices Edge vertices.
     * @param type Entity type index.
     * @param referenceDirection Used to orient the resulting segment.
     * @return <code>true</code> if successful.
     */
    private boolean addSphereEdge(MeshTopology topology, List storage, 
        int[] vertices, int type, PAN_CtlPoint referenceDirection) {
        try {
            int bsY = vertices[0];
            int offset = vertices[vertices.length-1];
            // The point getCurvePointH returns is used as the sphere centre and getCurveLength as
            // its radius; the vertex numbers in the edge are 1-based.
            PAN_CtlPoint axis = getTopology().getCurvePointH(type, 
                pointPool.getPoint(12));
            PAN_CtlPoint p0 = getVertexPosition(bsY, 
                pointPool.getPoint(3));
            PAN_CtlPoint v1 = getVertexPosition(offset, 
                pointPool.getPoint(4));
            double radius = getTopology().getCurveLength(type);
            // ax is the signed offset of the centre from the section plane along the reference
            // direction, measured at the first endpoint.
            double ax = p0.dot(referenceDirection) - axis.dot(
                referenceDirection);
            PAN_CtlPoint tmp1 = pointPool.getPoint(10);
            tmp1.setPoint(referenceDirection);
            // Moves the centre by ax along the reference direction. A copy of the direction was
            // scaled, so the shared direction stays intact. For a unit direction this gives the
            // foot of the centre on the plane.
            axis.translate(tmp1.scale(ax)); // Project on the circle plane.
            double l = Math.abs(ax);
            // The plane does not cut the sphere
            if (l > radius)
                return true;
            // Circle radius by Pythagoras: a sphere radius of 5 at distance 3 gives 4. When the
            // distance exceeded the radius, the method had already returned true without adding
            // anything.
            radius = Math.sqrt(radius * radius - l * l);
            storage.add(Integer.valueOf(
                topology.addSectionArcRadius(vertices, axis, radius)));
            // Update end points to reflect smoother representation.
            p0.offset(axis).normalize().scale(radius).translate(axis);
            v1.offset(axis).normalize().scale(radius).translate(axis);
            // Both endpoints were pushed radially onto the circle and are written back, so
            // neighbouring edges share the adjusted positions.
            setVertexPosition(bsY, p0);
            setVertexPosition(offset, v1);
        } catch (NullPointerException npe) {
            Messages.debugMsg("Failed to add sphere edge to section topology", 
                npe);
            return false;
        }
        return true;
    }

    /**
     * Adds a section edge using a circular or elliptic entity.
     * @param topology Part topology.
     * @param storage List to add the generated segment.
     * @param vertices Edge vertices.
     * @param type Entity type index.
     * @param referenceDirection Used to orient the resulting segment.
     * @return <code>true</code> if successful.
     */
    private boolean addCylinderEdge(MeshTopology topology, List storage, 
        int[] vertices, int type, PAN_CtlPoint referenceDirection) {
        try {
            int bsY = vertices[0];
            int offset = vertices[vertices.length - 1];
            // getCurvePointI gives a vector whose length is used as the radius and whose direction
            // as the axis; getCurvePointH gives a point L on the axis.
            PAN_CtlPoint cylinderAxis = getTopology().getCurvePointI(
                type, pointPool.getPoint(11));
            PAN_CtlPoint L = getTopology().getCurvePointH(type, 
                pointPool.getPoint(12));
            PAN_CtlPoint lcc0 = getVertexPosition(bsY, 
                pointPool.getPoint(3));
            PAN_CtlPoint p1 = getVertexPosition(offset, 
                pointPool.getPoint(4));
            double radius = cylinderAxis.norm();
            cylinderAxis.normalize();
            // Cosine between the axis and the reference direction.
            double axisOrientationSense = cylinderAxis.dot(
                referenceDirection);
            // The cylinder axis is almost parallel to the section plane.
            if (Math.abs(axisOrientationSense) < 0.04) {
                // With the axis within about 0.04 of the plane in cosine, the section is taken as
                // a straight line between the endpoints, added before the endpoints are adjusted.
                int[] circle = new int[2];
                circle[0] = bsY;
                circle[1] = offset;
                storage.add(Integer.valueOf(topology.addSectionLine(circle)));
                // Move the axis point onto the section plane.
                double l = lcc0.dot(referenceDirection) - L.dot(
                    referenceDirection);
                // Moves L along the reference direction by the plane offset l, which puts it on
                // the section plane for a unit direction.
                L.add(referenceDirection, l);
                // Find the orthogonal component of the circle through the
                // points we are adding.
                radius = radius * radius - l * l;
                // radius now holds r^2 - l^2; a negative value leaves the endpoints as they are.
                if (radius < 0.0)
                    return true;
                radius = Math.sqrt(radius);
                // Shrinking the points to the circle.
                L.add(cylinderAxis, lcc0.dot(cylinderAxis) - L.dot(
                    cylinderAxis));
                // Each endpoint is scaled to the new radius around the axis point at its own axial
                // position, with L slid along the axis first.
                lcc0.offset(L).normalize().scale(radius).translate(L);
                L.add(cylinderAxis, p1.dot(cylinderAxis) - L.dot(
                    cylinderAxis));
                p1.offset(L).normalize().scale(radius).translate(L);
            } else {
                // Orient the reference direction using the edge middle vertex.
                PAN_CtlPoint versorial = getVertexPosition(
                    vertices[vertices.length / 2], 
                    pointPool.getPoint(10)).offset(lcc0);
                // The sign of (mid - p0) x (mid - p1) against the reference direction decides
                // orientation; when it is positive, the direction and the cosine are negated.
                // scale works in place, so the flip also reaches the normal object that
                // buildSection passes to every edge.
                if (versorial.cross(getVertexPosition(
                    vertices[vertices.length / 2], 
                    pointPool.getPoint(6)).offset(p1), versorial).dot(
                    referenceDirection) > 0.0) {
                    referenceDirection.scale(-1.0);
                    axisOrientationSense *= -1.0;
                }
                // Zero when the axis is parallel to the reference direction, which makes the
                // section a circle.
                PAN_CtlPoint versorial2 = referenceDirection.cross(cylinderAxis, 
                    pointPool.getPoint(10));
                // Move L onto the section plane along the cylinder axis.
                L.translate(cylinderAxis.scale((lcc0.dot(
                    referenceDirection) - L.dot(referenceDirection))
                    / axisOrientationSense));
                // L was moved along the axis onto the plane at the first endpoint's level; both
                // endpoints are now taken relative to it.
                lcc0.offset(L);
                p1.offset(L);
                // sch and axisRadius start at the cylinder radius and are rescaled per endpoint
                // only in the ellipse case.
                double sch = radius;
                double axisRadius = radius;
                if (versorial2.norm() < 1.0e-009)
                    // Circle section
                    storage.add(Integer.valueOf(
                        topology.addSectionArcRadius(vertices, L, radius)));
                else {
                    // Ellipse section
                    double senseSquare = axisOrientationSense * 
                        axisOrientationSense;
                    double absSense;
                    // Example: radius 2 at cosine 0.5 gives a major radius of 4.
                    double majorRadius = radius / (absSense = Math.abs(
                        axisOrientationSense));
                    PAN_CtlPoint minorAxis = versorial2.normalize().cross(
                        referenceDirection, pointPool.getPoint(11));
                    // hGK is the squared cosine between the endpoint vector and minorAxis. The
                    // endpoint distance becomes r / sqrt(1 - hGK(1 - c^2)), so an endpoint along
                    // minorAxis lands at r / |c| and one perpendicular to it at r.
                    double tval = lcc0.dot(minorAxis);
                    double hGK = tval / lcc0.dot(lcc0) * tval / 
                        minorAxis.dot(minorAxis);
                    sch /= Math.sqrt(1.0 + senseSquare * hGK - hGK);
                    double cosine = Math.sqrt(hGK);
                    // theta0 is the endpoint's angle from minorAxis, negated when the endpoint
                    // lies on the negative side of versorial2.
                    double theta0 = Math.acos(tval > 0.0 ? cosine : -cosine);
                    tval = p1.dot(minorAxis);
                    hGK = tval / p1.dot(p1) * tval / minorAxis.dot(minorAxis); 
                    axisRadius /= Math.sqrt(1.0 + senseSquare * hGK - hGK);
                    storage.add(Integer.valueOf(topology.addSectionArcSimple(
                        vertices, L, majorRadius, absSense, lcc0.dot(
                        versorial2) < 0.0 ? -theta0 : theta0)));
                }
                // Endpoints are placed at the computed distances from L, each along its own
                // direction.
                lcc0.normalize().scale(sch).translate(L);
                p1.normalize().scale(axisRadius).translate(L);
            }
            setVertexPosition(bsY, lcc0);
            setVertexPosition(offset, p1);
        } catch (NullPointerException npe) {
            Messages.debugMsg("Failed to add cylinder edge to section topology", 
                npe);
            return false;
        }
        return true;
    }

    /**
     * Adds a section edge using a cone entity.
     * @param topology Part topology
     * @param storage List to add the generated segment
     * @param vertices Edge vertices
     * @param type Entity type index
     * @param referenceDirection Used to orient the resulting segment
     * @return <code>true</code> if successful
     */
    private boolean addConeEdge(MeshTopology topology, List storage, 
        int[] vertices, int type, PAN_CtlPoint referenceDirection) {
        try {
            int bsY = vertices[0];
            int offset = vertices[vertices.length-1];
            // getCurvePointH is used as a point on the axis and getCurvePointI as the axis
            // direction, whose length L sets the slope: a circle's radius is the axial distance
            // divided by L.
            PAN_CtlPoint axis = getTopology().getCurvePointH(type, 
                pointPool.getPoint(11));
            PAN_CtlPoint direction = getTopology().getCurvePointI(type, 
                pointPool.getPoint(12));
            PAN_CtlPoint g0 = getVertexPosition(bsY, 
                pointPool.getPoint(3));
            PAN_CtlPoint g1 = getVertexPosition(offset, 
                pointPool.getPoint(4));
            double L = direction.norm();
            direction.normalize();
            double ax = direction.dot(referenceDirection);
            // tval is the plane's offset from the axis point along the reference direction, with
            // its sign adjusted so it is measured along the axis direction.
            double tval = ax > 0.0 ? g0.dot(referenceDirection) - axis.dot(
                referenceDirection) : axis.dot(
                referenceDirection) - g0.dot(referenceDirection);
            double tval_2 = Math.abs(ax);
            // When the axis is parallel to the plane and passes through it, the section is two
            // lines meeting at the axis point. Each endpoint is rescaled around its foot on the
            // axis to |axial offset| / L.
            if (tval_2 < 1.0e-009 && Math.abs(tval) < 1.0e-009) {
                // The cone axis lies in the section plane.
                PAN_CtlPoint tmp2 = pointPool.getPoint(10);
                tmp2.setPoint(axis);
                double startOffset;
                axis.add(direction, startOffset = g0.dot(direction) - 
                    axis.dot(direction));
                g0.offset(axis).normalize().scale(
                    Math.abs(startOffset) / L).translate(axis);
                axis.setPoint(tmp2);
                double endOffset;
                axis.add(direction, endOffset = g1.dot(direction) - 
                    axis.dot(direction));
                g1.offset(axis).normalize().scale(
                    Math.abs(endOffset) / L).translate(axis);
                axis.setPoint(tmp2);
                int seg = 0;
                // n_ is perpendicular to the axis within the plane; cross writes into direction,
                // which is not used after this.
                PAN_CtlPoint n_ = direction.cross(referenceDirection, 
                    direction);
                double apexSide = axis.dot(n_);
                double theta0 = g0.dot(n_) - apexSide;
                double theta1 = g1.dot(n_) - apexSide;
                int startIndex = 0;
                int endIndex = vertices.length - 1;
                // Bisect for the vertex where the edge crosses the cone axis
                while (theta0 * theta1 < 0.0 && startIndex < endIndex - 1) {
                    // Bisection keeps the two probes on opposite sides of the axis; startIndex +
                    // endIndex >>> 1 is the midpoint because + binds tighter than >>>. seg stays 0
                    // when both ends are on the same side.
                    double thetaMid = getVertexPosition(vertices[seg = 
                        startIndex + endIndex >>> 1], tmp2).dot(n_) - 
                        apexSide;
                    if (theta0 * thetaMid > 0.0) {
                        startIndex = seg;
                        theta0 = thetaMid;
                        continue;
                    }
                    endIndex = seg;
                    theta1 = thetaMid;
                }
                // A crossing vertex splits the edge into two lines through it, and that vertex is
                // moved onto the axis point.
                if (seg > 0) {
                    int headLength = seg + 1;
                    int tailLength = vertices.length - seg;
                    int[] head = new int[headLength];
                    int[] tail = new int[tailLength];
                    System.arraycopy(vertices, 0, head, 0, headLength);
                    System.arraycopy(vertices, seg, tail, 0, tailLength);
                    topology.growEdgeArray();
                    storage.add(Integer.valueOf(topology.addSectionLine(
                        new int[] {bsY, vertices[seg]})));
                    storage.add(Integer.valueOf(topology.addSectionLine(
                        new int[] {vertices[seg], offset})));
                    setVertexPosition(vertices[seg], axis);
                } else
                    storage.add(Integer.valueOf(topology.addSectionLine(
                        new int[] {bsY, offset})));
            } else if (Math.abs(tval_2 - 1.0) < 1.0e-009) {
                // The cone axis is orthogonal to the section plane.
                axis.add(direction, tval);
                // Axis perpendicular to the plane: the cut is a circle around the axis foot, so an
                // offset of 6 with L = 2 gives radius 3.
                double radius = Math.abs(tval) / L;
                storage.add(Integer.valueOf(
                    topology.addSectionArcRadius(vertices, axis, radius)));
                g0.offset(axis).normalize().scale(radius).translate(axis);
                g1.offset(axis).normalize().scale(radius).translate(axis);
            } else {
                // Any other cut is kept as a plain polyline entity, and the endpoints are written
                // back unchanged.
                storage.add(Integer.valueOf(
                    topology.addEdge(vertices, true, false)));
            }
            setVertexPosition(bsY, g0);
            setVertexPosition(offset, g1);
        } catch (NullPointerException npe) {
            Messages.debugMsg("Failed to add cone edge to section topology", 
                npe);
            return false;
        }
        return true;
    }

    /**
     * Adds a section edge using a torus or circle entity.
     * @param topology Part topology
     * @param storage List to add the generated segment
     * @param vertices Edge vertices
     * @param type Entity type index
     * @param referenceDirection Used to orient the resulting segment
     * @return <code>true</code> if successful
     */
    private boolean addTorusEdge(MeshTopology topology, List storage, 
        int[] vertices, int type, PAN_CtlPoint referenceDirection) {
        try {
            int bsY = vertices[0];
            int offset = vertices[vertices.length-1];
            PAN_CtlPoint axis = getTopology().getCurvePointH(type, 
                pointPool.getPoint(11));
            PAN_CtlPoint direction = getTopology().getCurvePointI(type, 
                pointPool.getPoint(12));
            PAN_CtlPoint g0 = getVertexPosition(bsY, 
                pointPool.getPoint(3));
            PAN_CtlPoint g1 = getVertexPosition(offset, 
                pointPool.getPoint(4));
            // getCurveLength is used as the tube radius, and the length of getCurvePointI as the
            // distance from the axis to the tube centre.
            double radius = getTopology().getCurveLength(type);
            double l = direction.norm();
            direction.normalize();
            double ax = Math.abs(direction.dot(referenceDirection));
            double height = g0.dot(referenceDirection) - axis.dot(
                referenceDirection);
            // The torus axis lies in the section plane.
            if (radius > 0.0 && ax < 1.0e-009 && Math.abs(height) < 1.0e-009) {
                // Axis in the plane: the cut is a tube circle centred l away from the axis, on the
                // endpoint's side.
                PAN_CtlPoint tmp1 = direction.cross(referenceDirection, 
                    pointPool.getPoint(10)).normalize();
                if (g0.dot(tmp1) > axis.dot(tmp1))
                    axis.add(tmp1, l);
                else
                    axis.add(tmp1, -l);
                storage.add(Integer.valueOf(
                    topology.addSectionArcRadius(vertices, axis, radius)));
                g0.offset(axis).normalize().scale(
                    radius).translate(axis);
                g1.offset(axis).normalize().scale(
                    radius).translate(axis);
            } else if (radius > height && Math.abs(ax - 1.0) < 1.0e-009) {
                // The torus axis is orthogonal to the section plane.
                double sqrt = Math.sqrt(radius * radius - height * height);
                // Axis perpendicular to the plane: the plane at height h cuts two circles, of
                // radii l - sqrt(r^2 - h^2) and l + sqrt(r^2 - h^2), and the endpoint picks the
                // inner one when it is nearer the axis than l. With l = 10, r = 2 and h = 0 the
                // radii are 8 and 12.
                axis.add(referenceDirection, height);
                g0.offset(axis);
                g1.offset(axis);
                double arcRadius = g0.norm() < l ? l - sqrt : l + sqrt;
                storage.add(Integer.valueOf(
                    topology.addSectionArcRadius(vertices, axis, arcRadius)));
                g0.normalize().scale(arcRadius).translate(axis);
                g1.normalize().scale(arcRadius).translate(axis);
            } else { 
                // Other cuts become a plain polyline entity.
                storage.add(Integer.valueOf(
                    topology.addEdge(vertices, true, false)));
            }
            setVertexPosition(bsY, g0);
            setVertexPosition(offset, g1);
        } catch (NullPointerException npe) {
            Messages.debugMsg("Failed to add torus edge to section topology", 
                npe);
            return false;
        }
        return true;
    }

    /**
     * Reads a section vertex position.
     * @param index Vertex index.
     * @param result Result placeholder.
     * @return Position, or <code>null</code> if no placeholder was given and
     * an error occurred.
     */
    private PAN_CtlPoint getVertexPosition(int index, PAN_CtlPoint result) {
        try {
            // Indexes are 1-based, so vertex i is read at 3 * (i - 1); Java evaluates the three
            // pos++ arguments left to right, giving x, y, z. An index error is logged and the
            // placeholder is returned unchanged, or null if none was given.
            int pos = 3 * (index - 1);
            if (result == null)
                result = new PAN_CtlPoint(
                    vertices[pos++], vertices[pos++], vertices[pos++]);
            else
                result.setPoint(
                    vertices[pos++], vertices[pos++], vertices[pos++]);
        } catch (RuntimeException runtime) {
            Messages.debugMsg("Failed to get section vertex position", runtime);
        }
        return result;
    }

    /**
     * Writes a section vertex position.
     * @param index Vertex index.
     * @param vectorPoint New position.
     * @return <code>true</code> if vertex position has been set
     */
    private boolean setVertexPosition(int index, PAN_CtlPoint vectorPoint) {
        try {
            // Same 1-based layout as getVertexPosition; values are narrowed to float.
            int pos = 3 * (index - 1);
            vertices[pos++] = (float)vectorPoint.x;
            vertices[pos++] = (float)vectorPoint.y;
            vertices[pos++] = (float)vectorPoint.z;
        } catch (RuntimeException runtime) {
            Messages.debugMsg("Failed to set section vertex position", 
                runtime);
            return false;
        }
        return true;
    }

    /**
     * Compute edge index using face number and its vertex number within
     * owner mesh.
     * @param tr Face number
     * @param vt Vertex number within the face
     * @return Edge index.
     */
    final int edgeIndex(int tr, int vt) {
        // Face numbers are 1-based and corners run from 0 to 2, so face 1 corner 0 gives 1 and
        // face 2 corner 2 gives 6. The result is positive for any valid face, which connectEdges
        // relies on to tell edges from negative corner keys.
        return 1 + vt + 3 * (tr - 1);
    }

    /**
     * Used as lookup key for vertex positions.
     */
    private class PointKey {
        private float x;
        private float y;
        private float z;

        /**
         * Coordinates are narrowed to float, so positions that are equal after rounding map to one
         * key.
         */
        PointKey(PAN_CtlPoint coords) {
            x = (float)coords.x;
            y = (float)coords.y;
            z = (float)coords.z;
        }

        public final boolean equals(Object obj) {
            return obj instanceof PointKey && sameAs((PointKey)obj);
        }

        public final boolean sameAs(PointKey p) {
            return x == p.x && y == p.y && z == p.z;
        }

        /**
         * Mixes the three bit patterns with int weights 1, 31 and 961, then folds the upper half
         * into the lower.
         */
        public final int hashCode() {
            long hash = (long)Float.floatToIntBits(x) ^ 
                (Float.floatToIntBits(y) * 31) ^ (Float.floatToIntBits(
                z) * 31 * 31);
            return (int)hash ^ (int)(hash >> 32);
        }
    }

    private class TriangleKey {
        /**
         * Shared vertex ids of the corners, in face order.
         */
        int[] vertexIds = null;

        TriangleKey() {
            vertexIds = new int[3];
        }

        public final boolean equals(Object obj) {
            return obj instanceof TriangleKey && sameTriangle((TriangleKey)
                obj);
        }

        /**
         * Equal under any of the three rotations, so the same triangle started from another corner
         * matches; the mirrored order does not.
         */
        public final boolean sameTriangle(TriangleKey geo) {
            return (geo.vertexIds[0] == vertexIds[0] && 
                geo.vertexIds[1] == vertexIds[1] && geo.vertexIds[2] 
                == vertexIds[2]) || (geo.vertexIds[0] == vertexIds[1] && 
                geo.vertexIds[1] == vertexIds[2] && geo.vertexIds[2] 
                       == vertexIds[0]) || (geo.vertexIds[0] == vertexIds[2] && 
                geo.vertexIds[1] == vertexIds[0] && geo.vertexIds[2] 
                                                        == vertexIds[1]);
        }

        /**
         * Built only from the sum, the product and the sum of pairwise products of the ids, which
         * are the same for every order, so rotated keys hash alike, as equals requires.
         */
        public final int hashCode() {
            long hash = vertexIds[0] + vertexIds[1] + vertexIds[2] ^ (vertexIds[0]
            * vertexIds[1] * vertexIds[2] * 31L) ^ ((vertexIds[0] * vertexIds[1]
            + vertexIds[1] * vertexIds[2] + vertexIds[2] * vertexIds[0]) 
                                                        * 31L * 31L);
            return (int)hash ^ (int)(hash >> 32);
        }
    }

    /**
     * Holds the ray used to test the loops and the loop that provided it.
     */
    class RayProbe {
        /**
         * The ray line, reused across setRay calls until dropRay discards it.
         */
        private PAN_Line ray = null;
        SectionLoop loop = null;
        /**
         * Segment position recorded by findGoodRay; the next findGoodRay call skips that many
         * vertices.
         */
        private int loopIndex = 0;

        void setRay(PAN_CtlPoint start, PAN_CtlPoint dummyEnd, 
            SectionLoop loopInstance, int ProbeLoopIndex) {
            loop = loopInstance;
            loopIndex = ProbeLoopIndex;
            if (ray == null)
                ray = new PAN_Line();
            ray.setLine(start, dummyEnd);
        }

        void clearRay() {
            // The line object is kept for reuse.
            loop = null;
            loopIndex = 0;
        }

        void dropRay() {
            // Only the line goes; the loop and index stay, so the next search moves on.
            ray = null;
        }

        boolean hasRay() {
            // A ray is usable only while both the line and its owning loop are set.
            return ray != null && loop != null;
        }

        SectionLoop getLoop() {
            return loop;
        }

        int getLoopIndex() {
            return loopIndex;
        }

        PAN_Line getRayLine() {
            return ray;
        }
    }
    /**
     * Used to store linked loops.
     */
    private class LoopComponent {
        /**
         * The first loop is the outer boundary that opened the component; the rest lie inside it.
         */
        List loops = new ArrayList();

        LoopComponent(SectionLoop addLoop) {
            loops.add(addLoop);
        }

        void addLoop(SectionLoop addLoop) {
            loops.add(addLoop);
        }

        void orientLoops(PAN_CtlPoint reference) {
            ((SectionLoop)loops.get(0)).orientTo(reference, true);        
            for (int i = 1; i < loops.size(); i++)
                ((SectionLoop)loops.get(i)).orientTo(reference, false);
        }

        
        List toEdgeList() 
        {
            // Collects the loops' own edge-list objects, not copies.
            List list = new ArrayList(
                loops.size());        
            for (Iterator i = loops.iterator(); i.hasNext();) 
            { 
                SectionLoop nextLoop = (SectionLoop)i.next();
                list.add(  nextLoop.getEdgeList());
            }
            return list;
        }
    }
    /**
     * Used to store a single edge as topological geometric entity.
     * This geometric entity contains all the necessary data to generate output
     * topology.
     * @see MeshTopology
     */
    private class SectionEdge {
        /**
         * Tag of the run, read back as a topology entity type through getCurveKind.
         */
        private int type = 0;
        /**
         * 1-based section vertex numbers of the run, in path order.
         */
        private int[] edgeIds = null;

        private SectionEdge(int[] edgeIds, int entityType) {
            if (edgeIds == null)
                throw new IllegalArgumentException(
                    "Failed to create section edge: " + "arguments not valid");
            this.edgeIds = edgeIds;
            this.type = entityType;
        }

        void clearIds() {
            edgeIds = null;
        }

        boolean addToTopology(MeshTopology packed, SectionLoop loop, 
            PAN_CtlPoint referenceDirection) {
            if (packed == null) {
                Messages.debugMsg("Failed to add true edge: " + "Topology not valid");
                return false;
            }
            // Kinds 4 to 7 go to the sphere, cylinder, cone and torus fitters, which append their
            // entity to the loop's edge list. A fitter that returns false, or any other kind,
            // leaves a plain polyline entity.
            int entityType = SectionPerformer.this.getTopology() == null ? 0   
                : SectionPerformer.this.getTopology().getCurveKind(type);
            
            boolean reversed = entityType == 4 && 
                addSphereEdge(
                    packed, loop.getEdgeList(), edgeIds, type, 
                    referenceDirection)
                || entityType == 5 && 
                    addCylinderEdge(
                        packed, loop.getEdgeList(), edgeIds, type, 
                        referenceDirection)
                || entityType == 6 && 
                    addConeEdge(
                        packed, loop.getEdgeList(), edgeIds, type, 
                        referenceDirection)
                || entityType == 7 && 
                    addTorusEdge(
                        packed, loop.getEdgeList(), edgeIds, type, 
                        referenceDirection);
            
            if (!reversed) {
                int edge = packed.addEdge(edgeIds,true,false);
                                
                loop.getEdgeList().add(Integer.valueOf(edge));
                
                // Success means the topology returned a positive edge number.
                reversed = edge > 0;
            }
            return reversed;
        }

        void reverseIds() {
            // Swaps from both ends inward; the middle id of an odd-length run stays put, so [1, 2,
            // 3] becomes [3, 2, 1].
            for (int i = 0; i < edgeIds.length / 2; i++) {
                int temp = edgeIds[i];
                edgeIds[i] = edgeIds[edgeIds.length - i - 1];
                edgeIds[edgeIds.length - i - 1] = temp;
            }
        }

        int getType() {
            return type;
        }

        int getId(int index) {
            return edgeIds[index];
        }
    }
    /**
     * Section polyline growing at both ends, with the tags of the topology
     * entities its vertices come from.
     * @see SectionEdge
     */
    private class SectionLoop implements Comparable {
        /**
         * Grow step for the per-side arrays; recordVertex grows the tag records by a fifth of it.
         */
        private int blockSize = 0;
        /**
         * Map keys of the two ends; a loop counts as closed when they are equal.
         */
        private long[] keys = new long[2];
        private int[] capacity = new int[2];
        /**
         * counts[side] is the number of vertices on that side. vertexIds[side] holds 0-based
         * section vertex numbers running outward from the first segment, so the path reads side 0
         * backwards and then side 1 forwards.
         */
        private int[] counts = new int[2];
        private int[][] vertexIds = new int[2][];
        /**
         * Capacity and fill of the tag records in sideKeys.
         */
        private int[] arrayCapacity = new int[2];
        private int[] arrayCount = new int[2];
        /**
         * Per side, [0] holds the tag before each recorded change and [1] the tag after it, in
         * record order.
         */
        private int[][][] sideKeys = new int[2][2][];
        /**
         * Holds the current tag of each end, not a vertex.
         */
        private int[] lastVertex = new int[2];
        /**
         * Vertex count of the side at its last tag record; closeLoop can also set it negative.
         */
        private int[] pendingSide = new int[2];
        /**
         * A set bit marks the vertex at which a tag record was made, splitting the path into runs.
         */
        private BitSet[] flags = { new BitSet(), new BitSet()};
        private int tag;
        /**
         * Grows with each appended vertex; findGoodRay scales its minimum segment length by this
         * box's radius.
         */
        PAN_CtlRange bounds;
        /**
         * Created on first request and kept by releaseArrays, so components built from it outlive
         * reset.
         */
        private List edgeList;
        /**
         * Creation index from the performer's loopCounter, which is never reset, so indexes stay
         * unique; compareTo orders loops by it.
         */
        int index;

        private SectionLoop(int typeSize) {            
            if (typeSize <= 0)
                throw new IllegalArgumentException(
                    "Block size not valid: " + typeSize);
            blockSize = typeSize;
            vertexIds[0] = new int[2];
            vertexIds[1] = new int[2];
            capacity[1] = capacity[0] = 2;
            bounds = PAN_CtlRange.createEmptyRange();
            index = loopCounter++;
        }

        SectionLoop(PAN_CtlPoint leadingVertexPoint, long leadingKey, 
            PAN_CtlPoint org, long forwardKey, int tag) {
            // Uses the default grow step of 30.
            this(30, leadingVertexPoint, leadingKey, org, forwardKey, tag);
        }

        SectionLoop(int typeSize, PAN_CtlPoint leadingVertexPoint, 
            long leadingKey, PAN_CtlPoint org, long forwardKey, 
            int tag) {
            this(typeSize);
            initEdge(leadingVertexPoint, leadingKey, org, forwardKey, tag);
        }

        /**
         * Builds a loop on two existing section vertices; no vertex or edge is added.
         */
        SectionLoop(int leadingVertexIndex, boolean alterLeadingKey, 
            long leadingKey, int closingGeometryIndex, 
            boolean closingLock, long closingKey, int tag) {
            this(30);
            counts[1] = counts[0] = 0;
            arrayCount[1] = arrayCount[0] = 0;
            lastVertex[1] = lastVertex[0] = 0;
            pendingSide[1] = pendingSide[0] = 0;
            this.tag = tag;
            appendVertex(
                0, leadingVertexIndex, alterLeadingKey, leadingKey, tag);
            appendVertex(
                1, closingGeometryIndex, closingLock, closingKey, tag);
        }

        /**
         * Nulls the per-side arrays and leaves edgeList, bounds and tag in place; reset calls it
         * only on loops it is discarding.
         */
        void releaseArrays() {
            keys = null;
            capacity = null;
            counts = null;
            vertexIds = null;
            arrayCapacity = null;
            arrayCount = null;
            sideKeys = null;
            lastVertex = null;
            flags = null;
            pendingSide = null;
        }

        public final int compareByIndex(SectionLoop l) {
            return index - l.index;
        }

        /**
         * Sum of the vertices on both sides, despite the name.
         */
        int countEdges() {
            return edgeCountOf(0) + edgeCountOf(1);
        }

        boolean addVertexToLoop(int side, PAN_CtlPoint vector, long key, 
            int tag) {
            if (side < 0 || side > 1) {
                Messages.debugMsg("Failed to add vertex to provided buffer: " + 
                    "Buffer not valid");
                return false;
            }
            int predecessor = vertexIds[side][counts[side] - 1];
            // The new vertex joins at the current end of the side. The edge is stored in path
            // order: from the end to the new vertex on side 1, and from the new vertex to the end
            // on side 0.
            int vertexIndex = addVertex(vector);
            if (vertexIndex < 0)
                return false;
            // Add leading edge
            if (side == 1 && !addEdge(predecessor, vertexIndex) || 
                    side == 0 && !addEdge(vertexIndex, predecessor))
                return false;
            else
                return appendVertex(side, vertexIndex, false, key, tag);
        }

        long getKey(int side) {
            return side >= 0 && side <= 1 ? keys[side] : -1L;
        }

        boolean isClosed() {
            return getKey(0) == getKey(1);
        }

        boolean closeLoop(boolean alterClosingKey, int tag) {
            // Closing makes both keys equal. With topology, each end first takes the closing tag.
            // An end with no tag record then takes its pending position from the other side's
            // first flag, counted as a negative offset. When neither side has records, vertex 0 of
            // side 0 is flagged so the loop has at least one run.
            if (alterClosingKey) {
                keys[0] = keys[1];
                if (getTopology() != null) {
                    for (int side = 0; side < 2; side++) {
                        if (!setVertex(side, tag))
                            return false;
                        if (pendingSide[side] == 0) {
                            if (pendingSide[1 - side] > 0) {
                                int pos = 0;
                                int lse = counts[1 - side];
                                BitSet flags = this.flags[1 - side];
                                do {
                                    pendingSide[side]--;
                                } while (pos < lse && !flags.get(pos++));
                                continue;
                            }
                            flags[0].set(0);
                            pendingSide[0] = 1;
                            pendingSide[1] = -1;
                            pendingCount++;
                        }
                    }
                }
                // The closing edge runs from the last vertex of side 1 to the last vertex of side
                // 0, joining the path's end to its start.
                return addEdge(
                            vertexIds[1][edgeCountOf(1) - 1], 
                            vertexIds[0][edgeCountOf(0) - 1]);
            }
            // Without closing, the keys stay apart and the loop remains open. Each end whose last
            // record lies before its end gets a record there; otherwise one pending run is taken
            // off.
            if (getTopology() != null) {
                for (int side = 0; side < 2; side++) {
                    int lse = counts[side];
                    if (pendingSide[side] < counts[side]) {
                        if (!recordVertex(side, lse))
                            return false;
                    } else
                        pendingCount--;
                }
                pendingCount++;
            }
            return true;
        }

        void reverse() {
            // Swap the data of both sides
            long lse = keys[0];
            keys[0] = keys[1];
            keys[1] = lse;            
            
            int mask = capacity[0]; capacity[0] = capacity[1]; capacity[1] = mask;
            mask = counts[0]; counts[0] = counts[1]; counts[1] = mask;

            int[] pte = vertexIds[0];
            vertexIds[0] = vertexIds[1];
            vertexIds[1] = pte;

            mask = arrayCapacity[0]; arrayCapacity[0] = arrayCapacity[1]; arrayCapacity[1] = mask;
            mask = arrayCount[0]; arrayCount[0] = arrayCount[1]; arrayCount[1] = mask;

            int[][] keyArrays = sideKeys[0];
            sideKeys[0] = sideKeys[1];
            sideKeys[1] = keyArrays;

            mask = lastVertex[0]; lastVertex[0] = lastVertex[1]; lastVertex[1] = mask;
            mask = pendingSide[0]; pendingSide[0] = pendingSide[1]; pendingSide[1] = mask;

            BitSet sideFlags = flags[0];
            flags[0] = flags[1];
            flags[1] = sideFlags;

        }

        SectionLoop joinWith(SectionLoop loop, long leadingKey, 
            long closingKey, int tag) {
            if (loop == null)
                return this;
            // The loop with more vertices absorbs the other (this one on a tie), and the keys are
            // swapped along with it.
            SectionLoop first = this, second = loop;
            long temp = 0;
            if (countEdges() < loop.countEdges()) {
                first = loop;
                second = this;
                temp = leadingKey;
                leadingKey = closingKey;
                closingKey = temp;
            }
            // first grows at the side whose key is leadingKey; second is reversed if needed so
            // that its side-0 end carries closingKey.
            int side = first.getKey(1) == leadingKey ? 1 : 0;
            if (first.getKey(side) != leadingKey) {
                Messages.debugMsg("Keys of first loop are not consistent " + 
                    "with provided key");
                return null;
            }
            if (second.getKey(1) == closingKey)
                second.reverse();
            else if (second.getKey(0) != closingKey) {
                Messages.debugMsg("Keys of second loop are not consistent " + 
                    "with provided key");
                return null;
            }
            // Key of second's far end, which becomes the new key of first's growing end.
            temp = second.getKey(1);
            int lastVertex0 = first.counts[side] - 1;
            int lastVertex1 = second.counts[0] - 1;
            int curTag = tag;
            // A bridging edge links the two matching ends before second's vertices are appended.
            if (!addEdge(first.vertexIds[side][lastVertex0], 
                second.vertexIds[0][lastVertex1]) || 
                    !first.setVertex(side, curTag) || !second.setVertex(0, curTag))
                return null;
            int mp = second.edgeCountOf(0);
            int index = second.arrayCount[0];
            // second's path is copied starting from its matching end: side 0 from last to first,
            // then side 1 in order; flagged vertices pull the next tag from second's records.
            while (mp-- > 0) {
                boolean fwd = second.flags[0].get(mp);
                if (!first.appendVertex(side, second.vertexIds[0][mp], fwd, 
                        temp, curTag))
                    return null;
                if (fwd)
                    curTag = second.sideKeys[0][0][--index];
            }
            second.edgeCountOf(1);
            for (mp = 0; mp < second.edgeCountOf(1); ++mp) {
                boolean fwd = second.flags[1].get(mp);
                if (!first.appendVertex(side, second.vertexIds[1][mp], fwd, 
                        temp, curTag))
                    return null;
                if (fwd)
                    curTag = second.sideKeys[1][1][index++];
            }
            // The absorbed loop is left as it is; callers drop its map entries.
            return first;
        }

        boolean findRayHits(RayProbe ray, Map hitMap) {
            boolean hitFound = false;
            Enumeration e = getVertexEnumeration();
            PAN_CtlPoint linePoint1 = pointPool.getPoint(13);
            PAN_CtlPoint lineEndPoint = pointPool.getPoint(14);
            // Vertex positions come back in the shared slot 15, so each one is copied before the
            // next is read. Closed loops return to their first vertex, so the closing segment is
            // tested too.
            linePoint1.setPoint((PAN_CtlPoint)e.nextElement());
            while (e.hasMoreElements()) {
                lineEndPoint.setPoint((PAN_CtlPoint)e.nextElement());
                Double hit = ray.getRayLine().rayTestSegment(linePoint1, 
                    lineEndPoint, 0.0, pointPool, 16);                
                if (hit != null) {
                    SectionLoop old = (SectionLoop)hitMap.get(hit);
                    // Two different loops at the same hit value make the ray ambiguous, so it is
                    // dropped and all hits are cleared. Hits of the same loop may coincide.
                    if (old != null && old != this) {
                        // Ambiguous hit: the ray can not be used
                        ray.dropRay();
                        hitMap.clear();
                        return false;
                    }
                    hitFound = true;
                    hitMap.put(hit, this);
                }
                linePoint1.setPoint(lineEndPoint);
            }
            return hitFound;
        }

        boolean findGoodRay(PAN_CtlPoint reference, RayProbe ray) {
            if (reference == null || ray == null) {
                Messages.error("Error in SectionPerformer class: " + 
                    "Invalid call to SectionLoop.getGoodRay");
                return false;
            }
            Enumeration e = getVertexEnumeration();
            PAN_CtlPoint first = pointPool.getPoint(13);
            PAN_CtlPoint second = pointPool.getPoint(14);
            first.setPoint((PAN_CtlPoint)e.nextElement());
            int probeIndex = 0;
            // Skips as many vertices as the probe index records, so a search after a dropped ray
            // moves past the earlier segment.
            for (; probeIndex++ < ray.getLoopIndex() && e.hasMoreElements();)
                e.nextElement();
            for (; e.hasMoreElements(); first.setPoint(second)) {
                second.setPoint((PAN_CtlPoint)e.nextElement());
                // Segments whose squared length does not exceed 0.0001 times the bounding radius
                // are too short to aim from.
                if (first.distanceSquareFrom(second) > 
                        bounds.getRadius() * 0.0001) {
                    // Set ray initial position at the segment center
                    first.linearCombination(0.5, second, 0.5, first);
                    // Rotate second vector so that it is orthogonal with the
                    // segment and the reference
                    second.add(
                        first, -1.0).cross(reference, 
                            second).normalize().add(
                                first, 1.0);
                    // The ray starts at the segment midpoint and points along (segment x
                    // reference), across the segment within the section plane.
                    ray.setRay(first, second, this, probeIndex);
                    return true;
                }
                ++probeIndex;
            }
            // Drop the provided ray if it's invalid
            if (ray.getLoop() == this)
                ray.clearRay();
            return false;
        }

        void orientTo(PAN_CtlPoint target, boolean clockwise) {
            if (isClosed()) {
                Enumeration e = getVertexEnumeration();
                PAN_CtlPoint edge1 = pointPool.getPoint(13);
                PAN_CtlPoint edge2 = pointPool.getPoint(14);
                edge1.setPoint((PAN_CtlPoint)e.nextElement());
                edge2.setPoint((PAN_CtlPoint)e.nextElement());
                // The first three vertices give two edge vectors, and add with -1 works on edge1
                // itself. The sign of the cross product against the target decides: the loop is
                // reversed when it equals the clockwise flag, so outer and inner loops end up
                // turning opposite ways.
                PAN_CtlPoint side1 = edge1.add(edge2, -1.0);
                // Compare the triangle normal with the target reference
                if (clockwise == side1.cross(
                    edge2.add((PAN_CtlPoint)e.nextElement(), -1.0), 
                    side1).dot(target) > 0.0)
                    reverse();
            }
        }

        Enumeration getEdgeEnumeration() {
            return new Enumeration() {
                // Yields the path as SectionEdge runs that break at flagged vertices, each tagged
                // with lastVertex[0] at the time it is built; building the first run overwrites
                // lastVertex[0] with lastVertex[1].
                SectionEdge next = firstEdge();
                int side;
                int index;
                int direction;
                int startPending;
                int endPending;
                int keyIndex;

                public boolean hasMoreElements() {
                    return next != null;
                }

                public Object nextElement() throws NoSuchElementException {
                    if (!hasMoreElements())
                        throw new NoSuchElementException("Out of enumeration scoop");
                    SectionEdge e = next;
                    next = nextEdge();
                    return e;
                }

                private SectionEdge firstEdge() {
                    startPending = pendingSide[0];
                    endPending = pendingSide[1];
                    direction = startPending > 0 ? -1 : 1;
                    side = direction < 0 ? 0 : 1;
                    // pendingSide of side 0 picks where the walk starts: a positive count starts
                    // on side 0 at index count - 1 and walks down; otherwise the walk starts on
                    // side 1 at -1 - count and walks up.
                    index = -1 - direction * startPending;
                    keyIndex = side > 0 ? -1 : arrayCount[side];
                    lastVertex[0] = lastVertex[1];
                    if (!isClosed())
                        return nextEdge();
                    // Special case for closed loops
                    int i = 0, k = countEdges() - (startPending + endPending) 
                        + (startPending >= 0 && endPending >= 0 ? 2 : 1);
                    // For a closed loop the first run is assembled from both sides around the
                    // closing edge. Its length k follows from the vertex count and the two pending
                    // offsets, and a shortfall ends the enumeration.
                    int[] ei = new int[k];
                    int j = endPending;
                    if (endPending < 0)
                        while (j++ < 0)
                            ei[i++] = vertexIds[0][-j] + 1;
                    j--;
                    int end = edgeCountOf(1);
                    while (j < end)
                        ei[i++] = vertexIds[1][j++] + 1;
                    j = edgeCountOf(0);
                    int stop = startPending > 0 ? index : 0;
                    while (j-- > stop)
                        ei[i++] = vertexIds[0][j] + 1;
                    if (side > 0)
                        do {
                            ei[i++] = vertexIds[1][++j] + 1;
                        } while (j < index);
                    if (i < k) {
                        Messages.debugMsg("Failed to get first section edge: " + 
                            "Inner error");
                        return null;
                    }
                    return new SectionEdge(ei, lastVertex[0]);
                }

                private SectionEdge nextEdge() {
                    SectionEdge next = null;
                    // Runs continue while the pending counters sum to more than zero; startPending
                    // drops with every vertex emitted after the first.
                    if (startPending + endPending > 0) {
                        int lside = side, lindex = index, ldirection = direction, k = 1;
                        do {
                            if ((lindex += ldirection) < 0) {
                                ldirection = 1;
                                lindex = 0;
                                lside = 1;
                            }
                            k++;
                        } while (!flags[lside].get(lindex));
                        // k counts the vertices from the current position to the next flagged one,
                        // inclusive; passing below index 0 switches to side 1, going up.
                        int[] ei = new int[k];
                        lastVertex[0] = sideKeys[side][side][keyIndex += direction];
                        ei[0] = vertexIds[side][index] + 1;
                        for (int i = 1; i < k; i++) {
                            if ((index += direction) < 0) {
                                direction = 1;
                                index = 0;
                                side = 1;
                                startPending--;
                                keyIndex--;
                            }
                            ei[i] = vertexIds[side][index] + 1;
                            startPending--;
                        }
                        next = new SectionEdge(ei, lastVertex[0]);
                    }
                    return next;
                }
            };
        }

        List getEdgeList() 
        {
          if( edgeList == null ) 
            edgeList = new ArrayList();
        
          return edgeList;
        }

        int[] getEndpoints(PAN_CtlPoint p0, PAN_CtlPoint p1) 
        {
            if( counts[0] == 0 || counts[1] == 0 ) {
                Messages.debugMsg(
                    "Empty loop or incomplete data");
                return null;
            }
            // Section vertex numbers are stored 0-based, so one is added for getVertexPosition.
            // The returned pair holds the current tags of the two ends.
            getVertexPosition(
                vertexIds[0][counts[0] - 1] + 1, p0);
            getVertexPosition(
                vertexIds[1][counts[1] - 1] + 1, p1);
            int[] ends = new int[2];
            ends[0] = lastVertex[0];
            ends[1] = lastVertex[1];
            return ends;
        }

        SectionEdge toSectionEdge() {
            int i = countEdges();
            if (isClosed())
                i++;
            // The whole path as one run: side 0 backwards, side 1 forwards, and for a closed loop
            // the first vertex again at the end. Sides of 2 and 3 vertices give 6 entries.
            int[] ei = new int[i];
            int k = 0;
            for (int j = edgeCountOf(0) - 1; j >= 0; j--)
                ei[k++] = vertexIds[0][j] + 1;
            for (int j = 0; j < edgeCountOf(1); j++)
                ei[k++] = vertexIds[1][j] + 1;
            if (isClosed())
                ei[i - 1] = vertexIds[0][edgeCountOf(0) - 1] + 1;
            return new SectionEdge(ei, lastVertex[0]);
        }

        private int edgeCountOf(int side) {
            // Counts the vertices on the side, despite the name; returns -1 for an invalid side.
            return side >= 0 && side <= 1 ? counts[side] : -1;
        }

        private boolean initEdge(PAN_CtlPoint startPoint, long leadingKey, 
            PAN_CtlPoint endPoint, long forwardKey, int tag) {
            this.tag = tag;
            // Adds two new section vertices and one edge; side 0 starts with the first vertex,
            // side 1 with the second, and both ends take the tag.
            int startVertex = addVertex(startPoint);
            int endVertex = addVertex(endPoint);
            if (startVertex < 0 || endVertex < 0 || !addEdge(startVertex, endVertex))
                return false;
            lastVertex[1] = lastVertex[0] = tag;
            return appendVertex(0, startVertex, false, leadingKey, tag) && 
                appendVertex(1, endVertex, false, forwardKey, tag);
        }

        private void copyFrom(SectionLoop anotherLoop) {
            // Takes over the other loop's arrays by reference; bounds, index and edgeList remain
            // this loop's own.
            keys[0] = anotherLoop.keys[0];
            keys[1] = anotherLoop.keys[1];
            counts[0] = anotherLoop.counts[0];
            counts[1] = anotherLoop.counts[1];
            vertexIds[0] = anotherLoop.vertexIds[0];
            vertexIds[1] = anotherLoop.vertexIds[1];
            arrayCount[0] = anotherLoop.arrayCount[0];
            arrayCount[1] = anotherLoop.arrayCount[1];
            sideKeys[0][0] = anotherLoop.sideKeys[0][0];
            sideKeys[0][1] = anotherLoop.sideKeys[0][1];
            sideKeys[1][0] = anotherLoop.sideKeys[1][0];
            sideKeys[1][1] = anotherLoop.sideKeys[1][1];
            lastVertex[0] = anotherLoop.lastVertex[0];
            lastVertex[1] = anotherLoop.lastVertex[1];
            pendingSide[0] = anotherLoop.pendingSide[0];
            pendingSide[1] = anotherLoop.pendingSide[1];
            flags[0] = anotherLoop.flags[0];
            flags[1] = anotherLoop.flags[1];
            tag = anotherLoop.tag;
        }

        private boolean appendVertex(int side, int topoIndex, boolean alterKey, 
            long key, int tag) {
            int vidx = counts[side];
            // The tag is settled first, so a change is recorded at the previous end vertex before
            // the new one is added.
            if (!setVertex(side, tag))
                return false;
            // Check the buffer capacity
            if (vidx == capacity[side] && !growBuffer(side))
                return false;
            
            // The side's key always names its newest end.
            keys[side] = key;
            
            vertexIds[side][counts[side]++] = topoIndex;

            // Adds one because the position reader is 1-based.
            bounds.add(getVertexPosition(topoIndex + 1, 
                pointPool.getPoint(14)));

            // A forced record marks a run break at the vertex just added.
            if (alterKey)
                recordVertex(side, tag);
            
            return true;
        }

        private boolean recordVertex(int side, int tag) {
            // Grows by blockSize / 5 records at a time, 6 for the default step of 30; the compound
            // assignment inside the array dimension yields the new capacity.
            int skSize = arrayCount[side]++;
            // Expand buffer if needed
            if (skSize == arrayCapacity[side]) {
                try {
                    int[][] grown = new int[2][arrayCapacity[side] 
                                                              += blockSize / 5]; 
                    if (skSize > 0) {
                        System.arraycopy(sideKeys[side][0], 0, grown[0], 0, skSize);
                        System.arraycopy(sideKeys[side][1], 0, grown[1], 0, skSize);
                    }
                    sideKeys[side] = grown;
                } catch (OutOfMemoryError memory_err) {
                    Messages.debugMsg("Failed to extend loop: " + "Memory overflow", 
                        memory_err);
                    return false;
                }
            }
            // Stores the old and new tags of the end, makes the new tag current and flags the last
            // vertex: with 4 vertices on the side, bit 3 is set and pendingSide becomes 4.
            sideKeys[side][0][skSize] = lastVertex[side];
            sideKeys[side][1][skSize] = lastVertex[side] = tag;
            int count = counts[side];
            pendingSide[side] = count--;
            flags[side].set(count);
            return true;
        }

        /**
         * Loop vertex enumeration.
         */
        Enumeration getVertexEnumeration() {
            return new Enumeration() {
                // Starts at the last vertex of side 0, which is the start of the path. Positions
                // are 1-based and returned in slot 15, which each call overwrites.
                int next = 1 + lastVertexIndex();
                int side = 0; // Starting side            
                int index = counts[0] - 1;

                public boolean hasMoreElements() {
                    return next > 0;
                }

                public Object nextElement() throws NoSuchElementException {
                    if (!hasMoreElements())
                        throw new NoSuchElementException("Out of enumeration scoop");
                    final int current = next;
                    next = 1 + nextVertexIndex();
                    return getVertexPosition(current, pointPool.getPoint(15));
                }

                private int lastVertexIndex() {
                    return vertexIds[0][counts[0] - 1];
                }

                private int nextVertexIndex() {
                    // Side 0 is walked downward to index 0, then side 1 upward. A closed loop
                    // yields its first vertex once more after the last one; next then becomes 0
                    // and the walk ends.
                    if (side > 0) {
                        if (++index == counts[1] && isClosed())
                            return lastVertexIndex();
                        if (index >= counts[1])
                            return -1;
                    } else if (--index < 0) {
                        side = 1;
                        index = 0;
                    }
                    return vertexIds[side][index];
                }
            };
        }

        /**
         * Builds the loops delimited by repeated vertices.
         * @param vi Vertex index array
         * @param vs Flags of the vertices in <code>vi</code>
         * @param p2n Positions of the repeated vertices
         * @param storage Collection receiving the extracted loops
         */
        private boolean splitSegments(int[] vi, BitSet vs, List p2n, List storage) {
            // p2n lists 0, the positions of repeated vertices in vi, and the length of vi.
            // Segments are taken in pairs, from the front (pt0) and the back (i) toward the
            // middle, and tags are drawn in order from the records through k1 and k2.
            int pt0 = 0;
            int i = p2n.size() - 2;
            int lt = tag;
            int k1 = 0, k2 = 0;
            while (pt0 <= i) {
                int p0 = ((Integer)p2n.get(pt0)).intValue();
                int p1 = ((Integer)p2n.get(pt0 + 1)).intValue();
                int pt1 = ((Integer)p2n.get(i)).intValue();
                int pt2 = ((Integer)p2n.get(i + 1)).intValue();
                int l1 = p1 - p0;
                // l1 is the length of the front segment and l2 that of the back one, which is zero
                // when both indices meet.
                int l2 = pt0 == i ? 0 : pt2 - pt1;
                // A segment with two points or fewer cannot form a loop. Both counters move
                // inward before the continue, so the loop advances past this segment.
                if (l1 + l2 <= 2) {
                    pt0++;
                    i--;
                    continue;
                }
                int o1 = 0, o2 = 0, s1 = 0, s2 = 0, va = 0, vb = 0;
                boolean startFlag = false, endFlag = false;
                // A front segment shorter than 2 takes the loop's first two vertices from the end
                // of the back segment instead.
                if (l1 < 2) {
                    s1 = pt1 + l2 - 2;
                    s2 = pt1 + l2 - 1;
                    va = vi[s1];
                    vb = vi[s2];
                    startFlag = vs.size() > s1 ? vs.get(s1) : false;
                    endFlag = vs.size() > s2 ? vs.get(s2) : false;
                    o2 = 2;
                } else {
                    s1 = p0;
                    s2 = p0 + 1;
                    va = vi[s1];
                    vb = vi[s2];
                    startFlag = vs.size() > s1 ? vs.get(s1) : false;
                    endFlag = vs.size() > s2 ? vs.get(s2) : false;
                    o1 = 2;
                }
                // Both ends start with the current tag lt.
                lastVertex[1] = lastVertex[0] = lt;
                // The keys pack the two seed vertices in both orders, one order per end.
                Long key0 = new Long(((long)vb << 32) + va);
                Long topoKey = new Long(((long)va << 32) + vb);
                SectionLoop loop = new SectionLoop(
                    va, startFlag, key0.longValue(), vb, endFlag, topoKey.longValue(), 
                    lt);
                if (startFlag)
                    lt = sideKeys[1][1][k1++];
                // The rest of the front segment grows side 1.
                for (int j = p0 + o1; j < p1; j++) {
                    boolean fwdb = vs.size() > j ? vs.get(j) : false;
                    vb = vi[j];
                    key0 = new Long(((long)va << 32) + vb);
                    if (loop.appendVertex(1, vb, fwdb, key0.longValue(), lt) 
                            && fwdb)
                        lt = sideKeys[1][1][k1++];
                }
                if (startFlag)
                    lt = sideKeys[0][0][k2++];
                // The back segment grows side 0, walking down toward pt1.
                if (pt0 != i)
                    for (int j = pt2 - o2; j > pt1; j--) {
                        boolean fwdb = vs.size() > j - 1 ? vs.get(j - 1) : false;
                        va = vi[j - 1];
                        topoKey = new Long(((long)va << 32) + vb);
                        if (loop.appendVertex(0, va, fwdb, topoKey.longValue(), lt) 
                                && fwdb)
                            lt = sideKeys[0][0][k2++];
                    }
                pt0++;
                i--;
                for (; pt0 <= i; pt0++) {
                    int f0;
                    // Stops when the vertex after vb in vi, wrapping to the start, is va, which
                    // would close the loop.
                    for (f0 = 0; f0 < vi.length && vi[f0] != vb; f0++)
                        ;
                    if (vi[f0 < vi.length - 1 ? f0 + 1 : 0] == va)
                        break;
                    for (int j = p0; j < p1; j++) {
                        boolean fwdb = vs.size() > j ? vs.get(j) : false;
                        vb = vi[j];
                        topoKey = Long.valueOf(((long)va << 32) + vb);
                        if (loop.appendVertex(1, vb, fwdb, topoKey.longValue(), 
                                lt) && fwdb)
                            lt = sideKeys[1][1][k1++];
                    }
                }
                // Each piece that closes joins the storage; a piece that fails to close is
                // dropped.
                if (!loop.closeLoop(true, lt))
                    Messages.debugMsg("Bad loop");
                else
                    storage.add(loop);
            }
            return true;
        }

        /**
         * Splits a loop at its repeated vertices.
         * @param storage Collection to hold extracted inner loops
         * @return <code>true</code> if successful
         */
        boolean splitLoop(List storage) {
            // Flattens the path into vi in order, side 0 backwards and then side 1, with vs
            // carrying the flags at the same positions; errors collects the ids seen more than
            // once.
            int si = counts[0] + counts[1];
            int[] vi = new int[si];
            BitSet vs = new BitSet();
            HashMap vv = new HashMap(), errors = new HashMap();
            int k = 0;
            for (int i = counts[0] - 1; i >= 0; --i) {
                if (vv.containsKey(new Integer(vertexIds[0][i])))
                    errors.put(new Integer(vertexIds[0][i]), new Boolean(true));
                else
                    vv.put(new Integer(vertexIds[0][i]), new Boolean(true));            
                if (flags[0].size() > i && flags[0].get(i))
                    vs.set(k);
                vi[k++] = vertexIds[0][i];
            }
            for (int i = 0; i < counts[1]; i++) {
                if (vv.containsKey(new Integer(vertexIds[1][i])))
                    errors.put(new Integer(vertexIds[1][i]), new Boolean(true));
                else
                    vv.put(new Integer(vertexIds[1][i]), new Boolean(true));
                if (flags[1].size() > i && flags[1].get(i))
                    vs.set(k);
                vi[k++] = vertexIds[1][i];
            }
            // A path without repeated vertices is left unchanged.
            if (errors.size() == 0)
                return true;
            // Example: vi = [5, 7, 9, 7, 11] repeats 7 at positions 1 and 3, giving p2n = [0, 1,
            // 3, 5].
            List p2n = new ArrayList();
            p2n.add(new Integer(0));
            // Find the positions of the repeated vertices.
            for (int i = 0; i < si; i++)
                if (errors.containsKey(new Integer(vi[i])))
                    p2n.add(new Integer(i));
            p2n.add(new Integer(si));
            // The last piece taken from storage replaces this loop's data, and the other pieces
            // stay in storage.
            if (splitSegments(vi, vs, p2n, storage)) {
                // The last extracted loop replaces this one
                copyFrom((SectionLoop)storage.remove(storage.size() - 1));
                return true;
            }
            return false;
        }

        private boolean growBuffer(int side) {
            if (side < 0 || side > 1) {
                Messages.debugMsg("Failed to allocate provided buffer: " + 
                    "index not valid");
                return false;
            }
            try {
                int[] ref = vertexIds[side];
                // Grows by blockSize and keeps the filled entries.
                capacity[side] += blockSize;
                vertexIds[side] = new int[capacity[side]];
                if (edgeCountOf(side) > 0)
                    System.arraycopy(ref, 0, vertexIds[side], 0, edgeCountOf(
                        side));
            } catch (OutOfMemoryError memory_err) {
                Messages.debugMsg("Failed to extend loop: " + "Memory overflow", 
                    memory_err);
                return false;
            }
            return true;
        }

        private boolean setVertex(int side, int tag) {
            // Nothing to do if the tag did not change since the last vertex
            if (lastVertex[side] != tag) {
                int count = counts[side];
                // If the side's last record sits at its current end, that record's new tag is
                // overwritten instead of adding another, so several changes at one vertex leave a
                // single record. Otherwise a record is made and one more pending run is counted.
                if (pendingSide[side] == count) {
                    // Replace the tag of the last recorded vertex
                    int pos = arrayCount[side] - 1;
                    lastVertex[side] = tag;
                    sideKeys[side][1][pos] = tag;
                } else {
                    if (!recordVertex(side, tag))
                        return false;
                    pendingCount++;
                }
            }
            return true;
        }

        public int compareTo(Object o0) {
            return compareByIndex((SectionLoop) o0);
        }
    }
}
