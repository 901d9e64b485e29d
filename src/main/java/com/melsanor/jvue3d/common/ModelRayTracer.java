package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Transform;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.RayHit;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueRayTrace;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Ray tracer on a model.
 */
class ModelRayTracer implements VueRayTrace {

	private final static int ACCUMULATED_LIMIT = 250000;

	/* Model associated with this ray tracer */
	private VueModelBase owner = null;

	/* Hits buffer */
	private Vector hitBuffer = null;

	private ArrayList pendingEntities = new ArrayList();
	private int accumulatedCost = 0;

	/** creates a new instance of <code>ModelRayTracer</code>. */
	ModelRayTracer(VueModelBase model) {
		if(model == null) {
			Messages.error("Failed to create ray tracing object...");
			throw new IllegalArgumentException("Invalid owner model: null !!!");
		}
		owner = model;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue3d.VueRayTrace#rayTrace(com.melsanor.jvue3d.RayTraceOptions)
	 */
	@Override
	public synchronized void rayTrace(RayTraceOptions opts) {
		if(opts == null) {
			Messages.debugMsg("Unable to perform ray tracing: Options not valid");

			return;
		}

		// 1) Determine ray to intersect with geometry in world coordinates
		// 2) Collect (unsorted) hits
		// 3) filter hits and add them to request object

		VueEntity[] ents = opts.getEntities();
		if(ents == null) { // > default to owner model
			ents = new VueEntity[] { owner };
		}

		try {
			Vector hits = collectHits(ents, opts);

			hits = filterHits(hits, opts);

			addHits(opts, hits);
		} catch(OutOfMemoryError oome) {
			// Empties the whole pending queue to free as much as possible before reporting the
			// error.
			flushPending(Long.MAX_VALUE);
			Messages.error("Out of message in ray trace: ", oome);
			owner.handleOutOfMemoryError();
		}

		// Restores the idle state set while surface data was loading during intersection.
		owner.putProperty("CLIENT_IDLE", "STATE_WAIT");
	}

	// Collect the (partially sorted) hits of the ray with the specified entities
	private Vector collectHits(VueEntity[] entities, RayTraceOptions opts) {
		PAN_CtlPoint center = new PAN_CtlPoint();
		PAN_CtlPoint dir = new PAN_CtlPoint();
		double radius = setupRay(opts, center, dir);
		double maxDist = -1; // > use value set by direction if present

		/*
		 * NOTE: If we are in walkthrough mode and we have a direction, then we use
		 * max dist.
		 */
		if(owner.getCamera().isWalkthrough()) {
			// In walkthrough mode the length of the given direction becomes the ray length and the
			// direction itself is normalized.
			if(opts.getDirection(null) != null) {
				maxDist = opts.getDirection(null).norm();
				dir.normalize();
			}
		}

		Vector hits = new Vector();
		EntityTypeFilter entF = new EntityTypeFilter(new int[] { 4, 5, 6 });
		VueCamera cam = owner.getCamera();
		int noteStyle = owner.getSettings().getPmiTextRenderingStyle();
		PAN_CtlPoint winDims = opts.getCenter(null);
		Transform winToWorld = new Transform() {
			@Override
			public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dst) {
				return owner.clientToWorld(src, dst);
			}
		};
		GeometryContext cntx = GeometryContext.createWithTransform(noteStyle, cam
				.getClipVolume(null), owner.getClientRect(null), cam
				.getModelViewTransform(null), cam.isPerspectiveView(), cam
				.isWalkthrough(), winDims, winToWorld);
		VueEntity[] descendants;
		VueEntityNode en;
		HMatrix cTransf = new HMatrix();
		balanceBudget();
		// Entities of types 4, 5 and 6 are intersected directly; any other entity is expanded to
		// its descendants of those types.
		for(int i = 0; i < entities.length; i++) {
			if(entities[i].getType() != 4
					&& entities[i].getType() != 5
					&& entities[i].getType() != 6) {
				descendants = entities[i].getDescendants(entF);
				int count = (descendants == null ? 0 : descendants.length);

				for(int j = 0; j < count; j++) {
					en = (VueEntityNode) descendants[j];
					en.getEntityTransform().getCompleteTransform(cTransf);
					cntx.setMatrix(cTransf);
					// > callback will do geom intersection
					if(isVisible(en)) {
						// The context matrix is set before the visibility test here, but only
						// after it in the other branch; either way it matches the entity being
						// intersected.
						intersectWithSection(en, center, dir, radius, maxDist, opts
								.getMaxHits(), hits, cntx);
					}
				}

				descendants = null;
			} else {
				en = (VueEntityNode) entities[i];
				// > callback will do geom intersection
				if(isVisible(en)) {
					en.getEntityTransform().getCompleteTransform(cTransf);
					cntx.setMatrix(cTransf);
					intersectWithSection(en, center, dir, radius, maxDist, opts
							.getMaxHits(), hits, cntx);
				}
			}
		}

		balanceBudget();

		// Zero means no limit; otherwise only the first maxHits entries are sorted, which
		// filterHits relies on since it walks hits in order.
		int maxHits = opts.getMaxHits() == 0 ? hits.size() : Math.min(opts.getMaxHits(), hits.size());
		// > sort first "maxHits" elements
		if(hits.size() > 0) {
			if(!Util.sort(hits, "QuickSort", maxHits)) {
				Messages.error("Failed to sort hits");
				hits = null;
			}
		}

		// An empty result is returned as null, which filterHits and addHits both treat as no hits.
		return (hits != null && hits.size() > 0 ? hits : null);
	}

	private void balanceBudget() {
		if(owner.isSectionModel()) {
			owner.getStrategies().collect();
		} else {
			long avail = owner.getStrategies().getFreeMemory();
			if(avail < 0) {
				owner.getStrategies().cleanup();
				// avail is negative here, so its negation is the amount still overdrawn.
				flushPending(-1 * avail);
				// now try to allocate again
				owner.getStrategies().collect();
			}
			// Resets the running cost so the limit in intersectEntity applies again from this
			// traversal.
			accumulatedCost = 0;
		}
	}

	public void flushPending(long release) {
		long released = 0;
		// Releases queued surfaces oldest first until the estimated amount reaches the request; a
		// non-positive request releases nothing and Long.MAX_VALUE empties the queue.
		while(released < release && pendingEntities.size() > 0) {
			VueEntity v = (VueEntity) pendingEntities.remove(0);
			GeometryEntity ent = v.getGeometry();
			int cntA = ((GeomSurface) ent).getCountA();
			((GeomSurface) ent).setFlag((byte) 2);
			released += estimateCost(cntA);
		}
	}

	private long estimateCost(int points) {
		return (long) (44.0 / 10.0 * points);
	}

	private void addPending(VueEntity v) {
		pendingEntities.add(v);
	}

	// Initiate the world based ray strides and setup the ray origin and direction
	// for intersection. Returns the tolerance
	private double setupRay(RayTraceOptions opts, PAN_CtlPoint origin,
			PAN_CtlPoint dir) {
		PAN_CtlRange viewPts = owner.getViewExtents(null);
		Rectangle clientRect = owner.getClientRect(null);

		if(clientRect == null || viewPts == null) {
			Messages.error("Failed to convert ray tracing info to world system: "
					+ "model not set!!!");

			// A negative tolerance is returned when the view is not set up.
			return -1;
		}

		if(origin != null && dir != null) {
			if(opts.getDirection(null) == null) {
				// > use center & model view transform to compute direction, and ray
				// center
				PAN_CtlPoint ctr = opts.getCenter(null);
				// Unprojects the client point at depth 0 and depth 1; the difference between the
				// two world points gives the view ray direction.
				ctr.z = 0;
				PAN_CtlPoint src = owner.clientToWorld(ctr, origin);
				ctr.z = 1;
				owner.clientToWorld(ctr, dir);
				dir.offset(src).normalize();
			} else {
				// > use center & direction to initiate ray center and direction
				origin.setPoint(opts.getCenter(null));
				dir.setPoint(opts.getDirection(null));
			}
		}

		// The world size of one pixel diagonal; the radius in pixels is scaled by it, so a radius
		// of 3 over a 100 unit wide, 500 pixel view with square pixels gives about 3 * 0.283.
		double du = viewPts.getWidth() / clientRect.width;
		double dv = viewPts.getHeight() / clientRect.height;

		return (opts.getRadius() * Math.sqrt(du * du + dv * dv));
	}

	/*
	 * Intersect with entity taking its sectioning attributes in account and use
	 * specific info to adjust the param of the hits
	 * @param en entity to intersect with
	 * @param center ray center
	 * @param dir ray direction
	 * @param tolerance geometry computations tolerance
	 * @param raDist ray length; ignored if not positive
	 * @param maxHits max number of allowed hits
	 * @param hits destination of the hits
	 * @return false if the entity has no usable geometry, else the result of the
	 * last geometry intersection
	 */
	private boolean intersectWithSection(VueEntityNode en, PAN_CtlPoint center,
			PAN_CtlPoint dir, double tolerance, double raDist, int maxHits,
			Vector hits, GeometryContext cntx) {
		GeometryEntity geomEnt = en == null ? null : en.getGeometry();
		if(geomEnt == null || (geomEnt.getFlags() & 2) != 0) {
			return false;
		}

		// > retrieve section settings
		SectioningOptions secOpts = (SectioningOptions) en.getEntityAttributes()
				.getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION);
		boolean hasSectioning = secOpts != null && secOpts.isEnabled();
		boolean showFront = (hasSectioning && !secOpts.getOptionShowFront() ? false
				: true);
		boolean showBack = (hasSectioning && !secOpts.getOptionShowBack() ? false
				: true);
		boolean showEdges = (hasSectioning && secOpts.getOptionShowEdges() ? true
				: false);
		PAN_CtlPoint planeOrigin = (hasSectioning ? secOpts.getPlaneOrigin(null)
				: null);
		PAN_CtlPoint planeNormal = (hasSectioning ? secOpts.getPlaneNormal(null)
				: null);
		PAN_CtlPoint ctr = center;
		PAN_CtlPoint rayD = dir;

		// > transform ray in local coords for geometry intersection
		HMatrix compMat = en.getEntityTransform().getCompleteTransform(null);
		PAN_CtlPoint src = new PAN_CtlPoint();
		double sizeScale = 1.0;
		if(compMat != null && !compMat.isIdentity()) {
			ctr = compMat.invert().transform(center, null);
			// The direction is mapped as a vector by subtracting the image of the origin, removing
			// the translation; its length is the local scale factor applied to the tolerance.
			rayD = compMat.transform(dir, null).offset(compMat.transform(src, src));
			sizeScale = rayD.norm();
			tolerance *= sizeScale; // rescale for geometry intersection
			rayD.normalize();

			if(hasSectioning) { // > transform params if necessary
				compMat.transform(planeOrigin, planeOrigin);
				compMat.transform(planeNormal, planeNormal).offset(src);
			}
		}

		// Signals that surface data not yet flagged with bit 2 is being used; the property pair is
		// swapped back at the end of rayTrace.
		if(geomEnt instanceof GeomSurface
				&& !((GeomSurface) geomEnt).isFlagSet((byte) 2)) {
			owner.putProperty("STATE_WAIT", "CLIENT_IDLE");
		}

		/* Adjust ray length */
		if(raDist > 0) {
			rayD.normalize();
			rayD.scale(raDist);
		}

		boolean modified = true;
		int k = -1;

		if(showFront || showBack) {
			// > use standard ray intersection for visible front
			int i = k = hits.size();
			modified = modified && intersectEntity(en, ctr, rayD, tolerance, hits, cntx);

			// > skip invalid hits: due to side visibility
			// if hit side is not visible we delete the hit and keep the same
			// index
			while(i < hits.size()) {
				RayHit hit = (RayHit) hits.elementAt(i++);
				double seg = (hasSectioning ? hit.copyRayIntersectionPoint(src).offset(
						planeOrigin).dot(planeNormal) : 0); // > hit might be back side

				// seg is the signed distance of the hit from the section plane: a positive side
				// hit survives only when the back is shown, a negative side hit only when the
				// front is shown, and a hit on the plane always survives.
				if((seg <= 0 || showFront) && (seg >= 0 || showBack)) {
					// Hits were computed on the normalized local ray; dividing by the local scale
					// of the direction brings the parameter back to world units so hits from
					// different entities sort together.
					hit.setRayParameter(hit.getRayParameter() / sizeScale);
					hit.setOwnerEntity(en);
					hit.setPriority(isRenderAboveModel(en));
				} else {
					hits.removeElementAt(--i);
				}
			}
		}

		// only do this if there are hits, otherwise no edge hits.
		if(modified && k < hits.size()) {
			// > intersect with section wire if edges are visible and has owned wire
			VueEntityNode wire = en.getSectionWire();
			if(showEdges && wire != null) {
				// get the normal ray hits on the shaded section surface (back face
				// edges)
				VueEntityNode shaded = wire.getShadedSection();
				if(shaded != null) {
					int i = hits.size();
					shaded.getGeometry().intersects(ctr, rayD, tolerance, hits, cntx);
					while(i < hits.size()) {
						RayHit hit = (RayHit) hits.elementAt(i++);
						hit.setRayParameter(hit.getRayParameter() / sizeScale);
						hit.setOwnerEntity(shaded);
					}
				}

				// get the wire edge hits
				int i = hits.size();
				modified = wire.getGeometry().intersects(ctr, rayD, tolerance, hits,
						cntx);
				while(i < hits.size()) {
					RayHit hit = (RayHit) hits.elementAt(i++);
					hit.setRayParameter(hit.getRayParameter() / sizeScale);
					hit.setOwnerEntity(wire);
				}
			}
		}

		return modified;
	}

	// Intersect geometry with the specified ray.
	// Returns true if has found intersections
	private boolean intersectEntity(VueEntityNode en, PAN_CtlPoint rayCenter,
			PAN_CtlPoint rayDir, double tolerance, List hits, GeometryContext cntx) {
		GeometryEntity geo = en.getGeometry();
		boolean flg = false;
		GeomSurface geos = null;
		// Enforce the pool for the surface (or not)
		if(!owner.isSectionModel() && geo instanceof GeomSurface) {
			geos = (GeomSurface) geo;
			if(!geos.isFlagSet((byte) 2)) {
				flg = true;
				int countA = geos.getCountA();
				accumulatedCost += countA;
				if(accumulatedCost > ACCUMULATED_LIMIT) {
					// Example: a surface of 10000 points is estimated at 44000, that is 4.4 per
					// point.
					long estimateCost = estimateCost(countA);
					long avail = owner.getStrategies().getFreeMemory();
					if(avail < estimateCost) {
						owner.getStrategies().cleanup();
						flushPending(estimateCost - avail);
						owner.getStrategies().ensureMemory(estimateCost);
					}
					accumulatedCost = 0;
				}
			}
		}
		boolean rc = false;
		try {
			return geo.intersects(rayCenter, rayDir, tolerance, hits, cntx);
		} finally {
			// If the intersection left the surface flagged with bit 2, it is queued so a later
			// flush can release it; surfaces that were already flagged are not queued twice.
			if(geos != null && flg) {
				if(geos.isFlagSet((byte) 2)) {
					addPending(en);
				}
			}
		}
	}

	// Filter sorted hits according the specified filtering options and parameters
	private Vector filterHits(Vector hits, RayTraceOptions opts) {
		if(hits == null) {
			return null;
		}

		// > initialize tolerances
		double tolerance = setupRay(opts, null, null);
		int[] topFilter = opts.getTopologicalFilter();
		int[] geomFilter = opts.getGeometricFilter();
		int maxHits = opts.getMaxHits() == 0 ? Integer.MAX_VALUE : opts.getMaxHits();
		boolean skipSameHit = true;// skip the same stride
		// > tag the maximum parameter
		double lastParamValue = -Double.MAX_VALUE;

		// Walks hits in ray-parameter order and treats hits whose parameter lies within the
		// tolerance of the previous group's parameter as one stride; maxHits counts strides, not
		// raw hits, so several coincident hits can survive for one allowed slot.
		for(int i = 0; i < hits.size() && i < maxHits;) {
			RayHit hit = (RayHit) hits.elementAt(i);

			if(Math.abs(hit.getRayParameter() - lastParamValue) > tolerance) {
				lastParamValue = hit.getRayParameter(); // this is current stride ``size''
				// maxHits is reduced only when the previous stride kept at least one hit; a stride
				// whose hits were all filtered out does not use up a slot.
				if(!skipSameHit) {
					maxHits--;
				}

				skipSameHit = false;
			}

			if(!applyTopologicalFilter(hit, topFilter)
					|| !matchesGeometricFilter(hit, geomFilter)) {
				hits.removeElementAt(i);
				continue;
			}

			skipSameHit = true;
			i++;
		}

		// if accepted more then maxHits
		while(maxHits < hits.size()) {
			hits.removeElementAt(maxHits);
		}

		return hits.size() > 0 ? hits : null;
	}

	// Transform hits according to the specified topological filter and delete
	// non relevant hit
	private boolean applyTopologicalFilter(RayHit hit, int[] filters) {
		if(filters == null) {
			return true;
		}

		// Filters are tried in order and the first that matches decides; if none match, the hit is
		// dropped.
		for(int i = 0; i < filters.length; i++) {
			switch (filters[i]) {
				case 1:
				case 2:
				case 3: {
					// Moves the hit up to the nearest ancestor of the requested type and maps the
					// snap point from the hit owner's local frame into that ancestor's local
					// frame.
					VueEntity ent = hit.getOwnerEntity().getAncestor(
							new EntityTypeFilter(filters[i]));
					if(ent != null) {
						PAN_CtlPoint pt = hit.getSnapPoint();
						HMatrix cCompMat = hit.getOwnerEntity().getEntityTransform()
								.getCompleteTransform(null);
						cCompMat.transform(pt, pt);
						ent.getEntityTransform().getCompleteTransform(cCompMat).invert()
								.transform(pt, pt);
						hit.setSnapPoint(pt);
						hit.setOwnerEntity(ent);
						hit.setSubEntityType(filters[i]);

						return true;
					}
					break;
				}
				case 4: {
					if(hit.getOwnerEntity().getType() == 4) {
						hit.setSubEntityType(filters[i]);
						// -> get parent hierarchy
						VueEntity ent = hit.getOwnerEntity().getParent();
						// Climbs while parents are also of type 4, so the hit ends up on the
						// outermost consecutive type 4 ancestor.
						while(ent != null && ent.getType() == 4) {
							hit.setOwnerEntity(ent);
							ent = ent.getParent();
						}

						return true;
					}
					break;
				}
				case 5: {
					if(hit.getOwnerEntity().getType() == 5) {
						hit.setSubEntityType(filters[i]);

						return true;
					}
					break;
				}
				case 6: {
					if(hit.getOwnerEntity().getType() == 6) {
						hit.setSubEntityType(filters[i]);

						return true;
					}
					break;
				}
				case 7: {
					if(hit.getSubEntityType() == 7) {
						hit.setSubEntityId(hit.getSnapFaceId());
						hit.setSnapPoint(hit.getRayIntersectionPoint());

						return true;
					}
					break;
				}
				case 8:
				case 9: {
					if(hit.getSubEntityType() == filters[i]) {
						return true;
					}
					break;
				}

				default: {}
			}
		}

		return false;
	}

	// Select from geometry entities the entities that match the geometry filter
	boolean matchesGeometricFilter(RayHit hit, int[] geometricFilter) {
		if(geometricFilter == null) {
			return true;
		}

		int subEntType = 0;
		switch (hit.getSubEntityType()) {
			case 7: {
				subEntType = ((VueEntityNode) hit.getOwnerEntity()).getGeometry()
						.getStyle().getCurveKind(hit.getSubEntityId());
				break;
			}
			case 8: {
				subEntType = ((VueEntityNode) hit.getOwnerEntity()).getGeometry()
						.getStyle().getCurveParamCount(hit.getSubEntityId());
				break;
			}
			case 9: {
				subEntType = 1;
				break;
			}
			// Hits without a face, edge or type 9 sub-entity pass the geometric filter unchanged.
			default: {
				return true;
			}
		}

		for(int i = 0; i < geometricFilter.length; i++) {
			if(geometricFilter[i] == subEntType) {
				return true;
			}
		}

		return false;
	}

	// Add the specified sorted hits to the request object
	// potential duplicate information needs to be altered
	private void addHits(RayTraceOptions opts, Vector hits) {
		if(hits == null || hits.size() == 0) {
			/* No hit found */
			return;
		}

		VueEntity ent = null;
		VueEntity owner = null;
		VueEntity entOwner = null;
		PAN_CtlPoint pt = null;
		PAN_CtlPoint normal = null;
		PAN_CtlPoint tangent = null;
		RayHit hit = null;
		Enumeration enu = hits.elements();

		/* Iterate and add hits to the request */
		while(enu.hasMoreElements()) {
			hit = (RayHit) enu.nextElement();
			entOwner = hit.getOwnerEntity();

			// > create sub ent from ent owner for sub entity types
			switch (hit.getSubEntityType()) {
				case 7:
				case 8:
				case 9: {
					owner = hit.getOwnerEntity();
					ent = new VueEntityNode(hit.getSubEntityId(), hit
							.getSubEntityType(), owner);
					break;
				}
				default: {
					// For hits without a sub-entity, the owner itself is reported.
					ent = (owner = hit.getOwnerEntity());
					break;
				}
			}

			// > complete hit info
			pt = hit.getSnapPoint();
			// - compute tangent
			tangent = (opts.getComputeTangent() ? computeTangent(ent, pt) : null);
			// - compute normal
			normal = (opts.getComputeNormal() ? computeNormal(hit) : null);

			HMatrix ct = ent.getEntityTransform().getCompleteTransform(null);
			if(pt != null && ct != null) {
				// Snap points are local to the entity; they are reported in world coordinates.
				ct.transform(pt, pt);
			}

			opts.addHit(ent, pt, normal, tangent);
		}
	}

	/* Compute edge tangent by geometry traversal */
	private PAN_CtlPoint computeTangent(VueEntity ent, PAN_CtlPoint lpt) {
		if(ent == null || ent.getType() != 8) {
			/* Operation not supported */
			return null;
		}

		PAN_CtlPoint t = null;
		VueEdgeInfo info = (VueEdgeInfo) ent.getEntityInfo();
		// Shape 2 edges take their tangent directly from the start and end points; other shapes
		// search the parent geometry for the segment holding the point.
		if(info.getShape() == 2) {
			PAN_CtlPoint sp = info.getStartPoint(null);
			PAN_CtlPoint ep = info.getEndPoint(null);
			HMatrix mat = ent.getEntityTransform().getCompleteTransform(null);
			PAN_CtlPoint wsp = mat.transform(sp, sp);
			t = mat.transform(ep, ep).offset(wsp).normalize();
		} else {
			// > find lines of owner with same id
			// > check if point is collinear to any of these lines
			PAN_CtlPoint[] pt = null;
			try {
				GeometryEntity geom = ((VueEntityNode) ent.getParent()).getGeometry();
				pt = findEdgePoints(geom, ent.getID(), lpt);
			} catch(Exception ge) {
				pt = null;
				Messages.error("Failed to compute tangent!", ge);
			}

			if(pt != null) {
				HMatrix mat = ent.getEntityTransform().getCompleteTransform(null);
				pt[0] = mat.transform(pt[0], pt[0]);
				pt[1] = mat.transform(pt[1], pt[1]);
				t = pt[1].offset(pt[0]).normalize();
			}
		}

		return t;
	}

	// find the 2 end vertices of the edge with specified id
	// with a point on that edge
	private PAN_CtlPoint[] findEdgePoints(GeometryEntity geom, int id,
			PAN_CtlPoint pt) {
		PAN_CtlPoint[] ret = new PAN_CtlPoint[2];
		PAN_CtlPoint edgeDir = new PAN_CtlPoint();
		PAN_CtlPoint startDir = new PAN_CtlPoint();
		PAN_CtlPoint endDir = new PAN_CtlPoint();

		IntIterator vIt = geom.getBoundsFor(id); // > fetch edge vertices
		while(vIt.hasNext()) {
			// The edge's vertices are taken pairwise as consecutive segments; the first segment
			// that holds the point, or starts exactly at it, is returned.
			if(ret[0] == null) {
				ret[0] = geom.getPoint(vIt.next(), ret[0]);
			} else {
				if(ret[1] != null) {
					ret[0].setPoint(ret[1]);
				}
				ret[1] = geom.getPoint(vIt.next(), ret[1]);
				if(pt.equals(ret[0])) {// > possible degenerate edges
					return ret;
				}

				edgeDir.setPoint(ret[1]);
				edgeDir.offset(ret[0]).normalize();
				startDir.setPoint(pt);
				startDir.offset(ret[0]).normalize();
				endDir.setPoint(pt);
				endDir.offset(ret[1]).normalize();
				// > check if point lies between both vertices on the segment line
				if(Math.abs(edgeDir.dot(startDir) - 1) < 1.0e-4 && Math.abs(edgeDir.dot(endDir) + 1) < 1.0e-4) {
					return ret;
				}
			}
		}

		return null;
	}

	/*
	 * Compute the face normal at the snap point by interpolating the vertex
	 * normals of the hit polygon.
	 */
	private PAN_CtlPoint computeNormal(RayHit hit) {
		if(hit.getOwnerEntity() == null
				|| hit.getSubEntityType() != 7) {
			return null;
		}

		PAN_CtlPoint n = null;
		PAN_CtlPoint[] vs = new PAN_CtlPoint[3];
		PAN_CtlPoint[] ns = new PAN_CtlPoint[3];
		VueEntityNode ent = (VueEntityNode) hit.getOwnerEntity();
		GeometryEntity geom = ent.getGeometry();
		if(!(geom instanceof GeomSurface)) {
			Messages.error("Failed to compute normal: Geoemtry doesn't have support");

			return null;
		}

		((GeomSurface) geom).transformPoints(hit.getSnapPolygonId(), vs, ns);

		double[] coeff = GeometryMath.barycentricWeights(hit
				.getSnapPoint(), vs);
		if(coeff == null) {
			return null;
		}

		n = new PAN_CtlPoint();
		// Blends the three vertex normals of the hit triangle with the barycentric weights of the
		// snap point.
		for(int k = 0; k < 3; k++) {
			n.add(ns[k], coeff[k]);
		}

		// Translation is removed so the normal is transformed only as a direction.
		HMatrix mat = ent.getEntityTransform().getCompleteTransform(null)
				.removeTranslation();

		return mat.transform(n, n).normalize();
	}

	/* Evaluate rendering attributes */
	private boolean isRenderAboveModel(VueEntityNode en) {
		int type = en.getType();

		if(type != 5) {
			return false;
		}

		Boolean value = (Boolean) en.getEntityAttributes()
				.getEffectiveAttribute(VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL);

		return Boolean.TRUE.equals(value);
	}

	private boolean isVisible(VueEntity v) {
		if(owner.getCamera().isWalkthrough()) {
			ViewNode n = owner.getStrategies().getTree().getNode(v);
			return n != null && n.isVisible();
		} else {
			return owner.isEntityVisible(v);
		}
	}
}
