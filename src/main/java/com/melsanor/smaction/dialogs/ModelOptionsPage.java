/*
 * Lets the user edit model loading, mesh resolution, initial visibility and PMI display settings.
 * The constructor builds the controls, and getPage lays them out once and caches the panel.
 * setConfiguration stores the configuration and fills the controls from its SM settings.
 * updateProperties writes them back through saveSettings, which relies on that stored
 * configuration, so setConfiguration must be called first. validateProperties checks the PMI
 * threshold text, and the PMI checkbox listener enables or disables the threshold field.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ModelOptionsPage extends CompositePropertyPage implements ActionListener {
	
	/**
	 * Slider positions run from 0 to 3, while the configuration stores the same resolution one
	 * higher, from 1 to 4.
	 */
	public static final int MESH_RES_MIN = 0;
	public static final int MESH_RES_LOW = 1;
	public static final int MESH_RES_MID = 2;
	public static final int MESH_RES_MAX = 3;

	//Controls
	private CCheckBox dynamicLoadBox;
	private CSlider meshResSlider;
	private CLabel lowLabel;
	private CLabel highLabel;
	private CRadioButton defaultVisibilityButton;
	private CRadioButton allVisibleButton;
	private CRadioButton allInvisibleButton;
	private CCheckBox pmiVisibleBox;
	private CLabel pmiThresholdLabel;
	private CTextField pmiThresholdField;
	
	//Config
	private Configuration configuration = null;
	
	//Misc
	private Component page = null;

	/**
	 * Constructor
	 * @param dialog
	 */
	public ModelOptionsPage(VueBasicDialog dialog) {
		super(dialog);
		buildControls();
	}

	/**
	 * Builds and configures the controls of the page.
	 */
	protected void buildControls() {
		VueBasicDialog dialog = getDialog();
		dynamicLoadBox = dialog.buildCheckBox("LOAD_MANAGER");
	
		//Visibility radio buttons
		CButtonGroup btnGroup = GUIFactory.createButtonGroup();
		defaultVisibilityButton = dialog.buildRadioButton("DEFAULTVISIBILITY", btnGroup, null);
		allVisibleButton = dialog.buildRadioButton("ALLVISIBLE", btnGroup, null);
		allInvisibleButton = dialog.buildRadioButton("ALLINVISIBLE", btnGroup, null);
		
		//Mesh resolution slider
		meshResSlider = GUIFactory.createSlider(); 
		// With tick spacing 1 and snapping on, the slider stops only at the four whole positions
		// 0, 1, 2 and 3.
		meshResSlider.setIntRange(MESH_RES_MIN, MESH_RES_MAX);
		meshResSlider.setMajorTickSpacing(1);
		meshResSlider.setPaintTicks(true);
		meshResSlider.setSnapToTicks(true);
		lowLabel = dialog.buildLabel("LOW");
		highLabel = dialog.buildLabel("VERYHIGH");
		
		//PMI display options
		this.pmiVisibleBox = dialog.buildCheckBox("PMI_VIS_TEXT");
		// Only this control registers the page as a listener, so actionPerformed reacts only to
		// PMI checkbox clicks.
		pmiVisibleBox.addActionListener(this);
		this.pmiThresholdLabel = dialog.buildLabel("PMI_THRESHOLD");
		// The starting text of 200 is replaced by the stored threshold when setConfiguration runs.
		this.pmiThresholdField = GUIFactory.createTextField(Integer.toString(200));
		pmiThresholdField.setColumns(8);
	}
	
	@Override
	public Component getPage() {
		// The panel is built on the first call only, and every later call returns the same
		// component.
		if (page != null) {
			return page;
		}
		
		//Set the layout
		FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// An offset of 1 places appended components in the second column, so the narrow 6dlu first
		// column indents them under each separator.
		builder.setLeadingColumnOffset(1);
		builder.setDefaultDialogBorder();
	
		//Loading options
		builder.appendSeparator(getResource("LOADING"));
		builder.nextLine();
		builder.append((Component) dynamicLoadBox);
		builder.nextLine();
		builder.appendSeparator(getResource("DYNAMIC_LOAD_MESH_RES"));
		builder.nextLine();
		builder.append((Component) buildSliderPanel());
		builder.nextLine();
	
		//Initial Visibility
		builder.appendSeparator(getResource("INITIAL_VISIBILITY"));
		builder.append((Component) defaultVisibilityButton);
		builder.nextLine();
		builder.append((Component) allVisibleButton);
		builder.nextLine();
		builder.append((Component) allInvisibleButton);
		builder.nextLine();
		
		//PMI Display Options
		builder.appendSeparator(getResource("PMI_INITIAL_VISIBILITY"));
		builder.append((Component) this.pmiVisibleBox);
		builder.nextLine();
		CPanel pmiPanel = GUIFactory.createPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));
		// The 16-pixel left inset indents the threshold label and field below the PMI checkbox.
		pmiPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 16, 0, 0)));
		pmiPanel.add((Component) pmiThresholdLabel);
		pmiPanel.add((Component) pmiThresholdField);
		builder.append((Component) pmiPanel);
		
		page = builder.getPanel();
		return page;
	}
	
	/**
	 * Returns slider panel
	 */
	private CPanel buildSliderPanel() {
		CPanel panel = GUIFactory.createPanel(new BorderLayout(5, 5));
		panel.setBorder(GUIFactory.createEmptyBorder(getDialog().DEFAULT_BORDER_INSETS));
		panel.add((Component) lowLabel, BorderLayout.LINE_START);
		panel.add((Component) highLabel, BorderLayout.LINE_END);
		panel.add((Component) meshResSlider, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == pmiVisibleBox) {
			pmiThresholdField.setEnabled(pmiVisibleBox.isSelected());
		}
	}
	
	@Override
	public void setReadOnly(boolean readOnly) {
		// Passing false does nothing, so controls that are already disabled stay disabled.
		if (readOnly) {
			dynamicLoadBox.setEnabled(false);
			meshResSlider.setEnabled(false);
			defaultVisibilityButton.setEnabled(false);
			allVisibleButton.setEnabled(false);
			allInvisibleButton.setEnabled(false);
			pmiVisibleBox.setEnabled(false);
			pmiThresholdField.setEnabled(false);
		}
	}
	
	/**
	 * Saves the settings to the configuration.
	 */
	private void saveSettings() {
		// This throws if setConfiguration has not stored a configuration yet.
		SMConfiguration config = configuration.getSMConfiguration();
		config.setDynamicLoadManager(dynamicLoadBox.isSelected());
		// Converts the slider position to the stored scale, so position 2 is saved as 3.
		config.setDefMeshRes(meshResSlider.getIntValue() + 1);
		// 0 means default, 1 all visible and 2 all invisible, and the default is used when neither
		// of the other buttons is selected.
		int visibiltyState = 0;
		if (allVisibleButton.isSelected()) {
			visibiltyState = 1;
		} else if (allInvisibleButton.isSelected()) {
			visibiltyState = 2;
		}
		config.setInitialVisibility(visibiltyState);
		
		//Save PMI Options
		config.setPmiInitialVisibility(!pmiVisibleBox.isSelected());
		try {
			// Text that is not a number leaves the stored threshold unchanged, and
			// validateProperties normally rejects such text before this runs.
			int threshold = Integer.valueOf(pmiThresholdField.getText()).intValue();
			config.setPmiThreshold(threshold);
		} catch (NumberFormatException e) {
			//do nothing
		}
	}
	
	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		SMConfiguration smConfig = configuration.getSMConfiguration();
		boolean isDynamic = smConfig.isDynamicLoadManager();
		dynamicLoadBox.setSelected(isDynamic);
		
		//Check mesh resolution range
		int defMshRes = smConfig.getDefMeshRes() - 1;
		if (defMshRes >= MESH_RES_MIN && defMshRes <= MESH_RES_MAX) {
			meshResSlider.setIntValue(defMshRes);
		}
		
		int initVis = smConfig.getInitialVisibility();
		switch (initVis) {
			case 0:
				defaultVisibilityButton.setSelected(true);
				break;
			case 1:
				allVisibleButton.setSelected(true);
				break;
			case 2:
				allInvisibleButton.setSelected(true);
				break;
			// Any value other than 0, 1 or 2 selects the default visibility button.
			default:
				defaultVisibilityButton.setSelected(true);
		}
		
		//PMI options
		boolean visibility = smConfig.getPmiInitialVisibility();
		this.pmiVisibleBox.setSelected(!visibility);
		// Sets the field's enabled state directly so it matches the checkbox, as actionPerformed
		// would after a click.
		pmiThresholdField.setEnabled(!visibility);
		pmiThresholdField.setText(Integer.toString(smConfig.getPmiThreshold()));
	}

	@Override
	public String getName() {
		return getResource("MODEL");
	}
	
	@Override
	public String getTitle() {
		return getResource("3D-MODEL");
	}
	
	@Override
	public void updateProperties(){	
		saveSettings();
	}
	
	@Override
	public boolean validateProperties() {
		boolean valid = true;
		try {
			// Empty text, text such as "12abc" and numbers beyond the int range throw
			// NumberFormatException, while 0 and positive values pass.
			int threshold = Integer.valueOf(pmiThresholdField.getText()).intValue();
			if (threshold < 0){
				valid = false;
			}
		} catch (NumberFormatException e) {
			valid = false;
		}
		
		if (!valid) {
			// On failure the user is warned and the field's text is focused and selected so it can
			// be retyped, and false is returned.
			getDialog().showWarning(getResource("ENTERPOSINT"));
			pmiThresholdField.requestFocus();
			pmiThresholdField.selectAll();
			return false;
		}
		return true;
	}
}
