package com.melsanor.jvue2d;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Entities added to a 2D model by the user, kept apart from the entities of the file.
 */
public interface Vue2DCustomEntities {

    /**
     * Adds an entity with its attributes (attribute name to value).
     */
    public void addEntity(String type, String name, Hashtable attributes);

    /**
     * An entity is identified by type and name together, as in addEntity.
     */
    public void removeEntity(String type, String name);

    /**
     * The enumerator chooses the types and names it receives.
     */
    public void enumEntities(Vue2DEntityEnumerator enumerator);

    public Vue2DEntity getEntity(String type, String name);

    /**
     * Returns the custom entities (Vue2DEntity) of a type.
     */
    public Enumeration getEntities(String type);
}
