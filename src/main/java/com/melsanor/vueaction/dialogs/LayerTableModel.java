package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.util.Resources;

/**
 * Table model of the layer selection dialog: a check box for the on/off state of each layer, a
 * check box for its thawed state when shown, and the layer name. The states are edited in the
 * model; the layers themselves are left unchanged. Rows can be sorted; getRowMap() tells which
 * layer each row shows.
 */
public class LayerTableModel implements CSortableTableModel
{
	private final PAN_LAYER[] layers;
	private final boolean showThawed;
	/** On/off state per layer. */
	private final boolean[] states;
	/** Thawed state per layer. */
	private final boolean[] thawed;
	/** The layer shown in each row. */
	private int[] rowMap;

	/**
	 * @param layers the layers; may be null
	 * @param showThawed whether a thawed state column is shown
	 */
	public LayerTableModel(PAN_LAYER[] layers, boolean showThawed)
	{
		// Null layers give an empty table.
		this.layers = (layers == null) ? new PAN_LAYER[0] : layers;
		this.showThawed = showThawed;
		int count = this.layers.length;
		states = new boolean[count];
		thawed = new boolean[count];
		// Rows start in layer order: row i shows layer i.
		rowMap = new int[count];
		for (int i = 0; i < count; i++)
		{
			states[i] = (this.layers[i].getState() == PAN_LAYER.STATE_ON);
			thawed[i] = this.layers[i].getThawedState();
			rowMap[i] = i;
		}
	}

	/**
	 * @return for each row, the index of the layer it shows
	 */
	public int[] getRowMap()
	{
		// The array is the model's own; setOrder puts a new one in its place, so an array got
		// earlier keeps the old order.
		return rowMap;
	}

	private int getNameColumn()
	{
		// Columns: 0 the on/off state, 1 the thawed state when shown, the last one the name.
		return showThawed ? 2 : 1;
	}

	public int getRowCount()
	{
		return layers.length;
	}

	public int getColumnCount()
	{
		return getNameColumn() + 1;
	}

	public String getColumnName(int column)
	{
		String key;
		if (column == 0)
			key = "LAYER_STATE";
		else if (column == getNameColumn())
			key = "LAYER_NAME";
		else
			key = "LAYER_THAWED";
		String name = Resources.loadDialogString(key);
		return (name == null) ? key : name;
	}

	public Class getColumnClass(int column)
	{
		return (column == getNameColumn()) ? String.class : Boolean.class;
	}

	public boolean isCellEditable(int row, int column)
	{
		return column != getNameColumn();
	}

	public Object getValueAt(int row, int column)
	{
		// Rows go through rowMap, so after sorting a value is read from, and written to, the layer
		// shown in the row.
		int layer = rowMap[row];
		if (column == 0)
			return Boolean.valueOf(states[layer]);
		if (column == getNameColumn())
			return layers[layer].getName();
		return Boolean.valueOf(thawed[layer]);
	}

	public void setValueAt(Object value, int row, int column)
	{
		int layer = rowMap[row];
		// Only the check box columns are editable, so the value is taken to be a Boolean.
		boolean on = ((Boolean) value).booleanValue();
		if (column == 0)
			states[layer] = on;
		else if (column != getNameColumn())
			thawed[layer] = on;
	}

	/** Only the names are sorted. */
	public boolean sortable(int column)
	{
		return column == getNameColumn();
	}

	/** Names compare without regard to case; a null name comes first. */
	public boolean compare(Object value1, Object value2)
	{
		if (value1 == null)
			return true;
		if (value2 == null)
			return false;
		// True when value1 may stand before value2; equal names count as in order.
		return value1.toString().compareToIgnoreCase(value2.toString()) <= 0;
	}

	public Object getComparableValueAt(int row, int column)
	{
		return getValueAt(row, column);
	}

	/**
	 * @param order for each new row, the row that shows there now
	 */
	public void setOrder(int[] order)
	{
		int[] map = new int[order.length];
		for (int i = 0; i < order.length; i++)
		{
			// Composed with the current map, so sorts stack: rowMap {0,1,2} with order {2,0,1}
			// gives {2,0,1}; then order {1,0,2} gives {0,2,1}.
			map[i] = rowMap[order[i]];
		}
		rowMap = map;
	}
}
