package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.RayHit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ray caster that intersects a ray with the triangles of a geometry by walking
 * the cells of a uniform spatial grid along the ray and testing only the
 * triangles listed in those cells.
 */
public class VoxelRayCaster {
    private static final PAN_CtlPoint unitX = new PAN_CtlPoint(1.0, 0.0, 0.0);
    private static final PAN_CtlPoint unitY = new PAN_CtlPoint(0.0, 1.0, 0.0);
    private static final PAN_CtlPoint unitZ = new PAN_CtlPoint(0.0, 0.0, 1.0);
    public static final int MAX_CELLS_PER_AXIS = 1000;

    private GeomSurface geometry = null;
    private SpatialGrid grid = null;

    private boolean ready = false;

    private int gridSize = 0;
    private double cellWidth = 0.0;
    private double cellHeight = 0.0;
    private double cellDepth = 0.0;
    /**
     * Number of hits in the current cast whose point lies outside the cell being tested. It is
     * reset at the start of each cast.
     */
    private int outsideCount = 0;

    // bounds of the whole geometry.
    PAN_CtlRange bounds = new PAN_CtlRange();
    /**
     * Fixed at construction from the geometry's type.
     */
    private boolean usesIndexedMesh;

    /**
     * Creates a ray caster for the specified geometry.
     *
     * <P>After the ray caster is constructed, attachGrid must be called before ray casting
     * is supported.
     */
    public VoxelRayCaster(GeomSurface geometry) {
        this.geometry = geometry;
        usesIndexedMesh = geometry instanceof MeshGeometry;
    }

    /**
     * Releases all retained references.
     */
    public void release() {
        geometry = null;
        grid = null;
    }


    /**
     * Attaches grid to raycaster then computes bounds and marks ready.
     *
     * @param grid previously built grid or null.
     *
     * @return true if raycaster is ready for use, false otherwise.
     */
    public synchronized boolean attachGrid(SpatialGrid grid) {
        // Once ready, later calls return true without taking the new grid, and bounds are never
        // recomputed.
        if (ready) {
            return true;
        }
        if (geometry == null) {
            ready = false;
            return ready;
        }
        this.grid = grid;
        if(this.grid == null) {
            return false;
        }

        // calculate mesh extents; type 6 geometry is an AbstractMesh2.
        if(geometry.getSubTypeCount() == 6) {
            ((AbstractMesh2)geometry).computeRange(bounds,false);
        } else {
            geometry.getRange(bounds);
        }

        ready = true;
        return ready;
    }

    /**
     * Copies grid dimensions from attached SpatialGrid.
     */
    private boolean loadGridDimensions() {
        // The grid is built on the first cast. If the build fails, gridSize stays 0 and the next
        // cast tries again.
        if(!grid.build()) {
            return false;
        }
        gridSize = grid.getResolution();
        cellWidth = grid.getCellWidth();
        cellHeight = grid.getCellHeight();
        cellDepth = grid.getCellDepth();
        return true;
    }

    /**
     * Walks the grid cells crossed by the ray described in params and tests the
     * triangles of each cell.  Traversal stops once enough hits inside their cells
     * have been found.
     *
     * @param params ray origin, direction, tolerance and maximum hit count.
     * @param hits receives the parameter value of each hit.
     * @param hitDistances receives a RayHit per hit, or null when none are wanted.
     * @param workspace scratch storage.
     *
     * @return false if the caster is not ready or the ray is invalid, true otherwise.
     */
    public synchronized boolean intersectRay(RayParams params, List hits, List hitDistances, RayWorkspace workspace) {
        if(hits == null) {
            return false;
        }

        // Hits are staged in workspace buffers, so an early false return adds nothing to the
        // caller's lists.
        ArrayList hitBuffer = workspace.hits;
        hitBuffer.clear();
        ArrayList distanceBuffer = null;
        if(hitDistances != null) {
            distanceBuffer = workspace.hitDistances;
            distanceBuffer.clear();
        }

        // safety-check. raycaster ready and params indeed available for work.
        if(!ready || geometry == null) {
            return false;
        }
        PAN_CtlPoint ray = params.origin;
        PAN_CtlPoint rayDirection = params.direction;
        double rayLength = params.tolerance;
        boolean normalizedHitParameters = params.relativeTolerance;
        int maxHitCount = params.maxHits;
        if(ray == null || rayDirection == null) {
            return false;
        }
        double directionLength = -1.0;
        // This normalizes the direction object held by params, so the caller's vector is changed.
        // Hit parameters then measure distance along the ray.
        if(normalizedHitParameters) {
            // remember the direction's length, then normalize it.
            directionLength = rayDirection.norm();
            rayDirection.normalize();
        }

        // clip ray to mesh total bounds.
        PAN_CtlRange lbounds = bounds;
        if(lbounds == null) {
            return false;
        }
        double[] rayParams = workspace.hitParams; //{ray parameter (t) with minimum, with maximum}
        if(!clipRay(lbounds, rayParams, params)) {
            // Returning true with nothing added means the ray misses the geometry bounds.
            return true;  // no intersection.
        }
        if(normalizedHitParameters && Math.abs(directionLength - 1) > 0.000000001) {
            // This only applies when the original direction was not unit length. It rejects the
            // ray when both clip parameters lie beyond the original direction's length.
            if(rayParams[0] > directionLength && rayParams[1] > directionLength) {
                // no intersection possible.
                return true;
            }
        }

        // ensure grid dimensions are known, fail gracefully if necessary.
        if(gridSize == 0) {
            if(!loadGridDimensions()) {
                return false;
            }
        }
        // setup and clear the per-triangle visit table.
        byte[] visited = workspace.visited;
        // Indexed by triangle, with one extra slot. It is cleared on every cast so that a triangle
        // listed in several cells is tested at most once per ray.
        int countPlusSafety = geometry.getCountA() + 1;
        if(visited == null || visited.length < countPlusSafety) {
            visited = new byte[countPlusSafety];
            if(visited == null) {
                return false;
            }
            workspace.visited = visited;
        }
        Arrays.fill(visited,0,countPlusSafety,(byte)0);

        outsideCount = 0;
        // Bounds the walk at gridSize cubed steps. For example, 10 cells per axis allow 1000
        // steps.
        int cellCount = gridSize * gridSize * gridSize;
        int counter = 0;
        int i,j,k;
        i=j=k=0;  // current cell location.
        int lastCellI,lastCellJ,lastCellK;
        lastCellI=lastCellJ=lastCellK=0;  // last cell location.
        double idouble,jdouble,kdouble;
        idouble=jdouble=kdouble=0;  // fractional offset, position in grid units.

        // compute endpoints for ray, in ray-parameters.
        PAN_CtlPoint intersectStart = pointOnRay(rayParams[0], params);
        PAN_CtlPoint intersectEnd = pointOnRay(rayParams[1], params);

        IntTriple firstCell = workspace.entryCell;
        IntTriple lastCell  = workspace.exitCell;

        // find entry, exit cell locations for ray within bounding box.
        if(!grid.pointToCell(intersectStart,firstCell,true)) {
            return false;
        }
        if(!grid.pointToCell(intersectEnd,lastCell,true)) {
            return false;
        }
        // setup current traversal position parameter (inside cell).
        i = firstCell.first;
        j = firstCell.second;
        k = firstCell.third;
        // Position in grid units. Starting at min.x + 2.5 * cellWidth gives idouble 2.5, which is
        // cell i = 2.
        idouble = (intersectStart.x - lbounds.min.x) / cellWidth;
        jdouble = (intersectStart.y - lbounds.min.y) / cellHeight;
        kdouble = (intersectStart.z - lbounds.min.z) / cellDepth;
        // setup step deltas for parameters.
        // the axis with the largest step in grid units gets a step of 1.0.
        PAN_CtlPoint directionFactor = workspace.stepDirection;
        // The axis that crosses the most cells per unit of ray advances exactly one cell per step.
        // The other axes advance by a ratio of magnitude at most 1. For example, a direction of
        // (2, 1, 0) in grid units gives steps of (1, 0.5, 0).
        if(Math.abs(rayDirection.x / cellWidth) >=
           Math.abs(rayDirection.y / cellHeight) &&
           Math.abs(rayDirection.x / cellWidth) >=
           Math.abs(rayDirection.z / cellDepth)) {
            // X direction dominates
            directionFactor.x = (rayDirection.x > 0) ? 1.0 : -1.0;
            directionFactor.y = (rayDirection.y / cellHeight) /
                (rayDirection.x / cellWidth) * directionFactor.x;
            directionFactor.z = (rayDirection.z / cellDepth) /
                (rayDirection.x / cellWidth) * directionFactor.x;
        }
        else if(Math.abs(rayDirection.y / cellHeight) >=
                Math.abs(rayDirection.x / cellWidth) &&
                Math.abs(rayDirection.y / cellHeight) >=
                Math.abs(rayDirection.z / cellDepth)) {
            // Y direction dominates
            directionFactor.y = (rayDirection.y > 0) ? 1.0 : -1.0;
            directionFactor.x = (rayDirection.x / cellWidth) /
                (rayDirection.y / cellHeight) * directionFactor.y;
            directionFactor.z = (rayDirection.z / cellDepth) /
                (rayDirection.y / cellHeight) * directionFactor.y;
        }
        else {
            // Z direction dominates
            directionFactor.z = (rayDirection.z > 0) ? 1.0 : -1.0;
            directionFactor.x = (rayDirection.x / cellWidth) /
                (rayDirection.z / cellDepth) * directionFactor.z;
            directionFactor.y = (rayDirection.y / cellHeight) /
                (rayDirection.z / cellDepth) * directionFactor.z;
        }
        // traverse grid while the cell location is inside the grid.
        int maxCounterValue = cellCount;
        // clear cell stack.
        ArrayList cellStack = workspace.pendingCells;
        cellStack.clear();

        // Starting with the last cell equal to the first makes the first gap check find nothing.
        lastCellI = i;
        lastCellJ = j;
        lastCellK = k;
        while(i >= 0 && i < gridSize &&
              j >= 0 && j < gridSize &&
              k >= 0 && k < gridSize) {

            collectCellTriangles(i,j,k,hitBuffer,distanceBuffer,params,workspace);
            counter++;

            // A step can change two or three indices at once and skip cells the ray clips. Those
            // cells are recovered from the box between this cell and the previous one.
            if(collectCellsBetween(i,j,k,lastCellI,lastCellJ,lastCellK,cellStack,params,workspace)) {
                for(int l = 0; l < cellStack.size(); ++l) {
                    counter++;
                    IntTriple cell = (IntTriple)cellStack.get(l);
                    collectCellTriangles(cell.first,cell.second,cell.third,
                                         hitBuffer,distanceBuffer,params,workspace);
                }
                cellStack.clear(); // remove these.
            }

            // only stop when we found enough hits inside their cells.
            if(hitBuffer.size() - outsideCount >= maxHitCount) {
                break;
            }

            lastCellI = i;
            lastCellJ = j;
            lastCellK = k;
            idouble += directionFactor.x;
            jdouble += directionFactor.y;
            kdouble += directionFactor.z;
            i = (int) Math.floor(idouble);
            j = (int) Math.floor(jdouble);
            k = (int) Math.floor(kdouble);

            // The bail-out keeps any hits already collected.
            if(counter > maxCounterValue) {
                // bail but do not ignore any triangles found.
                break;
            }
        }

        // The stepped walk can leave the grid before reaching the exit cell computed from the
        // clipped end point, so that cell and the cells between are tested here. The visited table
        // stops any triangle from being tested twice.
        if(hitBuffer.size() - outsideCount < maxHitCount) {
            collectCellTriangles(lastCell.first, lastCell.second, lastCell.third,hitBuffer,distanceBuffer,params,workspace
);
            // For the last cell also, make sure we collect the cell and possible- intersected bordering cells.
            if(collectCellsBetween(lastCell.first,lastCell.second,lastCell.third,lastCellI,lastCellJ,lastCellK,cellStack,params,workspace)) {
                for(int l = 0; l < cellStack.size(); ++l) {
                    counter++;
                    IntTriple cell = (IntTriple)cellStack.get(l);
                    collectCellTriangles(cell.first, cell.second, cell.third, hitBuffer, distanceBuffer, params, workspace);
                }
                cellStack.clear();
            }
        }

        // also test the polygons the grid lists under index -1.
        intersectAllTriangles(hitBuffer, distanceBuffer, params, workspace);

        // Results are appended in the order found and the caller's lists are not cleared. The pass
        // over the polygons under index -1 ignores maxHitCount, so more hits than requested can be
        // returned.
        for(int inc=0; inc<hitBuffer.size(); ++inc) {
            hits.add(hitBuffer.get(inc));
        }
        if(hitDistances != null) {
            for(int inc=0; inc<hitBuffer.size(); ++inc) {
                hitDistances.add(distanceBuffer.get(inc));
            }
        }
        return true;
    }

    // clips the ray's parameter range to an axis-aligned box.
    private boolean clipRay(PAN_CtlRange bbox,double[] freeParams,RayParams params) {
        // Starts from the full float range, treated as unbounded. The result is empty only when
        // min exceeds max; a ray that just touches the box keeps min equal to max.
        freeParams[0] = -3.402823466E38;
        freeParams[1] = 3.402823466E38;
        clipSlab(bbox.min, bbox.max, unitX, freeParams, params);
        clipSlab(bbox.min, bbox.max, unitY, freeParams, params);
        clipSlab(bbox.min, bbox.max, unitZ, freeParams, params);
        return (freeParams[0] <= freeParams[1]);
    }

    // clips the parameter range to the slab between the planes through min and max
    // that are normal to the given axis.
    private boolean clipSlab(
        PAN_CtlPoint paramsMin,
        PAN_CtlPoint paramsMax,
        PAN_CtlPoint paramsNormalOnSlabRef,
        double[] freeNextParams,
        RayParams params
    )
    {
        // The normal is a unit axis, so denom is the direction's component along that axis.
        double denom = paramsNormalOnSlabRef.dot(params.direction);
        if(Math.abs(denom) < 1.E-12) {
            // ray parallel to the slab: if the origin lies outside it, the range
            //  becomes empty.
            double comp = paramsMin.linearCombination(1., params.origin, -1.).dot(paramsNormalOnSlabRef) *
                paramsMax.linearCombination(1., params.origin, -1.).dot(paramsNormalOnSlabRef);
            if(comp > 0) {
                freeNextParams[0] = 3.402823466E38;
                freeNextParams[1] = -3.402823466E38;
                return false;
            } else {
                return true;
            }
        } else {
            // ray parameters where the ray crosses the two planes.
            double a = paramsMin.linearCombination(1., params.origin, -1.).dot(paramsNormalOnSlabRef) / denom;
            double b = paramsMax.linearCombination(1., params.origin, -1.).dot(paramsNormalOnSlabRef) / denom;
            // Swaps the two plane parameters when the direction points toward negative
            // coordinates.
            if(a < b) {
                freeNextParams[0] = Math.max(freeNextParams[0], a);
                freeNextParams[1] = Math.min(freeNextParams[1], b);
            } else {
                freeNextParams[0] = Math.max(freeNextParams[0], b);
                freeNextParams[1] = Math.min(freeNextParams[1], a);
            }
            return true;
        }
    }

    // tests the triangles of one grid cell, adding to the lists distances and hits.
    private boolean collectCellTriangles(
        int cellI, int cellJ, int cellK,
        ArrayList distances, ArrayList hits,
        RayParams params,RayWorkspace workspace
    )
    {
        int linearIndex = grid.toLinearIndex(cellI, cellJ, cellK);
        int[] polygons = grid.getPolygons(linearIndex);
        if(polygons == null || polygons.length == 0) {
            // no triangles to check.
            return false;
        } else {
            PAN_CtlRange gridBounds = bounds;
            // compute cell bounds specific to current cell index.
            PAN_CtlRange cellBounds = workspace.cellBounds;
            // Cell bounds come from the geometry bounds plus index times cell size. cellI 3 with
            // width 0.5 and min.x -1 spans x from 0.5 to 1.0.
            cellBounds.min.x = gridBounds.min.x + cellI * cellWidth;
            cellBounds.min.y = gridBounds.min.y + cellJ * cellHeight;
            cellBounds.min.z = gridBounds.min.z + cellK * cellDepth;
            cellBounds.max.x = cellBounds.min.x + cellWidth;
            cellBounds.max.y = cellBounds.min.y + cellHeight;
            cellBounds.max.z = cellBounds.min.z + cellDepth;

            boolean hit = false;
            double[] lastHitParam = { -1 };
            ArrayList localHits = null;
            if(hits != null) {
                localHits = workspace.pendingHits;
                workspace.pendingHits.clear();
            }
            for(int i = 0; i < polygons.length; ++i) {
                int candidate = polygons[i];
                hit |= intersectTriangle(candidate,cellBounds,lastHitParam,localHits, params, workspace);
                // lastHitParam stays below 0 unless intersectTriangle records a hit, and it is
                // reset after each triangle. A hit at a negative ray parameter is therefore not
                // copied.
                if(lastHitParam[0] >= 0) {
                    // hit between ray and triangle.
                    if(hits != null) {
                        for(int j = 0; j < localHits.size(); ++j) {
                            hits.add(localHits.get(j));
                            distances.add(new Double(lastHitParam[0]));
                        }
                        localHits.clear();
                    } else {
                        distances.add(new Double(lastHitParam[0]));
                    }
                    lastHitParam[0] = -1;
                } else if(localHits != null) {
                    localHits.clear();
                }
            }
            return hit;
        }
    }

    // intersects the ray with one triangle, marking it visited.
    private boolean intersectTriangle(
                                      int triIndex,
                                      PAN_CtlRange cellBounds,
                                      double[] hitParam,
                                      ArrayList hits,
                                      RayParams params,
                                      RayWorkspace workspace
    ) {
        // Triangles already tested in an earlier cell of this cast are skipped.
        if(workspace.visited[triIndex] != 0) {
            return false; // triangle already visited.
        }

        // get vertex points.
        PAN_CtlPoint[] vertexPoints = workspace.triangleVertices;
        geometry.transformPoints(triIndex,vertexPoints,workspace.triangleAux);

        PAN_CtlPoint edge1 = workspace.edgeA;
        PAN_CtlPoint edge2 = workspace.edgeB;
        // from triangle, compute 2 of 3 edges.
        edge1.setPoint(vertexPoints[0].x - vertexPoints[1].x,  vertexPoints[0].y - vertexPoints[1].y,  vertexPoints[0].z - vertexPoints[1].z);
        edge2.setPoint(vertexPoints[0].x - vertexPoints[2].x,  vertexPoints[0].y - vertexPoints[2].y,  vertexPoints[0].z - vertexPoints[2].z);
        // get triangle normal.
        PAN_CtlPoint triangleNormal = workspace.faceNormal;
        edge1.cross(edge2,triangleNormal);
        // The cross product's length is twice the triangle's area. A near-zero area is marked
        // visited so that other cells do not retry the triangle.
        if(triangleNormal.norm() < 1.E-12) {
            // degenerate triangle.
            workspace.visited[triIndex] = 1;
            return false;
        }

        // check whether the ray is parallel to the triangle plane, i.e. the
        //  cosine between ray and normal is nearly 0.0 on either side.
        double cos_angle = triangleNormal.dot(params.direction);
        // The ray is treated as parallel when its direction is within 1e-12 of perpendicular to
        // the normal, on either side.
        if((cos_angle < 1.E-12 && cos_angle >= 0) ||
           (cos_angle > -1.E-12 && cos_angle < 0)) {
            // ray is parallel to triangle plane.
            workspace.visited[triIndex] = 1;
            return false;
        }

        // ray parameter of the intersection with the triangle plane.
        double plane_w = ((vertexPoints[0].x - params.origin.x )*
                          triangleNormal.x + (vertexPoints[0].y - params.origin.y)*
                          triangleNormal.y + (vertexPoints[0].z - params.origin.z)*
                          triangleNormal.z)/cos_angle;
        // tolerance relative to the distance, or as given.
        double intersectionTolerance = params.relativeTolerance ?
            (0.01)*plane_w :
            params.tolerance;
        // compute absolute point location of the intersection.
        PAN_CtlPoint p0_new = pointOnRay(plane_w, params);
        int isClippedHit = 0;
        // A hit outside the current cell is still recorded. It is counted in outsideCount so that
        // it does not trigger the early stop, and the triangle is marked visited either way.
        if(!cellBounds.contains(p0_new)) {
            isClippedHit = 1;
        }

        workspace.visited[triIndex] = 1;

        // squared length of the normal.
        double triangleNormalSq = triangleNormal.dot(triangleNormal);
        // convert distance tolerance to parameterized tolerance.
        double sqrdDistTri = intersectionTolerance*intersectionTolerance /
            (cos_angle*cos_angle /
             (triangleNormal.dot(triangleNormal) * params.direction.dot(params.direction)));

        // transforming 3D-point and triangle vertices to a 2D projection of
        //  the triangle.
        PAN_CtlPoint u3d = workspace.projectedPoint;
        PAN_CtlPoint[] poly = workspace.projectedCorners;
        // Drops the axis with the largest normal component, which is at least |n| / √3. The
        // projected triangle keeps a nonzero area.
        if(Math.abs(triangleNormal.x) >= Math.abs(triangleNormal.y) &&
           Math.abs(triangleNormal.x) >= Math.abs(triangleNormal.z)) {
            // transform triangle to 2D (map to (y,z) plane) coordinates.
            u3d.x = p0_new.y;
            u3d.y = p0_new.z;
            for(int m=0; m<3; ++m) {
                poly[m].x = vertexPoints[m].y;
                poly[m].y = vertexPoints[m].z;
            }
        }
        else if(Math.abs(triangleNormal.y) >= Math.abs(triangleNormal.x) &&
                Math.abs(triangleNormal.y) >= Math.abs(triangleNormal.z)) {
            // transform triangle to 2D (map to (x,z) plane) coordinates.
            u3d.x = p0_new.x;
            u3d.y = p0_new.z;
            for(int m=0; m<3; ++m) {
                poly[m].x = vertexPoints[m].x;
                poly[m].y = vertexPoints[m].z;
            }
        }
        else {
            // transform triangle to 2D (map to (x,y) plane) coordinates.
            u3d.x = p0_new.x;
            u3d.y = p0_new.y;
            for(int m=0; m<3; ++m) {
                poly[m].x = vertexPoints[m].x;
                poly[m].y = vertexPoints[m].y;
            }
        }

        double sqrd_dist = intersectionTolerance*intersectionTolerance;
        int[] hittypePtr = workspace.hitType;
        int[] hitnumPtr = workspace.hitIndex;
        boolean hittriPtr = testTriangleProximity(u3d,poly,
                                                  sqrd_dist, //local
                                                  hittypePtr,
                                                  hitnumPtr);

        if(hittriPtr == true) {
            // register hit.
            if(isClippedHit != 0) {
                ++outsideCount;
            }

            hitParam[0] = plane_w;
            if(hits != null) {
                // create hit.
                RayHit hit = new RayHit(plane_w,p0_new,triIndex);
                hits.add(hit);

                // setup hit sub-entity: an edge (8), a vertex (9) or
                // the polygon itself (7).
                if(hittypePtr[0] == 8) {
                    // edge hit.
                    hit.setSubEntityId(vertexIndex(triIndex,hitnumPtr[0]));
                    hit.setSubEntityType(8);

                    // compute closest point on the edge and
                    // set it as snap point.
                    int nextPoint = (hitnumPtr[0] < 2) ? hitnumPtr[0] + 1 : 0;
                    double param;
                    PAN_CtlPoint distPnt = workspace.edgeVector;
                    distPnt.setPoint(vertexPoints[nextPoint].x - vertexPoints[hitnumPtr[0]].x,
                                     vertexPoints[nextPoint].y - vertexPoints[hitnumPtr[0]].y,
                                     vertexPoints[nextPoint].z - vertexPoints[hitnumPtr[0]].z);
                    double denom = distPnt.dot(distPnt);
                    if(denom > 1.0e-12) {
                        PAN_CtlPoint toHit = workspace.toPoint;
                        toHit.setPoint(p0_new.x - vertexPoints[hitnumPtr[0]].x,
                                       p0_new.y - vertexPoints[hitnumPtr[0]].y,
                                       p0_new.z - vertexPoints[hitnumPtr[0]].z);
                        // The snap point is the orthogonal projection of the hit point onto the
                        // edge's line.
                        param = toHit.dot(distPnt) / denom;
                        PAN_CtlPoint closestPoint = workspace.closestPoint;
                        closestPoint.setPoint(vertexPoints[hitnumPtr[0]].x + param * distPnt.x,
                                              vertexPoints[hitnumPtr[0]].y + param * distPnt.y,
                                              vertexPoints[hitnumPtr[0]].z + param * distPnt.z);
                        hit.setSnapPoint(closestPoint);
                    }
                    else {
                        // degenerate edge.
                        hit.setSnapPoint(p0_new);
                    }
                } else if(hittypePtr[0] == 9) {
                    int loci = geometry.getIndexBetween(triIndex,hitnumPtr[0]);
                    // When the mesh is indexed and hasVertexOnFace is false for loci - 1, the hit
                    // is reported as an edge type at the vertex position instead.
                    if(!usesIndexedMesh || ((MeshGeometry)geometry).hasVertexOnFace(loci - 1)) {
                        hit.setSubEntityId(loci);
                        hit.setSubEntityType(9);
                        hit.setSnapPoint(vertexPoints[hitnumPtr[0]]);
                    } else {
                        hit.setSubEntityId(vertexIndex(triIndex,hitnumPtr[0]));
                        hit.setSubEntityType(8);
                        hit.setSnapPoint(vertexPoints[hitnumPtr[0]]);
                    }
                } else {
                    // polygon hit.
                    hit.setSubEntityId(triIndex);
                    hit.setSubEntityType(7);
                    hit.setSnapPoint(p0_new);
                }
            }
        }

        return hittriPtr;
    }

    // point on the ray at parameter t.
    private PAN_CtlPoint pointOnRay(double t, RayParams params) {
        // Allocates a new point on every call.
        PAN_CtlPoint result = new PAN_CtlPoint(params.origin.x + params.direction.x * t,
                                               params.origin.y + params.direction.y * t,
                                               params.origin.z + params.direction.z * t);
        return result;
    }

    // hit types written to hittypePtr[0]:
    // 7: inside the polygon
    // 8: near an edge
    // 9: near a vertex
    private boolean testTriangleProximity(
                                          PAN_CtlPoint u3d,
                                          PAN_CtlPoint[] poly,
                                          double sqrd_dist,											// local
                                          int[] hittypePtr,
                                          int[] hitnumPtr
                                          )
    {
        // test if point is near vertex or an edge.
        for (int i=0; i<3; ++i)
            {
            // Test order is vertex 0, vertex 1, edge 0, vertex 2, edge 1, edge 2. The first match
            // decides the hit type, so points near a corner usually report a vertex.
            double t;
            if(i == 0)
                {
                PAN_CtlPoint difV = u3d.linearCombination(1,poly[i],-1);
                if (difV.dot(difV) <= sqrd_dist)
                    {
                    // near vertex.
                    hittypePtr[0] = 9;
                    hitnumPtr[0] = i;
                    return true;
                    }
                }

            if (i < 2)
                {
                PAN_CtlPoint difV = u3d.linearCombination(1,poly[i+1],-1);
                if (difV.dot(difV) <= sqrd_dist)
                    {
                    // near vertex.
                    hittypePtr[0] = 9;
                    hitnumPtr[0] = i+1;
                    return true;
                    }
                }
            PAN_CtlPoint df1 = poly[(i<2?i+1:0)].linearCombination(1,poly[i],-1);
            double denom = df1.dot(df1);
            if (denom < 1.0e-12)
                {
                // degenerate edge.
                continue;
                }

            t = u3d.linearCombination(1,poly[i],-1).dot(df1)/denom;
            // Projections beyond an edge's ends are skipped, because the vertex tests cover those
            // regions.
            if (t < 0.0 ||
                t > 1.0) {
                // outside range.
                continue;
            }
            PAN_CtlPoint pE1 = poly[i].linearCombination(1,df1,t);
            PAN_CtlPoint difV = pE1.linearCombination(1,u3d,-1);
            if (difV.dot(pE1.linearCombination(1,u3d,-1)) < sqrd_dist)
                {
                // near edge.
                hittypePtr[0] = 8;
                hitnumPtr[0] = i;
                return true;
                }
            }

        // find out if point is inside polygon by counting edge crossings.
        int nbCrossings = 0;
        for (int i=0; i<3; ++i)
            {
            int nbTris = ((i<2)?(i+1):0);
            if (((poly[nbTris].x - u3d.x < 1.E-12 &&
                  poly[nbTris].x - u3d.x >= 0) ||
                 (poly[nbTris].x - u3d.x > -1.E-12 &&
                  poly[nbTris].x - u3d.x < 0)) &&
                poly[nbTris].y >= u3d.y)
                {
                // edge ends straight above the point: count it once and skip the next edge.
                if (nbTris != 0) ++nbCrossings;
                ++i;
                }
            else
                {
                nbCrossings += edgeHitsProjection(poly[i],poly[nbTris],u3d)?1:0;
                }
            }

        if (nbCrossings % 2 == 0)
            {
            return false;
            }
        hittypePtr[0] = 7;
        return true;
    }

    // returns true if the line through li1 and li2 lies at or above prjPnt at
    //  prjPnt's x, within the x range of the two points.
    private boolean edgeHitsProjection(PAN_CtlPoint li1,PAN_CtlPoint li2,PAN_CtlPoint prjPnt)
    {
        // A vertical edge has no single y value at prjPnt.x, so it never counts as a crossing.
        if ((li1.x - li2.x < 1.E-12 &&
             li1.x - li2.x >= 0) ||
            (li1.x - li2.x  > -1.E-12 &&
             li1.x - li2.x < 0))
            {
            return false;
            }
        // if prjPnt is outside the line's X range there is no crossing.
        if ((prjPnt.x < Math.min(li1.x, li2.x)) ||  prjPnt.x > Math.max(li1.x, li2.x))
            return false;
        // The edge's y at prjPnt.x. For li1 (0,0), li2 (2,4) and x = 1, a = 2.
        double a =
            li1.y + (li2.y - li1.y) *
            (prjPnt.x - li1.x)
            / (li2.x - li1.x);

        if (a < prjPnt.y) return false;
        return true;
    }


    // collects the cells of the box spanned by two cells, except those two,
    // that the ray passes through.
    private boolean collectCellsBetween(
        int fromI,
        int fromJ,
        int fromK,
        int toI,
        int toJ,
        int toK,
        List cellStack,
        RayParams params,
        RayWorkspace workspace
    )
    {
        // A Manhattan distance below 2 means the same cell or a face neighbour, so there is
        // nothing between them. From (3,4,5) to (4,5,5) the distance is 2, so (3,5,5) and (4,4,5)
        // are tested.
        if (Math.abs(fromI - toI) +
            Math.abs(fromJ - toJ) +
            Math.abs(fromK - toK) < 2)
            return false;							// If the cells are next to each other don't check.
        int minI, maxI, minJ, maxJ, minK, maxK;
        if (fromI < toI) { minI = fromI; maxI = toI; }
        else { maxI = fromI; minI = toI; }
        if (fromJ < toJ) { minJ = fromJ; maxJ = toJ; }
        else { maxJ = fromJ; minJ = toJ; }
        if (fromK < toK) { minK = fromK; maxK = toK; }
        else { maxK = fromK; minK = toK; }

        PAN_CtlRange gridBounds = bounds;
        for (int i = minI; i <= maxI; ++i)
        for (int j = minJ; j <= maxJ; ++j)
        for (int k = minK; k <= maxK; ++k)
            {
            if (i == fromI && j == fromJ && k == fromK || i == toI && j == toJ && k == toK)
                continue;									// Don't use the original cells.
            PAN_CtlRange cellBounds = workspace.cellBounds;
            // compute cell bounds specific to current cell index.
            cellBounds.min.x = gridBounds.min.x + i*cellWidth;
            cellBounds.min.y = gridBounds.min.y + j*cellHeight;
            cellBounds.min.z = gridBounds.min.z + k*cellDepth;
            cellBounds.max.x = cellBounds.min.x + cellWidth;
            cellBounds.max.y = cellBounds.min.y + cellHeight;
            cellBounds.max.z = cellBounds.min.z + cellDepth;
            // This overwrites workspace.hitParams, the array intersectRay used for its clipped
            // range.
            if (clipRay(cellBounds, workspace.hitParams, params))
                {
                cellStack.add(new IntTriple(i, j, k));
                }
            }
        // Callers clear the stack after each use, so entries here were added by this call.
        if (cellStack.size() > 0) return true;
        return false;
    }


    // tests the polygons the grid lists under index -1, each against its own bounds.
    private boolean intersectAllTriangles(List distances,List hits,RayParams params,RayWorkspace workspace)
    {
        // setup arguments.
        boolean hit = false;
        PAN_CtlRange cellBounds = new PAN_CtlRange();

        ArrayList localHits = null;
        if(hits != null) {
            localHits = workspace.pendingHits;
            workspace.pendingHits.clear();
        }

        double[] lastHitParam = { -1 };

        // Polygons listed under index -1 are outside the per-cell lists and are tested on every
        // cast.
        int[] polygons = grid.getPolygons(-1);
        // Returns true when there are no polygons, otherwise whether any polygon was hit.
        if(polygons == null || polygons.length == 0) {
            // no triangles to check.
            return true;
        } else {
            for(int i = 0; i < polygons.length; ++i) {
                int candidate = polygons[i];
                // Each polygon's own bounding box stands in for a cell, so a tolerance hit outside
                // that box still counts in outsideCount. Passing null allocates new arrays on each
                // call.
                computeTriangleBounds(geometry,candidate,cellBounds,null,null);
                hit |= intersectTriangle(candidate,cellBounds,lastHitParam,localHits,params,workspace);
                if(lastHitParam[0] >= 0) {
                    // hit between ray and triangle.
                    if(hits != null) {
                        for(int j = 0; j < localHits.size(); ++j) {
                            hits.add(localHits.get(j));
                            distances.add(new Double(lastHitParam[0]));
                        }
                        localHits.clear();
                    } else {
                        distances.add(new Double(lastHitParam[0]));
                    }
                    lastHitParam[0] = -1;
                }
            }
        }
        return hit;
    }


    final int vertexIndex(int polygon,int polygonVertex)
    {
        if(usesIndexedMesh) {
            return geometry.getStyle().getCurveEnd(polygon,polygonVertex);
        }
        // Non-indexed numbering: polygon 2, vertex 1 gives 1 + 1 + 3 = 5.
        return 1 + polygonVertex + 3 * (polygon - 1);
    }

    /** Computes the axis-aligned bounds of a triangle.
     * @param surface geometry, not retained.
     * @param triIndex (valid) index of the triangle.
     * @param bounds range to populate, not retained.
     * @param points OUT: polygon's points, or null.
     * @param uv OUT: second point array filled by the geometry, or null.
     */
    private boolean computeTriangleBounds(GeomSurface surface,
                                         int triIndex,
                                         PAN_CtlRange bounds,
                                         PAN_CtlPoint[] points,
                                         PAN_CtlPoint[] uv)
    {
        if(bounds == null) {
            return false;
        }
        if(points == null) {
            points = new PAN_CtlPoint[3];
        }
        if(uv == null) {
            uv = new PAN_CtlPoint[3];
        }

        surface.transformPoints(triIndex,points,uv);

        // The box is seeded with the first corner and then extended by the other two.
        bounds.setRange(points[0],points[0]);
        bounds.add(points[1]);
        bounds.add(points[2]);

        return true;
    }
}
