package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_XREF;
import com.melsanor.gui.CTableModel;
import com.melsanor.util.Resources;

import java.util.Vector;

/**
 * Table model listing the state and name of each xref.
 */
class XrefTableModel implements CTableModel
{
	/**
	 * Row i holds the display values for xrefs[i]; editability is still read from the original
	 * xref state.
	 */
	PAN_XREF[] xrefs = null;
	String[] columnNames;
	Vector rows = null;

	/**
	 * Creates a new XrefTableModel with given PAN_XREF.
	 * @param xrefs the PAN_XREFs to use to setup the model.
	 */
	public XrefTableModel(PAN_XREF[] xrefs)
	{
		int n = xrefs == null ? 0 : xrefs.length;
		this.xrefs = xrefs;
		columnNames = new String[] { Resources.loadDialogString("STATUS"), Resources.loadDialogString("NAME") };
		rows = new Vector();
		if (n > 0)
		{
			for (int i = 0; i < n; i++)
			{
				Vector row = new Vector();
				// State 1 shows as checked. The state that blocks editing is -1.
				boolean bVal = this.xrefs[i].getState() == 1;
				row.addElement(new Boolean(bVal));
				String name = xrefs[i].getName();
				// The name, when present, comes before the file name and is joined to it by a
				// space.
				row.addElement((name != null ? (name + " ") : "") + this.xrefs[i].getFileName());
				rows.addElement(row);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount()
	{
		return columnNames.length;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount()
	{
		return rows.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName(int col)
	{
		return columnNames[col];
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int row, int col)
	{
		return ((Vector) rows.elementAt(row)).elementAt(col);
	}

	/**
	 * {@inheritDoc}
	 */
	public Class getColumnClass(int col)
	{
		// Reads the type from row 0, or uses the known column types when the table has no rows.
		if (rows.isEmpty())
		{
			return col == 0 ? Boolean.class : String.class;
		}
		return getValueAt(0, col).getClass();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCellEditable(int row, int col)
	{
		if (col < 1)
		{
			// Only the status column (0) can be edited, and only for xrefs whose state is not -1.
			return xrefs[row].getState() != -1;
		}
		else
		{
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValueAt(Object value, int row, int col)
	{
		if (xrefs[row].getState() != -1)
		{
			((Vector) rows.elementAt(row)).setElementAt(value, col);
		}
	}
}
