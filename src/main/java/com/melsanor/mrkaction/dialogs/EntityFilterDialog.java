/*
 * Lists the given entity types as check-box rows and maps them to and from the hidden filter types
 * held in the filter properties. The constructor turns each Integer type number into a display
 * label through the typeLabels resource keys and records the number for each row in filterTypes.
 * setProperties unchecks rows whose type is hidden, and updateProperties writes a hide or a show
 * for every row's type. setProperties must run first because it supplies the filterProperties
 * object.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.util.Resources;

import java.util.Iterator;
import java.util.Set;

class EntityFilterDialog extends CheckableTablePage
{
	private static final int COLUMN_WIDTH = 225;
	private EntityFilterModel model;

	EntityFilterDialog(VueBasicDialog dialog,
		String title, Set entityTypes)
	{
		super(dialog, title);

		model = new EntityFilterModel(this, entityTypes);
		CTable table = createTable(model);

		table.setPreferredColumnWidth(0, 25);
		table.setPreferredColumnWidth(1, COLUMN_WIDTH);

		buildPanel(getResource("MARKUP_FILTER_SHOW_ENTITIES"), 250);
	}
	
	/**
	 * Initializes the Dialog contents (values) from the properties object.
	 */

	public void setProperties(Object object)
	{
		if (object instanceof MrkFilterProperties)
		{
			filterProperties = (MrkFilterProperties)object;

			// Rows start checked, so only hidden types are unchecked here.
			int numRows = model.getRowCount();

			for (int row = 0; row < numRows; row++)
			{
				int filterType = model.getFilterType(row);

				if (filterProperties.isHiddenFilterType(filterType))
					model.setValueAt(Boolean.FALSE, row, 0);
			}

			refreshSelectAll();
		}
	}

	/**
	 * Updates the filter properties from the dialog contents.
	 */

	public void updateProperties()
	{
		int numRows = model.getRowCount();

		// Each row is written explicitly as hidden or shown, so types not listed in the table keep
		// whatever state the properties already had.
		for (int row = 0; row < numRows; row++)
		{
			int filterType = model.getFilterType(row);

			if (((Boolean)model.getValueAt(row, 0)) == Boolean.FALSE)
				filterProperties.setTypeToHide(filterType);
			else
				filterProperties.setTypeToShow(filterType);
		}
	}

	private static class EntityFilterModel implements CTableModel
	{
		private boolean debug = false;
	    
	    private String columnNames[] = 
		{ "", "ENTITY_TYPES" };
		/**
		 * Resource keys indexed by entity type number; each Integer in the incoming set must lie
		 * in 0..22 to find its label.
		 */
		private String typeLabels[] = new String[23];
		private int rowCount = 0;
	    
	    private Object[][] data = new Object[2][];
		/**
		 * Parallel to the rows: filterTypes[row] is the type number shown in that row.
		 */
		private int[] filterTypes = null;
	    
	    public EntityFilterModel(EntityFilterDialog dialog, Set entityTypes)
	    {
			for (int i = 0; i < columnNames.length; i++)
			{
				if (!columnNames[i].equals(""))
					columnNames[i] = dialog.getResource(columnNames[i]);
			}

			typeLabels[0] = "HYPERLINK";
			typeLabels[1] = "LINE";
			typeLabels[2] = "ENTITIES_POLYLINE";
			typeLabels[3] = "POLYGON";
			typeLabels[4] = "ENTITIES_BOX";
			typeLabels[5] = "ENTITIES_FILLED_BOX";
			typeLabels[6] = "ENTITIES_CIRCLE";
			typeLabels[7] = "ARC";
			typeLabels[8] = "ENTITIES_FREESTYLE";
			typeLabels[9] = "ENTITIES_CLOUD";
			typeLabels[10] = "TEXT";
			typeLabels[11] = "LEADER";
			typeLabels[12] = "HIGHLIGHT";
			typeLabels[13] = "NOTE";
			typeLabels[14] = "SYMBOL";
			typeLabels[15] = "SIGNOFF";
			typeLabels[16] = "STAMP";
			typeLabels[17] = "ECAD_DISTANCE";
			typeLabels[18] = "ECAD_AREA";
			typeLabels[19] = "ECAD_ANGLE";
			typeLabels[20] = "ECAD_ARC";
			typeLabels[22] = "ATTACHMENT";
			typeLabels[21] = "VERTEX";

			if (entityTypes != null)
				rowCount = entityTypes.size();

			// Column-major, as in the author model: data[0] holds the check states and data[1] the
			// labels.
			data[0] = new Boolean[rowCount];
			data[1] = new String[rowCount];

			filterTypes = new int[rowCount];
			int row = 0;

			// The row counter advances with each element; a null set gives zero rows and the loop
			// never runs.
			for (Iterator i = (entityTypes != null) ? entityTypes.iterator() : null;
				(i != null) && i.hasNext(); ++row)
			{
				data[0][row] = Boolean.TRUE;

				int entityIndex = ((Integer)i.next()).intValue();
				String type;

				// Keys with the ENTITIES_ prefix load a comma-separated string and keep the
				// trimmed text after the last comma, so "a,b, Label" gives "Label"; with no comma,
				// lastIndexOf returns -1 and the whole string is kept.
				if (typeLabels[entityIndex].startsWith("ENTITIES_"))
				{
					StringBuffer typeBuf = Resources.loadFrameStringBuffer(typeLabels[entityIndex]);
					type = typeBuf.substring(typeBuf.toString().lastIndexOf(',') + 1).trim();
				}
				else
					type = dialog.getResource(typeLabels[entityIndex]);

				data[1][row] = type;
				filterTypes[row] = entityIndex;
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

		public int getFilterType(int row)
		{
			// Returns -1 for a row outside 0..rowCount-1.
			int filterType = -1;

			if ((row >= 0) && (row < rowCount))
				filterType = filterTypes[row];

			return filterType;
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
