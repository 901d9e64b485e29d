/*
 * Shows one check-box row per author in a table page and maps the rows to and from the filter
 * properties' set of authors to hide. The model is built once from the author set with every row
 * checked. setProperties then unchecks rows whose author is in the hidden set, and
 * updateProperties collects the author of every unchecked row into a new hidden set. setProperties
 * must run before updateProperties, since it stores the filterProperties object that
 * updateProperties writes to.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;

import java.util.HashSet;
import java.util.Set;

class AuthorFilterDialog extends CheckableTablePage
{
	private static final int COLUMN_WIDTH = 225;
	private AuthorFilterModel model;

	AuthorFilterDialog(VueBasicDialog dialog,
		String title, Set authors)
	{
		super(dialog, title);

		// The rows are fixed here: column 0 holds the Boolean check state and column 1 holds the
		// author value.
		model = new AuthorFilterModel(this, authors);
		CTable table = createTable(model);

		table.setPreferredColumnWidth(0, 25);
		table.setPreferredColumnWidth(1, COLUMN_WIDTH);

		buildPanel(getResource("MARKUP_FILTER_SHOW_AUTHORS"), 250);
	}
	
	/**
	 * Initializes the Dialog contents (values) from the properties object.
	 */

	public void setProperties(Object object)
	{
		if (object instanceof MrkFilterProperties)
		{
			filterProperties = (MrkFilterProperties)object;
			Set authorsToHide = filterProperties.getAuthorsToHide();

			// Every row starts checked from the model constructor, so only hidden authors need
			// unchecking, and an empty set leaves every author shown.
			if (!authorsToHide.isEmpty())
			{
				int numRows = model.getRowCount();

				for (int row = 0; row < numRows; row++)
				{
					if (authorsToHide.contains(model.getValueAt(row, 1)))
						model.setValueAt(Boolean.FALSE, row, 0);
				}
			}

			// Runs after the loop so the select-all state matches the rows just unchecked.
			refreshSelectAll();
		}
	}

	/**
	 * Updates the filter properties from the dialog contents.
	 */

	public void updateProperties()
	{
		Set selected = computeAllSelected();

		// Replaces the hidden set as a whole, so an author checked again in the table drops out of
		// it.
		filterProperties.setAuthorsToHide(selected);
	}

	/**
	 * Returns the column-1 values of the unchecked rows; with author A checked and author B
	 * unchecked, the result is {B}.
	 */
	private Set computeAllSelected()
	{
		Set selected = new HashSet();
		int numRows = model.getRowCount();

		for (int row = 0; row < numRows; row++)
		{
			if (((Boolean)model.getValueAt(row, 0)) == Boolean.FALSE)
				selected.add(model.getValueAt(row, 1));
		}

		return selected;
	}

	private static class AuthorFilterModel implements CTableModel
	{
		private boolean debug = false;
	    
	    private String columnNames[] = 
		{ "", "AUTHORS" };
	    private int rowCount = 0;
	    
	    /**
	     * Stored column-major as data[col][row], and data[1] takes the set's iteration order.
	     */
	    private Object[][] data = new Object[2][];
	    
	    public AuthorFilterModel(AuthorFilterDialog dialog, Set authors)
	    {
			for (int i = 0; i < columnNames.length; i++)
			{
				// A blank header stays blank; the other entries are resource keys and are replaced
				// by their text.
				if (!columnNames[i].equals(""))
					columnNames[i] = dialog.getResource(columnNames[i]);
			}

			if (authors != null)
				rowCount = authors.size();

			data[0] = new Boolean[rowCount];
			data[1] = authors.toArray();

			for (int i = 0; i < rowCount; i++)
			{
				data[0][i] = Boolean.TRUE;
			}
	    }
	    
	    public int getColumnCount()
	    {
			return columnNames.length;
	    }
	    
	    public int getRowCount()
	    {
			return rowCount;
	    }
	    
	    public String getColumnName(int col)
	    {
			return columnNames[col];
	    }
	    
	    public Object getValueAt(int row, int col)
	    {
			return data[col][row];
	    }
	    
	    public Class getColumnClass(int c)
	    {
			Class columnClass = null;

			// With rows present, the class comes from row 0's value; an empty table falls back to
			// Boolean for the check column and String for the other.
			if (getRowCount() > 0)
				columnClass = getValueAt(0, c).getClass();
			else
				columnClass = (c == 0) ? Boolean.class : String.class;

			return columnClass;
		}
	    
	    public boolean isCellEditable(int row, int col)
	    {
			return (col == 0) ? true : false;
	    }
	    
	    public void setValueAt(Object value, int row, int col)
	    {
			if (debug)
			{
				System.out.println(
					"Setting value at " + row + "," + col +
					" to " + value +
					" (an instance of " +
					value.getClass() + ")");
			}
		
			data[col][row] = value;
	    
			if (debug)
			{
				System.out.println("New value of data:");
				dumpData();
			}
	    }
	    
	    private void dumpData()
	    {
			int numRows = getRowCount();
			int numCols = getColumnCount();
		
			for (int i = 0; i < numRows; i++)
			{
				System.out.print("    row " + i + ":");
				for (int j = 0; j < numCols; j++)
					System.out.print("  " + data[i][j]);

				System.out.println();
			}
			System.out.println("--------------------------");
	    }
	}

}
