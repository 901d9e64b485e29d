package com.melsanor.gui.swing;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;

/**
 * An implementation of the abstract table tree model whose nodes
 * are CMutableTreeNodes. An instance of this can be
 * used by a TableTree as the column model.
 *
 */
public class DefaultTableTreeModel extends AbstractTableTreeModel implements ColumnTreeModel {

    /**
     * The constructor for the DefaultTableTreeModel
     */
    public DefaultTableTreeModel(CMutableTreeNode newRoot) {
        // The root must be a CMutableTreeNode; the other methods cast nodes to that type.
        super(newRoot);
    }

    /**
     * Returns the number of columns in the model. A JTable uses this method to
     * determine how many columns it should create and display by default.
     *
     * @return Returns the number of columns in the model.
     */
    public int getColumnCount() {
        // The column count comes from the root's row object, so every row is taken to have as many
        // columns as the root.
        CTableTreeObject data = getTableTreeObject(getRoot());

        // if the value is null, then the column count is 1, as it is the first
        // column.
        if (data == null) {
            return 1;
        } else {
            return data.getColumnCount();
        }
    }

    /**
     * Returns true if the node is a leaf.
     *
     * @return boolean Returns true if the node has no children, otherwise false.
     */
    public boolean isLeaf(Object object) {
        return getChildCount(object) == 0;
    }

    /**
     * Returns the class for the column.
     */
    public Class getColumnClass(int columnIndex) {
        // Column 0 is always the tree column, as AbstractTableTreeModel requires.
        if (columnIndex == 0) {
            return ColumnTreeModel.class;
        } else {
            CTableTreeObject data = getTableTreeObject(getRoot());
            if (data != null) {
                // The class of other columns is the runtime class of the root's value there; a
                // null value falls back to Object.class.
                Object object = data.getValueAt(columnIndex);
                if (object != null) {
                    return object.getClass();
                }
            }
        }
        return Object.class;
    }

    /**
     * Returns true if the cell is editable. This is based on the object model.
     * Only objects of type CTableTreeObject will be editable.
     *
     * @param rowObject The row Object, which is the object returned from getChild
     *                  method.
     * @param columnIndex The column index.
     * @return true if the cell is editable.
     */
    public boolean isColumnEditable(Object rowObject, int columnIndex) {
        // The tree column is always editable, whatever the row object says.
        if (getColumnClass(columnIndex) == ColumnTreeModel.class) {
            return true;
        }

        CTableTreeObject data = getTableTreeObject(rowObject);

        if (data == null) {
            return false;
        } else {
            return data.isCellEditable(columnIndex);
        }
    }

    /**
     * Sets the column value on the object, if it is of type CTableTreeObject.
     *
     * @param value The new value.
     * @param object The object (row) to change.
     * @param column The column for the value.
     */
    public void setColumnValue(Object value, Object object, int column) {
        CTableTreeObject data = getTableTreeObject(object);
        if (data != null) {
            // A row with no CTableTreeObject quietly drops the value.
            data.setValueAt(value, column);
        }
    }

    /**
     * Get the column value from the object. The getChild method in
     * the superclass has already returned the object. The object is
     * expected to be of type CTableTreeObject.
     *
     * @param object The object (row) to retrieve.
     * @param column The column for the value.
     * @return The value for the object in that column, or null if none.
     */
    public Object getColumnValue(Object object, int column) {
        CTableTreeObject data = getTableTreeObject(object);
        if (data != null) {
            return data.getValueAt(column);
        }
        return null;
    }

    /**
     * This method is used to retrieve the value for this object.
     *
     * @param child The child object.
     * @return CTableTreeObject  The table tree interface based on the child object.
     */
    private CTableTreeObject getTableTreeObject(Object child) {
        // Throws ClassCastException for a non-CMutableTreeNode argument; only the user object's
        // type is checked.
        Object obj = ((CMutableTreeNode) child).getUserObject();
        if (obj instanceof CTableTreeObject) {
            return (CTableTreeObject) obj;
        }
        return null;
    }

    /**
     * Returns a child of <code>parent</code> at index
     * <code>index</code> in the parent's
     * child array.  <code>parent</code> must be a node previously obtained
     * from this data source.
     *
     * @param parent  a node in the tree, obtained from this data source
     * @return child of <code>parent</code> at index <code>index</code>
     */
    public Object getChild(Object parent, int index) {
        CMutableTreeNode node = (CMutableTreeNode)parent; 
        return node.getChildNodeAt(index);
    }

    /**
     * Returns the number of children of <code>parent</code>.
     * <code>parent</code> must be a node
     * previously obtained from this data source.
     *
     * @param parent a node in the tree, obtained from this data source
     * @return the number of children of the node <code>parent</code>
     */
    public int getChildCount(Object parent) {
        CMutableTreeNode node = ((CMutableTreeNode)parent);
        return node.getChildCount();
    }
}
