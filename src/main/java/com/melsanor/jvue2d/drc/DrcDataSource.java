package com.melsanor.jvue2d.drc;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Provides access to design entities and distance computations
 * for the DRC algorithm.
 */
public interface DrcDataSource {

	/**
	 * Returns entities of this type from this design.
	 * @param type the type of entities enumerated by routine.
	 */
	public Enumeration entitiesByType(String type);


	/**
	 * Enumerates entities of a specific type.
	 * @param type the type to filter by.
	 * @return entities of the given type.
	 */
	public Enumeration enumerateEntities(String type);
	
	/**
	 * Returns the entities connected to the specified item.
	 * @param item input.
	 * @return the entities connected to the specified item.
	 */
	public Vector connectedEntities(Vue2DEntity item);
	
	/**
	 * Returns entities definition for the given type.
	 * @param entityType type.
	 * @return entities definition.
	 */
	public Vue2DEntityDefinition getDefinition(String entityType);
	
	/**
	 * Resets the entity selection for the given type.
	 */
	public void resetSelection(String type);
	
	/**
	 * Filters the supplied entities for the given item.
	 */
	public Vector filterEntities(Vue2DEntity item, Vector hit);
	
	/**
	 * Returns the net entities of the specified item.
	 * @param item the entity whose net entities must be retrieved.
	 */
	public Vector getNetEntities(Vue2DEntity item);

	/**
	 * Creates the state shared by the checks.
	 */
	public Object createState();

	/**
	 * Returns entities that overlap with the supplied entity.
	 */
	public Enumeration getOverlapping(Vue2DEntity item, Object context);

	/**
	 * Finds an entity by name and type.
	 */
	public Vue2DEntity findEntity(String name, String type);

	/**
	 * Returns all entities located on the specified layer.
	 */
	public Enumeration getEntitiesOnLayer(String layerName);

	/**
	 * Computes the minimum distance between two entities.
	 * @param listener the check listener.
	 * @param state opaque state shared across calls.
	 * @param firstItem first entity under test.
	 * @param secondItem second entity under test.
	 * @return computed distance, or null if none is reported.
	 */
	public Vec2DMinimumDistance computeDistance(DrcListener listener, Object state,
										Vue2DEntity firstItem, Vue2DEntity secondItem);

	/**
	 * Determines the priority of an entity.
	 * @param item entity to evaluate.
	 * @param pins additional context for the evaluation.
	 * @return priority value.
	 */
	public int getPriority(Vue2DEntity item, Object pins);

	/**
	 * Returns a name for the supplied mask value.
	 */
	public String nameOf(int mask);
}
