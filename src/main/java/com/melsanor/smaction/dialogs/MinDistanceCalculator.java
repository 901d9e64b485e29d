package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.mesh.MeshGeometry;
import com.melsanor.geom3d.mesh.SortableEntry;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.IntIterator;
import com.melsanor.vuebean.Vue3DController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Computes the minimum distance between entities (points, polylines,
 * surfaces and multiple surfaces) of a 3D view.
 */
public class MinDistanceCalculator {

    /** Distance below which two entities are considered to touch. */
    public static final double DISTANCE_TOLERANCE = 1.0E-9d;

    /** Squared distance below which two entities are considered to touch. */
    public static final double SQUARED_TOLERANCE = 1.0E-18d;

    /**
     * Scratch point used for cross products and squared distance
     * computations.
     */
    private final PAN_CtlPoint crossTemp = new PAN_CtlPoint();

    /**
     * Scratch point receiving the midpoint of the first segment in
     * segmentSegmentSquaredDistance.
     *
     * @see #secondPoint
     */
    private final PAN_CtlPoint firstPoint = new PAN_CtlPoint();

    /**
     * Scratch point receiving the midpoint of the second segment in
     * segmentSegmentSquaredDistance.
     *
     * @see #firstPoint
     */
    private final PAN_CtlPoint secondPoint = new PAN_CtlPoint();

    /** Scratch point passed to pointTriangleSquaredDistance. */
    private final PAN_CtlPoint projectionPoint = new PAN_CtlPoint();

    /** Scratch difference point used by triangleSegmentDistance. */
    private final PAN_CtlPoint offsetPoint = new PAN_CtlPoint();

    /** Scratch difference point used by segmentSegmentSquaredDistance. */
    private final PAN_CtlPoint differencePoint = new PAN_CtlPoint();

    /* Spare scratch points (currently unused). */
    private final PAN_CtlPoint spareFirstPoint = new PAN_CtlPoint();

    private final PAN_CtlPoint spareSecondPoint = new PAN_CtlPoint();

    /** Start of a shifted triangle edge in triangleTriangleDistance. */
    private final PAN_CtlPoint shiftedEdgeStart = new PAN_CtlPoint();

    /** Direction of a shifted triangle edge in triangleTriangleDistance. */
    private final PAN_CtlPoint shiftedEdgeDirection = new PAN_CtlPoint();

    /** End point of the segment in triangleSegmentDistance. */
    private final PAN_CtlPoint segmentEnd = new PAN_CtlPoint();

    /** Start of the triangle edge opposite to its origin. */
    private final PAN_CtlPoint oppositeEdgeStart = new PAN_CtlPoint();

    /** Direction of the triangle edge opposite to its origin. */
    private final PAN_CtlPoint oppositeEdgeDirection = new PAN_CtlPoint();

    /**
     * Triangle corners filled by surfacePairDistance for the first surface.
     */
    private final PAN_CtlPoint[] trianglePoints1 = new PAN_CtlPoint[3];

    private final PAN_CtlPoint[] trianglePoints2 = new PAN_CtlPoint[3];

    /**
     * Two parameter results shared by the calls inside triangleSegmentDistance.
     */
    private final double[] barycentric = new double[2];

    /**
     * Coefficients along the four triangle edges produced by triangleTriangleDistance.
     */
    private final double[] segmentParams = new double[4];

    private final double[] triangleParams = new double[3];

    /**
     * Edge vectors from the triangle origins, shared by surfacePairDistance and sqrTriTriDistance.
     */
    private final PAN_CtlPoint edgeU = new PAN_CtlPoint();

    private final PAN_CtlPoint edgeV = new PAN_CtlPoint();

    private final PAN_CtlPoint edgeW = new PAN_CtlPoint();

    private final PAN_CtlPoint edgeX = new PAN_CtlPoint();

	/**
	 * Source of the entities, geometries and transforms looked up by header id.
	 */
	private final Vue3DController controller;

    /**
     * Constructor.
     */
    public MinDistanceCalculator(Vue3DController controller) {
    	this.controller = controller;
    }

    /**
     * Finds the global minimum distance between the specified sets of
     * entities.
     *
     * @param firstEntities
     *                  Entities to check against the second entities
     * @param secondEntities
     *                  Entities to check against the first entities
     *
     * @return Global minimum distance for the whole set of entities
     */
    public PAN_CtlMinimumDistance computeMinimumDistance(
            PAN_CtlEntityHeader[] firstEntities,
            PAN_CtlEntityHeader[] secondEntities) {
        // Get the maximum possible distance.
        double[] minMaxDistances =
                computeBBoxMinMaxDistance(firstEntities, secondEntities);
        // The last entry is the smallest bounding sphere maximum over all pairs. It is an upper
        // bound on the answer, and Double.MAX_VALUE when no pair could be estimated.
        double minDistance = minMaxDistances[minMaxDistances.length - 1];

        PAN_CtlMinimumDistance minDist = null;
        PAN_CtlMinimumDistance candidate;

        /*
         * Compare each entity to all other entities (keeping the global
         * minimum).
         */
        for (int i = 0; i < firstEntities.length; i++) {
            PAN_CtlEntityHeader first = firstEntities[i];
            for (int j = 0; j < secondEntities.length; j++) {
                PAN_CtlEntityHeader second = secondEntities[j];

                /*
                 * If the bbox methods said the distance is too large, don't
                 * actually compute the distance since it'll be longer than
                 * known, valid distances!
                 */
                if (minMaxDistances[i * secondEntities.length + j] <=
                        minDistance) {
                    candidate = computeMinimumDistance(first, second);
                    if (candidate == null) {
                        continue;
                    }

                    /*
                     * If the computed distance is less than the tolerance,
                     * just use this vector since it's as accurate as we can
                     * hope for.
                     */
                    if (candidate.getDistance() < DISTANCE_TOLERANCE) {
                        return candidate;
                    } 
                    if ((minDist == null) ||
                            (candidate.getDistance() < minDist.getDistance())) {
                        // we have a new minimum
                        minDist = candidate;
                    }

                    // Now see if we can update our upper bound.
                    if (minDist != null) {
                        // Lowering the bound lets later pairs whose bounding sphere minimum
                        // already exceeds a found distance be skipped.
                        minDistance =
                                Math.min(minDistance, minDist.getDistance());
                    }
                }
            }
        }

        return minDist;
    }

    /**
     * Computes the minimum distance between the two specified entities.
     *
     * @param first
     *                The first entity header.
     * @param second
     *                The second entity header.
     *
     * @return The minimum distance vector between the two specified entities,
     *         or null for unsupported entity types.
     */
    public PAN_CtlMinimumDistance computeMinimumDistance(
            PAN_CtlEntityHeader first, PAN_CtlEntityHeader second) {
    	PAN_CtlMinimumDistance dist = null;

        // Entity types: 4 = multiple surfaces, 7 = surface, 8 = polyline,
        // 9 = points.
        switch (first.getType()) {
            case 9:
                switch (second.getType()) {
                    case 9:
                        dist = pointPointDistance(first, second);
                        break;
                    case 8:
                        dist = pointToPolylineDistance(first, second, false);
                        break;
                    case 7:
                        dist = pointToSurfaceDistance(first, second, false);
                        break;
                    case 4:
                        dist =
                                pointToMultiSurfaceDistance(first, second,
                                        false);
                        break;
                    default:
                        // unsupported entity type
                }
                break;
            case 8:
                switch (second.getType()) {
                    case 9:
                        // swap params because of how the method works
                        dist = pointToPolylineDistance(second, first, true);
                        break;
                    case 8:
                        dist = polylinePolylineDistance(first, second);
                        break;
                    case 7:
                        dist = polylineToSurfaceDistance(first, second, false);
                        break;
                    case 4:
                        dist =
                                polylineToMultiSurfaceDistance(first, second,
                                        false);
                        break;
                    default:
                        // unsupported entity type
                }
                break;
            case 7:
                switch (second.getType()) {
                    case 9:
                        // swap params because of how the method works
                        dist = pointToSurfaceDistance(second, first, true);
                        break;
                    case 8:
                        // swap params because of how the method works
                        dist = polylineToSurfaceDistance(second, first, true);
                        break;
                    case 7:
                        dist = surfacePairDistance(first, second);
                        break;
                    case 4:
                        dist =
                                surfaceToMultiSurfaceDistance(first, second,
                                        false);
                        break;
                    default:
                        // unsupported entity type
                }
                break;
            case 4:
                switch (second.getType()) {
                    case 9:
                        // swap params because of how the method works
                        dist =
                                pointToMultiSurfaceDistance(second, first,
                                        true);
                        break;
                    case 8:
                        // swap params because of how the method works
                        dist =
                                polylineToMultiSurfaceDistance(second, first,
                                        true);
                        break;
                    case 7:
                        // swap params because of how the method works
                        dist =
                                surfaceToMultiSurfaceDistance(second, first,
                                        true);
                        break;
                    case 4:
                        dist = meshPairDistance(first, second);
                        break;
                    default:
                        // unsupported entity type
                }
                break;
            default:
                // unsupported entity type
        }
        return dist;
    }

    /**
     * Computes the minimum distance between two point entities.
     *
     * @param first
     *                The first entity header (MUST contain only a point).
     * @param second
     *                The second entity header (MUST contain only a point).
     *
     * @return The minimum distance vector between the two specified entities.
     */
    private PAN_CtlMinimumDistance pointPointDistance(
            PAN_CtlEntityHeader first, PAN_CtlEntityHeader second) {
        // Points need no search; the distance is between the two single points.
        return new PAN_CtlMinimumDistance(first, first.getPoints()[0], second,
                second.getPoints()[0]);
    }

    /**
     * Returns an entity geometry.
     *
     * @param header
     *                The header of an entity
     *
     * @return The geometry object that defines the entity
     */
    private GeometryEntity getEntityGeometry(PAN_CtlEntityHeader header) {
        VueEntity entity = controller.getEntity(header.getID());
        return entity.getGeometry();
    }

    /**
     * Computes the minimum distance between a point entity and a polyline.
     *
     * @param point
     *                The header of an point entity (assumes the header only
     *                refers to one point) where the distance is computed from
     * @param polyline
     *                The polyline entity of interest          
     * @param swapParams
     *                Set to true to put the polyline first and the point
     *                second in the returned distance; false puts the point
     *                first.
     *
     * @return The minimum distance vector between a point entity and
     *         polyline, or null if the polyline has no vertices.
     */
    private PAN_CtlMinimumDistance pointToPolylineDistance(
            PAN_CtlEntityHeader point, PAN_CtlEntityHeader polyline, 
            boolean swapParams) {
        // Polyline vertices are transformed into global space before comparison. The point is used
        // as given, so it is expected to be global already.
        GeomSurface surface = (GeomSurface) getEntityGeometry(polyline);

        /*
         * Transform the entity into its global view space if the entity has
         * a transform.
         */
        VueEntity vueEntity = controller.getEntity(polyline.getID());
        HMatrix matrix = vueEntity.getEntityTransform().getCompleteTransform(null);

        // Fetch the child sub entity ids of this polyline.
        IntIterator subEntityIterator =
                surface.getBoundsFor(polyline.getSubEntityID());

        PAN_CtlPoint pnt = point.getPoints()[0];

        /*
         * Copy all the polyline vertices into a local vector so we can
         * fetch this info only once (and traverse through fairly quickly).
         */
        ArrayList pointsList = new ArrayList();
        while (subEntityIterator.hasNext()) {
            PAN_CtlPoint p = new PAN_CtlPoint();
            surface.getPoint(subEntityIterator.next(), p);
            if (matrix != null) {
                matrix.transform(p, p);
            }
            pointsList.add(p);
        }

        // We couldn't obtain any points from this polyline.
        if (pointsList.isEmpty()) {
            return null;
        } else {

            /*
             * Find the closest point on the polyline to the specified point.
             */
            PAN_CtlPoint globalPnt = closestPointOnPolyline(pointsList, pnt);

            if (swapParams) {
                return new PAN_CtlMinimumDistance(polyline, globalPnt, point,
                        pnt);
            } 
                return new PAN_CtlMinimumDistance(point, pnt, polyline,
                        globalPnt);
            

        }
    }

    /**
     * Finds the closest point on the polyline to the specified point.
     *
     * @param polyline
     *                The polyline to check the point against
     * @param pnt
     *                Point that we're computing the distance from the polyline
     *
     * @return The point on the polyline that is closest to the specified point
     */
    private PAN_CtlPoint closestPointOnPolyline(ArrayList polyline,
            PAN_CtlPoint pnt) {
        PAN_CtlPoint globalPnt;

        // Start with the first vertex.
        globalPnt = (PAN_CtlPoint) polyline.get(0);
        double minimumDist = pnt.distanceFrom(globalPnt);

        for (int j = 0; j < polyline.size() - 1; j++) {
            PAN_CtlPoint p0 = (PAN_CtlPoint) polyline.get(j);
            PAN_CtlPoint p1 = (PAN_CtlPoint) polyline.get(j + 1);
            PAN_Line line = new PAN_Line(p0, p1);

            PAN_CtlPoint cent3d = new PAN_CtlPoint();
            line.project(pnt, cent3d);

            double lengthP0P1 = p0.distanceFrom(p1);
            double lengthP0cent3d = p0.distanceFrom(cent3d);
            double lengthP1cent3d = p1.distanceFrom(cent3d);

            double lengthP0pnt = pnt.distanceFrom(p0);
            double lengthP1pnt = pnt.distanceFrom(p1);
            double lengthCent3dPoint = pnt.distanceFrom(cent3d);

            // The projection lies on the segment exactly when its distances to both ends are at
            // most the segment length. Otherwise the closer end point is the candidate.
            if ((lengthP0cent3d <= lengthP0P1)
                    && (lengthP1cent3d <= lengthP0P1)) {
                if (lengthCent3dPoint < minimumDist) {
                    // cent3d lies on the segment and is closer, so use it.
                    minimumDist = lengthCent3dPoint;
                    globalPnt = cent3d;
                }
            } else {
                if ((lengthP0pnt < lengthP1pnt)
                        && (lengthP0pnt < minimumDist)) {
                    // p0 is the new minimumDist
                    minimumDist = lengthP0pnt;
                    globalPnt = p0;
                } else if (lengthP1pnt < minimumDist) {
                    // p1 is the new minimumDist
                    minimumDist = lengthP1pnt;
                    globalPnt = p1;
                }
            }
            // An exact hit cannot be improved, so the rest of the segments are skipped.
            if (minimumDist < DISTANCE_TOLERANCE) {
                break;
            }
        }

        return globalPnt;
    }

    /**
     * Computes the shortest distance from the specified point to a surface.
     *
     * @param point
     *                The header of an point entity (assumes the header only
     *                refers to one point) where the distance is computed from
     * @param surface
     *                The surface entity of interest                
     * @param swapParams
     *                Set to true to put the surface first and the point
     *                second in the returned distance; false puts the point
     *                first.
     *
     * @return The minimum distance vector between the point and the surface.
     */
    private PAN_CtlMinimumDistance pointToSurfaceDistance(
            PAN_CtlEntityHeader point, PAN_CtlEntityHeader surface, 
            boolean swapParams) {
        PAN_CtlPoint globalPoint = point.getPoints()[0];
        PAN_CtlPoint bestPoint = null;
        // minDistance and distance hold squared distances in this method.
        double minDistance = Double.MAX_VALUE;

        // Transform the entity into its global view space.
        VueEntity vueEntity = controller.getEntity(surface.getID());
        GeomSurface geom = (GeomSurface) vueEntity.getGeometry();
        HMatrix matrix = vueEntity.getEntityTransform().getCompleteTransform(null);

        // Fetch the triangles from this surface id.
        IntIterator triangleIt = geom.getLoopIterator(surface.getSubEntityID());

        while (triangleIt.hasNext()) {
            int trianglePos = triangleIt.next();

            // Create points for a triangle, transformed to global view space.
            PAN_CtlPoint[] triPoints = new PAN_CtlPoint[3];
            geom.transformPoints(trianglePos, triPoints, null);
            if (matrix != null) {
                for (int i = 0; i < triPoints.length; ++i) {
                    matrix.transform(triPoints[i], triPoints[i]);
                }
            }

            PAN_CtlPoint u = new PAN_CtlPoint(triPoints[1]).offset(triPoints[0]);
            PAN_CtlPoint v = new PAN_CtlPoint(triPoints[2]).offset(triPoints[1]);
            // The normal only fixes the plane orientation, so using v x u instead of u x v does
            // not change the projection.
            PAN_CtlPoint normal = v.cross(u).normalize();
            PAN_CtlPlane plane = new PAN_CtlPlane(triPoints[0], normal);

            // Project the point onto this triangle's plane.
            PAN_CtlPoint tmpGlobalPoint =
                    plane.project(globalPoint, new PAN_CtlPoint());

            double distance = tmpGlobalPoint.distanceSquareFrom(globalPoint);

            // Check if the point lies inside this triangle.
            boolean inside = false;
            // relativeCCW is taken per directed edge. Equal signs for all three edges mean the
            // point is inside, and 0 marks a point on an edge's line.
            int[] pnpolyCoefficient = new int[3];
            for (int i = 0; i < 3; i++) {
                PAN_Line segment =
                        new PAN_Line(triPoints[i], triPoints[(i + 1) % 3]);
                pnpolyCoefficient[i] = segment.relativeCCW(globalPoint);
            }

            if ((pnpolyCoefficient[0] == pnpolyCoefficient[1])
                    && (pnpolyCoefficient[0] == pnpolyCoefficient[2])) {
                inside = true; 
            } else {

                //  Edges and exterior of triangle require deeper inspection.
                //  Edges are where coefficient is zero, but the other two are
                //  equal.
                int idxZeroCoefficient = -1;
                for (int i = 0; i < 3; i++) {
                    if (pnpolyCoefficient[i] == 0) {
                        if (idxZeroCoefficient < 0) {  
                            idxZeroCoefficient = i;
                        } else {
                            // Two zero coefficients: the point is on a vertex.
                            inside = true; 
                            break;
                        }
                    }
                }

                // Check for an edge.
                if (idxZeroCoefficient >= 0) {  
                    int idxNext = (idxZeroCoefficient + 1) % 3;
                    int idxOpp = (idxZeroCoefficient + 2) % 3;
                    // Only if the other two coefficients are equal.
                    if (pnpolyCoefficient[idxNext] == pnpolyCoefficient[idxOpp]) {
                        inside = true;
                    }
                }
            }

            // The plane projection only counts when the point lies over the triangle. Otherwise
            // the nearest point is on the boundary, which the edge check below covers.
            if (inside && ((bestPoint == null) || (distance < minDistance))) {
                // Store the new best point from the projection plane.
                bestPoint = tmpGlobalPoint;
                minDistance = distance;
            }

            // Find the closest point on this triangle's edges.
            ArrayList edge = new ArrayList(4);
            for (PAN_CtlPoint coord : triPoints) {
                edge.add(coord);
            }
            edge.add(triPoints[0]);
            PAN_CtlPoint closestPoint = closestPointOnPolyline(edge,
                    globalPoint);

            // Check if this is the best point yet.
            double lengthClosestPoint =
                    closestPoint.distanceSquareFrom(globalPoint);

            if (((bestPoint == null) || (lengthClosestPoint < minDistance))) {
                // new minDistance
                minDistance = lengthClosestPoint;
                bestPoint = closestPoint;
            }

            if (minDistance < DISTANCE_TOLERANCE) {
                break;
            }
        }

        // bestPoint stays null when the surface has no triangles.
        if (swapParams) {
            return new PAN_CtlMinimumDistance(surface, bestPoint, point,
                    point.getPoints()[0]);        
        }  
            return new PAN_CtlMinimumDistance(point, point.getPoints()[0],
                    surface, bestPoint);
        

    }

    /**
     * Computes the minimum distance between a point entity and a multiple
     * entity (which is essentially a set of surfaces).
     *
     * @param point
     *                The header of an point entity (assumes the header only
     *                refers to one point) where the distance is computed from
     * @param multipleSurfaces
     *                The multiple entity of interest          
     * @param swapParams
     *                Set to true to put the surface first and the point
     *                second in the returned distance; false puts the point
     *                first.
     *
     * @return The minimum distance vector between the two specified entities.
     */
    private PAN_CtlMinimumDistance pointToMultiSurfaceDistance(
            PAN_CtlEntityHeader point, PAN_CtlEntityHeader multipleSurfaces,
            boolean swapParams) {
    	
        PAN_CtlMinimumDistance minDist = null;
    	
        GeomSurface geom = (GeomSurface) controller.getEntity(multipleSurfaces.getID())
                .getGeometry();

        // One header is reused for every surface of the multiple. Only its sub entity id changes
        // per iteration, and type 7 routes it as a single surface.
        PAN_CtlEntityHeader header = new PAN_CtlEntityHeader(
                multipleSurfaces.getID(), 0, 7);

        // Iterate through each of the surfaces in the multiple.
        IntIterator surfaceIt = geom.getStyle().getCurveIterator(7);
        while (surfaceIt.hasNext()) {
            int surfacePosition = surfaceIt.next();
            header.setSubEntityID(surfacePosition);

            // Check the point against this surface in the multiple group.
            PAN_CtlMinimumDistance candidate =
                     pointToSurfaceDistance(point, header, swapParams);

            /*
             * If the computed distance is less than the tolerance, just use
             * this vector since it's as accurate as we can hope for.
             */
            if (candidate.getDistance() < DISTANCE_TOLERANCE) {
                return candidate;
            } 
                if ((minDist == null)
                        || (candidate.getDistance() < minDist.getDistance())) {
                    minDist = candidate;
                }
            
        }

        return minDist;
    }

    /**
     * Computes the minimum distance between two polylines.
     *
     * @param polyline1
     *                header to polyline 1 (NOTE: assumes this only refers to a
     *                single polyline sub entity represented as a geometry
     *                element)
     * @param polyline2
     *                header to polyline 2 (NOTE: assumes this only refers to a
     *                single polyline sub entity represented as a geometry
     *                element)
     *
     * @return The minimum distance vector between the two specified entities,
     *         or null if a polyline has no vertices.
     */
    private PAN_CtlMinimumDistance polylinePolylineDistance(
            PAN_CtlEntityHeader polyline1, PAN_CtlEntityHeader polyline2) {
        GeomSurface geometry1 = (GeomSurface) getEntityGeometry(polyline1);

        /*
         * Transform the entity into its global view space if the entity has
         * a transform.
         */
        VueEntity vueEntity1 = controller.getEntity(polyline1.getID());
        HMatrix matrix1 = vueEntity1.getEntityTransform().getCompleteTransform(null);

        // Fetch the child sub entity ids of this polyline1.
        IntIterator subPositionIt =
                geometry1.getBoundsFor(polyline1.getSubEntityID());

        /*
         * Copy all the polyline1 vertices into a local vector so we can fetch
         * this info only once (and traverse through fairly quickly).
         */
        ArrayList polylinePoints1 = new ArrayList();
        while (subPositionIt.hasNext()) {
            PAN_CtlPoint globalPnt = new PAN_CtlPoint();
            geometry1.getPoint(subPositionIt.next(), globalPnt);
            if (matrix1 != null) {
                matrix1.transform(globalPnt, globalPnt);
            }

            polylinePoints1.add(globalPnt);
        }

        // We couldn't obtain any points from this polyline.
        if (polylinePoints1.isEmpty()) {
            return null;
        }

        GeomSurface geometry2 = (GeomSurface) getEntityGeometry(polyline2);

        /*
         * Transform the entity into its global view space if the entity has
         * a transform.
         */
        VueEntity vueEntity2 = controller.getEntity(polyline2.getID());
        HMatrix matrix2 = vueEntity2.getEntityTransform().getCompleteTransform(null);

        // Fetch the child sub entity ids of this polyline.
        subPositionIt = geometry2.getBoundsFor(polyline2.getSubEntityID());

        /*
         * Copy all the polyline2 vertices into a local vector so we can fetch
         * this info only once (and traverse through fairly quickly).
         */
        ArrayList polylinePoints2 = new ArrayList();
        while (subPositionIt.hasNext()) {

            PAN_CtlPoint globalPnt = new PAN_CtlPoint();
            geometry2.getPoint(subPositionIt.next(), globalPnt);
            if (matrix2 != null) {
                matrix2.transform(globalPnt, globalPnt);
            }

            polylinePoints2.add(globalPnt);
        }

        // We couldn't obtain any points from this polyline.
        if (polylinePoints2.isEmpty()) {
            return null;
        }

        // Each candidate adds two points, so the closest points of candidate k sit at 2k and 2k +
        // 1 in points.
        double[] params = new double[2];
        ArrayList distances = new ArrayList();
        ArrayList points = new ArrayList();
        boolean perfectFit = false;

        // Iterate through segments of each polyline.
        for (int i = 0; i + 1 < polylinePoints1.size(); ++i) {
            for (int j = 0; j + 1 < polylinePoints2.size(); ++j) {

                // Fetch the segment of the first polyline.
                PAN_CtlPoint p00 = (PAN_CtlPoint) polylinePoints1.get(i);
                // p01 and p11 are direction vectors (end minus start), as
                // segmentSegmentSquaredDistance expects.
                PAN_CtlPoint p01 =
                    new PAN_CtlPoint((PAN_CtlPoint) polylinePoints1.get(i + 1))
                        .offset(p00);

                // Fetch the segment of the second polyline.
                PAN_CtlPoint p10 = (PAN_CtlPoint) polylinePoints2.get(j);
                PAN_CtlPoint p11 =
                    new PAN_CtlPoint((PAN_CtlPoint) polylinePoints2.get(j + 1))
                        .offset(p10);  

                // Compute the segment distance (saves results in parameters).
                double distance = segmentSegmentSquaredDistance(p00, p01, p10, p11, params);
                PAN_CtlPoint pointOnPolyline1 = p00.linearCombination(1d, p01, params[0]);
                PAN_CtlPoint pointOnPolyline2 = p10.linearCombination(1d, p11, params[1]);

                points.add(pointOnPolyline1);
                points.add(pointOnPolyline2);
                distances.add(Double.valueOf(distance));
                if (distance < DISTANCE_TOLERANCE) {
                    perfectFit = true;
                    break;
                }
            }

            // The polylines touch, so stop searching.
            if (perfectFit) {
                break;
            }
        }

        // A polyline with a single vertex gives no segments and so yields null.
        if (distances.isEmpty() || points.isEmpty()) {
            return null;
        }  
            // Find the shortest distance.
            double minDistance = ((Double) distances.get(0)).doubleValue();
            int minDistanceIndex = 0;
            for (int d = 1; d < distances.size(); ++d) {
                double distance = ((Double) distances.get(d)).doubleValue();
                if (distance < minDistance) {
                    minDistance = ((Double) distances.get(d)).doubleValue();
                    minDistanceIndex = d;
                }
            }

            return new PAN_CtlMinimumDistance(polyline1,
                    (PAN_CtlPoint) points.get(2 * minDistanceIndex), polyline2,
                    (PAN_CtlPoint) points.get(2 * minDistanceIndex + 1));
        
    }

    /**
     * Computes the closest points between a polyline and a surface.
     *
     * @param polyline
     *                polyline header (NOTE: assumes this only refers to a
     *                single polyline sub entity represented as a geometry
     *                element). Consecutive vertices are taken as segment
     *                end points.
     * @param surface
     *                surface header (NOTE: assumes this only refers to a single
     *                surface sub entity represented as a geometry element)
     * @param swapParams
     *                Set to true to put the surface first and the polyline
     *                second in the returned distance; false puts the
     *                polyline first.
     *
     * @return The minimum distance vector between the two specified entities.
     */
    private PAN_CtlMinimumDistance polylineToSurfaceDistance(
            PAN_CtlEntityHeader polyline, PAN_CtlEntityHeader surface, 
            boolean swapParams) {
        PAN_CtlPoint globalPolylinePoint = null;
        PAN_CtlPoint globalSurfacePoint = null;
        double minDistance = Double.MAX_VALUE;

        GeomSurface geomPolyline = (GeomSurface) getEntityGeometry(polyline);

        /*
         * Transform the entity into its global view space if the entity has
         * a transform.
         */
        VueEntity vuePolyline = controller.getEntity(polyline.getID());
        HMatrix matrixPolyline =
            vuePolyline.getEntityTransform().getCompleteTransform(null);

        // Fetch the child sub entity ids of this polyline.
        IntIterator subPositionIt =
            geomPolyline.getBoundsFor(polyline.getSubEntityID());

        /*
         * Copy all the polyline vertices into a local vector so we can fetch
         * this info only once (and traverse through fairly quickly).
         */
        ArrayList polylinePoints = new ArrayList();
        while (subPositionIt.hasNext()) {
            PAN_CtlPoint globalPnt = new PAN_CtlPoint();
            geomPolyline.getPoint(subPositionIt.next(), globalPnt);
            if (matrixPolyline != null) {
                matrixPolyline.transform(globalPnt, globalPnt);
            }

            polylinePoints.add(globalPnt);
        }

        /*
         * Transform the entity into its global view space if the entity has
         * a transform.
         */
        VueEntity vueSurface = controller.getEntity(surface.getID());
        GeomSurface geomSurface = (GeomSurface) vueSurface.getGeometry();
        HMatrix matrixSurface =
            vueSurface.getEntityTransform().getCompleteTransform(null);

        // Fetch the triangles from this surface id.
        IntIterator triangleIt =
            geomSurface.getLoopIterator(surface.getSubEntityID());

        while (triangleIt.hasNext()) {
            int trianglePos = triangleIt.next();

            // Create a triangle using this triangle position start index.
            PAN_CtlPoint[] triPoints = new PAN_CtlPoint[3];
            geomSurface.transformPoints(trianglePos, triPoints, null);
            if (matrixSurface != null) {
                for (int i = 0; i < triPoints.length; ++i) {
                    matrixSurface.transform(triPoints[i], triPoints[i]);
                }
            }

            // Consecutive vertices form the segments (0-1, 1-2, ...).
            for (int i = 0; i + 1 < polylinePoints.size(); ++i) {

                PAN_CtlPoint p00 = (PAN_CtlPoint) polylinePoints.get(i);
                PAN_CtlPoint p01 =
                    new PAN_CtlPoint((PAN_CtlPoint) polylinePoints.get(i + 1))
                        .offset(p00);

                PAN_CtlPoint p10 = new PAN_CtlPoint(triPoints[1]).offset(triPoints[0]);
                PAN_CtlPoint p20 = new PAN_CtlPoint(triPoints[2]).offset(triPoints[0]);

                double[] closestPointVals = new double[3];
                double tmpDistance =
                        triangleSegmentDistance(
                                triPoints[0], p10, p20, p00, p01,
                                closestPointVals);

                // Check if the distance to the polyline is the best yet
                if (globalPolylinePoint == null
                        || tmpDistance < minDistance) {
                    minDistance = tmpDistance;

                    // Closest points rebuilt from the parameters: the polyline point is p00 +
                    // s*p01, and the surface point is triPoints[0] + t*p10 + u*p20.
                    globalPolylinePoint =
                        p00.linearCombination(
                            1d, p01, closestPointVals[0]);

                    globalSurfacePoint =
                        triPoints[0].linearCombination(
                                1d, p10, closestPointVals[1]);

                    globalSurfacePoint =
                            globalSurfacePoint.linearCombination(
                                    1d, p20, closestPointVals[2]);
                }
            }

            if (minDistance < DISTANCE_TOLERANCE) {
                break; 
            }
        }

        if (swapParams) {
            return new PAN_CtlMinimumDistance(surface, globalSurfacePoint, polyline, 
            		globalPolylinePoint);
        }
            return new PAN_CtlMinimumDistance(polyline, globalPolylinePoint, surface, 
            		globalSurfacePoint);
        

    }

    /**
     * Computes the closest points between a polyline and a multiple surface.
     *
     * @param polyline
     *                polyline header (NOTE: assumes this only refers to a
     *                single polyline sub entity represented as a geometry
     *                element).        
     * @param multiSurfaces
     *                multiple surface header.
     * @param swapParams
     *                Set to true to put the surface first and the polyline
     *                second in the returned distance; false puts the
     *                polyline first.
     *
     * @return The minimum distance vector between the two specified entities.
     */
    private PAN_CtlMinimumDistance polylineToMultiSurfaceDistance(
            PAN_CtlEntityHeader polyline, PAN_CtlEntityHeader multiSurfaces,     
            boolean swapParams) {
        PAN_CtlMinimumDistance minDist = null;
      	
        GeomSurface geom = (GeomSurface) controller.getEntity(multiSurfaces.getID())
            .getGeometry();

        PAN_CtlEntityHeader header =
            new PAN_CtlEntityHeader(multiSurfaces.getID(), 0, 7);

        // Iterate through each of the surfaces in the multiple.
        IntIterator surfaceIt =
             geom.getStyle().getCurveIterator(7);

        while (surfaceIt.hasNext()) {
            int surfacePosition = surfaceIt.next();
            header.setSubEntityID(surfacePosition);

            // Check the polyline against this surface in the multiple group.
            PAN_CtlMinimumDistance candidate =
                polylineToSurfaceDistance(polyline, header, swapParams);

            /*
             * If the computed distance is less than the tolerance, just use
             * this vector since it's as accurate as we can hope for.
             */
            if (candidate.getDistance() < DISTANCE_TOLERANCE) {
                return candidate;
            } 
                if ((minDist == null)
                        || (candidate.getDistance() < minDist.getDistance())) {
                    // new minimum
                    minDist = candidate;
                }
            
        }

        return minDist;
    }

    /**
     * Computes the closest point on surface1 to surface2 and the closest point
     * on surface2 to surface1.
     *
     * @param surface1
     *                surface header (NOTE: assumes this only refers to a
     *                single surface sub entity represented as a geometry
     *                element).
     * @param surface2
     *                surface header (NOTE: assumes this only refers to a
     *                single surface sub entity represented as a geometry
     *                element).        
     * @return The minimum distance vector between the two specified entities.
     */
    private PAN_CtlMinimumDistance surfacePairDistance(
        PAN_CtlEntityHeader surface1, PAN_CtlEntityHeader surface2) {

        PAN_CtlPoint globalPoint1 = null;
        PAN_CtlPoint globalPoint2 = null;
        double minDistance = Double.MAX_VALUE;

        // Fetch the first surface to get the triangle points.
        VueEntity firstEntity = controller.getEntity(surface1.getID());
        GeomSurface geom1 = (GeomSurface) firstEntity.getGeometry();
        HMatrix matrix1 = firstEntity.getEntityTransform().getCompleteTransform(null);

        // Fetch the second surface to get the triangle points.
        VueEntity secondEntity = controller.getEntity(surface2.getID());
        GeomSurface geom2 = (GeomSurface) secondEntity.getGeometry();
        HMatrix matrix2 = secondEntity.getEntityTransform().getCompleteTransform(null);

        boolean perfectFit = false;

        IntIterator triangleIt1 = geom1.getLoopIterator(surface1.getSubEntityID());
        // The scratch fields trianglePoints1, trianglePoints2 and edgeU to edgeX are shared.
        // Therefore one instance must not run two distance computations at the same time.
        while (triangleIt1.hasNext() && !perfectFit) {

            int trianglePos1 = triangleIt1.next();

            // Create a triangle using this triangle position start index.
            geom1.transformPoints(trianglePos1, trianglePoints1, null);
            if (matrix1 != null) {
                for (int i = 0; i < trianglePoints1.length; ++i) {
                    matrix1.transform(trianglePoints1[i], trianglePoints1[i]);
                }
            }

            // The second surface's triangle iterator is fetched again for every triangle of the
            // first surface, making this an all pairs scan.
            IntIterator triangleIt2 =
                    geom2.getLoopIterator(surface2.getSubEntityID());

            while (triangleIt2.hasNext() && !perfectFit) {

                int trianglePos2 = triangleIt2.next();

                // Create a triangle using this triangle position start index.
                geom2.transformPoints(trianglePos2, trianglePoints2, null);
                if (matrix2 != null) {
                    for (int i = 0; i < trianglePoints2.length; ++i) {
                        matrix2.transform(trianglePoints2[i], trianglePoints2[i]);
                    }
                }

                PAN_CtlPoint p0 = trianglePoints1[0];
                edgeU.setPoint(trianglePoints1[1]);
                edgeU.offset(p0);
                edgeV.setPoint(trianglePoints1[2]);
                edgeV.offset(p0);

                PAN_CtlPoint q0 = trianglePoints2[0];
                edgeW.setPoint(trianglePoints2[1]);
                edgeW.offset(q0);
                edgeX.setPoint(trianglePoints2[2]);
                edgeX.offset(q0);

                // Compute the surface-to-surface distance.
                double tmpDistance =
                    triangleTriangleDistance(
                        p0, edgeU, edgeV, q0, edgeW, edgeX,
                        segmentParams, triangleParams);

                if (globalPoint1 == null || tmpDistance < minDistance) {
                    minDistance = tmpDistance;
                    // segmentParams holds the coefficients along edgeU, edgeV, edgeW and edgeX.
                    // These fields are read before the next triangleTriangleDistance call
                    // overwrites them.
                    globalPoint1 =
                        p0.linearCombination(1d, edgeU, segmentParams[0]);
                    globalPoint1 =
                        globalPoint1.linearCombination(1d, edgeV, segmentParams[1]);

                    globalPoint2 =
                        q0.linearCombination(1d, edgeW, segmentParams[2]);
                    globalPoint2 =
                        globalPoint2.linearCombination(1d, edgeX, segmentParams[3]);
                }

                if (minDistance < DISTANCE_TOLERANCE) {
                    perfectFit = true;
                }
            }
        }

        return new PAN_CtlMinimumDistance(surface1, globalPoint1, surface2,
                globalPoint2);
    }

    /**
     * Computes the closest points between a surface and a multiple surface.
     *
     * @param surface
     *                surface header (NOTE: assumes this only refers to a
     *                single surface sub entity represented as a geometry
     *                element).
     * @param multiSurfaces
     *                multiple surface header.
     * @param swapParams
     *                Set to true to put the multiple surface first in the
     *                returned distance; false puts the surface first.
     * 
     * @return The minimum distance vector between the two specified entities.
     */
    private PAN_CtlMinimumDistance surfaceToMultiSurfaceDistance(
        PAN_CtlEntityHeader surface, PAN_CtlEntityHeader multiSurfaces, 
        boolean swapParams) {
        PAN_CtlMinimumDistance minDist = null;
       
        GeomSurface geom = (GeomSurface) controller.getEntity(multiSurfaces.getID())
            .getGeometry();

        PAN_CtlEntityHeader header =
            new PAN_CtlEntityHeader(multiSurfaces.getID(), 0, 7);

        // Iterate through each of the surfaces in the multiple.
        IntIterator surfaceIt =
             geom.getStyle().getCurveIterator(7);

        while (surfaceIt.hasNext()) {
            int surfacePosition = surfaceIt.next();
            header.setSubEntityID(surfacePosition);

            // Check the surface against this surface in the multiple group.
            PAN_CtlMinimumDistance candidate =
                ((swapParams) ? surfacePairDistance(header, surface) :
                                surfacePairDistance(surface, header));

            /*
             * If the computed distance is less than the tolerance, just use
             * this vector since it's as accurate as we can hope for.
             */
            if (candidate.getDistance() < DISTANCE_TOLERANCE) {
                return candidate;
            }
            if (minDist == null
                    || candidate.getDistance() < minDist.getDistance()) {
                // new minimum
                minDist = candidate;
            }
        }

        return minDist;
    }

    /**
     * Computes the squared distance between two triangles using class objects
     * for intermediate storage.
     *
     * @param trianglePoints1
     *                The three corners of the first triangle
     * @param trianglePoints2
     *                The three corners of the second triangle
     * @param closestPoint1
     *                Receives the closest point on the first triangle if the
     *                distance is below smallestDist
     * @param closestPoint2
     *                Receives the closest point on the second triangle if the
     *                distance is below smallestDist
     * @param smallestDist
     *                The best squared distance known so far
     * @return The squared distance between the triangles
     */
    public double sqrTriTriDistance(
        PAN_CtlPoint[] trianglePoints1, PAN_CtlPoint[] trianglePoints2,
        PAN_CtlPoint closestPoint1, PAN_CtlPoint closestPoint2, double smallestDist) {
        PAN_CtlPoint p0 = trianglePoints1[0];
        edgeU.setPoint(trianglePoints1[1]);
        edgeU.offset(p0);
        edgeV.setPoint(trianglePoints1[2]);
        edgeV.offset(p0);

        PAN_CtlPoint q0 = trianglePoints2[0];
        edgeW.setPoint(trianglePoints2[1]);
        edgeW.offset(q0);
        edgeX.setPoint(trianglePoints2[2]);
        edgeX.offset(q0);

        // Compute the surface-to-surface distance.
        double minDistance =
            triangleTriangleDistance(
                p0, edgeU, edgeV, q0, edgeW, edgeX, segmentParams, triangleParams);
        
        // The closest points are only written when they beat smallestDist, so the caller's points
        // keep the best pair found so far.
        if (minDistance < smallestDist) {
            closestPoint1.setPoint(p0.linearCombination(1d, edgeU, segmentParams[0])
                    .linearCombination(1d, edgeV, segmentParams[1]));

            closestPoint2.setPoint(q0.linearCombination(1d, edgeW, segmentParams[2])
                    .linearCombination(1d, edgeX, segmentParams[3]));
        }
        
        return minDistance;
    }

    /**
     * Transforms all the points from local to global coordinates.
     *  
     * @param pointBuff
     *                Array of points to transform
     * @param matrix
     *                Matrix to apply to transform the points from local to
     *                global
     */
    private static void transformPoints(PAN_CtlPoint[] pointBuff,
        HMatrix matrix) {
        if ((matrix != null) && (pointBuff != null)) {
            for (int i = 0; i < pointBuff.length; i++) 
                matrix.transform(pointBuff[i], pointBuff[i]);
        }
    }

    /**
     * Used to compute the bounding box for the specified point buffer.
     *
     * @param pointBuff
     *                Buffer of points from which we're going to compute a
     *                bounding box
     * @param boundingRange
     *                PAN_CtlRange that we're going to return
     */
    private static void setBoundingRange(final PAN_CtlPoint[] pointBuff,
            PAN_CtlRange boundingRange) {
        // Only the first three points are used, so pointBuff needs at least three.
        boundingRange.setRange(pointBuff[0], pointBuff[0]);
        boundingRange.add(pointBuff[1]);
        boundingRange.add(pointBuff[2]);
    }

    /**
     * Computes the minimum distance between the triangles of two mesh
     * positions.
     *
     * @param geom1
     *                Geometry of the first mesh
     * @param meshPosition1
     *                First mesh position
     * @param pointBuff1
     *                Buffer of triangle centers for the first mesh
     * @param vertexRadii1                
     *                Buffer of triangle bounding radii for the first mesh
     * @param geom2
     *                Geometry of the second mesh
     * @param meshPosition2
     *                Second mesh position
     * @param pointBuff2
     *                Buffer of triangle centers for the second mesh
     * @param vertexRadii2
     *                Buffer of triangle bounding radii for the second mesh
     * @param matrix
     *                Matrix to apply to take mesh 2 from its local coordinate
     *                system to mesh 1's coordinate system
     * @param bestMinimumDistance
     *                Best squared distance so far; only closer triangles
     *                count
     *                
     * @return The closest points found, or null if no triangle pair is closer
     *         than bestMinimumDistance.
     */
    private PAN_CtlMinimumDistance trianglePairDistance(
            final MeshGeometry geom1, final int meshPosition1,
            final PAN_CtlPoint[] pointBuff1, final double[] vertexRadii1,
            final MeshGeometry geom2, final int meshPosition2,
            final PAN_CtlPoint[] pointBuff2, final double[] vertexRadii2,
            final HMatrix matrix, double bestMinimumDistance) {

        // The result is created with null headers. meshPairDistance sets the headers and moves the
        // points into global space.
        PAN_CtlMinimumDistance minimumDistances = null;

        /*
         * Compute the triangle positions.
         */
        final int[] trianglePositions1 = geom1.getPolygons(meshPosition1);
        final int[] trianglePositions2 = geom2.getPolygons(meshPosition2);

        // Set the initial bounding range.
        PAN_CtlRange boundingRange = PAN_CtlRange.createEmptyRange();

        // Local temporaries created outside the loops.
        PAN_CtlPoint closestPoint1 = new PAN_CtlPoint();
        PAN_CtlPoint closestPoint2 = new PAN_CtlPoint();
        PAN_CtlPoint[] triPoints1 =
            {new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()};
        PAN_CtlPoint[] triPoints2 =
            {new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()};

        // Compare each triangle to the other until we find the closest pair.
        for (int i = 0; i < trianglePositions1.length; ++i) {

            int meshPosition_i = trianglePositions1[i];
            // Mesh positions are one-based, so the cache buffers are indexed at position - 1.
            int i_index = meshPosition_i - 1;

            // Fill the i buffer only if it's empty.
            if (pointBuff1[i_index] == null) {
                fillTriangleBounds(geom1, null, meshPosition_i, pointBuff1,
                    vertexRadii1, triPoints1, boundingRange);
            }

            for (int j = 0; j < trianglePositions2.length; ++j) {
                int meshPosition_j = trianglePositions2[j];
                int j_index = meshPosition_j - 1;

                // Fill the j buffer only if it's empty.
                if (pointBuff2[j_index] == null) {
                    fillTriangleBounds(geom2, matrix, meshPosition_j,
                        pointBuff2, vertexRadii2, triPoints2, boundingRange);
                }

                // c is the gap between the two bounding spheres. Comparing c*c against the squared
                // best distance rejects pairs that cannot beat it. Overlapping spheres (negative c)
                // are always checked.
                double c = pointBuff1[i_index].distanceFrom(pointBuff2[j_index])
                             - vertexRadii1[i_index] - vertexRadii2[j_index];

                // Only check triangles whose bounding spheres are close enough.
                if (c <= 0 || c * c < bestMinimumDistance) {
                    
                    // Transform and prepare the points.
                    geom1.transformPoints(meshPosition_i, triPoints1, null);
                    geom2.transformPoints(meshPosition_j, triPoints2, null);
                    if (matrix != null) {
                        transformPoints(triPoints2, matrix);
                    }

                    /*
                     * Compute the triangle distance between triangle i and
                     * triangle j.
                     */
                    double tmpDistance =
                        sqrTriTriDistance(triPoints1, triPoints2, closestPoint1,
                            closestPoint2, bestMinimumDistance); 
                    

                    if (tmpDistance < bestMinimumDistance) {
                        if (minimumDistances == null) {                       
                            minimumDistances =
                                new PAN_CtlMinimumDistance(
                                    null, new PAN_CtlPoint(), null,
                                    new PAN_CtlPoint());
                        }

                    	minimumDistances.getFirstPosition().setPoint(closestPoint1);
                    	minimumDistances.getSecondPosition().setPoint(closestPoint2);

                        // Tightening the bound makes later pairs harder to accept.
                        bestMinimumDistance = tmpDistance;

                        // The tolerance is squared, matching the squared distances compared here.
                        if (tmpDistance < SQUARED_TOLERANCE) {
                            return minimumDistances;
                        }
                    }

                }
            }
        }

        return minimumDistances;
    }

    /**
     * Fills the bounding center and radius of the specified triangle of the
     * specified geometry using the specified matrix for transformation.
     *
     * @param geom
     *                Geometry of the mesh.
     * @param matrix
     *                Transform to apply to the points
     * @param meshPosition
     *                One-based position of the triangle in the mesh.
     * @param pointBuff
     *                Buffer of triangle centers.
     * @param vertexRadii
     *                Buffer of triangle bounding radii.
     * @param triPoints
     *                Buffer of points for a single triangle.
     * @param boundingRange
     *                Computed bounding range around this triangle.
     *
     * @return Whether we were able to fill this buffer.
     */
    private static boolean fillTriangleBounds(MeshGeometry geom,
            HMatrix matrix, int meshPosition, PAN_CtlPoint[] pointBuff,
            final double[] vertexRadii, PAN_CtlPoint[] triPoints,
            PAN_CtlRange boundingRange) {
        // Out of range positions or missing buffers leave the caches untouched.
        if (geom == null || pointBuff == null || triPoints == null ||
                triPoints.length < 3 ||
                meshPosition <= 0 ||
                meshPosition > pointBuff.length ||
                meshPosition > vertexRadii.length) {
            return false;
        } else {        

            // Fetch and transform the triangle points.
            geom.transformPoints(meshPosition, triPoints, null);
            if (matrix != null) {
                transformPoints(triPoints, matrix);
            }

            // Compute the bounding ranges.
            setBoundingRange(triPoints, boundingRange);
            int elementOffSet = meshPosition - 1;
            // boundingRange is reused by the caller, so the center and radius are taken before the
            // next fill.
            pointBuff[elementOffSet] = boundingRange.center();
            vertexRadii[elementOffSet] = boundingRange.getRadius();

            return true;
        }
    }

    /**
     * Computes the minimum distance between two multiple surface entities
     * using their meshes.
     *
     * @param first
     *                The first entity header
     * @param second
     *                The second entity header
     *
     * @return The minimum distance vector, or null if none was found.
     */
    private PAN_CtlMinimumDistance meshPairDistance(
            PAN_CtlEntityHeader first, PAN_CtlEntityHeader second) {

        PAN_CtlMinimumDistance minimumDistances = null;

        VueEntity firstEntity = controller.getEntity(first.getID());
        MeshGeometry meshGeom1 = (MeshGeometry) firstEntity.getGeometry();
        HMatrix matrix1 = firstEntity.getEntityTransform().getCompleteTransform(null);

        VueEntity secondEntity = controller.getEntity(second.getID());
        MeshGeometry meshGeom2 = (MeshGeometry) secondEntity.getGeometry();
        HMatrix matrix2 = secondEntity.getEntityTransform().getCompleteTransform(null);

        // Relative transform that puts mesh 2 in mesh 1's coordinate system.
        HMatrix target = null;
        HMatrix differenceTransform;
        if (matrix1 == null) {
            differenceTransform = matrix2;
        } else {
            differenceTransform = matrix1.invert(target).mult(matrix2, target);
        }

        // A near identity transform is dropped so that mesh 2's points are used untransformed.
        if (differenceTransform != null
                && differenceTransform.isIdentity(DISTANCE_TOLERANCE)) {
            // Don't bother with an identity transform.
            differenceTransform = null;
        }

        double bestMinimumDistance = Double.MAX_VALUE;

        // Candidate triangle pairs, sorted by their broad phase distance.
        Collection positionsToConsider = new TreeSet();

        // The broad phase fills positionsToConsider with candidate mesh position pairs and returns
        // a squared distance bound.
        bestMinimumDistance = meshGeom1.computeDistance(meshGeom2,
            differenceTransform, bestMinimumDistance, DISTANCE_TOLERANCE,
            positionsToConsider);

        final int meshCode1 = meshGeom1.getCountA();
        final int meshCode2 = meshGeom2.getCountA();
        // Cache buffers are sized by triangle count and indexed by one-based position minus one.
        // They are shared by every candidate pair below.
        final double[] vertexRadii1 = new double[meshCode1];
        final double[] vertexRadii2 = new double[meshCode2];
        final PAN_CtlPoint[] pointBuff1 = new PAN_CtlPoint[meshCode1];
        final PAN_CtlPoint[] pointBuff2 = new PAN_CtlPoint[meshCode2];

        for (SortableEntry meshEntry
                : (Collection<SortableEntry>) positionsToConsider) {

            // Skip entries that can't be closer than what we have.
            if (meshEntry.getPrimaryWeight() > bestMinimumDistance) {
                continue;
            }

            PAN_CtlMinimumDistance tmpDistances =
                     trianglePairDistance(meshGeom1, meshEntry
                             .getPrimaryIndex(), pointBuff1,
                         vertexRadii1, meshGeom2, meshEntry
                             .getSecondaryIndex(), pointBuff2,
                         vertexRadii2, differenceTransform,
                         bestMinimumDistance);

            if (tmpDistances != null) {
                // The squared distance is recomputed from the returned points, which share mesh
                // 1's space.
                double tmpDistance = squaredDistanceOf(tmpDistances, crossTemp);
                if (tmpDistance < bestMinimumDistance) {
                    minimumDistances = tmpDistances;
                    bestMinimumDistance = tmpDistance;

                    if (bestMinimumDistance < SQUARED_TOLERANCE) {
                        break;
                    }     
                }
            }
        }

        if (minimumDistances != null) {
            // Bring the points from mesh 1's space to global space.
            if (matrix1 != null) {
                // Both points are in mesh 1's local space, so matrix1 brings them into global
                // space.
                matrix1.transform(minimumDistances.getFirstPosition(),
                		minimumDistances.getFirstPosition());

                matrix1.transform(minimumDistances.getSecondPosition(),
                		minimumDistances.getSecondPosition());
            }
            minimumDistances.setFirstEntityHeader(first);
            minimumDistances.setSecondEntityHeader(second);
        }

        return minimumDistances;
    }

    /**
     * Computes the squared distance between the two positions of a minimum
     * distance.
     *
     * @param minimumDistances The pair of locations of interest
     *
     * @param temp Scratch/temporary point variable.
     *
     * @return The squared distance
     */
    private static double squaredDistanceOf(PAN_CtlMinimumDistance minimumDistances,
            PAN_CtlPoint temp) {
        temp.setPoint(minimumDistances.getFirstPosition());
        temp.offset(minimumDistances.getSecondPosition());
        return temp.dot(temp);
    }

    /**
     * Calculates the closest points on a pair of line segments.
     *
     * @param p0
     *                Start of the first segment
     * @param p1
     *                Direction (end minus start) of the first segment
     * @param q0
     *                Start of the second segment
     * @param q1
     *                Direction (end minus start) of the second segment
     * @param parameters
     *                array to store 's' and 't' so that the closest points are
     *                p0 + s*p1 and q0 + t*q1; 0.5 for both if the distance
     *                equals the distance between the segment midpoints
     * @return The squared distance of the nearest points
     */
    private double segmentSegmentSquaredDistance(PAN_CtlPoint p0, PAN_CtlPoint p1,
            PAN_CtlPoint q0, PAN_CtlPoint q1, double[] parameters) {
        final double epsilon = 1.0e-8;

        // Squared distance between the segment midpoints.
        double midpointDistance = p0.linearCombination(1d, p1, .5, firstPoint)
                .distanceSquareFrom(q0.linearCombination(1d, q1, .5, secondPoint));

        PAN_CtlPoint p0mq0 = differencePoint;
        p0mq0.setPoint(p0);
        p0mq0.offset(q0);

        // The squared distance between p0 + s*p1 and q0 + t*q1 expands to a00*s^2 + 2*a01*s*t +
        // a11*t^2 + 2*b0*s + 2*b1*t + c, and every distance formula below evaluates this quadratic
        // at the chosen s and t. For p0=(0,0,0), p1=(1,0,0), q0=(0,1,0), q1=(0,0,1): a00=1, a01=0,
        // a11=1, b0=0, b1=0, c=1, det=1, giving s=0, t=0 and squared distance 1.
        double a00 = p1.dot(p1);
        double a01 = -p1.dot(q1);
        double a11 = q1.dot(q1);
        double b0 = p0mq0.dot(p1);
        double c = p0mq0.dot(p0mq0);
        // Absolute value guards against a tiny negative det from rounding.
        double det = Math.abs(a00 * a11 - a01 * a01);
        double s;
        double t;
        double distance;

        // Parallel test relative to the segment lengths: det = a00*a11 - a01^2 equals |p1|^2
        // |q1|^2 sin^2(angle), so this asks sin^2(angle) >= 1e-8 whatever the segment scale.
        if (det >= epsilon * a00 * a11) {
            // The segments are not parallel.
            double b1 = -p0mq0.dot(q1);
            // sNum/det and tNum/det are the unclamped minimisers of the infinite lines, so
            // comparing the numerators with 0 and det classifies them against [0, 1] without
            // dividing. Each branch below clamps one or both parameters to an end of its segment
            // and minimises over the other.
            double sNum = a01 * b1 - a11 * b0;
            double tNum = a01 * b0 - a00 * b1;

            if (sNum >= 0.0) {
                if (sNum <= det) {
                    if (tNum >= 0.0) {
                        if (tNum <= det) {
                            // Minimum at interior points of both segments.
                            double invDet = 1.0 / det;
                            s = sNum * invDet;
                            t = tNum * invDet;
                            distance = s * (a00 * s + a01 * t + 2.0 * b0)
                                    + t * (a01 * s + a11 * t + 2.0 * b1) + c;
                        } else {
                            t = 1.0;
                            double tmp = a01 + b0;
                            if (tmp >= 0.0) {
                                s = 0.0;
                                distance = a11 + 2.0 * b1 + c;
                            } else if (-tmp >= a00) {
                                s = 1.0;
                                distance = a00 + a11 + c + 2.0 * (b1 + tmp);
                            } else {
                                s = -tmp / a00;
                                distance = tmp * s + a11 + 2.0 * b1 + c;
                            }
                        }
                    } else {
                        t = 0.0;
                        if (b0 >= 0.0) {
                            s = 0.0;
                            distance = c;
                        } else if (-b0 >= a00) {
                            s = 1.0;
                            distance = a00 + 2.0 * b0 + c;
                        } else {
                            s = -b0 / a00;
                            distance = b0 * s + c;
                        }
                    }
                } else if (tNum >= 0.0) {
                    if (tNum <= det) {
                        s = 1.0;
                        double tmp = a01 + b1;
                        if (tmp >= 0.0) {
                            t = 0.0;
                            distance = a00 + 2.0 * b0 + c;
                        } else if (-tmp >= a11) {
                            t = 1.0;
                            distance = a00 + a11 + c + 2.0 * (b0 + tmp);
                        } else {
                            t = -tmp / a11;
                            distance = tmp * t + a00 + 2.0 * b0 + c;
                        }
                    } else {
                        double tmp = a01 + b0;
                        if (-tmp <= a00) {
                            t = 1.0;
                            if (tmp >= 0.0) {
                                s = 0.0;
                                distance = a11 + 2.0 * b1 + c;
                            } else {
                                s = -tmp / a00;
                                distance = tmp * s + a11 + 2.0 * b1 + c;
                            }
                        } else {
                            s = 1.0;
                            double tmp2 = a01 + b1;
                            if (tmp2 >= 0.0) {
                                t = 0.0;
                                distance = a00 + 2.0 * b0 + c;
                            } else if (-tmp2 >= a11) {
                                t = 1.0;
                                distance = a00 + a11 + c + 2.0 * (b0 + tmp2);
                            } else {
                                t = -tmp2 / a11;
                                distance = tmp2 * t + a00 + 2.0 * b0 + c;
                            }
                        }
                    }
                } else if (-b0 < a00) {
                    t = 0.0;
                    if (b0 >= 0.0) {
                        s = 0.0;
                        distance = c;
                    } else {
                        s = -b0 / a00;
                        distance = b0 * s + c;
                    }
                } else {
                    s = 1.0;
                    double tmp = a01 + b1;
                    if (tmp >= 0.0) {
                        t = 0.0;
                        distance = a00 + 2.0 * b0 + c;
                    } else if (-tmp >= a11) {
                        t = 1.0;
                        distance = a00 + a11 + c + 2.0 * (b0 + tmp);
                    } else {
                        t = -tmp / a11;
                        distance = tmp * t + a00 + 2.0 * b0 + c;
                    }
                }
            } else if (tNum >= 0.0) {
                if (tNum <= det) {
                    s = 0.0;
                    if (b1 >= 0.0) {
                        t = 0.0;
                        distance = c;
                    } else if (-b1 >= a11) {
                        t = 1.0;
                        distance = a11 + 2.0 * b1 + c;
                    } else {
                        t = -b1 / a11;
                        distance = b1 * t + c;
                    }
                } else {
                    double tmp = a01 + b0;
                    if (tmp < 0.0) {
                        t = 1.0;
                        if (-tmp >= a00) {
                            s = 1.0;
                            distance = a00 + a11 + c + 2.0 * (b1 + tmp);
                        } else {
                            s = -tmp / a00;
                            distance = tmp * s + a11 + 2.0 * b1 + c;
                        }
                    } else {
                        s = 0.0;
                        if (b1 >= 0.0) {
                            t = 0.0;
                            distance = c;
                        } else if (-b1 >= a11) {
                            t = 1.0;
                            distance = a11 + 2.0 * b1 + c;
                        } else {
                            t = -b1 / a11;
                            distance = b1 * t + c;
                        }
                    }
                }
            } else if (b0 < 0.0) {
                t = 0.0;
                if (-b0 >= a00) {
                    s = 1.0;
                    distance = a00 + 2.0 * b0 + c;
                } else {
                    s = -b0 / a00;
                    distance = b0 * s + c;
                }
            } else {
                s = 0.0;
                if (b1 >= 0.0) {
                    t = 0.0;
                    distance = c;
                } else if (-b1 >= a11) {
                    t = 1.0;
                    distance = a11 + 2.0 * b1 + c;
                } else {
                    t = -b1 / a11;
                    distance = b1 * t + c;
                }
            }
        } else if (a01 > 0.0) {
            // Parallel segments pointing in opposite directions.
            if (b0 >= 0.0) {
                s = 0.0;
                t = 0.0;
                distance = c;
            } else if (-b0 <= a00) {
                s = -b0 / a00;
                t = 0.0;
                distance = b0 * s + c;
            } else {
                double b1 = -p0mq0.dot(q1);
                s = 1.0;
                double tmp = a00 + b0;
                if (-tmp >= a01) {
                    t = 1.0;
                    distance = a00 + a11 + c + 2.0 * (a01 + b0 + b1);
                } else {
                    t = -tmp / a01;
                    distance = a00 + 2.0 * b0 + c
                            + t * (a11 * t + 2.0 * (a01 + b1));
                }
            }
        } else if (-b0 >= a00) {
            // Parallel segments pointing in the same direction.
            s = 1.0;
            t = 0.0;
            distance = a00 + 2.0 * b0 + c;
        } else if (b0 <= 0.0) {
            s = -b0 / a00;
            t = 0.0;
            distance = b0 * s + c;
        } else {
            double b1 = -p0mq0.dot(q1);
            s = 0.0;
            if (b0 >= -a01) {
                t = 1.0;
                distance = a11 + 2.0 * b1 + c;
            } else {
                t = -b0 / a01;
                distance = c + t * (2.0 * b1 + a11 * t);
            }
        }

        // Exact floating point equality. When the best distance equals the midpoint distance, both
        // parameters are reported as 0.5, so callers get the midpoints instead of the clamped s
        // and t. In the example above the midpoint distance is 1.5, not 1, so s=0 and t=0 are
        // kept.
        if (midpointDistance == Math.abs(distance)) {
            parameters[0] = 0.5;
            parameters[1] = 0.5;
            return midpointDistance;
        }

        parameters[0] = s;
        parameters[1] = t;
        // Rounding in the expanded quadratic can give a tiny negative value, so the absolute value
        // keeps the result usable as a squared distance.
        return Math.abs(distance);
    }


    /**
     * Calculates the closest point of a triangle to a point and returns
     * their squared distance.
     *
     * @param origin     first corner of the triangle
     * @param edge0      vector from origin to the second corner
     * @param edge1      vector from origin to the third corner
     * @param point      the point
     * @param parameters array to store 's' and 't' so that the closest point
     *                   is origin + s*edge0 + t*edge1; may be null
     * @param diffPoint  scratch point receiving origin - point
     *
     * @return squared distance
     */
    static double pointTriangleSquaredDistance(PAN_CtlPoint origin,
            PAN_CtlPoint edge0, PAN_CtlPoint edge1, PAN_CtlPoint point,
            double[] parameters, PAN_CtlPoint diffPoint) {
        double s, t;      
        double distance2;

        diffPoint.setPoint(origin);
        diffPoint.offset(point);

        // a, b and c form the Gram matrix of the two edges, d and e project origin - point onto
        // them, and f is the squared distance from the point to origin. The closest point origin +
        // s*edge0 + t*edge1 minimises a*s^2 + 2b*s*t + c*t^2 + 2d*s + 2e*t + f.
        double a = edge0.dot(edge0); // always >= 0
        double b = edge0.dot(edge1);
        double c = edge1.dot(edge1); // always >= 0
        double d = diffPoint.dot(edge0);
        double e = diffPoint.dot(edge1);
        double f = diffPoint.dot(diffPoint);    // always >= 0

        double det = Math.abs(a * c - b * b); // always >= 0
        // det_s/det and det_t/det are the unclamped plane coordinates of the projected point. They
        // are kept unnormalised so the region tests need no division: region 0 (inside) is det_s
        // >= 0, det_t >= 0 and det_s + det_t <= det.
        double det_s = b * e - c * d;
        double det_t = b * d - a * e;

        double denominator;

        /*
         * Compute the parameters of the closest point.
         */
        if (det_s + det_t <= det) {
            if (det_s < 0.0) {
                if (det_t < 0.0) { // Region #4
                    if (d < 0.0) {
                        t = 0.0;
                        if (-d >= a) {
                            s = 1.0;
                            distance2 = a + 2.0 * d + f;
                        } else {
                            s = -d / a;
                            distance2 = d * s + f;
                        }
                    } else {
                        s = 0.0;
                        if (e >= 0.0) {
                            t = 0.0;
                            distance2 = f;
                        } else if (-e >= c) {
                            t = 1.0;
                            distance2 = c + 2.0 * e + f;
                        } else {
                            t = -e / c;
                            distance2 = e * t + f;
                        }
                    }
                } else { // Region #3
                    s = 0.0;
                    if (e >= 0.0) {
                        t = 0.0;
                        distance2 = f;
                    } else if (-e >= c) {
                        t = 1.0;
                        distance2 = c + 2.0 * e + f;
                    } else {
                        t = -e / c;
                        distance2 = e * t + f;
                    }
                }
            } else {
                if (det_t < 0.0) { // Region #5
                    t = 0.0;
                    if (d >= 0.0) {
                        s = 0.0;
                        distance2 = f;
                    } else if (-d >= a) {
                        s = 1.0;
                        distance2 = a + 2.0 * d + f;
                    } else {
                        s = -d / a;
                        distance2 = d * s + f;
                    }
                } else { // Region #0
                    // Minimum inside the triangle
                    denominator = 1.0 / det;
                    s = det_s * denominator;
                    t = det_t * denominator;
                    distance2 =
                            s * (a * s + b * t + 2.0 * d) + t
                                    * (b * s + c * t + 2.0 * e) + f;
                }
            }
        } else {
            if (det_s < 0.0) { // Region #2
                double tmp0 = b + d;
                double tmp1 = c + e;
                // Past the corner at t = 1, the minimum lies on edge s + t = 1 when the gradient
                // points back along it (tmp1 > tmp0), otherwise on edge s = 0.
                if (tmp1 > tmp0) { // Minimum on edge s + t = 1
                    double numer = tmp1 - tmp0;
                    denominator = a - 2.0 * b + c;
                    if (numer >= denominator) {
                        s = 1.0;
                        t = 0.0;
                        distance2 = a + 2.0 * d + f;
                    } else {
                        s = numer / denominator;
                        t = 1 - s;
                        distance2 =
                                s * (a * s + b * t + 2.0 * d) + t
                                        * (b * s + c * t + 2.0 * e) + f;
                    }
                } else { // Minimum on edge s = 0
                    s = 0.0;
                    if (tmp1 <= 0.0) {
                        t = 1.0;
                        distance2 = c + 2.0 * e + f;
                    } else if (e >= 0.0) {
                        t = 0.0;
                        distance2 = f;
                    } else {
                        t = -e / c;
                        distance2 = e * t + f;
                    }
                }
            } else if (det_t < 0.0) { // Region #6
                double tmp0 = b + e;
                double tmp1 = a + d;
                if (tmp1 > tmp0) { // Minimum on edge s + t = 1
                    double numer = tmp1 - tmp0;
                    denominator = a - 2.0 * b + c;
                    if (numer >= denominator) {
                        t = 1.0;
                        s = 0.0;
                        distance2 = c + 2.0 * e + f;
                    } else {
                        t = numer / denominator;
                        s = 1 - t;
                        distance2 =
                                s * (a * s + b * t + 2.0 * d) + t
                                        * (b * s + c * t + 2.0 * e) + f;
                    }
                } else { // Minimum on edge t = 0
                    t = 0.0;
                    if (tmp1 <= 0.0) {
                        s = 1;
                        distance2 = a + 2.0 * d + f;
                    } else if (d >= 0.0) {
                        s = 0.0;
                        distance2 = f;
                    } else {
                        s = -d / a;
                        distance2 = d * s + f;
                    }
                }
            } else { // Region #1
                // On edge s + t = 1 the quadratic reduces to one variable, and numer/denominator
                // is its unclamped minimiser, clamped to [0, 1] below.
                double numer = c + e - b - d;
                if (numer <= 0.0) {
                    s = 0.0;
                    t = 1.0;
                    distance2 = c + 2.0 * e + f;
                } else {
                    denominator = a - 2.0 * b + c;
                    if (numer >= denominator) {
                        s = 1.0;
                        t = 0.0;
                        distance2 = a + 2.0 * d + f;
                    } else {
                        s = numer / denominator;
                        t = 1 - s;
                        distance2 =
                                s * (a * s + b * t + 2.0 * d) + t
                                        * (b * s + c * t + 2.0 * e) + f;
                    }
                }
            }
        }

        // parameters may be null when only the distance is wanted.
        if (parameters != null) {
            parameters[0] = s;
            parameters[1] = t;
        }

        // Rounding can leave distance2 slightly negative, so the absolute value is returned.
        return Math.abs(distance2);
    }

    /**
     * Computes the minimum distance between the specified line segment
     * and triangle.
     *
     * @param p0
     *                First point of a triangle
     * @param p10
     *                Vector from p0 to the second point of the triangle
     * @param p20
     *                Vector from p0 to the third point of the triangle
     * @param p00
     *                First point of the line segment
     * @param p01
     *                Vector from p00 to the second point of the line segment
     * @param resultPnt
     *                Receives the segment parameter and the parameters along
     *                p10 and p20 of the closest points.
     *
     * @return Closest squared distance between the line segment and triangle.
     */
    final double triangleSegmentDistance( final PAN_CtlPoint p0,
            final PAN_CtlPoint p10, final PAN_CtlPoint p20, PAN_CtlPoint p00,
            final PAN_CtlPoint p01, double[] resultPnt) {
        PAN_CtlPoint diffPnt = offsetPoint;
        diffPnt.setPoint(p0);
        diffPnt.offset(p00);
        // The a and b terms define the squared distance between p00 + s*p01 and p0 + t*p10 + u*p20
        // as a quadratic in (s, t, u). The crossing branch solves its 3x3 system with the cofactor
        // inverse.
        double a00 = p01.dot(p01);
        double a01 = -p01.dot(p10);
        double a02 = -p01.dot(p20);
        double a11 = p10.dot(p10);
        double a12 = p10.dot(p20);
        double a22 = p20.dot(p20);
        double b0 = -diffPnt.dot(p01);
        double b1 = diffPnt.dot(p10);
        double b2 = diffPnt.dot(p20);

        // Threshold on sin^2 of the angle between the segment and the triangle plane. (p01.n)^2 >=
        // 1e-7 * |p01|^2 * |n|^2 means the segment is not treated as parallel to the plane.
        final double boundSqrd = 0.0000001d;
        PAN_CtlPoint cross = p10.cross(p20, crossTemp);
        double crossLength = cross.getX() * cross.getX()
                + cross.getY() * cross.getY() + cross.getZ() * cross.getZ();
        double p01Cross = p01.getX() * cross.getX()
                + p01.getY() * cross.getY() + p01.getZ() * cross.getZ();

        // True if the segment is not parallel to the triangle's plane.
        boolean crossesPlane = p01Cross * p01Cross >= boundSqrd * a00 * crossLength;

        // params holds the shared barycentric scratch array. Each call below overwrites it, so its
        // values are read straight after the call.
        double[] params = barycentric;

        // Parameters along the segment, p10 and p20.
        double s;
        double t;
        double u;
        double minDist;
        double param;

        if (crossesPlane) {
            // Intersection of the segment's line with the triangle's plane.
            double cof00 = a11 * a22 - a12 * a12;
            double cof01 = a02 * a12 - a01 * a22;
            double cof02 = a01 * a12 - a02 * a11;
            double cof11 = a00 * a22 - a02 * a02;
            double cof12 = a02 * a01 - a00 * a12;
            double cof22 = a00 * a11 - a01 * a01;
            // Unclamped solution. s is the segment parameter, and t and u are the triangle
            // parameters along p10 and p20. The following branches test s against [0, 1] and (t,
            // u) against the triangle t >= 0, u >= 0, t + u <= 1, and only compare candidates on
            // the matching boundary: edges through segmentSegmentSquaredDistance and segment end
            // points through pointTriangleSquaredDistance.
            double invDet = 1.0 / (a00 * cof00 + a01 * cof01 + a02 * cof02);
            double r0 = -b0 * invDet;
            double r1 = -b1 * invDet;
            double r2 = -b2 * invDet;
            s = cof00 * r0 + cof01 * r1 + cof02 * r2;
            t = cof01 * r0 + cof11 * r1 + cof12 * r2;
            u = cof02 * r0 + cof12 * r1 + cof22 * r2;

            // The segment start lies behind the plane, so the point p00 itself (s = 0) is a
            // candidate along with the edges nearest to (t, u).
            if (s < 0.0) {
                if (t + u <= 1.0) {
                    if (t < 0.0) {
                        if (u < 0.0) {
                            minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                            s = params[0];
                            u = params[1];
                            t = 0.0;

                            param = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                            if (param < minDist) {
                                minDist = param;
                                s = params[0];
                                t = params[1];
                                u = 0.0;
                            }

                            param = pointTriangleSquaredDistance(p0, p10, p20, p00, params, projectionPoint);
                            if (param < minDist) {
                                minDist = param;
                                s = 0.0;
                                t = params[0];
                                u = params[1];
                            }
                        } else {
                            minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                            s = params[0];
                            u = params[1];
                            t = 0.0;

                            param = pointTriangleSquaredDistance(p0, p10, p20, p00, params, projectionPoint);
                            if (param < minDist) {
                                minDist = param;
                                s = 0.0;
                                t = params[0];
                                u = params[1];
                            }
                        }
                    } else if (u < 0.0) {
                        minDist = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                        s = params[0];
                        t = params[1];
                        u = 0.0;

                        param = pointTriangleSquaredDistance(p0, p10, p20, p00, params, projectionPoint);
                        if (param < minDist) {
                            minDist = param;
                            s = 0.0;
                            t = params[0];
                            u = params[1];
                        }
                    } else {
                        minDist = pointTriangleSquaredDistance(p0, p10, p20, p00, params, projectionPoint);
                        t = params[0];
                        u = params[1];
                        s = 0.0;
                    }
                } else if (t < 0.0) {
                    minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                    s = params[0];
                    u = params[1];
                    t = 0.0;

                    // The third edge runs from p0 + p10 to p0 + p20. A parameter w on it equals t
                    // = 1 - w and u = w.
                    oppositeEdgeStart.setPoint(p0);
                    oppositeEdgeStart.translate(p10);
                    oppositeEdgeDirection.setPoint(p20);
                    oppositeEdgeDirection.offset(p10);
                    param = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                    if (param < minDist) {
                        minDist = param;
                        s = params[0];
                        u = params[1];
                        t = 1.0 - u;
                    }

                    param = pointTriangleSquaredDistance(p0, p10, p20, p00, params, projectionPoint);
                    if (param < minDist) {
                        minDist = param;
                        s = 0.0;
                        t = params[0];
                        u = params[1];
                    }
                } else if (u < 0.0) {
                    minDist = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                    s = params[0];
                    t = params[1];
                    u = 0.0;

                    oppositeEdgeStart.setPoint(p0);
                    oppositeEdgeStart.translate(p10);
                    oppositeEdgeDirection.setPoint(p20);
                    oppositeEdgeDirection.offset(p10);
                    param = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                    if (param < minDist) {
                        minDist = param;
                        s = params[0];
                        u = params[1];
                        t = 1.0 - u;
                    }

                    param = pointTriangleSquaredDistance(p0, p10, p20, p00, params, projectionPoint);
                    if (param < minDist) {
                        minDist = param;
                        s = 0.0;
                        t = params[0];
                        u = params[1];
                    }
                } else {
                    oppositeEdgeStart.setPoint(p0);
                    oppositeEdgeStart.translate(p10);
                    oppositeEdgeDirection.setPoint(p20);
                    oppositeEdgeDirection.offset(p10);
                    minDist = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                    s = params[0];
                    u = params[1];
                    t = 1.0 - u;

                    param = pointTriangleSquaredDistance(p0, p10, p20, p00, params, projectionPoint);
                    if (param < minDist) {
                        minDist = param;
                        s = 0.0;
                        t = params[0];
                        u = params[1];
                    }
                }
            } else if (s <= 1.0) {
                if (t + u <= 1.0) {
                    if (t < 0.0) {
                        if (u < 0.0) {
                            minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                            s = params[0];
                            u = params[1];
                            t = 0.0;

                            param = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                            if (param < minDist) {
                                minDist = param;
                                s = params[0];
                                t = params[1];
                                u = 0.0;
                            }
                        } else {
                            minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                            s = params[0];
                            u = params[1];
                            t = 0.0;
                        }
                    } else if (u < 0.0) {
                        minDist = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                        s = params[0];
                        t = params[1];
                        u = 0.0;
                    } else {
                        // The segment intersects the triangle.
                        minDist = 0.0;
                    }
                } else if (t < 0.0) {
                    minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                    s = params[0];
                    u = params[1];
                    t = 0.0;

                    oppositeEdgeStart.setPoint(p0);
                    oppositeEdgeStart.translate(p10);
                    oppositeEdgeDirection.setPoint(p20);
                    oppositeEdgeDirection.offset(p10);
                    param = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                    if (param < minDist) {
                        minDist = param;
                        s = params[0];
                        u = params[1];
                        t = 1.0 - u;
                    }
                } else if (u < 0.0) {
                    minDist = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                    s = params[0];
                    t = params[1];
                    u = 0.0;

                    oppositeEdgeStart.setPoint(p0);
                    oppositeEdgeStart.translate(p10);
                    oppositeEdgeDirection.setPoint(p20);
                    oppositeEdgeDirection.offset(p10);
                    param = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                    if (param < minDist) {
                        minDist = param;
                        s = params[0];
                        u = params[1];
                        t = 1.0 - u;
                    }
                } else {
                    oppositeEdgeStart.setPoint(p0);
                    oppositeEdgeStart.translate(p10);
                    oppositeEdgeDirection.setPoint(p20);
                    oppositeEdgeDirection.offset(p10);
                    minDist = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                    s = params[0];
                    u = params[1];
                    t = 1.0 - u;
                }
            } else if (t + u <= 1.0) {
                if (t < 0.0) {
                    if (u < 0.0) {
                        minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                        s = params[0];
                        u = params[1];
                        t = 0.0;

                        param = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                        if (param < minDist) {
                            minDist = param;
                            s = params[0];
                            t = params[1];
                            u = 0.0;
                        }

                        segmentEnd.setPoint(p00);
                        segmentEnd.translate(p01);
                        param = pointTriangleSquaredDistance(p0, p10, p20, segmentEnd, params, projectionPoint);
                        if (param < minDist) {
                            minDist = param;
                            s = 1.0;
                            t = params[0];
                            u = params[1];
                        }
                    } else {
                        minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                        s = params[0];
                        u = params[1];
                        t = 0.0;

                        segmentEnd.setPoint(p00);
                        segmentEnd.translate(p01);
                        param = pointTriangleSquaredDistance(p0, p10, p20, segmentEnd, params, projectionPoint);
                        if (param < minDist) {
                            minDist = param;
                            s = 1.0;
                            t = params[0];
                            u = params[1];
                        }
                    }
                } else if (u < 0.0) {
                    minDist = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                    s = params[0];
                    t = params[1];
                    u = 0.0;

                    segmentEnd.setPoint(p00);
                    segmentEnd.translate(p01);
                    param = pointTriangleSquaredDistance(p0, p10, p20, segmentEnd, params, projectionPoint);
                    if (param < minDist) {
                        minDist = param;
                        s = 1.0;
                        t = params[0];
                        u = params[1];
                    }
                } else {
                    segmentEnd.setPoint(p00);
                    segmentEnd.translate(p01);
                    minDist = pointTriangleSquaredDistance(p0, p10, p20, segmentEnd, params, projectionPoint);
                    t = params[0];
                    u = params[1];
                    s = 1.0;
                }
            } else if (t < 0.0) {
                minDist = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
                s = params[0];
                u = params[1];
                t = 0.0;

                oppositeEdgeStart.setPoint(p0);
                oppositeEdgeStart.translate(p10);
                oppositeEdgeDirection.setPoint(p20);
                oppositeEdgeDirection.offset(p10);
                param = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                if (param < minDist) {
                    minDist = param;
                    s = params[0];
                    u = params[1];
                    t = 1.0 - u;
                }

                segmentEnd.setPoint(p00);
                segmentEnd.translate(p01);
                param = pointTriangleSquaredDistance(p0, p10, p20, segmentEnd, params, projectionPoint);
                if (param < minDist) {
                    minDist = param;
                    s = 1.0;
                    t = params[0];
                    u = params[1];
                }
            } else if (u < 0.0) {
                minDist = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
                s = params[0];
                t = params[1];
                u = 0.0;

                oppositeEdgeStart.setPoint(p0);
                oppositeEdgeStart.translate(p10);
                oppositeEdgeDirection.setPoint(p20);
                oppositeEdgeDirection.offset(p10);
                param = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                if (param < minDist) {
                    minDist = param;
                    s = params[0];
                    u = params[1];
                    t = 1.0 - u;
                }

                segmentEnd.setPoint(p00);
                segmentEnd.translate(p01);
                param = pointTriangleSquaredDistance(p0, p10, p20, segmentEnd, params, projectionPoint);
                if (param < minDist) {
                    minDist = param;
                    s = 1.0;
                    t = params[0];
                    u = params[1];
                }
            } else {
                oppositeEdgeStart.setPoint(p0);
                oppositeEdgeStart.translate(p10);
                oppositeEdgeDirection.setPoint(p20);
                oppositeEdgeDirection.offset(p10);
                minDist = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
                s = params[0];
                u = params[1];
                t = 1.0 - u;

                segmentEnd.setPoint(p00);
                segmentEnd.translate(p01);
                param = pointTriangleSquaredDistance(p0, p10, p20, segmentEnd, params, projectionPoint);
                if (param < minDist) {
                    minDist = param;
                    s = 1.0;
                    t = params[0];
                    u = params[1];
                }
            }
        } else {
            // The segment is parallel to the triangle's plane, so check every
            // edge and both segment end points.
            minDist = segmentSegmentSquaredDistance(p00, p01, p0, p10, params);
            s = params[0];
            t = params[1];
            u = 0.0;

            param = segmentSegmentSquaredDistance(p00, p01, p0, p20, params);
            if (param < minDist) {
                minDist = param;
                s = params[0];
                t = 0.0;
                u = params[1];
            }

            oppositeEdgeStart.setPoint(p0);
            oppositeEdgeStart.translate(p10);
            oppositeEdgeDirection.setPoint(p20);
            oppositeEdgeDirection.offset(p10);
            param = segmentSegmentSquaredDistance(p00, p01, oppositeEdgeStart, oppositeEdgeDirection, params);
            if (param < minDist) {
                minDist = param;
                s = params[0];
                u = params[1];
                t = 1.0 - u;
            }

            param = pointTriangleSquaredDistance(p0, p10, p20, p00, params, projectionPoint);
            if (param < minDist) {
                minDist = param;
                s = 0.0;
                t = params[0];
                u = params[1];
            }

            segmentEnd.setPoint(p00);
            segmentEnd.translate(p01);
            param = pointTriangleSquaredDistance(p0, p10, p20, segmentEnd, params, projectionPoint);
            if (param < minDist) {
                minDist = param;
                s = 1.0;
                t = params[0];
                u = params[1];
            }
        }

        // Outputs: index 0 is the segment parameter, and indices 1 and 2 are the parameters along
        // p10 and p20.
        resultPnt[0] = s;
        resultPnt[1] = t;
        resultPnt[2] = u;

        return minDist;
    }

    /**
     * Calculates the closest points between two 3D triangles and returns
     * their squared distance.
     *
     * @param p0
     *                First point of the first triangle
     * @param p10
     *                Vector from p0 to the second point of the first
     *                triangle
     * @param p20
     *                Vector from p0 to the third point of the first triangle
     * @param q0
     *                First point of the second triangle
     * @param q10
     *                Vector from q0 to the second point of the second
     *                triangle
     * @param q20
     *                Vector from q0 to the third point of the second triangle
     * @param parameters
     *                Receives the parameters along p10, p20, q10 and q20 of
     *                the closest points
     * @param triangleParams
     *                Scratch array of three values
     *
     * @return Square of the closest distance between the two triangles.
     */
    final double triangleTriangleDistance(final PAN_CtlPoint p0,
            final PAN_CtlPoint p10, final PAN_CtlPoint p20,
            final PAN_CtlPoint q0, final PAN_CtlPoint q10,
            final PAN_CtlPoint q20, double[] parameters,
            double[] triangleParams) {
        // Edge p0 -> p0 + p10 against the second triangle.
        double minDist =
            triangleSegmentDistance(q0, q10, q20, p0, p10, triangleParams);

        double p10Param = triangleParams[0];
        double q10Param = triangleParams[1];
        double q20Param = triangleParams[2];
        // Along edge p10 the p20 coordinate is zero.
        double p20Param = 0.0;

        // Edge p0 -> p0 + p20 against the second triangle.
        double minDistTT =
            triangleSegmentDistance(q0, q10, q20, p0, p20, triangleParams);
        if (minDistTT < minDist) {
            minDist = minDistTT;
            p20Param = triangleParams[0];
            q10Param = triangleParams[1];
            q20Param = triangleParams[2];
            p10Param = 0.0;
        }

        // Edge p0 + p10 -> p0 + p20 against the second triangle.
        shiftedEdgeStart.setPoint(p0);
        shiftedEdgeStart.translate(p10);
        shiftedEdgeDirection.setPoint(p20);
        shiftedEdgeDirection.offset(p10);
        minDistTT =
            triangleSegmentDistance(q0, q10, q20, shiftedEdgeStart, shiftedEdgeDirection, triangleParams);
        if (minDistTT < minDist) {
            minDist = minDistTT;
            p20Param = triangleParams[0];
            q10Param = triangleParams[1];
            q20Param = triangleParams[2];
            p10Param = 1.0 - p20Param;
        }

        // Edges of the second triangle against the first triangle.
        minDistTT = triangleSegmentDistance(p0, p10, p20, q0, q10, triangleParams);
        if (minDistTT < minDist) {
            minDist = minDistTT;
            p10Param = triangleParams[1];
            p20Param = triangleParams[2];
            q10Param = triangleParams[0];
            q20Param = 0.0;
        }

        minDistTT = triangleSegmentDistance(p0, p10, p20, q0, q20, triangleParams);
        if (minDistTT < minDist) {
            minDist = minDistTT;
            p10Param = triangleParams[1];
            p20Param = triangleParams[2];
            q10Param = 0.0;
            q20Param = triangleParams[0];
        }

        shiftedEdgeStart.setPoint(q0);
        shiftedEdgeStart.translate(q10);
        shiftedEdgeDirection.setPoint(q20);
        shiftedEdgeDirection.offset(q10);
        minDistTT = triangleSegmentDistance(p0, p10, p20, shiftedEdgeStart, shiftedEdgeDirection, triangleParams);
        if (minDistTT < minDist) {
            minDist = minDistTT;
            p10Param = triangleParams[1];
            p20Param = triangleParams[2];
            q20Param = triangleParams[0];
            q10Param = 1.0 - q20Param;
        }

        parameters[0] = p10Param;
        parameters[1] = p20Param;
        parameters[2] = q10Param;
        parameters[3] = q20Param;

        // The edge results are already non negative, and the absolute value keeps the returned
        // value so.
        return Math.abs(minDist);
    }

    /**
     * Returns the vue entity for the specified header.
     * @param header - the given entity header
     * @return the vue entity for the specified header
     */
    private VueEntity getVueEntity(PAN_CtlEntityHeader header) {
        return controller.getEntity(header.getID());
    }

    /**
     * Returns the bounding box of the entity in global coordinate space.
     *
     * @param header the given entity header
     *
     * @return the entity bounding box transformed to world space.
     */
    public final PAN_CtlRange getBBox(PAN_CtlEntityHeader header) {
        VueEntity vueEntity = getVueEntity(header);
        HMatrix matrix = vueEntity.getEntityTransform().getCompleteTransform(null);
        return getBBox(vueEntity, matrix);
    }

    /**
     * Returns the entity bounding box transformed from the entity's local
     * space to world space with the given matrix.
     *
     * @param vueObj the vue object.
     * @param transformMatrix the transform matrix. May be <code>null</code>.
     * @return the resulting bounding box.
     */
    public static final PAN_CtlRange getBBox(VueEntity vueObj,HMatrix transformMatrix)
    {
        PAN_CtlRange box = vueObj.getEntityInfo().getBoundingBox(null);
        // Transform from local, to world space
        if (transformMatrix != null)
        {
            box = Vue3DUtil.transform(transformMatrix, box, null, box);
        }
        return box;
    }

    /**
     * Estimates the minimum and maximum distance between two entities from
     * their bounding spheres. Only whole entities (no sub entities) are
     * estimated.
     *
     * @param header1
     *                The first entity header
     * @param header2
     *                The second entity header
     *
     * @return The minimum and maximum lengths (min being the first entry, max
     *         being the second entry), both -1 if not estimated.
     */
    public final double[] computeBBoxMinMaxDistance(
            PAN_CtlEntityHeader header1, PAN_CtlEntityHeader header2) {

        // Create the min, max array (initialized, min, max) = (-1, -1).
        double[] minMax = new double[] { -1, -1 };

        // Only whole entities are estimated. A sub entity's box is not available from its header,
        // so it keeps -1.
        if ((header1.getSubEntityID() <= 0)
                && (header2.getSubEntityID() <= 0)) {
            PAN_CtlRange range1 = getBBox(header1);
            PAN_CtlRange range2 = getBBox(header2);

            // Use the ranges to figure out the min and max distances
            double radiusOfArc = range1.getRadius() + range2.getRadius();
            PAN_CtlPoint centerDifference =
            range1.center().offset(range2.center());
            double distance = centerDifference.norm();
            // Sphere bounds: if centers are 10 apart and the radii are 2 and 3, the minimum is 5
            // and the maximum is 15. The minimum is clamped to 0 when the spheres overlap.
            minMax[0] = Math.max(0d, distance - radiusOfArc);
            minMax[1] = distance + radiusOfArc;
        }

        return minMax;
    }

    /**
     * Returns the array of minimum distances.  The first n elements are the
     * estimated minimums of each pair and the last element is the smallest
     * estimated maximum (used as an upper bound).
     * 
     * @param firstHeader
     *                Set of entity headers.
     * @param secondHeader
     *                Set of entity headers.
     *
     * @return The minimum distance of each pair followed by the upper bound
     */
    public final double[] computeBBoxMinMaxDistance(
            PAN_CtlEntityHeader[] firstHeader,
            PAN_CtlEntityHeader[] secondHeader) {
        double bestGlobalDist = Double.MAX_VALUE;
        // There is one slot per (i, j) pair at i * secondHeader.length + j, plus a final slot for
        // the upper bound.
        double[] minMaxValues = new double[firstHeader.length * secondHeader.length + 1];

        for (int i = 0; i < firstHeader.length; i++) {
            PAN_CtlEntityHeader first = firstHeader[i];
            for (int j = 0; j < secondHeader.length; j++) {
                PAN_CtlEntityHeader second = secondHeader[j];

                double[] res = computeBBoxMinMaxDistance(first, second);
                minMaxValues[i * secondHeader.length + j] = res[0];
                // Pairs that were not estimated report -1 and must not lower the upper bound.
                if (res[1] >= 0) {
                    bestGlobalDist = Math.min(bestGlobalDist, res[1]);
                }
            }
        }

        // Store the best global distance at the end.
        minMaxValues[minMaxValues.length - 1] = bestGlobalDist;

        return minMaxValues;
    }
}
