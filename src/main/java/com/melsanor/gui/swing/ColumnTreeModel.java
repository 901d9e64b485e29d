package com.melsanor.gui.swing;

import javax.swing.tree.TreeModel;

/**
 * Tree model whose nodes also carry per-column values, so one node can be shown as a table row.
 */
public interface ColumnTreeModel extends TreeModel {

	/**
	 * Returns the number of available columns.
	 */
	public int getColumnCount();

	/**
	 * Returns the type of the column appearing at position
	 * <I>columnIndex</I> in the view. 
	 */
	public Class getColumnClass(int columnIndex);

	/**
	 * Returns the value to be displayed for node <I>node</I>,
	 * at column number <I>column</I>.
	 */
	public Object getValueAt(Object node, int column);

	/**
	 * Returns true if the value displayed for node <I>node</I>,
	 * at column number <I>column</I> is editable.	 
	 */
	public boolean isCellEditable(Object node, int column);

	/**
	 * Sets the value for node <I>node</I>,
	 * at column number <I>column</I>.
	 */
	public void setValueAt(Object node, Object value, int column);
}
