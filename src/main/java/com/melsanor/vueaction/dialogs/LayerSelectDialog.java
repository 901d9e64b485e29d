package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Displays a table with layer names and status.
 */
public class LayerSelectDialog extends VueBasicDialog
{
	private CTable layerTable = GUIFactory.createTable();

	protected int layerCount = 0;
	protected PAN_LAYER[] layers = null;

	private LayerTableModel layerModel = null;

	private boolean showThawed = false;

	private static final int DEFAULT_WIDTH = 320;
	private static final int PADDING = 5;

	/**
	 * Creates the layer select dialog.
	 *
	 * @param parent The parent of the dialog, either a frame or a dialog.
	 */
	public LayerSelectDialog(Window parent)
	{
		// The thawed-state column is shown only when the file hints have bit 0x200 set.
		super(parent, "SELLAYER", false);
		// file hint flag enabling the thawed state column
		if ((getPerformer().getFileInfo().getHints() &
			0x200) != 0)
		{
			showThawed = true;
		}
	}

	/**
	 * Creates the layout of the dialog.
	 */
	@Override
	public void buildDialog()
	{
		super.buildDialog();
		CScrollPane scrollPane = GUIFactory.createScrollPane();
		scrollPane.setOpaque(true);
		scrollPane.setPreferredSize(new Dimension(DEFAULT_WIDTH + PADDING, 200));

		layerTable.setToolTipText(getResource("LISTLAYER"));
		scrollPane.setViewportView((Component) layerTable);

		addToCenter(scrollPane);

		addButton(true, "ALLON");
		addButton(true, "ALLOFF");
		addButton(true, "TOGGLE");

		buttonPanelAutoLayout();
	}

	/**
	 * Sets the layers for the dialog to work with and creates the layers table.
	 * @param layers The array of layers.
	 * @see #configureTable
	 */
	public void setLayers(PAN_LAYER[] layers)
	{
		this.layers = layers;

		layerCount =
			(this.layers == null) ? 0 : this.layers.length;

		configureTable();
	}

	/**
	 * Returns the layers for this dialog.
	 * @return The array of layers displayed in the dialog.
	 */
	public PAN_LAYER[] getLayers()
	{
		return layers;
	}

	/**
	 * Creates the table to display the layers in.
	 * Initializes the layer data model.
	 * @see LayerTableModel
	 */
	private void configureTable()
	{
		layerModel = new LayerTableModel(layers, showThawed);
		layerTable.setModel(layerModel);
		layerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		if (showThawed)
		{
			layerTable.setPreferredColumnWidth(0, 64);
			layerTable.setPreferredColumnWidth(1, 64);
			// The three column widths add up to DEFAULT_WIDTH. For example, 64 + 64 + 192 = 320.
			layerTable.setPreferredColumnWidth(2, (DEFAULT_WIDTH - 64 - 64));
		}
		else
		{
			layerTable.setPreferredColumnWidth(0, 64);
			layerTable.setPreferredColumnWidth(1, DEFAULT_WIDTH - 64);
		}
		layerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	}

	/**
	 * Implementation of the button actions.
	 * @param button The button that was pressed.
	 */
	@Override
	protected void buttonAction(int button)
	{
		switch (button)
		{
			// Button indexes: 0 is OK, 2 to 4 are the added buttons, and every other index goes to
			// the superclass.
			case 0: // OK button
				{
					boolean anythingChanged = false;
					int layerIndex;

					// After sorting, table rows no longer match layer order, so each layer's row
					// is looked up through rowMap.
					int[] rowMap = layerModel.getRowMap();
					int selectionState;

					for (layerIndex = 0; layerIndex < layerCount;
						layerIndex++)
					{
						int rowIndex; // table row showing this layer

						// This is a linear search. If no row maps to the layer, rowIndex ends at
						// rowMap.length.
						for (rowIndex = 0;
							rowIndex < rowMap.length &&
							rowMap[rowIndex] != layerIndex;
							rowIndex++)
							 ;
						// The layer state is 1 for on and 0 for off, taken from column 0.
						selectionState =
							((Boolean) layerModel.getValueAt(rowIndex, 0)).booleanValue() ? 1 : 0;

						if (layers[layerIndex].getState() != selectionState)
						{
							anythingChanged = true;
							layers[layerIndex].setState((byte) selectionState);
						}
						if (showThawed)
						{
							boolean thawedState =
								((Boolean) layerModel.getValueAt(rowIndex, 1)
								).booleanValue();
							if (layers[layerIndex].getThawedState() != thawedState)
							{
								anythingChanged = true;
								layers[layerIndex].setThawedState(thawedState);
							}
						}
					}

					// The result is true only if some layer's state actually changed.
					setResult(anythingChanged);
					close();
					break;
				}
			case 2: // All On
				if (layerCount != 0)
				{
					// These loops go by row index, so every row is set regardless of sort order.
					for (int index = 0; index < layers.length; index++)
					{
						layerModel.setValueAt(new Boolean(true), index, 0);
						if (showThawed)
						{
							layerModel.setValueAt(new Boolean(true), index, 1);
						}
					}
				}
				refreshTable();
				break;

			case 3: // All Off
				if (layerCount != 0)
				{
					for (int index = 0; index < layers.length; index++)
					{
						layerModel.setValueAt(new Boolean(false), index, 0);
						if (showThawed)
						{
							layerModel.setValueAt(new Boolean(false), index, 1);
						}
					}
				}
				refreshTable();
				break;

			// Toggle flips only column 0 of the selected row and leaves the thawed state alone.
			case 4: // toggle
				if (layerCount != 0)
				{
					int row = layerTable.getSelectedRow();
					if (row != -1)
					{
						if (((Boolean) layerModel.getValueAt(row, 0)).booleanValue())
						{
							layerModel.setValueAt(new Boolean(false), row, 0);
						}
						else
						{
							layerModel.setValueAt(new Boolean(true), row, 0);
						}
					}
				}
				refreshTable();
				break;

			default:
				super.buttonAction(button);
		}
	}

	/**
	 * Refreshes the table contents.
	 */
	private void refreshTable()
	{
		((Component) layerTable).invalidate();
		layerTable.updateLayout();
	}
}
