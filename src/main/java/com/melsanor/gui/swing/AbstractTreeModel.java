package com.melsanor.gui.swing;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Abstract implementation of the <code>ColumnTreeModel</code> interface.
 */
public abstract class AbstractTreeModel implements ColumnTreeModel {
    protected Object root;
    protected EventListenerList listenerList;
    
    /**
     * Creates an <code>AbstractTreeModel</code> object with the specified root, which is a parent. 
     */
    public AbstractTreeModel(Object root) {
        this.listenerList = new EventListenerList();
        this.root = root;
    }
    
    /**
     * Returns the root of the tree. Returns null, only if the tree has no nodes.
     */
    public Object getRoot() {
        return this.root;
    }
    
    /**
     * Returns true if node is a leaf.
     */
    public boolean isLeaf(Object node) {
        // Every node with no children is reported as a leaf, including nodes that could have
        // children later.
        return getChildCount(node) == 0;
    }
    
    /**
     * Messaged when the user has altered the value for the item identified by path to newValue. If newValue signifies a truly new value the model should post a treeNodesChanged event.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Not directly editable.
    }
    
    /**
     * Returns the index of a child in a parent.
     */
    public int getIndexOfChild(Object parent, Object child) {
        // A linear scan that calls getChildCount on every pass; child values must not be null
        // because equals is called on them.
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i).equals(child) ) {
                return i;
            }
        }
        // Returned when the child is not under the given parent.
        return -1;
    }
    
    /**
     * Adds a listener for the TreeModelEvent posted after the tree changes.
     */
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }
    
    /**
     * Removes a listener previously added with addTreeModelListener.
     */
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }
    
    /**
     * This method should be called when the contents of an existing node has changed, but in such a way that it hasn't affected the total count of children in that node.
     */
    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        // The listener list holds (class, listener) pairs, so the loop steps by 2 from the last
        // pair, notifying listeners in reverse order of registration.
        for (int i = listeners.length - 2; i >= 0 ; i -= 2) {
            if (listeners[i] == TreeModelListener.class ) {
                // The event is created lazily, once, and only if at least one tree model listener
                // exists.
                if (e == null) {
                    e = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener) listeners[i+1]).treeNodesChanged(e);
            }
        }
    }
    
    /**
     * This method should be called when some new child nodes have been inserted and the total count of children for an existing node has increased.
     */
    protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0 ; i -= 2) {
            if (listeners[i] == TreeModelListener.class ) {
                if (e == null) {
                    e = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener) listeners[i+1]).treeNodesInserted(e);
            }
        }
    }
    
    /**
     * This method should be called when some child nodes have been removed and the total count of children for an existing note has decreased.
     */
    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0 ; i -= 2) {
            if (listeners[i] == TreeModelListener.class ) {
                if (e == null) {
                    e = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener) listeners[i+1]).treeNodesRemoved(e);
            }
        }
    }
    
    /**
     * This method should be called when the a new node tree structure is specified. This method creates and posts a TreeModelEvent and is used when the nodes in the model have changed in a radical way (i.e. an entire new model).
     */
    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0 ; i -= 2) {
            if (listeners[i] == TreeModelListener.class ) {
                if (e == null) {
                    e = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener) listeners[i+1]).treeStructureChanged(e);
            }
        }
    }
    
    /**
     * Returns the data type of the column.
     */
    public Class getColumnClass(int column) {
        return Object.class;
    }
    
    /**
     * Returns true if the cell represented by that node and column is editable.
     */
    public boolean isCellEditable(Object node, int column) {
        // True only if a subclass reports ColumnTreeModel.class for the column; with the default
        // Object.class every cell is read-only.
        return getColumnClass(column) == ColumnTreeModel.class;
    }
    
    /**
     * Sets the object value for the cell represented by that node and column.
     */
    public void setValueAt(Object aValue, Object node, int column) {
        // Not directly editable
    }
}
