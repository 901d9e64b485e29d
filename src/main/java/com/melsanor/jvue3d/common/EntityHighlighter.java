package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Adds, enables and removes highlights on entities and sends
 * highlights to a faceter for output.
 */
class EntityHighlighter implements VueHighlight {
	
	private VueModelBase root = null;
	
	/**
	 * Constructs an entity highlighter for the specified root entity.
	 *
	 * @param root the root entity
	 */
	EntityHighlighter(VueModelBase root) {
		this.root = root;
	}

	/**
	 * Implements the <code>addHighlight</code> method in the
	 * <code>VueHighlight</code> interface.
	 *
	 * @see VueHighlight#addHighlight
	 */
	public void addHighlight(HighlightOptions options) {
		if (options == null) {
			Messages.debugMsg("Unable to add highlight: "+
				"Invalid highlight options");
			return;
		}
		// A null entity list means the root entity. The same default is used in every public
		// method.
		VueEntity entities[] = options.getEntities();
		if (entities == null)
			entities = new VueEntity[] { root };
		applyHighlight(entities, options);
		// An event is posted after every change, with the affected entities as its detail.
		root.postEventDetail(7,
			root, entities, true);
	}

	/**
	 * Implements the <code>enableHighlight</code> method in the
	 * <code>VueHighlight</code> interface.
	 *
	 * @see VueHighlight#enableHighlight
	 */
	public void enableHighlight(boolean enable, HighlightOptions options) {
		if (options == null) {
			Messages.debugMsg("Unable to enable highlight: "+
				"Invalid highlight options");
			return;
		}
		// The enabled state is stored in the options before it is applied, so entities that match
		// these options see the new state.
		options.setEnabled(enable);
		VueEntity entities[] = options.getEntities();
		if (entities == null)
			entities = new VueEntity[] { root };
		setHighlightEnabled(enable, entities, options);
		root.postEventDetail(7,
			root, entities, true);
	}

	/**
	 * Implements the <code>removeHighlight</code> method in the
	 * <code>VueHighlight</code> interface.
	 *
	 * @see VueHighlight#removeHighlight
	 */
	public void removeHighlight(HighlightOptions options) {
		if (options == null) {
			Messages.debugMsg("Unable to remove highlight: "+
				"Invalid highlight options");
			return;
		}
		VueEntity entities[] = options.getEntities();
		if (entities == null)
			entities = new VueEntity[] { root };
		removeHighlightEntities(entities, options);
		root.postEventDetail(7,
			root, entities, true);
	}

	/**
	 * Implements the <code>clearHighlight</code> method in the
	 * <code>VueHighlight</code> interface.
	 *
	 * @see VueHighlight#clearHighlight
	 */
	public void clearHighlight() {
		root.clearHighlights();
		root.postEventDetail(7,
			root, root, true);
	}
	
	/**
	 * Implements the <code>outputHighlight</code> method in the
	 * <code>VueHighlight</code> interface.
	 *
	 * @see VueHighlight#outputHighlight
	 */
	public boolean outputHighlight(HighlightOptions options, Faceter faceter) {
		if (options == null) {
			Messages.debugMsg("Unable to output highlight: "+
				"Invalid highlight options");
			return(false);
		} else if (faceter == null) {
			Messages.error("Unable to output highlight:"+
				" Invalid faceter object");
			return(false);
		}
		int rgbColor = options.getHighlightColor();
		// The colour is set only when the value is an RGB value; otherwise null is passed. The
		// entities are still output even if setting the colour fails, and both results must
		// succeed.
		boolean ret = faceter.setColor((Util.isRGB(rgbColor))
			? new Color(rgbColor) : null);
		VueEntity entities[] = options.getEntities();
		if (entities == null)
			entities = new VueEntity[] { root };
		return(outputEntities(entities, options, faceter) && ret);
	}
	
	/**
	 * Applies highlight options to the given entities.
	 *
	 * @param entities an array of entities
	 * @param options the highlight options to be applied
	 */
	private void applyHighlight(VueEntity entities[], HighlightOptions options) {
		int numEntities = (entities == null) ? 0 : entities.length;
		for (int i = 0; i < numEntities; i++) {
			// Each entity must be a VueEntityNode, or the cast throws. Null entries are skipped.
			VueEntityNode entity = (VueEntityNode)entities[i];
			if (entity == null)
				continue;
			// The highlight goes on the entities the filters select. Recursion continues until
			// expandEntities returns null.
			VueEntity descEntities[] = expandEntities(entity, options);
			if (descEntities == null)
				entity.addHighlight(options);
			else
				applyHighlight(descEntities, options);
		}
	}
	
	/**
	 * Sets the highlight enabled flag for the given entities.
	 *
	 * @param enable true to enable highlight for the entities
	 * @param entities the array of entities for which the enable flag is set
	 * @param options specifies the highlight options to be matched for setting
	 */
	private void setHighlightEnabled(boolean enable,
		VueEntity entities[], HighlightOptions options) {
		int numEntities = (entities == null) ? 0 : entities.length;
		for (int i = 0; i < numEntities; i++) {
			VueEntityNode entity = (VueEntityNode)entities[i];
			if (entity == null)
				continue;
			VueEntity descEntities[] = expandEntities(entity, options);
			if (descEntities == null)
				entity.setHighlightEnabled(enable, options);
			else
				setHighlightEnabled(enable, descEntities, options);
		}
	}
	
	/**
	 * Removes highlights from the given entities.
	 *
	 * @param entities the array of entities from which the highlights are removed
	 * @param options specifies the highlight options to be matched for removal
	 */
	private void removeHighlightEntities(VueEntity entities[],
		HighlightOptions options) {
		int numEntities = (entities == null) ? 0 : entities.length;
		for (int i = 0; i < numEntities; i++) {
			VueEntityNode entity = (VueEntityNode)entities[i];
			if (entity == null)
				continue;
			VueEntity descEntities[] = expandEntities(entity, options);
			if (descEntities == null)
				entity.removeHighlight(options);
			else
				removeHighlightEntities(descEntities, options);
		}
	}
	
	/**
	 * Sends highlights of the given entities to a faceter for output.
	 *
	 * @param entities the array of entities to be output
	 * @param options specifies the highlight options to influence the output
	 * @param faceter the faceter to which the highlights are sent
	 * @return true if successful; false otherwise
	 */
	private boolean
	outputEntities(VueEntity entities[], HighlightOptions options, Faceter faceter) {
		boolean ret = true;
		int numEntities = (entities == null) ? 0 : entities.length;
		for (int i = 0; i < numEntities; i++) {
			VueEntityNode entity = (VueEntityNode)entities[i];
			// Null entries count as success. Because ret comes last in the &&, every entity is
			// still output after a failure.
			ret = ((entity == null) || outputEntity(entity, options, faceter)) && ret;
		}
		return(ret);
	}
	
	/**
	 * Sends a highlight object of the given entity to a faceter for output.
	 *
	 * @param entity the entity to be output
	 * @param options specifies the highlight options to influence the output
	 * @param faceter the faceter to which the highlights are sent
	 * @return true if successful; false otherwise
	 */
	private boolean
	outputEntity(VueEntityNode entity, HighlightOptions options, Faceter faceter) {
		VueEntity descEntities[] = expandEntities(entity, options);
		if (descEntities != null) 
			return(outputEntities(descEntities, options, faceter));
		// A faceter set in the options takes over output of this entity entirely, and the faceter
		// argument is then not used.
		if (options.getFaceter() != null) 
			return(options.getFaceter().outputHighlight(entity, options));
		// Positions are left untransformed when the faceter transforms the output itself. An
		// identity matrix is dropped so that no per-point transform is done.
		HMatrix hmatrix = (faceter.isOutputTransformed())
			? null : entity.getEntityTransform().getCompleteTransform(null);
		if (hmatrix != null && hmatrix.isIdentity())
			hmatrix = null;
		boolean ret = false;
		int origID = entity.getID();
		int type = entity.getType();
		GeometryEntity geom = entity.getGeometry();
		switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// A types 1-6 entity that passes the topological filter is drawn as its bounding
				// box, but only if it has a visible descendant. Otherwise ret stays false.
				if (passesFilter(type, options, false)) {
					if (root.hasVisibleDescendant(entity)) {
						PAN_CtlRange range = entity.getEntityInfo()
							.getBoundingBox(null);
						ret =  outputBoundingBox(range, faceter, hmatrix);
					}
				} else
					ret = outputGeometry(geom, origID,
						type, type, options, faceter, hmatrix);
				break;
			case 7:
			case 8:
			case 9:
				// Faces, edges and vertices use the geometry of their parent entity, and they pass
				// the parent's type as the owner type.
				VueEntityNode par = (VueEntityNode)entity.getParent();
				if (par != null)
					geom = par.getGeometry();
				ret = outputGeometry(geom, origID, type,
					(par != null) ? par.getType() : type, options, faceter, hmatrix);
				break;
			default:
				Messages.debugMsg("Unable to output highlight: "+
					"Entity type not supported");
		}
		return(ret);
	}
	
	/**
	 * Sends the highlight of a bounding box to a faceter for output.
	 *
	 * @param range the bounding box range
	 * @param faceter the faceter to which the highlight is sent
	 * @param hmatrix the transform to be applied to the bounding box points 
	 * @return true if successful; false otherwise
	 */
	static boolean outputBoundingBox(PAN_CtlRange range,
		Faceter faceter, HMatrix hmatrix) {
		if (range == null) {
			Messages.debugMsg("Unable to output invalid bounding box");
			return(false);
		}
		// Corner k takes max X when k is 4-7, max Y when k is 2, 3, 6 or 7, and max Z when k is 1,
		// 2, 5 or 6. For example, corner 6 is (maxX, maxY, maxZ) and corner 0 is (minX, minY,
		// minZ).
		double pts[][] = new double[8][3];
		pts[0][0] = pts[1][0] = pts[2][0] = pts[3][0] = range.getMinX();
		pts[4][0] = pts[5][0] = pts[6][0] = pts[7][0] = range.getMaxX();
		pts[0][1] = pts[1][1] = pts[4][1] = pts[5][1] = range.getMinY();
		pts[2][1] = pts[3][1] = pts[6][1] = pts[7][1] = range.getMaxY();
		pts[0][2] = pts[3][2] = pts[4][2] = pts[7][2] = range.getMinZ();
		pts[1][2] = pts[2][2] = pts[5][2] = pts[6][2] = range.getMaxZ();
		boolean ret = true;
		// ret comes last in the && so every polyline is still sent after an earlier one fails, and
		// the result is false if any one failed.
		for (int i = 0; i < faceIndices.length; i++) {
			final int[] face = faceIndices[i];
			ret = faceter.addPolyline(new Enumeration() {
					// Corners are read from the end of the face array, so each polyline is traced
					// in reverse. Both polylines are closed because each starts and ends on the
					// same corner.
					int remaining = face.length;
					// One point object is reused for every element, and the transform overwrites
					// it in place. The faceter must use each returned point before asking for the
					// next one.
					private PAN_CtlPoint point = new PAN_CtlPoint();
					public boolean hasMoreElements() {
						return(remaining > 0);
					}
					public Object nextElement() throws NoSuchElementException {
						if (!hasMoreElements())
							throw new NoSuchElementException(
								"Out of enumeration scoop");
						point.setPoint(pts[face[--remaining]]);
						return((hmatrix == null)
							? point : hmatrix.transform(point, point));
					}
				}) && ret;
		}
		return(ret);
	}
	
	/**
	 * Sends highlighted faces to a faceter for output.
	 *
	 * @param geom the geometry element that owns the faces
	 * @param index the index of the requested faces
	 * @param type the entity type of the index
	 * @param options specifies the highlight options to influence the output
	 * @param faceter the faceter to which the highlights are sent
	 * @param hmatrix the transform to be applied to the faces 
	 * @return true if successful; false otherwise
	 */
	private boolean outputFaces(GeometryEntity geom, int index, int type,
		HighlightOptions options, Faceter faceter, HMatrix hmatrix) {
		if (geom instanceof GeomSurface) {
			final GeomSurface surface = (GeomSurface)geom;
			final IntIterator faces = (type == 4)
				? surface.getStyle().getCurveIterator(7)
				: (type == 7)
				? Util.succession(index, 1) : null;
			if (faces == null) {
				Messages.debugMsg("Failed to highlight faces: "+
					"Case not supported");
				return(false);
			}
			return(faceter.addTriangles(new Enumeration() {
					private PAN_CtlPoint tri[][] = new PAN_CtlPoint[][]{
						new PAN_CtlPoint[] {new PAN_CtlPoint(),
							new PAN_CtlPoint(), new PAN_CtlPoint()},
						new PAN_CtlPoint[] {new PAN_CtlPoint(),
							new PAN_CtlPoint(), new PAN_CtlPoint()}
					};
					// The next non-empty face is found ahead of time, so hasMoreElements is only a
					// null check and is never true for an empty loop.
					private IntIterator indices = nextFaces();
					// Advances to the next face that passes the filter and has triangles
					private IntIterator nextFaces() {
						IntIterator loop = null;
						// Faces whose geometry type fails the geometric filter are skipped, and so
						// are faces with no loop or an empty loop.
						while (loop == null && faces.hasNext()) {
							int loopIndex = faces.next();
							int faceKind =
								surface.getStyle().getCurveKind(loopIndex);
							if (passesFilter(surface.getStyle().getCurveKind(loopIndex),
								options, true)) {
								loop = surface.getLoopIterator(loopIndex);
								if (loop != null &&
									!loop.hasNext())
									loop = null;
							}
						}
						return(loop);
					}
					public boolean hasMoreElements() {
						return(indices != null);
					}
					public Object nextElement() throws NoSuchElementException {
						if (!hasMoreElements())
							throw new NoSuchElementException(
								"Out of enumeration scoop");
						// tri is reused for every triangle, so the faceter must consume it before
						// the next call.
						surface.transformPoints(indices.next(), tri[0], tri[1]);
						// This moves on to the next face once the current loop runs out, which
						// keeps indices null exactly when nothing is left.
						if (!indices.hasNext())
							indices = nextFaces();
						if (hmatrix != null)
							for (int i = 0; i < 3; i++) {
								for (int j = 0; j < 2; j++)
									hmatrix.transform(tri[j][i], tri[j][i]);
								tri[1][i].normalize();
							}
						return(tri);
					}
				}));
		}
		return(true);
	}
	
	/**
	 * Sends the highlight of a geometry object to a faceter for output.
	 *
	 * @param geom the geometry element whose highlight is sent
	 * @param index the index of the highlighted requested subentity
	 * @param type the type of the index
	 * @param ownerType the entity type of the geometry owner
	 * @param options specifies the highlight options to influence the output
	 * @param faceter the faceter to which the highlights are sent
	 * @param hmatrix the transform to be applied to the faces 
	 * @return true if successful; false otherwise
	 */
	private boolean outputGeometry(GeometryEntity geom, int index, int type, int ownerType,
		HighlightOptions options, Faceter faceter,  HMatrix hmatrix) {
		boolean ret = false;
		// Geometry with bit 1 of its flags set is rejected the same way as a missing geometry.
		if (geom == null || (geom.getFlags() & 1) != 0) {
			Messages.debugMsg("Unable to highlight entities: Geometry not vaild");
			return(false);
		}
		// First the subentity is output only as its own kind (vertex 9, edge 8, face 7). If that
		// is filtered out or fails, every kind the topological filter allows is output instead.
		if (!ret && type == 9)
			ret = passesFilter(9, options, false)
				&& outputVertices(geom, index, type, ownerType, options, faceter, hmatrix);
		if (!ret && type == 8)
			ret = passesFilter(8, options, false)
				&& outputEdges(geom, index, type, ownerType, options, faceter, hmatrix);
		if (!ret && type == 7)
			ret = passesFilter(7, options, false)
				&& outputFaces(geom, index, type, options, faceter, hmatrix);
		if (ret)
			return(ret);
		// Each kind is skipped when it is filtered out. The && stops at the first kind that fails,
		// so the later kinds are not sent.
		ret = (!passesFilter(7, options, false) ||
			outputFaces(geom, index, type, options, faceter, hmatrix)) &&
			(!passesFilter(8, options, false) ||
			outputEdges(geom, index, type, ownerType, options, faceter, hmatrix)) &&
			(!passesFilter(9, options, false) ||
			outputVertices(geom, index, type, ownerType, options, faceter, hmatrix));
		return(ret);
	}
	
	/**
	 * Sends highlighted edges to a faceter for output.
	 *
	 * @param geom the geometry element that owns the edges
	 * @param index the index of the requested edge
	 * @param type the entity type of the index
	 * @param ownerType the entity type of the geometry owner
	 * @param options specifies the highlight options to influence the output
	 * @param faceter the faceter to which the highlights are sent
	 * @param hmatrix the transform to be applied to the edges 
	 * @return true if successful; false otherwise
	 */
	private boolean outputEdges(GeometryEntity geom,
		int index, int type, int ownerType, 
		HighlightOptions options, Faceter faceter,  HMatrix hmatrix) {
		// Shape geometry is output only when its owner type is 6, and it is locked while it is
		// read. Any other shape owner gives false.
		if (geom instanceof GeomShape) {
			if (ownerType == 6) {
				synchronized(geom) {
					return(outputLines((GeomShape)geom, index,
						type, options, faceter, hmatrix));
				}
			}
			return(false);
		}
		// Edge indices come from the whole geometry for type 4, from the face's related edges for
		// type 7, or from the single index for type 8.
		final IntIterator indices = (type == 4)
			? geom.getStyle().getCurveIterator(8)
			: (type == 7)
			? geom.getStyle().getCurveSegments(7, index)
			: (type == 8)
			? Util.succession(index, 1) : null;
		if (indices == null) {
			Messages.debugMsg("Failed to highlight edges: Case not supported");
			return(false);
		}
		// When the style is the geometry itself and geometric type 2 passes the filter, each edge
		// is drawn as a single segment between the first two points of its bounds.
		if (geom.getStyle() == geom && passesFilter(2, options, true))
			return(faceter.addLines(new Enumeration() {
					private PAN_CtlPoint points[] = {
						new PAN_CtlPoint(), new PAN_CtlPoint()
					};
					public boolean hasMoreElements() {
						return(indices.hasNext());
					}
					public Object nextElement() throws NoSuchElementException {
						if (!hasMoreElements())
							throw new NoSuchElementException(
								"Out of enumeration scoop");
						IntIterator subIndices = geom.getBoundsFor(indices.next());
						try {
							geom.getPoint(subIndices.next(), points[0]);
							geom.getPoint(subIndices.next(), points[1]);
							if (hmatrix != null) {
								points[0] = hmatrix.transform(points[0], points[0]);
								points[1] = hmatrix.transform(points[1], points[1]);
							}
						} catch (Exception e) {
							Messages.debugMsg("Failed to highlight edge: "+
								"Invalid ends");
							// An edge whose ends cannot be read produces a null element instead of
							// stopping the enumeration.
							return(null);
						}
						return(points);
					}
				}));
		boolean viaFace = (type == 7);
		// For a face, the face's geometry type decides once for all of its edges. Otherwise each
		// edge is checked by its own edge type.
		boolean passes =  (viaFace) ? passesFilter(
			geom.getStyle().getCurveKind(index), options, true) : false;
		boolean ret = true;
		while (indices.hasNext()) {
			final int anEdgeIndex = indices.next();
			int edgeKind = geom.getStyle().getCurveKind(anEdgeIndex);
			if ((viaFace)
				? passes : passesFilter(edgeKind, options, true)) {
				final IntIterator subIndices = geom.getBoundsFor(anEdgeIndex);
				ret = faceter.addPolyline(new Enumeration() {
						private PAN_CtlPoint point = new PAN_CtlPoint();
						public boolean hasMoreElements() {
							return(subIndices.hasNext());
						}
						public Object nextElement() throws NoSuchElementException {
							if (!hasMoreElements())
								throw new NoSuchElementException(
									"Out of enumeration scoop");
							geom.getPoint(subIndices.next(), point);
							return((hmatrix == null)
								? point : hmatrix.transform(point, point));
						}
					}) && ret;
			}
		}
		return(ret);
	}
	
	/**
	 * Sends highlighted lines of a curve to a faceter for output.
	 *
	 * @param curve the curve element whose lines are output
	 * @param index the index of the requested line
	 * @param type the entity type of the index
	 * @param options specifies the highlight options to influence the output
	 * @param faceter the faceter to which the highlights are sent
	 * @param hmatrix the transform to be applied to the lines 
	 * @return true if successful; false otherwise
	 */
	private boolean outputLines(final GeomShape curve, int index, int type,
		HighlightOptions options, Faceter faceter, HMatrix hmatrix) {
		// A single edge (type 8) uses only its range. Otherwise all lines that pass the geometric
		// filter are used.
		final Enumeration lines = (type == 8)
			? curve.getEnumerationForRange(index, options.getGeometricFilter())
			: curve.getEnumerationForIndices(options.getGeometricFilter());
		if (lines ==  null)
			return(false);
		return(faceter.addLines(new Enumeration() {
				private PAN_CtlPoint points[] = {
					new PAN_CtlPoint(), new PAN_CtlPoint()
				};
				public boolean hasMoreElements() {
					return((lines == null) ? false
						: lines.hasMoreElements());
				}
				public Object nextElement() throws NoSuchElementException {
					if (!hasMoreElements())
						throw new NoSuchElementException(
							"Out of enumeration scoop");
					PAN_CtlPoint pts[] = (PAN_CtlPoint[])lines.nextElement();
					points[0].setPoint(pts[0]);
					points[1].setPoint(pts[1]);
					if (hmatrix != null) {
						points[0] = hmatrix.transform(points[0], points[0]);
						points[1] = hmatrix.transform(points[1], points[1]);
					}
					return(points);
				}
			}));
	}
	
	/**
	 * Sends highlighted vertices to a faceter for output.
	 *
	 * @param geom the geometry element that owns vertices
	 * @param index the index of the requested vertex
	 * @param type the entity type of the index
	 * @param ownerType the entity type of the geometry owner
	 * @param options specifies the highlight options to influence the output
	 * @param faceter the faceter to which the highlights are sent
	 * @param hmatrix the transform to be applied to the vertices 
	 * @return true if successful; false otherwise
	 */
	private boolean outputVertices(GeometryEntity geom, int index,
		int type, int ownerType, HighlightOptions options,
		Faceter faceter, HMatrix hmatrix) {
		if (geom instanceof GeomShape) {
			if (ownerType == 6) {
				synchronized(geom) {
					return(outputPoints((GeomShape)geom, index,
						type, options, faceter, hmatrix));
				}
			}
			return(false);
		}
		// Vertex indices come from the whole geometry for type 4, from the edge's bounds for type
		// 8, or from the single index for type 9.
		final IntIterator indices = (type == 4)
			? geom.getStyle().getCurveIterator(9)
			: (type == 8)
			? geom.getBoundsFor(index)
			: (type == 9)
			? Util.succession(index, 1) : null;
		if (indices == null) {
			Messages.debugMsg("Failed to highlight vertices: "+
				"Case not supported");
			return(false);
		}
		return(faceter.addPoints(new Enumeration() {
				private PAN_CtlPoint point = new PAN_CtlPoint();
				public boolean hasMoreElements() {
					// If geometric type 1 fails the filter, the enumeration is empty from the
					// start.
					return(indices.hasNext() &&
						passesFilter(1, options, true));
				}
				public Object nextElement() throws NoSuchElementException {
					if (!hasMoreElements())
						throw new NoSuchElementException(
							"Out of enumeration scoop");
					geom.getStyle().getPoint(indices.next(), point);
					return((hmatrix == null) ? point : hmatrix.transform(point, point));
				}
			}));
	}
	
	/**
	 * Sends highlighted points of a curve or vertex to a faceter for output.
	 *
	 * @param shape the curve or vertex whose point is output
	 * @param index the index of the requested point
	 * @param type the entity type of the index
	 * @param options specifies the highlight options to influence the output
	 * @param faceter the faceter to which the highlights are sent
	 * @param hmatrix the transform to be applied to the point
	 * @return true if successful; false otherwise
	 */
	private boolean outputPoints(GeomShape shape, int index, int type,
		HighlightOptions options, Faceter faceter, HMatrix hmatrix) {
		final Enumeration points = (type == 8)
			? shape.getAllEnumeration()
			:(type == 9)
			? shape.getEnumerationForIndex(index)
			: shape.getEnumerationAll();
		if (points == null)
			return(false);
		return(faceter.addPoints(new Enumeration() {
				private PAN_CtlPoint point = new PAN_CtlPoint();
				public boolean hasMoreElements() {
					// Points are produced only while geometric type 1 passes the filter.
					return(points.hasMoreElements() &&
						passesFilter(1, options, true));
				}
				public Object nextElement() throws NoSuchElementException {
					if (!hasMoreElements())
						throw new NoSuchElementException(
							"Out of enumeration scoop");
					// The point returned by the shape is transformed in place, and a null point is
					// passed on as null.
					point = (PAN_CtlPoint)points.nextElement();
					return((point == null) ? null
						: (hmatrix == null) ? point : hmatrix.transform(point, point));
				}
			}));
	}
	
	/**
	 * Determines requested entities associated with an entity.
	 *
	 * @param source the entity
	 * @param options specifies the highlight options to influence the choice
	 * @return an array of the requested entities, or null if the entity
	 *         itself is requested
	 */
	private VueEntity[]
	expandEntities(VueEntity source, HighlightOptions options) {
		int type = source.getType();
		// Each case deliberately falls through to the next one
		switch (type) {
			case 1:
				if (passesFilter(2, options, false))
					type = 2;
			case 2:
				if (passesFilter(3, options, false))
					type = 3;
			case 3:
				if (passesFilter(4, options, false) ||
					passesFilter(7, options, false) ||
					passesFilter(8, options, false) ||
					passesFilter(9, options, false))
					type = 4;
		}
		if (type == 4) {
			// An unchanged type means the source itself is the target, and callers then act on it
			// directly instead of recursing.
			if (type == source.getType())
				return(null);
			// Descendants of type 6 are collected together with type 4.
			return(source.getDescendants(new EntityTypeFilter(
				new int[] {4, 6})));
		} else {
			if (type == source.getType())
				return(null);
			return(source.getDescendants(new EntityTypeFilter(type)));
		}
	}
	
	/**
	 * Tells if an item which is a super type of the specified element
	 * passes the defined filters in the highlight options
	 *
	 * @param type the supertype to be checked
	 * @param options the options that tell how to highlight
	 * @param isSubentity true to check the geometric filter; false to check
	 *        the topological filter
	 * @return true if the supertype passes the filter
	 */
	private boolean passesFilter(int type, HighlightOptions options,
		boolean isSubentity) {
		int[] filter = (isSubentity)
			? options.getGeometricFilter()
			: options.getTopologicalFilter();
		// A null filter lets every type pass, while an empty array lets none pass.
		if (filter == null)
			return(true);
		for (int i = 0; i < filter.length; i++) {
			if (filter[i] == type)
				return(true);
		}
		return(false);
	}
	
	/**
	 * Implements the <code>getHighlightOptions</code> method in the
	 * <code>VueHighlight</code> interface.
	 *
	 * @see VueHighlight#getHighlightOptions
	 */
	public HighlightOptions[] getHighlightOptions(VueEntity entity) {
		return(((VueEntityNode)entity).getHighlights());
	}
	
	/**
	 * Implements the <code>createHighlightEntity</code> method in the
	 * <code>VueHighlight</code> interface.
	 *
	 * @see VueHighlight#createHighlightEntity
	 */
	public VueEntity createHighlightEntity(int type, int nativeType,
		VueEntity parentEntity) {
		// Arguments that the node constructor rejects give null instead of an exception.
		try {
			return(new VueEntityNode(type, nativeType, parentEntity));
		} catch (IllegalArgumentException e) {
			return(null);
		}
	}
		
	// Corner orders of two polylines that together trace all twelve box edges
	private static final int faceIndices[][] = {
		{0, 1, 5, 4, 7, 6, 2, 3, 0},
		{1, 0, 4, 5, 6, 7, 3, 2, 1}
	};
}
