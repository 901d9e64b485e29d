package com.melsanor.gui.swing;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * An Abstract Column Model is to be used by the CTableTree.
 * Note the the abstact model provides the tree model functionality
 * required to use with the TableTree, but leaves the methods
 * that define the table model to subclasses.
 *
 * The Column methods do not need to be overridden if the
 * row and columns do not need to display their own values or
 * be edited.
 *
 * @see ColumnTreeModel
 *
 */
public abstract class AbstractTableTreeModel implements ColumnTreeModel {

    /** The root of the tree. */
    protected Object root;

    /** The list of listeners that are looking for tree model events. */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * A constructor that sets the root in the parent.
     *
     * @param root The root of the model.
     */
    public AbstractTableTreeModel(Object root) {
        // Holds the root as given; a null root is accepted and returned by getRoot.
        super();
        this.root = root;
    }

    /**
     * Add a listener for tree model events.
     *
     * @param l The listener of TreeModelEvent
     */
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    /**
     * Returns the class of the specified column.
     * NOTE: the model must always return that the first column is
     * "ColumnTreeModel.class". This method should be overridden
     * for the other columns in the model.
     *
     * @param column The column to return the class for.
     * @return Object.class.
     */
    public Class getColumnClass(int column) {
        // Subclasses must return ColumnTreeModel.class for column 0; that class marks the tree
        // column.
        return Object.class;
    }

    /**
     * This should be overridden if the classes are overridden.
     */
    public boolean isColumnEditable(Object object, int column) {
        // By default only the tree column counts as editable.
        return getColumnClass(column) == ColumnTreeModel.class;
    }

    /**
     * Get the root for the Column Model.
     *
     * @return The root.
     */
    public Object getRoot() {
        return root;
    }

    /**
     * Returns true if the node is a leaf.
     *
     * @return boolean Returns true if the node is a leaf, otherwise false.
     */
    public boolean isLeaf(Object object) {
        // Leaf status comes from the child count alone, so a node with no children now shows as a
        // leaf even if children could be added later.
        return getChildCount(object) == 0;
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    /**
     * Messaged when the user has altered the value for the item identified
     * by path to newValue.
     *
     * @param treePath The path to be changed.
     * @param newValue The new value.
     */
    public void valueForPathChanged(TreePath treePath, Object newValue) {
        // do nothing
    }

    /**
     * This should be overridden if the classes are overridden.
     */
    public void setColumnValue(Object value, Object object, int column) {
        // do nothing
    }

    /**
     * Find out the index of a particular child object within the model.
     *
     * @param object The parent object.
     * @param index The child object.
     * @return The index, or -1 if not found.
     */
    public int getIndexOfChild(Object object, Object index) {
        // getChildCount is called on every pass and each child is compared with equals, so a null
        // child throws NullPointerException; the first equal child wins.
        for (int i = 0; i < getChildCount(object); i++) {
            if (getChild(object, i).equals(index)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Notify the Nodes changed Listeners.
     * @param source The source of the event.
     * @param path The path of the tree node changed.
     * @param index The index change.
     * @param children The child nodes.
     */
    protected void fireTreeNodesChanged(Object source, Object[] path, int[] index, Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Stays null when no TreeModelListener is registered, so no event object is built.
        TreeModelEvent e = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                // Lazily create the event:
                if (e == null) {
                    e = new TreeModelEvent(source, path, index, children);
                }
                ((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
            }
        }
    }

    /**
     * Notify the Nodes inserted Listeners.
     * @param source The source of the event.
     * @param path The path of the tree node changed.
     * @param index The index change.
     * @param children The child nodes.
     */
    protected void fireTreeNodesInserted(Object source, Object[] path, int[] index, Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                // Lazily create the event:
                if (e == null) {
                    e = new TreeModelEvent(source, path, index, children);
                }
                ((TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
            }
        }
    }

    /**
     * Notify the Nodes removed Listeners.
     * @param source The source of the event.
     * @param path The path of the tree node changed.
     * @param index The index change.
     * @param children The child nodes.
     */
    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] index, Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                // Lazily create the event:
                if (e == null) {
                    e = new TreeModelEvent(source, path, index, children);
                }
                ((TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
            }
        }
    }

    /**
     * Notify the Nodes structure change Listeners.
     * @param source The source of the event.
     * @param path The path of the tree node changed.
     * @param index The index change.
     * @param children The child nodes.
     */
    protected void fireTreeStructureChanged(Object source, Object[] path, int[] index, Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                // Lazily create the event:
                if (e == null) {
                    e = new TreeModelEvent(source, path, index, children);
                }
                ((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
            }
        }
    }
}
