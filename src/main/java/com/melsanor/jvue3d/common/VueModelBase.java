package com.melsanor.jvue3d.common;

import com.melsanor.common.PMIProfile;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.AttributeData;
import com.melsanor.core.HMatrix;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Transform;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.AttributeReader;
import com.melsanor.geom3d.ElementStore;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StorageCache;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueConstraintSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.jvue3d.VueMinimumDistance;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueRayTrace;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.jvue3d.strategy.ViewTree;
import com.melsanor.jvue3d.strategy.ScreenSizeStrategy;
import com.melsanor.jvue3d.strategy.ResourceFilter;
import com.melsanor.jvue3d.strategy.ShrinkFilter;
import com.melsanor.jvue3d.strategy.IncrementalFilter;
import com.melsanor.jvue3d.constraints.ConstraintManager;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Common implementation for all VueModel objects.
 */

public abstract class VueModelBase extends VueEntityNode
	implements RequestListener, VueModel {

	// The model client area
	private Rectangle clientRect = null;

	// The Camera/Lighting/Settings object
	private RenderSettings camera = null;

	// The item selector
	private VueSelector selector = null;

	// Ray tracing support
	private VueRayTrace rayTrace = null;

	// Entity highlighter
	private VueHighlight highlight = null;

	// Sectioning manager
	private VueSectioning sectioning = null;

	// Coordinate system list
	private VueCoordinateSystem coordinateSystem = null;

	// View strategy manager
	private StrategyManager strategies;

	// Geometry manager
	private MeshLevelUpdater geometryManager;

	// The entity definitions by type
	private final HashMap definitionsByType= new HashMap(23);

	// An array of the definitions, in order of creation
	private final Vector definitions = new Vector();

	// A table of entities, hashed by ID
	private final IntHashtable entitiesById = new IntHashtable();

	// A component for loading entity attributes
	private AttributeLoader attributeLoader;

	// A table of entity lists, hashed by geometry key
	private final IntHashtable entitiesByGeometry = new IntHashtable();

	// A cache of the model's layer table
	private PAN_LAYER layers[] = null;

	private boolean enabled = true;

	private HierarchyTracker idGenerator = null;

	/**
	 * Creates a new empty model.
	 */
	protected VueModelBase() {
		// The root node uses ID 0, and initComponents registers it in the ID table.
		super(0, 1, null);

		idGenerator = new HierarchyTracker(this);
		initComponents();
		// The geometry manager is created last, after the components it may rely on.
		geometryManager = new MeshLevelUpdater(this);
	}

	/**
	 * Creates a copy of the 3D model. 
	 */
	protected VueModelBase(VueModelBase source) {
		super(0, 1, null);

		// The ID generator is built from the source's generator, so IDs handed out in the copy go
		// on from the source's state.
		idGenerator = new HierarchyTracker(this, source.idGenerator);
		initComponents();
		geometryManager = new MeshLevelUpdater(this,
			source.geometryManager.getMeshCache());

		setGeometry(getGeometry());

		// Here info, attributes and transform are copied from the source. The children are copied
		// next, and only then are the ID table and geometry index rebuilt, because both walk the
		// copied tree.
		info = new EntityBoundingInfo(this, source.info.getBoundingBox(null));

		// copy the attributes store
		attributes = new EntityAttributeStore(this,
			(EntityAttributeStore)source.attributes);
		attributeLoader = source.attributeLoader;

		transform = new EntityTransformImpl(this,
			source.transform.getPartTransform(null));

		// copy the child entities
		copyChildren(source.getChildren());

		rebuildEntityTable();
		rebuildGeometryIndex();

		// Strategies are started only after the tree and the indexes exist. The copy always uses
		// just the screen-size filter and ignores the profile filter choices that
		// loadModelWithProperties makes.
		strategies.getSettings2().setProfile(source.getProfile2());
		strategies.addFilter(new ScreenSizeStrategy(), 0.0);
		strategies.start(source.getJobGroup());
	}

	/**
	 * Initializes private member objects.
	 */
	private void initComponents() {
		camera = new RenderSettings(this);
		selector = new SelectionManager(this);
		rayTrace = new ModelRayTracer(this);
		highlight = new EntityHighlighter(this);
		sectioning = new SectioningManager(this);
		coordinateSystem = new CoordinateSystemList(this);
		strategies = new StrategyManager(this);

		// add to the ID table
		entitiesById.put(getID(), this);
	}

	/**
	 * Cloning is not supported.
	 * 
	 * @return Always null.
	 */
	@Override
	public final VueModel cloneModel() {
		// Always null, so model copies have to be made with the copying constructor.
		return null;
	}

	/**
	 * Gets the geometry of an arbitrary VueEntity.
	 * 
	 * @param en the entity whose geometry we want.
	 * 
	 * @return the <CODE>GeometryEntity</CODE> of the entity.
	 */
	protected final GeometryEntity getEntityGeometry(VueEntity en) {
		return (en instanceof VueEntityNode) ? ((VueEntityNode)en).getGeometry()
			: null;
	}

	/**
	 * Adds the given entity as a child to a given parent entity.
	 * 
	 * @param en The entity to add.
	 * 
	 * @param parent The parent VueEntity.
	 */
	@Override
	public void add(VueEntity en, VueEntity parent) {
		// A parent that is not a VueEntityNode makes this call do nothing, with no event sent.
		if (parent instanceof VueEntityNode) {
			((VueEntityNode)parent).addChild(en);

			// notify listeners: entity created
			notifyListeners(1, en, null);
		}
	}

	/**
	 * Adds the given list of entities as children to a given parent entity.
	 * 
	 * @param entities The list of entities to add.
	 * 
	 * @param parent The parent VueEntity.
	 */
	@Override
	public void add(VueEntity[] entities, VueEntity parent) {
		// A null array and null elements are skipped.
		for (int i = 0; (entities != null) && (i < entities.length); i++) {
			if (entities[i] != null) {
				add(entities[i], parent);
			}
		}
	}

	/**
	 * Deletes the given entity.
	 * 
	 * @param en The entity to delete.
	 */
	@Override
	public void delete(VueEntity en) {
		// The entity and its whole subtree are dropped from the ID table, the geometry index and
		// the definitions before it is detached. If the parent is not a VueEntityNode, the tables
		// are still cleaned but the entity stays attached and no event is sent.
		removeFromEntityTable(en);
		unregisterGeometry(en);
		removeDefinitions(en);

		VueEntity parent = en.getParent();

		if (parent instanceof VueEntityNode) {
			((VueEntityNode)parent).removeChild(en);
			((VueEntityNode)parent).invalidateParentBounds();

			if (getStrategies().getTree() != null) {
				getStrategies().getTree().removeEntity(en);
			}

			// entities deleted
			notifyListeners(2, en, null);
		}
	}

	/**
	 * Deletes the given entities.
	 * 
	 * @param entities The list of entities to delete.
	 */
	@Override
	public void delete(VueEntity[] entities) {
		for (int i = 0; (entities != null) && (i < entities.length); i++) {
			if (entities[i] != null) {
				delete(entities[i]);
			}
		}
	}

	/**
	 * Sets the client rectangle of the VueModel object.
	 * 
	 * @param rect The client rectangle.
	 */
	@Override
	public void setClientRect(Rectangle rect) {
		if (rect == null) {
			Messages.error("Can't set null client rectangle!");
		}
		else {
			// Width and height are forced to be positive and at least 1, so the ratio divisions
			// below and the conversions in worldToClient never divide by zero. The caller's
			// rectangle is changed in place and kept as the client rectangle.
			rect.width = Math.max(Math.abs(rect.width), 1);
			rect.height = Math.max(Math.abs(rect.height), 1);

			if ((clientRect == null)
				|| (clientRect.width != rect.width)
				|| (clientRect.height != rect.height)) {
				// On the first call there is no previous rectangle, so old equals rect, both
				// ratios are 1, and the view range stays unchanged.
				Rectangle old = (clientRect == null) ? rect : clientRect;
				clientRect = rect;

				PAN_CtlRange applyRange = getViewExtents(null);

				if ((applyRange != null) && (old != null)) {
					// Keeps the world-per-pixel scale fixed by growing or shrinking the view range
					// around its centre. For example, widening from 100 to 200 pixels with a range
					// 10 units wide gives dx = (2 - 1) * 10 / 2 = 5; the range min moves by +5 and
					// the max by -5.
					double dx = (((double)rect.width / old.width) - 1)
						* applyRange.width() / 2;
					double dy = (((double)rect.height / old.height) - 1)
						* applyRange.height() / 2;
					applyRange.min.offset(dx, dy);
					applyRange.max.offset(-dx, -dy);
					((RenderSettings)getCamera()).applyClipVolume(applyRange, false);

					// view range changed, notify listeners
					notifyListeners(8, this, null);
				}
			}
		}
	}

	/**
	 * Gets the client rectangle of the VueModel object.
	 * 
	 * @param rectangle The Rectangle object to fill in with the client area of
	 *            the model. If this is null then each call to this method
	 *            requires a new Rectangle object to be created. Otherwise, this
	 *            Rectangle object will be populated with the client area and
	 *            returned.
	 * 
	 * @return The client rectangle.
	 */
	@Override
	public Rectangle getClientRect(Rectangle rectangle) {
		if (clientRect == null) {
			rectangle = null;
		}
		else if (rectangle == null) {
			rectangle = new Rectangle(clientRect);
		}
		else {
			rectangle.setBounds(clientRect);
		}

		return rectangle;
	}

	/**
	 * Sets the view extents of the VueModel for display in the client
	 * rectangle.
	 * 
	 * @param range The range of the extents in world space coordinates.
	 * 
	 */
	@Override
	public void setViewExtents(PAN_CtlRange range) {
		getCamera().setClipVolume(range);

		// view changed, notify listeners
		notifyListeners(8, this, null);
	}

	/**
	 * Gets the view extents of the VueModel.
	 * 
	 * @param range The PAN_CtlRange object, if not null, this object will be
	 *            filled in with the view extents.
	 * 
	 * @return The range of the extents in world space coordinates.
	 */
	@Override
	public PAN_CtlRange getViewExtents(PAN_CtlRange range) {
		return getCamera().getClipVolume(range);
	}

	/**
	 * Converts the model space point into device coordinates.
	 * 
	 * @param pt The point.
	 * 
	 * @param ptViewportPixels if not null then this point will be re-used as
	 *            the destination point.
	 * 
	 * @return The converted point.
	 */
	@Override
	public PAN_CtlPoint worldToClient(PAN_CtlPoint pt, PAN_CtlPoint ptViewportPixels) {
		HMatrix xMatrix = camera.getCompleteTransform2();

		// In a perspective view the complete transform goes to clip space, so the result must be
		// divided by w and mapped from [-1, 1] to pixels. Other views use the matrix output
		// directly. Both branches need setClientRect to have been called first.
		if (getCamera().isPerspectiveView()) {
			double in[] = { pt.x, pt.y, pt.z, 1 };
			double out[] = xMatrix.transform(in, in);

			// A w near zero means the point lies in the camera plane, which has no screen
			// projection, so null is returned instead of an infinite coordinate.
			if (Math.abs(out[3]) < 1.0e-8) {
				return null;
			}

			// scale by the homogeneous coordinate w
			out[0] /= out[3];
			out[1] /= out[3];
			out[2] /= out[3];

			// transform to screen coordinates
			if (ptViewportPixels == null) {
				ptViewportPixels = new PAN_CtlPoint();
			}

			// Maps clip x from -1..1 to 0..width. For example, x = 0 with a width of 800 gives
			// pixel 400 plus the rectangle x. The y axis is flipped because screen y grows
			// downward, and z is mapped to 0..1.
			ptViewportPixels.x = ((out[0] * 0.5) + 0.5) * clientRect.width
				+ clientRect.x;
			ptViewportPixels.y = clientRect.height - (((out[1] * 0.5) + 0.5)
				* clientRect.height + clientRect.y);
			ptViewportPixels.z = (out[2] * 0.5 + 0.5);
		}
		else {
			ptViewportPixels = xMatrix.transform(pt, ptViewportPixels);
		}

		return ptViewportPixels;
	}

	/**
	 * Converts device coordinates to model space coordinates
	 * 
	 * @param pt The point to transform
	 * 
	 * @param ptModelspace if not null then this point will be re-used as the
	 *            destination point.
	 * 
	 * @return The converted point.
	 */
	@Override
	public PAN_CtlPoint clientToWorld(PAN_CtlPoint pt,
		PAN_CtlPoint ptModelspace) {
		HMatrix xMatrix = camera.getInverseTransform();

		if (getCamera().isPerspectiveView()) {
			// This is the reverse of worldToClient: flip y back, rescale the pixels into clip
			// space, apply the inverse matrix, then divide by w.
			double in[] = { pt.x, clientRect.height - pt.y, pt.z, 1 };

			// scale into clip space (x, y, z between -1 and +1)
			in[0] = (in[0] - clientRect.x) / clientRect.width * 2 - 1;
			in[1] = (in[1] - clientRect.y) / clientRect.height * 2 - 1;
			in[2] = in[2] * 2 - 1;

			double[] out = xMatrix.transform(in, in);

			if (Math.abs(out[3]) < 1.0e-8) {
				return null;
			}

			if (ptModelspace == null) {
				ptModelspace = new PAN_CtlPoint();
			}

			ptModelspace.x = out[0] / out[3];
			ptModelspace.y = out[1] / out[3];
			ptModelspace.z = out[2] / out[3];
		}
		else {
			ptModelspace = xMatrix.transform(pt, ptModelspace);
		}

		return ptModelspace;
	}

	/**
	 * Gets the camera implementation of the VueCamera interface.
	 * 
	 * @return The VueCamera camera.
	 */
	@Override
	public VueCamera getCamera() {
		return camera;
	}

	/**
	 * Gets the lighting implementation of the VueLighting interface.
	 * 
	 * @return the VueLighting lighting.
	 */
	@Override
	public VueLighting getLighting() {
		return camera;
	}

	/**
	 * Gets the settings implementation of the VueSettings interface.
	 * 
	 * @return the VueSettings settings.
	 */
	@Override
	public VueSettings getSettings() {
		return camera;
	}

	/**
	 * Gets the the VueSelector selector.
	 * 
	 * @return The VueSelector selector.
	 */
	@Override
	public VueSelector getSelector() {
		return selector;
	}

	/**
	 * Gets the the VueRayTrace rayTrace.
	 * 
	 * @return The VueRayTrace rayTrace.
	 */
	@Override
	public VueRayTrace getRayTrace() {
		return rayTrace;
	}

	/**
	 * Gets the VueHighlight highlight.
	 * 
	 * @return The VueHighlight highlight.
	 */
	@Override
	public VueHighlight getHighlight() {
		return highlight;
	}

	/**
	 * Clears the current selection.
	 */
	protected void clearSectionCache() {
		((SelectionManager)getSelector()).clearSelection();
	}

	/**
	 * Gets the VueSectioning sectioning.
	 * 
	 * @return The VueSectioning sectioning.
	 */
	@Override
	public VueSectioning getSectioning() {
		return sectioning;
	}

	/**
	 * Gets the VueCoordinateSystem.
	 * 
	 * @return the VueCoordinateSystem.
	 */
	@Override
	public VueCoordinateSystem getCoordinateSystem() {
		return coordinateSystem;
	}

	/**
	 * Gets the minimum distance. Not supported.
	 * 
	 * @param entities An array of the first set of entities to use for
	 *            comparison.
	 * 
	 * @param entities2 An array of the second set of entities to use for
	 *            comparison.
	 * 
	 * @return Always null.
	 */
	@Override
	public VueMinimumDistance getMinimumDistance(VueEntity[] entities,
		VueEntity[] entities2) {
		return null;
	}

	/**
	 * Get mass properties of an array of entities.
	 * 
	 * @param entities - The array of entities to get Mass Properties for. If
	 *            this is null then mass properties for the model are returned
	 * 
	 * @return The mass properties for the given entities.
	 */
	@Override
	public VueMassProperties getMassProperties(VueEntity[] entities) {
		if (entities == null) {
			entities = new VueEntity[] { this };
		}

		prepareEntities(entities);

		EntityMassProperties props = new EntityMassProperties(entities);
		VueEntityAttributes attrs = getEntityAttributes();

		Object value = attrs.getEffectiveAttribute(
			VueModelAttributes.ATTRIB_SHEET_LOGIC);
		if (value != null) {
			props.setSheetLogic(((Integer)value).intValue());
		}

		value = attrs.getEffectiveAttribute(
			VueModelAttributes.ATTRIB_MESH_LOGIC);
		if (value != null) {
			props.setMeshLogic(((Integer)value).intValue());
		}

		return props;
	}

	/**
	 * Gets the VueConstraintSystem.
	 * 
	 * @return VueConstraintSystem The VueConstraintSystem.
	 */
	@Override
	public VueConstraintSystem getConstraintSystem() {
		// A new constraint manager is made on each call; nothing is shared between calls.
		return new ConstraintManager();
	}

	/**
	 * Gets the model entity with the given id.
	 * 
	 * @param entityID The ID of the entity to find.
	 * 
	 * @return The entity with the given id else null if not found.
	 */
	@Override
	public VueEntity getEntity(int entityID) {
		synchronized (entitiesById) {
			return (VueEntity)entitiesById.get(entityID);
		}
	}

	/**
	 * Gets the AttributeLoader
	 * 
	 * @return The AttributeLoader
	 */
	protected AttributeLoader getSectionScale() {
		// Sets the model on the loader on every access before returning it.
		attributeLoader.setModel(this);

		return attributeLoader;
	}

	/**
	 * Converts a 3D model space point to a 2D image space point
	 * 
	 * @param world The 3D model point.
	 * @param view If not null this point will be reused as the destination of
	 *            the transform.
	 * @return The 2D screen point.
	 */
	private PAN_CtlPoint worldToView(PAN_CtlPoint world, PAN_CtlPoint view) {
		return camera.worldToDevice(world, view);
	}

	/**
	 * Converts a 2D screen point to a 3D model space point.
	 * 
	 * @param view The 2D screen point.
	 * @param world If not null this point will be reused as the destination of
	 *            the transform.
	 * @return The 3D model point.
	 */
	private PAN_CtlPoint viewToWorld(PAN_CtlPoint view, PAN_CtlPoint world) {
		return camera.deviceToWorld(view, world);
	}

	/**
	 * Gets the complete model space to view transformation
	 * 
	 * @param xform the complete model space to view transformation.
	 * 
	 * @return The complete model space to view transformation.
	 */
	protected Transform getWorldToClientTransform(HMatrix xform) {
		HMatrix xMatrix = camera.getCompleteTransform2();

		if (xform == null) {
			xform = new HMatrix(xMatrix);
		}
		else {
			xform.setMatrix(xMatrix);
		}

		return xform;
	}

	/**
	 * Gets the complete view to model space transformation.
	 * 
	 * @param xform the complete view to model space transformation.
	 * 
	 * @return the complete view to model space transformation.
	 */
	protected Transform getClientToWorldTransform(HMatrix xform) {
		HMatrix xMatrix = camera.getInverseTransform();

		if (xform == null) {
			xform = new HMatrix(xMatrix);
		}
		else {
			xform.setMatrix(xMatrix);
		}

		return xform;
	}

	/**
	 * Posts a model event detail asynchronously.
	 * 
	 * @param event The ID of the model event
	 * 
	 * @param child The child (primary) object
	 * 
	 * @param detail The detail of the event
	 */
	protected void notifyListeners(int event, Object child, Object detail) {
		postEventDetail(event, child, detail, false);
	}

	/**
	 * Handles an out of memory error
	 */
	public void handleOutOfMemoryError() {
		postEvent(4, 9002, "OUT_OF_MEMORY_ERROR");
	}

	/**
	 * Handles a low memory warning
	 */
	public void handleOutOfMemoryWarning() {
		postEvent(4, 9002, "OUT_OF_MEMORY_WARNING");
	}

	/**
	 * Returns the profile settings available to the model.
	 * 
	 * @return The profile settings for the model.
	 */
	public abstract Profile getProfile2();

	/**
	 * Returns an InputStream to read the given document.
	 * 
	 * @param id The document identifier.
	 * 
	 * @return An input stream to read the document.
	 */
	public abstract InputStream openStream(String id);

	/**
	 * Posts an event to the model.
	 * 
	 * @param priority The event priority to give the event.
	 * 
	 * @param id The event id.
	 * 
	 * @param message The message of the event.
	 */
	protected abstract void postEvent(int priority, int id, Object message);

	/**
	 * Posts an event detail to the model.
	 * 
	 * @param eventID The ID of the event.
	 * 
	 * @param object The object of the event.
	 * 
	 * @param value A value to associate with the event.
	 * 
	 * @param synchronous Whether or not this is a synchronous event.
	 */
	protected abstract void postEventDetail(int eventID, Object object,
		Object value, boolean synchronous);

	/**
	 * Puts a named property into whatever object is hosting the model.
	 * 
	 * @param name The name of the property to put.
	 * 
	 * @param value The value of the property to put.
	 */
	protected abstract void putProperty(String name, String value);

	/**
	 * Called to reload the model layers.
	 * 
	 * @return The list of layers.
	 */
	protected abstract PAN_LAYER[] loadLayers();

	/**
	 * Gets the job group for the model.
	 * 
	 * @return The JobGroup containing jobs used by the model.
	 */
	protected abstract JobGroup getJobGroup();

	/**
	 * Gets the request handler job.
	 * 
	 * @return The request handler job.
	 */
	protected abstract RequestHandlerJob getRequestHandlerJob();

	/**
	 * Applies an update to the given geometry.
	 * 
	 * @param geom The geometry to update.
	 * 
	 * @param mask The mask of flags to apply to the geometry.
	 * 
	 * @param scaling The view scaling value.
	 */
	protected abstract void applyGeometryTransform(GeometryEntity geom,
		int mask, double scaling);

	/**
	 * Applies the given mask to the geometry.
	 * 
	 * @param geom The geometry to apply the flags to.
	 * 
	 * @param mask The mask to apply to the geometry.
	 */
	protected abstract void applyGeometryFlags(GeometryEntity geom, byte mask);

	/**
	 * Requests entities in the model be prepared.
	 * 
	 * @param entities The entities to prepare.
	 */
	protected abstract void prepareEntities(VueEntity[] entities);

	/**
	 * Retrieves entity attribute data in bytes.
	 * 
	 * @param entityID An array of entities to load.
	 * 
	 * @return The serialized entity attributes.
	 * 
	 * @throws VueRemoteException If the data can't be retrieved.
	 */
	protected abstract byte[] getEntityAttributeBytes(int[] entityID)
		throws VueRemoteException;

	/**
	 * Sets the visibility state of an array of entities.
	 * 
	 * @param visibility The visibility state.
	 * 
	 * @param entityID the array of entity IDs to update.
	 */
	protected abstract void setEntityVisibility(int visibility, int[] entityID);

	/**
	 * Creates a storage cache reader used to load model data.
	 * 
	 * @return The storage cache reader.
	 */
	protected abstract StorageCache createReader();

	/**
	 * Updates the model.
	 */
	public abstract void updateModel();

	/**
	 * Gets the model data as bytes.
	 * 
	 * @return The model data as bytes.
	 * 
	 * @throws VueRemoteException If the data can't be retrieved.
	 */
	protected abstract byte[] getModelBytes() throws VueRemoteException;

	/**
	 * Gets the model properties for the model
	 * 
	 * @return The model properties for the model
	 */
	protected abstract Map getModelProperties();

	/**
	 * Gets whether or not this entity is visible due to its layer setting. This
	 * is used by isEntityVisible(VueEntity) to validate visibility of an
	 * entity.
	 * 
	 * @param entity The entity to check the layer visibility state for.
	 * 
	 * @return True if the layer allows the entity to be displayed; false if not.
	 */
	private boolean isLayerVisible(VueEntity entity) {
		boolean visible = true;

		// The layer table is loaded lazily and stays cached until resetLayers. A null result from
		// loadLayers leaves it null, so loading is tried again on every call.
		if (layers == null) {
			loadLayerTable();
		}

		final int count = (layers == null) ? 0 : layers.length;

		// An entity is hidden only when its layer index is inside the table and points to a layer
		// whose state is 0. Missing attributes, a bad index or an empty slot all count as visible.
		if ((count > 0) && (entity.getEntityAttributes() != null)) {
			Object attr = entity.getEntityAttributes()
				.getPartAttribute(VueEntityAttributes.ATTRIB_LAYERINDEX);

			if ((attr != null) && (attr instanceof Integer)) {
				int index = ((Integer)attr).intValue();

				if ((index >= 0) && (index < count)) {
					PAN_LAYER layer = layers[index];
					if (layer != null) {
						visible = (layer.getState() != 0);
					}
				}
			}
		}

		return visible;
	}

	/**
	 * Resets the layers.
	 */
	protected void resetLayers() {
		layers = null;
	}

	/**
	 * Builds the layer table, indexed by layer ID.
	 */
	private void loadLayerTable() {
		PAN_LAYER[] loadedLayers = loadLayers();

		if (loadedLayers == null) {
			return;
		}

		if (loadedLayers.length == 0) {
			layers = new PAN_LAYER[0];
			return;
		}

		int max = 0;

		for (int i = 0; i < loadedLayers.length; i++) {
			max = Math.max(max, (int)loadedLayers[i].getID());
		}

		// The table is indexed by layer ID, so IDs can leave null gaps. A negative ID throws, and
		// very large IDs make a matching large array.
		layers = new PAN_LAYER[max + 1];

		for (int i = 0; i < loadedLayers.length; i++) {
			int id = (int)loadedLayers[i].getID();
			layers[id] = loadedLayers[i];
		}
	}

	/**
	 * Checks whether any descendant with geometry is visible.
	 */
	protected boolean hasVisibleDescendant(VueEntity entity) {
		boolean ret = false;

		if (entity.getChildCount() > 0) {
			VueEntity[] children = entity.getChildren();

			// The search stops at the first visible child with geometry, checking depth-first
			// through the children.
			for (int i = 0; (!ret) && (children != null)
				&& (i < children.length); i++) {
				if (children[i].getGeometry() != null) {
					ret = isEntityVisible(children[i]);
				}

				if (!ret) {
					ret = hasVisibleDescendant(children[i]);
				}
			}
		}

		return ret;
	}

	/**
	 * Checks whether the layers of all ancestors of the entity are visible.
	 * 
	 * @param child The entity whose ancestors are checked.
	 * @return True if all ancestors are on visible layers.
	 */
	private boolean isAncestorVisible(VueEntity child) {
		boolean ret = true;
		VueEntity ancestor = child.getParent();

		while (ret && (ancestor != null)) {
			ret = isLayerVisible(ancestor);
			ancestor = ancestor.getParent();
		}

		return ret;
	}

	/**
	 * Gets whether or not the given entity is visible based on the flags and
	 * property attributes for the particular entity, as well as the layer
	 * visibility state.
	 * 
	 * @param entity The entity to check for visibility.
	 * 
	 * @return true If the entity is visible.
	 */
	public boolean isEntityVisible(VueEntity entity) {
		if (entity == null) {
			Messages.debugMsg("Failed to check entity visibility: "
				+ "Entity not valid");
			return false;
		}

		return Vue3DUtil.isVisible(entity)
			&& Vue3DUtil.isDisplayable(entity)
			&& isLayerVisible(entity);
	}

	/**
	 * Reads mesh data from the stream, refreshes the initial bounds of entities whose geometry
	 * range moved by more than 0.0001, then tells the strategies and listeners. Every error,
	 * including OutOfMemoryError, is logged rather than thrown, and the finally block always
	 * finishes the requests and triggers the strategies, so a failed read still releases the
	 * pending requests.
	 */
	public void processModelData(ModelDataRequest[] reqs, InputStream in) {
		Vector fgemptyreqs = new Vector();

		try {
			if (in != null) {
				Vector entityVector = new Vector();

				// The group offset is taken from the first request only, so all requests in one
				// call are expected to share it; an empty reqs array throws here and ends up in
				// the catch below.
				ModelStreamReader.readMeshData(this, entityVector, in,
					reqs[0].getGroupID() - reqs[0].getNativeGroupID(),
					fgemptyreqs);

				int vcount = entityVector.size();
				if (vcount > 0) {
					VueEntityNode[] entities = new VueEntityNode[vcount];
					entityVector.copyInto(entities);

					PAN_CtlRange range = new PAN_CtlRange();
					PAN_CtlRange inr = new PAN_CtlRange();

					for (int i = 0; i < entities.length; i++) {
						VueEntityNode ve = entities[i];
						if ((ve.getGeometry() != null)
							&& (ve.getGeometry().getRange(range) != null)) {
							// Only entities of type 5 get their stored initial bounding box
							// replaced; for the rest only the parent bounds are invalidated, so
							// the cached ancestor ranges get recomputed.
							if (!range.equals(ve.getEntityInfo()
								.getInitialBoundingBox(inr), 0.0001)) {
								if (ve.getType() == 5) {
									((EntityBoundingInfo)ve.getEntityInfo())
										.setInitialBoundingBox(range);
								}

								ve.invalidateParentBounds();
							}
						}
					}

					getStrategies().updateEntities(entities);
					notifyListeners(3, entities, null);
				}
			}
		}
		catch (Throwable ex) {
			Messages.error("Error while processing model data", ex);

			// The instanceof test is already false for null.
			if ((ex != null) && (ex instanceof OutOfMemoryError)) {
				handleOutOfMemoryError();
			}
		}
		finally {
			// Runs after errors as well; fgemptyreqs holds whatever requests the reader managed to
			// add before any failure.
			if (reqs != null) {
				finishRequests(reqs, fgemptyreqs);
			}

			getStrategies().triggerNow();
		}
	}

	public PAN_CtlPoint worldToClientPoint(PAN_CtlPoint pt,
		PAN_CtlPoint ptViewportPixels) {
		return worldToClient(pt, ptViewportPixels);
	}

	/**
	 * Converts the model space polygon into device coordinates.
	 * 
	 * @param source The points to transform.
	 * 
	 * @param dest The transformed points.
	 * 
	 * @return dest.
	 */
	@Override
	public PAN_CtlPolygon worldToClient(PAN_CtlPolygon source, PAN_CtlPolygon dest) {
		if (dest == null) {
			dest = new PAN_CtlPolygon(source.npoints);
		}

		dest.ensureCapacity(source.npoints);
		dest.bounds = null;

		for (int i = 0; i < source.npoints; i++) {
			worldToClient(source.points[i], dest.points[i]);
		}

		dest.npoints = source.npoints;

		return dest;
	}

	public PAN_CtlPoint clientToWorldPoint(PAN_CtlPoint pt,
		PAN_CtlPoint ptModelspace) {
		return clientToWorld(pt, ptModelspace);
	}

	/**
	 * Converts device coordinates to model space coordinates
	 * 
	 * @param source The points to transform.
	 * 
	 * @param dest The transformed points.
	 * 
	 * @return dest.
	 */
	@Override
	public PAN_CtlPolygon clientToWorld(PAN_CtlPolygon source, PAN_CtlPolygon dest) {
		if (dest == null) {
			dest = new PAN_CtlPolygon(source.npoints);
		}

		dest.ensureCapacity(source.npoints);
		dest.bounds = null;

		for (int i = 0; i < source.npoints; i++) {
			clientToWorld(source.points[i], dest.points[i]);
		}

		dest.npoints = source.npoints;

		return dest;
	}

	/**
	 * Returns model equality.
	 * 
	 * @param obj The model to compare against.
	 * 
	 * @return True if the two models are the same, False otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		return (this == obj);
	}

	public void loadModel(byte[] modelStructure, int maxMemUnitIndex)
		throws IOException, InterruptedException {
		ModelStreamReader.loadEntityDefinitions(this, modelStructure,
			maxMemUnitIndex);
	}

	/**
	 * A null structure returns null without triggering. A null parent attaches the new subtree to
	 * the model root. A scaling of 1.0 leaves the part transform untouched; any other value is
	 * applied uniformly on top of the existing part transform, or on top of the identity when
	 * there is none.
	 */
	public VueEntity loadEntity(VueEntity parent, byte[] modelStructure,
		double scaling) throws IOException, InterruptedException {
		if (modelStructure == null) {
			return null;
		}

		if (parent == null) {
			parent = this;
		}

		VueEntity ve = ModelStreamReader.loadTree(parent, modelStructure, idGenerator);
		if (ve != null) {
			if (scaling != 1.0) {
				HMatrix mat = ((EntityTransformImpl)ve.getEntityTransform())
					.getPartTransform(null);
				if (mat == null) {
					mat = HMatrix.IDENTITY();
				}

				mat.scale(scaling, scaling, scaling, false);
				((EntityTransformImpl)ve.getEntityTransform())
					.setPartTransform(mat);
			}

			((EntityTransformImpl)ve.getEntityTransform())
				.updateTransforms(false, true);

			((VueEntityNode)parent).invalidateParentBounds();
			((VueEntityNode)ve).invalidateParentBounds();

			ViewTree tree = getStrategies().getTree();
			if (tree != null) {
				// The view tree may not exist yet before the strategies start, so the new subtree
				// is added to it only when it is present.
				tree.addEntity(tree.getNode(parent), ve);
			}

			getSectionScale().createLoader(ve.getID());

			// entity created
			notifyListeners(1, ve, null);
		}

		getStrategies().triggerNow();

		// When the initial visibility is 0, the PMI view visibility stored on the model is pushed
		// down into the new subtree.
		if ((ve != null) && (0 == idGenerator.getInitialVisibility())) {
			int[] pmiVisibility = (int[])getEntityAttributes()
				.getUserAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY);
			((EntityAttributeStore)ve.getEntityAttributes())
				.applyPmiViewVisibility(pmiVisibility);
		}

		return ve;
	}

	/**
	 * The tree must be parsed before the strategies start and before highlightList runs, because
	 * highlightList reads the view tree's type-5 count.
	 */
	public void loadModelWithProperties(byte[] modelStructure, Map props)
												throws IOException, InterruptedException {
		// parse the byte array into the model
		ModelStreamReader.loadTree(null, modelStructure, idGenerator);
		getStrategies().getSettings2().setProfile(getProfile2());

		getStrategies().addFilter(new ScreenSizeStrategy(), 0.0);
		// With the 3DPolicyManager option (true by default) the resource and shrink filters are
		// added; otherwise the incremental filter is added instead.
		if (getProfile2().getBoolean("Options", "3DPolicyManager", true)) {
			getStrategies().addFilter(new ResourceFilter(), 0.0);
			getStrategies().addFilter(new ShrinkFilter(), 0.0);
		}
		else {
			getStrategies().addFilter(new IncrementalFilter(), 0.0);
		}
		getStrategies().start(getJobGroup());

		highlightList(0 == idGenerator.getInitialVisibility());

		// The mass-property logic options default to -1, and only values that isValidLogic accepts
		// are stored as model attributes.
		int mmb = getProfile2().getInteger("Options", "3DMASSPROP_MESH_BEHAVIOR",
			-1);
		if (EntityMassProperties.isValidLogic(mmb)) {
			getEntityAttributes().setUserAttribute(
				VueModelAttributes.ATTRIB_MESH_LOGIC, new Integer(mmb));
		}

		mmb = getProfile2().getInteger("Options",
			"3DMASSPROP_SHEET_BEHAVIOR", -1);
		if (EntityMassProperties.isValidLogic(mmb)) {
			getEntityAttributes().setUserAttribute(
				VueModelAttributes.ATTRIB_SHEET_LOGIC, new Integer(mmb));
		}

		// The attribute loader exists only after this point, so getSectionScale,
		// processAttributeData and ensureEntityAttributes throw a NullPointerException if called
		// before the model is loaded.
		attributeLoader = new AttributeLoader(createReader(), this);
		attributeLoader.resetRoot();

	}

	/**
	 * Sets up the PMI view and tree visibility from the profile.
	 */
	private void highlightList(boolean forceUpdate) {
		PMIProfile pmiProfile = new PMIProfile();
		pmiProfile.setProfile(getProfile2());

		// We use the PMIProfile class to get the visibility flags.
		if (forceUpdate) {
			int[] visible = pmiProfile.getViewVisibility();
			SMConfiguration sm = new SMConfiguration();
			sm.setProfile(getProfile2());

			// Get the PmiInitialVisibility flag
			if (!sm.getPmiInitialVisibility()) {
				// Get pmi annotation threshold data and
				// get entity number
				int pmiAnnotations = sm.getPmiThreshold();
				// This needs the view tree, so it has to run after the strategies are started.
				int type5Num = getStrategies().getTree().getType5Count();
				if ((pmiAnnotations > 0) && (type5Num > pmiAnnotations)) {
					for (int i = 0; (visible != null) && (i < visible.length); i++) {
						// When the number of type-5 entities is above the positive threshold,
						// every view visibility flag except index 11 is set to 0.
						if (i == 11) {
							continue;
						}

						// Hide all other views.
						visible[i] = 0;
					}
				}
			}
			getEntityAttributes().setUserAttribute(
				VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY, visible);
		}

		boolean[] treeEntityVisible = pmiProfile.getTreeVisibility();

		((EntityAttributeStore)getEntityAttributes()).setAttribute(
			VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY,
			treeEntityVisible, false, true);
	}

	public StrategyManager getStrategies() {
		return strategies;
	}

	/**
	 * Refreshes the geometry of the given entity and all its descendants.
	 * 
	 * @param entity The entity to refresh.
	 */
	private void refreshEntity(VueEntity entity) {
		// Refresh this entity and all sub-entities.
		GeometryEntity ge = entity.getGeometry();
		if (ge != null) {
			geometryManager.refreshLevelWithDistance(ge,
				0, 0.0, true);
		}

		VueEntity[] children = entity.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				refreshEntity(children[i]);
			}
		}
	}

	/**
	 * Refreshes the geometry of all entities of the model.
	 */
	public void dispose() {
		// Refreshes every entity's geometry at level 0 with no deviation.
		refreshEntity(this);
	}

	/**
	 * Disposes the entity by releasing entity information that was otherwise
	 * cached on the model.
	 * 
	 * @param keepValues Properties defined as special objects which should not
	 *            be cleared.
	 */
	@Override
	public void dispose(Map keepValues) {
		// This clears components and tables but not clientRect, coordinateSystem or layers. After
		// this call getStrategies and the geometry manager return null.
		super.dispose(keepValues);

		selector = null;
		rayTrace = null;
		highlight = null;
		sectioning = null;
		camera = null;

		if (geometryManager != null) {
			geometryManager.release();
			geometryManager = null;
		}

		if (strategies != null) {
			strategies.reset();
			strategies = null;
		}

		definitionsByType.clear();
		definitions.clear();

		entitiesById.clear();
		entitiesByGeometry.clear();

		attributeLoader = null;
	}

	/**
	 * Sets node modifiers for the model.
	 * 
	 * @param modifiers node modifiers for the model.
	 * 
	 * @param conflictResolveMask Resolves which modifier takes precedence on
	 *            conflicting properties.
	 */
	@Override
	public void setModifiers(NodeModifier[] modifiers, int conflictResolveMask) {
		Vector chVector = new Vector();

		// ------------------------------------------------
		// Now apply the set of modifiers to the tree,
		// starting at the root
		// ------------------------------------------------
		HashMap map = null;
		if (modifiers != null) {
			// The modifiers are keyed by entity ID. A later modifier with a duplicate ID replaces
			// an earlier one.
			map = new HashMap(modifiers.length + 1, 1.0f);
			for (int i = 0; i < modifiers.length; ++i) {
				map.put(new Integer(modifiers[i].getID()), modifiers[i]);
			}
		}
		applyModifiers(null, this, map, null, false, conflictResolveMask, chVector);

		if (chVector.size() > 0) {
			VueEntity[] chArray = new VueEntity[chVector.size()];
			chVector.copyInto(chArray);

			// entity modifiers changing
			postEventDetail(28, chArray, null, false);
		}
	}

	/**
	 * A helper method.
	 * 
	 * @param parent parent entity of current node.
	 * 
	 * @param child current node we wish to set the modifiers for.
	 * 
	 * @param modifiers map of modifiers from entity ID to NodeModifier.
	 * 
	 * @param prevMod parent node modifier.
	 * 
	 * @param prevChanged whether or not the parent is changed.
	 * 
	 * @param conflictResolvemask mask of properties to reset if not set by a
	 *            modifier.
	 * 
	 * @param chVector vector of changed entities.
	 */
	private void applyModifiers(VueEntity parent, VueEntity child,
		Map modifiers, NodeModifier prevMod, boolean prevChanged,
		int conflictResolvemask, Vector chVector) {
		// Look for the modifier for this child (child ID "w" modifiers case)
		NodeModifier currentMod = null;
		// A modifier found for this entity's own ID wins. Otherwise the parent's modifier is
		// inherited and applied in secondary mode. With no modifier at all, only the conflict mask
		// resets are applied.
		final boolean inheritedMod;
		if (modifiers != null) {
			currentMod = (NodeModifier)modifiers.get(new Integer(child.getID()));
		}
		if (currentMod == null) {
			// Modifier with "*" or tree level selection case
			inheritedMod = true;
			currentMod = prevMod;
		}
		else {
			// Modifier with an appropriate child ID
			inheritedMod = false;
		}

		// ------------------------------------------------
		// apply current node modifier
		// ------------------------------------------------
		boolean changed = false;
		if (currentMod != null) {
			changed = applyModifier(child, currentMod, inheritedMod,
				conflictResolvemask, false, false);
		}
		else {
			changed = applyFlags(child, conflictResolvemask, false, false);
		}

		// A change on an ancestor marks every descendant as changed too, so the whole subtree is
		// reported in the change event.
		if (changed || prevChanged) {
			chVector.addElement(child);
		}

		if (child.getChildCount() > 0) {
			VueEntity[] entities = child.getChildren();
			// The loop bound is getChildCount, so it is expected to match the length of the array
			// returned by getChildren.
			for (int i = 0; i < child.getChildCount(); i++) {
				applyModifiers(child, entities[i], modifiers, currentMod,
					changed || prevChanged, conflictResolvemask, chVector);
			}
		}
	}

	/**
	 * Applies a modifier to an entity.
	 * 
	 * @param entity The entity to apply the modifier to.
	 * 
	 * @param modifier the modifier to apply.
	 * 
	 * @param secondary true if the modifier is inherited from the parent.
	 * 
	 * @param conflictMask mask of properties to reset if not set by the
	 *            modifier.
	 * 
	 * @param permanent whether or not the node is permanently modified.
	 * 
	 * @param notify whether to notify listeners.
	 * 
	 * @return True if anything changed, else false.
	 */
	private boolean applyModifier(VueEntity entity, NodeModifier modifier,
	boolean secondary, int conflictMask, boolean permanent, boolean notify) {
		if ((entity == null) || (modifier == null)) {
			return false;
		}

		boolean anythingChanged = false;

		// --- update entity transform
		if ((modifier.getType() & 0x80) != 0) {
			// An inherited transform or geometry is not applied again to the child; the child is
			// only reported as changed, because it takes the value through the hierarchy.
			if (!secondary) {
				anythingChanged = applyEntityTransform(entity,
					modifier.getTransform(), permanent, true)
					|| anythingChanged;
			}
			else {
				// Modifiers were changed on parent level but this node
				// is changed because it had no transform
				anythingChanged = true;
			}
		}
		else if ((conflictMask & 0x80) != 0) {
			anythingChanged = applyEntityTransform(entity, null, permanent, true)
				|| anythingChanged;
		}

		// --- update geometry id
		if ((modifier.getType() & 0x10) != 0) {
			if (!secondary) {
				int geomId = modifier.getGeometryID();
				// Geometry IDs of 0 or below are treated as no geometry, which clears the
				// attribute.
				Integer gid = (geomId > 0) ? new Integer(geomId) : null;
				anythingChanged = applyGeometryId(entity, gid, permanent)
					|| anythingChanged;
			}
			else {
				// Modifiers were changed on parent level but this node
				// is changed because it had no geometry attached to it
				anythingChanged = true;
			}
		}
		else if ((conflictMask & 0x10) != 0) {
			anythingChanged = applyGeometryId(entity, null, permanent)
				|| anythingChanged;
		}

		// --- update color
		if (((modifier.getType() & 2) != 0)
			&& (modifier.getColor() != -1)) {
			Color color = new Color(Util.winToJRGB(modifier.getColor()));

			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_COLOR, color, permanent, notify)
				|| anythingChanged;
		}
		else if ((conflictMask & 2) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_COLOR, null, permanent, notify)
				|| anythingChanged;
		}

		// --- update translucency
		if (((modifier.getType() & 4) != 0)
			&& (modifier.getTranslucency() != -1)) {
			Double alpha = new Double(modifier.getTranslucency());

			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_TRANSPARENCY, alpha, permanent, notify)
				|| anythingChanged;
		}
		else if ((conflictMask & 4) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_TRANSPARENCY, null, permanent, notify)
				|| anythingChanged;
		}

		// --- update visibility
		if ((modifier.getType() & 1) != 0) {
			Boolean b = (modifier.getVisibility()) ? Boolean.TRUE : Boolean.FALSE;
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_VISIBILITY, b, permanent, notify)
				|| anythingChanged;
		}
		else if ((conflictMask & 1) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_VISIBILITY, null, permanent, notify)
				|| anythingChanged;
		}

		// --- update render mode
		if (((modifier.getType() & 8) != 0)
			&& (modifier.getRenderMode() != -1)) {
			Integer rm = new Integer(modifier.getRenderMode());

			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_RENDERMODE, rm, permanent, notify)
				|| anythingChanged;
		}
		else if ((conflictMask & 8) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_RENDERMODE, null, permanent, notify)
				|| anythingChanged;
		}

		// --- update sectioning state
		if (((modifier.getType() & 0x20) != 0)
			&& (!secondary || modifier.getOptionCreateSection())) {
			SectioningOptions sop = null;

			if (modifier.getSectionPoint() != null) {
				sop = new SectioningOptionsImpl();
				sop.setOptionShowFront(modifier.getOptionShowFront());
				sop.setOptionShowBack(modifier.getOptionShowBack());
				sop.setOptionShowEdges(modifier.getOptionShowEdges());
				sop.setPlaneOrigin(modifier.getSectionPoint());
				sop.setPlaneNormal(modifier.getSectionNormal());
				sop.setOptionCreateSection(modifier.getOptionCreateSection());
				sop.setOptionShowShadedSection(modifier.isSectionShaded());
				sop.enable(modifier.isEnabled());
			}

			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_SECTION, sop, permanent, notify)
				|| anythingChanged;
		}
		else if ((conflictMask & 0x20) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_SECTION, null, permanent, notify)
				|| anythingChanged;
		}

		return anythingChanged;
	}

	/**
	 * Resets the flagged properties of an entity.
	 * 
	 * @param entity The entity to apply the flags to.
	 * 
	 * @param flags The attribute flags to apply to the entity.
	 * 
	 * @param secondary Passed on as the secondary state of the attributes.
	 * 
	 * @param permanent Whether or not the flags are permanent.
	 * 
	 * @return True if anything changed, else False.
	 */
	private boolean applyFlags(VueEntity entity, int flags, boolean secondary,
		boolean permanent) {
		boolean anythingChanged = false;

		// --- update entity transform
		if ((flags & 0x80) != 0) {
			// The secondary value is passed where applyEntityTransform and applyGeometryId expect
			// their own secondary flag, and permanent goes to the force argument of
			// applyAttribute.
			anythingChanged = applyEntityTransform(entity, null, secondary,
				true)
				|| anythingChanged;
		}

		// --- update geometry id
		if ((flags & 0x10) != 0) {
			anythingChanged = applyGeometryId(entity, null, secondary)
				|| anythingChanged;
		}

		// --- update visibility
		if ((flags & 1) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_VISIBILITY, null, secondary,
				permanent)
				|| anythingChanged;
		}

		// --- update translucency
		if ((flags & 4) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_TRANSPARENCY, null, secondary,
				permanent)
				|| anythingChanged;
		}

		// --- update sectioning state
		if ((flags & 0x20) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_SECTION, null, secondary, permanent)
				|| anythingChanged;
		}

		// --- update render mode
		if ((flags & 8) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_RENDERMODE, null, secondary,
				permanent)
				|| anythingChanged;
		}

		// --- update color
		if ((flags & 2) != 0) {
			anythingChanged = applyAttribute(entity,
				VueEntityAttributes.ATTRIB_COLOR, null, secondary, permanent)
				|| anythingChanged;
		}

		return anythingChanged;
	}

	/**
	 * Helper method. Applies a transformation matrix to an entity.
	 * 
	 * @param entity The target entity to apply the transformation to.
	 * 
	 * @param mat The transformation to apply to the entity.
	 * 
	 * @param secondary True for floating attribute.
	 * 
	 * @param force Forces the update.
	 */
	private boolean applyEntityTransform(VueEntity entity, HMatrix mat,
		boolean secondary, boolean force) {
		return ((EntityTransformImpl)entity.getEntityTransform())
			.applyUserTransform(mat, secondary, force);
	}

	/**
	 * Set new or apply old modifier to the attributes of the entity.
	 * 
	 * @param entity entity for which the attribute is set for.
	 * 
	 * @param attr the key to the attribute to set.
	 * 
	 * @param value the value to set the attribute to.
	 * 
	 * @param secondary true if this attribute must be set in a floating bucket
	 * 
	 * @param force set the attribute even if it is locked
	 * 
	 * @return true if the attribute was changed
	 */
	private boolean applyAttribute(VueEntity entity, Object attr, Object value,
		boolean secondary, boolean force) {
		EntityAttributeStore attrs = (EntityAttributeStore)entity.getEntityAttributes();

		// Section settings live in the sectioning manager, not only in the attribute store. They
		// are compared against the current user attribute and written into the existing options
		// object, which is taken from the manager when none is stored, and then reapplied.
		if (attr == VueEntityAttributes.ATTRIB_SECTION) {
			SectioningManager sectioning = (SectioningManager)getSectioning();

			// Get the current setting.
			SectioningOptions oldValue = (SectioningOptions)attrs
				.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);

			boolean changed = false;

			if (value == null) {
				changed = (oldValue != null);
				if (changed) {
					sectioning.clearEntities(new VueEntity[] { entity }, secondary);
				}
			}
			else {
				SectioningOptions newValue = (SectioningOptions)value;

				if (!newValue.equals(oldValue)) {
					if (oldValue == null) {
						// No sectioning settings currently exist,
						// get them from the sectioning manager.
						oldValue = sectioning.getSectioning(new VueEntity[] { entity });
					}
					// Updates the current settings.
					oldValue.setOptionShowFront(newValue.getOptionShowFront());
					oldValue.setOptionShowBack(newValue.getOptionShowBack());
					oldValue.setOptionShowEdges(newValue.getOptionShowEdges());
					oldValue.setPlaneOrigin(newValue.getPlaneOrigin(null));
					oldValue.setPlaneNormal(newValue.getPlaneNormal(null));
					oldValue.setOptionCreateSection(newValue.getOptionCreateSection());
					oldValue.setOptionShowShadedSection(newValue.getOptionShowShadedSection());
					oldValue.enable(newValue.isEnabled());

					sectioning.applySectioning(oldValue, secondary);

					changed = true;
				}
			}

			return changed;
		}
		return attrs.setAttribute(attr, value, secondary, force);
	}

	/**
	 * Helper method. Applies geometry id to an entity.
	 * 
	 * @param entity The target entity to apply the geometry id to.
	 * 
	 * @param value The geometry id to apply to the entity.
	 * 
	 * @param secondary true if this attribute must be set in a floating bucket.
	 */
	private boolean applyGeometryId(VueEntity entity, Object value,
		boolean secondary) {
		if (!(entity instanceof VueEntityNode)) {
			return false;
		}

		VueEntityNode node = (VueEntityNode)entity;
		EntityAttributeStore attrs = (EntityAttributeStore)entity.getEntityAttributes();
		Object attr = VueEntityAttributes.ATTRIB_GEOMETRY_ID;

		// The geometry is reloaded only when the attribute really changed and the effective value
		// is not null. A cleared ID leaves the current geometry in place.
		boolean changed = attrs.setAttribute(attr, value, secondary, false);
		if (changed) {
			Integer load = (Integer)attrs.getEffectiveAttribute(attr);
			if (load != null) {
				node.setGeometry(ModelStreamReader.obtainGeometry(node,
					load.intValue(), 0, idGenerator));
			}
		}

		return changed;
	}

	/**
	 * Processes attribute data.
	 * 
	 * @param data The attribute data to process.
	 */
	protected void processAttributeData(AttributeData data) {
		try {
			getSectionScale().readAttributes(data);
		}
		catch (IOException ex) {
			Messages.error("Error while processing attribute data", ex);
		}
	}

	protected void finishRequests(ModelDataRequest[] requests,
		Vector requestsComplete) {}

	/**
	 * Adds a request to the model's request handler, or processes it directly.
	 * 
	 * @param data The request to add.
	 * 
	 * @param async true if the request is asynchronous.
	 */
	public void addRequest(Object data, boolean async) {
		dispatchRequest(data, async);
	}

	/**
	 * Handle a geometry request.
	 * 
	 * @param geom The geometry to process.
	 * 
	 * @param LOD The level of detail to apply to the geometry.
	 * 
	 * @param deviation The amount of deviation allowed to the geometry.
	 * 
	 * @param clear Passed on to the geometry update.
	 * 
	 * @param async true if the request is asynchronous.
	 */
	public void addGeometryRequest(GeometryEntity geom, int LOD,
		double deviation, boolean clear, boolean async) {
		GeometryRequest gr = new GeometryRequest(geom, LOD, deviation, clear);
		dispatchRequest(gr, async);
	}

	/**
	 * A request goes to the handler job only when async is asked for and a handler exists;
	 * otherwise it is processed on the calling thread.
	 */
	private void dispatchRequest(Object data, boolean async) {
		RequestHandlerJob rhj = getRequestHandlerJob();
		if (async && (rhj != null)) {
			rhj.addRequest(data);
		}
		else {
			processRequest(data);
		}
	}

	public void clearGeometry(GeometryEntity geom, byte mask) {
		RequestHandlerJob rhj = getRequestHandlerJob();
		if (rhj != null) {
			// Requests are equal when they share the same geometry object, so this removes any
			// pending request for geom whatever its level.
			rhj.removeRequest(new GeometryRequest(geom, 0, 0.0, false));
		}

		applyGeometryFlags(geom, mask);
	}

	/**
	 * Processes a request created by {@link #addRequest(Object,boolean)}.
	 * 
	 * @param data The custom data object passed into the
	 *            {@link #addRequest(Object, boolean)} method.
	 */
	@Override
	public void processRequest(Object data) {
		if (data instanceof GeometryRequest) {
			GeometryRequest gr = (GeometryRequest)data;

			if (geometryManager.refreshLevelWithDistance(gr.getGeometry2(),
				gr.getIndex(), gr.getTolerance(), gr.isUpdate())) {
				// Every entity registered under the refreshed geometry's type code is updated and
				// reported.
				VueEntity[] ens = faceArea(gr.getGeometry2().getTypeCode());
				if ((ens != null) && (ens.length > 0)) {
					getStrategies().updateEntities(ens);

					notifyListeners(3, ens, null);
				}
			}
		}
		else {
			// A non-geometry request must be an Object[] of {ModelDataRequest[], String temp file
			// name or byte[] data}. A temp file is deleted afterwards even when reading it failed.
			Object[] irequests = (Object[])data;
			ModelDataRequest[] requests = (ModelDataRequest[])irequests[0];

			InputStream stream = null;
			String fileName = null;

			try {
				if (irequests[1] instanceof String) {
					fileName = (String)irequests[1];
					FileInputStream fs = new FileInputStream(fileName);
					stream = new BufferedInputStream(fs);
				}
				else {
					stream = new ByteArrayInputStream((byte[])irequests[1]);
				}

				processModelData(requests, stream);
			}
			catch (IOException ex) {
				Messages.error("Exception while processing model data from temp file",
					ex);
			}
			finally {
				if (stream != null) {
					try {
						stream.close();
					}
					catch (IOException ex) {
						Messages.error("Exception while closing model data stream", ex);
					}
				}

				if (fileName != null) {
					(new File(fileName)).delete();
				}
			}
		}
	}
	
	/**
	 * Returns the mesh cache of the geometry manager.
	 * 
	 * @return The ElementStore of the geometry manager.
	 */
	public ElementStore getBoundingVolume() {
		return geometryManager.getMeshCache();
	}
	
	/**
	 * Registers a newly-created entity definition.
	 * 
	 * @param definition The definition to register.
	 */
	protected void registerDefinition(EntityDefinitionImpl definition) {
		definitionsByType.put(definition.getType(), definition);
		definitions.addElement(definition);
	}
	
	/**
	 * Removes the given entity's attributes from the definitions.
	 * 
	 * @param entity The entity to remove attributes for.
	 */
	private void removeDefinitions(VueEntity entity) {
		int entityID = entity.getID();
		
		// Walks backwards so the removals do not shift the indexes still to be visited. A
		// definition left with no attributes is dropped from both collections.
		for (int i = definitions.size() - 1; i >= 0; i--) {
			EntityDefinitionImpl def = (EntityDefinitionImpl)definitions.get(i);
			def.pruneAttributes(entityID);
			
			if (!def.getAttributes().hasMoreElements()) {
				definitions.remove(i);
				definitionsByType.remove(def.getType());
			}
		}
	}
	
	/**
	 * Removes all registered entity definitions.
	 */
	protected void clearDefinitions() {
		definitionsByType.clear();
		definitions.removeAllElements();
	}

	/**
	 * Gets the number of defined entity definitions for the model.
	 * 
	 * @return The number of defined entity definitions.
	 */
	@Override
	public int getEntityDefinitionsNum() {
		return definitions.size();
	}

	/**
	 * Gets a defined entity definition.
	 * 
	 * @param index The zero based index of the definition.
	 * 
	 * @return A defined entity definition.
	 */
	@Override
	public VueEntityDefinition getEntityDefinition(int index) {
		// Only the upper bound is checked; a negative index throws from the Vector.
		if (index >= getEntityDefinitionsNum()) {
			return null;
		}

		return (VueEntityDefinition)definitions.elementAt(index);
	}

	/**
	 * Gets the entity definitions as an enumeration.
	 * 
	 * @return The entity definitions as an enumeration.
	 */
	@Override
	public Enumeration getEntityDefinitions() {
		return definitions.elements();
	}

	/**
	 * Gets the defined entity definition for the given type.
	 * 
	 * @param type The type of the entity definition to return.
	 * 
	 * @return The defined entity definition for the given type else null if not
	 *         found.
	 */
	@Override
	public VueEntityDefinition getEntityDefinition(String type) {
		return (VueEntityDefinition)definitionsByType.get(type);
	}

	@Override
	public boolean ensureEntityAttributes(VueEntity[] entities) {
		if (entities == null) {
			entities = getDescendants(null);
		}

		return getSectionScale().waitForEntities(entities);
	}

	public boolean loadEntityAttributes(VueEntity[] entities) {
		if (entities == null)
			entities = getDescendants(null);

		// Find the entities whose attributes have not been loaded.
		Vector v = new Vector();
		for (int i = 0; i < entities.length; i++) {
			// Check if the attributes are not yet loaded.
			EntityAttributeStore st = (EntityAttributeStore)entities[i].getEntityAttributes();
			// An entity counts as loaded once its attribute store is locked. Only unlocked stores
			// are requested again, so calling this twice does not fetch anything twice.
			if (!st.isLocked()) {
				// Add to the list.
				v.addElement(entities[i]);
			}
		}

		// Check if there are any entities with unloaded attributes.
		if (v.size() > 0) {
			// Get an array with all the entity IDs.
			int[] ids = new int[v.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ((VueEntity)v.elementAt(i)).getID();
			}
			try {
				// Get the unloaded attributes.
				byte[] attr = getEntityAttributeBytes(ids);

				ByteArrayInputStream bis = new ByteArrayInputStream(attr);
				ConvertedInputStream in = new ConvertedInputStream(bis, true,
					true);

				// The reply must list the entities in the same order and number as requested. Any
				// mismatch aborts the load and returns false; entities already read stay locked.
				int num = in.readInt();
				if (num != v.size()) {
					throw (new Exception("Entity count doesn't match!"));
				}
				for (int i = 0; i < num; i++) {
					int id = in.readInt();
					// Get the associated entity.
					VueEntity entity = (VueEntity)v.elementAt(i);

					if (id != entity.getID()) {
						throw (new Exception("Entity ID doesn't match!"));
					}

					// Read the entity's attributes.
					Map newAttr = AttributeReader.readShortMap(in);

					if (newAttr != null) {
						// Get the entity's attribute store.
						EntityAttributeStore st = (EntityAttributeStore)entity.getEntityAttributes();

						// Update the existing entities.
						for (Map.Entry ce : (Set<Map.Entry>)newAttr.entrySet()) {
							// Keep an existing visibility attribute
							if (VueEntityAttributes.ATTRIB_VISIBILITY.equals(ce.getKey())) {
								// if we already have one, don't mess with it,
								// otherwise add it
								if (st.getPartAttribute(ce.getKey()) != null)
									continue;
							}

							// Update or add the attribute.
							st.putPartAttribute(ce.getKey(), ce.getValue());
						}

						// Set the entity as loaded.
						st.lock();
					}
				}
			}
			catch (Exception ex) {
				Messages.error("Exception while loading 3d entity attributes",
					ex);
				return false;
			}
		}
		return true;
	}

	public double getCameraZoom() {
		return ((RenderSettings)getCamera()).getRadiusScale();
	}

	public void setCameraZoom(double zoom) {
		((RenderSettings)getCamera()).setRadiusScale(zoom);
	}

	public double getDefaultZoom() {
		return 0;
	}

	@Override
	protected void invalidateParentBounds() {
		super.invalidateParentBounds();

		((RenderSettings)getCamera()).invalidateClipVolume();
	}

	/**
	 * Ends reading a tree: geometries kept for reuse ("OLD") that no entity took back are
	 * released.
	 */
	void endLoad() {
		Map old = (Map) getModelProperties().remove("OLD");
		if (old != null) {
			for (java.util.Iterator it = old.values().iterator(); it.hasNext();) {
				((GeometryEntity) it.next()).reset();
			}
		}
	}

	void rebuildEntityTable() {
		synchronized (entitiesById) {
			entitiesById.clear();
			addToTable(this, entitiesById);
		}
	}

	private void addToTable(VueEntity entity, IntHashtable table) {
		table.put(entity.getID(), entity);

		VueEntity[] ens = entity.getChildren();
		if (ens != null) {
			for (int i = 0; i < ens.length; i++) {
				addToTable(ens[i], table);
			}
		}
	}

	private void removeFromEntityTable(VueEntity entity) {
		synchronized (entitiesById) {
			removeFromTable(entity, entitiesById);
		}
	}

	private void removeFromTable(VueEntity entity, IntHashtable table) {
		table.remove(entity.getID());

		VueEntity[] ens = entity.getChildren();
		if (ens != null) {
			for (int i = 0; i < ens.length; i++) {
				removeFromTable(ens[i], table);
			}
		}
	}

	public VueEntity[] faceArea(int id) {
		Vector entities = (Vector)entitiesByGeometry.get(id);

		VueEntity[] results = null;
		if ((entities != null) && (entities.size() > 0)) {
			results = new VueEntity[entities.size()];
			entities.copyInto(results);
		}
		return results;
	}

	void registerGeometry(VueEntity entity) {
		GeometryEntity ge = entity.getGeometry();
		if (ge != null) {
			// Entities are grouped by the geometry's type code; faceArea looks these groups up,
			// and empty lists are removed.
			Vector v = (Vector)entitiesByGeometry.get(ge.getTypeCode());
			if (v == null) {
				v = new Vector();
				entitiesByGeometry.put(ge.getTypeCode(), v);
			}
			v.addElement(entity);
		}
	}

	void unregisterGeometry(VueEntity entity) {
		GeometryEntity ge = entity.getGeometry();
		if (ge != null) {
			Vector v = (Vector)entitiesByGeometry.get(ge.getTypeCode());
			if (v != null) {
				v.removeElement(entity);
				if (v.size() == 0) {
					entitiesByGeometry.remove(ge.getTypeCode());
				}
			}
		}

		// Unregistering covers the whole subtree, but registerGeometry covers a single entity, so
		// rebuildGeometryIndex calls it for each descendant.
		VueEntity[] ens = entity.getChildren();
		if (ens != null) {
			for (int i = 0; i < ens.length; i++) {
				unregisterGeometry(ens[i]);
			}
		}
	}

	public int getLocalFaceId(int gFaceId) {
		return idGenerator.toPageLocal(gFaceId);
	}

	public int getLocalEdgeId(int gEdgeId) {
		return idGenerator.toPageLocal(gEdgeId);
	}

	public int getLocalVertexId(int gVertexId) {
		return idGenerator.toAssemblyLocal(gVertexId);
	}

	public int getLocalLoopId(int gFaceLoopId) {
		return idGenerator.getAssemblyAt(gFaceLoopId);
	}

	public int getLocalShellId(int shellId) {
		return idGenerator.getPartAt(shellId);
	}

	public int getLocalSolidId(int solidId) {
		return idGenerator.indexOfPage(solidId);
	}

	public int getIdCounter() {
		return idGenerator.getDepth();
	}

	private void rebuildGeometryIndex() {
		VueEntity[] children = getDescendants(null);
		for (int i = 0; (children != null) && (i < children.length); i++) {
			registerGeometry(children[i]);
		}
	}
	
	void trimGeometryLists() {
		Enumeration lists = entitiesByGeometry.elements();
		while (lists.hasMoreElements()) {
			((Vector)lists.nextElement()).trimToSize();
		}
	}

	private class GeometryRequest {
		private GeometryEntity geometry;
		private int index;
		private double tolerance;
		private boolean update;

		GeometryRequest(GeometryEntity t, int i, double tol, boolean u) {
			geometry = t;
			index = i;
			tolerance = tol;
			update = u;
		}

		GeometryEntity getGeometry2() {
			return geometry;
		}

		int getIndex() {
			return index;
		}

		double getTolerance() {
			return tolerance;
		}

		boolean isUpdate() {
			return update;
		}

		@Override
		public boolean equals(Object obj) {
			// A request without geometry is equal only to itself, so null-geometry requests never
			// match one another.
			if (obj == null) {
				return false;
			}
			else if (geometry == null) {
				return (this == obj);
			}
			else if (obj instanceof GeometryRequest) {
				return (geometry == ((GeometryRequest)obj).geometry);
			}
			else {
				return false;
			}
		}
	}

	public boolean isSectionModel() {
		return (getSMType() == 5)
			;
	}

}
