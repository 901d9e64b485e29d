package com.melsanor.jvue2d;

/**
 * The definition of one attribute of an entity type.
 */
public interface Vue2DEntityDefinitionAttribute {

    public String getName();

    public boolean isPublic();

    public boolean isDisplayable();

    public boolean isSearchable();

    public boolean isForBrowseTip();

    /**
     * Tells whether the attribute goes into a bill of materials.
     */
    public boolean isBom();

    public boolean hasSuffix();

    /**
     * Only meaningful when hasSuffix returns true.
     */
    public String getSuffix();
}
