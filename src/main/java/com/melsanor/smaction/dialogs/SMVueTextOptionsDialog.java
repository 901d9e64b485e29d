/*
 * A dialog that lets the user pick where a text search looks: attribute names, attribute values,
 * or both. The constructor stores an initial option code, and buildDialog selects the matching
 * radio button. getOption reads the selection back as 0, 1 or 2. The buttons are null until
 * buildDialog has run, so getOption must not be called before then.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Window;

public class SMVueTextOptionsDialog extends VueBasicDialog {

	private CRadioButton attributeNameButton = null;

	private CRadioButton attributeValueButton = null;

	private CRadioButton bothButton = null;

	private int option;

	public SMVueTextOptionsDialog(Window owner, int option) {
		super(owner, "TEXT_SEARCH_OPTIONS");
		this.option = option;
	}

	
	/**
	 * Each selected button overwrites the stored code in turn. If no button is selected, the code
	 * passed to the constructor (or the last result) is returned unchanged.
	 */
	public int getOption() {
		if (attributeNameButton.isSelected()) {
			option = 0;
		}
		if (attributeValueButton.isSelected()) {
			option = 1;
		}
		if (bothButton.isSelected()) {
			option = 2;
		}

		return option;
	}

	
	protected void buildDialog() {
		super.buildDialog();
		CPanel main_panel = GUIFactory.createPanel(new StackLayout(
				1, 3, 0, 0));
		CLabel label = GUIFactory.createLabel(getResource("FIND_TEXT_IN_"));
		main_panel.add(label);
		CButtonGroup group = GUIFactory.createButtonGroup();
		attributeNameButton = buildRadioButton("ATTRIBUTE_NAME", group, null);
		main_panel.add(attributeNameButton);
		attributeValueButton = buildRadioButton("ATTRIBUTE_VALUE", group, null);
		main_panel.add(attributeValueButton);
		bothButton = buildRadioButton("BOTH_DEFAULT", group, null);
		main_panel.add(bothButton);
		// Only 0 and 1 select the first two buttons; any other code, such as 2 or 7, selects
		// "both".
		switch (option) {
		case 0:
			attributeNameButton.setSelected(true);
			break;
		case 1:
			attributeValueButton.setSelected(true);
			break;
		default:
			bothButton.setSelected(true);
			break;

		}
		addToCenter(main_panel);
	}

}
