/*
 * Adapts a tree of CMutableTreeNode objects into a tree model with columns. Structure queries such
 * as children, child count and leaf go straight to the node. Cell values, editability and writes
 * go to the node's user object when it is a CTableTreeObject. Column count and column classes are
 * read from the root's user object alone, so the root decides the columns for every row. A node
 * with any other user object shows null cells, has only the tree column editable, and drops writes
 * without notice.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;

public class TreeNodeTableModel extends AbstractTreeModel implements ColumnTreeModel {
    
    public TreeNodeTableModel(CMutableTreeNode root) {
        super(root);
    }



    /**
     * A root without a CTableTreeObject still reports one column, the tree column.
     */
    public int getColumnCount() {
        CTableTreeObject o = toTableObject(getRoot());
        if (o==null) {
            return 1;
        } 
        else {
            return o.getColumnCount();
        }
    }


    /**
     * Leaf status comes from the child count alone, so a node with no children shows no expand
     * handle.
     */
    public boolean isLeaf(Object rawNode) {
        return getChildCount(rawNode) == 0;
    }

    /**
     * The cast is unchecked, so a node that is not a CMutableTreeNode throws ClassCastException; a
     * null user object fails instanceof and gives null.
     */
    private CTableTreeObject toTableObject(Object rawNode) {
        Object swingRaw = ((CMutableTreeNode)rawNode).getUserObject();
        if (swingRaw instanceof CTableTreeObject) {
            return (CTableTreeObject)swingRaw;
        } else {
            return null;
        }
    }

    public Object getValueAt(Object rawNode, int columnIndex) {
        CTableTreeObject o = toTableObject(rawNode);
        if (o != null) {
            return o.getValueAt(columnIndex);
        } else {
            return null;
        }
    }

    public Object getChild(Object rawNode, int index) {
        return ((CMutableTreeNode)rawNode).getChildNodeAt(index);
    }


    public int getChildCount(Object rawNode) {
        return ((CMutableTreeNode)rawNode).getChildCount();
    }


    /**
     * Column 0 reports the ColumnTreeModel marker class so the table uses the tree renderer and
     * editor registered for it. Other columns take the class of the root's value, e.g. an Integer
     * in column 2 of the root gives Integer.class. A null value or a root that is not a table
     * object gives Object.class.
     */
    public Class getColumnClass( int column ) { 
        if ( column == 0 ) {
            return ColumnTreeModel.class; 
        } else { 
            CTableTreeObject o = toTableObject(getRoot());
            Object val = null;
            if (o != null) {
                val = o.getValueAt(column);
            } else {
                return Object.class;
            }
            return (val == null) ? Object.class : val.getClass(); 
        } 
    } 


    public boolean isCellEditable(Object rawNode, int column) { 
        // The tree column is always editable so the table hands its events to the tree column's
        // editor.
        if ( getColumnClass(column) == ColumnTreeModel.class ) {
            return true;
        }
        else {
            CTableTreeObject o = toTableObject(rawNode);
            if (o == null) {
                return false;
            }
            return o.isCellEditable(column);
        }
    } 
  

    public void setValueAt(Object value, Object rawNode, int column) {
        CTableTreeObject o = toTableObject(rawNode);
        if (o != null) {
            o.setValueAt(value,column);
        }
    }
}
