package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Dialog to select attribute values.
 */
class ValueListDialog extends MarkupBaseDialog
	implements ActionListener
{
	/**
	 * items and selected are parallel arrays of equal length; setOrder reorders both together so
	 * each row keeps its checked state.
	 */
	private CTable table = null;
	private ValueTableModel tableModel = null;
	private CTextField newValueField = null;
	private CButton okButton = GUIFactory.createButton();
	private CButton cancelButton = GUIFactory.createButton();
	private String[] items;
	private boolean fixedValues;
	private boolean[] selected;

	/**
	 * Creates new ValueListDialog.
	 *
	 * @param owner the parent Frame
	 * @param title the dialog title
	 * @param values the possible values for value list
	 * @param selectedStr the selected value from list
	 * @param fixed true if no new values may be entered
	 */
	public ValueListDialog(Frame owner, String title, String[] values, String selectedStr, boolean fixed)
	{
		super(owner, title);
		// Items must exist before buildLayout, because the table model reads them.
		initItems(values, selectedStr);
		// Set before buildLayout, which decides from it whether to add the new value field.
		fixedValues = fixed;
		setResizable(true);
		setLocationRelativeTo(owner);

		// Build layout.
		buildLayout();
	}

	/**
	 * Handles button click.
	 *
	 * @param evt the button click event
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Object comp = evt.getSource();

		if (comp == okButton)
		{
			setResult(true);
			close();
		}
		else if (comp == cancelButton)
		{
			// Result is not set here, so it keeps whatever the base dialog holds.
			close();
		}
	}

	/**
	 * Initializes values selected status.
	 *
	 * @param values the values for the value list
	 * @param selectedStr the selected tokens
	 */
	private void initItems(String[] values, String selectedStr)
	{
		// Preselected tokens not in values are appended after them, so a stored selection always
		// appears in the list even if no longer offered.
		Vector newlist = new Vector();
		String[] sel = splitValues(selectedStr);
		mergeValues(values, sel, newlist);
		items = new String[newlist.size()];
		newlist.copyInto(items);
		selected = new boolean[newlist.size()];

		// splitValues returns null for null or empty input, hence the guard.
		for (int i = 0; (sel != null) && (i < sel.length); i++)
		{
			int pos = newlist.indexOf(sel[i]);

			if (pos >= 0)
			{
				selected[pos] = true;
			}
		}
	}

	/**
	 * Initializes layout.
	 */
	protected void buildLayout()
	{
		// layout for values table
		table = GUIFactory.createTable();
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setColumnReorderingAllowed(false);

		tableModel = new ValueTableModel();
		table.setModel(tableModel);
		table.setHeaderAutoCheck(true);
		// Column 0 header is a tri-state checkbox; with header auto check it drives selectAll on
		// the model.
		table.setColumnTitles(new Object[] { GUIFactory.createTriStateCheckBox(), tableModel.columnTitles[1] });
		table.setPreferredColumnWidth(0, 25);
		table.setPreferredColumnWidth(1, 170);

		CScrollPane pane = GUIFactory.createScrollPane();
		pane.setViewportView((Component) table);

		CPanel valuesPane = GUIFactory.createPanel(new BorderLayout(5, 5));
		valuesPane.add((Component) pane);
		valuesPane.setPreferredSize(new Dimension(200, 200));

		CPanel panel = valuesPane;

		if (!fixedValues)
		{
			CPanel pane2 = GUIFactory.createPanel(new BorderLayout(5, 5));
			pane2.add((Component) valuesPane, BorderLayout.CENTER);
			pane2.add((Component) createNewValuePanel(), BorderLayout.PAGE_END);
			panel = pane2;
		}

		// ok button and cancel button
		CPanel buttonPane = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
		buttonPane.setBorder(null);
		buttonPane.add((Component) okButton);
		buttonPane.add((Component) cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setText(localize("OK"));
		cancelButton.setText(localize("CANCEL"));

		CPanel contentPane = GUIFactory.createPanel(new BorderLayout(5, 5));
		contentPane.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		contentPane.add((Component) panel, BorderLayout.CENTER);
		contentPane.add((Component) buttonPane, BorderLayout.LINE_END);

		getContentPane().add((Component) contentPane, BorderLayout.CENTER);
		pack();
	}

	/**
	 * Returns if values are fixed, or new value input is allowed.
	 *
	 * @return true if a fixed value list, otherwise false
	 */
	public boolean isFixedValues()
	{
		return fixedValues;
	}

	/**
	 * Returns the selected values from list and added value.
	 *
	 * @return the selected values
	 */
	public String[] getSelectedValues()
	{
		// Null when nothing is checked and no new values are typed; never an empty array.
		String[] vals = null;
		int count = 0;

		for (int i = 0; i < selected.length; i++)
		{
			if (selected[i])
			{
				count++;
			}
		}

		if (count > 0)
		{
			vals = new String[count];
			int j = 0;

			for (int i = 0; i < selected.length; i++)
			{
				if (selected[i])
				{
					vals[j++] = items[i];
				}
			}
		}

		if (!fixedValues)
		{
			// New values are typed separated by semicolons, like the selection string; duplicates
			// of checked values are dropped by mergeValues.
			String[] newVal = splitValues(newValueField.getText());

			if ((newVal != null) && (newVal.length > 0))
			{
				// merge w/ selected.
				Vector newlist = new Vector();
				mergeValues(vals, newVal, newlist);
				vals = new String[newlist.size()];
				newlist.copyInto(vals);
			}
		}

		return vals;
	}

	/**
	 * Enables the ok button if the flag is true, disables it otherwise.
	 *
	 * @param enable true to enable the ok button
	 */
	public void setOkEnabled(boolean enable)
	{
		okButton.setEnabled(enable);
	}

	/**
	 * Returns a panel with new value entry controls.
	 *
	 * @return the panel with new value entry controls
	 */
	private CPanel createNewValuePanel()
	{
		newValueField = GUIFactory.createTextField();

		CPanel valuePanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		valuePanel.add((Component) GUIFactory.createLabel(localize("NEW_VALUE")), BorderLayout.PAGE_START);
		valuePanel.add((Component) newValueField, BorderLayout.CENTER);

		return valuePanel;
	}

	/**
	 * Merges values into a list of values.
	 *
	 * @param values values to merge.
	 * @param newValues values to merge.
	 * @param result merged values
	 */
	private void mergeValues(String[] values, String[] newValues, Vector result)
	{
		// If no new values are specified, just setup the lists of possible values.
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				result.addElement(values[i]);
			}
		}

		if (newValues != null)
		{
			for (int i = 0; i < newValues.length; i++)
			{
				// Add if it is truly new.
				if (!result.contains(newValues[i]))
				{
					result.addElement(newValues[i]);
				}
			}
		}
	}

	/**
	 * Splits values into separate tokens.
	 *
	 * @param  values the values to split
	 *
	 * @return values split into separate tokens
	 */
	private String[] splitValues(String values)
	{
		String[] vals = null;

		if (values != null)
		{
			// Separator is ';'; tokens are trimmed, so " a; b" gives "a" and "b". Empty tokens
			// between adjacent separators are skipped by StringTokenizer.
			StringTokenizer st = new StringTokenizer(values, ";");
			int count = st.countTokens();

			if (count > 0)
			{
				vals = new String[count];

				for (int i = 0; i < count; i++)
				{
					vals[i] = ((String) st.nextElement()).trim();
				}
			}
		}

		return vals;
	}

	/**
	 * Returns a string from the dialog resources.
	 *
	 * @param key the resource key
	 *
	 * @return Associated string for this key if found.
	 * Otherwise, return the key itself.
	 */
	private String localize(String key)
	{
		String s = Resources.loadMrkDialogString(key);
		s = (s == null) ? key : s;

		return s;
	}

	/**
	 * Creates a values table model.
	 */
	class ValueTableModel implements CSortableTableModel
	{
		private String[] columnTitles;

		public ValueTableModel()
		{
			columnTitles = new String[] { "", localize("VALUES") };
		}
		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return columnTitles.length;
		}

		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			return (items == null) ? 0 : items.length;
		}

		/**
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			switch (columnIndex)
			{
				case 0:
					return (selected[rowIndex]) ? Boolean.TRUE : Boolean.FALSE;

				case 1:
					return items[rowIndex];
			}

			return "";
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		public String getColumnName(int column)
		{
			return columnTitles[column];
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		public Class getColumnClass(int columnIndex)
		{
			// Reads row 0 to infer the class, so it assumes at least one row.
			return getValueAt(0, columnIndex).getClass();
		}

		/**
		 * @see javax.swing.table.TableModel#isCellEditable(int, int)
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return (columnIndex == 0);
		}

		/**
		 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			if (columnIndex == 0)
			{
				selected[rowIndex] = ((Boolean) aValue).booleanValue();
			}
		}

		/**
		 * @see com.melsanor.gui.CSortableTableModel#sortable(int)
		 */
		public boolean sortable(int i)
		{
			// Only the value column can be sorted; the checkbox column cannot.
			return (i == 1);
		}

		/**
		 * @see com.melsanor.gui.CSortableTableModel#getComparableValueAt(int, int)
		 */
		public Object getComparableValueAt(int i, int j)
		{
			Object o = getValueAt(i, j);

			if (o == null)
			{
				o = "";
			}

			return o;
		}

		/**
		 * @see com.melsanor.gui.CSortableTableModel#compare(java.lang.Object, java.lang.Object)
		 */
		public boolean compare(Object o, Object o1)
		{
			if (o == null)
			{
				return true;
			}
			else if (o1 == null)
			{
				return false;
			}

			// Returns true when o orders before or equal to o1, by string comparison; a null o
			// always sorts first.
			return (o.toString().compareTo(o1.toString()) <= 0);
		}

		/**
		 * @see com.melsanor.gui.CSortableTableModel#setOrder(int[])
		 */
		public void setOrder(int[] order)
		{
			// order must be a permutation of row indices; each new row i takes old row order[i]
			// with its checked state.
			String[] temp1 = new String[items.length];
			boolean[] temp2 = new boolean[selected.length];

			for (int i = 0; i < order.length; i++)
			{
				temp1[i] = items[order[i]];
				temp2[i] = selected[order[i]];
			}

			items = temp1;
			selected = temp2;
		}

		/**
		 * Sets the selected state of all values.
		 *
		 * @param x not used
		 * @param y the selected state to set
		 */
		public void selectAll(int x, boolean y)
		{
			// Applies the same state to every row regardless of x.
			for (int i = 0; i < selected.length; i++)
			{
				selected[i] = y;
			}
		}
	}
}
