package com.melsanor.jvue3d;

import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Map;

/**
 * A 3D model: the root entity of the model tree, with its view (client rectangle, view extents,
 * camera, lighting, settings) and the services that work on its entities.
 */
public interface VueModel extends VueEntity {
	/**
	 * @return a new model sharing the loaded data of this one
	 */
	public VueModel cloneModel();

	public void add(VueEntity entity, VueEntity parent);

	public void add(VueEntity[] entities, VueEntity parent);

	public void delete(VueEntity entity);

	public void delete(VueEntity[] entities);

	/**
	 * Releases the entities and their geometry, keeping the geometry listed in the map.
	 */
	public void dispose(Map keep);

	/**
	 * The client rectangle, the view extents and the camera together fix how worldToClient and
	 * clientToWorld map points.
	 */
	public void setClientRect(Rectangle rect);

	public Rectangle getClientRect(Rectangle result);

	public void setViewExtents(PAN_CtlRange range);

	public PAN_CtlRange getViewExtents(PAN_CtlRange result);

	/**
	 * Maps model coordinates to pixels of the client rectangle; clientToWorld maps the other way.
	 */
	public PAN_CtlPoint worldToClient(PAN_CtlPoint point, PAN_CtlPoint result);

	public PAN_CtlPoint clientToWorld(PAN_CtlPoint point, PAN_CtlPoint result);

	public PAN_CtlPolygon worldToClient(PAN_CtlPolygon source, PAN_CtlPolygon result);

	public PAN_CtlPolygon clientToWorld(PAN_CtlPolygon source, PAN_CtlPolygon result);

	/**
	 * The camera, lighting and the other services belong to this model and act on its entities.
	 */
	public VueCamera getCamera();

	public VueLighting getLighting();

	public VueSettings getSettings();

	public VueSelector getSelector();

	public VueRayTrace getRayTrace();

	public VueHighlight getHighlight();

	public VueSectioning getSectioning();

	public VueCoordinateSystem getCoordinateSystem();

	public VueMinimumDistance getMinimumDistance(VueEntity[] entities1, VueEntity[] entities2);

	/**
	 * @param entities null for the whole model
	 */
	public VueMassProperties getMassProperties(VueEntity[] entities);

	public VueConstraintSystem getConstraintSystem();

	/**
	 * @return the entity with the ID, or null
	 */
	public VueEntity getEntity(int entityID);

	/**
	 * Applies the node modifiers (visibility, color, transform, ...) to the entities they name.
	 */
	public void setModifiers(NodeModifier[] modifiers, int conflictResolveMask);

	/**
	 * getEntityDefinition(int) takes indices below this count; the String overload looks a
	 * definition up by its type instead.
	 */
	public int getEntityDefinitionsNum();

	public VueEntityDefinition getEntityDefinition(int index);

	public VueEntityDefinition getEntityDefinition(String type);

	/**
	 * @return an enumeration of VueEntityDefinition
	 */
	public Enumeration getEntityDefinitions();

	/**
	 * Loads the attributes of the entities that are not loaded yet.
	 *
	 * @return true if the attributes are available
	 */
	public boolean ensureEntityAttributes(VueEntity[] entities);
}
