package com.melsanor.gui.swing.tree;

import com.melsanor.gui.tree.CMutableTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Swing version of CMutableTreeNode. Being a DefaultMutableTreeNode, it can be used directly in
 * Swing tree models; it also remembers whether the tree shows it expanded.
 */
public class SwingMutableTreeNode extends DefaultMutableTreeNode implements CMutableTreeNode {

    /** Set by the tree when the node is expanded or collapsed; a new node is collapsed. */
    private boolean expanded = false;

    public SwingMutableTreeNode() {
        super();
    }

    public SwingMutableTreeNode(Object userObject) {
        super(userObject);
    }

    /**
     * Adds the child as the last child of this node; a child that has another parent is
     * removed from it first.
     */
    public void add(CMutableTreeNode child) {
        // The cast lets only Swing tree nodes be children. Other CMutableTreeNode types throw
        // ClassCastException.
        super.add((MutableTreeNode) child);
    }

    public void remove(CMutableTreeNode child) {
        // Throws IllegalArgumentException when the node is not a child of this one.
        super.remove((MutableTreeNode) child);
    }

    public CMutableTreeNode getChildNodeAt(int index) {
        // A plain Swing node inserted directly as a child makes this cast throw.
        return (CMutableTreeNode) getChildAt(index);
    }

    /**
     * @return the index of the child, or -1 if it is not a child of this node
     */
    public int getIndex(CMutableTreeNode child) {
        return super.getIndex((TreeNode) child);
    }

    public CMutableTreeNode getParentNode() {
        // A root has no parent and returns null, which passes the cast.
        return (CMutableTreeNode) getParent();
    }

    /**
     * Sets only the parent link; the child list of the parent is not changed.
     */
    public void setParentNode(CMutableTreeNode parent) {
        setParent((MutableTreeNode) parent);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        // Only records the flag. The tree's own expansion state is not changed here.
        this.expanded = expanded;
    }
}
