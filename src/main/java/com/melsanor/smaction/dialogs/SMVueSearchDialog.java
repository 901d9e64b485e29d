package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.DialogState;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.search.AttributeFilter;
import com.melsanor.smaction.search.BoundingBoxFilter;
import com.melsanor.smaction.search.ChildPresenceFilter;
import com.melsanor.smaction.search.CompoundFilter;
import com.melsanor.smaction.search.EntitySetFilter;
import com.melsanor.smaction.search.EntityTypeFilter2;
import com.melsanor.smaction.search.BoundingBoxFilter2;
import com.melsanor.smaction.search.PmiSearchHelper;
import com.melsanor.smaction.search.TextSearchFilter;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Non-modal dialog for searching entities of the 3D model.
 */

public class SMVueSearchDialog extends VueBasicDialog implements
    CChangeListener, CListSelectionListener, ItemListener, MouseListener
{

	private static final String[] DIALOG_BUTTONS = {"CLOSE", "HELP"};
			 

	//padding between panels
	protected static final int PANEL_GAP = 7;

	/**
	 * Constants for storing dialog state values
	 */
	protected static final int TAB_STATE_KEY = 200;
	protected static final int RESULTS_STATE_KEY = 201;
	protected static final int SELECTION_STATE_KEY = 202;

	/**
	 * Internal typeCode for PMI type
	 */
	protected static final int PMI_TYPE_VALUE = 10000;

	protected CTabbedPane tabbedPane = null;
	protected CPanel searchTab = null;
	protected CPanel advancedTab = null;

	protected CTextField searchText = null;
	protected CButton optionsButton = null;
	protected CButton addButton = null;
	protected CButton editButton = null;
	protected CButton removeButton = null;
	protected CTable attribTable = null;
	protected AttribFiltersTableModel attribTableModel = null;
	protected CButton exportButton = null;
	protected CButton searchButton = null;

	protected CComboBox selectionCombo = null;
	protected CComboBox typeCombo = null;

	/**
	 * PMI filtering controls
	 */
	protected CComboBox pmiFilterCombo = null;
	protected CComboBox pmiTypeCombo = null;
	protected CCheckBox showPmiParentsCheck = null;

	protected CCheckBox volumeEnabledCheck = null;
	protected CCheckBox locationEnabledCheck = null;
	protected CCheckBox completelyContainedCheck = null;
	protected CCheckBox fitsCompletelyCheck = null;

	protected CComboBox volumeUnitCombo = null;
	protected ComboBoxUnit volumeUnitHelper;
	protected int volumeUnit;
	protected CComboBox locationUnitCombo = null;
	protected ComboBoxUnit locationUnitHelper;
	protected int locationUnit;

	protected CTable resultTable = null;
	protected ResultTableModel resultTableModel = null;

	protected CTextField minX = null;
	protected CTextField minY = null;
	protected CTextField minZ = null;
	protected CTextField maxX = null;
	protected CTextField maxY = null;
	protected CTextField maxZ = null;
	protected CTextField point1X = null;
	protected CTextField point1Y = null;
	protected CTextField point1Z = null;
	protected CTextField point2X = null;
	protected CTextField point2Y = null;
	protected CTextField point2Z = null;

	protected int modelUnit;

	protected boolean readOnly = false;
	protected boolean searchPerformed = false;
	protected boolean resultSelectionRequested = false;
	protected Vector typeNames = new Vector(15);
	protected Vector pmiTypeNames = new Vector(15); 
	protected boolean initialized = false;
	protected boolean hasPmiTypes = false;

	protected boolean selectionEnabled = false;   // should selection change events be listened or not.
	protected int textOptions = 2; //Text options

	/**
	 * Creates a non-modal search dialog with close and help buttons.
	 *
	 * @param frame owner window of the dialog
	 */

	public SMVueSearchDialog(Window frame)
	{
		// Passing false makes the dialog non-modal, and setModal repeats this.
		super(frame, "3DSEARCHDLGTITLE", null,  DIALOG_BUTTONS, false);
		setModal(false);
	}

	/**
	 * Places a localized label before the given component.
	 */

	protected CPanel createLabeledPanel(String label, Component panel)
	{
		CPanel mainPanel = createPanelNB(new StackLayout(1,3,0,0));

		//first row includes label
		CPanel namePanel = createPanelNB(new BorderLayout());
		CLabel lbl = GUIFactory.createLabel(getLocalizedText(label));
		lbl.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 2)));
		namePanel.add(lbl, BorderLayout.LINE_START);
		namePanel.add(panel, BorderLayout.CENTER);

		mainPanel.add(namePanel);
		return mainPanel;
	}

	/**
	 * Places the given label text, unlocalized, before a combo box.
	 */

	protected CPanel createLabeledComboPanel(String label, CComboBox combo)
	{
		CPanel mainPanel = createPanelNB(new StackLayout(1,3,0,0));

		//first row includes label
		CPanel comboPanel = createPanelNB(new BorderLayout());
		comboPanel.add(GUIFactory.createLabel(label),BorderLayout.LINE_START);
		comboPanel.add(combo,BorderLayout.CENTER);

		mainPanel.add(comboPanel);
		return mainPanel;
	}

	/**
	 * Helper method for creating panels that contain one or more
	 * components using a flow layout.
	 */

	protected CPanel createFlowPanel(Component p, int layout)
	{
		CPanel thePanel = createPanelNB(new FlowLayout(layout));
		thePanel.add(p);
		return thePanel;
	}

	/**
	 * Generates a panel with a single-column grid layout.
	 */

	protected CPanel createVerticalButtonPanel(){
		GridLayout theLayout = new GridLayout(0,1);
		theLayout.setVgap(PANEL_GAP);
		return createPanelNB(theLayout);
	}

	/**
	 * Shortcut function for extracting resources by key.
	 */

	protected String getLocalizedText(String key)
	{ return Resources.getText(getResource(key)); }

	/**
	 * Factory function for labels.
	 */

	protected CLabel createLabel(String key)
	{ return GUIFactory.createLabel(getLocalizedText(key)); }

	/**
	 * Generates a panel.  Differs from GUIFactory in that it automatically
	 * strips off the border.
	 */

	public CPanel createPanelNB (LayoutManager layout)
	{
		CPanel thePanel = GUIFactory.createPanel(layout);
		thePanel.setBorder(null);
		return thePanel;
	}

	/**
	 * Bundles up the search tab. Contains the main search panel, the
	 * simple attribute filters, and the output list.
	 */

	protected void buildSearchTab(){

		//add panel to the tabbed dialog
		searchTab = createPanelNB(new BorderLayout());
		searchTab.setBorder(GUIFactory.createEmptyBorder(new Insets(PANEL_GAP,PANEL_GAP,PANEL_GAP,PANEL_GAP)));

		CPanel searchPanel = createPanelNB(new GridBagLayout());

		//selection and type labels

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0,0,0,3);
		searchPanel.add(createLabel("SELECTION_"), gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0,0,0,3);
		searchPanel.add(createLabel("TYPE_"), gridBagConstraints);

		//checkbox for PMI parent entity display
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(3,0,3,0);
		showPmiParentsCheck = createCheckBox("SHOWPMIPARENTENTITYINRESULTS");
		searchPanel.add(showPmiParentsCheck, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0,0,0,3);
		searchPanel.add(createLabel("PMIFILTER_"), gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0,0,0,3);
		searchPanel.add(createLabel("PMITYPE_"), gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(3,0,3,0);
		searchPanel.add(selectionCombo = GUIFactory.createComboBox(), gridBagConstraints);
		// The values -1, 1 and 0 mean all, selected and not selected, and are passed to
		// EntitySetFilter.
		selectionCombo.addItem(createComboItem("ALL",-1));
		selectionCombo.addItem(createComboItem("SELECTED",1));
		selectionCombo.addItem(createComboItem("NOTSELECTED",0));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(3,0,3,0);
		searchPanel.add(typeCombo = GUIFactory.createComboBox(), gridBagConstraints);
		populateTypeCombo();
		typeCombo.addActionListener(this);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(3,0,3,0);
		searchPanel.add(pmiFilterCombo = GUIFactory.createComboBox(), gridBagConstraints);
		// These values are passed to ChildPresenceFilter: -1 for all, 1 for with PMI, 0 for
		// without PMI.
		pmiFilterCombo.addItem(createComboItem("ALL", -1));
		pmiFilterCombo.addItem(createComboItem("WITHPMI", 1));
		pmiFilterCombo.addItem(createComboItem("WITHOUTPMI", 0));
		pmiFilterCombo.addActionListener(this);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(3,0,3,0);
		pmiTypeCombo = GUIFactory.createComboBox();
		searchPanel.add(pmiTypeCombo, gridBagConstraints);
		populatePmiTypeCombo();

		//search button

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(5,0,5,0);
		searchPanel.add(searchButton = createButton("SEARCH"), gridBagConstraints);
		setDefaultButton(searchButton);

		//search text & panel
		CPanel searchTextPanel = createPanelNB(new BorderLayout(PANEL_GAP,PANEL_GAP));
		searchText = GUIFactory.createTextField("");
		searchText.setPreferredSize(new Dimension(200,15));
		searchTextPanel.add(searchText, BorderLayout.CENTER);
		//add options button and panel
		CPanel buttonPanel = createVerticalButtonPanel();
		buttonPanel.add(optionsButton = createButton("OPTIONS"));
		CPanel topAlign = createPanelNB(new BorderLayout());
		topAlign.add(buttonPanel, BorderLayout.PAGE_START);
		searchTextPanel.add(topAlign, BorderLayout.LINE_END);

		//attrib filters & panel
		CPanel attribFilters = createPanelNB(new BorderLayout(PANEL_GAP,PANEL_GAP));
		attribTable = GUIFactory.createTable();
		CScrollPane scrollPane = GUIFactory.createScrollPane(attribTable);
		scrollPane.setPreferredSize(new Dimension(200,90));
		attribFilters.add(scrollPane, BorderLayout.CENTER);
		attribTable.setModel(attribTableModel = new AttribFiltersTableModel());
		attribTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // auto resize off
		attribTable.setPreferredColumnWidth(0,24);
		attribTable.setPreferredColumnWidth(1,150);
		attribTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		attribTable.addActionListener(this);
		//button panel for filter table
		CPanel tableRightPanel = createVerticalButtonPanel();
		tableRightPanel.add(addButton = createButton("SM_ADD"));
		tableRightPanel.add(editButton = createButton("EDIT"));
		tableRightPanel.add(removeButton = createButton("REMOVE"));
		CPanel topAligner = createPanelNB(new BorderLayout());
		topAligner.add(tableRightPanel, BorderLayout.PAGE_START);
		attribFilters.add(topAligner, BorderLayout.LINE_END);


		//lets hook this all together.
		// options, attribute filters & search button
		CPanel tempPanel = createPanelNB(new BorderLayout(PANEL_GAP,0));
		tempPanel.add(createSectionPanel("CONTAIN_TEXT",searchTextPanel),BorderLayout.PAGE_START);
		tempPanel.add(createSectionPanel("ATTRIBUTEFILTERS",attribFilters),BorderLayout.CENTER);
		// attribute panel & temp panel
		CPanel tempPanel2 = createPanelNB(new BorderLayout(PANEL_GAP,0));
		tempPanel2.add(searchPanel,BorderLayout.CENTER);
		tempPanel2.add(tempPanel,BorderLayout.LINE_END);

		searchTab.add(tempPanel2, BorderLayout.PAGE_START);

		//results panel
		CPanel resultsPanel = createPanelNB(new BorderLayout(PANEL_GAP,PANEL_GAP));
		CScrollPane scrollPane2 = GUIFactory.createScrollPane();
		scrollPane2.setPreferredSize(new Dimension(400,160));
		scrollPane2.setViewportView(resultTable = GUIFactory.createTable());
		resultsPanel.add(scrollPane2, BorderLayout.CENTER);
		resultTable.setModel(resultTableModel = new ResultTableModel());
		resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // auto resize off
		resultTable.addActionListener(this);
		resultTable.addMouseListener(this);
		resultTable.setPreferredColumnWidth(0,80);
		resultTable.setPreferredColumnWidth(1,120);

		//export button for the results
		CPanel buttonPanel2 = createVerticalButtonPanel();
		buttonPanel2.add(exportButton = createButton("EXPORT"));
		CPanel topAligner2 = createPanelNB(new BorderLayout());
		topAligner2.add(buttonPanel2, BorderLayout.PAGE_START);
		resultsPanel.add(topAligner2, BorderLayout.LINE_END);

		//add the results to the search tab
		searchTab.add(createSectionPanel("RESULTS", resultsPanel),
			BorderLayout.CENTER);

	}

	/**
	 * Constructs Advanced Search Tab -  Contains the volume and
	 * location boundaries and units controls for the advanced
	 * component filtering.
	 */

	protected void buildAdvancedTab(){
		// panel that holds form layout containing
		// volume and location categories
		advancedTab = createPanelNB(new GridLayout(2,1));
		advancedTab.setBorder(GUIFactory.createEmptyBorder(new Insets(PANEL_GAP,PANEL_GAP,PANEL_GAP,PANEL_GAP)));

		//volume panel
		CPanel volumePanel = createPanelNB(new BorderLayout());
		volumeEnabledCheck = createCheckBox("ENABLED");
		CPanel checkPanel = createPanelNB(new BorderLayout());
		checkPanel.add(volumeEnabledCheck, BorderLayout.LINE_START);
		volumePanel.add(createFlowPanel((Component) checkPanel, FlowLayout.LEADING),BorderLayout.PAGE_START);
		//1 row 3 cols - minimum, maximum, options
		GridLayout pointsLayout;
		CPanel pointsPanel = createPanelNB(pointsLayout = new GridLayout(1,3));
		pointsLayout.setHgap(7);

		// Default bounds run from 0 to 1 on each axis, in the unit selected below.
		CPanel point = createPointPanel(minX=GUIFactory.createTextField("0"),
			minY=GUIFactory.createTextField("0"),
			minZ=GUIFactory.createTextField("0"));
		pointsPanel.add(createSectionPanel("MINIMUMDIMENSIONS", point));

		point = createPointPanel(maxX=GUIFactory.createTextField("1"),
			maxY=GUIFactory.createTextField("1"),
			maxZ=GUIFactory.createTextField("1"));
		pointsPanel.add(createSectionPanel("MAXIMUMDIMENSIONS", point));

		//add small bit to for checkboxes
		CPanel checkPanel2 = createPanelNB(new GridLayout(0,1));
		completelyContainedCheck = createCheckBox("COMPLETELYCONTAINED");
		// Boxes must be completely contained by default.
		completelyContainedCheck.setSelected(true);
		checkPanel2.add(completelyContainedCheck);
		checkPanel2.add(GUIFactory.createLabel());
		//add combolabel panel
		volumeUnitCombo = GUIFactory.createComboBox();
		checkPanel2.add(createLabeledPanel("UNITS",(Component) volumeUnitCombo));
		int[] units = Constants.LENGTHUNITS_LIST;
		volumeUnitHelper = new ComboBoxUnit(volumeUnitCombo, 1,units,null,getModelUnit());
		// Both unit combos start from the saved measurement-unit preference, which falls back to
		// 1.
		volumeUnit = getUserProfile().getInteger("Options","MEASUREMENTUNITS",1);
		volumeUnitHelper.setFirstValue(volumeUnit);
		volumeUnitCombo.addItemListener(this);
		//add status fields & labels grid
		pointsPanel.add(checkPanel2);

		volumePanel.add(pointsPanel, BorderLayout.CENTER);

		//location info
		CPanel locationPanel = createPanelNB(new BorderLayout());
		CPanel checkPanel3 = createPanelNB(new BorderLayout());
		locationEnabledCheck = createCheckBox("ENABLED");
		checkPanel3.add(locationEnabledCheck,BorderLayout.LINE_START);
		locationPanel.add(checkPanel3, BorderLayout.PAGE_START);
		pointsPanel = createPanelNB(pointsLayout = new GridLayout(1,3));
		pointsLayout.setHgap(7);

		point = createPointPanel(point1X=GUIFactory.createTextField("0"),
			point1Y=GUIFactory.createTextField("0"),
			point1Z=GUIFactory.createTextField("0"));
		pointsPanel.add(createSectionPanel("POINT1", point));

		point = createPointPanel(point2X=GUIFactory.createTextField("1"),
			point2Y=GUIFactory.createTextField("1"),
			point2Z=GUIFactory.createTextField("1"));
		pointsPanel.add(createSectionPanel("POINT2", point));

		//add small bit to for checkboxes
		CPanel checkPanel4 = createPanelNB(new GridLayout(0,1));
		fitsCompletelyCheck = createCheckBox("FITSCOMPLETELY");
		fitsCompletelyCheck.setSelected(true);
		checkPanel4.add(fitsCompletelyCheck);
		checkPanel4.add(GUIFactory.createLabel());
		//add combolabel panel
		locationUnitCombo = GUIFactory.createComboBox();
		checkPanel4.add(createLabeledPanel("UNITS",(Component) locationUnitCombo));
		locationUnitHelper = new ComboBoxUnit(locationUnitCombo, 1, units,null,getModelUnit());
		locationUnit = getUserProfile().getInteger("Options","MEASUREMENTUNITS",1);
		locationUnitHelper.setFirstValue(locationUnit);
		locationUnitCombo.addItemListener(this);
		//add status fields & labels grid
		pointsPanel.add(checkPanel4);

		locationPanel.add(pointsPanel,BorderLayout.CENTER);

		advancedTab.add(createSectionPanel("VOLUME",volumePanel));
		advancedTab.add(createSectionPanel("LOCATION",locationPanel));
	}

	/**
	 * Bundles three textfields into a panel, most commonly used for
	 * X,Y,Z coordinates.
	 */

	protected CPanel createPointPanel(CTextField x, CTextField y, CTextField z){

		CPanel pointPanel = createPanelNB(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		pointPanel.add(GUIFactory.createLabel("X: "), gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		pointPanel.add(GUIFactory.createLabel("Y: "), gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		pointPanel.add(GUIFactory.createLabel("Z: "), gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(2,0,2,0);
		pointPanel.add(x, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(2,0,2,0);
		pointPanel.add(y, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(2,0,2,0);
		pointPanel.add(z, gridBagConstraints);

		return pointPanel;
	}

	/**
	 * Produces a bordered section panel, using the contents of a panel.
	 */

	protected CPanel createSectionPanel(String sectionLabel, CPanel contentPanel){
		CPanel mainPanel = buildBorderedPanel(sectionLabel);
		mainPanel.setLayout(new BorderLayout());
		CPanel contentAligner = createPanelNB(new BorderLayout());
		contentAligner.setBorder(GUIFactory.createEmptyBorder(new Insets(2,PANEL_GAP,PANEL_GAP,PANEL_GAP)));
		contentAligner.add(contentPanel, BorderLayout.CENTER);
		mainPanel.add(contentAligner, BorderLayout.CENTER);
		return mainPanel;
	}

	/**
	 * Constructs the tabbed dialog panel, then bolts on each of the
	 * tabs to the pane.
	 */

	private void buildTabs()
	{
		tabbedPane = GUIFactory.createTabbedPane();

		buildSearchTab();
		buildAdvancedTab();

		tabbedPane.add(searchTab);
		// Tab titles are set by index, so searchTab must be added before advancedTab.
		// getDialogState relies on this order.
		tabbedPane.setTitleAt(0,getResource("MAIN3DSEARCH"));
		tabbedPane.add(advancedTab);
		tabbedPane.setTitleAt(1,getResource("ADV3DSEARCH"));
	}

	/**
	 * Dialog building is passed off to the table builder function,
	 * and the bulk of the UI is initialized here.
	 */

	@Override
	protected void buildDialog(){
		try
		{
			super.buildDialog();
			buildTabs();

			addToCenter(tabbedPane);

			// The model unit is read once here. Later conversions assume it does not change while
			// the dialog is open.
			modelUnit  = getModelUnit();

			// A read-only dialog disables every control and skips the usual state update.
			if (readOnly)
				disableControls();
			else
				updateControlStates();

			// Selection events are accepted only after all controls exist and their states are
			// set, so building the dialog does not change the 3D selection.
			selectionEnabled = true;  // ready to wire up to selections changes events.

			// The filter and text controls start disabled. The job queued by loadEntityAttributes
			// is expected to enable them once the entity attributes are available.
			setEditControlsEnabled(false);
			loadEntityAttributes();
		}
		catch(Exception ex)
		{
			// Build failures are only printed, so the dialog may open partly built.
			ex.printStackTrace();
		}
	}


	/**
	 * Enables or disables the controls used to edit filters and the search text.
	 */
	private void setEditControlsEnabled(boolean enable) {
		addButton.setEnabled(enable);
		searchText.setEnabled(enable);
		optionsButton.setEnabled(enable);
	}

	/**
	 * Entity attributes are fetched as a queued job on the performer's root job group, not on the
	 * calling thread.
	 */
	private void loadEntityAttributes(){
		//queue the job on the root job group
		getPerformer().getRootJobGroup().add(new SMVueSearchDialogClosure(this, "Get entity attributes"));

	}

	/**
	 * This method controls which areas are enabled / disabled. It's intended
	 * to be an overridable concept.  As the preference dialog is modified
	 * this should represent those changes.
	 */

	public void updateControlStates()
	{
		updateVolumeControls();
		updateLocationControls();
		updateTypeDependentControls();
		updatePmiTypeEnabled();

		// Export is possible only when there are results.
		exportButton.setEnabled(resultTableModel.getRowCount() > 0);

		int[] selected = attribTable.getSelectedRows();
		editButton.setEnabled(selected!=null && selected.length==1);
		removeButton.setEnabled(selected!=null && selected.length>1);

	}

	/**
	 * Handles dialog control.
	 */

	protected void buttonAction(int i)
	{
		// The indices follow the order of DIALOG_BUTTONS: 0 is close, 1 is help.
		switch (i)
		{
			case 0: //close button pushed
				close();
				break;
			case 1: //help button pushed
				getFrame().help();
				break;
		}
	}

	/**
	 * Unit handling logic, pulled out from global handler.
	 */

	public void itemStateChanged(ItemEvent e)
	{
		// A volume unit change is also saved as the user's measurement-unit preference. A location
		// unit change is kept only for this dialog. The helper null checks ignore events fired
		// while the helpers are still being built.
		if (volumeUnitHelper != null && e.getSource() == volumeUnitCombo)
		{
			volumeUnit = volumeUnitHelper.getUnitAt(volumeUnitCombo.getSelectedIndex());
			getUserProfile().addInteger("Options","MEASUREMENTUNITS",volumeUnit);
		}
		else if (locationUnitHelper != null && e.getSource() == locationUnitCombo)
		{
			locationUnit = locationUnitHelper.getUnitAt(locationUnitCombo.getSelectedIndex());
		}
	}

	/**
	 * General event handler for various button actions.
	 */

	protected void dialogAction(ActionEvent e)
	{
		Object source = e.getSource();

		// Both flags are reset on every action, so getDialogState stores results only when the
		// current action was a search or a result selection.
		searchPerformed = false;
		resultSelectionRequested = false;

		if (source == addButton)
			openAddFilterDialog();
		else if (source == editButton)
			openEditFilterDialog();
		else if (source == removeButton)
			removeSelectedFilters();
		else if (source == searchButton)
		{
			onSearch();

			searchPerformed = true;
		}
		else if (source == volumeEnabledCheck)
			updateVolumeControls();
		else if (source == locationEnabledCheck)
			updateLocationControls();
		else if (source == typeCombo)
			updateTypeDependentControls();
		else if (source == pmiFilterCombo)
			updatePmiTypeEnabled();
		else if (source == resultTable)
		{
			onResultSelectionChanged();

			resultSelectionRequested = true;
		}
		else if (source == attribTable)
			updateResultButtons();
		else if (source == exportButton)
			exportResults();
		else if (source == optionsButton)
			openTextOptions();

		// Combo boxes, the tabbed pane and the two enable checkboxes do not notify the engine of a
		// state change here. Any exception thrown by the notification is swallowed so that one
		// action cannot break the dialog.
		if (!(source instanceof CComboBox)
			&& source != tabbedPane
			&& source != volumeEnabledCheck
			&& source != locationEnabledCheck) {
			try {
				 notifyStateChanged(); // notify engine of this state change
		   	 }
		   catch (Exception ex2) {}
		}
	}

	public void stateChanged(EventObject event)
	{
		notifyStateChanged();
	}

	/**
	 * typeNames and the combo are filled in parallel. Each non-PMI item's value is its index in
	 * typeNames, and index 0 is the "ALL" entry. All PMI definitions collapse into one "PMI" item
	 * whose value is PMI_TYPE_VALUE, added only when at least one PMI type exists.
	 */
	protected void populateTypeCombo()
	{
		typeNames.removeAllElements();
		// This empty placeholder keeps typeNames indices in step with combo values, so value 0
		// means "ALL".
		typeNames.addElement("");  // top element

		typeCombo.addItem(createComboItem("ALL",0));

		Vue3DController vueController = getPerformer().getController().get3DController();
		for (int i = 0, n = vueController.getEntityDefinitionsNum(); i < n; i++)
		{
			VueEntityDefinition definition = vueController.getEntityDefinition(i);
			if( !definition.isSearchable()) continue;

			//hide PMI type entrys.
			if( !PmiSearchHelper.isPmiName(definition.getType()))
			{
				typeNames.addElement(definition.getType());
				// size() - 1 is the index of the name just added, which becomes the combo item's
				// value.
				typeCombo.addItem(createComboItem(definition.getType(),typeNames.size() - 1));
			}
			else hasPmiTypes = true;
		}

		//add pmi entity type
		if (hasPmiTypes)
		{
			// "PMI" is also appended to typeNames, but its combo value is PMI_TYPE_VALUE rather
			// than this index, so lookups by value are routed through the PMI branch in
			// getSelectedTypeName.
			typeNames.addElement("PMI");
			typeCombo.addItem(createComboItem("PMI",PMI_TYPE_VALUE));
		}

	}

	/**
	 * Fills the PMI type combo box with the searchable PMI entity types.
	 */

	protected void populatePmiTypeCombo()
	{
		pmiTypeNames.removeAllElements();
		// Placeholder at index 0 so that PMI combo values equal their pmiTypeNames indices, with 0
		// meaning "ALL".
		pmiTypeNames.addElement("");

		pmiTypeCombo.addItem(createComboItem("ALL",0));

	  Vue3DController vueController = getPerformer().getController().get3DController();
		for (int i = 0, n = vueController.getEntityDefinitionsNum(); i < n; i++)
		{
			VueEntityDefinition definition = vueController.getEntityDefinition(i);
			if( !definition.isSearchable()) continue;

			if (PmiSearchHelper.isPmiName(
			   definition.getType()))
			{
				pmiTypeNames.addElement(definition.getType());
				pmiTypeCombo.addItem(createComboItem(definition.getType(),pmiTypeNames.size() - 1));
			}
		}
	}

	/**
	 * Shortcut function to produce a button and attach an action listener.
	 */

	protected CButton createButton(String name){
		CButton button = GUIFactory.createButton(getLocalizedText(name));
		button.addActionListener(this);
		return button;
	}

	/**
	 * Simple factory function for generating a combo items.
	 */

	protected ComboItemInt createComboItem(String label,int value)
	{ return new ComboItemInt(getResource(label),value); }

	/**
	 * Shortcut function to produce a check box and attach an action listener.
	 */

	protected CCheckBox createCheckBox(String name){
		CCheckBox checkBox = buildCheckBox(name);
		checkBox.addActionListener(this);
		return checkBox;
	}

	/**
	 * Returns the value of the item selected in the combo box.
	 */

	protected int getSelectedValue(CComboBox combo)
	{ return ((ComboItemInt) combo.getCSelectedItem()).getValue(); }

	/**
	 * Handles the opening of the add filter dialog.
	 */

	protected void openAddFilterDialog()
	{
		addFilterFromDialog();
	}

	/**
	 * Launches a new instance of details dialog for adding a new filter and
	 * then adds the newly define filter to the list of filters.
	 */

	protected void addFilterFromDialog(){

		SMVueAttributeFilterDialog addDialog = new SMVueAttributeFilterDialog(this, this);
		addDialog.show();
		if (addDialog.getResult())
		{
			AttributeFilter newCriteria = addDialog.getCriteria();
			if (newCriteria != null){
				// New filters are added already checked.
				attribTableModel.addItem(newCriteria);
				attribTable.updateLayout();
			}
		}
	}

	/**
	 * Launches an instance of details dialog using the selected filter we
	 * wish to edit.
	 */

	protected void openEditFilterDialog(){
		int selectionIndex = attribTable.getSelectedRow();
		SMVueAttributeFilterDialog addDialog = new SMVueAttributeFilterDialog(this,this);
		// Column 1 holds the AttributeFilter, and the edited filter replaces it in the same row.
		addDialog.setEditCriteria((AttributeFilter)attribTableModel.getValueAt(selectionIndex,1));
		addDialog.show();
		if (addDialog.getResult())
		{
			AttributeFilter newCriteria = addDialog.getCriteria();
			if (newCriteria != null){
				attribTableModel.setValueAt(newCriteria, selectionIndex, 1);
				attribTable.updateLayout();
			}
		}
	}

	/**
	 * Simply wipes out all the filters within the supplied selection
	 * list.
	 */

	protected void removeSelectedFilters(){
		int[] indexes = attribTable.getSelectedRows();
		// Rows are removed from the highest selected index down, so earlier removals do not shift
		// the indices still to be removed. This assumes the selected indices are in ascending
		// order.
		for (int i = indexes.length-1; i >= 0; i--){
			attribTableModel.removeItem(indexes[i]);
		}
		attribTable.updateLayout();
	}

	/**
	 * Updates the volume controls as different elements are set/cleared by
	 * the user.
	 */

	protected void updateVolumeControls()
	{
		boolean vState = volumeEnabledCheck.isSelected();
		minX.setEnabled(vState);
		minY.setEnabled(vState);
		minZ.setEnabled(vState);
		maxX.setEnabled(vState);
		maxY.setEnabled(vState);
		maxZ.setEnabled(vState);
		completelyContainedCheck.setEnabled(vState);
		volumeUnitCombo.setEnabled(vState);
	}

	/**
	 * Updates the location controls as different elements are set/cleared by
	 * the user.
	 */

	protected void updateLocationControls()
	{
		boolean vState = locationEnabledCheck.isSelected();

		point1X.setEnabled(vState);
		point1Y.setEnabled(vState);
		point1Z.setEnabled(vState);
		point2X.setEnabled(vState);
		point2Y.setEnabled(vState);
		point2Z.setEnabled(vState);
		fitsCompletelyCheck.setEnabled(vState);
		locationUnitCombo.setEnabled(vState);
	}

	/**
	 * Generates a request object used to perform filtering operations
	 * on the current data model given a set of filter critera.  this is
	 * the meat and potatoes of the search process.
	 */

	public CompoundFilter generateSearchRequest()
	{
		CompoundFilter request = new CompoundFilter();

		//selection
		request.addFilter(
			new EntitySetFilter(getSelectedValue(selectionCombo)));

		//type
		if (getSelectedValue(typeCombo) > 0)
			request.addFilter(
				new EntityTypeFilter2(
				getSelectedTypeName()));

		//PMI filter
		if (pmiFilterCombo.isEnabled())
		{
			ChildPresenceFilter childFilter =
				new ChildPresenceFilter(
				getSelectedValue(pmiFilterCombo));

			request.addFilter(childFilter);

			//PMI subtype
			if (pmiTypeCombo.isEnabled()){
				int pmiSubType = getSelectedValue(pmiTypeCombo);

				// A subtype of 0 is "ALL", so no subtype is set.
				if (pmiSubType > 0)
					childFilter.setSubType(
						(String)pmiTypeNames.elementAt(pmiSubType));

			}
		}

		//attributes
		for (int i=0;i<attribTableModel.getRowCount();i++)
			if (((Boolean)attribTableModel.getValueAt(i,0)).booleanValue())
				request.addFilter(
					(AttributeFilter)attribTableModel.getValueAt(i,1));

		//text search
		if( !"".equals(searchText.getText()))
			request.addFilter(
				new TextSearchFilter(getFrame().getActiveView().getVueBean(),searchText.getText(),textOptions));

		//bounding volume
		if (volumeEnabledCheck.isSelected())
			request.addFilter(new BoundingBoxFilter2(
				getFieldValueInUnit(minX,volumeUnit),
				getFieldValueInUnit(minY,volumeUnit),
				getFieldValueInUnit(minZ,volumeUnit),
				getFieldValueInUnit(maxX,volumeUnit),
				getFieldValueInUnit(maxY,volumeUnit),
				getFieldValueInUnit(maxZ,volumeUnit),
				completelyContainedCheck.isSelected()));

		//bounding box
		if (locationEnabledCheck.isSelected())
			request.addFilter(
				new BoundingBoxFilter(
				new PAN_CtlPoint(getFieldValueInUnit(point1X,locationUnit),
				getFieldValueInUnit(point1Y,locationUnit),
				getFieldValueInUnit(point1Z,locationUnit)),
				new PAN_CtlPoint(getFieldValueInUnit(point2X,locationUnit),
				getFieldValueInUnit(point2Y,locationUnit),
				getFieldValueInUnit(point2Z,locationUnit)),
				fitsCompletelyCheck.isSelected()));

		return request;
	}


	/**
	 * This method performs the semantic connection between the UI and
	 * the query request.
	 */

	public void onSearch(){

		PmiSearchHelper searchHelper = new PmiSearchHelper(getPerformer());
		clearResults();
		// Previous results are cleared before the search, so a failed search leaves the table
		// empty.
		if (searchHelper.collectMatches(generateSearchRequest()))
		{
			// A disabled check box is treated as unchecked, so parents replace PMI results only
			// when the type is "ALL" or PMI.
			if (showPmiParentsCheck.isEnabled() && showPmiParentsCheck.isSelected())
			{
				searchHelper.replacePmiWithParents();
			}
			Vector resultsv = searchHelper.getResults();
			for (int i=0; i < resultsv.size(); i++) {
				VueEntity match = (VueEntity)resultsv.elementAt(i);
				resultTableModel.addItem(match);
			}
		}

		//update the table's layout, and contents.
		resultTable.updateLayout();

		// export button based on results
		exportButton.setEnabled(resultTableModel.getRowCount() > 0);

	}

	private void clearResults()
	{
		// Selection handling is off while the table is cleared, so onResultSelectionChanged
		// ignores the events the bulk update fires and does not change the 3D selection.
		selectionEnabled = false;   // don't listen for selection changes since it's a bulk update.
		resultTableModel.removeAll();  // results are stale.
		resultTable.clearSelection();
		selectionEnabled = true;  // ok now watch for events for selection.
	}


	/**
	 * Wires up the PMI types combo box to the PMI filtering combo box
	 */

	protected void updatePmiTypeEnabled()
	{
		// A subtype is chosen only when the PMI filter is anything but the first item, "ALL".
		pmiTypeCombo.setEnabled(pmiFilterCombo.getSelectedIndex() > 0);
	}

	/**
	 * Handles the EntityDefinition change event as requested by the type
	 * combo box.
	 */

	protected void updateTypeDependentControls()
	{
		ComboItemInt typeItem = (ComboItemInt) typeCombo.getCSelectedItem();
		if (typeItem != null && pmiFilterCombo != null){
			// PMI filtering applies only when PMI types exist and the type itself is not PMI.
			// Parent display applies only to the "ALL" or PMI type.
			pmiFilterCombo.setEnabled(hasPmiTypes && typeItem.getValue() != PMI_TYPE_VALUE);
			showPmiParentsCheck.setEnabled(hasPmiTypes && (typeItem.getValue() == PMI_TYPE_VALUE || typeItem.getValue() == 0));
		}

		if (typeItem != null && pmiTypeCombo != null){
			// When the type is PMI, the subtype combo is always enabled. Otherwise it follows the
			// PMI filter combo.
			if (typeItem.getValue() == PMI_TYPE_VALUE)
				pmiTypeCombo.setEnabled(true);
			else updatePmiTypeEnabled();
		}

	}


	/**
	 * Handles user selection actions within the result table.
	 */

	protected void onResultSelectionChanged()
	{
		// Selection is forwarded only while selectionEnabled is true. It stays false until
		// buildDialog finishes and during clearResults.
		if (selectionEnabled)
			selectEntities(getSelectedResultEnt());
	}

	/**
	 * This method handles updating of the attribute filter buttons.
	 */

	protected void updateResultButtons()
	{
		boolean hasSelection = attribTable.getSelectedRow() >= 0;
		editButton.setEnabled(hasSelection);
		removeButton.setEnabled(hasSelection);

	}

	/**
	 * Handles the result output.
	 */

	protected void exportResults()
	{
		CFileChooser fileDialog = GUIFactory.createFileChooser();
		fileDialog.addExtensionFilter(".csv","CSV files");
		fileDialog.setFile("export.csv");


		int returnValue = fileDialog.showSaveDialog(this,getResource("SEARCH_EXPORT"));

		String fileName = null;
		if( returnValue == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileDialog.getSelectedFile();
			if( selectedFile != null)
				fileName = selectedFile.getPath();
		}

		// A null name means the dialog was cancelled or no file was chosen, so nothing is written.
		if( fileName == null ) return ;   // they cancelled

		try
		{

			FileOutputStream fileOutput = new FileOutputStream(fileName);

			OutputStreamWriter fileWriter = new OutputStreamWriter(fileOutput);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			PrintWriter printWriter = new PrintWriter(bufferedWriter);

			String output0;
			String output1;
			//add first line for column name.
			printWriter.println(resultTableModel.getColumnName(0) + ',' + resultTableModel.getColumnName(1));

			for (int i = 0; i < resultTableModel.getRowCount(); i++)
			{
				output0 = resultTableModel.getValueAt(i,0).toString();
				output1 = resultTableModel.getValueAt(i,1).toString();

				// Names containing a comma are wrapped in quotes unless they already start or end
				// with a quote, or are 2 characters or fewer. Quotes inside a name are not
				// escaped, and the type column is never quoted.
				if(output1.indexOf(',') >= 0 && output1.length()>2
					&& output1.charAt(0)!='"' && output1.charAt(output1.length()-1)!='"')
					output1 = '"' + output1 + '"';

				printWriter.println(output0 + "," + output1);

			}
			// Closing the PrintWriter flushes the buffered output and closes the file. An
			// exception before this point leaves the stream open, and the error is reported
			// through Messages.
			printWriter.close();

		}catch( Exception ex ){
			Messages.error("Error while export data to file",ex);
		}
	}

	/**
	 * Launches a dialog which gives the user the option of specifying
	 * an option for how textual parameters are to be handled when being
	 * used as evaluation terms.
	 */

	protected void openTextOptions()
	{
		SMVueTextOptionsDialog optionsDialog = new SMVueTextOptionsDialog(this,textOptions);
		optionsDialog.show();
		if (optionsDialog.getResult())
			textOptions = optionsDialog.getOption();
	}

	/**
	 * Helper method for easily reading back the result selection list values.
	 */

	public VueEntity[] getSelectedResultEnt(){

		int[] indices = resultTable.getSelectedRows();

		Vector selected = new Vector(indices.length);
		for (int i = 0; i < indices.length; i++)
		{
			// Only rows added from a search hold a TableVueEntity in column 1. Restored rows hold
			// a String and have no entity, so they are skipped.
			Object cell = resultTableModel.getValueAt(indices[i],1);
			if (cell instanceof TableVueEntity)
				selected.addElement(((TableVueEntity)cell).getEntity());
		}
		VueEntity[] results = new VueEntity[selected.size()];
		selected.copyInto(results);
		return results;
	}

	/**
	 * Empty dialog state event handler.
	 */

	public void valueChanged(EventObject event) {}

	/**
	 * This method is used to get the double value from a CTextField transfering
	 * over from the specific units to core units.
	 */

	protected double getFieldValueInUnit(CTextField field, int localUnit)
	{
		try
		{
			double oldValue = Util.parseDouble(field.getText());

			if (localUnit != modelUnit)
			{
				// The field value is scaled by the model unit's factor divided by the local unit's
				// factor. For example, if the model unit's factor were 1000 and the local unit's
				// factor were 1, a field value of 2 would become 2000. When the units are the
				// same, the value is returned unchanged.
				double conversionFactor = Util.getConversionFactor(modelUnit)/
					Util.getConversionFactor(localUnit, -1.0, modelUnit);

				return (oldValue*conversionFactor);
			}

			return oldValue;
		}
		catch (ParseException ex) { return 0.0; }
	}

	/**
	 * Helper function for converting between different units.
	 */

	protected void convertFieldUnits(CTextField field,int oldUnit, int newUnit)
	{
		try
		{
			double oldValue = Util.parseDouble(field.getText());
			if (oldUnit != newUnit)
			{
				// The factor is newUnit over oldUnit, computed in the same way as in
				// getFieldValueInUnit. A field whose text cannot be parsed is left untouched.
				double conversionFactor = Util.getConversionFactor(newUnit)/
					Util.getConversionFactor(oldUnit, -1.0, modelUnit);

				field.setText(formatDouble(oldValue*conversionFactor));
			}
		}
		catch (ParseException ex) {}
	}


	/**
	 * Sets the visible attribute so that the entity is displayed in the 3D view.
	 *
	 * @param entity     the entity
	 * @param visible true for visible
	 */
	public void setEntVisible(VueEntity entity,boolean visible)
	{
		// Visibility is stored as a user attribute holding Boolean.TRUE or Boolean.FALSE.
		entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY, visible?Boolean.TRUE:Boolean.FALSE);
	}

	/**
	 * Sets the visible attribute so that only the given entitys are visible
	 * in the 3D view.
	 *
	 * @param entitys     the entities to keep visible
	 */
	public void hideRest(VueEntity[] entitys)
	{
		//hide all first.
		setEntVisible(getPerformer().getController().get3DController().getVueEntity(),false);
		showEntities(entitys);
	}

	public void hideAll()
	{
		setEntVisible(getPerformer().getController().get3DController().getVueEntity(),false);
	}

	public void showAll()
	{
		setEntVisible(getPerformer().getController().get3DController().getVueEntity(),true);
	}

	/**
	 * Sets the visible attribute of the given entitys so that they are
	 * visible in the 3D view.
	 *
	 * @param children     the entities to show
	 */
	protected void showEntities(VueEntity[] children)
	{
		// A null array shows nothing, and an empty one has the same effect.
		if( children ==null) return;

		for( int i =0;i<children.length;i++)
			setEntVisible(children[i],true);
	}
	/**
	 * This method sets selection in JVue.
	 */
	protected void selectEntities(VueEntity[] vueEntitys)
	{
		 getPerformer().getController().get3DController().getSelector().set(vueEntitys);
	}

	/**
	 * Marks the dialog read-only; its controls are then disabled when the
	 * dialog is built.
	 */

	public void setReadOnly(boolean state)
	{ readOnly = state; }

	/**
	 * Helper/convenience method for getting the name of an entity, or an
	 * empty string if it has none.
	 */

	public static String getEntityName(VueEntity vueEntity)
	{
		VueEntityAttributes attrs = vueEntity.getEntityAttributes();

		// Returns an empty string when there are no attributes or no effective name, never null.
		if( attrs!=null && attrs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME)!=null)
			return attrs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME).toString();
		else return "";
	}

	//get the definitions attributes
	public Vector getAttributes()
	{
		Vector attributes = new Vector();

		String curType   = getSelectedTypeName();
		Vue3DController vueController = getPerformer().getController().get3DController();
		for (int i = 0, n = vueController.getEntityDefinitionsNum(); i < n; i++)
		{
			VueEntityDefinition curDef = vueController.getEntityDefinition(i);

			if( !curDef.isSearchable()) continue;
			// An empty type name means all types, so attributes from every searchable definition
			// are collected. For "PMI", only definitions whose type code is 5 are included.
			if( curType.length()>0)
			{
				if( curType.equalsIgnoreCase("PMI"))
				{
					if( PmiSearchHelper.getTypeCode(curDef.getType())!= 5) continue;
				}
				else if( !curType.equals(curDef.getType())) continue;
			}

			Enumeration curAttrs = curDef.getAttributes();
			while (curAttrs.hasMoreElements())
			{
				VueEntityDefinitionAttribute curAttr =
					(VueEntityDefinitionAttribute) curAttrs.nextElement();

				if( !curAttr.isSearchable()) continue;
				// Attributes are kept unique by name, so the first definition that declares a name
				// wins.
				if( !hasAttributeNamed(attributes,curAttr.getName()))
					attributes.addElement(curAttr);
			}
		}

		return attributes;
	}

	private boolean hasAttributeNamed(Vector attributes,String name)
	{
		for( int i=0;i<attributes.size();i++)
		{
			VueEntityDefinitionAttribute attr =
				(VueEntityDefinitionAttribute) attributes.elementAt(i);

			if( attr.getName().equals(name)) return true;
		}
		return false;
	}

	protected String getSelectedTypeName()
	{
			int nType = getSelectedValue(typeCombo);
			if (nType == PMI_TYPE_VALUE) {
				// A PMI subtype is used only when one other than "ALL" is chosen. Otherwise the
				// generic "PMI" name is returned.
				if( getSelectedValue(pmiTypeCombo) > 0 )
					return (String)pmiTypeNames.elementAt(getSelectedValue(pmiTypeCombo));

				return "PMI";
			}

			// The type combo item values are indices into typeNames, so index 0 gives the empty
			// "ALL" entry. PMI_TYPE_VALUE is handled separately above because it is not a valid
			// index.
			return (String) typeNames.elementAt(nType);
	}

	//go through the entities of the selected type and get the distinct attribute values.
	public Vector getAttributeValues(String attributeName)
	{
		String curType   = getSelectedTypeName();

		Vector resultVector = new Vector(20);

		VueEntity[] children = getPerformer().getController().get3DController().getVueEntity().getDescendants(new EntityTypeFilter());
		if( children != null )
		{
			 for(int i=0 ;i<children.length;i++)
			 {
				VueEntity child = children[i];
				if( !PmiSearchHelper.matchesType(curType,child)) continue;
				Object value = child.getEntityAttributes().getEffectiveAttribute(attributeName);
				if( value == null ) continue;
				Object valueToAdd = value.toString();
				// Colors are shown as "(r, g, b)" instead of using Color's toString. Duplicate
				// values are skipped, so the vector holds each distinct value once, in the order
				// first seen.
				if (value instanceof Color)
				{
					Color color = (Color)value;
					valueToAdd = "(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")";
				}
				if(!resultVector.contains(valueToAdd)) resultVector.addElement(valueToAdd);
			 }
		}
		return resultVector;
	}


	/**
	 * Allows the dialog to properly disable all the control surfaces as it
	 * currently stands.
	 */

	public void disableControls()
	{
		//disable all, buttons & items
		addButton.setEnabled(false);
		editButton.setEnabled(false);
		removeButton.setEnabled(false);
		attribTable.setEnabled(false);
		exportButton.setEnabled(false);

		searchButton.setEnabled(false);

		selectionCombo.setEnabled(false);
		typeCombo.setEnabled(false);
		pmiFilterCombo.setEnabled(false);
		pmiTypeCombo.setEnabled(false);
		showPmiParentsCheck.setEnabled(false);

		volumeEnabledCheck.setEnabled(false);
		locationEnabledCheck.setEnabled(false);
		completelyContainedCheck.setEnabled(false);
		fitsCompletelyCheck.setEnabled(false);
		volumeUnitCombo.setEnabled(false);
		locationUnitCombo.setEnabled(false);
		resultTable.setEnabled(false);

		minX.setEnabled(false);
		minY.setEnabled(false);
		minZ.setEnabled(false);
		maxX.setEnabled(false);
		maxY.setEnabled(false);
		maxZ.setEnabled(false);
		point1X.setEnabled(false);
		point1Y.setEnabled(false);
		point1Z.setEnabled(false);
		point2X.setEnabled(false);
		point2Y.setEnabled(false);
		point2Z.setEnabled(false);

		for (int i = 0; i < getActionButtonCount(); i++)
			getActionButton(i).setEnabled(false);
	}

	//===============================================================================
	//============== Here are list-related classes ==================================
	/**
	 * Attribute filter table model
	 */

	protected class AttribFiltersTableModel implements CTableModel
	{

		private String  columnNames[] = { " ", getResource("DEFINITION") };
		private Vector rows;


		public void addItem(AttributeFilter filter)
		{
			Vector row = new Vector();
			row.addElement(Boolean.TRUE);
			row.addElement(filter);
			rows.addElement(row);
		}

		public void addItem(Boolean checked, String value)
		{
			Vector row = new Vector();
			row.addElement(checked);
			row.addElement(value);
			rows.addElement(row);
		}

		public AttribFiltersTableModel()
		{
			rows = new Vector();
		}

		public Object getValueAt(int row, int column)
		{
			return ((Vector) rows.elementAt(row)).elementAt(column);
		}

		public void setValueAt(Object value, int row, int column)
		{
			((Vector) rows.elementAt(row)).setElementAt(value, column);
		}

		public int getColumnCount() { return columnNames.length; }
		public int getRowCount() { return rows.size(); }

		public String getColumnName(int column)
		{
			return columnNames[column];
		}

		public Class getColumnClass(int column)
		{
			// The column class is read from row 0, so calling this on an empty table throws.
			return getValueAt(0, column).getClass();
		}

		public boolean isCellEditable(int row, int column)
		{
			// Only the check box in column 0 can be edited. The filter is changed through the edit
			// dialog.
			return column == 0;
		}

		public void removeItem(int rowIndex)
		{
			rows.removeElementAt(rowIndex);
		}

		public void removeAll()
		{
			rows.removeAllElements();
		}
	}

	/**
	 * Result table model.
	 */

	protected class ResultTableModel implements CSortableTableModel
	{

		private String columnNames[] = { getResource("TYPE"), getResource("NAME")};
		private Vector rows;



		public void addItem(VueEntity entity)
		{
			Vector row = new Vector();
			row.addElement(PmiSearchHelper.getVueDialogString(
					PmiSearchHelper.getEntityLabel(
					entity.getType(),entity.getSubType())));
			row.addElement(new TableVueEntity(entity));
			rows.addElement(row);
		}

		public void addItem(String type,String name)
		{
			Vector row = new Vector();
			row.addElement(type);
			row.addElement(name);
			rows.addElement(row);
		}

		public ResultTableModel()
		{
			rows = new Vector();
		}

		public Object getValueAt(int row, int column)
		{
			return ((Vector) rows.elementAt(row)).elementAt(column);
		}

		public Object getComparableValueAt(int row, int column)
		{
			return getValueAt(row, column);
		}

		public void setValueAt(Object value, int row, int column)
		{
			((Vector) rows.elementAt(row)).setElementAt(value, column);
		}

		public int getColumnCount() { return columnNames.length; }
		public int getRowCount() { return rows.size(); }

		public String getColumnName(int column)
		{
			return columnNames[column];
		}

		public Class getColumnClass(int column)
		{
			// The column class comes from row 0, so this needs at least one row.
			return getValueAt(0, column).getClass();
		}

		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		public void removeAll()
		{
			if (rows != null) rows.removeAllElements();
		}

		public boolean sortable(int column)
		{
			return true;
		}

		/**
		 * order lists original row indices in their new display order, for example {2,0,1} puts
		 * the old third row first.
		 */
		public void setOrder(int[] order) {
			Vector originalRows = rows;
			Vector newRows = new Vector();
			for (int i=0; i < order.length; i++) {
				newRows.addElement(originalRows.elementAt(order[i]));
			}
			rows = newRows;
		}

		public boolean compare(Object value1, Object value2) {
			// Returns true when value1 sorts before or equal to value2, comparing their string
			// forms, so TableVueEntity cells sort by entity name.
			return value1.toString().compareTo(value2.toString()) <= 0;
		}

	}


	/**
	 * Result table cell that wraps an entity and shows its name.
	 */
	protected class TableVueEntity
	{
		protected VueEntity entity;
		protected String name;

		public TableVueEntity(VueEntity vueEntity)
		{
			this.entity = vueEntity;
			// The name is captured once at construction, so later renames of the entity are not
			// reflected in the table.
			this.name = SMVueSearchDialog.getEntityName(entity);
		}


		public VueEntity getEntity() { return entity; }
			public String toString() { return name; }
	}

	/**
	 * MenuPopup implementation
	 */
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {
	   if (Util.isRightButtonPressed(e)) {
		  CPopupMenu popup = getFrame().getPopupMenu("SEARCH3D");
		  if( popup!=null)
		  {
			// A right click first makes the selected result entities the 3D selection, so the
			// popup's commands act on them.
			getPerformer().getController().get3DController().getSelector().set(getSelectedResultEnt());

			// show the popup at the mouse position
			popup.show(e.getComponent(), e.getX(), e.getY());
		  }
	   }
	}

	private void notifyStateChanged() {
		notifyDialogState(0);
	}

	/**
	 * Retrieves id corresponding to the this type of dialog.
	 *
	 * @return dialog id, a unique identifier predefined for each dialog
	 */
	protected int getDialogType() {
		// The fixed type identifier of this dialog for the dialog-state mechanism.
		return 6;
	}

	/**
	 * Retrieves the components which current state has to be saved and restored.
	 *
	 * @return the array of components whose state has to be saved and restored.
	 */
	protected CComponent[] getStateComponents() {
		// The order and contents define what the base class saves and restores. The result table
		// is handled separately in getDialogState and setDialogState.
		return new CComponent[]
				{selectionCombo,typeCombo,pmiFilterCombo,pmiTypeCombo,showPmiParentsCheck,volumeEnabledCheck,
				locationEnabledCheck,completelyContainedCheck,fitsCompletelyCheck,volumeUnitCombo,
				locationUnitCombo,minX,minY,minZ,maxX,maxY,maxZ,point1X,point1Y,point1Z,point2X,point2Y,point2Z};
	}

	/**
	 * Retrieves current dialog state.
	 *
	 * @param stateLocationId this identifier specifies the way of storing the state.
	 * @return current dialog state wrapped into <code>DialogState</code> object
	 */
	public DialogState getDialogState(int stateLocationId) {
		DialogState ds = super.getDialogState(stateLocationId);
		Object state = ds.getState();
		// Extra entries are added only after a search or a result selection in this round of
		// events, because dialogAction resets both flags before it handles each action.
		if (state != null && state instanceof Hashtable && (searchPerformed || resultSelectionRequested)) {
			Hashtable dialogStateTab = (Hashtable)state;
			//save results tab index (search/advanced)
			dialogStateTab.put(new Integer(TAB_STATE_KEY), tabbedPane.getSelectedComponent()==advancedTab ? new Integer(1) : new Integer(0));

			//type and name of each result row, in table order

			Vector locators = new Vector(resultTableModel.getRowCount());
			for (int i = 0; i < resultTableModel.getRowCount(); i++) {
				String[] nameType = new String[2];
				nameType[0] = resultTableModel.getValueAt(i,0).toString();
				nameType[1] = resultTableModel.getValueAt(i,1).toString();
			locators.addElement(nameType);
			}
				dialogStateTab.put(new Integer(RESULTS_STATE_KEY), locators);

			//save results selection
			dialogStateTab.put(new Integer(SELECTION_STATE_KEY), resultTable.getSelectedRows());

		}
		return ds;
	}

	/**
	 * Sets state for the dialog.
	 *
	 * @param dialogState the dialog state
	 */
	public void setDialogState(DialogState dialogState) {
		Object dialogStateTab = dialogState.getState();

		if (dialogStateTab != null && dialogStateTab instanceof Hashtable) {
			Hashtable hst = (Hashtable)dialogStateTab;
			//restore tab
			Object value = hst.get(new Integer(TAB_STATE_KEY));
			if (value != null) {
				tabbedPane.setSelectedIndex(((Integer)value).intValue());
			}
			//restore result rows in table order

			  value = hst.get(new Integer(RESULTS_STATE_KEY));
			if (value != null) {

				Vector nameTypes = (Vector)value;
				// clearResults switches off selection handling during the bulk removal, so
				// emptying the table does not push an empty selection into the 3D view.
				clearResults();
				for (int i = 0; i < nameTypes.size(); i++){
					String[] nameType = (String[])nameTypes.elementAt(i);
					// Restored rows use the string overload of addItem. Column 1 then holds a
					// String rather than a TableVueEntity, so getSelectedResultEnt skips
					// these rows.
					resultTableModel.addItem(nameType[0],nameType[1]);
					resultTable.select(i);
				}

				resultTable.updateLayout();

			}
			//restore results selection
			value = hst.get(new Integer(SELECTION_STATE_KEY));
			if (value != null) {
				// Any selection made while rows were re-added is cleared here, so only the saved
				// selection remains.
				resultTable.clearSelection();
				int[] selectedRows = (int[])value;
				for (int i = 0; i < selectedRows.length; i++){
						resultTable.select(selectedRows[i]);
				}
				resultTable.updateLayout();
			}

		}

		//remove listeners to correctly set state with controls
		typeCombo.removeActionListener(this);
		pmiFilterCombo.removeActionListener(this);
		// The base class restores the controls returned by getStateComponents. The result table
		// and tab selection are handled above instead.
		super.setDialogState(dialogState);
		//restore listeners
		typeCombo.addActionListener(this);
		pmiFilterCombo.addActionListener(this);
  }


  /**
   * Returns the model unit: the insertion units of the file, or the default
   * file unit when the file has none.
   * @return int
   */
  public int getModelUnit() {
			int insUnit = getPerformer().getFileInfo().getInsertion().units;
			// The value 65535 in the insertion units means the file's units are replaced by the
			// user's default file unit from the profile, which falls back to 1.
			if (insUnit == 65535){
				 insUnit = getDefaultFileUnit();
			}
			return insUnit;
  }


	/**
	 * Retrieves the default file unit setting.
	 */
	public int getDefaultFileUnit()
	{
		return getUserProfile().getInteger("Options","DEFAULTFILEUNITS",1);
	}

  protected Profile getUserProfile() {
    return getFrame().getProfile();
  }

	static void access$300(SMVueSearchDialog dialog, boolean enable) {
		dialog.setEditControlsEnabled(enable);
	}

}
