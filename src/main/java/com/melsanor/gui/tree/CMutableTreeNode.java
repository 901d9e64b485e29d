package com.melsanor.gui.tree;

/**
 * A node of a {@link com.melsanor.gui.CTree} or {@link com.melsanor.gui.CTableTree}, created through
 * {@link com.melsanor.gui.GUIFactory#createMutableTreeNode()}.
 */
public interface CMutableTreeNode {

    /**
     * Adds a child at the end.
     * @param child The child
     */
    void add(CMutableTreeNode child);

    /**
     * Removes the child at an index.
     * @param index The index
     */
    void remove(int index);

    /**
     * Removes a child.
     * @param child The child
     */
    void remove(CMutableTreeNode child);

    /**
     * Valid indices for getChildNodeAt and remove run from 0 to getChildCount() - 1.
     */
    int getChildCount();

    /**
     * @param index An index
     * @return The child at the index
     */
    CMutableTreeNode getChildNodeAt(int index);

    /**
     * @param child A child
     * @return The index of the child, or -1
     */
    int getIndex(CMutableTreeNode child);

    /**
     * The level is 0 for a root and grows by one with each step down.
     */
    int getLevel();

    /**
     * @return The parent, or null for a root
     */
    CMutableTreeNode getParentNode();

    /**
     * Sets the parent.
     * @param parent The parent
     */
    void setParentNode(CMutableTreeNode parent);

    Object getUserObject();

    void setUserObject(Object userObject);

    /**
     * @return <code>true</code> if the node is shown expanded
     */
    boolean isExpanded();

    /**
     * Sets whether the node is shown expanded.
     * @param expanded <code>true</code> to expand
     */
    void setExpanded(boolean expanded);

    boolean isLeaf();
}
