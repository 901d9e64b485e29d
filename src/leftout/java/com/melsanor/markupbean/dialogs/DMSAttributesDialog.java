package com.melsanor.markupbean.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableCellEditor;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.IntelliStampProfile;
import com.melsanor.markupbean.DmsSession;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * This class encapsulates the GUI logic for the DMS Attribute dialog.
 */
public class DMSAttributesDialog extends MarkupBaseDialog implements ActionListener
{
	// Table model for the attribute table.
	private class AttributeTableModel implements CSortableTableModel
	{
		static final int COLUMN_NAME = 0;
		static final int COLUMN_VALUE = 1;
		static final int COLUMN_DMS_VALUE = 2;

		private String[] columnNames;

		/*
		 * Constructor
		 */
		public AttributeTableModel()
		{
			columnNames = new String[] { lookupString("NAME"), lookupString("VALUE"), lookupString("VALUE_FROM_DMS") };
		}

		/**
		 * Gets the column count.
		 */
		public int getColumnCount()
		{
			return columnNames.length;
		}

		/**
		 * Gets the row count.
		 */
		public int getRowCount()
		{
			// A null attribute array shows as an empty table.
			return attributes == null ? 0 : attributes.length;
		}

		public String getColumnName(int column)
		{
			return columnNames[column];
		}

		public Class getColumnClass(int column)
		{
			// Row 0 is always probed, and getValueAt turns a missing row or null into "", so every
			// column reports String.class; the editor registered for String.class in buildLayout
			// depends on this.
			return getValueAt(0, column).getClass();
		}

		/**
		 * Returns true if the current value in the cell can be edited.
		 */
		public boolean isCellEditable(int row, int column)
		{
			// Only the value column is editable, and only for attributes that allow modification
			// while the dialog is not read-only.
			return !isReadOnly() && column == COLUMN_VALUE && attributes[row].canModify();
		}

		// Returns the cell value for the given attribute/column.
		private Object getCellValue(DMSAttributeSpec attribute, int column)
		{
			String value = null;
			if (attribute != null)
			{
				switch (column)
				{
					case COLUMN_NAME:
						value = attribute.getName();
						break;

					case COLUMN_VALUE:
						value = attribute.getValue();
						break;

					case COLUMN_DMS_VALUE:
						value = attribute.getDmsValue();
						break;
				}
			}
			return value;
		}

		/**
		 * Gets the value at the specified row/column.
		 */
		public Object getValueAt(int row, int column)
		{
			Object value = null;
			try
			{
				value = getCellValue(attributes[row], column);
			}
			catch (Exception e)
			{
			}
			// Maps null and any failed lookup, including an out-of-range row, to "" so renderers
			// and sorting never receive null.
			return value != null ? value : "";
		}

		// Sets the cell value for the given attribute/column.
		private void setCellValue(DMSAttributeSpec attribute, int column, Object value)
		{
			if (attribute != null)
			{
				switch (column)
				{
					case COLUMN_NAME:
						attribute.setName(value.toString());
						break;

					case COLUMN_VALUE:
						attribute.setValue(value.toString());
						break;

					case COLUMN_DMS_VALUE:
						attribute.setDmsValue(value.toString());
						break;
				}
			}
		}

		/**
		 * Sets the value at the specified row/column.
		 */
		public void setValueAt(Object value, int row, int column)
		{
			try
			{
				setCellValue(attributes[row], column, value);
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * @see	com.melsanor.gui.CSortableTableModel
		 */
		public Object getComparableValueAt(int row, int column)
		{
			Object value = getValueAt(row, column);
			if (value == null)
				value = "";
			return value;
		}

		/**
		 * @see	com.melsanor.gui.CSortableTableModel
		 */
		public boolean sortable(int columnIndex)
		{
			return true;
		}

		/**
		 * @see	com.melsanor.gui.CSortableTableModel
		 */
		public boolean compare(Object value1, Object value2)
		{
			// A null value sorts first. Other values are compared as strings, so "10" sorts before
			// "9".
			if (value1 == null)
				return true;
			else if (value2 == null)
				return false;
			else
				return value1.toString().compareTo(value2.toString()) <= 0;
		}

		/**
		 * @see	com.melsanor.gui.CSortableTableModel
		 */
		public void setOrder(int[] indices)
		{
			// Save the items in the same order specified.
			Vector order = new Vector(indices.length);
			String[] values = new String[indices.length];
			for (int i = 0; i < indices.length; i++)
			{
				// The indices refer to positions in the current array. The new array's length is
				// the number of indices given.
				order.addElement(attributes[indices[i]]);
				values[i] = originalValues[indices[i]];
			}
			attributes = new DMSAttributeSpec[indices.length];
			order.copyInto(attributes);
			originalValues = values;
		}
	}

	/** 
	 * Table cell editor for attributes.
	 * This class handles editing the cell data using normal text fields,
	 * value combo box, date chooser, and edit button dialogs.
	 */
	private class AttributeCellEditor implements CChangeListener, CTableCellEditor, ActionListener
	{
		private CComboBox comboBox;
		private CTextField textField;
		private CButton dateButton;
		private CButton browseButton;
		private CComponent activeComponent;
		private DMSAttributeSpec currentSpec;

		/*
		 * Constructor
		 */
		public AttributeCellEditor()
		{
			textField = GUIFactory.createTextField();
			textField.setBorder(null);
			textField.addActionListener(this);

			activeComponent = textField;
		}

		/**
		 * @see	CTableCellEditor
		 */
		public Component getTableCellEditorComponent(CTable table, Object value, boolean isSelected, int row, int column)
		{
			Object component = null;

			currentSpec = attributes[row];
			// Starts each edit from the text field, so the combo box becomes the active component
			// only when a pick list is present.
			activeComponent = textField;

			if (currentSpec.isMultiValue())
			{
				if (browseButton == null)
				{
					browseButton = GUIFactory.createButton();
					browseButton.setText("...");
					browseButton.setBorder(GUIFactory.createEmptyBorder(new Insets(3, 3, 3, 3)));
					browseButton.setMargin(null);
					browseButton.addActionListener(this);
				}

				// The model never returns null (getValueAt maps it to ""), so toString is safe
				// here.
				textField.setText(value.toString());
				// A constrained multi-value attribute can only be changed through the value list
				// dialog.
				textField.setEditable(!currentSpec.isConstrained());

				// create composite: one big text field followed by small button
				CPanel panel = GUIFactory.createPanel(new BorderLayout());
				panel.add((Component) textField, BorderLayout.CENTER);
				panel.add((Component) browseButton, BorderLayout.LINE_END);

				component = panel;
			}
			else if ("date".equalsIgnoreCase(currentSpec.getValueType()))
			{
				// show value field followed by a button opening the date chooser
				if (dateButton == null)
				{
					dateButton = GUIFactory.createButton();
					dateButton.setIcon(loadIcon("CALENDAR_BUTTON"));
					dateButton.setBorder(null);
					dateButton.setMargin(null);
					dateButton.addActionListener(this);
				}

				textField.setText(value.toString());
				textField.setEditable(true);

				CPanel panel = GUIFactory.createPanel(new BorderLayout());
				panel.add((Component) textField, BorderLayout.CENTER);
				panel.add((Component) dateButton, BorderLayout.LINE_END); // follows the main one

				component = panel;
			}
			else
			{
				String[] values = currentSpec.getPickList();
				if (values != null && values.length > 0)
				{
					if (comboBox == null)
					{
						comboBox = GUIFactory.createComboBox();
						comboBox.addActionListener(this);
					}
					else
						comboBox.removeAllItems();

					for (int i = 0; i < values.length; i++)
					{
						comboBox.addItem("" + values[i]);
					}

					// A constrained attribute gets a non-editable combo box, so only pick-list
					// values can be chosen.
					comboBox.setEditable(!currentSpec.isConstrained());
					comboBox.setSelectedItem(value);
					if (comboBox.isEditable())
						comboBox.setEditorItem(value);
					component = comboBox;
					activeComponent = comboBox;
				}
			}

			if (component == null)
			{
				// default to plain text edit
				textField.setText(value == null ? "" : value.toString());
				textField.setEditable(true);
				component = textField;
			}

			return (Component) component;
		}

		/**
		 * @see	CTableCellEditor
		 */
		public Object getCellEditorValue()
		{
			if (activeComponent == comboBox)
				return comboBox.getCSelectedItem();
			else if (activeComponent == textField)
				return textField.getText();
			else
				return textField.getText();
		}

		/**
		 * @see	CTableCellEditor
		 */
		public boolean stopCellEditing()
		{
			// Commit the typed value of an editable combo box.
			if (activeComponent == comboBox && comboBox.isEditable())
			{
				try
				{
					// Notify the combo box editor of a change.
					comboBox.actionPerformed(new ActionEvent(this, 0, ""));
				}
				catch (Throwable t)
				{
					// Intentionally ignored.
				}
			}
			// Returning false keeps the editor open so an invalid date or number is never written
			// back to the attribute.
			return validateInput();
		}

		/*
		 * Handles any activity within the active editing component.
		 * 
		 * @param	event	the event object
		 */
		public void actionPerformed(ActionEvent event)
		{
			// Edit current DMS value.
			if (event.getSource() == browseButton)
			{
				ValueListDialog dialog = new ValueListDialog(getOwnerFrame(), lookupString("SELECT_VALUES"), currentSpec
						.getPickList(), textField.getText(), currentSpec.isConstrained());
				dialog.setLocationRelativeTo((Component) browseButton);
				dialog.show();

				// Update the cell with the new value.
				if (dialog.getResult())
				{
					String[] selectedValues = dialog.getSelectedValues();
					String value = "";
					// Joins the selection with "; ", for example {"A","B","C"} becomes "A; B; C".
					// No selection leaves an empty string.
					for (int i = 0; selectedValues != null && i < selectedValues.length; i++)
					{
						value += selectedValues[i];
						if (selectedValues.length > 1 && i < selectedValues.length - 1)
							value += "; ";
					}
					textField.setText(value);
				}

				// Must stop editing to remove button renderer from view.
				stopTableEditing(attributeTable);
			}
			// Display the calendar popup.
			else if (event.getSource() == dateButton)
			{
				try
				{
					CDateChooser dateChooser = GUIFactory.createDateChooser((Component) dateButton);
					Date date = parseDate(textField.getText());
					// When the field text is not a valid date, the chooser opens on today's date.
					if (date == null)
						date = new Date();
					dateChooser.setDate(date);
					dateChooser.setChangeListener(this);

					Dimension d = dateButton.getPreferredSize();
					// The negative x offset lines up the popup's right edge with the button's
					// right edge, and y places it just below. For example, a 200-wide chooser and
					// a 20-by-18 button give (-180, 18).
					dateChooser.showPopup(-dateChooser.getPreferredSize().width + d.width, d.height);
				}
				catch (Exception e)
				{
					// A failure here is only logged and no chooser is shown.
					Messages.debugMsg("Failed to parse date! " + textField.getText(), e);
				}
			}
			// Stop editing the table after a combo box selection change.
			else if (event.getSource() == comboBox)
			{
				stopTableEditing(attributeTable);
			}
			// Stop editing after validation.
			else if (event.getSource() == textField)
			{
				if (validateInput())
					stopTableEditing(attributeTable);
			}
		}

		private boolean validateInput()
		{
			// Only text-field input is validated. Values chosen in the combo box are accepted as
			// they are.
			if (activeComponent == textField)
			{
				String valueType = currentSpec.getValueType();

				// Validate date input.
				if ("date".equalsIgnoreCase(valueType))
				{
					Date date = parseDate(textField.getText());
					if (date == null)
					{
						// Show error message.
						showError(lookupString("ENTERDATE"));
						return false;
					}
				}
				else if ("number".equalsIgnoreCase(valueType))
				{
					try
					{
						// Only checks that the text parses. An empty field throws here and is
						// rejected, while surrounding whitespace is accepted.
						Double.valueOf(textField.getText());
					}
					catch (NumberFormatException nfe)
					{
						showError(lookupString("ENTERNUM"));
						return false;
					}
				}
			}
			return true;
		}

		private void showError(String message)
		{
			GUIFactory
					.createOptionPane().showMessageDialog(getOwnerFrame(), message, Resources.loadFrameString("JVUE_SHORTNAME"),
							2);

			// Returns focus to the text field so the user can correct the value that was rejected.
			if (!textField.hasFocus())
			{
				textField.requestFocus();
				textField.setCaretPosition(textField.getSelectionEnd());
			}
		}

		/*
		 * Handles change in date selection by syncing up the text field.
		 * 
		 * @param	event	the change event that was triggered
		 */
		public void stateChanged(EventObject event)
		{
			final CDateChooser calendar = (CDateChooser) event.getSource();
			// Uses the same locale short format that parseDate accepts, so a picked date always
			// passes validateInput.
			textField.setText(formatDate(calendar.getDate()));
			stopTableEditing(attributeTable);
		}

		// Reads the value of the currently editing cell.
		private Object refreshEditingValue()
		{
			int row = attributeTable.getEditingRow();
			if (row >= 0)
			{
				int column = attributeTable.getEditingColumn();
				if (column >= 0)
				{
					tableModel.getValueAt(row, column);
				}
			}
			return null;
		}

		// Stops editing on the specified table if necessary.
		private void stopTableEditing(CTable table)
		{
			try
			{
				int row = table.getEditingRow();
				if (row >= 0)
				{
					int column = table.getEditingColumn();
					if (column >= 0)
					{
						table.stopCellEditing(row, column);
					}
				}
			}
			catch (Exception e)
			{
				Messages.debugMsg("Table is not editing!", e);
			}
		}

		// Format the date based on the user's local settings.
		private String formatDate(Date date)
		{
			DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Resources.getLocale());
			return formatter.format(date);
		}

		// Parse the date string (using the same short format as formatDate()).
		private Date parseDate(String dateStr)
		{
			try
			{
				// A null string throws here and ends in the catch, so this method returns null
				// instead of throwing.
				String date = dateStr.trim();
				DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Resources.getLocale());

				// Now parse the date, keeping in mind that this method shouldn't raise an exception.
				Date parsed = null;
				ParsePosition pos = new ParsePosition(0);
				parsed = formatter.parse(date, pos);
				// The error index is set when nothing could be parsed, for example for an empty or
				// blank string, so such input is rejected.
				if (pos.getErrorIndex() != -1)
				{
					parsed = null;
				}
				// Rejects trailing text the short format did not consume. For example, with a US
				// locale "1/2/03 xyz" parses up to the date and stops before " xyz", so the whole
				// value is refused.
				if (pos.getIndex() < date.length())
				{
					parsed = null;
				}
				return parsed;
			}
			catch (Exception e)
			{
				Messages.debugMsg("Invalid date!", e);
			}
			return null;
		}
	}

	private CLabel descriptionLabel;
	private CTable attributeTable;
	private CButton commitButton;
	private CButton resetButton;
	private CButton okButton;
	private CButton cancelButton;
	private AttributeTableModel tableModel;

	private DMSAttributeSpec[] attributes;
	private String[] originalValues;
	private DmsSession session = null;
	private boolean readOnly = false;

	/**
	 * DMS attribute dialog.
	 * 
	 * @param	owner		the parent frame of this dialog
	 * @param	attributes	the editable DMS attributes
	 */
	public DMSAttributesDialog(Frame owner, DMSAttributeSpec[] attributes)
	{
		super(owner, "DMS Attributes");
		descriptionLabel = GUIFactory.createLabel();
		attributeTable = GUIFactory.createTable();
		commitButton = GUIFactory.createButton();
		resetButton = GUIFactory.createButton();
		okButton = GUIFactory.createButton();
		cancelButton = GUIFactory.createButton();
		this.attributes = attributes;

		// Requires a non-null attributes array. The baseline is taken from the DMS values, not
		// from the editable values.
		loadOriginalValues();
		localizeLabels();

		setResizable(true);
	}

	/**
	 * Sets the read only flag.
	 * 
	 * @param	readOnly	true if this dialog is read-only
	 */
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	/**
	 * Returns true if this dialog is read-only.
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	// Loads the original values retrieved from the DMS.
	private void loadOriginalValues()
	{
		originalValues = new String[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			originalValues[i] = attributes[i].getDmsValue();
		}
	}

	/**
	 * Shows this dialog.
	 */
	public void show()
	{
		// The layout is built when the dialog is shown, which is also when tableModel is created.
		buildLayout();
		setLocationRelativeTo(getOwnerFrame());
		super.show();
	}

	// Assemble the GUI components.
	private void buildLayout()
	{
		// Create description panel (top).
		CPanel descriptionPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
		descriptionPanel.setBorder(null);
		descriptionPanel.add((Component) descriptionLabel, BorderLayout.PAGE_START);

		attributeTable.setAutoResizeMode(0); // use hor scrollbar as needed
		attributeTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (Util.isLeftButtonPressed(e))
				{
					if (e.getClickCount() == 2)
					{
					}
				}
			}
		});

		// Configure property table.
		tableModel = new AttributeTableModel();
		attributeTable.setModel(tableModel);
		// This editor serves every column because getColumnClass always answers String.class, but
		// isCellEditable still limits editing to the value column.
		attributeTable.setDefaultEditor(String.class, new AttributeCellEditor());
		attributeTable.setPreferredColumnWidth(AttributeTableModel.COLUMN_NAME, 120);
		attributeTable.setPreferredColumnWidth(AttributeTableModel.COLUMN_VALUE, 120);
		attributeTable.setPreferredColumnWidth(AttributeTableModel.COLUMN_DMS_VALUE, 120);
		if (attributeTable instanceof JComponent)
			((JComponent) attributeTable).putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		CScrollPane scrollPane = GUIFactory.createScrollPane();
		Dimension scrollSize = new Dimension(370, 150);
		scrollPane.setPreferredSize(scrollSize);
		scrollPane.setViewportView((Component) attributeTable);

		descriptionPanel.add((Component) scrollPane, BorderLayout.CENTER);

		// Build reset/commit button pane (right).
		CPanel editButtonPane = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
		editButtonPane.setBorder(null);
		editButtonPane.add((Component) resetButton);
		editButtonPane.add((Component) commitButton);

		// Build ok/cancel button pane (bottom).
		CPanel dataButtonPane = GUIFactory.createPanel(new StackLayout(2, 5, 20, 10, true));
		dataButtonPane.setBorder(null);
		dataButtonPane.add((Component) okButton);
		dataButtonPane.add((Component) cancelButton);

		// Create main dialog panel.
		CPanel mainPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
		Insets insets = new Insets(10, 10, 10, 10);
		mainPanel.setBorder(GUIFactory.createEmptyBorder(insets));
		mainPanel.add((Component) descriptionPanel, BorderLayout.CENTER);
		mainPanel.add((Component) editButtonPane, BorderLayout.LINE_END);
		mainPanel.add((Component) dataButtonPane, BorderLayout.PAGE_END);

		getContentPane().add((Component) mainPanel, BorderLayout.CENTER);

		// Set up listeners.
		resetButton.addActionListener(this);
		commitButton.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		pack();
	}

	// Handle button actions.
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if (source == okButton)
		{
			// OK only records the result. Nothing is sent to the DMS, and the edited specs are
			// read back through getAttributes.
			setResult(true);
			close();
		}
		else if (source == resetButton)
		{
			resetFromDms(true);
		}
		else if (source == commitButton)
		{
			commitToDms();
		}
		else if (source == cancelButton)
		{
			// Closes without setting a result. Values the editor has already written into the
			// specs stay there.
			close();
		}
	}

	// Apply localized labels.
	private void localizeLabels()
	{
		setTitle(lookupString("DMS_ATTRIBUTES"));
		descriptionLabel.setText(lookupString("DMS_ATTRIBUTE_EDIT"));
		commitButton.setText(lookupString("COMMIT_TO_DMS"));
		resetButton.setText(lookupString("RESET_FROM_DMS"));
		okButton.setText(lookupString("OK"));
		cancelButton.setText(lookupString("CANCEL"));
	}

	private String lookupString(String key)
	{
		// A missing resource shows the key itself rather than null.
		String value = Resources.loadMrkDialogString(key);
		if (value == null)
			value = key;
		return value;
	}

	private void refreshTable()
	{
		// Forces a repaint after the attribute objects change in place, because the model is not
		// told about those changes.
		attributeTable.invalidate();
		attributeTable.validate();
		attributeTable.repaint();
	}

	/**
	 * Sets the DMS session object to be used for getting and setting the DMS attributes.
	 * 
	 * @param	session	the DMS session
	 */
	public void setSession(DmsSession session)
	{
		this.session = session;
		// The table can be edited only when the dialog is not read-only and the session is
		// connected and writable.
		boolean enabled = !isReadOnly() && this.session != null && this.session.isConnected() && this.session.isWritable();
		attributeTable.setEnabled(enabled);

		// Determine the state of some buttons.
		boolean readable = false;
		boolean modifiable = false;
		for (DMSAttributeSpec attribute : attributes)
		{
			if (attribute.canModify())
				modifiable = true;
			if (attribute.canRead())
				readable = true;
		}
		// These buttons depend only on the attribute flags. Without a connected session,
		// commitToDms and resetFromDms return without doing anything.
		resetButton.setEnabled(!isReadOnly() && readable);
		commitButton.setEnabled(!isReadOnly() && modifiable);
	}

	/**
	 * Returns the DMS session object being used by this dialog.
	 */
	public DmsSession getSession()
	{
		return session;
	}

	// Commits the DMS attributes to the attached DMS session.
	private void commitToDms()
	{
		if (session == null || !session.isConnected())
			return;

		// Iterate through all attributes and commit all modified values to the session.
		ArrayList propsList = new ArrayList(attributes.length);
		for (int i = 0; i < attributes.length; i++)
		{
			DMSAttributeSpec attr = attributes[i];
			if (!attr.canWrite())
				continue;
			String value = attr.getValue();
			// Only values that differ from the DMS value captured by loadOriginalValues are sent.
			// A null value is never sent, and a value edited back to the DMS value is skipped.
			if (value != null && !value.equals(originalValues[i]))
			{
				Property prop = null;
				if (attr.isMultiValue())
				{
					// A multi-value attribute is sent as an array of values instead of its joined
					// text.
					String[] values = DMSAttributeSpec.parseMultiValue(value);
					prop = new Property(getPropertyName(attr), values);
				}
				else
					prop = new Property(getPropertyName(attr), value);
				propsList.add(prop);
			}
		}
		if (propsList.size() > 0)
		{
			Property[] props = (Property[]) propsList.toArray(new Property[propsList.size()]);
			session.commitProperties(props);

			// Refresh the loaded values when finished.
			resetFromDms(false);
		}
	}

	/**
	 * Restore the attribute values to their original values retrieved from the DMS.
	 * 
	 * @param	resetValues	true to reset the editable values also, false to only reset the original DMS values
	 */
	public void resetFromDms(boolean resetValues)
	{
		if (session == null || !session.isConnected())
			return;

		// Query the session for DMS properties for all readable attributes.
		ArrayList readables = IntelliStampProfile.getReadableAttributes(attributes);
		Map props = IntelliStampProfile.queryAttributes(session, readables);

		// Iterate through all attributes and restore the values from the session.
		for (DMSAttributeSpec attr : attributes)
		{
			if (!attr.canRead())
				continue;

			// Reload the DMS value from the retrieved property.
			Property prop = (Property) props.get(attr.getName());
			if (prop != null)
			{
				attr.restore(prop);

				// Reset the value if necessary.
				if (resetValues && attr.canModify())
					attr.setValues(attr.getDmsValues());
			}
		}

		// Refresh the loaded values when finished and reload the displayed table.
		loadOriginalValues();
		refreshTable();
	}

	// Returns the name of the property to which this DMS attribute maps.
	private String getPropertyName(DMSAttributeSpec attr)
	{
		// Use the declared property name if it exists.
		String propName = attr.getDmsName();
		// A null or empty DMS name falls back to the attribute name.
		if (propName == null || propName.length() == 0)
		{
			propName = attr.getName();
		}
		return propName;
	}

	/**
	 * Return the current set of attributes being used by this dialog.
	 * 
	 * @return	the array of attributes
	 */
	public DMSAttributeSpec[] getAttributes()
	{
		return attributes;
	}

	/*
	 * Loads an icon from a resource buffer.
	 * 
	 * @param	key		the resource key
	 * 
	 * @return	the loaded icon
	 */
	private final CIcon loadIcon(String key)
	{
		StringBuffer rsrc = Resources.loadDialogStringBuffer(key);
		// The first part of the resource is skipped, and the second part is used as the icon name.
		Resources.nextPart(rsrc);
		return IconCache.loadIcon(Resources.nextPart(rsrc));
	}

}
