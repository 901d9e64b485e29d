/*
 * Shows one check-box row per markup layer, using a LayerTableModel subclass filled from the
 * markups, and maps the rows to and from the filter properties' set of layer names to hide.
 * setProperties unchecks the rows whose name is in the stored hidden set, and updateProperties
 * collects the names of the unchecked rows back into that set.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CTable;
import com.melsanor.markupbean.Markup;

import java.util.HashSet;
import java.util.Set;

class LayerFilterDialog extends CheckableTablePage
{
	private static final int NAME_COLUMN_WIDTH = 100;
	private static final int TYPE_COLUMN_WIDTH = 125;
	private LayerFilterModel layerModel;

	LayerFilterDialog(VueBasicDialog dialog,
		String title, Markup[] markups)
	{
		super(dialog, title);

		String columnNames[] = 
			getResources(new String[] { "LAYER_NAME", "MARKUP_NAME", "" });
		layerModel = new LayerFilterModel(columnNames);
		layerModel.setMarkups(markups, false);
		// Every row starts checked, so setProperties only has to uncheck hidden layers.
		layerModel.setAllChecked(true);

		CTable table = createTable(layerModel);

		table.setPreferredColumnWidth(0, 25);
		table.setPreferredColumnWidth(1, NAME_COLUMN_WIDTH);
		table.setPreferredColumnWidth(2, TYPE_COLUMN_WIDTH);

		buildPanel(getResource("MARKUP_FILTER_SHOW_LAYERS"), 250);
	}
	
	/**
	 * Initializes the Dialog contents (values) from the properties object.
	 */

	public void setProperties(Object object)
	{
		if (object instanceof MrkFilterProperties)
		{
			filterProperties = (MrkFilterProperties)object;

			Set layersToHide = filterProperties.getLayersToHide();

			if (!layersToHide.isEmpty())
			{
				int numRows = layerModel.getRowCount();

				for (int row = 0; row < numRows; row++)
				{
					if (layersToHide.contains(
						layerModel.getRow(row).getName()))
					{
						layerModel.setValueAt(Boolean.FALSE,
							row, 0);
					}
				}

				// Select-all is refreshed only when some layers were hidden.
				refreshSelectAll();
			}
		}
	}

	/**
	 * Updates the filter properties from the dialog contents.
	 */

	public void updateProperties()
	{
		Set selected = computeAllSelected();

		// Replaces the hidden set with the names of all currently unchecked rows.
		filterProperties.setLayersToHide(selected);
	}

	private Set computeAllSelected()
	{
		Set selected = new HashSet();
		int numRows = layerModel.getRowCount();

		for (int row = 0; row < numRows; row++)
		{
			if (((Boolean)layerModel.getValueAt(row, 0))
				== Boolean.FALSE)
			{
				selected.add(layerModel.getRow(row).getName());
			}
		}

		return selected;
	}

	private class LayerFilterModel extends LayerTableModel
	{
		public LayerFilterModel(String headers[])
		{
			super(headers);
		}

		public int getColumnCount()
		{
			// Leaves out the base model's last column.
			return super.getColumnCount() - 1;
		}

		public Object getValueAt(int row, int col)
		{
			// swap the name columns of the base model
			switch (col)
			{
			case 1:
				col = 2;
				break;
			case 2:
				col = 1;
				break;
			// Column 0, the check state, passes through unchanged.
			default:
				break;
			}

			return super.getValueAt(row, col);
		}

		public String getColumnName(int col)
		{
			// Column 0 holds the check box and gets a blank header.
			if (col == 0)
				return "";
			else
				return super.getColumnName(col);
		}
	}
}
