package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntPacking;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a list of the entities of one type, indexed by name and by
 * handle.  It also has some methods for the internal use of Vue2DModelImpl.
 */

public class EntityList  {
    // The collection of entities for a specific type
    private final Vector entities = new Vector();
    // The number of entities expected for this type, or -1 if not known yet
    private int expectedCount = -1;

    // The entities, indexed by name
    private final Hashtable entitiesByName = new Hashtable();

    // Index by handle number.
    // Only built when the handles don't match the positions in the
    // vector; otherwise the position is used as the handle.  This is
    // lazily initialized when it is needed.
    private IntHashtable handleIndex = null;
    
    private Vue2DEntityDefinition  definition;

    EntityList(Vue2DEntityDefinition definition) {
        this.definition = definition;
    }


    /**
     * Returns the type of the entities in this list
     * @return Returns the type of the entities in this list
     */
    public String getType() {
        return definition.getType();
    }
    
    public Vue2DEntityDefinition getDefinition()
    {
        return definition;
    }

    public int getCount() {
        // The name map and the vector must always hold the same entities; a mismatch means the two
        // indexes have diverged.
        if (entitiesByName.size() != entities.size()) {
            throw new IllegalStateException(
                "Size of map and vector are not the same in Vue2DEntityListImpl");
        }
        return entities.size();
    }

    public Vue2DEntity getEntityAt(int index) {
        // A negative index is not checked here and makes elementAt throw
        // ArrayIndexOutOfBoundsException.
        if (index < entities.size()) {
            return (Vue2DEntity) entities.elementAt(index);
        } else {
            return null;
        }
    }

    Vue2DEntity getEntityByHandle(int handle) {
        Vue2DEntity entity = null;
        // With no handle index, a handle is taken to equal its vector position, e.g. handle 3 is
        // element 3.
        if (handleIndex == null) {
            if (handle < entities.size()) {
                entity = (Vue2DEntity) entities.elementAt(handle);
            }
        } else {
            entity = (Vue2DEntity) handleIndex.get(handle);
        }
        return entity;
    }

    public Vue2DEntity getEntityByName(String name) {
        return (Vue2DEntity) entitiesByName.get(name);
    }


    Enumeration entityEnumeration() {
        return entities.elements();
    }

    public void flush() {}

    /**
     * Add the entity (if necessary) to this list
     * @param entity The entity to add
     */
    void addEntity(Vue2DEntity entity) {
        // put returns the previous entity under that name. Only a new name is appended to the
        // vector; a duplicate name replaces the map entry but leaves the earlier object in the
        // vector.
        if (entitiesByName.put(entity.getName(), entity) == null) {
            entities.addElement(entity);
        }
    }

    /**
     * The handle index is not updated here, so a removed entity can still be found by handle until
     * rebuildHandleIndex runs.
     */
    void removeEntity(String name) {
        Object entity = entitiesByName.get(name);
        if (entity != null) {
            entities.removeElement(entity);
            entitiesByName.remove(name);
        }
    }

    /**
     * Builds the handle index when the handle numbers don't match the
     * positions of the entities in the vector.
     */
    void rebuildHandleIndex() {
        int size = entities.size();
        if (size == 0) {
            handleIndex = null;
            return;
        }

        // Check whether every handle matches its position
        boolean rebuild = false;
        // IntPacking.getValue extracts the comparable part of the handle. A single mismatch is
        // enough to switch to the table.
        for (int i = 0; i < size; i++) {
            if (IntPacking.getValue(
                    ((Vue2DEntity) entities.elementAt(i)).getHandle()) != i) {
                rebuild = true;
                break;
            }
        }

        if (rebuild) {
            // A fresh table is built each time, so only entities currently in the vector are in
            // it. While the table exists, it is used instead of positions.
            handleIndex = new IntHashtable(size);

            // Fill in this table with all of the entities, indexed by
            // handle number.
            for (int i = 0; i < size; i++) {
                Vue2DEntity entity = (Vue2DEntity) entities.elementAt(i);
                handleIndex.put(IntPacking.getValue(entity.getHandle()), entity);
            }
        } else {
            handleIndex = null;
        }
    }

    /**
     * Clear the cached extent of every entity.  It doesn't set the extent
     * to the proper value; the extent is fetched again when next asked for.
     */
    protected void clearExtents() {
        Enumeration iter = entities.elements();
        while ( iter.hasMoreElements() ) {
            EntityImpl entity = (EntityImpl) iter.nextElement();
            entity.setExtents(null);
        }
    }    

    /**
     * Set this list's size.  This lets the list know when it is finished
     * being created.  It then considers itself ready.
     * @param expectedCount The expected number of entities
     */
    void setExpectedCount(int expectedCount) {
        this.expectedCount = expectedCount;
    }

    boolean isComplete() {
        // Complete only after setExpectedCount has been called and the vector has grown to exactly
        // that size; overshooting counts as incomplete.
        return (expectedCount != -1 && entities.size() == expectedCount);
    }
}
