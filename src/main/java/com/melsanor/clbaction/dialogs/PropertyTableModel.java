package com.melsanor.clbaction.dialogs;

import com.melsanor.gui.CTableModel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table model for the properties view on the sessionInfoDialog.
 *
 */
class PropertyTableModel implements CTableModel
{
	private String[] columnNames = null;
	private String[][] rows = new String[0][0];


	
	/** 
	 * Constructor, keep the column names.
	 */
	public PropertyTableModel(String[] columnNames)
	{
		this.columnNames = columnNames;
	}




	/**
	 * fill up the table with the properties
	 */
	public void setProperties(Hashtable properties)
	{
		// Keys and values are cast to String, so any other type in the table throws
		// ClassCastException. Row order follows Hashtable enumeration, which is unspecified.
		rows = new String[properties.size()][columnNames.length];

		Enumeration keys = properties.keys();
		String key = null;
		String value = null;
		int i = 0;

		while(keys.hasMoreElements())
		{
			key   = (String)keys.nextElement();
			value = (String) properties.get(key);
			rows[i][0] = key;
			rows[i][1] = value;
			i++;
		}
	}




	/**
	 * Return number of rows in the table.
	 * 
	 * @return int - rows
	 */
	public int getRowCount()
	{
		return rows.length;
	}




	/**
	 * Return number of columns in the table.
	 * 
	 * @return int - columns
	 */
	public int getColumnCount()
	{
		return columnNames.length;
	}




	/**
	 * Return column name of the table.
	 * 
	 * @return String - column name.
	 */
	public String getColumnName(int column_)
	{
		return columnNames[column_];
	}




	/**
	 * Return the data type of a column.
	 * 
	 * @return Class - column type
	 */
	public Class getColumnClass(int column_)
	{
		// With no rows, getValueAt returns null and the column type falls back to String.
		Object value = getValueAt(0, column_);
		return (value != null ? value.getClass() : String.class);
	}




	/**
	 * Can the contents of the cell be edited?
	 * 
	 * @return boolean - true if the cell can be edited
	 */
	public boolean isCellEditable(int row_, int column_)
	{
		return false;
	}




	/**
	 * Return the cell contents.
	 * 
	 * @return Object - cell value
	 */
	public Object getValueAt(int row_, int column_)
	{
		// Negative indexes are not checked here and will throw.
		if (row_ < rows.length && column_ < columnNames.length)
		{
			return rows[row_][column_];
		}
		return null;
	}




	/**
	 * Set the value of the cell.
	 */
	public void setValueAt(Object val_, int row_, int column_)
	{
	}
}
