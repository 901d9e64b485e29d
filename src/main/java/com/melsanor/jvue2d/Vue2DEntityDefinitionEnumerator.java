package com.melsanor.jvue2d;

/**
 * Receives the entity definitions of a model, for the types it asks for (getNumTypes -1 for
 * every type).
 */
public interface Vue2DEntityDefinitionEnumerator {

    public int getNumTypes();

    /**
     * The index runs from 0 to getNumTypes() - 1.
     */
    public String getType(int index);

    public void nextDefinition(Vue2DEntityDefinition definition);
}
