package com.melsanor.gui.swing;

import javax.swing.tree.TreeModel;

 /**
 * Tree model whose nodes also expose values for a set of columns.
 */
public interface ColumnTreeModel extends TreeModel 
{
	/**
	 * Columns are indexed from 0 to getColumnCount() - 1. Values are read and written for each
	 * node.
	 */
	public int getColumnCount();
	public Class getColumnClass(int columnIndex);
	public Object getColumnValue(Object node, int columnIndex);
	public boolean isColumnEditable(Object node, int columnIndex);
	public void setColumnValue(Object node, Object aValue, int columnIndex);
}
