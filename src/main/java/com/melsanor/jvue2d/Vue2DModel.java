package com.melsanor.jvue2d;

import com.melsanor.core.Vec2DMinimumDistance;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The entity model of a 2D (ECAD) page: entity definitions and entities, selection, highlight,
 * snapping, design rule checks and custom entities.
 */
public interface Vue2DModel {

    public boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator enumerator);

    /**
     * Returns the entity definitions (Vue2DEntityDefinition).
     */
    public Enumeration getEntityDefinitions();

    public Vue2DEntityDefinition getEntityDefinition(String type);

    /**
     * Entities are passed only for the types and names the enumerator asks for.
     */
    public boolean enumEntities(Vue2DEntityEnumerator enumerator);

    /**
     * Returns the entities (Vue2DEntity) of a type.
     */
    public Enumeration getEntities(String type);

    /**
     * Looks up an entity by type and name, as returned by Vue2DEntity.getType and getName.
     */
    public Vue2DEntity getEntity(String type, String name);

    /**
     * The handle comes from Vue2DEntity.getHandle.
     */
    public Vue2DEntity getEntity(int handle);

    public Vue2DSelector getSelector();

    public Vue2DHighlight getHighlight();

    public Vue2DSnap getSnap();

    public Vue2DDesignRuleChecker getDesignRuleChecker();

    /**
     * Drops the data cached for a page.
     */
    public void releaseCachedData(int pageNumber);

    public Vue2DCustomEntities getCustomEntities();

    public int getPageNumber();

    /**
     * Returns the smallest acute angle of a net's routes.
     */
    public double getMinAcuteAngle(String netName);

    /**
     * Sets attributes of entities: for each entity the table of attribute names to values.
     */
    public void setEntityAttributes(String[] entities, Hashtable[] attributes);

    /**
     * Loads the entity lists of the types now, rather than when first needed.
     */
    public void forceEntityListLoad(String[] types);

    /**
     * Computes the minimum distance the query asks for and returns the filled-in query.
     */
    public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance query);
}
