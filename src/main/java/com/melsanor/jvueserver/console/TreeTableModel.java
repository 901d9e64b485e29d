package com.melsanor.jvueserver.console;

import javax.swing.tree.TreeModel;

/**
 * Tree model whose nodes also carry column values, so one model can feed both a tree and a table.
 */
public interface TreeTableModel extends TreeModel
{
	
	/**
	 *returns the number of columns in the model
	 */
	int getColumnCount();
	/**
	 * Returns the name of the column at index 'columnindex'
	 */
	String getColumnName(int columnindex);
	/**
	 * Returns the Object class of the column at index 'columnindex'
	 */
	Class getColumnClass(int columnindex);
	/**
	 * Returns the value of column 'columnindex' of Node 'node'
	 */
	Object getValueAt(Object node,int columnindex);
	/**
	 * Returns true if cell (node,columnindex) is editable
	 */
	boolean isCellEditable(Object node, int columnindex);
	/**
	 * Sets the value of cell (node,columnindex) to 'value' 
	 */
	void setValueAt(Object value,Object node,int columnindex); 
	
}
