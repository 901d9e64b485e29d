package com.melsanor.jvue2d;

import java.util.Enumeration;

/**
 * The definition of an entity type of a 2D model: its attributes and how it is searched.
 */
public interface Vue2DEntityDefinition {

    /**
     * The type name used by Vue2DModel.getEntities and getEntityDefinition.
     */
    public String getType();

    /**
     * Returns the attribute definitions (Vue2DEntityDefinitionAttribute).
     */
    public Enumeration getAttributes();

    /**
     * Tells whether the attribute is among those from getAttributes.
     */
    public boolean isAttributeDefined(String attributeName);

    public boolean isAbstract();

    public boolean isMixed();

    public boolean isSearchable();
}
