package com.melsanor.geom3d.mesh;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomTransformable;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeometryException;
import com.melsanor.geom3d.RayHit;
import com.melsanor.geom3d.TriangleSource;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.GeometryData;
import com.melsanor.util.CtlPointArray;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class AbstractMesh2 implements Evaluator, GeomTransformable
		{
	static final int SUB_ONE = 1;
	static final int SUB_TWO = 2;
	static final int SUB_THREE = 3;
	static final int SUB_FOUR = 4;
	static final int SUB_FIVE = 5;
	static final int SUB_SIX = 6;
	static final int SUB_SEVEN = 7;
	static final int SUB_ZERO = 0;
	static final int SUB_NINE = 9;
	static final int SUB_EIGHT = 8;
	static final int SUB_SEVEN_A = 7;
	static final int SUB_SEVEN_B = 7;
	static final int NO_SUB = -1;

	private int typeCode;
	private Integer color = null;
	private long creationTime;

	protected HMatrix transform;

	/**
	 * Caches information about the object
	 */
	private SpatialGrid rangeHelper = null;

	/**
	 * Performs sectionning on the mesh.
	 */
	private SectionPerformer sectionCache = null;

	/**
	 * Performs ray intersection on the mesh.
	 */
	private VoxelRayCaster sectionHelper = null;

	/**
	 * Main constructor. Builds a new mesh with the specified typeCode.
	 */
	public AbstractMesh2(int typeCode) {
		this.typeCode = typeCode;
		this.creationTime = System.currentTimeMillis();
	}

	//
	// package properties
	//
	@Override
	public int getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}

	@Override
	public int getSubTypeCount() {
		return 6;
	}

	protected void setColor(int col) {

		// A color of -1 clears the override so getValueOf returns null again.
		if (col == -1) {
			color = null; // clear color override
		}
		else {
			color = com.melsanor.util.Util.getInteger(Util.winToJRGB(col));
		}
	}

	/**
	 * Gets the points and normals of a face. If requested, the points and
	 * normals are transformed by the mesh transformation.
	 */
	public void transformPoints(int edgeId, PAN_CtlPoint[] _point,
			PAN_CtlPoint[] _normal, boolean flip) {
		transformPoints(edgeId, _point, _normal);

		// transform coordinates and normals

		if (flip)
		{
			if (_point != null) {
				for (int i = 0; i < _point.length; i++) {
					if (_point[i] != null) {
						transformPointInPlace(_point[i], _point[i]);
					}
				}
			}
			if (_normal != null) {
				for (int i = 0; i < _normal.length; i++) {
					if (_normal[i] != null) {
						PAN_CtlPoint n = transformPoint(_normal[i], _normal[i]);
						if (transform != null) {
							n.offset(getTranslation(new PAN_CtlPoint()));
						}
						n.normalize();
					}
				}
			}
		}
	}

	protected PAN_CtlPoint getTranslation(PAN_CtlPoint result) {
		// Dereferences transform without a null check, so it must only be called once a transform
		// is set.
		return transform.getTranslation(result);
	}

	/**
	 * Fills df with column col of the transform's upper 3x3 part, allocating df when null; col
	 * must be a valid column index of the matrix.
	 */
	protected PAN_CtlPoint getColumnPoint(PAN_CtlPoint df, int col) {
		if (df == null) {
			df = new PAN_CtlPoint();
		}
		df.setPoint(transform.getElement(0, col), transform.getElement(1, col),
				transform.getElement(2, col));
		return df;
	}

	/**
	 * Copies the transform into x, or into a new matrix when x is null; returns null without
	 * touching x when the mesh has no transform.
	 */
	@Override
	public HMatrix transform2(HMatrix x) {
		if (transform == null) {
			return null;
		}

		if (x == null) {
			x = new HMatrix(transform);
		}
		else {
			x.setMatrix(transform);
		}

		return x;
	}

	/**
	 * With no transform, a is returned unchanged and b is left untouched, so callers must use the
	 * return value rather than b.
	 */
	public PAN_CtlPoint transformPointInPlace(PAN_CtlPoint a, PAN_CtlPoint b) {
		return transform != null ? transform.transform(a, b) : a;
	}

	public PAN_CtlPoint transformPoint(PAN_CtlPoint a, PAN_CtlPoint b) {
		return transform != null ? transform.transform(a, b) : a;
	}

	/**
	 * Not implemented. Always returns true.
	 */
	@Override
	public boolean readFrom(ConvertedInputStream instream) {
		return true;
	}

	/**
	 * Not implemented. Always returns false.
	 */
	@Override
	public boolean isValid() {
		return false;
	}

	/**
	 * Returns flags which are associated to the mesh. Always returns 0.
	 */
	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public Evaluator getMarkup() {
		return this;
	}

	/**
	 * Not implemented.
	 */
	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * Not implemented.
	 */
	@Override
	public boolean isSelectable() {
		return false;
	}

	/**
	 * Not implemented.
	 */
	@Override
	public boolean isPickable() {
		return false;
	}

	/**
	 * Returns the id of the mesh, which correspond to its creation time.
	 */
	@Override
	public long getId() {
		return creationTime;
	}

	@Override
	public Object getAttribute(int which) {
		return null;
	}

	@Override
	public int getIndexOf(Object attribute, int maxIndex) {
		return 0;
	}

	/**
	 * Returns the current mesh color, or null if none was set.
	 */
	@Override
	public Object getValueOf(Object attribute, int index) {
		return color;
	}

	/**
	 * Not implemented.
	 */
	@Override
	public void setVisible(boolean addFlag) {
	}

	/**
	 * Resets the mesh by releasing its internal caches and context data.
	 */
	@Override
	public void reset() {
		if (rangeHelper != null) {
			rangeHelper.release();
		}

		if (sectionCache != null) {
			sectionCache.release();

		}

		if (sectionHelper != null) {
			sectionHelper.release();
		}
	}

	/**
	 * Gets an object which can perform ray intersection with this mesh. The
	 * ray-caster is configured with a bounding grid for this mesh.
	 */
	VoxelRayCaster getSectionHelper() {

		if (sectionHelper == null) {
			sectionHelper = new VoxelRayCaster(this);
		}

		sectionHelper.attachGrid(getRangeHelper());
		return sectionHelper;
	}

	/**
	 * Gets the object which can perform sectionning.
	 */
	SectionPerformer getSectionCache() {
		return sectionCache;
	}

	/**
	 * Initializes the object which can perform sectionning.
	 */
	boolean initSectioning() {

		// The anonymous performer reads vertices through transformPointInPlace, so sections are
		// computed in transformed coordinates.
		if (sectionCache == null) {
			sectionCache = new SectionPerformer(this) {

				@Override
				protected PAN_CtlPoint vertexAt(int vertexIndex,
						PAN_CtlPoint df) {
					return AbstractMesh2.this.transformPointInPlace(
							AbstractMesh2.this.getPoint(vertexIndex, df), df);
				}
			};
		}

		return sectionCache.initSectioning(getRangeHelper());
	}

	@Override
	public GeomSolid getSolidForPlane(PAN_CtlPlane plane, CtlPointArray orient) {

		// Sectioning is initialized lazily on the first request; a failed initialization returns
		// null and is retried on the next call because sectionCache stays non-null only once it
		// has been created.
		if (getSectionCache() == null) {
			if (!initSectioning()) {
				Messages.debugMsg("Failed to Initialize mesh sectionning");
				return null;
			}
		}

		// The section result is cast to AbstractMesh, so computeSection must return that type
		// whenever it is not null.
		GeomSolid sections = getSectionCache().computeSection(plane, orient);

		if (sections != null) {
			((AbstractMesh) sections).setBoundingBox(getRange((PAN_CtlRange) null));

			if (sections.isPickable()) {
				((AbstractMesh) sections).getTopology().markModified();
			}
		}

		return sections;
	}

	/**
	 * Returns the polygon count of the mesh.
	 */
	@Override
	public int readFrom(GeometryData stream) {
		return getCountA();
	}

	@Override
	public GeomCounts getCounts() {
		return null;
	}

	@Override
	public boolean isFlagSet(byte flagBit) {
		return true;
	}

	@Override
	public void setFlag(byte flag) {

	}

	/**
	 * Not implemented.
	 */
	@Override
	public TriangleSource getSurfaceForMap(Map facesToParams) {
		return null;
	}

	/**
	 * Returns the range helper object. If this object was not yet instanciated,
	 * it assigns a new SpatialGrid to this mesh.
	 */
	private SpatialGrid getRangeHelper() {
		if (rangeHelper == null) {
			rangeHelper = new SpatialGrid(this);
		}
		return rangeHelper;
	}

	@Override
	public boolean intersects(PAN_CtlPoint start, PAN_CtlPoint direction,
			double tolerance, List hits, GeometryContext gdata) {

		PAN_CtlPoint sliceOrigin = new PAN_CtlPoint(start);
		PAN_CtlPoint slideVector = new PAN_CtlPoint(direction);

		// transform2 returns a copy, so inverting it below does not alter the mesh transform; with
		// a null transform the ray is used as given.
		HMatrix globalToLocal = transform2(null);

		PAN_CtlPoint modelOrigin = new PAN_CtlPoint();
		double modelDirNorm = 1.0;
		// invert() changes globalToLocal in place, so the direction below is transformed by the
		// inverse too, and its translation is cancelled by subtracting the transformed origin.
		PAN_CtlPoint modelTranslation = globalToLocal == null ? sliceOrigin : globalToLocal
				.invert()
				.transform(sliceOrigin, null);
		PAN_CtlPoint modelDirection = globalToLocal == null ? slideVector : globalToLocal.transform(slideVector, null)
				.offset(
						globalToLocal
								.transform(modelOrigin, modelOrigin));

		// The local direction length scales distances, so the tolerance is scaled by it and ray
		// parameters are divided by it afterwards; for example a norm of 2 turns tolerance 0.5
		// into 1.0.
		modelDirNorm = modelDirection.norm();
		double modelTolerance = tolerance * modelDirNorm;

		modelDirection.normalize();

		VoxelRayCaster sectionHelper = getSectionHelper();

		// gdata is dereferenced here before its null check further down, so callers must pass a
		// non-null context. The workspace and parameters are cached in gdata and reused across
		// calls.
		RayWorkspace ray = (RayWorkspace) gdata.getUserData();
		if (ray == null) {
			ray = new RayWorkspace();
			gdata.setUserData(ray);
		}

		boolean allHits = (gdata == null ? false : gdata.isReversed());
		RayParams rp = (RayParams) gdata.getAuxData();
		if (rp == null) {
			rp = new RayParams();
			gdata.setAuxData(rp);
		}
		rp.set(modelTranslation, modelDirection, modelTolerance, allHits);

		// intersect rays
		int firstHit = hits.size();

		if (!sectionHelper
				.intersectRay(rp, new ArrayList(), hits, ray)) {
			return false;
		}
		// Sub-type 8 hits are turned into sub-type 7 hits; anything that is not sub-type 7 after
		// that is removed. The index only advances when a hit is kept, because removal shifts the
		// later entries down.
		for (int i = firstHit; i < hits.size();) {
			RayHit hit = (RayHit) hits.get(i);

			if (hit.getSubEntityType() == SUB_EIGHT) {
				hit.setSubEntityId(hit.getSnapPolygonId());
				hit.setSubEntityType(SUB_SEVEN);
				hit.setSnapPoint(hit.getRayIntersectionPoint());
			}

			if (hit.getSubEntityType() == SUB_SEVEN) {
				hit.setSubEntityId(getCurveOrder(hit.getSubEntityId() - 1));
				hit.setSnapFaceId(getCurveOrder(hit.getSnapPolygonId() - 1));
				i++;
			}
			else {
				hits.remove(i);
			}
		}

		// Check edge intersection
		if (!collectEdgeHits(modelTranslation, modelDirection, modelTolerance,
				hits, gdata.getPoints(8))) {
			return false;
		}

		// fix-up hit parameters
		for (int i = firstHit; i < hits.size(); i++) {
			RayHit hit = (RayHit) hits.get(i);

			// fix-up ray parameter scale
			if (modelDirNorm != 0) {
				hit.setRayParameter(hit.getRayParameter() / modelDirNorm);
			}

			// fix-up snap position
			PAN_CtlPoint field = hit.copySnapPoint(modelOrigin);
			if (field != null) {
				hit.setSnapPoint(transformPointInPlace(field, field));
			}

			// fix-up ray intersection position
			field = hit.copyRayIntersectionPoint(modelOrigin);
			if (field != null) {
				hit.setRayIntersectionPoint(transformPointInPlace(
						field, field));
			}
		}

		return true;
	}

	/**
	 * Returns the order of the specified curve. Always 1.
	 */
	public int getCurveOrder(int _curve) {
		return 1;
	}

	/**
	 * Collect all ray hits for polygon edges.
	 * 
	 * @param localOrigin
	 *            Ray origin (local coordinates).
	 * @param localDirection
	 *            Normalized ray direction (local coordinates).
	 * @param modelTolerance
	 *            Ray radius tolerance (local distance).
	 * @param hits
	 *            Buffer used to store valid hits.
	 * @param points
	 *            Temporary point buffer. This should provide at least 6
	 *            points.
	 * @return Always true.
	 */
	boolean collectEdgeHits(PAN_CtlPoint localOrigin,
			PAN_CtlPoint localDirection, double modelTolerance, List hits,
			PAN_CtlPoint[] points) {
		// Walks the vertex chain of each curve; each vertex is tested as a point hit and each
		// consecutive pair as an edge segment.
		for (IntIterator curves = getStyle().getCurveIterator(
				SUB_EIGHT); curves.hasNext();) {
			int curve = curves.next();

			boolean isMultiPolygonEdge = false;

			IntIterator vertices = getBoundsFor(curve);
			if (!vertices.hasNext()) {
				continue;
			}

			int vertex = vertices.next();

			// mark hit on the first vertex
			collectVertexHit(localOrigin, localDirection,
					modelTolerance, vertex, hits, points);
			// currPt aliases points[5] and nextPt aliases points[4]; points[0] to points[3] are
			// overwritten during each edge test, so these two slots must stay disjoint from them.
			PAN_CtlPoint currPt = getPoint(vertex, points[5]);

			while (vertices.hasNext()) {

				vertex = vertices.next();

				// mark vertex hits
				collectVertexHit(localOrigin, localDirection,
						modelTolerance, vertex, hits, points);

				// check edge
				PAN_CtlPoint nextPt = getPoint(vertex, points[4]);

				// get direction vectors...
				points[3].setPoint(nextPt);
				// offset and scale change points[3] in place, so edgeVector is unit length after
				// this line while length keeps the original length. A zero-length edge divides by
				// zero here.
				PAN_CtlPoint edgeVector = points[3].offset(currPt);
				double length = edgeVector.norm();
				PAN_CtlPoint edgeCrossDir = edgeVector.scale(1 / length).cross(
						localDirection, points[2]);

				double epsilon = 1e-9; // essentially zero
				// Near-parallel ray and edge are tested as a point-to-line distance, but only from
				// the second edge of a curve onward.
				if (edgeCrossDir.norm() < epsilon) {
					// edge and ray are parallel; only checked after the
					// first edge of the curve
					if (isMultiPolygonEdge) {

						// ...check distance from edge line to ray origin
						points[0].setPoint(currPt);
						points[1].setPoint(localDirection);
						double dist = points[0].offset(localOrigin).dot(points[1]);

						// ...if line-edge likely to overlap ray
						if (points[0]
								.offset(points[1].scale(dist))
								.norm() < modelTolerance) {

							// mark hit
							hits
									.add(new RayHit(dist, points[1]
											.translate(localOrigin),
											0, curve,
											SUB_EIGHT, currPt));
						}
					}
				}
				else {
					edgeCrossDir.normalize();

					// store edge point
					points[0].setPoint(currPt);

					// get "edge" direction orthogonal to ray and edge direction
					PAN_CtlPoint edgeNormal = edgeVector.cross(
							edgeCrossDir, points[1]);

					// get ray parameter
					double dist = points[0].offset(localOrigin).dot(
							edgeNormal)
							/ localDirection.dot(edgeNormal);

					// calc ray-edge intersection point
					points[0].setPoint(localDirection);
					PAN_CtlPoint hitPt = points[0].scale(dist).translate(
							localOrigin);

					// determine distance from intersection point to edge
					points[1].setPoint(hitPt);
					PAN_CtlPoint ptToEdge = points[1]
							.offset(currPt);
					double tmp = ptToEdge.dot(edgeCrossDir);
					ptToEdge = edgeCrossDir.scale(tmp);
					if (ptToEdge.norm() < modelTolerance) {
						// we have an intersection within tolerance of an edge...
						ptToEdge = points[1].offset(edgeCrossDir);

						// ...get parameter from origin of edge line-sphere
						tmp = ptToEdge.dot(edgeVector);
						// tmp is the position along the edge measured from currPt; a value outside
						// 0 to length is past the end of the segment.
						if (tmp > length) {
							// intersection is beyond end of edge
							ptToEdge = null;
						} else if (tmp < 0) {
							// intersection is before start of edge... but are we
							// within sphere of tolerance?
							if (isMultiPolygonEdge
									&& tmp > -modelTolerance
									&& edgeCrossDir.translate(
											ptToEdge).norm() < modelTolerance) {
								ptToEdge = currPt;
							}
							else {
								ptToEdge = null;
							}
						}
						else {
							// intersection is on edge!
							ptToEdge.translate(currPt);
						}

						// mark hit!
						if (ptToEdge != null) {
							
							hits.add(new RayHit(dist, hitPt,
									0, curve,
									SUB_EIGHT, ptToEdge));
						}
					}
				}

				// we're now looking at next vertex so next is now current!
				currPt.setPoint(nextPt);

				// the following edges are no longer the first of the curve
				isMultiPolygonEdge = true;
			}
		}

		return true;
	}

	/**
	 * Collects a ray hit on the specified vertex.
	 */
	boolean collectVertexHit(PAN_CtlPoint localOrigin,
			PAN_CtlPoint localDirection, double modelTolerance, int vertex,
			List hits, PAN_CtlPoint[] points) {

		PAN_CtlPoint xPt = getPoint(vertex, points[2]);
		points[0].setPoint(xPt);
		points[1].setPoint(localDirection);
		double dist = points[0].offset(localOrigin)
				.dot(points[1]);

		if (points[0]
				.offset(points[1].scale(dist))
				.norm() < modelTolerance) {

			hits
					.add(new RayHit(dist, points[1].translate(localOrigin), 0,
							vertex, SUB_NINE, xPt));
		}

		return true;
	}

	/**
	 * Returns the vertex index of the given corner (0 to 2) of the given
	 * triangle (starting at 1). Vertex indexes are grouped by three.
	 */
	@Override
	public final int getIndexBetween(int startA, int edgeId) {
		// Triangle startA uses 1-based indexes 3*(startA-1)+1 to 3*(startA-1)+3; for example
		// triangle 2 with corner 1 gives 5.
		startA--; // effectively start = 0
		return edgeId + 3 * startA + 1;
	}

	public final PAN_CtlPoint getCornerPoint(int startA, int edgeId,
			PAN_CtlPoint _dest) {
		return getPoint(getIndexBetween(startA, edgeId), _dest);
	}

	/**
	 * Returns the vertex index of the given corner of the given triangle.
	 */
	public final int getCurveEnd(int z, int _start) {
		// Same layout as getIndexBetween with the arguments swapped: z is the triangle and _start
		// is the corner.
		return _start + 1 + 3 * (z - 1);
	}

	/**
	 * Returns the group (triangle) of a vertex index, assuming groups of three
	 * indexes starting at one.
	 */
	final int toGroup(int index) {
		index--; // effectively start = 0
		return index / 3 + 1;
	}

	/**
	 * Returns adjacent index in the same group - wraps around as needed.
	 */
	public final int nextIndex(int index, int offset) {
		// Moves offset steps within the triangle and wraps modulo 3; for example index 6 with
		// offset 1 gives 4. A negative offset can produce a negative remainder.
		return getIndexBetween(toGroup(index), (index + offset - 1) % 3);
	}

	/**
	 * Stores an oriented range object for the current object.
	 * 
	 * @param prange
	 *            An existing range object, or null.
	 * @return PAN_CtlOrientedRange The range of the current object.
	 */
	@Override
	public PAN_CtlOrientedRange getOrientedRange(PAN_CtlOrientedRange prange)
			throws GeometryException, IllegalStateException {

		// Compute non-oriented range
		PAN_CtlRange range = getRange((PAN_CtlRange) null);

		if (prange != null) { // range is specified
			prange.setRange(range); // update range
		}
		else { // else allocate a new oriented range
			prange = new PAN_CtlOrientedRange(range); // (without ort.)
		}

		return prange;
	}

	/**
	 * Stores range of set of points.
	 * 
	 * @param pan_ctlr_rangeobj
	 *            Range object to set, or null. If null, a new range will be
	 *            allocated.
	 * @param bString
	 *            True if transformed point data.
	 * 
	 * @return Range Range for given items.
	 */
	abstract PAN_CtlRange computeRange(PAN_CtlRange pan_ctlr_rangeobj,
			boolean bString);

	/**
	 * Adds the point-mass contribution of the object's volume placed at its center, the
	 * parallel-axis term. The off-diagonal entries get +m*xi*xj in both symmetric slots.
	 */
	protected void addInertia(double[][] inertiaMatrix)
			throws GeometryException {

		// volume of the object, used as its mass
		double density = getMaxParameter();

		// get the object's center
		double[] dim = evaluatePoint((PAN_CtlPoint) null).coord();

		// squared distance from origin
		double radius = 0;
		for (int i = 0; i < 3; i++) {
			radius += dim[i] * dim[i];
		}

		for (int i = 0; i < 3; i++) {
			// setup inertia values for dimension along main diagonal
			inertiaMatrix[i][i] += density * (radius - dim[i] * dim[i]);

			// setup inertia for lower off secondary diagonals...
			for (int j = i + 1; j < 3; j++) {
				inertiaMatrix[j][i] = inertiaMatrix[i][j] += density
						* dim[i]
						* dim[j];
			}
		}

	}

	/**
	 * Returns length of specified curve.
	 */
	public synchronized double getCurveLength(int curve) {
		return 0;
	}

	/**
	 * Returns flag from for the specified curve.
	 */
	public int getCurveFlag(int curve, int flags) {
		return flags;
	}

}
