package com.melsanor.ecadaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.ecadaction.dialogs.ColumnCustomizeDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CResizer;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.PopupTrigger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Base class for control panels that list ECAD entities of one type
 * together with their pins in two tables.
 */
public abstract class EcadActionBasicNavigationPanel extends VueActionMultiMenu implements PopupTrigger {

	protected static final int MODE_NONE = 0;
	protected static final int MODE_SINGLE = 1;
	protected static final int MODE_MULTI = 2;
	protected static final String SEPARATOR = ";";
	
	protected static final int PANEL_WIDTH = 220;
	protected static final int DEFAULT_COLUMN_WIDTH = 50;

	protected CPanel navigationPanel = null;

	protected CToolBar toolBar = null;

	protected CTable componentTable = null;

	private CPopupMenu popupMenu;

	private CMenuItem customizeItem = null;

	private CButton componentCustomizeButton, pinCustomizeButton;

	protected CTable activeTable = null;

	protected EntityTableModel activeModel = null;

	protected CTable pinTable = null;

	protected CScrollPane pinScrollPane = null;

	protected final EntityTableModel componentModel = new EntityTableModel();

	protected final EntityTableModel pinModel = new EntityTableModel();

	protected static Color selectionColor = Color.blue;

	private boolean updating = false;

	private boolean applyingSelection = false;

	private Hashtable widthCache = null;

	protected Hashtable orderCache = null;
	
	private boolean columnsLoaded = false;
	private boolean layoutPending = false;

	/**
	 * Creates an instance of EcadActionBasicNavigationPanel.
	 */
	public EcadActionBasicNavigationPanel(String[] names) {
		super(null, null, names, null);

		setItemView((byte) 0, 1);
		setCheckboxes(true);

		setViewListener(true);
		setModelListener(true);
		setCollaborationEventListener(true);
		setExclusion(false);

		// Build popup menu
		popupMenu = GUIFactory.createPopupMenu();

		customizeItem = GUIFactory.createMenuItem();
		customizeItem.setName("Customize");
		customizeItem.setText(Resources.loadDialogString("ECAD_COLUMNCUSTOMIZE"));
		popupMenu.add(customizeItem);
        customizeItem.addActionListener(this);
	}

	protected abstract String getEntityTypeName();
	
	protected abstract String getPanelTitleKey();
	protected abstract String getPinTitleKey();

	protected abstract void refreshEntities();
	
	/**
	 * Sets updating so that selection events fired while the entities are refreshed are not fed
	 * back into the selector. The finally block clears the flag even if the refresh throws.
	 */
	protected void refreshEntitiesGuarded() {
		// Set flag so we don't cause infinite update loop
		updating = true;
		try {
			refreshEntities();
		}
		finally {
			updating = false;
		}
	}

	/**
	 * Columns are built only once, after the first time entities exist. Until then every call
	 * rebuilds, so an empty page does not lock in an empty column set. Once loaded, a later call
	 * only re-lays out the table, and only when entities were found whose referenced entities did
	 * not resolve.
	 */
	protected void rebuildTables() {
		if (columnsLoaded) {
			if (layoutPending) {
				componentTable.updateLayout();
			}
			return;
		}

		// Build columns for component table
		Vector columns = getEntityDefinitionAttributes(getEntityTypeName());
		Vector entities = getEntities(getEntityTypeName());
		Vector displayColumns = new Vector();
		for (int i = 0; i < columns.size(); i++) {
			displayColumns.addElement(((Vue2DEntityDefinitionAttribute)columns.elementAt(i)).getName());
		}

		// Load columns once we have entities
		if (entities.size() > 0) {
			columnsLoaded = true;
			layoutPending = hasMissingEntities(columns, entities);
		}

		// Set flag so we don't cause infinite update loop
		try{ 
			updating = true;
			componentModel.initialize(columns, entities);
			int columnCount = columns.size();
			
			// before setting the model to the table get any saved properties set.
			// this method restores if there are any saved properties in the profiles file.
			if(!restoreComponentColumn(componentTable, componentModel ))
			{
				componentTable.setModel(componentModel);
				for (int i = 0; i < columnCount; i++) {
					componentTable.setPreferredColumnWidth(i, DEFAULT_COLUMN_WIDTH);
				}	
			}  

			Vue2DSelector selector = getPerformer().getController().
					get2DController().getSelector();
			selector.get();
			syncSelectionFromModel(getPerformer().getController().
					get2DController().getSelector().get());
		}
		finally {
			updating = false;
		}
		componentTable.updateLayout();
	} 

	/**
	 * True when some entity's attribute names an entity (keyed by the attribute name as its type)
	 * that the controller cannot find, e.g. a Net attribute pointing to a net not yet loaded.
	 * Attributes whose name is not itself an entity type are skipped.
	 */
	private boolean hasMissingEntities(Vector columns, Vector entities) {
		if ((columns == null) || (columns.size() == 0) || (entities == null) ||
				(entities.size() == 0)) {
			return false;
		}
		String names[] = new String[columns.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Vue2DEntityDefinitionAttribute) (columns.elementAt(
					i))).getName();
		}
		Vue2DController controller = getPerformer().getController().
				get2DController();
		for (int j = 0; j < names.length; j++) {
			Vue2DEntityDefinition entityDefinition =
					controller.getEntityDefinition(names[j]);
			if (entityDefinition == null) {
				continue;
			}
			for (int i = 0; i < entities.size(); i++) {
				Object attributeObject = ((Vue2DEntity) entities.elementAt(i)).
						getAttribute(names[j]);
				if (attributeObject != null) {
					String attributeName = attributeObject.toString();
					Vue2DEntity entity = controller.getEntity(names[j],
							attributeName);
					if (entity == null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds this panel to the given tool bar context.
	 *
	 * @param context The tool bar the panel is added to.
	 * @param contextName Name of the control panel being opened.
	 */
	public void addViewToContext(Object context, String contextName) {
		if (context instanceof CToolBar) {
			if (navigationPanel == null) {
				buildComponents();
			}

			// If there's a tool bar, remove the panel from it
			if (toolBar != null) {
				toolBar.remove((Component) navigationPanel);
			}

			toolBar = (CToolBar)context;
			toolBar.add((Component) navigationPanel);
		}
	}

	/**
	 * The component instance panel always tries to restore the saved tab; other panels try only
	 * when their entity type has no definition.
	 */
	private void updateTabSelection(CToolBar toolBar, Component panel) {
		String etype = getEntityTypeName();
		if (etype.equals("Component Instance")) {
			restoreSavedTab(this.toolBar, panel);
		}
		else {
			Vue2DEntityDefinition edef = getPerformer().getController().
					get2DController().getEntityDefinition
					(etype);
			if (edef == null) {
				restoreSavedTab(this.toolBar, panel);
			}
		}
	}

	/**
	 * Selects this panel when its name equals the SelectedTab entry in Options_Bars. Does nothing
	 * unless the tool bar is a tabbed pane.
	 */
	private void restoreSavedTab(CToolBar toolBar, Component panel) {
		if (toolBar instanceof CTabbedPane) {
			CTabbedPane tabbedPane = (CTabbedPane)toolBar;
			Component selected = tabbedPane.getSelectedComponent();

			String prevTabName = "";

			prevTabName = getProfile().getString("Options_Bars",
					"SelectedTab", "");
			prevTabName = prevTabName.trim();

			if (prevTabName.equals(panel.getName())) {
				tabbedPane.setSelectedComponent(panel);
			}
		}
	}

	/**
	 * Gets the entity definition attributes.  Only the displayable
	 * ones are returned.
	 *
	 * @param entityName The definition name to find.
	 * @return Vector containing the displayable attributes for the
	 * entityName type; empty if none are found.
	 */
	protected Vector getEntityDefinitionAttributes(final String entityName) {
		final Vector attributes = new Vector();
		Vue2DEntityDefinitionEnumerator entityEnumerator =
				new Vue2DEntityDefinitionEnumerator()
					{

			public int getNumTypes()
			{
				return 1;
			}

			public String getType(int index)
			{
				return entityName;
			}

			public void nextDefinition(Vue2DEntityDefinition definition)
			{
				if (definition == null) {
					Messages.debugMsg("nextDefiniton param is null");
					return;
				}

				Enumeration enums = definition.getAttributes();
				while (enums.hasMoreElements()) {
					Vue2DEntityDefinitionAttribute attribute =
							(
								Vue2DEntityDefinitionAttribute)enums.
							nextElement();
					// only get displayable
					if (attribute.isDisplayable()) {
						attributes.addElement(attribute);
					}
				}
			}
				};
		getPerformer().getController().get2DController().
				enumEntityDefinitions(
						entityEnumerator);
		return attributes;
	}

	/**
	 * Gets the entities.
	 *
	 * @param entityTypeName The definition to find.
	 * @return Vector containing the entities for the
	 * entityName.
	 */
	protected Vector getEntities(final String entityTypeName) {
		final Vector entities = new Vector();
		Vue2DEntityEnumerator entityEnumerator =
				new Vue2DEntityEnumerator()
		{
			public int getNumTypes()
			{
				return 1;
			}

			public String getType(int index)
			{
				return entityTypeName;
			}

			public int getNumEntities(String entity)
			{
				return -1;
			}

			public String getEntityName(String entity, int item)
			{
				return null;
			}

			public void nextEntity(Vue2DEntity entity)
			{
				if (entity == null) {
					Messages.debugMsg("nextEntity param is null");
					return;
				}
				entities.addElement(entity);
			}
		};
		getPerformer().getController().get2DController().enumEntities(
				entityEnumerator);
		return entities;
	}

	/**
	 * Gets the entity definition attributes.  Only the displayable
	 * ones are returned.
	 *
	 * @param entityName Entity type name to find.
	 * @return Vector containing the displayable attributes for the
	 * entityName type.
	 */
	protected Vector getDisplayableAttributes(String entityName) {
		Vector columns = new Vector();
		Vue2DEntityDefinition pinsDef = getPerformer().getController().
				get2DController().getEntityDefinition(entityName);
		if (pinsDef != null) {
			Enumeration enums = pinsDef.getAttributes();
			while (enums.hasMoreElements()) {
				Vue2DEntityDefinitionAttribute attribute =
						(
							Vue2DEntityDefinitionAttribute)enums.nextElement();
				// only get displayable
				if (attribute.isDisplayable()) {
					columns.addElement(attribute);
				}
			}
		}
		return columns;
	}

	protected void buildComponents() {
		componentTable = GUIFactory.createTable();
		selectionColor = componentTable.getSelectionBackground();
		componentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		componentTable.addTableHeaderMouseListener(new TablePopupListener(componentTable));
		componentTable.setModel(componentModel);

		componentTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Build panel with component list
		navigationPanel = GUIFactory.createPanel(new BorderLayout());
		navigationPanel.setBorder(null);
		((Component) navigationPanel).setName(loadResourceStringBuffer(getPanelTitleKey()).toString());  // for toolbar tab
		navigationPanel.setPreferredSize(new Dimension(PANEL_WIDTH, 440));

		// Build panel with components list and customize button
		CPanel componentPanel = GUIFactory.createPanel(new GridBagLayout());
		componentPanel.setBorder(null);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 0;
		gbc.insets.left = 0;
		gbc.insets.bottom = 0;
		gbc.insets.right = 0;

		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;

		// Components label
		CLabel componentLabel = GUIFactory.createLabel(loadResourceString(getPanelTitleKey()));
		componentLabel.setPreferredSize(new Dimension(PANEL_WIDTH, 20));
		gbc.weighty = 0f;
		gbc.gridy = 0;
		componentPanel.add((Component) componentLabel, gbc);
		// Customize button
		String text = Resources.loadDialogString("ECAD_COLUMNCUSTOMIZE");
		int end = text.lastIndexOf("...");
		if (end >= 0) {
			text = text.substring(0, end);
		}
		componentCustomizeButton = GUIFactory.createButton(text);
		componentCustomizeButton.addActionListener(this);
		gbc.gridx = 2;
		int oldFill = gbc.fill;
		gbc.fill = GridBagConstraints.NONE;
		int oldAnchor = gbc.anchor;
		gbc.anchor = GridBagConstraints.LINE_END;
		componentPanel.add((Component) componentCustomizeButton, gbc);
		gbc.gridx = 0;
		gbc.fill = oldFill;
		gbc.anchor = oldAnchor;

		// ComponentTable scroll pane
		CScrollPane componentScrollPane = GUIFactory.createScrollPane();
		componentScrollPane.setViewportView((Component) componentTable);
		((Component) componentTable).getParent().setBackground(Color.white);
		componentTable.addActionListener(this);

		gbc.gridy = 1;
		gbc.weighty = 1f;
		gbc.gridwidth = 3;
		componentPanel.add((Component) componentScrollPane, gbc);
		gbc.gridwidth = 1;

		navigationPanel.add((Component) componentPanel, BorderLayout.CENTER);

		// Panel for pin table and resize bar
		final CPanel pinContainer = GUIFactory.createPanel(new BorderLayout());

		pinContainer.setBorder(null);

		CResizer resize = GUIFactory.createResizer(0);
		resize.addMouseListener(new MouseAdapter()   // Re-layout the tables after a resize
			{
				public void mouseReleased(MouseEvent e)
				{
					if (e.isConsumed()) {
						return;
					}
					componentTable.invalidate();
					pinTable.invalidate();
					componentPanel.invalidate();
					navigationPanel.invalidate();
					componentTable.validate();
					pinTable.validate();
					pinContainer.validate();
					navigationPanel.validate();
				}
			}
		);
		resize.setBorder(null);
		pinContainer.add((Component) resize, BorderLayout.PAGE_START);

		// Build panel with pin list and customize button
		final CPanel pinPanel = GUIFactory.createPanel(new GridBagLayout());
		pinPanel.setBorder(null);

		// Pins label
		CLabel pinLabel = GUIFactory.createLabel(loadResourceString(getPinTitleKey()));
		gbc.gridy = 0;
		gbc.weighty = 0f;
		pinLabel.setPreferredSize(new Dimension(PANEL_WIDTH, 20));
		pinPanel.add((Component) pinLabel, gbc);

		// Customize button
		pinCustomizeButton = GUIFactory.createButton(text);
		pinCustomizeButton.addActionListener(this);
		gbc.gridx = 2;
		oldFill = gbc.fill;
		gbc.fill = GridBagConstraints.NONE;
		oldAnchor = gbc.anchor;
		gbc.anchor = GridBagConstraints.LINE_END;
		pinPanel.add((Component) pinCustomizeButton, gbc);
		gbc.gridx = 0;
		gbc.fill = oldFill;
		gbc.anchor = oldAnchor;

		pinTable = GUIFactory.createTable();
		pinTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		pinTable.addTableHeaderMouseListener(new TablePopupListener(pinTable));
		pinTable.addActionListener(this);
		pinTable.setBackground(Color.white);
		pinTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		pinTable.setModel(pinModel);
		pinScrollPane = GUIFactory.createScrollPane();
		pinScrollPane.setViewportView((Component) pinTable);
		((Component) pinTable).getParent().setBackground(Color.white);

		gbc.gridy = 1;
		gbc.weighty = 1f;
		gbc.gridwidth = 3;
		pinPanel.add((Component) pinScrollPane, gbc);
		gbc.gridwidth = 1;

		pinContainer.add((Component) pinPanel, BorderLayout.CENTER);
		pinContainer.setPreferredSize(new Dimension(PANEL_WIDTH, 220));
		navigationPanel.add((Component) pinContainer, BorderLayout.PAGE_END);
	}

	/**
	 * Removes this panel from the context.
	 *
	 * @param context The context to be removed.
	 */
	public void removeViewFromContext(Object context) {
		super.removeViewFromContext(context);
	}

	public String getPopupName(MouseEvent e) {
		return "ECADENTITY";
	}

	public Component getPopupComponent(int index) {
		if (index == 0) {
			return (Component)componentTable;
		}
		else if (index == 1) {
			return (Component)pinTable;
		}
		return null;
	}

	public int getNumPopupComponents() {
		return 2;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (navigationPanel != null) {
			navigationPanel.setEnabled(enabled);
		}
	}

	/**
	 * This class listens for mouse pressed/released and popups menu
	 * for the table header
	 */
	private class TablePopupListener extends MouseAdapter {
		private CTable table;

		private TablePopupListener(CTable table) {
			this.table = table;
		}

		public void mousePressed(MouseEvent e) {
			if (e.isConsumed()) {
				return;
			}
			showPopupIfTriggered(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isConsumed()) {
				return;
			}
			saveColumnSettings(componentTable, componentModel);
			saveColumnSettings(pinTable, pinModel);
			showPopupIfTriggered(e);
		}

		private void showPopupIfTriggered(MouseEvent e) {
			if (e.isPopupTrigger()) {
				if (pinTable == table) {
					selectPinTable();
				} else {
					selectComponentTable();
				}
				popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Handles an action that is not otherwise recognized.
	 * @param event the action event.
	 */
	public void unrecognizedAction(ActionEvent event) {
		// Do nothing if in collaborative mode and view is locked
		if (isInClbModeAndViewLocked()) {
			return;
		}

		if (event.getSource() instanceof CTableTree) {
		}
	}

	/**
	 * Handles file events.
	 * @param event the file event.
	 */
	public void onFileEvent(VueEvent event) {
		if (getPerformer() == null || isDialogActive()) {
			return;
		}

		// Event 5 carries a Boolean parameter. On a non-maximize event the tab visibility is
		// rechecked and the columns are forced to reload.
		switch (event.getEvent()) {
		case 5: {
				boolean isMaximize = ((Boolean)event.getParameter()).booleanValue();
				if (!isMaximize) {
					updateTabVisibility();
					columnsLoaded = false;     // force new load of columns
				}
				break;
			}
		// Clear data immediately so there is no residual data
		case 6:
		case 19:
			clearTables();
			setEnabled(false);

			break;
		case 1:
		case 18:
			refreshPanel();
			break;
		default:
			break;
	}
}

	// Remove all settings and table data
	private void clearTables() {
		if (widthCache != null) {
			widthCache.clear();
		}
		if (orderCache != null) {
			orderCache.clear();
		}

		componentModel.clear();
		pinModel.clear();

		componentTable.resetSortingOrder();
		pinTable.resetSortingOrder();

		componentTable.setModel(componentModel);
		pinTable.setModel(pinModel);
		columnsLoaded = false;
	}

	private void refreshPanel() {		
		updateTabVisibility();
		columnsLoaded = false;     // force new load of columns

		if (getPerformer().isEcadPage()) {
			rebuildTables();
			refreshEntitiesGuarded();
		}
		toolBar.repaint();

	}

	/*
	 * Whether the active view is a compare frame
	 */
	private boolean isDialogActive() {
		return (getFrame().getActiveView() instanceof CompareFrame);
	}

	/**
	 * Shows the tab only when the entity type has a definition with at least one attribute and
	 * getBlock() is 0; otherwise removes it. This casts toolBar to CTabbedPane, so it assumes a
	 * tabbed-pane context.
	 */
	private void updateTabVisibility() {
		VueBean pa = getPerformer();
		if (!pa.isEcadPage()) {
			return;
		}
		// Add or remove this view depending upon whether it should be present
		boolean active = false;
		Vue2DEntityDefinition edf = pa.getController().get2DController().
						getEntityDefinition(getEntityTypeName());
		if (edf != null) {
			Enumeration en = edf.getAttributes();        
			if (en.hasMoreElements() && ((pa).getBlock() == 0)) {
				active = true;
			}
		}

		// Display panel only when it has an entity definition with attributes
		if (active) {
			boolean found = false;
			// See if we have already added this view to the context
			int tabcount = ((CTabbedPane)toolBar).getTabCount();
			for (int i = 0; i < tabcount; i++) {
				Component component = ((CTabbedPane)toolBar).getComponentAt(i);
				if (component == navigationPanel) {
					found = true;
					break;
				}
			}

			// if not present add to context
			if (!found) {
				int addIndex = 0;
				// If this is not the component instance panel and the first tab is
				// the components panel, add this panel after it.

				if (!"Component Instance".equals(getEntityTypeName()) && tabcount > 0) {
					Component comp = ((CTabbedPane)toolBar).getComponentAt(0);
					if (comp instanceof CPanel) {
						String name = ((CPanel)comp).getName();
						if (name != null && name.equals(loadResourceString("ECAD_COMPONENTS"))) {
							addIndex = 1;
						}
					}
				}
				((CTabbedPane)toolBar).add((Component) navigationPanel, addIndex);
				updateTabSelection(toolBar, (Component) navigationPanel);
			}
		}
		else { // Remove panel
			toolBar.remove((Component) navigationPanel);
			getFrame().getTopLevelParentFrame().validate();
		}
	}

	/**
	 * Handles view events.
	 * @param event the view event.
	 */
	public void onViewEvent(VueEvent event) {
		VueBean pa = getPerformer();
		if (!pa.isEcadPage() || isDialogActive()) 
			return;

		switch (event.getEvent()) {
			case 3020: {
					updateTabVisibility();
					break;
			}
			default:
				break;
		}
	}

	/**
	 * Handles model events.
	 * @param event the model event.
	 */
	public void onModelEvent(VueModelEvent event) {
		VueBean pa = getPerformer();
		if (!pa.isEcadPage() || isDialogActive()) 
			return;

		switch (event.getType()) {
			case 1:
			case 2:
			case 3: {
					Vue2DEntity[] selectedEntities =
						getPerformer().
						getController().
						get2DController().getSelector().get();

					// If there is a selection but no row is selected in the
					// component table, force the columns to be reloaded
					if (
						columnsLoaded && selectedEntities != null &&
						componentTable.getSelectedRow() == -1) {
						columnsLoaded = false;
					}

					rebuildTables();
					refreshEntitiesGuarded();
					toolBar.repaint();
					break;
				}
			case 9: {

					// Compares references, not string contents. Selection events from this panel's
					// own type are skipped.
					if (getEntityTypeName() == event.getArgument())
						return;

					Vue2DEntity[] entities = (Vue2DEntity[])event.getTarget();
					// applyingSelection keeps actionPerformed from pushing the synced selection
					// back to the selector. Any exception is swallowed so the flag is always
					// reset.
					try {
						applyingSelection = true;
						
						syncSelectionFromModel(entities);
					} catch (Exception e) {} finally {
						applyingSelection = false;
					}

					break;
				}
			default:
				break;
		}
	}

	/**
	 * Selects the matching rows in the component table. If that selection changed, the entities
	 * are refreshed (reloading the pin table) and the pins are selected in a later UI event so
	 * they apply to the refreshed pin rows. Otherwise only the pin table is synced.
	 */
	private void syncSelectionFromModel (Vue2DEntity[] entities)
	{
		// Find matching entity in component table and select it
		if (restoreSelection(componentTable, componentModel, entities, 
			getEntityTypeName()))
		{
			refreshEntitiesGuarded();
			// Select the pins in a separate UI event
			GUIFactory.createUtilities().invokeLater(	new Runnable() 
				{
					public void run() {						
						Vue2DEntity[] convertedEntities =  // if not, convertedEntities is NULL
							resolveEntitiesForType(entities, "Pin");
						applySelection(pinTable, pinModel, convertedEntities, "Pin");
					}
				}
			);
		}
		else
		{
			// Found no component selection to update so directly
			// restore selection to pin table
			restoreSelection(pinTable, pinModel, entities, "Pin");
		}
	}


	/**
	 * Uses activeTable and activeModel, so one of the select*Table methods must run first. The
	 * chosen order is saved even if no column is chosen. An empty choice falls back to the first
	 * definition attribute, which assumes at least one exists.
	 */
	private void showColumnCustomizeDialog() {  
		String[] selections = activeModel.getNames();
		String[] columns = activeModel.getColumns();
		ColumnCustomizeDialog dialog = new ColumnCustomizeDialog(getFrame());
		String orderKey = getColumnOrderSettingsKey(activeModel);

		Profile profile = getPerformer().getProfile();
		String orderSettings = profile.getString("ECAD", orderKey, "");
		dialog.setColumns(selections, columns, tokenize(orderSettings, SEPARATOR));
		dialog.show();
		if (dialog.getResult()) {

			// Save rows that are selected
			int[] rows = activeTable.getSelectedRows();

			// Get settings from dialog
			String[] order = dialog.getColumnOrder();
			String[] newNames = dialog.getSelectedColumns(); /* These are the real attr names*/

			// Save the new column order
			profile.addString("ECAD", orderKey, joinWithSeparator(order, SEPARATOR));

			String[] newSuffixes =  null;
			Vector definitions = null;

			if (activeTable == componentTable) 
			{
				definitions = getEntityDefinitionAttributes(getEntityTypeName());
			} 
			else 
			{
			   definitions = getEntityDefinitionAttributes("Pin");
			}

			// if no columns are selected then default to the first column.
			if (newNames == null || newNames.length <  1) {
				String name =
						((Vue2DEntityDefinitionAttribute)definitions.
						 elementAt(0)).getName();
				newNames = new String[] {
						   name};
			}
			// find the suffix of each selected column
			newSuffixes = new String[newNames.length];
			for (int index = 0; index < newNames.length; index++) 
			{
				for (int i = 0; i < definitions.size(); i++) 
				{
					Vue2DEntityDefinitionAttribute attribute =
							(Vue2DEntityDefinitionAttribute)definitions.
							elementAt(i);
					if (attribute.getName().equals(newNames[index])) {
						if (attribute.hasSuffix()) {
							newSuffixes[index] = attribute.getSuffix();
						}
						break;
					}
				}
			}

			// Widths are read from the profile before the model changes, so columns that remain
			// keep their saved widths by name.
			HashMap columnWidthMap = getSavedColumnWidths(activeTable, activeModel);
			// Refresh the table with new settings so changes show
			activeModel.setNamesColumnsSuffixes (order, newNames, newSuffixes);
			activeTable.setModel(activeModel);

			for (int i = 0; i < newNames.length; i++) 
			{
					Integer colWidth = (Integer)columnWidthMap.get(newNames[i]);
					int width = colWidth == null ? DEFAULT_COLUMN_WIDTH : colWidth.intValue();
					activeTable.setPreferredColumnWidth(i, width);
			}
			activeTable.invalidate();
			activeTable.validate();
			activeTable.updateLayout();  
		
			// Restore selection state in model
			for (int i = 0; i < rows.length; i++) {
				activeTable.select(rows[i]);
			}
			
			if (activeTable == componentTable) {
				refreshEntitiesGuarded();
			}
			// Save the settings of both tables
			GUIFactory.createUtilities().invokeLater(	new Runnable() 
				{
					public void run()
					{
						saveColumnSettings(componentTable, componentModel);
						saveColumnSettings(pinTable, pinModel);
					}
				}
			); 
		}
	}

	protected HashMap getSavedColumnWidths(CTable table, EntityTableModel model) {

		HashMap savedMap = new HashMap();
		if (model != null && model.getColumns() != null) {
			String profileName = getColumnSettingsKey(model);
			Profile profile = getPerformer().getProfile();
			String savedColumns = profile.getString("ECAD", 
				profileName, "");
			ArrayList names = new ArrayList();
			ArrayList widths = new ArrayList();
			parseColumnSettings(savedColumns, names, widths);
			String[] nameArray = (String[])names.toArray(new String[names.size()]);
			Integer[] widthArray = (Integer[])widths.toArray(new Integer[widths.size()]);
			for (int i = 0; i < nameArray.length; i++) {
				savedMap.put(nameArray[i], widthArray[i]);
			}
			return savedMap;
		} else {
			 return savedMap; // empty
		}

	}

	/**
	 * Settings alternate name;width, e.g. "Ref;60;Value;45" gives names [Ref, Value] and widths
	 * [60, 45]. The index is advanced inside the loop to consume the width token. A trailing name
	 * with no width makes settings[++i] throw ArrayIndexOutOfBoundsException, which the
	 * NumberFormatException handler does not catch.
	 */
	private void parseColumnSettings(String orderSettings, ArrayList names, ArrayList widths) {
		// Settings alternate between column name and column width
		String[] columnSettings = tokenize(orderSettings, SEPARATOR);
		for (int i = 0; i < columnSettings.length; i++) {
			names.add(columnSettings[i]);
			Integer width = null;
			try {
				// A non-numeric width falls back to DEFAULT_COLUMN_WIDTH, so names and widths stay
				// the same length.
				width = new Integer(Integer.parseInt(columnSettings[++i]));
			} catch (NumberFormatException e) {
				width = new Integer(DEFAULT_COLUMN_WIDTH);
			}
			widths.add(width); // if exception the default is used
		}
	}
		
	private String[] getColumnNames(CTable table) {
		int columnCount = table.getColumnCount();
		String[] columnNames = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			columnNames[i] = table.getColumnName(i);
		}
		return columnNames;
	}

	/**
	 * Get the suffixes for the list of columns in the table.  This is done by looking at the
	 * suffixes for the model and then matching them up with the columns.
	 * 
	 * @param table The table with the list of columns
	 * @param model The model containing the list of columns and suffixes
	 */
	private String[] getModelNamesForColumns(CTable table, EntityTableModel model) {
		String[] suffixes = model.getSuffixes();
		String[] columns = model.getColumns();
		
		// List of table suffixes to impose onto the table model
		String[] tableSuffixes = new String[suffixes.length];
		String[] columnNames = getColumnNames(table);
		for (int i = 0; i < columnNames.length; i++) {
			// Match model column with order of table column
			for (int j = 0; j < columns.length; j++) {
				if (columnNames[i].equals(columns[j])) {
					tableSuffixes[i] = suffixes[j];
					break;
				}
			}
		}
		return tableSuffixes;
		
	}

	/**
	 * Get the suffixes for the names of the model.  This is done by looking at the
	 * entity definition attributes and matching them up with the names.
	 *
	 * @param table The table with the list of columns
	 * @param model The model containing the list of names
	 */
	private String[] getSuffixesForColumns(CTable table, EntityTableModel model) {
		String[] columnNames = model.getNames();
		Vector suffixAttributes = null;
		// get the list of suffixes for each column
		if (table == componentTable) 
		{
		   suffixAttributes = getEntityDefinitionAttributes(getEntityTypeName());
		}
		else
		{
		   suffixAttributes = getEntityDefinitionAttributes("Pin");
		}
		String[] columnSuffixes = new String[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) 
		{
			for (int j = 0; j < suffixAttributes.size(); j++) 
			{
				Vue2DEntityDefinitionAttribute attribute = (Vue2DEntityDefinitionAttribute)
												suffixAttributes.elementAt(j);
				if (attribute.getName().equals(columnNames[i])) 
				{
					if (attribute.hasSuffix()) 
					{
							columnSuffixes[i] = attribute.getSuffix();
					}
						break;
					}
				}
			}
			return columnSuffixes;
		}

		/**
		 * Writes both visible and hidden column settings, but only when the EDASAVECOLSETTINGS
		 * option is on. Widths are read by position, so column i of the table must still match
		 * columns[i] of the model when this runs.
		 */
		private void saveColumnSettings(CTable table, EntityTableModel model) 
		{
			Profile profile = getPerformer().getProfile();
			if (model != null && model.getColumns() != null) 
			{
				if (profile.getBoolean("ECAD", 
											"EDASAVECOLSETTINGS", false) == false) 
				{
					return;
				}
				 // list of all columns to save
				String profileName = getColumnSettingsKey(model);
				// Save visible entries.  Settings will include order for visible entries.
			
				String[] columns = model.getColumns();
				if (columns != null) 
				{
					String allColumns = "";
					for (int i = 0; i < columns.length; i++) 
					{
						int colWidth = table.getColumnWidth(i);
						// Each entry ends with a separator, e.g. "Ref;60;Value;45;". The tokenizer
						// drops the empty last token, so parsing still pairs names and widths.
						allColumns += columns[i]+SEPARATOR+colWidth+SEPARATOR;   		
					}
					profile.addString("ECAD", profileName, allColumns);
				}
				// Save hidden entries.  Order is not significant.
				String hiddenProfileName = getHiddenColumnSettingsKey(model);

				String[] existingHiddens = tokenize(profile.getString("ECAD",
																  hiddenProfileName,
																  ""), SEPARATOR);
				// Calculate newly hidden elements: existing-visible+hidden
				String[] newlyHidden = unionNames(excludeNames(existingHiddens, columns),
																			model.getHiddenNames());

				profile.addString("ECAD", hiddenProfileName,
						  joinWithSeparator(newlyHidden, SEPARATOR));

			}
		}

		private String getColumnSettingsKey(EntityTableModel model) 
		{
			String profileName = "";
			boolean isPcb5 = (getPerformer().getFileInfo().getHints() & 0x100000) != 0;
			if (model == componentModel) 
			{
				if (getEntityTypeName().equals("Net")) 
				{
					profileName = isPcb5 ? "EDAPCBCOLNET" : "EDASCHCOLNET";
				} 
				else 
				{
					profileName = isPcb5 ? "EDAPCBCOLCOMPINST" : "EDASCHCOLCOMPINST";
				}
			} 
			else 
			{
				if (getEntityTypeName().equals("Net")) 
				{
					profileName = isPcb5 ?
								"EDAPCBCOLNETPIN" : "EDASCHCOLNETPIN";
				} 
				else 
				{
					profileName = isPcb5 ?
								"EDAPCBCOLCOMPPIN" : "EDASCHCOLCOMPPIN";
				}
			}
			return profileName;
		}

		private String getHiddenColumnSettingsKey(EntityTableModel model) 
		{
			String profileName;
			boolean isPcb5 = (getPerformer().getFileInfo().getHints() & 0x100000) != 0;
			if (model == componentModel) 
			{
				if (getEntityTypeName().equals("Net")) 
				{
					profileName = isPcb5 ?
										"EDAPCBCOLNETHIDDEN" :
											"EDASCHCOLNETHIDDEN";
				} 
				else 
				{
					profileName = isPcb5 ? 
										"EDAPCBCOLCOMPINSTHIDDEN" : 
												"EDASCHCOLCOMPINSTHIDDEN";
				}
			} 
			else 
			{
				if (getEntityTypeName().equals("Net")) 
				{
					profileName = isPcb5 ?
							  "EDAPCBCOLNETPINHIDDEN" : "EDASCHCOLNETPINHIDDEN";
				} 
				else 
				{
					profileName = isPcb5 ?
									"EDAPCBCOLCOMPPINHIDDEN" : "EDASCHCOLCOMPPINHIDDEN";
				}
			}
			return profileName;
		}

/**
 * Profile key for the column order written by the customize dialog. Like the width and hidden
 * keys, it is chosen by table (component vs pin), by whether the entity type is "Net", and by file
 * hint bit 0x100000, so each of the eight combinations keeps separate settings.
 */
private String getColumnOrderSettingsKey(EntityTableModel model) {
			String profileName;
			boolean isPcb5 = (getPerformer().getFileInfo().getHints() & 0x100000) != 0;
			if (model == componentModel) {
				if (getEntityTypeName().equals("Net")) {
					profileName = isPcb5 ?
								"EDAPCBCOLNETORDERS" : "EDASCHCOLNETORDERS";
				} else {
					profileName = isPcb5 ?
								"EDAPCBCOLCOMPINSTORDERS" :
								"EDASCHCOLCOMPINSTORDERS";
				}
			} else {
				if (getEntityTypeName().equals("Net")) {
					profileName = isPcb5 ?
							  "EDAPCBCOLNETPINORDERS" :
							  "EDASCHCOLNETPINORDERS";
				} else {
					profileName = isPcb5 ?
									"EDAPCBCOLCOMPPINORDERS" :
									"EDASCHCOLCOMPPINORDERS";
				}
			}
			return profileName;
	}

	/**
	 * Null or delimiter-only input gives an empty array, never null, so callers can loop over the
	 * result directly.
	 */
	private String[] tokenize(String delimitedString, String delimiters) {
		if (delimitedString == null) {
			return new String[0];
		}
		StringTokenizer tokenizer = new StringTokenizer(delimitedString,
				delimiters);
		int tokenCount = tokenizer.countTokens();
		if (tokenCount == 0) {
			return new String[0];
		}

		String[] tokens = new String[tokenCount];
		for (int i = 0; i < tokenCount; i++) {
			tokens[i] = tokenizer.nextToken();
		}
		return tokens;
	}

	/**
	 * Joins the strings with no trailing separator, e.g. [a, b] gives "a;b". Null or empty input
	 * gives "".
	 */
	private String joinWithSeparator(String[] strings, String separator) {
		String result = "";
			if (strings != null && strings.length > 0) {
				StringBuffer joinedStrings = new StringBuffer();
				int i = 0;
				for (; i < strings.length - 1; i++) {
					joinedStrings.append(strings[i]);
					joinedStrings.append(separator);
				}
				joinedStrings.append(strings[i]);
				result = joinedStrings.toString();
		}
		return result;
	}

	/**
	 * Returns the elements of array1 that are not in array2, keeping their order. Returns null,
	 * not an empty array, when either input is null or empty, so an empty array2 does not return
	 * array1 unchanged.
	 */
	private String[] excludeNames(String[] array1, String[] array2) {
		if (array1 == null || array1.length == 0 || array2 == null ||
			array2.length == 0) {
				return null;
		}
		ArrayList excludedNames = new ArrayList(array1.length);
		for (int i = 0; i < array1.length; i++) {
			if (!containsName(array2, array1[i])) {
				excludedNames.add(array1[i]);
			}
		}
		return (String[])excludedNames.
				toArray(new String[excludedNames.size()]);
	}

	/**
	 * Returns array1 followed by the elements of array2 that array1 lacks. When one side is empty
	 * the other array is returned itself, not copied.
	 */
	private String[] unionNames(String[] array1, String[] array2) {
	if (array1 == null || array1.length == 0) {
		return array2;
	}
	if (array2 == null || array2.length == 0) {
		return array1;
	}
	// Add all array1 elements to list and
	// then add elements from array2 that are not already present
	ArrayList result = new ArrayList(array1.length + array2.length);
	for (int i = 0; i < array1.length; i++) {
		result.add(array1[i]);
	}
	for (int i = 0; i < array2.length; i++) {
		if (!containsName(array1, array2[i])) {
		result.add(array2[i]);
	}
	}
	return (String[])result.toArray(new String[result.size()]);
	}

	private boolean containsName(String[] names, String name) {
		return indexOfName(names, name) >= 0;
	}

	/**
	 * Uses equals on each element, so a null element throws; the name argument itself may be null.
	 */
	private int indexOfName(String[] names, String name) {
		int result = -1;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Rebuilds the model's visible columns from the profile: saved columns first in their saved
	 * order with their saved widths, then every column that is neither saved nor hidden, in
	 * definition order, at the default width. Returns false without touching the table when saving
	 * is turned off, the model has no columns, or the result would have no columns; the caller
	 * then falls back to the default layout.
	 */
	public boolean restoreComponentColumn(CTable table, EntityTableModel model) {
		if (model == null || model.getColumns() == null) {
			return false;
		}
		Profile profile = getPerformer().getProfile();
		if (!profile.getBoolean("ECAD",
					"EDASAVECOLSETTINGS", false)) {
			return false;
		}
		String[] allColumns = model.getNames();
		String[] allSuffixes = model.getSuffixes();
			String profileName = getColumnSettingsKey(model);
		String savedColumns = profile.getString("ECAD",
							profileName, "");
		ArrayList names = new ArrayList();
		ArrayList widths = new ArrayList();
		parseColumnSettings(savedColumns, names, widths);
		String[] savedNames = (String[])names.toArray(new String[names.size()]);
		Integer[] savedWidths = (Integer[])widths.toArray(new Integer[widths.
			size()]);
		String[] hiddenNames = tokenize(profile.getString("ECAD",
				getHiddenColumnSettingsKey(model), ""), SEPARATOR);

		ArrayList orderedNames = new ArrayList(allColumns.length);
		ArrayList orderedSuffixes = new ArrayList(allColumns.length);
		ArrayList orderedWidths = new ArrayList(allColumns.length);
		// copy saved columns into new list
		for (int i = 0; i < savedNames.length; i++) {
			// Saved names no longer in the definition are dropped, so a stale profile entry cannot
			// add a column.
			int index = indexOfName(allColumns, savedNames[i]);
			if (index >= 0) {
				orderedNames.add(savedNames[i]);
				orderedWidths.add(savedWidths[i]);
				orderedSuffixes.add(allSuffixes[index]);
			}
		}
		// Add remaining columns that are neither saved nor hidden,
		// in the order of the entity definition
		for (int i = 0; i < allColumns.length; i++) {
			if (!containsName(savedNames, allColumns[i]) &&
				!containsName(hiddenNames, allColumns[i])) {
				orderedNames.add(allColumns[i]);
				orderedWidths.add(new Integer(DEFAULT_COLUMN_WIDTH));
				orderedSuffixes.add(allSuffixes[i]);
			}
		}

    // An empty result would leave the table with no columns, so the caller's default layout is
    // used instead.
    if (orderedNames.size() == 0) {
      return false;
    }
   model.setNamesColumnsSuffixes(allColumns,
       (String[])orderedNames.toArray(new String[orderedNames.size()]),
       (String[])orderedSuffixes.toArray(new String[orderedSuffixes.size()]));
      table.setModel(model);
		for (int i = 0; i < orderedWidths.size(); i++) {
			table.setPreferredColumnWidth(i, ((Integer)(orderedWidths.get(i))));
		}
		return true;
	}

	/**
	 * Same name;width pairing and default fallback as parseColumnSettings.
	 */
	private void parseWidthSettings(String colSettings, ArrayList names, ArrayList widths) {
		String[] settings = tokenize(colSettings, SEPARATOR);
		for (int i = 0; i < settings.length; i++) {
			names.add(settings[i]);
			Integer width = null;
			try {
				width = new Integer(Integer.parseInt(settings[++i]));
			} catch (NumberFormatException e) {
				width = new Integer(DEFAULT_COLUMN_WIDTH);
			}
			 widths.add(width); // if exception the default is used
		}
	}

	/**
	 * Handles the customize actions and selection changes in the tables.
	 * @param event the action event.
	 */
	public void actionPerformed(ActionEvent event)
	{
		// Do nothing if not in an ECAD page
		if (!getPerformer().isEcadPage()) {
			return;
		}

		if (event.getSource() == customizeItem) {  // from column popup menu
			showColumnCustomizeDialog();
			return;
		} 
		else if (event.getSource() == componentCustomizeButton) {
			selectComponentTable();
			showColumnCustomizeDialog();
			return;
		}
		else if (event.getSource() == pinCustomizeButton) {
			selectPinTable();
			showColumnCustomizeDialog();
			return;
		}

		// Return if we are updating selection internally
		if (updating || applyingSelection) {
			return;
		}
		CTable currentTable = ((CTable)event.getSource());
		int[] rows = currentTable.getSelectedRows();
		if (((CTable)event.getSource()) == componentTable) {
			componentTable.setSelectionBackground(selectionColor);
			pinTable.clearSelection();
			refreshEntitiesGuarded();
		} else {
			if (rows != null && rows.length > 0) {
				// Greys the component table selection while pins are selected, so it reads as
				// secondary to the pin selection.
				componentTable.setSelectionBackground(Color.gray.brighter());
			} else if (rows == null || rows.length == 0) {
				componentTable.setSelectionBackground(selectionColor);
			}
		}

		Vector vectEntities;
		Vue2DEntity entity = null;
		if (rows != null) {
		    // Need to determine the actual entity
		    vectEntities = new Vector();
		    for (int i = 0; i < rows.length; i++) {
			if (((CTable)event.getSource()) == componentTable) {
			    if (componentModel != null) {
				 entity = componentModel.getEntity(rows[i]);
			    }
			} else {
			    if (pinModel != null) {
					entity = pinModel.getEntity(rows[i]);
			    }
			}
			if (entity != null) {
			    vectEntities.addElement(entity);
			}
		    }

			// Update selection if the selection has changed
			Vue2DSelector selector = getPerformer().getController().
					get2DController().getSelector();
			boolean updateSelection = false;
			Vue2DEntity[] newSelectedEntities = null;
			Vue2DEntity[] oldSelectedEntities = selector.get();
			if (vectEntities.size() > 0) {
				newSelectedEntities = new Vue2DEntity[vectEntities.size()];
				vectEntities.copyInto(newSelectedEntities);

				if (oldSelectedEntities == null ||
					oldSelectedEntities.length != newSelectedEntities.length) {
					updateSelection = true;
				}
				else {
					for (int i = 0; i < oldSelectedEntities.length; i++) {
						// Compared by reference and position; the same entities in a different
						// order count as a change.
						if (oldSelectedEntities[i] != newSelectedEntities[i]) {
							updateSelection = true;
							break;
						}
					}
				}
			} else {

				updateSelection = true;
				if (currentTable == pinTable) {
					// Select the owner of the first selected pin instead
					for (int i = 0; oldSelectedEntities != null && i <
						 oldSelectedEntities.length; i++) {
						if (oldSelectedEntities[i].getType().equals("Pin")) {
							Vue2DEntity selectedEntity = null;
							if (getEntityTypeName().equals("Net")) {
								selectedEntity = findNetEntity(
										oldSelectedEntities[i]);
							}
							else {
								selectedEntity =
										findOwnerEntity(
												oldSelectedEntities[i]);
							}
							if (selectedEntity != null) {
								newSelectedEntities =
										new Vue2DEntity[] {
													selectedEntity
								};
								break;
							}
						}
					}
			    }
			}
			if (updateSelection) {
			    // Only update the selection if this panel is the
			    // selected tab
			    Component currentComponent = ((CTabbedPane)
													  toolBar).getSelectedComponent();
				// Only the visible tab pushes selection and highlight, so hidden panels do not
				// overwrite each other.
				if (currentComponent == this.navigationPanel) {
					selector.set(newSelectedEntities, getEntityTypeName());
					getPerformer().getController().
							get2DController().getHighlight().set(newSelectedEntities);
				}
		 }
		 // Warn the user if some objects are invisible
		if ((vectEntities.size() > 0)) {
		  if (hasInvisibleEntities(vectEntities)) {
			showWarningMessage(loadResourceString(
				"ERROR_ENTITYINVISIBLE"));
		  }
		    }
		}
	    }

  /**
   * Checks whether the selected entities are invisible. Entities without
   * valid extents are treated as invisible.
   * @param vectEntities The Vector of entities to be checked for being visible.
   * @return boolean true if no entity has valid extents and at least one
   * entity is of a non-abstract type.
   */
	private boolean hasInvisibleEntities(Vector vectEntities) {
		Vue2DController controller = getPerformer().getController().
						get2DController();
		int entitiesSize = vectEntities.size();
		// If any entity has valid extents, it is visible.
		for (int i = 0; i < entitiesSize; i++) {
			// get the range of the entity.
			PAN_CtlRange range = ((Vue2DEntity)vectEntities.elementAt(i)).
					getExtents();
			// if range does not exist, skip it.
			if (range == null) {
				continue;
			}
			// A valid range means the entity is visible
			else if (range.min.x <= range.max.x) {
				return false;
			}
		}
		// No entity has extents; warn only if a non-abstract entity is involved.
		for (int i = 0; i < entitiesSize; i++) {
			Vue2DEntityDefinition defn = controller.getEntityDefinition(((
					Vue2DEntity)vectEntities.elementAt(i)).getType());
			if (!defn.isAbstract()) {
				return true;
			}

		}
		return false;
	}

	private void selectComponentTable() {
		activeTable = componentTable;
		activeModel = componentModel;
	}

	private void selectPinTable() {
		activeTable = pinTable;
		activeModel = pinModel;
	}

	/**
	 * Returns true only when the table's selection was actually changed, which lets
	 * syncSelectionFromModel skip needless refreshes.
	 */
	private boolean restoreSelection(CTable table, EntityTableModel model, Vue2DEntity[] entities, String entityType) {			
		Vue2DEntity[] convertedEntities =  // if not, convertedEntities is NULL
			resolveEntitiesForType(entities, entityType);
		// Only update if there is a difference between model and the new entities
		if (!selectionDiffers(convertedEntities, table.getSelectedRows(), model))
		{
			return false;
		}
		applySelection(table, model, convertedEntities, entityType);
		return true;
	}

	private void applySelection (CTable table, EntityTableModel model, Vue2DEntity[] entities, 
															String entityType) 
	{
		try {
			updating = true;
			// Clear selection but do not update entity selections
			table.clearSelection();
			// Update the selection for valid entities
			int entitiesLength = entities == null ? 0: entities.length;
			for (int i = 0; i < entitiesLength; i++) 
			{
				Vue2DEntity entity = entities[i];
				if (entity == null)
					continue;
				int row = model.indexOf(entity);
				if (row != -1) 
				{
					table.select(row);
				}
			}
		} catch (Exception e) {
			Messages.debugMsg("Exception while updating selection.", e);
		} 
		finally 
		{
			updating = false;
		}
	}

	/**
	 * When the target type is not Pin and the input contains a pin, every pin is mapped to its
	 * owner or net and other entities are kept only if of the target type. Failed lookups and
	 * dropped entities stay as nulls, which applySelection skips. Otherwise only
	 * entities of the target type are kept. Returns null when nothing matches.
	 */
	private Vue2DEntity[] resolveEntitiesForType(Vue2DEntity[] entities, String entityType) 
	{
		Vue2DEntity[] convertedEntities = null;
		int firstPinIndex = -1;
		int validEntities = 0;
		// Find Pin entities and keep track of any other entities
		for (int i = 0; entities != null && i < entities.length; i++) 
		{
			// For a Pin target the loop never breaks, so it just counts the pins.
			if (entities[i].getType().equals(entityType)) 
				validEntities++;
			if (entityType.equals("Pin")) 
				continue;
			if (entities[i].getType().equals("Pin")) 
			{
				firstPinIndex = i;
				break;
			}
		}
		if (firstPinIndex != -1) 
		{
			// Force mapping onto component or net table
			ArrayList convertedArray = new ArrayList();
			for (int i = 0; i < entities.length; i++) 
			{

				Vue2DEntity entity = null;
				if (!entities[i].getType().equals("Pin")) 
				{
					entity = entities[i].getType().equals(entityType) ? entities[i] : null;
				} 
				else if (getEntityTypeName().equals("Net")) 
				{
					entity = findNetEntity(entities[i]);
				} 
				else 
				{
					entity = findOwnerEntity(entities[i]);
				}
				convertedArray.add(entity);  // add null also
			}
			if (convertedArray.size() > 0) 
			{
				convertedEntities = (Vue2DEntity[])convertedArray.
															 toArray(new Vue2DEntity[convertedArray.size()]);
			}
		} 
		else if (validEntities > 0) 
		{
			// Use entities as is
			convertedEntities = new Vue2DEntity[validEntities];
			int index = 0;
			for (int i = 0; entities != null && i < entities.length; i++) 
			{
				if (entities[i].getType().equals(entityType)) 
				{
					convertedEntities[index++] = entities[i];
				}
			}
		}
		return convertedEntities;
	}

	/**
	 * Compares position by position, so the same entities in a different row order count as
	 * differing. A null or empty new selection equals an empty row selection.
	 */
	private boolean selectionDiffers(Vue2DEntity[] newEntities, int[] selectedRows, 
														EntityTableModel model) 
	{
		int newEntitiesLength = newEntities == null ? 0: newEntities.length;
		int rowSize = selectedRows == null ? 0 : selectedRows.length;
		if (newEntitiesLength != rowSize)
			return true;

		if (newEntitiesLength != 0) {
			for (int i = 0; i < rowSize; i++) 
			{
				if (model.getEntity(selectedRows[i]) != newEntities[i]) 
					return true;
			}
		}
		return false;
	}

	/**
	 * Walks up the parents until a Component Instance or Net is reached. If neither is found, the
	 * topmost ancestor is returned, or the pin itself when it has no parent.
	 */
	private Vue2DEntity findOwnerEntity(Vue2DEntity pinEntity) 
	{
		Vue2DEntity selectedEntity = pinEntity;

		while (selectedEntity.getParent() != null) 
		{
			selectedEntity = selectedEntity.getParent();
			if (selectedEntity.getType().equals("Component Instance") ||selectedEntity.getType().equals("Net")) 
			{
				break;
			}
		}
		return selectedEntity;
	}

	/**
	 * Returns the first Net whose name equals the pin's Net attribute, or null. A pin without that
	 * attribute gives null.
	 */
	private Vue2DEntity findNetEntity(final Vue2DEntity pinEntity) 
	{
		final Vector matchingEntities = new Vector();
		Vue2DEntityEnumerator entityEnumerator = new Vue2DEntityEnumerator() 
		{

			public int getNumTypes() {
				return 1;
			}

			public String getType(int index) {
				return "Net";
			}

			public int getNumEntities(String entity) {
				return -1;
			}

			public String getEntityName(String entity, int item) {
				return null;
			}

			public void nextEntity(Vue2DEntity entity) 
			{
				if (pinEntity.getAttribute("Net") != null && pinEntity.getAttribute("Net").equals(entity.getName())) 
				{
					matchingEntities.addElement(entity);
				}
			}
		};
		getPerformer().getController().get2DController().enumEntities(entityEnumerator);
		// If several nets share the name, the first one enumerated is used.
		return matchingEntities.size() > 0 ?(Vue2DEntity)matchingEntities.elementAt(0) : null;
	}

	/**
	 * Enables or disables the component and pin tables depending on whether
	 * the collaboration mode has the view locked.
	 */
	protected void setEnabledByCurrentState() {
		boolean enabled = true;
		if (isInClbModeAndViewLocked()) {
			enabled = false;
		}
		if (this.componentTable != null) {
			componentTable.setEnabled(enabled);

		}
		if (pinTable != null) {
			pinTable.setEnabled(enabled);
		}
	}
}
