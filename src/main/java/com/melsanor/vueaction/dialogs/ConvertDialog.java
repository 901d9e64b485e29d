/*
 * Collects the settings for converting the open document to another format and keeps them in four
 * lazily created options objects: raster, vector, scene vector for plugin formats, and 3D.
 * getOptions picks one by the type of the selected format. Callers set the file info, ranges,
 * current page and formats. setFormats and setRenditionModules then run reloadOptions, so the
 * controls built by buildDialog and the file info must already exist. dialogAction usually copies
 * the controls into the current options with applyControlsToOptions, then redraws them with
 * refreshFormats and updatePageControls. The updating flag keeps those redraws from re-entering
 * the handlers. On OK the chosen options are written to the profile by the static load and save
 * helpers.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintPenSettings;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.Pen;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Dialog for converting the current file to another format.
 */
public class ConvertDialog extends VueBasicDialog
{
	/**
	 * The order fixes the indices buttonAction switches on: 0 OK, 1 CANCEL (passed to the
	 * superclass), 2 batch convert, 3 pen settings, 4 help. buildDialog hides index 2, and
	 * updateControlVisibility shows index 3 only for raster and vector formats.
	 */
	private static final String buttonKeys[] = {"OK","CANCEL","BATCHCONVERT", "PENS", "HELP"};
	/**
	 * Width of the read-only field that shows the input file name.
	 */
	private static final int TEXT_FIELD_COLUMNS = 45;

	/**
	 * Preferred size of every combo and field in the scale panel; its width also sets the output
	 * panel width.
	 */
	private static final Dimension labelSize = new Dimension(80,20);
	/**
	 * Preferred size of the from and to page fields.
	 */
	private static final Dimension pageFieldSize = new Dimension(30,20);
	/**
	 * Preferred size of the output file field; added to labelSize it gives the output panel width.
	 */
	private static final Dimension fileFieldSize = new Dimension(240,20);

	/**
	 * Appended to the FILE and FORMAT labels of the input panel.
	 */
	private static final String labelSeparator = " : ";

	/**
	 * Initial choices of the editable scale combo. store2DOptions cuts each entry at its first '%'
	 * and parses the rest, so "150%" is stored as the factor 150.
	 */
	private static final String scalePercents[] = {"25%", "50%","100%", "150%", "200%", "250%", "300%", "400%", "500%"};
	/**
	 * Filled by buildDialog from unitKeys in the same order. Vector output offers entries 0 and 1,
	 * which store2DOptions maps to units 1 and 2. Every other 2D output shows only entry 2. The
	 * field is static, so each dialog that is built rewrites it for all instances.
	 */
	private static String unitNames[];
	private static String autoText;
	/**
	 * Filled by buildScalePanel. Raster output labels the steps field with entry 2; other outputs
	 * use entry 1 when the options units are 2 and entry 0 otherwise.
	 */
	private static String stepsNames[];
	/**
	 * Shown in the page size combo when the options units are not 2. The selected index, not the
	 * name, is what gets stored as the options page size.
	 */
	private static String pageSizeNames[]      = {  "A",   "B",    "C",    "D",     "E"   };
	/**
	 * Shown instead of pageSizeNames when the options units are 2. It keeps the same five-entry
	 * length, so a stored index stays in range after a unit change.
	 */
	private static String isoPageSizeNames[]   = { "A4",   "A3",   "A2",   "A1",   "A0"  };
	/**
	 * Resource keys resolved into unitNames; the order matters for the index mapping described
	 * there.
	 */
	private static final String unitKeys[] = { "INCHES_SMALL", "MMS_SMALL", "PIXELS_SMALL"};

	// GUI Components
	private CLabel formatLabel;
	/**
	 * The six min/max labels show the range from computeDisplayRange; updateFileLabels rewrites
	 * them after each region change.
	 */
	private CLabel minXLabel;
	private CLabel minYLabel;
	private CLabel minZLabel;
	private CLabel maxXLabel;
	private CLabel maxYLabel;
	private CLabel maxZLabel;

	/**
	 * Holds the output path. It is disabled while a rendition is chosen, and refreshFormats
	 * replaces its extension whenever the format changes.
	 */
	private CTextField outputField;
	private CComboBox formatCombo;
	private CPanel subFormatPanel;
	private CComboBox subFormatCombo;
	private CPanel colorDepthPanel;
	private CComboBox colorDepthCombo;
	private CComboBox scaleCombo;
	private CComboBox unitsCombo;
	private CLabel xLabel;
	private CLabel yLabel;
	private CTextField widthField;
	private CTextField heightField;
	private CComboBox pageSizeCombo;
	private CLabel stepsLabel;
	private CTextField stepsField;
	/**
	 * Both radios share one group. updateOutputControls selects scaleRadio for scale type 1 and
	 * sizeRadio for type 0; store2DOptions copies the state back.
	 */
	private CRadioButton scaleRadio;
	private CRadioButton sizeRadio;
	/**
	 * saveAreaSelection maps extents, display and selected to areas 0, 1 and 3. For 3D formats
	 * only the radio state is used.
	 */
	private CRadioButton extentsRadio;
	private CRadioButton displayRadio;
	/**
	 * These map to pages 0 (all), 1 (range) and 2 (current) in storePageSelection and
	 * updatePageControls.
	 */
	private CRadioButton allPagesRadio;
	private CRadioButton rangeRadio;
	private CRadioButton currentRadio;
	private CPanel pagesPanel;
	private CPanel scalePanel;
	private CPanel rangePanel;

	/**
	 * Both fields are parsed by validatePageRange on every validation, so they must hold integers
	 * even while they are disabled.
	 */
	private CTextField fromField;
	private CTextField toField;
	private CLabel fromLabel;
	private CLabel toLabel;

	/**
	 * Enabled only when the current format's module is in renditionModules. While it is checked,
	 * the output file may be left empty.
	 */
	private CCheckBox renditionCheckBox;
	private CTextField fileField;

	// 3D controls
	private CCheckBox triangulationCheckBox;
	/**
	 * In the same button group as extentsRadio and displayRadio. It is shown only on 3D pages and
	 * enabled only while the selector returns a selection.
	 */
	private CRadioButton selectedRadio;

	/**
	 * Module names that allow a rendition. refreshFormats matches the current module with indexOf,
	 * which compares by equals.
	 */
	private Vector renditionModules = new Vector();
	private FileDialog fileDialog;
	private CButton browseButton;

	/**
	 * True for the whole of refreshFormats. Meanwhile buttonAction and dialogAction return at
	 * once, so the events fired while the combos are refilled are ignored.
	 */
	private boolean updating = false;
	// Local Variables
	private int formatIndex = 0;
	/**
	 * getCurrentFormat indexes this array with formatIndex and does no bounds check. It must be
	 * set and non-empty before any handler or reloadOptions runs.
	 */
	private PAN_Format formats[] = null;
	private PAN_CtlFileInfo fileInfo = null;
	private PAN_CtlRange currentRange = null; // range of the current page
	private PAN_CtlRange viewRange = null; // range being viewed
	private int currentPage = 1; // Page being viewed

	/**
	 * The options caches are created on first use by getOptions and then reused. Switching to
	 * another format type and back keeps earlier edits. setOptionsCache can replace the vector,
	 * raster and 3D caches.
	 */
	private VectorConvertOptions vectorOptions = null;
	/**
	 * Used for plugin formats (type 4). It is loaded from the same profile keys as vectorOptions
	 * but then overridden in getSceneVectorOptions.
	 */
	private VectorConvertOptions sceneVectorOptions = null;
	private RasterConvertOptions rasterOptions = null;
	private ConvertOptions3D options3D = null;

	/**
	 * Constructor.
	 * Uses "CONVERT" for the title key.
	 */
	public ConvertDialog(Window owner) {
		// Delegates with the default title key.
		this(owner, "CONVERT");
	}
	/**
	 * Constructor.
	 */
	public ConvertDialog(Window owner, String titleKey) {
		super(owner, titleKey, buttonKeys, null , false);
	}

	/**
	 * Create an aligned label.
	 * @param msgKey resource key name.
	 * @return a new Label whose text has been set using the resource.
	 */
	private final CLabel buildAlignedLabel(String msgKey, int hAlign)
	{
		// Same as createAlignedLabel with no suffix.
		return createAlignedLabel(msgKey, hAlign, "");
	}

	private final CLabel createAlignedLabel(String msgKey, int hAlign, String suffix)
	{
		CLabel label = buildLabel(msgKey, suffix);
		label.setCHorizontalAlignment(hAlign);
		return label;
	}

	/**
	 * Create a radio button.
	 * @param msgKey resource key name.
	 * @return the new RadioButton whose text has been set using the resource.
	 */
	private final CRadioButton createGroupRadio(String msgKey, CButtonGroup group) {
		// A zero mnemonic makes buildRadioOption skip setMnemonic.
		return buildRadioOption(msgKey, (char) 0, group);
	}

	/**
	 * Convenience method to build a radio button on behalf of layout.
	 * @param msgKey resource key name.
	 * @param mnemonic to allow button to have a keyboard shortcut
	 * @param aButtonGroup if not null, be added as a member of the group.
	 * @return a new CRadioButton whose text has been set using the resource.
	 */
	public CRadioButton buildRadioOption(String msgKey, char mnemonic, CButtonGroup aButtonGroup)
	{
		CRadioButton radio = GUIFactory.createRadioButton();
		String resource = getResource(msgKey);
		radio.setText(resource);
		// The action command is the localized text. dialogAction tells the radios apart by event
		// source, so the command is never compared.
		radio.setActionCommand(resource);
		// Zero means no keyboard shortcut.
		if (mnemonic != 0) radio.setMnemonic(mnemonic);
		if (aButtonGroup != null) aButtonGroup.add(radio);
		return radio;
	}

	/**
	 * Place all of the dialog components into this app.
	 */
	@Override
	public void buildDialog() {
		// unitNames and autoText are set next. They must be ready before any refreshFormats call,
		// because updateOutputControls reads both.
		super.buildDialog();
		// set the unit names
		unitNames = getResources(unitKeys);
		// autoText is added as the last color depth entry. store2DOptions matches it by text to
		// store depth -1.
		autoText = getResource("AUTO");

		// hide the batch button
		getActionButtons()[2].setVisible(false);
		// three main subpanels
		CPanel group = GUIFactory.createPanel();
		// Top row: the input panel at the line start and the primary buttons at the line end.
		// Below it come the output panel and a row holding the region and pages panels.
		group.setLayout(new BorderLayout());
		CPanel subgroup = GUIFactory.createPanel(new StackLayout(1, 15,0,0));
		subgroup.add(group);
		group.add(getPrimaryButtonPanel(), BorderLayout.AFTER_LINE_ENDS);
		group.add(buildInputPanel(), BorderLayout.BEFORE_LINE_BEGINS);

		subgroup.add(buildOutputPanel());

		CPanel group2 = GUIFactory.createPanel();
		group2.setLayout( new StackLayout(2,15,0,7));
		subgroup.add(group2);
		group2.add(buildRegionPanel());
		// Kept as a field so updateControlVisibility can hide the pages panel for 3D formats.
		this.pagesPanel = buildPagesPanel();
		group2.add(this.pagesPanel);

		addToCenter(subgroup );

		// create a file dialog now that we know the mode
		fileDialog = buildFileDialog("SAVEAS", FileDialog.SAVE);

	}

	protected CPanel buildInputPanel()
	{
		// labelPanel shows the file name and format description; fieldPanel shows the input range.
		CPanel panel = buildBorderedPanel("INPUT");
		CPanel labelPanel = GUIFactory.createPanel();
		CPanel fieldPanel = GUIFactory.createPanel();
		panel.setLayout(new StackLayout(1, 3, 5, 5));
		fieldPanel.setLayout(new StackLayout(3, 16, 50, 10));
		labelPanel.setLayout(new StackLayout(2, 16, 10, 5));
		panel.add(labelPanel);
		panel.add(fieldPanel);

		fileField = GUIFactory.createTextField();
		fileField.setColumns(TEXT_FIELD_COLUMNS);
		fileField.setEditable(false);
		formatLabel = GUIFactory.createLabel();

		labelPanel.add(buildLabel("FILE", labelSeparator));
		labelPanel.add(fileField);

		labelPanel.add(buildLabel("FORMAT", labelSeparator));
		labelPanel.add(formatLabel);

		minXLabel = GUIFactory.createLabel();
		minYLabel = GUIFactory.createLabel();
		minZLabel = GUIFactory.createLabel();
		maxXLabel = GUIFactory.createLabel();
		maxYLabel = GUIFactory.createLabel();
		maxZLabel = GUIFactory.createLabel();

		// fieldPanel receives its labels in groups of three: a header row, then one row per axis
		// holding its name and the min and max labels.
		fieldPanel.add(buildAlignedLabel("SIZE", 0));
		fieldPanel.add(buildAlignedLabel("MIN_LABEL", 0));
		fieldPanel.add(buildAlignedLabel("MAX_LABEL", 0));

		fieldPanel.add(buildAlignedLabel("X_LABEL", 0));
		fieldPanel.add(minXLabel);
		fieldPanel.add(maxXLabel);
		fieldPanel.add(buildAlignedLabel("Y_LABEL", 0));
		fieldPanel.add(minYLabel);
		fieldPanel.add(maxYLabel);
		fieldPanel.add(buildAlignedLabel("Z_LABEL", 0));
		fieldPanel.add(minZLabel);
		fieldPanel.add(maxZLabel);

		return panel;
	}
	protected CPanel buildOutputPanel()
	{
		CPanel panel = buildBorderedPanel("OUTPUT");
		CPanel panel1 = GUIFactory.createPanel();
		panel.setLayout(new StackLayout(2, 16,0,0));
		// Width 80 + 240 + 10 = 330, enough for a label column, the file field and a gap. The
		// height of 205 is fixed.
		panel1.setPreferredSize(new Dimension(labelSize.width+fileFieldSize.width + 10, 205));
		panel.add(panel1);
		panel1.setLayout(new GridBagLayout());
		GridBagConstraints gbc = createFillConstraints();
		GridBagConstraints gbc2 = createBaseConstraints();
		renditionCheckBox = buildCheckBox("RENDITION");
		renditionCheckBox.addActionListener(this);
		outputField = GUIFactory.createTextField();
		outputField.setPreferredSize(fileFieldSize);
		browseButton = buildButton("BROWSE");
		browseButton.addActionListener(this);

		formatCombo = GUIFactory.createComboBox();
		subFormatCombo = GUIFactory.createComboBox();
		colorDepthCombo = GUIFactory.createComboBox();
		formatCombo.addActionListener(this);
		subFormatCombo.addActionListener(this);

		// isDirectoryMode always returns false in this class, so the label is SAVEAS unless a
		// subclass overrides it.
		String saveButtonText = (isDirectoryMode()) ? "SAVEIN" : "SAVEAS";
		setGridPosition(gbc2, 0, 0);
		// gbc2 is reused for later cells, so the top inset is zeroed only for the first row and
		// restored to 5 straight after.
		gbc2.insets.top = 0;
		panel1.add(renditionCheckBox, gbc2);
		gbc2.insets.top = 5;
		setGridPosition(gbc, 0, 1);
		panel1.add(buildLabeledPanel(saveButtonText, outputField), gbc);
		outputField.setPreferredSize(fileFieldSize);
		setGridPosition(gbc2, 1, 1);
		panel1.add(browseButton, gbc2);
		setGridPosition(gbc, 0, 2);
		panel1.add(buildLabeledPanel("CONVERTTOFORMAT", formatCombo), gbc);
		colorDepthPanel = buildLabeledPanel("COLORDEPTH", colorDepthCombo);
		setGridPosition(gbc2, 1, 2);
		panel1.add(colorDepthPanel, gbc2);

		// The wrapper keeps the preferred size the sub-format panel had when built. The grid row
		// keeps its height when refreshFormats hides subFormatPanel.
		CPanel subFormatPanel2 = GUIFactory.createPanel(new BorderLayout());
		subFormatPanel = buildLabeledPanel("SUBFORMAT", subFormatCombo);
		subFormatPanel2.add(subFormatPanel, BorderLayout.CENTER);
		subFormatPanel2.setPreferredSize(subFormatPanel.getPreferredSize());
		setGridPosition(gbc, 0, 3);
		panel1.add(subFormatPanel2, gbc);

		// updateControlVisibility shows this only for 3D formats whose hints have bit 0x40000 set.
		// Its state becomes flag bit 2 of the 3D options.
		triangulationCheckBox = buildCheckBox("POSITIVE_TRIANGULATION");
		setGridPosition(gbc2, 0, 4);
		panel1.add(triangulationCheckBox, gbc2);

		CPanel scalePanel2 = GUIFactory.createPanel(new BorderLayout());
		scalePanel = buildScalePanel();
		scalePanel.setPreferredSize(new Dimension(200, 180));
		scalePanel2.add(scalePanel, BorderLayout.CENTER);
		// As with the sub-format wrapper, the scale area keeps its space when
		// updateControlVisibility hides scalePanel.
		scalePanel2.setPreferredSize(scalePanel.getPreferredSize());
		panel.add(scalePanel2);
		return panel;
	}

	private GridBagConstraints createBaseConstraints() {
		// Each call returns a fresh object: one cell, anchored to the south-west, with 5-pixel top
		// and right insets. The two constraint sets in buildOutputPanel therefore never share
		// insets.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets.right = 5;
		gbc.insets.top =5;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		return gbc;
	}
	private GridBagConstraints createFillConstraints() {
		GridBagConstraints gbc = createBaseConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		return gbc;
	}
	private void setGridPosition(GridBagConstraints gbc, int x, int y) {
		// The constraints are changed in place and reused for many cells. This works because
		// GridBagLayout keeps its own copy when a component is added.
		gbc.gridx = x;
		gbc.gridy = y;
	}
	private CPanel buildLabeledPanel(String labelKey, CComponent field)
	{
		CPanel panel = GUIFactory.createPanel();
		panel.setBorder(null);
		// Two rows: the label above its field.
		panel.setLayout(new GridLayout(2,1));

		panel.add(buildLabel(labelKey));
		panel.add(field);
		return panel;
	}

	private CPanel buildScalePanel()
	{
		CPanel panel = GUIFactory.createPanel();
		panel.setPreferredSize(new Dimension(200, 180));
		// components: scale or size choice, scale percent or page size,
		// width and height, units and resolution

		stepsNames = new String[3];
		// Filled here rather than in buildDialog, so the scale panel must be built before
		// updateOutputControls reads these names.
		stepsNames[0] = getResource("STEPSPERINCH");
		stepsNames[1] = getResource("STEPSPERMM");
		stepsNames[2] = getResource("STEPSDPI");

		CButtonGroup buttongroup = GUIFactory.createButtonGroup();
		scaleRadio = createGroupRadio("SCALE", buttongroup);
		sizeRadio = createGroupRadio("SIZE", buttongroup);
		scaleRadio.addActionListener(this);
		sizeRadio.addActionListener(this);

		GridBagLayout gridBag = new GridBagLayout();
		panel.setLayout(gridBag);

		// The initial text is replaced by updateOutputControls to match the output type and units.
		stepsLabel = buildAlignedLabel("STEPSPERINCH", 2);
		scaleCombo = GUIFactory.createComboBox(scalePercents);
		scaleCombo.setEditable(true);
		// The scale combo starts at 100%, which is also the value store2DOptions falls back to on
		// parse errors.
		scaleCombo.setSelectedItem("100%");
		widthField = GUIFactory.createTextField("0");
		heightField = GUIFactory.createTextField("0");
		pageSizeCombo = GUIFactory.createComboBox();
		unitsCombo = GUIFactory.createComboBox();
		stepsField = GUIFactory.createTextField("0");

		scaleCombo.setPreferredSize(labelSize);
		widthField.setPreferredSize(labelSize);
		heightField.setPreferredSize(labelSize);
		pageSizeCombo.setPreferredSize(labelSize);
		unitsCombo.setPreferredSize(labelSize);
		stepsField.setPreferredSize(labelSize);
		scaleCombo.addActionListener(this);
		unitsCombo.addActionListener(this);

		xLabel = buildAlignedLabel("X_LABEL", 2);
		yLabel = buildAlignedLabel("Y_LABEL", 2);

		GridBagConstraints constraints = new GridBagConstraints();
		// One constraints object is changed between adds; setConstraints copies it, so later
		// changes leave earlier components alone.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(5, 5, 5, 5);
		constraints.weightx = 1.0D;

		// Row 0: the scale radio spans two columns and the scale combo fills the rest.
		constraints.gridwidth = 2;
		addConstrained(panel, gridBag, constraints, scaleRadio);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		addConstrained(panel, gridBag, constraints, scaleCombo);

		//		new line
		constraints.gridwidth = 1;
		// Row 1: size radio, X label, then the width field, which takes the remaining columns
		// starting at column 2.
		addConstrained(panel, gridBag, constraints, sizeRadio);
		addConstrained(panel, gridBag, constraints, xLabel);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		addConstrained(panel, gridBag, constraints, widthField);

		// next line
		constraints.gridx = 2;
		constraints.gridy = 1;
		// pageSizeCombo is placed in the same cell as widthField, column 2 of row 1.
		// updateOutputControls makes only one of them visible at a time.
		addConstrained(panel, gridBag, constraints, pageSizeCombo);
		// Return to relative placement so the Y label and height field flow onto the next row.
		constraints.gridx = GridBagConstraints.RELATIVE;
		constraints.gridy = GridBagConstraints.RELATIVE;

		constraints.gridwidth = GridBagConstraints.RELATIVE;
		addConstrained(panel, gridBag, constraints, yLabel);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		addConstrained(panel, gridBag, constraints, heightField);

		// next line
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		addConstrained(panel, gridBag, constraints, buildAlignedLabel("CONVERT_UNITS", 2));
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		addConstrained(panel, gridBag, constraints, unitsCombo);

		// next line
		constraints.gridx = 0;
		// The steps row restarts at column 0, then goes back to relative placement for the field.
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		addConstrained(panel, gridBag, constraints, stepsLabel);
		constraints.gridx = GridBagConstraints.RELATIVE;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		addConstrained(panel, gridBag, constraints, stepsField);

		return panel;
	}
	private final void addConstrained(CPanel panel, GridBagLayout gridBag, GridBagConstraints constraints, CComponent comp) {
		// The cast needs each CComponent to be an AWT Component; any other implementation throws
		// ClassCastException here.
		gridBag.setConstraints((Component) comp, constraints);
		panel.add((Component) comp);
	}

	protected CPanel buildRegionPanel()
	{
		CPanel panel = buildBorderedPanel("CONVERT_REGION");

		CButtonGroup buttongroup = GUIFactory.createButtonGroup();
		// All three radios share a group, so selecting one clears the others. Their events reach
		// dialogAction through this dialog's listener.
		extentsRadio = createGroupRadio("EXTENTS", buttongroup);
		displayRadio = createGroupRadio("DISPLAY", buttongroup);
		selectedRadio = createGroupRadio("SELECTED",  buttongroup);
		extentsRadio.addActionListener(this);
		displayRadio.addActionListener(this);
		selectedRadio.addActionListener(this);

		panel.setLayout(new StackLayout(1, 16,0,0));
		panel.add(extentsRadio);
		panel.add(displayRadio);
		panel.add(selectedRadio);
		extentsRadio.setPreferredSize(labelSize);

		return panel;
	}

	protected CPanel buildPagesPanel()
	{
		CPanel panel = buildBorderedPanel("CONVERT_PAGES");
		panel.setLayout(new StackLayout(2, 16,10,0));

		CButtonGroup buttongroup = GUIFactory.createButtonGroup();
		// buildRadioButton registers this dialog as listener, so page radio clicks reach
		// dialogAction.
		allPagesRadio = buildRadioButton("ALL",buttongroup, this);
		rangeRadio = buildRadioButton("RANGE",buttongroup, this);
		currentRadio = buildRadioButton("CURRENT",buttongroup, this);
		// In directory mode, updatePageControls also turns a current-page selection into all
		// pages.
		if (isDirectoryMode())
			currentRadio.setVisible(false);

		// Both fields start at "1", which passes validatePageRange for any page count.
		fromField = GUIFactory.createTextField("1");
		fromLabel = buildLabel("FROM");
		toField = GUIFactory.createTextField("1");
		toLabel = buildLabel("TO");
		fromField.setPreferredSize(pageFieldSize);
		toField.setPreferredSize(pageFieldSize);
		rangePanel = GUIFactory.createPanel();
		rangePanel.setLayout(new StackLayout(2, 16, 10, 10));
		rangePanel.add(buildComboPanel(fromLabel, fromField, true));
		rangePanel.add(buildComboPanel(toLabel, toField, true));

		panel.add(allPagesRadio);
		panel.add(currentRadio);
		panel.add(rangeRadio);
		panel.add(rangePanel);

		return panel;
	}

	@Override
	protected void buttonAction(int button) {
		// Ignore clicks while refreshFormats is rewriting the controls.
		if (updating) return;
		switch (button)
		{
			case 0:		// OK clicked
				// The output file is checked first. checkOutputFile may create the parent
				// directory even when the later numeric or page checks fail.
				if (!checkOutputFile())
					return;
				if (!validateInputs())
					return;

				// This validates again and then copies the controls into the current options.
				// setResult and close follow only after that.
				applyControlsToOptions();
				setResult(true);
				close();

				// getOptions picks the cache of the current format type. A plugin format yields
				// the scene VectorConvertOptions, which takes the first branch and is saved as
				// vector options.
				ConvertOptions options = getOptions();
				if (options instanceof VectorConvertOptions)
					saveVectorOptions((VectorConvertOptions) options, getFrame().getProfile());
				else if (options instanceof RasterConvertOptions)
					saveRasterOptions((RasterConvertOptions) options, getFrame().getProfile());
				else if (options instanceof ConvertOptions3D)
					save3DOptions((ConvertOptions3D) options, getFrame().getProfile());

				break;
			case 2: // batch
				// The batch dialog gets the same file info, ranges and formats; this dialog closes
				// with a false result before it is shown.
				BatchConvertDialog batchDialog = new BatchConvertDialog(this);
				batchDialog.setFileInfo(fileInfo);
				batchDialog.setCurrentRange(this.currentRange);
				batchDialog.setViewRange(this.viewRange);
				batchDialog.setFormats(formats);
				setResult(false);
				close();
				batchDialog.show();
				break;
			case 3: // pen assignments
				// Button 3 is visible only for raster and vector formats, so the options here are
				// always 2D.
				ConvertOptions2D options2d = (ConvertOptions2D) getOptions();
				// Type 2 is vector output: its pens are edited in PenAssignmentDialog. Other 2D
				// formats go through PenSettingsDialog, built from the profile.
				if (getCurrentFormat().getType() == 2)	// vector
				{
					PenAssignmentDialog dialog = new PenAssignmentDialog(this);
					dialog.setPens((Pen[]) options2d.getPens());
					dialog.show();
				}
				else
				{
					PrintPenSettings penSettings = new PrintPenSettings();
					penSettings.setType(1);
					penSettings.setProfile(getFrame().getProfile());
					PenSettingsDialog penDialog = new PenSettingsDialog(this, getCurrentFormat().getType());
					penDialog.setPenSettings(penSettings);
					penDialog.show();
					// Only an accepted dialog changes the pens and adds the pen settings to the
					// profile.
					if (penDialog.getResult()) 
					{
						options2d.setPens(penSettings.getPen());
						getFrame().getProfile().add(penSettings.getProfile());
					}
				}
				break;
			case 4:
				getFrame().help(); break;
			default:
				super.buttonAction(button);
				break;
		}
	}

	/**
	 * Handle events from the dialog controls.
	 * @param ae an instance of actionperformed
	 */
	@Override
	protected void dialogAction(ActionEvent ae) {
		if (updating) return;
		Object source = ae.getSource();
		if (source == formatCombo)
		{
			// Valid controls are saved into the options of the old format before formatIndex
			// moves. If validation fails, formatIndex stays put and refreshFormats reselects the
			// old entry, so the combo change is undone.
			if (validateInputs())
			{
				applyControlsToOptions();
				formatIndex = formatCombo.getSelectedIndex();
				updateControlVisibility();
			}
			// The sub-format list is reloaded because it belongs to the format just chosen.
			refreshFormats(false, true);
			updatePageControls();
		}
		else if (source == renditionCheckBox)
		{
			// The controls are saved first, since refreshFormats rewrites the output field and its
			// enabled state.
			if (validateInputs())
				applyControlsToOptions();
			refreshFormats(false, true);
		}
		else if (source == subFormatCombo)
		{
			// storeCommonOptions records the new sub-format index, which refreshFormats then
			// reselects. If validation fails, the previously stored sub-format comes back.
			applyControlsToOptions();
			refreshFormats(false, false);
			updatePageControls();
		}
		else if (source == colorDepthCombo)
		{
			// color depth is read when the options are stored
		}
		else if (source == scaleCombo)
		{
			// Storing and then refreshing recomputes the read-only width and height shown for the
			// new scale factor.
			applyControlsToOptions();
			refreshFormats(false, false);
		}
		else if (source == unitsCombo)
		{
			applyControlsToOptions();
			refreshFormats(false, false);
		}
		else if (source == scaleRadio)
		{
			// store2DOptions saves the fields of the mode that was active, then records the new
			// scale type from the radio. The refresh shows the controls of the new mode.
			applyControlsToOptions();
			refreshFormats(false, false);
		}
		else if (source == sizeRadio)
		{
			applyControlsToOptions();
			refreshFormats(false, false);
		}
		else if (source == extentsRadio)
		{
			// For 2D formats the area is written to the options at once; 3D formats rely only on
			// the radio state. The range labels are then redrawn without touching the file name
			// and format labels.
			if (getCurrentFormat().getType() != 3)
				((ConvertOptions2D) getOptions()).setArea(0);
			updateInputRange();
			updateFileLabels(false);
		}
		else if (source == displayRadio)
		{
			if (getCurrentFormat().getType() != 3)
				((ConvertOptions2D) getOptions()).setArea(1);
			updateInputRange();
			updateFileLabels(false);
		}
		else if (source == selectedRadio)
		{
			if (getCurrentFormat().getType() != 3)
				((ConvertOptions2D) getOptions()).setArea(3);
			updateInputRange();
			updateFileLabels(false);
		}

		else if (source == allPagesRadio)
		{
			// storePageSelection also resets the region radios for all or range pages.
			// updatePageControls then rewrites the from and to fields.
			storePageSelection();
			updatePageControls();
		}
		else if (source == rangeRadio)
		{
			storePageSelection();
			updatePageControls();
		}
		else if (source == currentRadio)
		{
			storePageSelection();
			updatePageControls();
		}
		else if (source == browseButton)
		{
			// The browse dialog opens on the file-name part of the current output path.
			String defaultValue = Util.getFileName(outputField.getText());
			browseFile(defaultValue);
		}
	}
	private void browseFile(String defaultValue)
	{
		// FileDialog is modal, so show() returns only after the user closes it. getFile() is null
		// when the user cancels.
		fileDialog.setFile(defaultValue);
		fileDialog.show();
		if (fileDialog.getFile() != null)
		{
			String name = null;
			// In directory mode only the chosen directory is kept; otherwise the directory and
			// file name are joined.
			if (isDirectoryMode())
				name = fileDialog.getDirectory();
			else
				name = fileDialog.getDirectory() + fileDialog.getFile();
			outputField.setText(name);
		}
	}

	/**
	 * Reload the options from the engine and Profile.
	 */
	private void reloadOptions()
	{
		// Order matters. refreshFormats(true, true) sets formatIndex from the format stored in the
		// options, so the type test below sees the right format.
		construct();
		updateFileLabels(true);	// update labels for input
		// Refills the format combo and sub-formats and selects the stored format.
		refreshFormats(true, true);
		// 3D formats have no area or page options to load.
		if (getCurrentFormat().getType() != 3)	// not 3D
		{
			loadAreaSelection();
			updatePageControls();
		}
		updateControlVisibility();
	}
	/**
	 * Save the options from the dialog controls before doing something that will overwrite
	 * them: I.e. selecting a new format, or showing a new direction
	 */
	private void applyControlsToOptions()
	{
		// On invalid input nothing is stored; the warning comes from validateInputs.
		if (!validateInputs())
			return;

		// overwrite input regions: input regions can change during program execution.
		updateInputRange();		// include the display range.
		// storeCommonOptions then dispatches to store2DOptions or store3DOptions by options class.
		storeCommonOptions();
		// Area and page fields exist only in 2D options; the casts in these two calls would fail
		// for 3D.
		if (getCurrentFormat().getType() != 3)
		{
			saveAreaSelection();		// options save
			storePageSelection();			// page save
		}
	}

	/**
	 * Show or hide the controls according to the type of the current format.
	 */
	private void updateControlVisibility()
	{
		// Type 3 is 3D: color depth, pages and scale are hidden, and pen settings (button 3) go
		// away.
		if (getCurrentFormat().getType() == 3)	// 3D
		{
			colorDepthPanel.setVisible(false);
			pagesPanel.setVisible(false);
			scalePanel.setVisible(false);
			// Hint bit 0x40000 of the current format decides whether the triangulation checkbox
			// appears.
			triangulationCheckBox.setVisible( (getCurrentFormat().getHints() & 0x40000) != 0);
			// For 3D the extents radio reads ALL, and the display radio is cleared and hidden.
			extentsRadio.setText(getResource("ALL"));
			displayRadio.setSelected(false);
			displayRadio.setVisible(false);
			getActionButtons()[3].setVisible(false);
		}
		else if (getCurrentFormat().getType() == 4) {	// plugin
			colorDepthPanel.setVisible(false);
			pagesPanel.setVisible(true);
			triangulationCheckBox.setVisible(false);
			scalePanel.setVisible(false);
			extentsRadio.setText(getResource("EXTENTS"));
			displayRadio.setSelected(false);
			displayRadio.setEnabled(false);
			getActionButtons()[3].setVisible(false);

		} else {
			// Raster output (type 1) is the only 2D type that shows color depth.
			colorDepthPanel.setVisible(getCurrentFormat().getType() == 1);
			pagesPanel.setVisible(true);
			scalePanel.setVisible(true);
			triangulationCheckBox.setVisible(false);
			extentsRadio.setText(getResource("EXTENTS"));
			displayRadio.setVisible(true);
			displayRadio.setEnabled(true);
			getActionButtons()[3].setVisible(true);
		}
		// only show selection when we are in 3d and have selection
		if (getPerformer().is3dPage()) {
			// The selection radio shows on any 3D page, but is enabled only when the selector
			// returns a non-null array; an empty array still enables it.
			VueEntity[] selection = this.getViewController().getSelector().get();
			selectedRadio.setVisible(true);
			selectedRadio.setEnabled(selection != null);
		} else {
			selectedRadio.setEnabled(false);
			selectedRadio.setVisible(false);
		}
		// Repack since the panel sizes may have changed.
		pack();
	}

	private boolean validateInputs()
	{
		// Returns at the first failure, so only one warning is shown at a time.
		if (!checkNumericFields())
			return false;
		if (!validatePageRange())
			return false;
		return true;
	}

	protected void updateFileLabels(boolean useFileInfo)
	{
		// File information from performer
		if (useFileInfo && (fileInfo != null)) {
			// File name and format are rewritten only when useFileInfo is true and file info is
			// set. Region changes pass false and update only the range labels.
			fileField.setText( fileInfo.getFileName());
			formatLabel.setText(fileInfo.getDescription());

		}
		// Area of input file we are converting.
		PAN_CtlRange pageSize = computeDisplayRange();

		// With a null range the previous labels stay.
		if (pageSize != null) {
			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setMaximumFractionDigits(6);
			minXLabel.setText(formatDouble(pageSize.min.x));
			minYLabel.setText(formatDouble(pageSize.min.y));
			maxXLabel.setText(formatDouble(pageSize.max.x));
			maxYLabel.setText(formatDouble(pageSize.max.y));
			minZLabel.setText(formatDouble(pageSize.min.z));
			maxZLabel.setText(formatDouble(pageSize.max.z));
		}
	}


	/**
	 * Store the input range to convert in the 2D options.
	 */
	protected void updateInputRange()
	{
		// 3D options have no input range; for them this does nothing.
		if (getCurrentFormat().getType() != 3)
		{
			ConvertOptions2D options = (ConvertOptions2D) getOptions();
			// The display region uses the viewed range. With the current page radio selected it
			// uses that page's range; otherwise the whole page size from the file info.
			if (displayRadio.isSelected())
				options.setInputRange(this.viewRange);
			else if (currentRadio.isSelected())
				options.setInputRange(this.currentRange);
			else
				options.setInputRange(fileInfo.getPageSize());
		}
	}

	private PAN_CtlRange computeDisplayRange()
	{
		// On a 3D page the range depends on the region radio.
		if (getPerformer().is3dPage())
		{
			PAN_CtlRange pageSize = new PAN_CtlRange();
			// Selected region: the bounding box of the selection, transformed below like the
			// current range.
			if (this.selectedRadio.isSelected())
			{
				VueEntity[] selection = this.getViewController().getSelector().get();
				pageSize.setRange(Vue3DUtil.getBoundingBox(selection));
			} else if (displayRadio.isSelected()) {
				// The view extents are returned as they are, without the camera transform.
				return getPerformer().getController().getViewExtents();
			} else {
				pageSize.setRange(this.currentRange);
			}
			// The range is mapped through the camera's model-view transform, writing the result
			// back into the same object.
			pageSize = Vue3DUtil.transform(getViewController().getCamera().getModelViewTransform(null), pageSize, null, pageSize);
			return pageSize;
		} else {
			// 2D: the options' stored input range, with the insertion offset and scale removed for
			// type 2 sources.
			return applyInsertionScale(((ConvertOptions2D)    getOptions()).getInputRange());
		}
	}

	/**
	 * Remove the insertion offset and scale of the input file from a range.
	 */
	private PAN_CtlRange applyInsertionScale(PAN_CtlRange pageSize)
	{
		if (fileInfo.getType() == 2)
		{
			// For source type 2 the Y range is swapped before the insertion offset and scale are
			// undone. That is done on a copy, so the options' stored input range stays as it is.
			pageSize = new PAN_CtlRange(pageSize);
			pageSize.swapY();
			// Each axis is undone separately. For example, scale.x 2, offset.x 10 and min.x 30
			// give (30 - 10) / 2 = 10.
			double mag_x = fileInfo.getInsertion().scale.x;
			double mag_y = fileInfo.getInsertion().scale.y;
			double mag_z = fileInfo.getInsertion().scale.z;
			// An axis is left as is, offset included, when its scale is near zero (so no division
			// by zero) or near plus or minus one, within a tolerance of about 1.19e-7.
			if (Math.abs(mag_x) > 1.1920928955078125e-07 &&
				Math.abs(Math.abs(mag_x) - 1) > 1.1920928955078125e-07)	{
					pageSize.min.x = (pageSize.min.x - fileInfo.getInsertion().offset.x) / mag_x;
					pageSize.max.x = (pageSize.max.x - fileInfo.getInsertion().offset.x) / mag_x;
			}
			if (Math.abs(mag_y) > 1.1920928955078125e-07 &&
				Math.abs(Math.abs(mag_y) - 1) > 1.1920928955078125e-07)	{
					pageSize.min.y = (pageSize.min.y - fileInfo.getInsertion().offset.y) / mag_y;
					pageSize.max.y = (pageSize.max.y - fileInfo.getInsertion().offset.y) / mag_y;
			}
			if (Math.abs(mag_z) > 1.1920928955078125e-07 &&
				Math.abs(Math.abs(mag_z) - 1) > 1.1920928955078125e-07)	{
					pageSize.min.z = (pageSize.min.z - fileInfo.getInsertion().offset.z) / mag_z;
					pageSize.max.z = (pageSize.max.z - fileInfo.getInsertion().offset.z) / mag_z;
			}
		}
		return pageSize;
	}

	/**
	 * Reloads the choice box for possible output choices, according
	 * to the input format and the Rendition setting
	 * @param reload when true, reload the output format choice box.
	 * @param updateSubFormats when true, reload the sub format choice box.
	 */
	protected void refreshFormats(boolean reload, boolean updateSubFormats)
	{
		// Set before any control changes; the finally block always clears it, even if a step
		// throws.
		updating = true;
		try {
			ConvertOptions options = getOptions();
			// reload refills the format combo from formats and moves formatIndex to the format
			// named in the options.
			if (reload)
			{
				// refill the combo box
				formatCombo.removeAllItems();
				// Combo entries follow the formats array index by index, so a combo index is a
				// formats index.
				for (int i = 0; i< formats.length; i++)
					formatCombo.addItem(formats[i].getName());
				formatIndex = PAN_Format.getFormatID(this.formats,  options.getFormat());
				// The new formatIndex may belong to another type, so getOptions can now return a
				// different cache.
				options = getOptions();		// this is a changed options object
			}
			// Reselects formatIndex. After a failed validation in dialogAction this puts back the
			// previous format.
			formatCombo.setSelectedIndex(formatIndex);

			// rendition controls
			boolean acceptRendition = false;
			// Rendition is offered only for listed modules; for other formats the checkbox is
			// cleared.
			if (renditionModules.indexOf(getCurrentFormat().getModule()) >= 0)
				acceptRendition = true;
			else
				renditionCheckBox.setSelected(false);
			// From here acceptRendition is true only when rendition is allowed and checked. Output
			// field and browse button are disabled only in that case.
			renditionCheckBox.setEnabled(acceptRendition);

			if (acceptRendition)
				acceptRendition = renditionCheckBox.isSelected();
			// if this is a rendition, you should not be able to use the output file field
			outputField.setEnabled(!acceptRendition);
			outputField.setEditable(!acceptRendition);
			browseButton.setEnabled(!acceptRendition);

			// if there are subformats, load them.
			if (updateSubFormats)
			{
				// The sub-format list comes from the formats entry selected in the combo, which
				// equals formatIndex here.
				int oldIndex = formatCombo.getSelectedIndex();
				PAN_Format[] subFormats = this.formats[oldIndex].getSubFormats();
				// When a format has no sub-formats, the old entries stay in the combo but the
				// panel is hidden. getActiveFormat ignores the combo for such a format.
				boolean show = subFormats != null && subFormats.length > 0;
				if (show)
				{
					subFormatCombo.removeAllItems();
					for (int i = 0; i < subFormats.length; i++)
						subFormatCombo.addItem(subFormats[i].getName());
				}
				// setVisible is called only when visibility changes.
				if (subFormatPanel.isVisible() != show)
					subFormatPanel.setVisible(show);
			}

			if (subFormatPanel.isVisible())
			{
				// Selects the sub-format index stored in the options.
				subFormatCombo.setSelectedIndex(options.getSubFormatID());
			}

			// The sub-format if one applies, otherwise the format itself; its extension goes into
			// the output name.
			PAN_Format format = getActiveFormat();

			// Adjust filename to match new extension
			String fileName = outputField.getText();
			// The output name falls back to the options' file name, then to the input file name.
			if ((fileName == null) || (fileName.length() == 0))
				fileName = options.getFileName();
			if ((fileName == null) || (fileName.length() == 0))
				fileName = fileInfo.getFileName();
			// The output name keeps everything up to the last dot of its file name and takes the
			// active format's extension, so out.tif becomes out.pdf, and a file name with no dot
			// gains one. A file name with a leading dot, as in .cfg, is left unchanged.
			int dot = fileName.lastIndexOf(".");
			// name is the length of the directory prefix, that is where the file name starts. A
			// dot inside a directory lies before it, so for dir.v1/out the extension is appended
			// rather than replacing "v1/out".
			int name = fileName.length() - Util.getFileName(fileName).length();
			// The leading-dot case is dot == name, so neither branch runs.
			if (dot > name)
				fileName = fileName.substring(0, dot + 1) + format.getExtension();
			else if (dot < name)
				fileName = fileName + "." + format.getExtension();
			outputField.setText(fileName);

			// Continue to update controls
			if ((options instanceof ConvertOptions2D))
				if (updateOutputControls())
					pack();
		}
		finally {
			// Whatever happened above, handlers react to events again.
			updating = false;
		}
	}

	/**
	 * Set values of proper 2D controls, depending
	 * on the selected output format
	 * @return boolean: true when packing necessary
	 */
	protected boolean updateOutputControls()
	{
		// Set whenever a control's visibility changes, so refreshFormats knows to pack.
		boolean pack = false;

		ConvertOptions2D options = (ConvertOptions2D) getOptions();

		// Color Depth stuff
		PAN_Format format = getActiveFormat();
		// Color depths offered by the active format; null or empty hides the color depth panel.
		int[] colors = format.getColorDepth();

		// do we need to display color depth?
		boolean showDepth = (getCurrentFormat().getType() == 1) && colors != null && colors.length != 0;
		if (showDepth)
		{
			// The list is rebuilt with each depth as text and the auto entry last.
			colorDepthCombo.removeAllItems();
			for (int i = 0; i < colors.length; i++)
				colorDepthCombo.addItem("" + colors[i]);
			colorDepthCombo.addItem(autoText);
		}
		// Only a change in visibility needs a repack.
		if ( colorDepthPanel.isVisible() != showDepth)
		{
			colorDepthPanel.setVisible(showDepth);
			pack = true;
		}

		if (colorDepthPanel.isVisible())
		{
			// -1 in the options means automatic depth.
			if (options.getColorDepth() == -1)	// Auto depth
				colorDepthCombo.setSelectedItem(autoText);
			else
				colorDepthCombo.setSelectedItem("" + options.getColorDepth());
		}

		// Scale versus size Fields
		boolean scaleEnabled = (format.getFixedWidth() == 0) && (format.getFixedHeight() == 0);
		// The scale radio is enabled only when the active format fixes neither width nor height.
		// Otherwise the options are forced to size mode (0).
		if (this.scaleRadio.isEnabled() != scaleEnabled)
			scaleRadio.setEnabled( scaleEnabled );
		if (!scaleEnabled)
			options.setScaleType(0);

		// Scale type 1 is scale mode; the combo is editable only then.
		this.scaleRadio.setSelected(options.getScaleType() == 1);
		boolean useScale = this.scaleRadio.isSelected();
		if (this.scaleCombo.isEnabled() != useScale)
			this.scaleCombo.setEnabled(useScale);
		// A factor of 150 shows as "150%".
		this.scaleCombo.setSelectedItem("" + options.getScaleFactor() + "%");

		// Units
		this.unitsCombo.removeAllItems();
		// Vector output lists the first two unit names: units 2 selects the second entry, any
		// other value the first.
		if (getCurrentFormat().getType() == 2)
		{
			unitsCombo.addItem(unitNames[0]);
			unitsCombo.addItem(unitNames[1]);
			unitsCombo.setEnabled(true);
			int id = (options.getUnits() == 2) ? 1: 0;
			unitsCombo.setSelectedIndex(id);
		}
		else
		{
			// Other outputs show only the third name and the combo is disabled. store2DOptions
			// then finds neither of the first two names and stores units 0.
			unitsCombo.addItem(unitNames[2]);
			unitsCombo.setSelectedIndex(0);
			unitsCombo.setEnabled(false);
		}

		// custom size fields
		boolean size = (options.getScaleType() == 0);
		// Scale type 0 is size mode.
		sizeRadio.setSelected(size);
		// Width and height fields and the page size combo share a cell and are shown alternately.
		boolean showFields = shouldShowSizeFields();

		if (widthField.isVisible() != showFields)
		{
			widthField.setVisible(showFields);
			heightField.setVisible(showFields);
			xLabel.setVisible(showFields);
			yLabel.setVisible(showFields);
			pack = true;
		}
		if (pageSizeCombo.isVisible() != !showFields)
		{
			pageSizeCombo.setVisible(!showFields);
			pack = true;
		}

		// In size mode or directory mode the stored or fixed size is shown. A fixed dimension from
		// the format is locked, and free ones are editable only in size mode.
		if (showFields) {
			// In size mode or directory mode show the stored size,
			// otherwise compute the size from the scale factor
			if(size || isDirectoryMode())
			{
				if (format.getFixedWidth() > 0) {
					widthField.setText(formatDouble(format.getFixedWidth()));
					widthField.setEnabled(false);
				} else {
					widthField.setText(formatDouble(options.getWidth()));
					widthField.setEnabled(size);
				}
				if (format.getFixedHeight() > 0) {
					heightField.setText(formatDouble(format.getFixedHeight()));
					heightField.setEnabled(false);
				} else {
					heightField.setText(formatDouble(options.getHeight()));
					heightField.setEnabled(size);
				}
			} else {
				// In scale mode the size comes from the factor: 150 becomes 1.5 here. If the
				// computed range is null or not positive, the fields keep their old text.
				PAN_CtlRange range = computeOutputRange(options.getScaleFactor() / 100D);
				if (range != null && range.width() > 0 && range.height() > 0)
				{
					widthField.setText(formatDouble(range.width()));
					widthField.setEnabled(false);
					heightField.setText(formatDouble(range.height()));
					heightField.setEnabled(false);
				}
			}
		} else {
			// Page size names depend on the options units. The stored index is selected in either
			// list.
			pageSizeCombo.removeAllItems();
			if (options.getUnits() == 2) {
				for (int i = 0; i < isoPageSizeNames.length; i++)
					pageSizeCombo.addItem(isoPageSizeNames[i]);
			} else {
				for (int i = 0; i < pageSizeNames.length; i++)
					pageSizeCombo.addItem(pageSizeNames[i]);
			}

			pageSizeCombo.setSelectedIndex(options.getPageSize());
		}

		// Steps per Inch
		boolean showSteps = shouldShowSteps();

		// Label and field are checked separately, and each change asks for a repack.
		if (stepsLabel.isVisible() != showSteps)
		{
			stepsLabel.setVisible(showSteps);
			pack = true;
		}
		if (stepsField.isVisible() != showSteps)
		{
			stepsField.setVisible(showSteps);
			pack = true;
		}

		if (stepsLabel.isVisible())
		{
			// Raster output uses the DPI label, and units 2 uses the per-mm label. Otherwise it is
			// per inch, matching the stepsNames order.
			if (getCurrentFormat().getType() == 1)
				stepsLabel.setText(stepsNames[2]);
			else if (options.getUnits() == 2)
				stepsLabel.setText(stepsNames[1]);
			else
				stepsLabel.setText(stepsNames[0]);
		}
		// The stored steps value is written only while the field is shown.
		if (stepsField.isVisible())
			stepsField.setText(formatDouble(options.getStepsPerInch()));

		// True when a visibility change calls for a repack.
		return pack;
	}

	protected void storeCommonOptions()
	{
		// Fields common to every options type are stored first.
		ConvertOptions options = getOptions();
		options.setFormat(getCurrentFormat().getModule());
		int subFormat = subFormatCombo.getSelectedIndex();
		// An empty sub-format combo gives -1, which is stored as 0.
		if (subFormat < 0) subFormat = 0;
		options.setSubFormatID(subFormat);
		options.setRendition(isRenditionOnly());
		// The field text is stored unchanged; the extension was set by refreshFormats.
		options.setFileName(outputField.getText());
		// 2D and 3D options store their own controls.
		if (options instanceof ConvertOptions2D)
			store2DOptions();
		else if (options instanceof ConvertOptions3D)
			store3DOptions();

	}

	protected void store2DOptions()
	{
		ConvertOptions2D options = (ConvertOptions2D) getOptions();
		// The auto entry stores -1. Any other entry is stored by its index into the active
		// format's depth list.
		String depthString = (String) colorDepthCombo.getCSelectedItem();
		if (depthString != null && depthString.equals(autoText))
		{
			options.setColorDepth(-1);
		}
		else
		{
			options.setColorDepth(getActiveFormat().getColorDepth(), colorDepthCombo.getSelectedIndex());
		}

		// A visible page size combo means the page size is stored instead of a scale or size.
		if (this.pageSizeCombo.isVisible())
			options.setPageSize(pageSizeCombo.getSelectedIndex());
		else
		{
			// This uses the scale type already in the options, so the fields of the previous mode
			// are saved. The radio's new state is copied in only at the end of this method.
			if (options.getScaleType() == 1)
			{
				String scaleString = (String) scaleCombo.getCSelectedItem();
				// Everything from the first '%' on is dropped and the rest trimmed: "150 %"
				// becomes 150. Text that does not parse shows an error, stores 100 and resets the
				// combo.
				int percent = scaleString.indexOf("%");
				if (percent >= 0)
					scaleString = scaleString.substring(0, percent);
				int scaleFactor = 100;
				try {
					scaleFactor = Integer.parseInt(scaleString.trim());
				} catch (NumberFormatException e) {
					Messages.error("Error parsing int " + scaleString);
					scaleCombo.setSelectedItem("100%");
				}
				options.setScaleFactor(scaleFactor);
			}
			else
			{
				// Width and height are parsed only when the active format does not fix them. A
				// parse failure is logged and the previous value kept.
				if (getActiveFormat().getFixedWidth() == 0)
				{
					try {
						options.setWidth( Util.parseDouble(widthField.getText()));
					} catch (ParseException e) {
						Messages.debugMsg("Error parsing double", e);
					}
				}
				if (getActiveFormat().getFixedHeight() == 0)
				{
					try {
						options.setHeight( Util.parseDouble(heightField.getText()));
					} catch (ParseException e) {
						Messages.debugMsg("Error parsing double", e);
					}
				}
			}
		}

		// The scale type is taken from the radio after the fields have been stored.
		if (scaleRadio.isSelected())
			options.setScaleType(1);
		else
			options.setScaleType(0);

		// Steps per inch is stored only while its field is visible.
		if (stepsField.isVisible())
		{
			try {
				options.setStepsPerInch( Util.parseDouble(stepsField.getText()));
			} catch (ParseException e) {
				Messages.debugMsg("Error parsing double", e);
			}
		}

		// Only set the units when not a plugin format
		if (getCurrentFormat().getType() != 4)
		{
			// Plugin formats keep their units. A type 1 input file always stores units 0;
			// otherwise the combo text picks units 1, 2 or 0.
			if (fileInfo.getType() == 1)
			{
				options.setUnits(0);
			} else {

				String unit = (String) unitsCombo.getCSelectedItem();
				if (unit != null && unit.equals(unitNames[0]))
					options.setUnits(1);
				else if (unit != null && unit.equals(unitNames[1]))
					options.setUnits(2);
				else
					options.setUnits(0);
			}
		}
	}

	protected void store3DOptions()
	{
		ConvertOptions3D options = (ConvertOptions3D) getOptions();
		// Only flag bit 2 is changed; other bits from the profile or cache are kept.
		int flags = options.getFlags();
		getPerformer().getFileInfo();

		if (this.triangulationCheckBox.isSelected())
			flags |= 2;
		else
			flags &= ~2;

		options.setFlags(flags);

		// An empty array unless the selection radio is chosen.
		options.setSelectedEntities(getSelectedEntityIds());

	}

	protected boolean checkNumericFields()
	{
		// Only visible fields are checked. A negative value warns ENTERPOSINT, text that does not
		// parse warns ENTERNUM, and zero is accepted.
		try {
			if (widthField.isVisible() && Util.parseDouble(widthField.getText()) < 0)
			{
				showWarning("ENTERPOSINT");
				return false;
			}
			if (heightField.isVisible() && Util.parseDouble(heightField.getText()) < 0)
			{
				showWarning("ENTERPOSINT");
				return false;
			}
			if (stepsField.isVisible() && Util.parseDouble(stepsField.getText()) < 0)
			{
				showWarning("ENTERPOSINT");
				return false;
			}
			return true;
		} catch (ParseException e) { showWarning("ENTERNUM"); }
		// Reached only after a parse failure.
		return false;
	}

	protected boolean checkOutputFile()
	{
		// A rendition may leave the name empty; otherwise it must hold more than spaces.
		String fileName = outputField.getText();
		if (!isRenditionOnly() && (fileName == null || fileName.trim().equals("")))
		{
			showWarning("SPECIFY_FILE");
			return false;
		}
		File file = new File(fileName);

		// A missing parent directory is created here, so validation has a side effect on the file
		// system. If mkdirs fails the user is asked for a directory.
		String dirName = file.getParent();
		if (dirName != null)
		{
			File dir = new File(dirName);
			if (!dir.isDirectory())
			{
				if (!dir.mkdirs())
				{
					this.showWarning("SPECIFY_DIR");
					return false;
				}
			}
		}
		return true;
	}

	private boolean shouldShowSteps()
	{
		// Vector output always shows steps. Other formats show them when hint bit 0x20000 of the
		// active format is set, or in scale mode with an input file not of type 1.
		if (getCurrentFormat().getType() == 2)
			return true;
		if ((getActiveFormat().getHints() & 0x20000) != 0)
			return true;
		if (scaleRadio.isSelected())
			if (fileInfo.getType() != 1)
				return true;
		return false;
	}

	private PAN_CtlRange computeOutputRange(double scale)
	{
		// A factor of zero or less gives no range, and the caller keeps the old width and height
		// text.
		if (scale <= 0)
			return null;
		PAN_CtlRange range = new PAN_CtlRange();
		PAN_CtlRange input = computeDisplayRange();
		// Unit codes outside 0 to 16 are treated as 1, which falls to divisor 1 in both tables
		// below.
		int units = fileInfo.getInsertion().units;
		if (units < 0 || units > 16)
			units = 1;
		ConvertOptions2D options = (ConvertOptions2D) getOptions();
		if (getCurrentFormat().getType() == 1)	// raster output
		{
			// A type 1 input file keeps the factor as is. Any other input divides it by a divisor
			// for its insertion units, then multiplies by the steps per inch.
			if (fileInfo.getType() != 1)
			{
				// Units 0 divide by the insertion DPI, or by 1000 when that DPI is 1 or less.
				double dpi = (fileInfo.getInsertion().dpi.x > 1) ? fileInfo.getInsertion().dpi.x : 1000D;
				scale = scale / (
					(units == 0) ? dpi :
					(units == 2) ? 25.4 :
					(units == 4) ? 1440 :
					(units == 5) ? 2.54 :
					(units == 6) ? 0.254 :
					(units == 7) ? 0.0254 :
					(units == 8) ? 2.54e-05 :
					(units == 9) ? 0.08333333333333333 :
					(units == 10) ? 0.027777777777777776 :
					(units == 11) ? 1.5782828282828283e-05 :
					(units == 12) ? 1000D :
					(units == 13) ? 10000D :
					(units == 15) ? 1E6 :
					(units == 14) ? 25400D : 1);
				// Steps are multiplied by 25.4 when the options units are 2, then floored at 1.
				// Example: factor 1.0, units 12 (divisor 1000), 200 steps and an input width of
				// 5000 give 1.0 / 1000 * 200 * 5000 = 1000.
				double dpi2 = options.getStepsPerInch();
				if (options.getUnits() == 2)
					dpi2 *= 25.4D;
				scale *= Math.max(dpi2, 1D);
			}
			// Raster sizes are truncated to whole numbers; only max is set, min keeps the value
			// the new range was built with.
			range.max.x = (int) (scale * Math.abs(input.max.x - input.min.x));
			range.max.y = (int) (scale * Math.abs(input.max.y - input.min.y));
		}
		else if (getCurrentFormat().getType() == 2)	// vector output
		{
			// Vector output takes its DPI from the insertion, defaulting to 200 for a type 1 input
			// file and 1000 otherwise.
			double dpi = 1.0;
			if (fileInfo.getType() == 1)
				dpi = (fileInfo.getInsertion().dpi.x > 0) ? fileInfo.getInsertion().dpi.x : 200;
			else
				dpi = (fileInfo.getInsertion().dpi.x > 0) ? fileInfo.getInsertion().dpi.x : 1000;
			scale = scale / (
				(units == 0) ? dpi : 
				(units == 2) ? 25.4 :
				(units == 4) ? 1440 :
				(units == 5) ? 2.54 :
				(units == 6) ? 0.254 :
				(units == 7) ? 0.0254 :
				(units == 8) ? 2.54e-05 :
				(units == 9) ? 0.08333333333333333 :
				(units == 10) ? 0.027777777777777776 :
				(units == 11) ? 1.5782828282828283e-05 :
				(units == 12) ? 1000D :
				(units == 15) ? 1E6 :
				(units == 14) ? 25400D : 1);
			// Options units 2 multiply the result by 25.4.
			if (options.getUnits() == 2)
				scale *= 25.4D;
			// Truncated to two decimals: 3.14159 becomes 3.14.
			range.max.x = (int) (100D * (scale * Math.abs(input.max.x - input.min.x))) / 100D;
			range.max.y = (int) (100D * (scale * Math.abs(input.max.y - input.min.y))) / 100D;
		}
		// For other format types the new range is returned untouched.
		return range;
	}

	private boolean shouldShowSizeFields()
	{
		// Only a vector format whose active hints have bit 0x10000 set can hide the size fields.
		// It shows them only in scale mode outside directory mode, and the page size combo
		// otherwise.
		if (getCurrentFormat().getType() == 2)
		{
			int hints = getActiveFormat().getHints();
			if ((hints & 0x10000) != 0)
				return ((ConvertOptions2D) getOptions()).getScaleType() == 1 && !isDirectoryMode();
		}
		return true;
	}

	/**
	 * Translate the options class to something the dialog can digest.
	 */
	protected void loadAreaSelection()
	{
		ConvertOptions2D options = (ConvertOptions2D) getOptions();
		// Area 3 (selection) is kept only on a 3D page with a selection; otherwise it falls back
		// to 0. Display and extents radios are then set from the area.
		if (options.getArea() == 3)
		{
			if (getPerformer().is3dPage() && getViewController().getSelector().get() != null)
				this.selectedRadio.setSelected(true);
			else options.setArea(0);
		}
		displayRadio.setSelected(options.getArea() == 1);
		extentsRadio.setSelected(options.getArea() == 0);
	}

	/**
	 * Translate the dialog information to the options class.
	 */
	protected void saveAreaSelection()
	{
		ConvertOptions2D options = (ConvertOptions2D) getOptions();
		// If no region radio is selected the stored area stays.
		if (extentsRadio.isSelected()) options.setArea(0);
		else if (displayRadio.isSelected()) options.setArea(1);
		else if (selectedRadio.isSelected()) options.setArea(3);
	}

	private boolean hasCustomHints()
	{
		// True only for a type 2 input whose hints have a bit of 0x20400 set.
		if (fileInfo.getType() == 2)
			return (fileInfo.getHints() & 0x20400) != 0;
		return false;
	}

	protected void updatePageControls()
	{
		// 3D formats have no page controls.
		if (this.getCurrentFormat().getType() == 3)
		{
			return;
		}
		ConvertOptions2D options = (ConvertOptions2D) getOptions();
		PAN_Format format = getActiveFormat();
		// Page choice needs hint bit 0x80 on the active format. A one-page file never gets it; a
		// page count of 0 or less does not turn it off.
		boolean hasPages = (format.getHints() & 0x80) != 0;
		int fileCount = fileInfo.getPagesNumber();
		// a single page file has no page choice
		if (fileCount == 1)
			hasPages = false;

		// In documents with both 2D and 3D pages only raster and plugin outputs keep page choice.
		if (this.getPerformer().is2dAnd3dPages())
		{
			if (this.getCurrentFormat().getType() != 1 &&
				this.getCurrentFormat().getType() != 4)
			{
				hasPages = false;
			}
		}

		if (allPagesRadio.isEnabled() != hasPages)
		{
			allPagesRadio.setEnabled(hasPages);
			rangeRadio.setEnabled(hasPages);
			currentRadio.setEnabled(hasPages);
		}
		// Without page choice only the current page (2) is possible.
		if (!hasPages && options.getPages() != 2)
			options.setPages(2);
		if (this.rangePanel.isEnabled() != hasPages)
			rangePanel.setEnabled(hasPages);
		// Directory mode then turns current page into all pages. So in directory mode without page
		// choice the result is 0.
		if (this.isDirectoryMode() && options.getPages() == 2)
			options.setPages(0);

		allPagesRadio.setSelected(options.getPages() == 0);
		rangeRadio.setSelected(options.getPages() == 1);
		currentRadio.setSelected(options.getPages() == 2);

		// All and range both reset the fields to 1 through the page count, or 1 to 1 when the
		// count is 0 or less; earlier range text is overwritten.
		if (options.getPages() == 0 ||
			options.getPages() == 1)
		{
			fromField.setText("1");
			fileCount = fileInfo.getPagesNumber();
			if (fileCount <= 0)
				toField.setText(fromField.getText());
			else
				toField.setText("" + fileCount);
		}
		else if (options.getPages() == 2)
		{
			// Current page shows that page number in both fields.
			fromField.setText("" + this.currentPage);
			toField.setText("" + this.currentPage);
		}

		// The fields are editable only in range mode with page choice.
		boolean isRange = options.getPages() == 1;
		toField.setEnabled(isRange && hasPages);
		toLabel.setEnabled(isRange && hasPages);
		fromField.setEnabled(isRange && hasPages);
		fromLabel.setEnabled(isRange && hasPages);
	}


	/**
	 * Call this method to store what we have from this dialog into the options
	 * This must be done before (1) they press OK (2) Another conversion options class is used.
	 */
	protected void storePageSelection()
	{
		ConvertOptions2D options = (ConvertOptions2D) getOptions();
		// All and range pages force the extents region and disable the display region; only the
		// current page keeps display available.
		if (allPagesRadio.isSelected())
		{
			options.setPages(0);
			options.setFromPage(1);
			options.setToPage(fileInfo.getPagesNumber());
			displayRadio.setSelected(false);
			extentsRadio.setSelected(true);
			displayRadio.setEnabled(false);
		}
		else if (rangeRadio.isSelected())
		{
			options.setPages(1);
			// The fields must hold integers here; a NumberFormatException from parseInt is not
			// caught in this method.
			options.setFromPage(Integer.parseInt(fromField.getText()));
			options.setToPage(Integer.parseInt(toField.getText()));
			displayRadio.setSelected(false);
			extentsRadio.setSelected(true);
			displayRadio.setEnabled(false);
		} else {
			options.setPages(2);
			options.setFromPage(this.currentPage);
			options.setToPage(this.currentPage);
			displayRadio.setEnabled(true);
		}
	}

	protected boolean validatePageRange()
	{
		// Both fields are always checked, whatever page mode is selected.
		int filePages = fileInfo.getPagesNumber();
		try {
			int from = Integer.parseInt(fromField.getText());
			int to = Integer.parseInt(toField.getText());
			if (from < 0 || to < 0)
			{
				showWarning("ENTERPOSINT");
				return false;
			}
			// Without a page count the upper bound is the to value, so only negatives or from > to
			// fail. With 10 pages, from 3 to 12 warns with the range 1 to 10.
			int max = (filePages > 0) ? filePages : to;
			if (from > max || to > max || from > to)
			{
				showWarning("ENTERRANGEINT", new String[] {"1", Integer.toString(max)});
				return false;
			}
		} catch (java.lang.NumberFormatException e) {
			showWarning("ENTERPOSINT");
			return false;
		}
		return true;
	}

	protected PAN_Format getCurrentFormat() {
		// No bounds check: formats must be set and formatIndex must be in range.
		return formats[formatIndex];
	}

	protected PAN_Format getActiveFormat() {
		PAN_Format format = getCurrentFormat();
		PAN_Format[] sub = format.getSubFormats();
		if (sub != null && sub.length > 0)
		{
			// The combo index picks the sub-format only when this format has sub-formats; -1 keeps
			// the main format.
			int id = subFormatCombo.getSelectedIndex();
			if (id >= 0)
				format = sub[id];
		}
		return format;
	}

	// ---- Interface used to exchange information with the user -------------------
	/**
	 * Set the file information
	 * @param aFileInfo instance of info related to the current document.
	 */
	public void setFileInfo(PAN_CtlFileInfo aFileInfo) {
		// Must be set before setFormats, because reloadOptions reads the file info.
		fileInfo = aFileInfo;
	}
	/**
	 * Set the current range.
	 */
	public void setCurrentRange(PAN_CtlRange range) {
		// Range of the current page. It is used when current page or extents is chosen, and in 3D
		// as the default region.
		this.currentRange = range;
	}
	public void setViewRange(PAN_CtlRange range) {
		// Range being viewed, used for the display region and by scene vector options.
		this.viewRange = range;
	}

	public void setCurrentPage(int page) {
		// Page number used for current-page conversion and shown in the from and to fields.
		this.currentPage = page;
	}


	/**
	 * Set the formats to use in the dialog.
	 */
	public void setFormats(PAN_Format[] aFormats) {
		formats = aFormats;
		// Loads options and fills every control at once, so the controls, file info and ranges
		// must already exist.
		reloadOptions();
	}
	public void setRenditionModules(String[] modules) {
		renditionModules.removeAllElements();
		// A null array leaves the list empty.
		for (int i = 0; ((modules != null) && (i < modules.length)); i++)
		{
			Messages.debugMsg(20, "Adding rendition format :" + modules[i]);
			renditionModules.addElement(modules[i]);
		}
		// Also reloads the controls, so formats must be set first.
		reloadOptions();
	}
	public boolean isRenditionOnly() {
		// False until buildDialog has created the checkbox.
		if (renditionCheckBox != null) return renditionCheckBox.isSelected();
		return false;
	}

	/**
	 * Return the conversion options for the type of the current format,
	 * creating them on first use.
	 */
	public ConvertOptions getOptions()
	{
		// Vector (type 2) is the default when no formats are set or formatIndex is out of range.
		int type = 2;
		if (formats != null)
		{
			if (formatIndex >= 0 && formatIndex < formats.length)
				type = formats[formatIndex].getType();
		}
		if (type == 1)
			return getRasterOptions();
		else if (type == 2)
			return getRealVectorOptions();
		else if (type == 4)
			return getSceneVectorOptions();
		else if (type == 3)
			return get3DOptions();
		// Unknown format types get no options.
		return (ConvertOptions) null;
	}

	/**
	 * Get Raster conversion options.
	 */
	private RasterConvertOptions getRasterOptions()
	{
		if (rasterOptions == null)
		{
			rasterOptions = new RasterConvertOptions();
			// Pages is set to 2 before the profile is read; a missing Pages key therefore defaults
			// to the current page.
			rasterOptions.setPages(2);
			loadRasterOptions(rasterOptions, getFrame().getProfile());
			fillOptions2D(rasterOptions);
		}
		return rasterOptions;
	}

	/**
	 * get Vector conversion options
	 */
	private VectorConvertOptions getRealVectorOptions() {
		// Vector options come from the profile and then get the file name, input range and pages
		// from fillOptions2D.
		if (vectorOptions == null) {
			vectorOptions = new VectorConvertOptions();
			loadVectorOptions(vectorOptions, getFrame().getProfile());
			fillOptions2D(vectorOptions);
		}
		return vectorOptions;
	}
	private VectorConvertOptions getSceneVectorOptions()
	{
		if (sceneVectorOptions == null)
		{
			sceneVectorOptions = new VectorConvertOptions();
			loadVectorOptions(sceneVectorOptions, getFrame().getProfile());
			// After the profile is read, these fields are overridden: 1 step per inch, viewed
			// range, extents, 100% scale, scale mode and units 1.
			sceneVectorOptions.setStepsPerInch(1);
			double Factor = 100D;
			PAN_CtlRange size = this.currentRange;
			sceneVectorOptions.setInputRange(this.viewRange);
			sceneVectorOptions.setArea(0);
			sceneVectorOptions.setScaleFactor(100);
			sceneVectorOptions.setScaleType(1);
			// Width and height come from the absolute size of the current range, so currentRange
			// must be set first.
			sceneVectorOptions.setWidth(Math.abs(size.width()));
			sceneVectorOptions.setHeight(Math.abs(size.height()));
			sceneVectorOptions.setUnits(1);
			this.fillOptions2D(sceneVectorOptions);
		}
		return sceneVectorOptions;
	}
	private ConvertOptions3D get3DOptions()
	{
		if (options3D == null)
		{
			options3D = new ConvertOptions3D();
			// load3DOptions also sets the triangulation checkbox and region radios from the
			// profile. fillOptions3D then reads the checkbox into the flags.
			load3DOptions(options3D, getFrame().getProfile());
			fillOptions3D(options3D);
		}
		return options3D;
	}

	private void fillOptions2D(ConvertOptions2D options)
	{
		// Joins the output directory read from the profile with the input file name.
		applyOutputFileName(options);
		// Outside directory mode the input range follows the area, then the page mode, as in
		// updateInputRange.
		if (!this.isDirectoryMode())
		{
			if (options.getArea() == 1)
				options.setInputRange(viewRange);
			else if (options.getPages() == 2)
				options.setInputRange(currentRange);
			else
				options.setInputRange(fileInfo.getPageSize());
		}

		// All pages: 1 through the file's page count.
		if (options.getPages() == 0)
		{
			options.setFromPage(1);
			options.setToPage(fileInfo.getPagesNumber());
		}
		else if (options.getPages() == 1)
		{
			// Range: text that does not parse leaves the earlier page numbers.
			try {
				int fromPage = Integer.parseInt(fromField.getText());
				options.setFromPage(fromPage);
				int toPage = Integer.parseInt(toField.getText());
				options.setToPage(toPage);
			} catch (java.lang.NumberFormatException e) {}
		}
		else
		{
			options.setFromPage(currentPage);
			options.setToPage(currentPage);
		}


		// On a 3D page, the color read from SMColorsConfiguration with index 1 of the active
		// bean's profile is converted by Util.jToWinRGB and set as foreground.
		VueBean bean = getFrame().getActiveVueBean();
		Color background = SMColorsConfiguration.getColor(bean.getProfile(), 1);

		if (bean.is3dPage() && background != null)
			options.setForeground(Util.jToWinRGB(background));
		
	}

	private void fillOptions3D(ConvertOptions3D options)
	{
		applyOutputFileName(options);
		int flags = options.getFlags();
		getPerformer().getFileInfo();
		// Bit 2 of the flags follows the triangulation checkbox; other bits are kept.
		if (this.triangulationCheckBox.isSelected())
			flags |= 2;
		else
			flags &= ~2;
		options.setFlags(flags);
	}

	private int[] getSelectedEntityIds()
	{
		int[] ids = null;
		// Never returns null: the selection IDs in selector order, or an empty array when no
		// selection is chosen or the selector returns null.
		if (this.selectedRadio.isSelected())
		{
			VueEntity[] selection = this.getViewController().getSelector().get();
			ids = new int[selection == null ? 0 : selection.length];
			for (int i = 0; i < ids.length; i++) ids[i] = selection[i].getID();
		}
		else
		{
			ids = new int[0];
		}
		return ids;
	}

	private void addVisibleIds(VueEntity entity, Vector ids)
	{
		if (entity != null)
		{
			// Only direct children are checked, not deeper descendants; visible ones are added as
			// Integer IDs.
			VueEntity[] kids = entity.getChildren();
			if (kids != null)
			{
				for (int i = 0; i < kids.length; i++)
				{
					VueEntity kid = kids[i];
					if (Vue3DUtil.isVisible(kid))
						ids.addElement(new Integer(kid.getID()));
				}
			}
		}
	}

	private Vue3DController getViewController()
	{
		// The 3D controller of the performer's controller; the selector and camera come from it.
		return this.getPerformer().getController().get3DController();
	}

	private void applyOutputFileName(ConvertOptions options)
	{
		// two cases
		if (!isDirectoryMode())
		{
			// At this point the options' file name holds OUTPUTDIR from the profile.
			String fileName = new String(fileInfo.getFileName());
			// The path is cut at the last backslash, or else at the last slash, keeping only the
			// file name.
			int lastSlashIndex = fileName.lastIndexOf("\\");
			if (lastSlashIndex < 0)
				lastSlashIndex = fileName.lastIndexOf("/");
			if (lastSlashIndex > 0)
				fileName = fileName.substring(lastSlashIndex + 1);
			// File joins them with the platform separator: directory out and input
			// C:\data\plan.dwg give out plus plan.dwg. A null directory leaves just the file name.
			fileName = new File(options.getFileName(), fileName).getPath();
			options.setFileName(fileName);
		}
		//else we are just a directory name anyway.
	}




	public void setOptionsCache( ConvertOptions options)
	{
		// A VectorConvertOptions always replaces vectorOptions, never sceneVectorOptions; other
		// classes are ignored.
		if (options instanceof VectorConvertOptions)
		{
			this.vectorOptions = (VectorConvertOptions) options;
		}
		else if (options instanceof RasterConvertOptions)
		{
			this.rasterOptions = (RasterConvertOptions) options;
		}
		else if (options instanceof ConvertOptions3D)
		{
			this.options3D = (ConvertOptions3D) options;
		}
	}

	protected boolean isDirectoryMode()
	{
		// Subclasses return true to pick an output directory instead of a file; labels, browsing
		// and page defaults change with it.
		return false;
	}

	protected String getSpecifyFileMessage()
	{
		// Localized text for the SPECIFY_FILE key.
		return getResource("SPECIFY_FILE");
	}

	// static helper methods for bulking and individual methods
	public static void loadCommonOptions(ConvertOptions options, Profile profile)
	{
		// Each read uses the current value as default, so a missing key leaves the options
		// unchanged.
		options.setFormat( profile.getString("Output Options", "CONVERTTO", options.getFormat()));
		options.setSubFormatID( profile.getInteger("Output Options", "CONVERTTOSUB", options.getSubFormatID()));
		options.setFileName( profile.getString("Output Options", "OUTPUTDIR", options.getFileName()));
		// OVERWRITE is stored as 1 or 0; any other stored number reads as false.
		boolean overwrite = profile. getInteger("Output Options", "OVERWRITE", options.isOverwrite() ? 1 : 0) == 1;
		options.setOverwrite(overwrite);
	}

	public static void load2DOptions(ConvertOptions2D options, Profile profile)
	{
		loadCommonOptions((ConvertOptions) options, profile);
		options.setColorDepth( profile.getInteger("Output Options", "COLORREDUCTION", options.getColorDepth()));
		options.setScaleType( profile.getInteger("Output Options", "SCALING", options.getScaleType()));
		// Stored as "150%": the tokenizer returns "150". A parse failure keeps the previous
		// factor.
		String scale = profile.getString("Output Options", "SCALINGFACTOR", "" + options.getScaleFactor() + "%");
		try {
			StringTokenizer tokens = new StringTokenizer(scale, "%");
			options.setScaleFactor( Integer.parseInt(tokens.nextToken()));
		} catch (Exception e) {}
		options.setPageSize( profile.getInteger("Output Options", "OUTPUTPAGESIZE", options.getPageSize()));
		// Units and area are stored as text and converted by ConvertOptions2D's helpers.
		options.setUnits( ConvertOptions2D.getUnitInt(profile.getString("Output Options", "UNITS", ConvertOptions2D.getUnitString(options.getUnits()))));
		options.setArea( ConvertOptions2D.getAreaInt(profile.getString("Output Options", "CONVERTAREA", ConvertOptions2D.getAreaString(options.getArea()))));
		options.setPages( profile.getInteger("Output Options", "Pages", options.getPages()));
		options.setFromPage(profile.getInteger("Output Options", "FromPage", options.getFromPage()));
		options.setToPage(profile.getInteger("Output Options", "ToPage", options.getToPage()));
	}

	public static void loadVectorOptions(VectorConvertOptions options, Profile profile)
	{
		load2DOptions((ConvertOptions2D) options, profile);
		// The default size is formatted with the digit counts from the profile, so it parses the
		// same way as stored sizes.
		int prec = getNumIntegralDigits(profile);
		int scale = getNumFractionalDigits(profile);
		String outSize = profile.getString("Output Options", "VECTOROUTSIZE",
			formatDouble(10.5, prec, scale) + "X" + formatDouble(8.0, prec, scale));
		try {
			// Stored as width X height. If the second token fails, the width may already be set
			// while the height is kept.
			StringTokenizer tokens = new StringTokenizer(outSize, "X");
			options.setWidth( Profile.parseDouble(tokens.nextToken()));
			options.setHeight( Profile.parseDouble(tokens.nextToken()));
		} catch (Exception e) {}
		// 1016 steps per inch unless the profile says otherwise.
		options.setStepsPerInch(profile.getDouble("Output Options", "VECSTEPSPERINCH", 1016.0)) ;
		options.setPens(loadPens(profile));
	}

	public static Pen[] loadPens(Profile profile) {
		// 256 pens in 32 keys of eight, PENS0-7 through PENS248-255.
		Pen[] pens = new Pen[256];
		for (int i = 0; i < 256; i += 8) {
			String key = "PENS" + i + "-" + (i + 7);
			String value = profile.getString("Pen Mapping", key, "");

			// Each value is split on '['. A missing, short or unparsable value gives the default
			// Pen for that index, so an empty value yields eight defaults.
			StringTokenizer tokens = new StringTokenizer(value, "[");
			for (int c = 0; c < 8; c++) {
				try {
					pens[i + c] = Pen.parsePen( tokens.nextToken());
				}
				catch (Exception e) {
					pens[i + c] = new Pen(i+c);
				}
			}
		}
		return pens;
	}


	public static void loadRasterOptions(RasterConvertOptions options, Profile profile)
	{
		load2DOptions((ConvertOptions2D) options, profile);
		int prec = getNumIntegralDigits(profile);
		int scale = getNumFractionalDigits(profile);
		// Raster defaults are 640 X 480 and 200 DPI.
		String outSize = profile.getString("Output Options", "RASTEROUTSIZE",
			formatDouble(640.0, prec, scale) + "X" + formatDouble(480.0, prec, scale));
		try {
			StringTokenizer tokens = new StringTokenizer(outSize, "X");
			options.setWidth( Profile.parseDouble(tokens.nextToken()));
			options.setHeight( Profile.parseDouble(tokens.nextToken()));
		} catch (Exception e) {}
		options.setStepsPerInch(profile.getDouble("Output Options", "RASTERDPI", 200.0)) ;
	}

	private void load3DOptions(ConvertOptions3D options, Profile profile)
	{
		// An instance method because it sets the triangulation checkbox and region radios, which
		// must exist.
		loadCommonOptions((ConvertOptions) options, profile);
		boolean triangulate = profile.getBoolean("Output Options", "POSITIVE_TRIANGULATION", false);
		triangulationCheckBox.setSelected(triangulate);
		boolean areaSelect = profile.getBoolean("Output Options", "CONVERT_SELECTED", false);
		// A saved selected-region choice is used only if a selection exists now.
		if (this.getViewController().getSelector().get() == null)
			areaSelect = false;
		this.selectedRadio.setSelected(areaSelect);
		this.extentsRadio.setSelected(!areaSelect);
	}

	public static void saveCommonOptions(ConvertOptions options, Profile profile)
	{
		// OUTPUTDIR is written from getOutputDir, while loadCommonOptions reads it back into the
		// file name, which applyOutputFileName then joins with the input name.
		WIN_INIENTRY[] entries = new WIN_INIENTRY[4];
		entries[0] = new WIN_INIENTRY("Output Options", "CONVERTTO", options.getFormat());
		entries[1] = new WIN_INIENTRY("Output Options", "CONVERTTOSUB", "" + options.getSubFormatID());
		entries[2] = new WIN_INIENTRY("Output Options", "OUTPUTDIR", options.getOutputDir());
		entries[3] = new WIN_INIENTRY("Output Options", "OVERWRITE", options.isOverwrite() ? "1" : "0");
		profile.add(entries);
	}

	public static void save2DOptions(ConvertOptions2D options, Profile profile)
	{
		saveCommonOptions((ConvertOptions) options, profile);
		// The keys match load2DOptions; the scale factor is written with '%' so it reads back the
		// same way.
		WIN_INIENTRY[] entries = new WIN_INIENTRY[9];
		entries[0] = new WIN_INIENTRY("Output Options", "COLORREDUCTION", "" + options.getColorDepth());
		entries[1] = new WIN_INIENTRY("Output Options", "SCALING", "" + options.getScaleType());
		entries[2] = new WIN_INIENTRY("Output Options", "SCALINGFACTOR", "" + options.getScaleFactor() + "%");
		entries[3] = new WIN_INIENTRY("Output Options", "OUTPUTPAGESIZE", "" + options.getPageSize());
		entries[4] = new WIN_INIENTRY("Output Options", "UNITS", ConvertOptions2D.getUnitString(options.getUnits()));
		entries[5] = new WIN_INIENTRY("Output Options", "CONVERTAREA", ConvertOptions2D.getAreaString(options.getArea()));
		entries[6] = new WIN_INIENTRY("Output Options", "Pages", "" + options.getPages());
		entries[7] = new WIN_INIENTRY("Output Options", "FromPage", "" + options.getFromPage());
		entries[8] = new WIN_INIENTRY("Output Options", "ToPage", "" + options.getToPage());
		profile.add(entries);
	}

	private void saveVectorOptions(VectorConvertOptions options, Profile profile)
	{
		save2DOptions(options, profile);
		WIN_INIENTRY[] entries = new WIN_INIENTRY[2];
		// The size is written as width X height, the form loadVectorOptions splits.
		String outSize = Profile.formatDouble(options.getWidth()) + "X" + Profile.formatDouble(options.getHeight());
		entries[0] = new WIN_INIENTRY("Output Options", "VECTOROUTSIZE", outSize);
		entries[1] = new WIN_INIENTRY("Output Options", "VECSTEPSPERINCH", Profile.formatDouble(options.getStepsPerInch()));
		profile.add(entries);
		// Vector options also store their pen mapping.
		profile.add(buildPenEntries(options.getPens()));
	}

	/**
	 * Build the profile entries for the pen mapping, eight pens per entry.
	 */
	public static WIN_INIENTRY[] buildPenEntries(Pen[] pens)
	{
		// Null pens give null entries. Otherwise pens needs at least 256 elements, since indices
		// up to 255 are read.
		if (pens == null) return null;
		// One entry per eight pens, 256 / 8 = 32.
		WIN_INIENTRY[] entries = new WIN_INIENTRY[32];
		for (int i = 0; i < 256; i += 8)
		{
			String key = "PENS" + i + "-" + (i + 7);
			String value = "";
			// Pens are joined as text with no separator. loadPens splits on '[', so what
			// Pen.parsePen accepts must match the text written here.
			for (int c = 0; c < 8; c++)
				value = value + pens[i + c];
			entries[i / 8] = new WIN_INIENTRY("Pen Mapping", key, value);
		}
		return entries;
	}

	public static void saveRasterOptions(RasterConvertOptions options, Profile profile)
	{
		save2DOptions((ConvertOptions2D) options, profile);
		WIN_INIENTRY[] entries = new WIN_INIENTRY[2];
		// Raster size uses the same width X height form as vector, under its own key.
		String outSize = Profile.formatDouble(options.getWidth()) + "X" + Profile.formatDouble(options.getHeight());
		entries[0] = new WIN_INIENTRY("Output Options", "RASTEROUTSIZE", outSize);
		entries[1] = new WIN_INIENTRY("Output Options", "RASTERDPI", Profile.formatDouble(options.getStepsPerInch()));
		profile.add(entries);
	}

	private void save3DOptions(ConvertOptions3D options, Profile profile)
	{
		saveCommonOptions((ConvertOptions) options, profile);
		// Only bit 2 of the flags is saved; the selected-region choice is taken from the radio.
		profile.addBoolean("Output Options", "POSITIVE_TRIANGULATION", (options.getFlags() & 2) != 0);
		profile.addBoolean("Output Options", "CONVERT_SELECTED", selectedRadio.isSelected());
	}

}
