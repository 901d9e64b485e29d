/*
 * Shows and edits five settings of the configuration's SM section in one form: selection
 * highlight, global axes, measure digits, model tree level and manipulator alignment. The
 * constructor creates the controls and setConfiguration fills them from the configuration, keeping
 * that configuration for the write-back. The panel is laid out on the first getPage call and
 * reused after that. validateProperties checks the tree level text, which updateProperties parses
 * without a check of its own before writing every control back.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

/**
 * 3D options page for the settings the other 3D pages do not hold: selection highlight, global
 * axes, measure digits, model tree level and manipulator alignment.
 */
class MiscOptionsPage extends CompositePropertyPage {
	/** Number of decimal digits offered, from 1 */
	private static final int DIGIT_COUNT = 18;

	//Controls
	private CComboBox highlightCombo;
	private CCheckBox showAxesBox;
	private CComboBox digitsCombo;
	private CTextField expandTreeLevelField;
	private CCheckBox manipAlignCurUcsBox;

	//Config
	private Configuration configuration = null;

	//Misc
	private Component page = null;

	/**
	 * Constructor
	 * @param dialog
	 */
	MiscOptionsPage(VueBasicDialog dialog) {
		super(dialog);
		buildControls();
	}

	/**
	 * Builds the controls of the page.
	 */
	protected void buildControls() {
		VueBasicDialog dialog = getDialog();
		highlightCombo = GUIFactory.createComboBox();
		// Items are added in array order, so a combo index is the highlight mode number that
		// setConfiguration and updateProperties pass through unchanged.
		for (int i = 0; i < SMOptions.HIGHLIGHT_MODE_NAMES.length; i++) {
			highlightCombo.addItem(getResource(SMOptions.HIGHLIGHT_MODE_NAMES[i]));
		}
		showAxesBox = dialog.buildCheckBox("SHOW_GLOBAL_AXES");
		digitsCombo = GUIFactory.createComboBox();
		// index i shows i + 1 digits
		for (int count = 1; count <= DIGIT_COUNT; count++) {
			digitsCombo.addItem(Integer.toString(count));
		}
		// Placeholder level until setConfiguration puts in the stored one.
		expandTreeLevelField = GUIFactory.createTextField(Integer.toString(3));
		expandTreeLevelField.setColumns(8);
		manipAlignCurUcsBox = dialog.buildCheckBox("MANIPALIGNWITHUCS");
	}

	@Override
	public Component getPage() {
		// The form is built once; later calls return the same panel, so the controls are never
		// added to a second parent.
		if (page != null) {
			return page;
		}
		// The 6dlu first column is skipped by the leading offset below, so rows are indented under
		// the separators, which still span it.
		FormLayout layout = new FormLayout("6dlu, default, 10dlu, default:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setLeadingColumnOffset(1);
		builder.setDefaultDialogBorder();
		builder.appendSeparator(getResource("DISPLAY"));
		builder.nextLine();
		builder.append((Component) getDialog().buildLabel("HIGHLIGHT_SELCTION"));
		builder.append((Component) highlightCombo);
		builder.nextLine();
		// Spans label, gap and field columns, so the check box takes the full row.
		builder.append((Component) showAxesBox, 3);
		builder.nextLine();
		builder.appendSeparator(getResource("MEASURE"));
		builder.nextLine();
		builder.append((Component) getDialog().buildLabel("DECIMAL_DIGITS"));
		builder.append((Component) digitsCombo);
		builder.nextLine();
		builder.appendSeparator(getResource("MODELTREE"));
		builder.nextLine();
		builder.append((Component) getDialog().buildLabel("TREELEVEL"));
		builder.append((Component) expandTreeLevelField);
		builder.nextLine();
		builder.appendSeparator(getResource("MANIPULATOR"));
		builder.nextLine();
		builder.append((Component) manipAlignCurUcsBox, 3);
		page = builder.getPanel();
		return page;
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		SMConfiguration smConfig = configuration.getSMConfiguration();
		highlightCombo.setSelectedIndex(smConfig.getSelHighlight());
		showAxesBox.setSelected(smConfig.isAxesShow());
		// stored digit counts 1 to 18 are the indices 0 to 17
		digitsCombo.setSelectedIndex(smConfig.getDigitNumber() - 1);
		expandTreeLevelField.setText(Integer.toString(smConfig.getExpandTreeLevel()));
		manipAlignCurUcsBox.setSelected(smConfig.isManipulatorAlignedwithCurUCS());
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		// Only disables; passing false leaves the controls as they are.
		if (readOnly) {
			highlightCombo.setEnabled(false);
			showAxesBox.setEnabled(false);
			digitsCombo.setEnabled(false);
			expandTreeLevelField.setEnabled(false);
			manipAlignCurUcsBox.setEnabled(false);
		}
	}

	@Override
	public String getTitle() {
		return getResource("MISC");
	}

	@Override
	public boolean validateProperties() {
		try {
			// Trimmed so " 5 " passes; "0", "21" or "abc" all reach the warning below.
			int level = Integer.parseInt(expandTreeLevelField.getText().trim());
			if (level >= 1 && level <= 20) {
				return true;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		getDialog().showWarning("ENTERRANGEINT", new String[] { "1", "20" });
		// Focus and selection let the user type over the refused value at once.
		expandTreeLevelField.requestFocus();
		expandTreeLevelField.selectAll();
		return false;
	}

	@Override
	public void updateProperties() {
		// Without a prior setConfiguration there is nothing to write into.
		if (configuration == null) {
			return;
		}
		SMConfiguration smConfig = configuration.getSMConfiguration();
		smConfig.setSelHighlight(highlightCombo.getSelectedIndex());
		smConfig.setAxesShow(showAxesBox.isSelected());
		// Reverse of the mapping in setConfiguration: index 5 stores 6 digits.
		smConfig.setDigitNumber(digitsCombo.getSelectedIndex() + 1);
		// Integer.parseInt throws on text validateProperties would refuse, so it must have passed
		// first.
		smConfig.setExpandTreeLevel(Integer.parseInt(expandTreeLevelField.getText().trim()));
		smConfig.setManipulatorAlignedWithCurUCS(manipAlignCurUcsBox.isSelected());
	}
}
