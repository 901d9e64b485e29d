/*
 * Shows a column-aware tree model as a JTable by mapping each table row to the visible tree row
 * with the same index. The row count comes from the JTree. Each cell lookup finds that row's node
 * through its tree path and passes the node and column to the ColumnTreeModel. Column count and
 * classes come from that model, but header names are kept here.
 */
package com.melsanor.gui.swing;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

public class JTreeTableModel extends AbstractTableModel{
    JTree tree;
    /**
     * Supplies each cell value, edit flag and write, keyed by node instead of by row.
     */
    ColumnTreeModel nodeModel;
    String[] columnNames;

    public JTreeTableModel( ColumnTreeModel treeModel, JTree tree ) {
        this.tree = tree;
        nodeModel = treeModel;

        // Expanding or collapsing changes the visible rows, so the whole table is marked changed.
        tree.addTreeExpansionListener( new TreeExpansionListener(){
            public void treeExpanded( TreeExpansionEvent tee ) {
                fireTableDataChanged();
            }
            public void treeCollapsed( TreeExpansionEvent tee ) {
                fireTableDataChanged();
            }
        }
        );
        // Starts with one empty name; columns past the name array show as "".
        columnNames = new String[1];
        columnNames[0] = new String("");
    }

    public int getColumnCount() {
        return nodeModel.getColumnCount();
    }
    
    public String getColumnName(int column) {
        if ( columnNames.length <= column ) {
            return "";
        } else {
            return columnNames[column];
        }
    }

    public void setColumnNames( String[] names ) {
        // Copies the array, so later changes to the caller's array leave the headers alone; a null
        // array throws at its length.
        columnNames = new String[names.length];
        for ( int i=0; i<names.length; i++ ) {
            columnNames[i] = names[i];
        }
    }

    public Class getColumnClass( int column ) {
        return nodeModel.getColumnClass( column );
    }

    public int getRowCount() {
        // Counts only visible rows, so children of collapsed nodes add no table rows.
        return tree.getRowCount();
    }

    /**
     * Only visible rows are mapped; a row out of range gives a null path and a
     * NullPointerException here.
     */
    protected Object getNodeForRow( int row ) {
        TreePath treePath = tree.getPathForRow( row );
        return treePath.getLastPathComponent();
    }

    public Object getValueAt(int row, int column) {
        // Each call finds the row's node again, so the result follows the tree's current
        // expansion.
        Object node = getNodeForRow( row );
        return nodeModel.getValueAt( node, column );
    }

    public boolean isCellEditable(int row, int column) {
        Object node = getNodeForRow( row );
        return nodeModel.isCellEditable( node, column );
    }

    public void setValueAt(Object value, int row, int column) {
        Object node = getNodeForRow( row );
        nodeModel.setValueAt( value, node, column );
    }
}
