package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.search.AttributeFilter;
import com.melsanor.smaction.search.PmiSearchHelper;
import com.melsanor.util.Measurement;
import com.melsanor.util.Units;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * This dialog allows the user to edit an attribute filter. Most of the
 * logic is embedded in the dialog fields via stepwise interaction.
 */
public class SMVueAttributeFilterDialog extends VueBasicDialog implements ItemListener {

	/**
	 * Button order is significant: buttonAction treats index 0 as OK and index 1 as Cancel, so
	 * reordering this array swaps their behaviour.
	 */
	private static final String[] buttonNames = {
		"OK",
		"CANCEL"};

	protected static final int  maxEntries = 7;

	protected CComboBox			attributeCombo = null;
	protected CComboBox			operatorCombo = null;
	protected CComboBox			lowerValueCombo = null;
	protected CComboBox			upperValueCombo = null;
	protected CLabel				separatorLabel = null;
	protected CLabel				unitsLabel = null;
	protected CComboBox			valueCombo = null;
	protected CCheckBox			anyValueCheckBox = null;
	protected SMVueSearchDialog	searchDialog = null;
	protected Vector				attributes = null;
	protected AttributeFilter		editCriteria = null;
	protected CPanel				valuePanel = null;

	/**
	 * Constructor.
	 * @param window the parent window
	 * @param searchDialog the parent search dialog
	 */
	public SMVueAttributeFilterDialog(Window window, SMVueSearchDialog searchDialog) {
		super(window, "ATTRIBUTE_FILTER", null, buttonNames, false);
		this.searchDialog = searchDialog;
	}

	/**
	 * Set the criteria to edit
	 * @param crit the criteria
	 */
	public void setEditCriteria(AttributeFilter crit) {
		editCriteria = crit;
	}

	/**
	 * Create a titled panel.
	 * @param rbKey resource bundle key string
	 * @param cPanel the panel
	 * @return the titled panel
	 */
	protected CPanel createTitledPanel(String rbKey, CPanel cPanel) {
		CPanel titledPanel = buildBorderedPanel(rbKey);
		titledPanel.setLayout(new BorderLayout());

		CPanel inner = GUIFactory.createPanel(new BorderLayout());
		inner.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 7, 7, 7)));
		inner.add(cPanel, BorderLayout.CENTER);

		titledPanel.add(inner, BorderLayout.CENTER);

		return titledPanel;
	}

	/**
	 * Create a borderless panel.
	 * @param layout the layout manager
	 * @return the panel
	 */
	public CPanel createPanelNB(LayoutManager layout) {
		CPanel panel = GUIFactory.createPanel(layout);
		panel.setBorder(null);
		return panel;
	}

	/**
	 * Build the dialog.
	 */
	protected void buildDialog() {
		super.buildDialog();

		CPanel panel = createPanelNB(new StackLayout(SwingConstants.VERTICAL,3,0,0));
		panel.add(GUIFactory.createLabel(getResource("NAME_"))); // Name:
		attributeCombo = GUIFactory.createComboBox();
		panel.add(attributeCombo);
		populateAttributes();
		// The listener is added only after populateAttributes, so filling the combo and
		// preselecting an item does not fire onAttribChanged(null), which would discard the edited
		// criteria.
		attributeCombo.addItemListener(this);

		panel.add(GUIFactory.createLabel(" "));
		anyValueCheckBox = buildCheckBox("ANYVALUE");
		panel.add(anyValueCheckBox);
		anyValueCheckBox.addActionListener(this);

		CPanel panel2 = createPanelNB(new GridLayout(0, 1, 0, 2));
		panel2.add(GUIFactory.createLabel(getResource("TEST_"))); // Test:
		operatorCombo = GUIFactory.createComboBox();
		panel2.add(operatorCombo);

		panel2.add(GUIFactory.createLabel(getResource("VALUE_"))); // Value:
		valueCombo = GUIFactory.createComboBox();
		valueCombo.setEditable(true);
		valueCombo.setPreferredSize(operatorCombo.getPreferredSize());
		panel2.add(valueCombo);
		unitsLabel = GUIFactory.createLabel(getResource("UNITS_"));
		panel2.add(unitsLabel);

		// create the "lower @ upper" panel
		CPanel panelUpperLower = createPanelNB(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = .5;
		lowerValueCombo = GUIFactory.createComboBox();
		panelUpperLower.add(lowerValueCombo, gbc);

		gbc.gridx = 1;
		gbc.weightx = 0.;
		separatorLabel = GUIFactory.createLabel("@");
		panelUpperLower.add(separatorLabel, gbc);

		gbc.gridx = 2;
		gbc.weightx = .5;
		upperValueCombo = GUIFactory.createComboBox();
		panelUpperLower.add(upperValueCombo, gbc);

		// set the "lower @ upper" panel sizes
		lowerValueCombo.addItem("123456789");
		upperValueCombo.addItem("123456789");
		Dimension dimLower = lowerValueCombo.getMinimumSize();
		lowerValueCombo.setMinimumSize(new Dimension(70, dimLower.height));
		upperValueCombo.setMinimumSize(new Dimension(80, dimLower.height));

		// add the "value: [123] units: [mm] | [123] [mm] | [] [#] | [1234] [mm] @ [2345] [mm] panel
		panel2.add(panelUpperLower);

		valuePanel = createTitledPanel("VALUE_", panel2);
		panel.add(valuePanel);
		addToCenter(panel);

		// Runs after populateAttributes has preselected the edited attribute, so operators, units
		// and values are filled to match editCriteria; with no selected attribute nothing is
		// populated.
		onAttribChanged(editCriteria); // init and populate
	}

	/**
	 * Populate the attributes combo.
	 */
	protected void populateAttributes() {
		// Each combo item stores its position in this vector, not the attribute itself, so later
		// lookups by getSelectedValue assume the vector is not reordered while the dialog is open.
		attributes = searchDialog.getAttributes();
		int selectedIndex = -1;
		for (int i = 0; i < attributes.size(); i++) {
			VueEntityDefinitionAttribute attrib = (VueEntityDefinitionAttribute)attributes.elementAt(i);
			attributeCombo.addItem(new ComboItemInt(attrib.getDisplayName(),i));

			if (editCriteria != null) {
				// Attributes are matched by internal name, not display name; if several share a
				// name, the last one wins.
				if (attrib.getName().equals(editCriteria.getAttribute().getName()))
					selectedIndex = i;
			}
		}

		if (selectedIndex >= 0)
			attributeCombo.setSelectedIndex(selectedIndex);
	}

	/**
	 * Handle dialog-specific action events.
	 * @param e the action event
	 */
	protected void dialogAction(ActionEvent e) {
		if (e.getSource() == anyValueCheckBox)
			updateEnabledState();
	}

	/**
	 * Check to see if the value field is empty. Used to determine
	 * whether to issue attention message or not.
	 * @return true, if the value field is empty
	 */
	protected boolean isValueMissing() {
		if (anyValueCheckBox.isSelected())
		  return false;
		// When "Any value" is off, an empty editable value counts as missing, and OK shows a
		// warning instead of closing.
		return valueCombo.getCSelectedItem().toString().length() == 0;
	}

	/**
	 * Handle button events.
	 * @param operation the button operation
	 */
	protected void buttonAction(int operation) {
		switch (operation) {
			case 0: // ok
				if (isValueMissing())
					showWarning(getResource("AFD_NEED_VALUE")); // Please specify a value
				else {
					setResult(true);
					close();
				}
				break;

			case 1: //cancel
				setResult(false);
				close();
				break;

			// Any operation other than OK or Cancel closes without setting a result.
			default:
				close();
				break;
		}
	}

	/**
	 * Update the enable state based on the state of the
	 * "Any value" checkbox.
	 */
	protected void updateEnabledState() {
		boolean isEnabled = !anyValueCheckBox.isSelected();
		operatorCombo.setEnabled(isEnabled);
		valueCombo.setEnabled(isEnabled);
		lowerValueCombo.setEnabled(isEnabled);
		upperValueCombo.setEnabled(isEnabled);
		separatorLabel.setEnabled(isEnabled);
	}

	/**
	 * Handle the occurrence of an attribute change.
	 * @param criteria the edit criteria if non-null
	 */
	public void onAttribChanged(AttributeFilter criteria) {
		int selIdx = getSelectedValue(attributeCombo);
		if (selIdx >= 0) {
			VueEntityDefinitionAttribute attrib = (VueEntityDefinitionAttribute)attributes.elementAt(selIdx);

			// operators
			int[] allowedOperators = AttributeFilter.getAllowedOperators(attrib.getType());
			operatorCombo.removeAllItems();
			int opindex = -1;
			for (int i=0; i<allowedOperators.length; i++) {
				operatorCombo.addItem(new ComboItemInt(AttributeFilter.getOperatorName(allowedOperators[i]), allowedOperators[i]));
				if (criteria != null && (criteria.getOperator() == allowedOperators[i]))
					opindex = i;
			}
			if (opindex >= 0)
				operatorCombo.setSelectedIndex(opindex);

			// The default is one units combo for physical attributes; the compound types below
			// also show the second combo and separator.
			lowerValueCombo.setVisible(attrib.isPhysical());
			unitsLabel.setVisible(attrib.isPhysical());
			upperValueCombo.setVisible(false);
			separatorLabel.setVisible(false);

			// values
			valueCombo.removeAllItems();
			// Type 11 offers only True and False; other non-physical types list the values the
			// search dialog already knows for this attribute name.
			if (attrib.getType() == 11) { // true/false attribute
				valueCombo.addItem(getResource("TRUE")); // "True"
				valueCombo.addItem(getResource("FALSE")); // "False"
			}
			else if (!attrib.isPhysical()) {
				Vector attrValues = searchDialog.getAttributeValues(attrib.getName());
				for (int j=0; j<attrValues.size(); j++)
					valueCombo.addItem(attrValues.elementAt(j).toString());
			}

			if (attrib.isPhysical()) {
				// these types take plain length units
				if (   (attrib.getType() == 68)
					|| (attrib.getType() == 69)
					|| (attrib.getType() == 70)) {
					populateUnits(lowerValueCombo);
				}
				else if (attrib.getType() == 80) {
					populateCombo(lowerValueCombo, Measurement.getUnitNames((byte) 2));
					populateUnits(upperValueCombo);
					upperValueCombo.setVisible(true);
					separatorLabel.setText(" / ");
					separatorLabel.setVisible(true);
				}
				else if (attrib.getType() == 85) {
					populateCombo(lowerValueCombo, Measurement.getUnitNames((byte) 2));
					populateUnits(upperValueCombo);
					upperValueCombo.setVisible(true);
					separatorLabel.setText(" * ");
					separatorLabel.setVisible(true);
				}
				else if (attrib.getType() == 75) {
					Hashtable table = Measurement.getUnitNames((byte) 3);
					populateCombo(lowerValueCombo, table);
				}
				else if (attrib.getType() == 83) {
					Hashtable table = Measurement.getUnitNames((byte) 2);
					populateCombo(lowerValueCombo, table);
				}
			}

			// These are set after every combo is refilled; a value with no matching item leaves
			// the current selection unchanged.
			if (criteria != null) {
				valueCombo.setSelectedItem(criteria.getValue());
				selectValue(lowerValueCombo, criteria.getSubIndex());
				selectValue(upperValueCombo, criteria.getDimensionIndex());
			}

			// set the title to type and value
			String titleStr = " "+PmiSearchHelper.getDataTypeLabel(attrib.getType())+" "+getResource("VALUE_")+" ";
			valuePanel.setBorder(GUIFactory.createTitledBorder(titleStr));
		}
	}

	/**
	 * Populate a combo with the contents of a hashtable.
	 * @param comboBox the combo box
	 * @param unitKeys the source hashtable, unit number to resource key
	 */
	protected void populateCombo(CComboBox comboBox, Hashtable unitKeys) {
		// Hashtable order is not defined, so the unit order in the combo can differ from the
		// insertion order; each stored value is a resource key.
		if (comboBox != null && unitKeys != null) {
			comboBox.removeAllItems();
			Enumeration keys = unitKeys.keys();
			while (keys.hasMoreElements()) {
				Integer number = (Integer)keys.nextElement();
				String value = (String)unitKeys.get(number);
				comboBox.addItem(new ComboItemInt(getResource(value), number));
			}
		}
	}

	/**
	 * Populate the units combo.
	 * @param unitCombo the units combo
	 */
	protected void populateUnits(CComboBox unitCombo) {
		if (unitCombo != null) {
			int[] units = Constants.LENGTHUNITS_LIST;

			unitCombo.removeAllItems();
			for (int i=0; i< units.length; i++) {
				// Unit labels depend on the file unit, so the same unit code can show different
				// text for different files.
				String unitStr = Units.getUnitString(1, units[i], getFileUnit());
				unitCombo.addItem(new ComboItemInt(unitStr, units[i]));

			}
		}
	}

	/**
	 * Select the item in the combo that has the given value.
	 * @param combo the combo box
	 * @param val the value to select
	 */
	protected void selectValue(CComboBox combo, int val) {
		// Items that are not a ComboItemInt, such as the sizing placeholder, are skipped.
		for (int i=0; i<combo.getItemCount(); i++) {
			Object item = combo.getItemAt(i);
			if (item instanceof ComboItemInt && ((ComboItemInt)item).getValue() == val) {
				combo.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Return the criteria based on the chosen combo box values.
	 * @return the attribute filter selection criteria.
	 */
	public AttributeFilter getCriteria() {
		AttributeFilter criteria = null;

		int selIndex = getSelectedValue(attributeCombo);
		if (selIndex >= 0) {
			VueEntityDefinitionAttribute attrib = (VueEntityDefinitionAttribute)attributes.elementAt(selIndex);
			if (anyValueCheckBox.isSelected()) {
				criteria = new AttributeFilter(attrib);
			}
			else {
				criteria = new AttributeFilter(attrib, getSelectedValue(operatorCombo), valueCombo.getCSelectedItem().toString());
				if (attrib.isPhysical()) {
					// The unit text is the displayed label(s), for example "mm" or "kg/mm" once
					// trimmed, stored next to the two numeric unit codes; indexUpper is -1 when
					// the second combo is empty.
					String unitVal = lowerValueCombo.getItemAt(lowerValueCombo.getSelectedIndex())+"";

					int indexLower = getSelectedValue(lowerValueCombo);
					int indexUpper = getSelectedValue(upperValueCombo);
					// The separator is visible only for the compound types 80 and 85, so only then
					// is the second unit added to the text.
					if (separatorLabel.isVisible()) {
						unitVal += separatorLabel.getText().trim();
						unitVal += upperValueCombo.getItemAt(upperValueCombo.getSelectedIndex())+"";
					}
					criteria.setIndexes(indexLower, indexUpper, unitVal);
				}
			}
		}
		return criteria;
	}

	/**
	 * Get the selected value from a combo box.
	 * @param combo the combo box
	 * @return the selected value
	 */
	protected int getSelectedValue(CComboBox combo) {
		Object sel = combo.getCSelectedItem();
		// A return of -1 means nothing usable is selected; callers treat any negative value as no choice.
		if (!(sel instanceof ComboItemInt))
		  return -1;
		return ((ComboItemInt)sel).getValue();
	}

	/**
	 * Handle item state change events.
	 * @param event the item event
	 */
	public void itemStateChanged(ItemEvent event) {
		if (event.getSource() == attributeCombo) {
			// Only SELECTED is acted on, because a change of selection also fires a DESELECTED
			// event for the previous item.
			if (event.getStateChange() == ItemEvent.SELECTED)
				onAttribChanged(null);
		}
	}

	/**
	 * Get the file unit type.
	 * @return the file unit type
	 */
	public int getFileUnit() {
		int fileUnit = getPerformer().getFileInfo().getInsertion().units;

		// 0xFFFF: fall back to the default file unit
        if (fileUnit == 0xFFFF)
			fileUnit = getDefaultFileUnit();

		return fileUnit;
	}

	/**
	 * Get the default file units.
	 * @return the default file unit type
	 */
	public int getDefaultFileUnit() {
		return getPerformer().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
	}

}
