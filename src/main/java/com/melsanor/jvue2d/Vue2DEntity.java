package com.melsanor.jvue2d;

import com.melsanor.core.PAN_CtlRange;

/**
 * An entity of a 2D (ECAD) model: a component, pin, net, pad, layer and so on, with its type,
 * name and attributes, and its place in the entity tree.
 */
public interface Vue2DEntity {

    public String getType();

    /**
     * Together with the type, this is the key used by Vue2DModel.getEntity(type, name).
     */
    public String getName();

    /**
     * Returns the name to show: the Name or RefDes attribute when present, else the name.
     */
    public String getDisplayName();

    /**
     * The key used by Vue2DModel.getEntity(int).
     */
    public int getHandle();

    /**
     * Returns the extents of the entity on the page.
     */
    public PAN_CtlRange getExtents();

    /**
     * Returns the parent entity, or null at the top of the tree.
     */
    public Vue2DEntity getParent();

    /**
     * Passes the ancestors to the enumerator, nearest first.
     *
     * @return false when an ancestor could not be found
     */
    public boolean enumAncestors(Vue2DEntityEnumerator enumerator);

    /**
     * Counts direct children only; enumDescendants covers the whole subtree.
     */
    public int getChildCount();

    /**
     * Passes the children to the enumerator.
     *
     * @return false when a child could not be found
     */
    public boolean enumChildren(Vue2DEntityEnumerator enumerator);

    /**
     * Passes all the descendants to the enumerator.
     *
     * @return false when a descendant could not be found
     */
    public boolean enumDescendants(Vue2DEntityEnumerator enumerator);

    /**
     * Returns the value of an attribute of the entity itself, or null.
     */
    public Object getAttribute(String attributeName);

    /**
     * Returns the value of an attribute, looked up on the ancestors when the entity lacks it.
     */
    public Object getResolvedAttribute(String attributeName);

    /**
     * Tells whether the other entity has the same value of the attribute.
     */
    public boolean hasSameAttribute(Vue2DEntity otherEntity, String attributeName);

    /**
     * Returns the page the entity is on.
     */
    public int getPageNumber();
}
