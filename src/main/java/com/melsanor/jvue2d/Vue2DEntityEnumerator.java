package com.melsanor.jvue2d;

/**
 * Receives the entities of a model or of an entity tree. The enumerator also tells which
 * entities it wants: the types (getNumTypes -1 for every type) and, per type, the names.
 */
public interface Vue2DEntityEnumerator {

    /**
     * Returns the number of types wanted, or -1 for all types.
     */
    public int getNumTypes();

    /**
     * The index runs from 0 to getNumTypes() - 1; not asked when that count is -1.
     */
    public String getType(int index);

    /**
     * Returns the number of names wanted of a type, or -1 for all entities of the type.
     */
    public int getNumEntities(String type);

    /**
     * The index runs below getNumEntities(type).
     */
    public String getEntityName(String type, int index);

    /**
     * Called once for each entity that matches the types and names asked for.
     */
    public void nextEntity(Vue2DEntity entity);
}
