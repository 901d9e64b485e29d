/*
 * Shows the layers of the 2D view in a non-modal dialog and lets the user edit their visibility,
 * colour, polarity and order, and save named layer sets. Layer entities, preset sets and custom
 * sets are loaded from the 2D controller into modifiersByName, keyed by set name; the combo box
 * picks which array LogicalModel shows. When a physical layer matrix entity exists, a second table
 * groups the same layers by row and column, and PhysicalModel works out its states from
 * LogicalModel's modifiers. Edits to a preset are first moved into the User Defined entry. Apply
 * then sends the chosen set to the controller and performer and queues a job that writes the layer
 * states.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.ColorChooserListener;
import com.melsanor.dialogs.ColorDialog;
import com.melsanor.dialogs.ColorPickerPopup;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.EcadActionViewLayers;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTransferHandler;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.mrkaction.ColorIcon;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
* Dialog for viewing and editing the ECAD layers (visibility, colour, polarity,
* order) and the layer sets they belong to.
*/

public class EcadLayersDialog extends VueBasicDialog implements CChangeListener,
    VueModelListener {

    /**
     * Attribute keys on the PHYSICALLAYERMATRIX entity that hold its row and column name arrays;
     * loadPhysicalMatrix casts both values to String[].
     */
    private static final String ROW_DEFS_KEY = "PLMATRIX_ROWDEFS";
    private static final String COLUMN_DEFS_KEY = "PLMATRIX_COLUMNDEFS";
    /**
     * Attribute names on each LAYER entity naming its physical row and column.
     * getLayerAttributeNames keeps them out of the logical table. PhysicalModel matches them
     * against the matrix row and column names to find the layers behind each cell.
     */
    private static final String ROW_ATTRIBUTE = "PLMATRIXROW";
    private static final String COLUMN_ATTRIBUTE = "PLMATRIXCOLUMN";
    /**
     * Order matters: buttonAction gets index 0 for APPLY, 1 for CLOSE and 2 for HELP, and
     * setReadOnly disables action button 0, the Apply button.
     */
    private static final String[] BUTTON_LABELS = {"APPLY", "CLOSE", "HELP"};

    /**
     * Combo entry for the working copy of the layer state. refreshLayerSetCombo adds it after the
     * presets and before the custom sets. copyToUserDefined and saveLogicalEdits move edits into
     * its map entry.
     */
    public static final String USER_DEFINED = "User Defined";

    // Menu item names.  Various places in this class use these IDs so be careful when changing.

    private static final String VISIBILITY_MENU_ITEM = "ECAD_LAYERS_VISIBILITY";
    private static final String POLARITY_MENU_ITEM = "ECAD_LAYERS_POLARITY";
    private static final String MOVE_UP = "MOVE_UP";
    private static final String MOVE_DOWN = "MOVE_DOWN";
    private static final String SELECT_ALL = "SELECT_ALL";
    private static final String SELECT_NONE = "SELECT_NONE";
    private static final String MODIFY_COLOR = "MODIFY_COLOR";
    private static final String BRING_TO_FRONT = "BRING_TO_FRONT";

    public static final String VISIBILITY = "VISIBILITY";

    /**
     * LAYER attribute names with their own handling: VISIBILITY, COLOUR and POLARITY get icon
     * column titles and dedicated columns in LogicalModel, while PRINTABLE is left out of the
     * table.
     */
    public static final String PRINTABLE = "PRINTABLE";
    public static final String COLOUR = "COLOUR";
    public static final String POLARITY = "POLARITY";
    /**
     * Preferred pixel width of physical column 0, which holds the row names together with the All
     * pre-selector checkbox.
     */
    private static final int PHYSICAL_COLUMN_WIDTH = 120;

    // dialog size kept between openings
    private static Dimension savedSize = null;

    // panels
    private CPanel logicalPanel;
    private CLabel infoLabel;
    private CTable logicalTable;
    private LogicalModel logicalModel;

    private CPanel physicalPanel;
    private CTable physicalTable;
    private PhysicalModel physicalModel;
    /**
     * One tri-state header checkbox per physical column, including All. refreshColumnState sets
     * their states by column index, and HeaderMouseListener reads them to decide whether a click
     * checks or unchecks a column.
     */
    private Object[] columnHeaders;
    /**
     * Physical matrix row and column names. A null row array means no physical panel and no split
     * pane are built.
     */
    private String[] physicalRowDefs;
    private String[] physicalColumnDefs;

    private CComboBox layerSetCombo;
    private CButton addButton;
    private CButton deleteButton;

    // tool-panel
    private CPanel buttonPanel;
    private CButton bringToFrontButton;
    private CButton moveUpButton;
    private CButton moveDownButton;
    private CButton visibilityButton;
    private CButton colorButton;
    private CButton polarityButton;

    /**
     * One popup shared by both tables; it is created on the first attachPopupMenu call and reused
     * for the second table.
     */
    private CPopupMenu popupMenu = null;
    /**
     * Table on which the popup was last opened; Select All and Select None act on it. Null when
     * the popup was opened read-only or outside a table.
     */
    private CTable contextTable = null;
    private CSplitPane splitPane = null;
    /**
     * Divider position as a fraction of the usable split height. It is recorded when a panel
     * collapses while both were visible, and reused as the resize weight when expanding brings
     * both back.
     */
    private double splitRatio = .5;

    private EcadActionViewLayers viewLayers;
    /**
     * Name to select the next time the combo is refilled. It is set from the controller on
     * restore, by applyChanges, and set to USER_DEFINED when the current custom set is deleted.
     */
    private String currentLayerSet = null;
    /**
     * Preset set names in the order loadLayerSets met the LAYERSET entities; they are listed first
     * in the combo.
     */
    private Vector layerSetNames = new Vector();
    /**
     * Custom set names. loadCustomLayerSets removes their old entries from modifiersByName before
     * it refills this vector, so a set that no longer exists does not stay in the map.
     */
    private Vector customLayerSetNames = new Vector();
    /**
     * All LAYER entities. LayerModifier.entityIndex values index into this array. Null means no
     * layers were found, and refreshLayers then returns at once.
     */
    private Vue2DEntity[] layerEntities = null;
    /**
     * Maps a layer-set name to its LayerModifier array. It holds the presets, the custom sets and
     * the USER_DEFINED entry, and refreshLayers creates it afresh.
     */
    private Hashtable modifiersByName = null;

    /**
     * Set once the presets and user-defined state have loaded. applyCurrentLayerSet does nothing
     * before then, and onModelEvent retries refreshLayers while it is false.
     */
    private boolean initialized = false;
    /**
     * Set at the end of buildDialog. setReadOnly touches components only after this, and
     * buildDialog reapplies a read-only flag that was set earlier.
     */
    private boolean built = false;
    private boolean readOnly = false;

    /**
     * Flip state and view extents taken from an applied partial layer set. -1 and null mean
     * applyChanges sends nothing to the performer. LogicalModel.clearHighlight resets both on any
     * edit.
     */
    private int flipState = -1;
    private PAN_CtlRange viewExtents = null;

    /**
     * Icon names loaded through loadIcon; releaseIcons hands each back to IconCache on close.
     */
    private Vector iconNames = new Vector();

    /**
     * True while the logical rows are in their original order. LogicalModel keeps it in step with
     * rowOrder. updateButtonStates and the popup use it to offer move up/down and dragging only
     * then.
     */
    private boolean defaultOrder = true;
    /**
     * Set when a click on the logical table clears the physical selection. The physical table
     * action that the clear raises then does not re-select logical rows.
     */
    private boolean suppressPhysicalSync = false;

    /**
     * Registers the dialog as a model listener, which close removes again. The dialog is placed at
     * the screen position of the active view's client area. The components themselves are built
     * later in buildDialog.
     */
    public EcadLayersDialog(Window parent, EcadActionViewLayers actionViewLayer) {

        super(parent, "LAYERS", null, BUTTON_LABELS,
            false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        getFrame().getVueEventBroadcaster().addModelListener(this);

        setModal(false);
        setResizable(true);
        setViewLayers(actionViewLayer);
        setLocation(getFrame().getActiveView().getCurrentBean().getClientArea().getLocationOnScreen());
        // Keeps the dialog from shrinking below its minimum size; see MyComponentListener.
        addComponentListener(new MyComponentListener());
    }

    /**
     * Loads layer entities and the physical matrix before building panels, because
     * hasPhysicalLayers decides whether a split pane with the physical table exists. Panel
     * visibility comes from the ECAD profile keys that close writes back. Ends by filling the
     * combo and models through refreshLayers.
     */
    protected void buildDialog() {
        super.buildDialog();
        loadLayerEntities();
        loadPhysicalMatrix();

        buttonPanel = createToolbar();
        infoLabel = GUIFactory.createLabel("   ");
        logicalPanel = createLogicalPanel();

        // With no profile entry, the logical panel starts collapsed and the physical panel (below)
        // starts expanded.
        boolean logicalActive = getPerformer().getProfile().getBoolean("ECAD","LogicalLayers",false);
        logicalPanel.setVisible( logicalActive);
        infoLabel.setVisible(false);

        CPanel logicalCollapsible = createCollapsiblePanel(logicalPanel,getResource("LOGICAL_LAYERS"));

        CPanel collapsible;
        if( hasPhysicalLayers() ) {

            physicalPanel = createPhysicalPanel();
            boolean physicalActive = getPerformer().getProfile().getBoolean("ECAD","PhysicalLayers",true);
            physicalPanel.setVisible( physicalActive);

            // The info label is shown only while the physical panel is open and the logical panel
            // is collapsed.
            infoLabel.setVisible( physicalActive && !logicalActive);

            CPanel physicalCollapsible = createCollapsiblePanel(physicalPanel,getResource("PHYSICAL_LAYERS"));

            // Physical panel goes first in the split pane and logical second, each wrapped in its
            // collapsible header.
            splitPane = GUIFactory.createSplitPane(1, physicalCollapsible, logicalCollapsible );
            splitPane.setResizeWeight(.5);
            splitPane.setDividerSize(6);
            splitPane.setDividerBorder(null);

            collapsible = GUIFactory.createPanel( new GridLayout());
            collapsible.add(splitPane);
        }
        else {
            collapsible = logicalCollapsible;
        }

        // Hides the tool button column when no panel is expanded.
        updateLogicalVisibility();

        CPanel mainPanel = GUIFactory.createPanel( new BorderLayout(5,5));
        mainPanel.add( createLayerSetPanel(), BorderLayout.PAGE_START);
        mainPanel.add( collapsible, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.LINE_END);

        // Without a physical matrix the info label is never added, so it stays hidden and
        // setInfoLabel writes nothing.
        if( splitPane!= null)
            mainPanel.add(infoLabel, BorderLayout.PAGE_END);

        addToCenter(mainPanel);
        built = true;

        // setReadOnly may have run before the components existed; applying it again now reaches
        // them.
        if (readOnly) {
            setReadOnly(readOnly);
        }
        // Fills the combo and both models; if any set names a layer with no entity, the dialog
        // stays uninitialised until a later model event.
        refreshLayers();
    }

    /**
     * Restores the size from the last close. It then sets the split weight so one open panel gets
     * all extra space: 1 when only physical is open, 0 when only logical is, 0.5 when both or
     * neither are. pack runs only when there is no saved size.
     */
    public void show() {
        super.show();
       if( savedSize != null)
        {
            setSize(savedSize);
        }

        if( splitPane != null) {

            boolean physicalVisible = physicalPanel.isVisible();
            boolean logicalVisible = logicalPanel.isVisible();
            double resizeWeight = 0.5;
            if( physicalVisible || logicalVisible) {
                if( logicalVisible && physicalVisible)
                    resizeWeight = 0.5d;
                else if(physicalVisible)
                    resizeWeight = 1d;
                else if(logicalVisible)
                    resizeWeight = 0d;

            }
            splitPane.setResizeWeight(resizeWeight);
            splitPane.resetToPreferredSizes();
        }

        if(savedSize == null)
            pack();
    }

    /**
     * Clamps any requested size to at least 400 by 200 before passing it on; for example 300 by
     * 500 becomes 400 by 500.
     */
    public void setSize(Dimension d) {
        if(d.width < 400 || d.height < 200)
            d = new Dimension(Math.max(400,d.width),Math.max(200,d.height));
        super.setSize(d);
    }

    /**
     * Logical layer table. buildLogicalModel later sets multiple selection; MyTransferHandler
     * turns drags into row moves, and the shared popup is attached.
     */
    private CPanel createLogicalPanel()
    {
        logicalTable = GUIFactory.createTable();
        logicalTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        logicalTable.setColumnReorderingAllowed(false);
        // Clicks on the table reach dialogAction. That method takes no action for this source but
        // still refreshes the toolbar states from the new selection.
        logicalTable.addActionListener(this);
        logicalTable.setNonEditableCellEnabled(false);
        logicalTable.setDeselectionEnabled(false);
        logicalTable.setTransferHandler(new MyTransferHandler());
        logicalTable.setDragEnabled(true);

        // layers table
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setOpaque( true);
        scrollPane.setMinimumSize( new Dimension( 50, 100));
        scrollPane.setPreferredSize( new Dimension( 200, 100));
        scrollPane.setViewportView(logicalTable);


        CPanel panel = GUIFactory.createPanel( new BorderLayout());
        panel.setBorder( GUIFactory.createEmptyBorder( new Insets( 5, 0, 0, 0)));
        panel.add(scrollPane, BorderLayout.CENTER);

        attachPopupMenu( logicalTable);

        return panel;
    }

    /**
     * Physical table with single-row selection. Selecting a row selects the matching logical
     * layers through dialogAction, and clicking a column header toggles that whole column.
     */
    private CPanel createPhysicalPanel()
    {
        physicalTable = GUIFactory.createTable();
        physicalTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        physicalTable.setColumnReorderingAllowed(false);
        physicalTable.setColumnReorderingAllowed(false);
        physicalTable.addActionListener(this);
        physicalTable.addTableHeaderMouseListener(new HeaderMouseListener());
        physicalTable.setNonEditableCellEnabled(false);
        physicalTable.setDeselectionEnabled(false);
        physicalTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setOpaque( true);
        scrollPane.setMinimumSize( new Dimension( 50, 100));
        scrollPane.setPreferredSize( new Dimension( 200, 100));
        scrollPane.setViewportView(physicalTable);

        CPanel panel = GUIFactory.createPanel( new BorderLayout());
        panel.setBorder( GUIFactory.createEmptyBorder( new Insets( 0, 0, 5, 0)));
        panel.add(scrollPane, BorderLayout.CENTER);

        attachPopupMenu( physicalTable);
        return panel;
    }

    /**
     * Top strip: the set combo stretches in the centre, and the add and delete buttons for custom
     * sets sit at the end.
     */
    private CPanel createLayerSetPanel()
    {
        CLabel label = GUIFactory.createLabel(getResource("ECAD_LAYER_SET"));
        layerSetCombo = GUIFactory.createComboBox();
        layerSetCombo.setPreferredSize(new Dimension(80, 20));
        layerSetCombo.addActionListener(this);
        CPanel panel = GUIFactory.createPanel( new BorderLayout( 5, 5));
        panel.add(label, BorderLayout.LINE_START);
        panel.add(layerSetCombo, BorderLayout.CENTER);
        CPanel comboPanel = panel;

        // add & delete
        panel = GUIFactory.createPanel(new GridLayout());

        // Both buttons route through dialogAction; the delete button's enablement is recomputed
        // from isCustomLayerSet in updateButtonStates.
        addButton = buildButton("ECAD_ADD");
        addButton.addActionListener(this);
        deleteButton = buildButton("ECAD_DELETE");
        deleteButton.addActionListener(this);
        panel.add(addButton);
        panel.add(deleteButton);

        CPanel layerSetPanel = GUIFactory.createPanel( new BorderLayout( 5, 5));
        layerSetPanel.add(comboPanel, BorderLayout.CENTER);
        layerSetPanel.add(panel, BorderLayout.LINE_END);

        return layerSetPanel;
    }

    /**
     * Builds the vertical column of tool buttons. Icons and tooltips come from dialog string
     * resources through getIcon and getToolTip. The polarity button starts hidden and is shown by
     * getLayerAttributeNames only when the LAYER definition has a POLARITY attribute.
     */
    private CPanel createToolbar()
    {
        // buttons
        bringToFrontButton = buildButton("");
        moveUpButton = buildButton("");
        moveDownButton = buildButton("");
        visibilityButton = buildButton("");
        colorButton = buildButton("");
        polarityButton = buildButton("");

        bringToFrontButton.setBorder(null);
        moveUpButton.setBorder(null);
        moveDownButton.setBorder(null);
        colorButton.setBorder(null);
        polarityButton.setBorder(null);

        bringToFrontButton.setIcon(getIcon("BRING_TO_FRONT_BUTTON"));
        moveUpButton.setIcon(getIcon("UP_ARROW_BUTTON"));
        moveDownButton.setIcon(getIcon("DOWN_ARROW_BUTTON"));
        visibilityButton.setIcon(getIcon("ECAD_TITLE_VISIBLE"));
        colorButton.setIcon(getIcon("ECAD_TITLE_COLOR"));
        polarityButton.setIcon(getIcon("ECAD_TITLE_POLARITY"));

        bringToFrontButton.setToolTipText(getToolTip("BRING_TO_FRONT_BUTTON"));
        moveUpButton.setToolTipText(getToolTip("UP_ARROW_BUTTON"));
        moveDownButton.setToolTipText(getToolTip("DOWN_ARROW_BUTTON"));
        visibilityButton.setToolTipText(getResource("TOGGLE_VISIBILITY"));
        colorButton.setToolTipText(getToolTip("ECAD_TITLE_COLOR"));
        polarityButton.setToolTipText(getToolTip("ECAD_TITLE_POLARITY"));

        bringToFrontButton.setPreferredSize( new Dimension( 25, 25));
        moveUpButton.setPreferredSize( new Dimension( 25, 25));
        moveDownButton.setPreferredSize( new Dimension( 25, 25));
        visibilityButton.setPreferredSize( new Dimension( 25, 25));
        colorButton.setPreferredSize( new Dimension( 25, 25));
        polarityButton.setPreferredSize( new Dimension( 25, 25));

        bringToFrontButton.addActionListener(this);
        moveUpButton.addActionListener(this);
        moveDownButton.addActionListener(this);
        visibilityButton.addActionListener(this);
        colorButton.addActionListener(this);
        polarityButton.addActionListener(this);

        // button panel
        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        buttonPanel.add(bringToFrontButton);
        buttonPanel.add(moveUpButton);
        buttonPanel.add(moveDownButton);
        buttonPanel.add(visibilityButton);
        buttonPanel.add(colorButton);
        buttonPanel.add(polarityButton);

        polarityButton.setVisible(false);

        return buttonPanel;
    }

    private EcadActionViewLayers getViewLayers() {
        return viewLayers;
    }

    public void setViewLayers(EcadActionViewLayers actionViewLayer) {
        viewLayers = actionViewLayer;
    }

    /**
     * Only records the name; it takes effect the next time refreshLayerSetCombo runs.
     */
    public void setCurrentLayerSet2(final String name) {
        currentLayerSet = name;
    }

    /**
     * Needs layer entities; if any preset or the current state names an unknown layer, the dialog
     * stays uninitialised and onModelEvent retries.
     */
    private synchronized void refreshLayers() {
        if (layerEntities == null) {
            return;
        }
        // A fresh map each time, so presets, user-defined and custom entries are all reloaded.
        modifiersByName = new Hashtable(5);
        // captureUserDefined runs only if every preset loaded; custom sets are loaded only after
        // both succeed.
        if (loadLayerSets() && captureUserDefined()) {

            loadCustomLayerSets();
            initialized = true;
            refreshLayerSetCombo();
            refreshModels();
        }
        updateButtonStates();
    }

    /** returns success */
    private boolean loadLayerEntities()
    {
        Vue2DEntityEnumeratorImpl enumLayers = new Vue2DEntityEnumeratorImpl();
        enumLayers.addType("LAYER");
        getController2().enumEntities(enumLayers);
        Vector v = enumLayers.getEntities();
        if (v.size() > 0)
        {
            layerEntities = new Vue2DEntity[ v.size()];
            v.copyInto(layerEntities);
        } else {
            layerEntities = null;
        }
        return layerEntities != null;
    }

    /** returns success */
    private boolean loadPhysicalMatrix()
    {
        Vue2DEntityEnumeratorImpl enumMatrix= new Vue2DEntityEnumeratorImpl();
        enumMatrix.addType("PHYSICALLAYERMATRIX");
        getController2().enumEntities(enumMatrix);
        Vector v = enumMatrix.getEntities();
        if( v.size() > 0) {
            Vue2DEntity physicalLayerMatrix = (Vue2DEntity)v.elementAt(0);
            physicalRowDefs = (String[])physicalLayerMatrix.getAttribute( ROW_DEFS_KEY);
            physicalColumnDefs = (String[])physicalLayerMatrix.getAttribute( COLUMN_DEFS_KEY);
        }
        else {
            physicalRowDefs = null;
            physicalColumnDefs = null;
        }
        // Row defs without column defs still make a physical matrix, with no columns.
        if( physicalRowDefs != null && physicalColumnDefs == null) {
            physicalColumnDefs = new String[0];
        }

        return physicalRowDefs != null ;
    }

    /**
     * Logical first: the physical model reads logicalModel's entities and modifiers for every
     * state it computes.
     */
    private void refreshModels()
    {
        buildLogicalModel();
        buildPhysicalModel();
    }

    private boolean hasPhysicalLayers() {
            return physicalRowDefs != null;
        }

    /**
     * Rebuilds the physical model and its header checkboxes from the stored row and column names;
     * without a physical matrix it does nothing.
     */
    private void buildPhysicalModel()
    {
        if( !hasPhysicalLayers())
            return;
        String[] physicalRows = physicalRowDefs;

        String[] physicalColumns = physicalColumnDefs;

        // Add an additional column to act as a pre-selector for each row in the physical layer matrix.
        // All addresses to the physical matrix columndefs therefore index one position to the next.

        String[] matrixColumns = new String[physicalColumns.length + 1];
        matrixColumns[0] = getResource("ALL");  // pre-selector
        System.arraycopy(physicalColumns, 0, matrixColumns, 1, physicalColumns.length);
        physicalColumns = matrixColumns;

        // Constructing the model computes all row states at once from the current logical
        // modifiers.
        physicalModel = new PhysicalModel(physicalRows, physicalColumns);
        physicalTable.setModel(physicalModel);

        // set columns
        columnHeaders = new Object[physicalColumns.length];
        // One tri-state checkbox per column title, with All at index 0; refreshColumnState later
        // sets each by its column index.
        for (int i=0; i<physicalColumns.length; i++)
        {
            CTriStateCheckBox col = GUIFactory.createTriStateCheckBox();
            col.setText(physicalColumns[i]);
            columnHeaders[i] = col;
        }
        physicalTable.setColumnTitles(columnHeaders);
        physicalTable.setPreferredColumnWidth(0,PHYSICAL_COLUMN_WIDTH);
        // Header states need logicalModel, which refreshModels has just built.
        physicalModel.refreshAllColumnStates();
    }

    /**
     * Builds the logical model for the combo's current set. Column 0 is the blank order column.
     * Icon columns get width 35; text columns get 75 at index 0, 160 at index 1 and 80 after.
     */
    private void buildLogicalModel()
    {
        String[] columns = getLayerAttributeNames();
        logicalModel = new LogicalModel(columns, layerEntities, getCurrentModifiers());
        logicalTable.setModel(logicalModel);
        logicalTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        logicalTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        if (columns != null && columns.length > 0) {
            int[] dragging = new int[ columns.length];
            Object[] columnTitles = new Object[columns.length];
            for (int i=0;i<columns.length;i++) {



                columnTitles[i] = null;
                String name = columns[i];
                // Columns named VISIBILITY, COLOUR or POLARITY show an icon title instead of their
                // name.
                if (name.equals(VISIBILITY)) {
                    columnTitles[i] = getIcon("ECAD_TITLE_VISIBLE");
                } else if (name.equals(COLOUR)) {
                    columnTitles[i] = getIcon("ECAD_TITLE_COLOR");
                } else if (name.equals(POLARITY)) {
                    columnTitles[i] = getIcon("ECAD_TITLE_POLARITY");
                }

                int w = 35;
                if( columnTitles[i] == null ) {
                    columnTitles[i] = name;
                    switch(i) {
                         case 0 : w = 75; break;
                         case 1 : w = 160; break;
                         default : w = 80;
                    }
                }

                logicalTable.setPreferredColumnWidth(i,w);
                // getColumnClass reads row 0, so Boolean columns are found from the first layer's
                // values. They are marked -1 in the drag list, while other columns pass their own
                // index.
                dragging[i] = Boolean.class.equals(logicalModel.getColumnClass(i)) ? -1 : i;

            }
            logicalTable.setColumnTitles(columnTitles);
            logicalTable.setDragEnabledColumns( dragging);
        }
    }

    /**
     * A dialog string resource holds parts read in sequence; the first part is skipped and the
     * icon name is the second.
     */
    private final CIcon getIcon( final String dialogStringName) {

        final StringBuffer buf = Resources.loadDialogStringBuffer(dialogStringName);
        Resources.nextPart(buf);
        return loadIcon( Resources.nextPart(buf));
    }

    /**
     * Only icons that actually loaded are recorded, so releaseIcons releases one entry per
     * successful load.
     */
    private final CIcon loadIcon( final String iconName) {

        CIcon icon = IconCache.loadIcon(iconName);
        if(icon != null)
            iconNames.addElement( iconName);
        return icon;
    }

    /**
     * The tooltip is the third part of the same resource; a missing part gives an empty tooltip.
     */
    private final String getToolTip( final String dialogStringName) {
        final StringBuffer buf = Resources.loadDialogStringBuffer(dialogStringName);
        Resources.nextPart(buf);
        Resources.nextPart(buf);
        String toolTip = Resources.nextPart(buf);
         return toolTip != null ? toolTip : "";
    }

    private void releaseIcons() {
        Enumeration e = iconNames.elements();
        while(e.hasMoreElements())
            IconCache.releaseIcon((String)e.nextElement());
        iconNames.removeAllElements();
    }

    /**
     * Table columns are the LAYER definition's attributes minus IDENTIFIER, the physical row and
     * column attributes and PRINTABLE. A blank order column is added first. Meeting POLARITY also
     * reveals the polarity button and menu item, so popupMenu must already exist from
     * createLogicalPanel.
     */
    private String[] getLayerAttributeNames() {
        Vector v = new Vector();
        Vue2DEntityDefinition def = getController2().getEntityDefinition("LAYER");
        if (def != null) {
            Enumeration attributes = def.getAttributes();
            while (attributes.hasMoreElements()) {
                Vue2DEntityDefinitionAttribute att = (Vue2DEntityDefinitionAttribute) attributes.nextElement();
                String name = att.getName();
                if("IDENTIFIER".equals(name))
                    continue;
                if(ROW_ATTRIBUTE.equals(name))
                    continue;
                if(COLUMN_ATTRIBUTE.equals(name))
                    continue;
                if(PRINTABLE.equals(name))
                    continue;
                if(POLARITY.equals(name)) {
                    // Polarity controls are shown only when the LAYER definition has a POLARITY
                    // attribute; the item after the polarity menu item is its separator.
                    polarityButton.setVisible(true);
                    // find the polarity menu item and make sure it is visible
                    Component cmp[] = popupMenu.getComponents();
                    for(int i=0; i< cmp.length; i++) {
                        if(POLARITY_MENU_ITEM.equals(cmp[i].getName())){
                            cmp[i].setVisible(true);
                            cmp[i+1].setVisible(true);  // This should be the separator.
                            break;
                        }
                    }
                }
                v.addElement(name);
            }
        }
        // Leading blank column, which shows the row order.
        v.insertElementAt("  ",0);
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    /**
     * Returns the array stored under the combo's current name, or null when that name has no
     * entry.
     */
    private LayerModifier[] getCurrentModifiers() {

        String name = (String) layerSetCombo.getCSelectedItem();
        LayerModifier[] mods = (LayerModifier[]) modifiersByName.get(name);
        return mods;
    }

    /**
     * Replaces the map entry for the combo's current name; applyChanges uses it to keep the
     * on-screen order.
     */
    private void setCurrentModifiers(LayerModifier[] mods) {
        String layerSet = (String) layerSetCombo.getCSelectedItem();
        modifiersByName.put(layerSet, mods);
    }

    /**
     * The listener is removed while refilling, so adding items does not reach dialogAction. The
     * final setSelectedItem runs with the listener attached again.
     */
    private void refreshLayerSetCombo()
    {
        layerSetCombo.removeActionListener(this);
        layerSetCombo.removeAllItems();
        for (int i=0;i<layerSetNames.size();i++)
        {
            layerSetCombo.addItem(layerSetNames.elementAt(i));
        }
        layerSetCombo.addItem(USER_DEFINED);
        for (int i=0;i<customLayerSetNames.size();i++)
        {
            layerSetCombo.addItem(customLayerSetNames.elementAt(i));
        }
        layerSetCombo.addActionListener(this);

        if (currentLayerSet != null)
        {
            layerSetCombo.setSelectedItem(currentLayerSet);
        }
    }

    /**
     * Fails if the performer reports a layer not present in layerEntities; refreshLayers then
     * leaves the dialog uninitialised.
     */
    private boolean captureUserDefined()
    {
        PAN_LAYER[] layers = getPerformer().getLayersState();
        LayerModifier[] mods = new LayerModifier[layers.length];
        for (int i=0;i<mods.length;i++)
        {
            if( indexOfLayer(layers[i].getName()) < 0) {
                return false;
            }

            mods[i] = new LayerModifier(
                layers[i].getID(),
                layers[i].getName(),
                layers[i].getState()!=0,
                layers[i].isPrintable(),
                toColor(layers[i].getColor()),
                layers[i].getPolarity(),
                indexOfLayer(layers[i].getName()));
        }

        modifiersByName.put(USER_DEFINED, mods);
        return true;
    }

    /**
     * Loads each preset's modifiers into the map and its name into layerSetNames. One preset
     * naming an unknown layer makes loadModifiers return null, and that ends the whole load as a
     * failure.
     */
    private boolean loadLayerSets()
    {
        Vue2DEntityEnumeratorImpl enumLayerSets = new Vue2DEntityEnumeratorImpl();
        enumLayerSets.addType("LAYERSET");
        getController2().enumEntities(enumLayerSets);
        Vector v = enumLayerSets.getEntities();
        if (v!=null)
        {
            for (int i=0;i<v.size();i++)
            {
                Vue2DEntity layerSetEntity = (Vue2DEntity) v.elementAt(i);
                String name = layerSetEntity.getName();
                LayerModifier[] mods = loadModifiers(layerSetEntity, true);
                if (mods == null) {
                    return false;
                }
                layerSetNames.addElement(name);
                modifiersByName.put(name,mods);
            }
            return true;
        }
        return false;
    }

    /**
     * Custom sets come from the controller's custom entity store. A custom set whose modifiers
     * cannot be built is left out of both the names and the map.
     */
    private void loadCustomLayerSets()
    {
        Vue2DEntityEnumeratorImpl enumLayerSets = new Vue2DEntityEnumeratorImpl();
        enumLayerSets.addType("LAYERSET");
        getController2().getCustomEntities().enumEntities(enumLayerSets);
        Vector v = enumLayerSets.getEntities();
        for (int i=0;i<customLayerSetNames.size();i++)
        {
            modifiersByName.remove(customLayerSetNames.elementAt(i));
        }
        customLayerSetNames.removeAllElements();
        if (v!=null)
        {
            for (int i=0;i<v.size();i++)
            {
                Vue2DEntity ent = (Vue2DEntity) v.elementAt(i);
                String name = ent.getName();
                LayerModifier[] mods = loadModifiers(ent, false);

                     // Custom layer sets without modifiers are skipped.
                     if(mods != null){
                         customLayerSetNames.addElement(name);
                         modifiersByName.put(name, mods);
                     }
            }
        }
    }

    /**
     * Presets are looked up with getLayerSet and custom sets with getCustomLayerSet. The layers
     * are then converted by toModifiers, which yields null when a layer name is unknown.
     */
    private LayerModifier[] loadModifiers(Vue2DEntity layerSetEntity, final boolean isPreset)
    {
         LayerModifier[] mods = null;
          // A custom layer set that the controller does not know yields null.

        String name = layerSetEntity.getName();
        Vue2DController controller = getController2();
        PAN_LAYER[] layers;

        if( isPreset) {
            layers = controller.getLayerSet(name).getLayers();
        } else {
            LayerSet custom = controller.getCustomLayerSet(name);
            if(custom == null)
                return null;
            layers = custom.getLayers();
        }
        mods = toModifiers(layers);

        return mods;
    }

    /**
     * Linear search by exact name over layerEntities; -1 when no entity matches.
     */
    private int indexOfLayer(String layerName)
    {
        for (int i=0;i<layerEntities.length;i++)
        {
            if (layerEntities[i].getName().equals(layerName))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes a Boolean into one column of every selected row through LogicalModel.setValueAt, so
     * edits to a preset go to user-defined first. For the visibility column the physical states
     * are then recomputed.
     */
    private void setLogicalColumnValue(final int col, final Boolean value)
    {
        int[] selectedRows = logicalTable.getSelectedRows();
        if( selectedRows != null) {

            for(int i=0; i<selectedRows.length; i++) {
                logicalModel.setValueAt( value, selectedRows[i], col);
            }
        }

        if( col ==logicalModel.getVisibilityColumn()) {
            refreshPhysicalModel();
        }
        refreshTables();
    }

    /**
     * Same write as setLogicalColumnValue without the physical refresh; used for polarity, which
     * the physical matrix does not show.
     */
    private void applySelectedRowValue(final int col, final Boolean value)
    {
        int[] selectedRows = logicalTable.getSelectedRows();
        if( selectedRows != null) {
            for(int i=0; i<selectedRows.length; i++) {
                logicalModel.setValueAt( value, selectedRows[i], col);
            }
        }
        refreshTables();
    }

    /**
     * Recomputes physical row states, then header states, from the logical modifiers; does nothing
     * without a physical matrix.
     */
    private void refreshPhysicalModel()
    {
        if(physicalModel != null) {
            physicalModel.refreshAllRowStates();
            physicalModel.refreshAllColumnStates();
            physicalTable.updateLayout();
            repaint();
        }
    }

    /**
     * Moves each selected row up one place, top first, then shifts the selection up by one.
     * Example: rows {2,3} become {1,2}. Nothing moves when the first selected row is already row
     * 0.
     */
    private void moveSelectedUp() {

        int[] selectedRows = logicalTable.getSelectedRows();
        if( selectedRows != null && selectedRows.length > 0) {

            if( selectedRows[0] > 0) {

                logicalTable.clearSelection();
                for(int i=0;i< selectedRows.length; i++) {
                    int row = selectedRows[i];
                    logicalModel.shiftRowUp( row, 1);
                }

                refreshTables();

                for(int i=0;i< selectedRows.length; i++) {
                    selectedRows[i]--;
               }
                logicalTable.setSelectedRows( selectedRows);
            }
        }
    }

    /**
     * Mirror of moveSelectedUp, working from the bottom selected row so neighbouring selected rows
     * do not swap with each other. Example: rows {1,2} of four become {2,3}. Nothing moves when
     * the last selected row is the bottom row.
     */
    private void moveSelectedDown() {

       int[] selectedRows = logicalTable.getSelectedRows();
       if( selectedRows != null && selectedRows.length > 0) {

                if( selectedRows[ selectedRows.length -1] < logicalModel.getRowCount() -1) {

                    logicalTable.clearSelection();
                    for(int i=selectedRows.length -1 ;i>=0; i--) {
                        int row = selectedRows[i];
                        logicalModel.shiftRowDown( row, 1);
                    }

                    refreshTables();

                    for(int i=0;i< selectedRows.length; i++) {
                        selectedRows[i]++;
                   }
                    logicalTable.setSelectedRows( selectedRows);
                }
            }
        }

    /**
     * Colour of the lead selected row, used to seed both colour pickers; null with no selection.
     */
    private Color getSelectedColor(){
        int selectedRow = logicalTable.getSelectedRow();
        if( selectedRow != -1 ){
            return logicalModel.modifiers[ selectedRow].getColor3();
            }
        return null;
    }

    /**
     * Writes the colour to every selected row through the model, so a preset is moved to
     * user-defined first; a null colour changes nothing.
     */
    private void setSelectedColor( final Color c) {
        int[] selections = logicalTable.getSelectedRows();
        if( selections != null  && c != null) {
            final int col = logicalModel.getColourColumn();
            for(int i=0;i<selections.length;i++) {
                int row = selections[i];
                logicalModel.setValueAt( c, row, col); 
            }

            refreshTables();
        }
    }

    /**
     * A partial layer set is merged into the current modifiers and treated as a user-defined edit;
     * other sets replace the modifiers whole and clear flip and extents.
     */
    private void applyCurrentLayerSet()
    {
        if (!initialized)
            return;
        if( logicalModel == null)
            return;
        String action = (String) layerSetCombo.getCSelectedItem();
        LayerSet layerSet = getController2().getLayerSet(action);
        if( layerSet != null && layerSet.isPartial()) {
            // Partial settings are applied to a PAN_LAYER copy of the modifiers on screen, and the
            // result is kept only when applyPartialSettings reports success.
            PAN_LAYER[] layers = toPanLayers(logicalModel.getModifiers());
            if( layerSet.applyPartialSettings( layers)) {
            logicalModel.setModifiers(toModifiers(layers));
            }

            // When a partial layerset is applied we treat it is a change to the user defined layerset.
            // By having the user defined layerset combo applied all toolbar button and popups states
            // are properly modifed because they depend upon the state of the current layerset name
            // not the value of the modifieres.

            copyToUserDefined();
            // Flip and extents wait until applyChanges, which passes them to the performer.
            flipState = layerSet.getFlip();
            viewExtents = layerSet.getExtents();

        } else {
            // The stored array itself is shown, so later edits change that map entry directly.
            logicalModel.setModifiers(getCurrentModifiers());
            flipState = -1;
            viewExtents = null;
        }
        logicalTable.clearSelection();
        logicalTable.updateLayout();
        refreshPhysicalModel();
    }

    /**
     * Opens the colour popup at point p relative to cmp, seeded with the lead row's colour. The
     * chosen colour goes to every selected row and is echoed in the info label with a swatch as
     * tall as the bring-to-front icon. Does nothing with no selection.
     */
    private void showColorChooser( final Component cmp, final Point p) {
        int[] selectedRows = logicalTable.getSelectedRows();
        if(selectedRows == null || selectedRows.length == 0)
            return;

        ColorPickerPopup popup = new ColorPickerPopup(this, cmp);
        popup.setCustomColor( getSelectedColor());
        popup.setListener( new ColorChooserListener() {
            public void onColorChosen(Component component, Color color) {
                EcadLayersDialog.this.setSelectedColor( color);
                int size =  EcadLayersDialog.this.bringToFrontButton.getCIcon().getIconHeight();
                ColorIcon colorIcon = new ColorIcon( color, Color.lightGray, size);
                EcadLayersDialog.this.setInfoLabel("ECAD_MODIFY_COLOR_MSG", colorIcon);
            }
        });
        popup.showPopup(p.x, p.y);
    }

    /**
     * Returns the input dialog's text unchanged; addLayerSet treats null and blank text as
     * cancelled.
     */
    private String promptNewLayerSetName() {
        String name = GUIFactory.createOptionPane().showInputDialog( getPerformersGraphicsSource(),
            getResource("ECAD_LAYERSET_NAME"),
            getResource("ECAD_ADDLAYERSET"),
           3);

        return name;
    }

    /**
     * Checks every combo entry, so preset, user-defined and custom names all count as taken.
     */
    private boolean hasLayerSetNamed( final String name) {
        int itemCount =  layerSetCombo.getItemCount();
        for(int i=0;i<itemCount;i++) {
         String itemName = (String)layerSetCombo.getItemAt(i);
         if(name.equals(itemName))
            return true;
        }
        return false;
    }


    /**
     * Asks again after a duplicate name until the user gives a new one or cancels; blank or
     * cancelled input adds nothing.
     */
    private void addLayerSet()
    {
        String layerSetName = promptNewLayerSetName();
        if (layerSetName != null && !layerSetName.trim().equals(""))
        {
            layerSetName = layerSetName.trim();

            if( !hasLayerSetNamed(layerSetName)) {

                // The new set starts from the modifiers of the set now selected. The map stores a
                // deep copy, so editing the new set leaves the source set unchanged.
                LayerModifier[] mods = getCurrentModifiers();
                PAN_LAYER[] layers = toPanLayers(mods);
                modifiersByName.put(layerSetName, copyModifiers(mods));
                layerSetCombo.addItem(layerSetName);

                // The new name is the last combo item; selecting it and applying shows the copied
                // modifiers.
                layerSetCombo.setSelectedIndex(layerSetCombo.getItemCount() -1);
                applyCurrentLayerSet();
                // The controller receives the PAN_LAYER form of the source modifiers, and view
                // listeners are then notified.
                getController2().addCustomLayerSet(layerSetName, layers);
                getViewLayers().notifyLayersEvent();
                // Recorded as custom so the set can be deleted and so applyChanges saves later
                // edits to the controller.
                customLayerSetNames.addElement(layerSetName);
            }
            else {
                showWarning(getResource("ERROR_LAYERSETNAMEEXISTED"));
                 addLayerSet();
             }
        }
    }

    /**
     * Converts modifiers field by field to PAN_LAYER, with visible as state 1 and the colour in
     * Windows RGB form; null in gives null out.
     */
    private PAN_LAYER[] toPanLayers(LayerModifier[] mods)
    {
        PAN_LAYER[] layers = null;

        if (mods != null)
        {
            layers = new PAN_LAYER[mods.length];
            for (int i=0;i< layers.length;i++)
            {
                layers[i] = new PAN_LAYER();
                layers[i].setID(mods[i].getId());
                layers[i].setName(mods[i].getName2());
                layers[i].setState(mods[i].isVisible() ? (byte)1 : (byte)0);
                layers[i].setColor(Util.jToWinRGB(mods[i].getColor3()));
                layers[i].setPolarity(mods[i].isPolarity());
                layers[i].setPrintable(mods[i].isPrintable2());
            }
        }
        return layers;
    }

    /**
     * Reverse of toPanLayers. Only state 1 counts as visible, unlike captureUserDefined, which
     * accepts any nonzero state. A layer name with no entity makes the whole result null.
     */
    private LayerModifier[] toModifiers(PAN_LAYER[] layers)
    {
        LayerModifier[] mods = null;
        if (layers != null && layers.length >= 0)
        {
            mods = new LayerModifier[layers.length];
            for (int i=0;i<mods.length;i++)
            {
                int index = indexOfLayer(layers[i].getName());
                if( index < 0)
                    return null;
                if( index >= 0) {
                    mods[i] = new LayerModifier(layers[i].getID(), layers[i].getName(), layers[i].getState()==1, layers[i].isPrintable(), toColor(layers[i].getColor()), layers[i].getPolarity(),
                        index);
                }
            }
        }
        return mods;
    }

    /**
     * Deep copy: every modifier is copied with the LayerModifier copy constructor, which also
     * copies its colour.
     */
    private LayerModifier[] copyModifiers(LayerModifier[] mods)
    {
        LayerModifier[] ret = new LayerModifier[mods.length];
        for (int i=0;i<mods.length;i++)
        {
            ret[i] = new LayerModifier(mods[i]);
        }
        return ret;
    }

    /**
     * Acts only on custom set names; preset and user-defined names fall through unchanged. After
     * removal the combo falls back to USER_DEFINED. If the deleted set was the controller's
     * current set, the controller and currentLayerSet switch to USER_DEFINED too.
     */
    private void deleteLayerSet(String layerSetName)
    {
        boolean deleted = false;
        for (int i=0;i<customLayerSetNames.size();i++)
        {
            if (layerSetName.equals((String) customLayerSetNames.elementAt(i)))
            {
                layerSetCombo.removeItem(layerSetName);
                customLayerSetNames.removeElement(layerSetName);
                deleted = true;
                break;
            }
        }
        if (deleted)
        {
            Vue2DController controller = getController2();
            controller.removeCustomLayerSet(layerSetName);
            modifiersByName.remove(layerSetName);
            layerSetCombo.setSelectedItem(USER_DEFINED);

            if( layerSetName.equals(controller.getCurrentLayerSet())) {
                currentLayerSet = USER_DEFINED;
                controller.setCurrentLayerSet(USER_DEFINED);
            }
            applyCurrentLayerSet();
            getViewLayers().notifyLayersEvent();
        }
    }

    // --------------------------------------------------
    // behaviour methods
    // --------------------------------------------------

    /**
     * Handles the logic of the three buttons in the dialog.
     *
     * @param btn identifies which button was clicked.
     */
    protected void buttonAction(int btn) {
        switch (btn) {
            case 0: // applying changes also clears the info label
                applyChanges();
                repaint();
                clearInfoLabel();
                break;
            case 1: // close
                close();
                break;
            case 2:
                getFrame().help();
                break;
        }
    }

    /**
     * Stores the flag for buildDialog. Once built, it enables or disables the logical table,
     * combo, Apply, add/delete, move and the visibility and colour buttons. The popup also checks
     * readOnly when it opens.
     */
    public void setReadOnly(boolean flag) {
        readOnly = flag;
        boolean enabled = !flag;
        if (built) {
            logicalTable.setEnabled(enabled);
            layerSetCombo.setEnabled(enabled);
            getActionButtons()[0].setEnabled(enabled);
            addButton.setEnabled(enabled);
            deleteButton.setEnabled(enabled);
            //toolbar buttons...
            moveUpButton.setEnabled(enabled);
            moveDownButton.setEnabled(enabled);
            visibilityButton.setEnabled(enabled);
            colorButton.setEnabled(enabled);
        }
    }

    /**
     * When dialog-specific buttons on the right hand side are pressed
     * this method is called. Figures out which button was pressed and
     * performs the appropriate action.
     *
     * @param actionevent clicked button data regarding event

     */
    protected void dialogAction(ActionEvent actionevent)
    {
        Object src = actionevent.getSource();
        // The physical click is handled only if it is not the one raised by clearing the physical
        // selection from a logical-table click.
        if (src == logicalTable) // do nothing
        {

        }
        else if (src == physicalTable)
        {

            /* If we suppressed the click it was done to avoid or make certain that we do not have any physical rows selecteed.
            * We should have none selected when we fire the action listener.  We can be sure that there's no selection when
            * the selected row variable is -1.
            */

            if( !suppressPhysicalSync || physicalTable.getSelectedRow() != -1)
            {
                syncLogicalSelectionToPhysical();
            }
            suppressPhysicalSync = false;

            clearInfoLabel();
        }
        else if (src == layerSetCombo)
        {
            // The physical selection is cleared before the new set's modifiers are shown.
            if( physicalTable != null) {
                physicalTable.clearSelection();
            }
            applyCurrentLayerSet();
            clearInfoLabel();
        }
        else if (src == addButton)
        {
            addLayerSet();
            clearInfoLabel();
        }
        else if (src == deleteButton)
        {
          if( physicalTable != null) {
              physicalTable.clearSelection();
          }

            deleteLayerSet((String) layerSetCombo.getCSelectedItem());
            clearInfoLabel();
        }
        else if (src == bringToFrontButton)
        {
                bringToFront();
                setInfoLabel("ECAD_BRING_TO_FRONT_MSG", bringToFrontButton.getCIcon());
                bringToFrontButton.requestFocus();
        }
        else if (src == moveUpButton)
        {
            moveSelectedUp();
            setInfoLabel("ECAD_MOVE_UP_MSG", moveUpButton.getCIcon());
            moveUpButton.requestFocus();
        }
        else if (src == moveDownButton)
        {
            moveSelectedDown();
            setInfoLabel("ECAD_MOVE_DOWN_MSG", moveDownButton.getCIcon());
            moveDownButton.requestFocus();
        }
        else if (src == visibilityButton)
        {
            // The new state is the opposite of the button's current state, and that value is
            // written to the visibility of every selected row.
            final boolean selected = ! visibilityButton.isSelected();
            setToggleButtonState( visibilityButton, selected);
            setLogicalColumnValue(logicalModel.getVisibilityColumn(), selected ? Boolean.TRUE : Boolean.FALSE);
            setInfoLabel(selected ? "ECAD_VISIBILITY_ON_MSG" : "ECAD_VISIBILITY_OFF_MSG", visibilityButton.getCIcon());
            visibilityButton.requestFocus();
        }
        else if (src == colorButton) {
            // The colour popup opens just below the button's lower edge.
            Point p = new Point(0, colorButton.getBounds().height);
            showColorChooser((Component)colorButton, p);
            colorButton.requestFocus();
        }
      else if ( src == polarityButton) {
            // Same toggle pattern as visibility, but the value is written with
            // applySelectedRowValue, which leaves the physical matrix alone.
            final boolean selected = ! polarityButton.isSelected();
            setToggleButtonState( polarityButton, selected);
      applySelectedRowValue( logicalModel.getPolarityColumn(), selected ? Boolean.TRUE : Boolean.FALSE);
            setInfoLabel(selected ? "ECAD_POLARITY_ON_MSG" : "ECAD_POLARITY_OFF_MSG", polarityButton.getCIcon());
            polarityButton.requestFocus();
        }
        else if (src instanceof CMenuItem) {
            final CMenuItem item = (CMenuItem)src;
            handleMenuItem( item);
        }
        // Every event, logical table clicks included, ends by recomputing toolbar enablement and
        // toggle states from the logical selection.
        updateButtonStates();
    }

    /** Applies changes applied to current layer set */
    private void applyChanges()
    {
        // store any reordering or edits..
        saveLogicalEdits();
        currentLayerSet = (String) layerSetCombo.getCSelectedItem();
        PAN_LAYER[] layers = null;

        // Presets are never overwritten here; user-defined and custom sets take the on-screen
        // modifiers, and custom sets are also stored in the controller.
        if( !isPresetLayerSet()) {
            LayerModifier[] mods = logicalModel.getOrderedModifiers();
            setCurrentModifiers( mods);
            layers = toPanLayers( mods);
            if( isCustomLayerSet())
                getController2().addCustomLayerSet(currentLayerSet, layers); // update the custom layer set.
        }
        // Has to run before setCurrentLayerSet, because it compares against the controller's
        // previous current set.
        notifyIfLayersChanged(currentLayerSet, layers);
        getController2().setCurrentLayerSet(currentLayerSet);

        if( viewExtents != null)
            getPerformer().setViewExtents(viewExtents);
        if( flipState != -1)
            getPerformer().setFlip( flipState);

        getViewLayers().notifyLayersEvent(layers);

        // The layer state is pushed through a job so it runs with the performer's other work
        // rather than on this event.
        getPerformer().getRootJobGroup().add(
            new Job("Set Layers") {
                public void doWork()
                {
                    syncLayersState();
                }
            }
        );

    }

    /** Marks the active markup as modified when the layers state has changed. */
    private void notifyIfLayersChanged(final String currentLayerSet, final PAN_LAYER[] layers){
        final Vue2DController controller = getController2();
        final String newLayerset = controller.getCurrentLayerSet();
        boolean changed = false;
        if( ! newLayerset.equals(currentLayerSet)){
            changed = true;
        }
        if( !changed){
            PAN_LAYER oldLayers[] = null;
            if(isCustomLayerSet()){
                final LayerSet set = controller.getCustomLayerSet(newLayerset);
                oldLayers = set.getLayers();
            }else{
                final LayerSet set = controller.getLayerSet(newLayerset);
                if(set != null){
                    oldLayers = set.getLayers();
                }
            }
            if( oldLayers == null && layers != null
                    || layers != null && oldLayers.length != layers.length){
                changed = true;
            }
            else if( layers != null && oldLayers.length == layers.length){
                for( int i = 0; i < layers.length; i++){
                    if( ! layers[i].equals(oldLayers[i])){
                        changed = true;
                        break;
                    }
                }
            }
        }
        if( changed && getPerformer().isMarkupModeEnabled()){
            if(getPerformer().getMarkupBean() != null){
                getPerformer().getMarkupBean().getActiveMarkup().setModified(true);
            }
        }
    }

    /** Save any edits (reorder visibility etc) as 'user defined'. */
    private void saveLogicalEdits() {

        if (!((String) layerSetCombo.getCSelectedItem()).equals(USER_DEFINED)) {

            // modifers saved in ordered array
            final LayerModifier[] unorderdMods = logicalModel.getOrderedModifiers();
            final LayerModifier[] mods = new LayerModifier[unorderdMods.length];
            for (int i=0; i<mods.length; i++)
                mods[i] = new LayerModifier(unorderdMods[i]);

            modifiersByName.put(USER_DEFINED, mods);
        }
    }

    /** Copy all selected layerset modifiers to user-defined. */
    private void copyToUserDefined() {

        final String currentSet = (String)layerSetCombo.getCSelectedItem();
        if(!currentSet.equals(USER_DEFINED) ) {
            final LayerModifier[] mods = getCurrentModifiers();
            final LayerModifier[] modCopy = new LayerModifier[mods.length];
            for(int i=0; i<modCopy.length;i++)
                modCopy[i] = new LayerModifier(mods[i]);
            modifiersByName.put(currentSet, modCopy);
            modifiersByName.put(USER_DEFINED, mods);
            // It's possible that this could be called with a listener attached to
            // layer set combo.  So handle things for that case.

            try{
                layerSetCombo.removeActionListener(this);
                layerSetCombo.setSelectedItem(USER_DEFINED);
            }finally{
                layerSetCombo.addActionListener(this);
            }
        }
    }




    /**
     * A name counts as custom only when it appears in customLayerSetNames.
     */
    private boolean isCustomLayerSet() {
        final String name = (String) layerSetCombo.getCSelectedItem();

        boolean custom = false;
        final Vector elements = customLayerSetNames;
        for( int i = 0; i < elements.size(); i++){
            if( name.equals((String)elements.elementAt(i))) {
                custom = true;
                break;
            }
        }
        return custom;
    }

    /**
     * Any name that is neither custom nor USER_DEFINED counts as a preset.
     */
    private boolean isPresetLayerSet() {
        String name = (String) layerSetCombo.getCSelectedItem();
        return ( ! isCustomLayerSet() && ! name.equals(USER_DEFINED));
    }

    /**
     * Compares the current set with the performer's layer state by position and writes back only
     * if something differs; assumes both arrays hold the same layers in the same order.
     */
    private void syncLayersState()
    {
        LayerModifier[] mods = getCurrentModifiers();
        PAN_LAYER[] layers = getPerformer().getLayersState();

        boolean updated = false;
        for (int i=0;i<mods.length;i++)
        {

            long id = mods[i].getId();
            String name = mods[i].getName2();
            int state = mods[i].isVisible() ? 1 : 0;
            boolean  printable = mods[i].isPrintable2();
            // Colour is compared in Windows RGB form, the form PAN_LAYER holds.
            int color = Util.jToWinRGB(mods[i].getColor3());
            boolean  polarity = mods[i].isPolarity();
            if ((layers[i].getID() != id)
                 || (!layers[i].getName().equals(name))
                 || (layers[i].getState() != state)
                 || (layers[i].getColor() != color)
                 || (layers[i].isPrintable()!= printable)
                 || (layers[i].getPolarity()!= polarity))
            {
                 updated = true;
                 layers[i].setID(id);
                layers[i].setName(name);
                layers[i].setState((byte)state);
                 layers[i].setColor(color);
                 layers[i].setPrintable(printable);
                 layers[i].setPolarity(polarity);
            }
        }
        if (updated)
        {
            getPerformer().setLayersState(layers);
        }
    }

    /**
     * Lays both tables out again after a model change; the physical table exists only with a
     * matrix.
     */
    private void refreshTables()
    {
        if( hasPhysicalLayers())
            physicalTable.updateLayout();
        logicalTable.updateLayout();
        repaint();
    }

    /** Closes the dialog and does any other pending item that are finished off only at close. */
    public void close() {

        // Panel visibility is written back under the same profile keys that buildDialog reads.
        getPerformer().getProfile().addBoolean("ECAD","LogicalLayers", logicalPanel.isVisible());
        if( physicalPanel != null)
            getPerformer().getProfile().addBoolean("ECAD","PhysicalLayers", physicalPanel.isVisible());
        releaseIcons();
        getFrame().getVueEventBroadcaster().removeModelListener(this);
        super.close();
        // Size is stored after closing so the next opening restores it.
        savedSize = getSize();
    }

    /**
     * Model events of type 3 retry loading while the dialog is uninitialised; other events are
     * ignored.
     */
    public void onModelEvent(VueModelEvent modelEvent)
    {
        if (modelEvent.getType() == 3)
        {
            if (!initialized)
            {
                refreshLayers();
            }
        }
    }

    /**
     * Rebuilds the custom sets and the USER_DEFINED entry from the controller's current set. The
     * saved USER_DEFINED layers in state are preferred when that set is current. The combo is
     * refilled and the saved selection, if any, is applied. It needs modifiersByName, which
     * refreshLayers creates.
     */
    public void restoreState(java.util.Hashtable state)
    {
        Vue2DController controller = getController2();
        loadCustomLayerSets();

        String currentSet = controller.getCurrentLayerSet();
        if (currentSet != null)
        {
        PAN_LAYER[] layers = null;
        // Preset lookup first; the custom store is tried only when no preset layers were found.
        LayerSet ls = controller.getLayerSet(currentSet);
        if( ls != null)
            layers = ls.getLayers();

        if (layers == null) {
            ls = controller.getCustomLayerSet(currentSet);
            if(ls != null)
                layers = ls.getLayers();
        }

        // overwrite the layers with this dialogs last transient state.
        if (currentSet.equals(USER_DEFINED))
            {
                // May be null when the state has no entry; USER_DEFINED then keeps its previous
                // modifiers.
                layers = (PAN_LAYER[]) state.get(USER_DEFINED);
            }

        if( layers != null)
            modifiersByName.put(USER_DEFINED, toModifiers(layers));

        currentLayerSet = currentSet;
        }
        refreshLayerSetCombo();

        String selectedLayerSet = (String)state.get("SELECTED_LAYERSET");
        if (selectedLayerSet != null)
        {
            layerSetCombo.setSelectedItem(selectedLayerSet);
            applyCurrentLayerSet();
        }
    }

    /**
     * Null before buildDialog has created the combo.
     */
    public String getSelectedLayerSetName()
    {
        String name = null;

        if (layerSetCombo != null)
        {
            name = (String) layerSetCombo.getCSelectedItem();
        }

            return name;
    }

    /**
     * Sets every row of one physical column without refreshing per cell, then recomputes all
     * states once. For column 0 this sets each row's whole layer group; cells with no matching
     * layers change nothing.
     */
    private void setPhysicalColumnChecked( final int col, final boolean checked) {

        Boolean value = checked ? Boolean.TRUE : Boolean.FALSE;
        int rows = physicalModel.getRowCount();
        for(int i=0;i<rows;i++) {
            physicalModel.setCellValue(value, i, col, false);
        }
        refreshPhysicalModel();
    }

    // --------------------------------------------------
    // Popup Methods
    // --------------------------------------------------
    public void stateChanged(EventObject evt){
    }

    /**
     * Builds the shared popup once, then gives each table its own mouse listener. Items are named
     * by their key constants, which handleMenuItem and the enablement code in showPopupIfTriggered
     * match on. The polarity item and the separator after it start hidden.
     */
    private void attachPopupMenu( CTable table) {
        if( popupMenu == null) {

            CPopupMenu popup = GUIFactory.createPopupMenu();

            CMenuItem item = createMenuItem(BRING_TO_FRONT, "Bring to front", this);
            popup.add(item);

            popup.add((Component)GUIFactory.createPopupMenuSeparator());

            popup.add( createMenuItem( MOVE_UP, "Up", this));
            popup.add( createMenuItem( MOVE_DOWN, "Down", this));

            popup.add((Component)GUIFactory.createPopupMenuSeparator());

            item = createCheckBoxMenuItem( VISIBILITY_MENU_ITEM, "Visibility", this);
            popup.add(item);

            popup.add((Component)GUIFactory.createPopupMenuSeparator());

            item = createMenuItem(MODIFY_COLOR, "Modify Color", this);
            popup.add(item);

            popup.add((Component)GUIFactory.createPopupMenuSeparator());

            item = createCheckBoxMenuItem(POLARITY_MENU_ITEM, "Polarity", this);
            item.setVisible(false);
            popup.add(item);

            Component separator = (Component)GUIFactory.createPopupMenuSeparator();
            separator.setVisible(false);
            popup.add(separator);

            item = createMenuItem(SELECT_ALL, "Select All", this);
            popup.add(item);

            item = createMenuItem(SELECT_NONE, "Select None", this);
            popup.add(item);

            popupMenu = popup;
        }
        table.addMouseListener(new TableMouseListener(popupMenu));
    }

    private CMenuItem createMenuItem( final String key, final String deflbl, final ActionListener listener) {
        final CMenuItem item = GUIFactory.createMenuItem();
        setMenuItemAttribs(item, key, deflbl, listener);
        return item;
    }

    private CMenuItem createCheckBoxMenuItem( final String key, final String deflbl, final ActionListener listener) {
        final CCheckBoxMenuItem item = GUIFactory.createCheckBoxMenuItem();
        setMenuItemAttribs(item, key, deflbl, listener);
        return item;
    }

    /**
     * The resource text for the key supplies the label as its first part and an optional icon name
     * as its second. The default label is used when the first part is missing.
     */
    private void setMenuItemAttribs( final CMenuItem item, final String key, final String deflbl, final ActionListener listener) {
        final StringBuffer buf = new StringBuffer(getResource(key));
        String text = Resources.nextPart(buf);
        if( text == null)
            text = deflbl;
        item.setText( Resources.getText(text));
        item.setName(key);
        String iconName = Resources.nextPart(buf);
        if( iconName != null) {
            CIcon icon = loadIcon(iconName);
            if(icon != null)
                item.setIcon(icon);
        }
        if(listener != null)
            item.addActionListener(listener);
    }
    /**
     * Dispatches on the item's name. Checkbox items pass their own new selected state, while the
     * toolbar toggles invert the button's previous state.
     */
    private void handleMenuItem( final CMenuItem item) {

        String name = item.getName();
        if( VISIBILITY_MENU_ITEM.equals(name)) {
            Boolean value = ((CCheckBoxMenuItem)item).isSelected() ? Boolean.TRUE : Boolean.FALSE;
            setLogicalColumnValue( logicalModel.getVisibilityColumn(), value);
            setInfoLabel(value.booleanValue() ? "ECAD_VISIBILITY_ON_MSG" : "ECAD_VISIBILITY_OFF_MSG", visibilityButton.getCIcon());
        }
        else if( MOVE_UP.equals(name)) {
            moveSelectedUp();
            setInfoLabel("ECAD_MOVE_UP_MSG", moveUpButton.getCIcon());
        }
        else if( MOVE_DOWN.equals(name)) {
            moveSelectedDown();
            setInfoLabel("ECAD_MOVE_DOWN_MSG", moveDownButton.getCIcon());
        }
        else if( SELECT_ALL.equals(name)) {
            if( contextTable != null) {
                contextTable.selectAll();
            }
        }
        else if( SELECT_NONE.equals(name)) {
            if( contextTable != null) {
                contextTable.clearSelection();
                if(contextTable== logicalTable) {
                    contextTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                }
            }
        }
        else if( MODIFY_COLOR.equals(name)) {
            // The result is read right after show returns; the colour is applied only when
            // getResult is true.
            ColorDialog dialog = new ColorDialog( EcadLayersDialog.this);
            dialog.setColor( getSelectedColor());
            dialog.show();
            if( dialog.getResult()) {
                EcadLayersDialog.this.setSelectedColor( dialog.getColor());
                int size =  bringToFrontButton.getCIcon().getIconHeight();
                setInfoLabel( "ECAD_MODIFY_COLOR_MSG", new ColorIcon( dialog.getColor(), Color.lightGray,size));
            }
        }
        else if(BRING_TO_FRONT.equals(name)) {
            bringToFront();
            setInfoLabel("ECAD_BRING_TO_FRONT_MSG", bringToFrontButton.getCIcon());
        }
        else if(POLARITY_MENU_ITEM.equals(name)) {
            Boolean value = ((CCheckBoxMenuItem)item).isSelected() ? Boolean.TRUE : Boolean.FALSE;
            applySelectedRowValue( logicalModel.getPolarityColumn(), value);
            setInfoLabel(value.booleanValue() ? "ECAD_POLARITY_ON_MSG" : "ECAD_POLARITY_OFF_MSG", polarityButton.getCIcon());
        }
    }

    /**
     * In default order rows are physically moved to the top; once sorted, only the original order
     * is changed and the new order is then made the default.
     */
    private void bringToFront() {

        final int[] selected = logicalTable.getSelectedRows();

        if( defaultOrder) {

            // selection index should remain the same

            logicalTable.clearSelection();
            // Reordered rows fill rows 0..n-1, so the selection is rewritten as 0..n-1 to follow
            // them.
            if( selected != null && selected.length > 0 && selected[0] >= 0)
                logicalModel.reorderSelectedRows( selected);
            for(int i=0;selected != null && i< selected.length;i++)
                selected[i] = i;
            logicalTable.setSelectedRows( selected);
            logicalTable.updateLayout();
        }

        else {
            //selection index should be shifted to top

            if( selected != null && selected.length > 0 && selected[0] >= 0) {
                logicalModel.reorderSelectedRows( selected);
              // Setting the modifiers in original order resets rowOrder to identity and
              // defaultOrder to true, making the new order the default.
              logicalModel.setModifiers((logicalModel.getOrderedModifiers()));
                for(int i=0;i<selected.length;i++)
                    selected[i] = i;
                logicalTable.setSelectedRows( selected);
            }
        }
        repaint();
    }

    /**
     * Selects every logical row whose row attribute matches a selected physical row.
     */
    private void syncLogicalSelectionToPhysical() {

        int[] selectedRows = physicalTable.getSelectedRows();

        logicalTable.clearSelection();
        if( selectedRows != null && selectedRows.length > 0) {
            int selIdx = 0;
            // Sized for the case where every logical row matches; only the first selIdx entries
            // are copied out.
            int[] logicalSelection = new int[logicalModel.getRowCount()];

            Vue2DEntity[] vue2DEntities = logicalModel.entities;
            LayerModifier[] logicalModifiers = logicalModel.modifiers;

            for( int i=0; i<selectedRows.length; i++) {
               String name = physicalModel.rowNames[selectedRows[i]];
               for(int j=0;j<logicalModifiers.length; j++) {
                  // Entities are reached through each modifier's entity index, so matching works
                  // in any row order.
                  Vue2DEntity entity = vue2DEntities[logicalModifiers[j].getEntityIndex()];
                  Object attribute = entity.getAttribute(ROW_ATTRIBUTE);
                  if( name.equals( attribute))
                      logicalSelection[selIdx++] = j;
              }
            }
            int[] ret =new int[selIdx];
            System.arraycopy(logicalSelection, 0, ret, 0, ret.length);

           logicalTable.setSelectedRows( ret);
        }
    }

    /**
     * Moves the selected block by delta, clamped so it stays in the table. Example: rows {1,2},
     * delta -3 becomes distance -1. Shifts go bottom-up when moving down so rows do not overtake
     * each other.
     */
    void moveRows( final CTable table, final int[] selectedRows, final int delta) {
        if(table != logicalTable)
            return;
        if( selectedRows != null && selectedRows.length > 0 ) {
            int distance = delta;

            int len = selectedRows.length;
            if(delta < 0) {
               if( ( selectedRows[0] + delta) < 0) {
                  distance = -selectedRows[0];
               }
               for(int i=0; i<len;i++) {
                  // Each selected row, top first, is swapped upward -distance times, keeping the
                  // block's spacing.
                  logicalModel.shiftRowUp(selectedRows[i], -distance);
               }
            }
            else {
               if( selectedRows[len -1] + delta >= logicalModel.getRowCount()) {
                    // Example: five rows, last selected row 3, delta 4: 3 + 4 is past the end, so
                    // distance becomes 5 - 3 - 1 = 1.
                    distance = logicalModel.getRowCount() - selectedRows[len -1] -1;
               }
               for(int i=selectedRows.length -1; i>=0;i--) {
                 logicalModel.shiftRowDown( selectedRows[i], distance);
               }
            }
            refreshTables();
            for(int i=0; i<selectedRows.length; i++) {
                selectedRows[i] += distance;
            }
            logicalTable.setSelectedRows( selectedRows);
            repaint();
        }
    }

    /**
     * Enables and disables the appropriate buttons based on what actions
     * can take place. Calls setToggleButtonState to perform visuals.
     */
    private void updateButtonStates()
    {
        final int[] selectedRows = logicalTable.getSelectedRows();
        final boolean anyrowselected = selectedRows != null && selectedRows.length > 0;
        boolean allVisible = false;
        boolean allPolarity = false;

        if( anyrowselected) {
            final  int visibilityCol = logicalModel.getVisibilityColumn();
            final  int polarityCol = logicalModel.getPolarityColumn();
            for(int i=0;i<selectedRows.length;i++) {

                // Despite the names, these become true when any selected row is visible or polar.
                if( !allVisible ) {
                    final boolean visible= Boolean.TRUE.equals( logicalModel.getValueAt(selectedRows[i], visibilityCol));
                    if( visible)
                        allVisible = true;
                }
                if(polarityCol != -1 && !allPolarity) {
                    final boolean polarity= Boolean.TRUE.equals( logicalModel.getValueAt(selectedRows[i], polarityCol));
                    if( polarity)
                        allPolarity = true;
                }
                if( allVisible && (polarityCol == -1 || allPolarity))
                    break;

            }

        }
        setToggleButtonState(visibilityButton, allVisible);
        visibilityButton.setEnabled(anyrowselected);
        colorButton.setEnabled(anyrowselected);
        setToggleButtonState(polarityButton, allPolarity);
        polarityButton.setEnabled(anyrowselected);
        // Move up/down and dragging are offered only in original order; bring-to-front has its own
        // sorted-order handling.
        moveUpButton.setEnabled(defaultOrder && anyrowselected);
        moveDownButton.setEnabled(defaultOrder && anyrowselected);
        logicalTable.setDragEnabled(defaultOrder);
        bringToFrontButton.setEnabled(anyrowselected);
        // Only custom sets can be deleted.
        deleteButton.setEnabled(isCustomLayerSet());
    }

    /**
     * For the given toggle button, this method sets the selection and changes
     * the border according to its selection value.
     */
    protected void setToggleButtonState(CButton btn, boolean bDown)
    {
        btn.setSelected(bDown);
        if (bDown)
        {
            btn.setBorder(GUIFactory.createBevelBorder(1, Color.white, Color.lightGray, Color.black, Color.darkGray));
        }
        else
        {
            btn.setBorder(GUIFactory.createEtchedBorder());
        }
        btn.setBorderPainted(true);
    }

    /**
     * The tool buttons show only while at least one panel is expanded.
     */
    private void updateLogicalVisibility() {
        final boolean logical = logicalPanel.isVisible();
        final boolean physical = physicalPanel != null ? physicalPanel.isVisible() : false;
        buttonPanel.setVisible( logical || physical);
    }

    private Vue2DController getController2() {
        return getPerformer().getController().get2DController();
    }

    /**********************************************************************
     * Inner class
     *********************************************************************/

    class Vue2DEntityEnumeratorImpl implements Vue2DEntityEnumerator
    {
        Vector entities = new Vector();
        Vector entityTypes = new Vector();
        public java.lang.String getEntityName(java.lang.String entityType, int index)
        {
            return null;
        }
        public int getNumEntities(java.lang.String entityType)
        {
            return -1;
        }
        public java.lang.String getType(int index)
        {
            return (String) entityTypes.elementAt(index);
        }
        public int getNumTypes()
        {
            if (entityTypes.size() > 0)
            {
                return entityTypes.size();
            }
            else
            {
                return -1;
            }
        }
        public void addType(String entityType)
        {
            entityTypes.addElement(entityType);
        }
        public void nextEntity(Vue2DEntity entity)
        {
            entities.addElement(entity);
        }
        public Vector getEntities()
        {
            return entities;
        }
    }

    /**
     * Per-layer edit state (id, name, visibility, printability, colour, polarity) plus the index
     * into layerEntities of the entity it describes; the table edits these, never the entities.
     */
    private class LayerModifier
    {
        private long id;
        private String name = null;
        private boolean visible;
        private boolean printable;
        private Color color;
        private boolean polarity;
        private int entityIndex;

        public LayerModifier(long id, String name, boolean visible, boolean printable, Color color, boolean polarity, int entIndex)
        {
            this.id = id;
            this.name = name;
            this.visible = visible;
            this.printable = printable;
            this.color = color;
            this.polarity = polarity;
            this.entityIndex = entIndex;
        }

        public LayerModifier(LayerModifier same)
        {
            this.id = same.id;
            this.name = same.name;
            this.visible = same.visible;
            this.printable = same.printable;
            // Copies the colour into a new Color object.
            this.color = new Color(same.getColor3().getRGB());
            this.polarity = same.polarity;
            this.entityIndex = same.entityIndex;
        }

        public long getId()
        {
            return id;
        }

        public String getName2()
        {
            return name;
        }

        public int getEntityIndex()
        {
            return entityIndex;
        }

        public void setEntityIndex(int index)
        {
            entityIndex = index;
        }

        public boolean isVisible()
        {
            return visible;
        }

        /**
         * Visibility also sets printability, so after this call printable equals visible.
         */
        public void setVisible2(boolean visible)
        {
            this.visible = visible;
            setPrintable2( visible);
        }

        public boolean isPrintable2()
        {
            return printable;
        }
        public void setPrintable2(boolean printable)
        {
            this.printable = printable;
        }

        public Color getColor3()
        {
            return color;
        }

        public void setColor2(Color color)
        {
            this.color = color;
        }

        public boolean isPolarity()
        {
            return polarity;
        }

        public void setPolarity2(boolean polarity)
        {
            this.polarity = polarity;
        }
    }

    /**
     * Table model for the layer list. Row i shows modifiers[i]; entities is only reached through
     * each modifier's entity index, so reordering modifiers reorders rows without touching
     * entities.
     */
    private class LogicalModel
        implements CSortableTableModel
    {
        private String[] columnNames = null;
        private Vue2DEntity[] entities = null;
        private LayerModifier[] modifiers = null;
        private int visibilityColumn = -1;
        private int colourColumn = -1;
        private int polarityColumn = -1;
        /**
         * rowOrder[i] is the original position of the modifier now shown at row i; column 0
         * displays it. defaultOrder (the dialog field) is true only while rowOrder is the
         * identity.
         */
        private int[] rowOrder = null;

        public LogicalModel(String[] colNames, Vue2DEntity[] entities, LayerModifier[] modifiers)
        {
            columnNames = colNames;
            this.entities = entities;
            this.modifiers = modifiers;
            for (int i=0;i<columnNames.length;i++)
            {
                String name = columnNames[i];
                if (name.equals(VISIBILITY))
                {
                    visibilityColumn = i;
                }
                else if (name.equals(COLOUR))
                {
                    colourColumn = i;
                } else if( name.equals(POLARITY)) {
                    polarityColumn = i;
                }
            }
            // A new model starts in original order, which also sets the dialog's defaultOrder to
            // true.
            resetOrder();
        }

        private void resetOrder()
        {
            rowOrder = new int[entities.length];
            for (int i=0;i<rowOrder.length;i++)
            {
                rowOrder[i] = i;
            }
            // Writes the dialog-level flag, so replacing the modifiers makes move up/down and
            // dragging available again once buttons are updated.
            defaultOrder = true;
        }

        /**
         * Keeps the array given, not a copy, so edits change the map entry it came from.
         */
        public void setModifiers( LayerModifier[] mods) {
            modifiers = mods;
            resetOrder();
        }
        public LayerModifier[] getModifiers() {
            return modifiers;
        }

        /**
         * Column 0 shows the row's original position from rowOrder. Visibility and polarity are
         * Booleans, colour is a label with a 14-pixel swatch, and any other column reads the named
         * attribute from the layer's entity.
         */
        public Object getValueAt(int row, int column)
        {
            Object ret = null;

            if (column == 0)
            {
                ret = new Integer(rowOrder[row]);
            }
            else if (column == visibilityColumn)
            {
                ret = new Boolean(modifiers[row].isVisible());
            }
            else if (column == colourColumn)
            {
                ColorIcon icon = new ColorIcon(modifiers[row].getColor3(), Color.lightGray, 14);
                CLabel lab = GUIFactory.createLabel();
                lab.setIcon(icon);
                lab.setText("");
                ret = lab;
            }
            else if (column == polarityColumn)
            {
                ret = new Boolean( modifiers[row].isPolarity());
            }
            else
            {
                ret = entities[modifiers[row].getEntityIndex()].getAttribute(columnNames[column]);
            }
            return ret;
        }

        /**
         * Colours sort by their packed RGB integer rather than by label.
         */
        public Object getComparableValueAt(int row, int col) {
            if(col == colourColumn) {
                return new Integer(modifiers[row].getColor3().getRGB());
            }
            else
                return getValueAt( row, col);
        }

        public Color getColorAt(int row)
        {
            return modifiers[row].getColor3();
        }

        protected void clearHighlight() {
            flipState = -1;
            viewExtents =null;
        }

        /**
         * Any edit drops the stored flip and extents of a partial set, and editing a preset first
         * turns the edits into the user-defined set so the preset copy stays untouched.
         */
        protected boolean prepareEdit() {

            boolean ret = false;
            clearHighlight();
            if( isPresetLayerSet()) {
                copyToUserDefined();
                ret = true;
            }
            return ret;
        }

        /**
         * Only visibility, colour and polarity are written; edits to other columns are ignored.
         * Each write runs prepareEdit first, which can switch the combo to USER_DEFINED.
         */
        public void setValueAt(Object value, int row, int column)
        {
               if (column == visibilityColumn)
            {
                prepareEdit();
                boolean visible = ((Boolean) value).booleanValue();
                modifiers[row].setVisible2(visible);
                refreshPhysicalModel();
                updateButtonStates();
            }
            else if (column == colourColumn)
            {
                prepareEdit();
                modifiers[row].setColor2((Color) value);
            }
             else if (column == polarityColumn)
            {
                prepareEdit();
                boolean polarity = ((Boolean) value).booleanValue();
                modifiers[row].setPolarity2(polarity);
                updateButtonStates();
            }

        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public int getRowCount()
        {
            // A modifier array that does not match the entity count (for example a layer set with
            // unknown layers) shows as an empty table rather than indexing past either array.
            if (entities != null && modifiers != null && entities.length == modifiers.length)
            {
                return entities.length;
            }
            else
            {
                return 0;
            }
        }

        public String getColumnName(int columnIndex)
        {
            return null;
        }

        /**
         * Column type is taken from row 0, so an empty table still needs getValueAt(0, ...) to be
         * reachable.
         */
        public Class getColumnClass(int column)
        {
            Object val = getValueAt(0, column);
            if (val == null) {
                return String.class;
        }
            else
            {
                return val.getClass();
            }
        }

        /**
         * Colour is not edited in the cell; it changes through the colour popup or the colour
         * dialog.
         */
        public boolean isCellEditable(int row, int column)
        {
                if (column == visibilityColumn || column == polarityColumn)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        public int getVisibilityColumn()
        {
            return visibilityColumn;
        }

        public int getColourColumn()
        {
            return colourColumn;
        }

            public int getPolarityColumn() {
            return polarityColumn;
        }

        /**
         * Moves the given rows to a block starting at index "by", keeping the others' relative
         * order. Rejects a shift that would push the block past the end.
         */
        private void moveRowsBy(final int[] rows, int by) {
            try{
                if( rows == null || rows.length == 0)
                    return;
                // The largest allowed start is length minus selection size; for example 2 with
                // four rows and two selected.
                if( by > modifiers.length - rows.length)
                    return;

                prepareEdit();

                final LayerModifier[] currentMods = new LayerModifier[modifiers.length];
                System.arraycopy( modifiers, 0, currentMods, 0, modifiers.length);

                final LayerModifier[] reorderedMods = new LayerModifier[ currentMods.length];
                // Selected modifiers are placed first and their old slots nulled, so the second
                // loop can fill the remaining gaps in order.
                for(int i=0;i<rows.length;i++) {
                    reorderedMods[i + by] = currentMods[rows[i]];
                    currentMods[rows[i]] = null;
                }
                int idx = 0;
                // Example: [A,B,C,D] with rows {0,1} and by 2 gives [C,D,A,B].
                for(int i=0;i<currentMods.length;i++) {
                    if( currentMods[i] != null) {
                        while(reorderedMods[idx] != null)
                            idx++;
                        reorderedMods[idx++] =currentMods[i];
                    }
                }
                modifiers = reorderedMods;
            }
            catch(Exception ex) {
                Messages.error("Failed to move selected rows ", ex);
            }
        }

        /**
         * In default order the modifiers array itself is reordered; once sorted, only rowOrder is
         * rewritten so the sorted view stays in place.
         */
        private void reorderSelectedRows(final int rows[]) {

            if(defaultOrder){
                bringRowsToFront( rows);
                return;
            }
            //bring to front
            try{
                // Selecting every row leaves nothing to reorder.
                if( rows == null || rows.length == 0 || rows.length == rowOrder.length)
                    return;

                prepareEdit();
                final int[] toFront = new int[rowOrder.length];
                System.arraycopy(rowOrder, 0, toFront, 0, rowOrder.length);

                // Each selected row's original position is made 0..n-1; every entry before it is
                // pushed back one to make room. Example: rowOrder {0,1,2,3}, rows {2} gives
                // {1,2,0,3}.
                for(int i=0;i<rows.length;i++) {
                    int targetIndex = toFront[rows[i]];
                    for(int j=0;j<toFront.length;j++) {
                        if(toFront[j] < targetIndex)
                            toFront[j]++;
                    }
                }
                // Selected rows take original positions 0..n-1 in selection order.
                for(int i=0;i<rows.length;i++) {
                    int idx = rows[i];
                    toFront[idx] = i;
                }
                rowOrder = toFront;
            }
            catch(Exception ex) {
                Messages.error("Failed to bring to front selected rows ", ex);
            }
        }

        private void bringRowsToFront( final int[] rows) {
            try{
                if( rows == null || rows.length == 0)
                    return;

                prepareEdit();

                final LayerModifier[] currentMods = new LayerModifier[modifiers.length];
                System.arraycopy( modifiers, 0, currentMods, 0, modifiers.length);

                final LayerModifier[] reorderedMods = new LayerModifier[ currentMods.length];
                // Example: [A,B,C,D] with rows {2,3} gives [C,D,A,B].
                for(int i=0;i<rows.length;i++) {
                    reorderedMods[i] = currentMods[rows[i]];
                    currentMods[rows[i]] = null;
                }
                // Unselected modifiers keep their order and follow the selected block, which now
                // occupies rows 0..n-1.
                int idx = rows.length;
                for(int i=0;i<currentMods.length;i++) {
                    if( currentMods[i] != null) {
                        reorderedMods[idx++] =currentMods[i];
                    }
                }
                modifiers = reorderedMods;
            }
            catch(Exception ex) {
                Messages.error("Failed to bring to front selected rows ", ex);
            }
           }

        /**
         * Swaps the row upward "by" times. Requires row-by >= 0; otherwise nothing changes.
         */
        private void shiftRowUp( final int row, final int by) {

            // Example: row 3, by 2 swaps rows 3 and 2, then 2 and 1, leaving that modifier at row
            // 1.
            if( (row - by >= 0) && row < modifiers.length) {
                prepareEdit();
                for(int i=0; i< by; i++) {
                    int currentRow = row-i;
                    LayerModifier tmp = modifiers[currentRow];
                    modifiers[currentRow] = modifiers[currentRow -1];
                    modifiers[currentRow -1] = tmp;
                }
            }
        }

        /**
         * Mirror of shiftRowUp; requires row+by to stay inside the array.
         */
        private void shiftRowDown( final int row, final int by)
        {
            // Example: row 1, by 2 swaps rows 1 and 2, then 2 and 3, leaving that modifier at row
            // 3.
            if( (row >= 0)  && ( row + by< modifiers.length)) {
                prepareEdit();
                for(int i=0; i< by; i++) {
                    int currentRow = row + i;
                    LayerModifier tmp = modifiers[currentRow];
                    modifiers[currentRow] = modifiers[currentRow + 1];
                    modifiers[currentRow +1] = tmp;
                }
            }
        }

    // CSortableTableModel methods

        public boolean sortable(int column) {
            // Column 0 (original order) is only sortable after another sort has changed the order.
            return column == 0 ? !defaultOrder : true;
        }

        /**
         * Returns true when o1 sorts before or equal to o2; nulls sort first and true sorts before
         * false.
         */
        public boolean compare(Object o1, Object o2) {
            if(o1 == null) {

                return true;
            }
            if( o2 ==null) {
                return false;
            }

            if(o1 instanceof String && o2 instanceof String) {
                final String s1 = (String) o1;
                final String s2 = (String) o2;
                return s1.compareToIgnoreCase(s2) <= 0;
            }
            else if(o1 instanceof Number && o2 instanceof Number) {
                final Number n1 = (Number) o1;
                final Number n2 = (Number) o2;
                return n1.doubleValue() <= n2.doubleValue();
            }
            else if( o1 instanceof Boolean && o2 instanceof Boolean) {
                final Boolean b1 = (Boolean)o1;
                final Boolean b2 = (Boolean)o2;
                if( b1.booleanValue() == b2.booleanValue())
                    return true;
                else
                    return b1.booleanValue();
            }
            else if(o1 instanceof CLabel && o2 instanceof CLabel) {
                // Colour labels compare by the RGB value of their swatch.
                final ColorIcon c1 = (ColorIcon) ((CLabel)o1).getCIcon();
                final ColorIcon c2 = (ColorIcon) ((CLabel)o2).getCIcon();
                final java.awt.Color col1 = c1.getColor();
                final java.awt.Color col2 = c2.getColor();
                return col1.getRGB() <= col2.getRGB();
            }
            return true;
        }

        /**
         * Applies a sort permutation: new row i takes old row order[i]. Example: rowOrder {0,1,2}
         * and order {2,0,1} give rowOrder {2,0,1}, so defaultOrder becomes false and move up/down
         * and dragging are disabled.
         */
        public void setOrder(final int[] order) {
            final int[] newOrder = new int[order.length];
            final LayerModifier[] reorderedMods = new LayerModifier[order.length];

            for(int i=0; i<order.length; i++) {
                newOrder[i] = rowOrder[order[i]];
                // Modifiers are permuted the same way, so each stays paired with its original
                // position.
                reorderedMods[i] = modifiers[order[i]];
            }
            rowOrder = newOrder;
            modifiers = reorderedMods;
            defaultOrder = true;
            for( int i=0;i< rowOrder.length;i++) {
                if( i != rowOrder[i]) {
                    defaultOrder = false;
                    break;
                }
            }
        }

        // Returns the modifiers in their original (unsorted) order.
        public LayerModifier[] getOrderedModifiers() {
            if(defaultOrder)
                return modifiers;

            final LayerModifier[] ordered = new LayerModifier[modifiers.length];
            for(int i=0;i<modifiers.length;i++) {
                for( int j=0;j<modifiers.length; j++) {
                    if( rowOrder[j] == i) {
                        ordered[i] = modifiers[j];
                    }
                }
            }
            return ordered;
        }
    }

    /**
     * Matrix of physical rows by columns; column 0 is the added "All" pre-selector. Cell states
     * are 0 hidden, 1 visible, 2 mixed, and are derived from logicalModel's modifiers on each
     * call.
     */
    private class PhysicalModel
        implements CTableModel
        {
            private String[] columnNames;
            private String[] rowNames;
            /**
             * Cached states for column 0; refreshRowState recomputes them and setCellValue writes
             * them for column 0.
             */
            private int[] rowStates;

            public PhysicalModel(String[] rows, String[] cols)
            {
                rowNames = rows;
                columnNames = cols;
                rowStates = new int[rowNames.length];
                refreshAllRowStates();
            }

            /**
             * Each call builds a fresh checkbox; column 0 also carries the row name as its text.
             */
            public Object getValueAt(int row, int col)
            {
                CTriStateCheckBox cb = GUIFactory.createTriStateCheckBox();

                switch( col) {
                    case 0 :
                        cb.setState( rowStates[row]);
                        cb.setText( rowNames[row]);
                        break;
                    default :
                        cb.setState( getCellState( row, col));
                        break;
                }

                return cb;
            }

            /**
             * Boolean form of a cell: column 0 is true only for a fully visible row, and any other
             * cell is true when a matching layer is visible.
             */
            public Object getCellFlag(int row, int col) {
                switch( col) {
                    case 0 :
                        if( rowStates[row] == 1)
                            return Boolean.TRUE;
                        return Boolean.FALSE;
                    default :
                        Vue2DEntity[] entities = logicalModel.entities;
                        LayerModifier[] modifiers = logicalModel.modifiers;
                        String rowName = rowNames[row];
                        String colName = columnNames[col];
                        for(int i=0;i<modifiers.length;i++) {
                            Vue2DEntity entity = entities[modifiers[i].getEntityIndex()];
                            Object attributeCol = entity.getAttribute(COLUMN_ATTRIBUTE);
                            if(colName.equals(attributeCol)) {
                                Object attributeRow = entity.getAttribute(ROW_ATTRIBUTE);
                                if(rowName.equals(attributeRow)) {
                                    if( modifiers[i].isVisible()) {
                                        return Boolean.TRUE;
                                    }
                                }
                            }
                        }
                        return Boolean.FALSE;
                }
            }

            /**
             * Combines every layer whose row and column attributes match this cell; a mix of
             * visible and hidden layers gives 2.
             */
            public int getCellState(int row, int col) {
               // Example: a cell with one visible and one hidden layer gives 2; a cell with no
               // matching layer gives 0.
               int value = 0;
                switch( col) {
                    case 0 :
                        value = rowStates[row];
                        break;
                    default :
                        Vue2DEntity[] entities = logicalModel.entities;
                        LayerModifier[] modifiers = logicalModel.modifiers;
                        boolean visible = false;
                        boolean hidden = false;
                        String rowName = rowNames[row];
                        String colName = columnNames[col];
                        for(int i=0;i<modifiers.length;i++) {
                            Vue2DEntity entity = entities[modifiers[i].getEntityIndex()];
                            Object attributeCol = entity.getAttribute(COLUMN_ATTRIBUTE);
                            if(colName.equals(attributeCol)) {
                                Object attributeRow = entity.getAttribute(ROW_ATTRIBUTE);
                                if(rowName.equals(attributeRow)) {
                                    if( modifiers[i].isVisible()) {
                                        visible = true;
                                    }
                                    else
                                        hidden = true;
                                }
                            }
                            if( visible && hidden)
                                break;
                        }
                        if( visible && hidden)
                            value = 2;
                        else
                            value = visible ? 1 : 0;
            }
                return value;
            }

            public void setValueAt(Object value, int row, int col) {
                setCellValue(value, row, col, true);
            }

            /* When refresh is false, the caller refreshes the models itself */
            public void setCellValue(Object value, int row, int col, boolean refresh) {

                clearInfoLabel();
                if( value instanceof Integer) {

                    int state = ((Integer)value).intValue();
                    switch(state) {
                        case 0 :
                            rowStates[row] = state;
                            value =  Boolean.FALSE;
                        break;

                        case 1 :
                            rowStates[row] = state;
                            value =  Boolean.TRUE;
                            break;

                        default: break;
                    }
                    if(col ==0) {
                        rowStates[row] = state;
                    }
                    if(value instanceof Boolean) {
                        applyCellValue((Boolean)value, row, col, refresh);
                    }
                }
                else if( value instanceof Boolean) {
                    if(col ==0) {
                        rowStates[row] = ((Boolean)value).booleanValue() ? 1 : 0;
                    }
                    applyCellValue((Boolean)value, row, col, refresh);
                }
            }

            /**
             * Column 0 sets every layer of the row; any other column sets only layers matching
             * both the row and that column.
             */
            private void applyCellValue( final Boolean value, final int row, final int col, final boolean refresh) {

                // Edits to a preset are moved to USER_DEFINED before any modifier changes.
                if(isPresetLayerSet())
                    copyToUserDefined();

                final Vue2DEntity[] entities = logicalModel.entities;
                final LayerModifier[] modifiers = logicalModel.modifiers;
                final String rowName = rowNames[row];

                switch( col) {
                    case 0 :
                        for(int i=0;i<modifiers.length;i++) {
                            Vue2DEntity entity = entities[modifiers[i].getEntityIndex()];
                            Object attribute = entity.getAttribute(ROW_ATTRIBUTE);
                            if(rowName.equals(attribute))
                                modifiers[i].setVisible2( Boolean.TRUE.equals(value));
                        }
                        if(refresh) {
                            // A whole row changed, so every column header may change.
                            refreshAllColumnStates();
                            repaint();
                        }
                        break;
                    default :
                        final String colName = columnNames[col];
                        for(int i=0;i<modifiers.length;i++) {
                            Vue2DEntity entity = entities[modifiers[i].getEntityIndex()];
                            Object attributeCol = entity.getAttribute(COLUMN_ATTRIBUTE);
                            if(colName.equals(attributeCol)) {
                                Object attributeRow = entity.getAttribute(ROW_ATTRIBUTE);
                                if(rowName.equals(attributeRow)) {
                                    modifiers[i].setVisible2( Boolean.TRUE.equals(value));
                                    if( refresh) {
                                        refreshRowState(row);
                                        refreshColumnState( col);
                                    }
                                }
                            }
                        }
                        if( refresh) {
                            refreshColumnState(0);
                            repaint();
                        }
                        break;
                    }
            }

            /**
             * Visits the columns from last to first, All included.
             */
            public void refreshAllColumnStates() {
                for( int i = columnNames.length-1;i>=0;i--) {
                    refreshColumnState(i);
                }
            }

            /**
             * A column is 1 only if every editable cell is visible, 0 if all hidden, 2 if mixed;
             * cells with no layer are ignored and a column with none stays 1.
             */
            public void refreshColumnState( int column) {
                try{
                    if( column < 0 || column >= columnNames.length)
                        return;
                    int visible = 0;
                    int hidden = 0;
                    int state = 1;
                    for(int i=0;i<rowNames.length;i++) {
            if(isCellEditable(i, column)) {
            state = getCellState(i, column);
            if( state == 1) visible++;
            else if(state ==0) hidden++;
            else break;
            if( visible >0 && hidden > 0) {
            state = 2;
                            break;
            }
            }
                    }
                    ((CTriStateCheckBox)columnHeaders[column]).setState(state);
                }
                catch(Exception ex)
                {
                    Messages.error("Failed to update column titles!", ex);
                }
            }

            public void refreshAllRowStates() {
                for( int i=0; i<rowNames.length; i++)
                    refreshRowState(i);
            }

            public void refreshRowState( int row) {

                try{
                    if( row <0 || row >= rowNames.length )
                        return;
                    String attribute = rowNames[row];
                    rowStates[row] = computeRowState(attribute);
                }
                catch(Exception ex)
                {
                    Messages.error("Failed to update second column states!", ex);
                }
            }

            public int getColumnCount() {
                return columnNames.length;
            }
            public int getRowCount() {
                return rowNames.length;
            }
            public String getColumnName(int col) {
                return columnNames[col];
            }
            /**
             * Column class comes from row 0, so at least one physical row is needed.
             */
            public Class getColumnClass(int col) {
                return getValueAt(0, col).getClass();
            }
            /**
             * A cell is editable only when some layer has that row (and, past column 0, that
             * column); clicks on empty cells do nothing.
             */
            public boolean isCellEditable(int row, int col) {
               if( row >= 0 && col >= 0) {
                Vue2DEntity[] entities = logicalModel.entities;
                LayerModifier[] modifiers = logicalModel.modifiers;
                    if( col == 0) {
                        String rowName = rowNames[row];

                        for(int i=0;i<modifiers.length;i++) {
                            Vue2DEntity entity = entities[modifiers[i].getEntityIndex()];
                            Object attribute = entity.getAttribute(ROW_ATTRIBUTE);
                            if(rowName.equals(attribute))
                                return true;
                        }
                        return false;
                    }
                    else {
                        try{
                        String rowName = rowNames[row];
                        String colName = columnNames[col];
                        boolean found = false;
                        for(int i=0;i<modifiers.length;i++) {
                            Vue2DEntity entity = entities[modifiers[i].getEntityIndex()];
                            Object attributeCol = entity.getAttribute(COLUMN_ATTRIBUTE);
                            if(colName.equals(attributeCol)) {
                                Object attributeRow = entity.getAttribute(ROW_ATTRIBUTE);
                                if(rowName.equals(attributeRow)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found)
                        {
                            return false;
                        }
                        return true;
                        }
                        catch(Exception ex) {
                            Messages.error("Invalid value!", ex);
                        }

                        return true;
                    }
                }
                else
                    return false;
            }

            /**
             * Row state over all layers carrying this row name; no matching layers gives 0.
             */
            private int computeRowState( String rowName) {
                Vue2DEntity[] entities = logicalModel.entities;
                LayerModifier[] modifiers = logicalModel.modifiers;
                int visibleLayerCount = 0;
                int hiddenLayerCount = 0;
                for(int i=0;i<modifiers.length;i++) {
                    Vue2DEntity entity = entities[modifiers[i].getEntityIndex()];
                    Object attribute = entity.getAttribute(ROW_ATTRIBUTE);
                    if(rowName.equals(attribute)) {
                        if( modifiers[i].isVisible()) {
                            ++visibleLayerCount;
                        }
                        else{
                            ++hiddenLayerCount;
                        }
                    }
                    // Stops early once both kinds are seen, since the result is then 2.
                    if( visibleLayerCount > 0 && hiddenLayerCount > 0)
                        break;
                }

                int value = 0;
                if( visibleLayerCount > 0 && hiddenLayerCount > 0)
                    value = 2;
                else if( visibleLayerCount > 0)
                    value = 1;
                else
                    value = 0;
                return value;
            }
    }

    /**
     * -4 and -3 are mapped to black and white directly; every other value is converted from the
     * Windows RGB form.
     */
    private Color toColor( int color) {

         switch (color)
            {
                case -4: return Color.black;
                case -3: return Color.white;
                default: return new Color(Util.winToJRGB(color));
            }
    }

    /**
     * Drag reordering of logical rows: the selection is captured when the drag starts and moved by
     * the drop-minus-drag distance on import.
     */
    class MyTransferHandler implements CTransferHandler
    {
        int[] draggedRows = null;
        public Transferable createTransferable(CComponent comp) {
            draggedRows = ((CTable)comp).getSelectedRows();
            // The payload is a constant string; importData reorders from the rows saved here, so
            // only the string flavour matters.
            return new StringSelection("Layers");
        }
        public int getSourceActions(CComponent comp) {
            return 3; // copy or move
        }
        public boolean importData(CComponent comp, Transferable t) {
            if(canImport(comp, t.getTransferDataFlavors())) {
                try {
                    // Distance is drop row minus drag row; for example a drag from row 2 to row 5
                    // moves the selection down by 3, clamped by moveRows.
                    int dragged = ((CTable)comp).getDraggedRow();
                    int dropped = ((CTable)comp).getDroppedRow();
                    if( dragged != -1 && dropped != -1)
                        moveRows( (CTable)comp, draggedRows, dropped - dragged);
                    return true;
                }
                catch(Exception e) {
                    return false;
                }
            }
            else
                return false;
        }
        public void exportDone(CComponent comp, Transferable t, int action) {
            // Saved rows are dropped and buttons refreshed after every drag.
            draggedRows = null;
            updateButtonStates();
        }

        public boolean canImport(CComponent comp, DataFlavor[] f) {
            for( int i=0; i < f.length; i++) {
                if( DataFlavor.stringFlavor.equals( f[i]))
                    return true;
            }
            return false;
        }
    }

    /**
     * Keeps the dialog at least at its minimum size. resizeGuard skips the resize event caused by
     * its own setSize so it does not loop.
     */
    private class MyComponentListener implements ComponentListener {

        private boolean resizeGuard = true;
        public void componentResized(final ComponentEvent e){

            // False only right after this listener's own setSize; that one event is skipped and
            // the flag is reset.
            if( ! resizeGuard){
                resizeGuard  = true;
                return;
            }

            final Dimension size = getSize();
            final Dimension min = getMinimumSize();

            int width = size.width, height = size.height;

            if(size.width < min.width)
                width = min.width;

            if(size.height < min.height)
                height = min.height;

            if(width != size.width || height != size.height) {
                resizeGuard = false;
                setSize(width,height);
                if(splitPane != null) {
                    splitPane.resetToPreferredSizes();
                }
            }
        }

        public void componentMoved(ComponentEvent evt){}
        public void componentShown(ComponentEvent evt){}
        public void componentHidden(ComponentEvent evt){}
    }

    /**
     * Writes only while the label is visible: the message resource, then the selected physical row
     * name if one is selected.
     */
    private void setInfoLabel( final String msgKey, final CIcon icon) {
        if( infoLabel.isVisible() ) {
            infoLabel.setIcon( icon);
            String msg = "";
            if( physicalTable != null) {
                int selectedRow = physicalTable.getSelectedRow();
                if( selectedRow != -1) {
                    msg =  physicalModel.rowNames[selectedRow];
                }
            }
            infoLabel.setText(getResource(msgKey) + " " + msg);
        }
    }

    private void clearInfoLabel() {
        infoLabel.setText( "   ");    // padding keeps the label's height while it is empty
        infoLabel.setIcon((CIcon)null);
    }

    // Toggles a whole physical column when its header is clicked.
   private class HeaderMouseListener extends MouseAdapter {
    /**
     * A selected header checkbox unchecks the whole column; otherwise the column is checked.
     */
    public void mouseClicked( MouseEvent e) {
        if(e.isConsumed())
            return;
        int col  = -1;
        try{
            col = physicalTable.getColumnIndexAtPosition( e.getPoint());
            if( col >=0 ) {
                final CTriStateCheckBox cb = (CTriStateCheckBox)columnHeaders[ col];
                final boolean myState = cb.isSelected();
                setPhysicalColumnChecked( col, !myState);
            }

        }
        catch( Exception ex)
        {
            Messages.error("Failed to select column(" + col + ")", ex);
        }
    }
   }

    /* Double-click and press/release for popups. */
    private class TableMouseListener extends MouseAdapter {

        CPopupMenu popupMenu = null;

        public TableMouseListener( CPopupMenu pm) {
            popupMenu = pm;
        }

        /**
         * A double-click on the colour column opens the colour popup at the click point.
         */
        public void mouseClicked( MouseEvent e) {

            if( e.getComponent() == logicalTable) {

                // layer-color popup
                if( e.getClickCount() == 2 ) {

                    int col = logicalTable.getColumnIndexAtPosition( e.getPoint());

                    if( col == logicalModel.getColourColumn()) {
                        Point p = new Point(e.getX(), e.getY());
                        showColorChooser( (Component) logicalTable, p);
                    }
                }

                // clear the physical selection
                if(physicalTable != null && physicalTable.getSelectedRow() != -1)
                {
                    // Marks the next physical-table action as caused by this clear so it does not
                    // overwrite the logical selection.
                    suppressPhysicalSync = true;
                    physicalTable.clearSelection();
                }
            }
        }

        public void mousePressed(MouseEvent evt) {
            if(evt.isConsumed())
                return;
            showPopupIfTriggered(evt);
        }

        public void mouseReleased(MouseEvent evt) {
            if(evt.isConsumed())
                return;
            showPopupIfTriggered(evt);
        }

        // Shows the popup menu on the supplied component for when
        // the appropriate events are triggered.
        private void showPopupIfTriggered(MouseEvent evt)
        {
            // Items are enabled only with a table selection when not read-only. Checkbox items
            // mirror the toolbar toggles, move up/down also need original order, and Select All
            // needs a logical-table selection.
            if (evt.isPopupTrigger() && popupMenu != null)
            {

                contextTable = null;
                boolean selected = false;
                if(!readOnly && (evt.getComponent() instanceof CTable)) {
                    contextTable = (CTable) evt.getComponent();
                    int[] selectedRows = contextTable.getSelectedRows();
                    selected = selectedRows != null && selectedRows.length > 0;
                }
                final boolean selection = selected;
                final boolean logicalTableSelected = selection && contextTable == logicalTable;

                final Component[] cmps = popupMenu.getComponents();
                for(int i=0;cmps != null && i<cmps.length;i++)
                {
                    final Component cmp = cmps[i];
                    boolean enabled = selection;
                    String menuName = cmp.getName();

                    if( enabled) {
                        if( VISIBILITY_MENU_ITEM.equals( menuName)) {
                            ((CCheckBoxMenuItem)cmp).setSelected(visibilityButton.isSelected());
                        }
                        else if( POLARITY_MENU_ITEM.equals( menuName)) {
                            ((CCheckBoxMenuItem)cmp).setSelected(polarityButton.isSelected());
                        }
                        else if( MOVE_DOWN.equals( menuName) || MOVE_UP.equals( menuName) ) {
                            enabled = selection && defaultOrder;
                        }
                        else if(SELECT_ALL.equals( menuName)) {
                            enabled = logicalTableSelected;
                        }
                    }

                    else if(SELECT_ALL.equals( cmp.getName())) {
                        enabled = logicalTableSelected;
                    }
                    cmp.setEnabled( enabled);
                }

                popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }

    /**
     * Header row: the title label in the titled-border colour, a separator line, and a plus/minus
     * icon. The icon label's name records the state, with '-' meaning expanded, and clicks toggle
     * it and call setPanelExpanded.
     */
    private CPanel createCollapsiblePanel(final CPanel inpanel, String title) {

        final CTitledBorder tborder = GUIFactory.createTitledBorder("Layers");

        final CPanel panel = GUIFactory.createPanel(new BorderLayout());
        final CLabel label = GUIFactory.createLabel(title);
        label.setForeground(tborder.getTitleColor());
        panel.add(label, BorderLayout.CENTER);

        final CPanel line = GUIFactory.createPanel( new BorderLayout());
        line.setBorder(GUIFactory.createEmptyBorder(new Insets( 7, 5, 0, 5)));
        line.add( GUIFactory.createSeparator(), BorderLayout.CENTER );

        final CPanel iconpanel = GUIFactory.createPanel( new FlowLayout( FlowLayout.TRAILING, 0, 0));
        final CIcon expand = getIcon("EXPAND_ICON");
        final CIcon collapse = getIcon("COLLAPSE_ICON");

        final CLabel iconlabel = GUIFactory.createLabel("");
        iconlabel.setCHorizontalAlignment(0);
        if( inpanel.isVisible()) {
            iconlabel.setIcon(collapse);
            iconlabel.setName("-");
        }
        else {
            iconlabel.setIcon(expand);
            iconlabel.setName("+");
        }

        iconlabel.addMouseListener( new MouseAdapter() {
           public void mouseClicked( MouseEvent e) {
               boolean expanded = true;
               if( "-".equals(iconlabel.getName())) {
                  iconlabel.setIcon(expand);
                  iconlabel.setName("+");
                  expanded = false;
               }
                else {
                  iconlabel.setIcon(collapse);
                  iconlabel.setName("-");
            }
            setPanelExpanded( inpanel, expanded);
           }
        });
        iconpanel.add( iconlabel);

        CPanel headerpanel = GUIFactory.createPanel( new BorderLayout(0,0));
        headerpanel.setBorder(GUIFactory.createEmptyBorder(new Insets( 0, 0, 5, 0)));
        headerpanel.add( panel, BorderLayout.LINE_START);
        headerpanel.add( line, BorderLayout.CENTER);
        headerpanel.add( iconpanel, BorderLayout.LINE_END);

        CPanel collapsiblePanel  = GUIFactory.createPanel( new BorderLayout(0,0));
        collapsiblePanel.add( headerpanel, BorderLayout.PAGE_START);
        collapsiblePanel.add( inpanel, BorderLayout.CENTER);

        return collapsiblePanel;
    }

    /**
     * Grows or shrinks the dialog by the panel's height and restores the split ratio later, once
     * layout has run.
     */
    private void setPanelExpanded( final CPanel panel, final boolean expanded) {

        clearInfoLabel();
        final Dimension dim = getSize();
        int x = dim.width;
        int y = dim.height;

        if( expanded) {
            // Expanding adds the panel's preferred height; collapsing first stores the current
            // size as preferred, so a later expand gets it back.
            y = y + panel.getPreferredSize().height;
            panel.setSize( panel.getPreferredSize());
        }
        else {

            panel.setPreferredSize( panel.getSize());
            y = y - panel.getSize().height;
        }

        if( splitPane != null) {
            boolean physicalVisible = physicalPanel.isVisible();
            boolean logicalVisible = logicalPanel.isVisible();
            // Collapsing the logical panel shows the info label only if both were open; collapsing
            // the physical panel shows it only if both were closed.
            if(panel == logicalPanel)
                infoLabel.setVisible( physicalVisible && logicalVisible);
            else
                infoLabel.setVisible( !physicalVisible && !logicalVisible);
            // The dialog also grows or shrinks by the info label's height plus a 5-pixel gap.
            int d = 5;
            if(infoLabel.isVisible())
                y = y + infoLabel.getPreferredSize().height + d;
            else
                y = y - (infoLabel.getPreferredSize().height + d);

            // Remembers the divider position as a fraction so expanding again can restore it.
            if(!expanded && physicalVisible && logicalVisible)
                splitRatio = (double)splitPane.getDividerLocation() / (double) (splitPane.getHeight() - splitPane.getDividerSize());

        }

        panel.setVisible(expanded);
        updateLogicalVisibility();
        setSize(x,y);

        if( splitPane != null) {
            validate();

            final Runnable r1 = new Runnable() {
                public void run() {
                    boolean physicalVisible = physicalPanel.isVisible();
                    boolean logicalVisible = logicalPanel.isVisible();

                    double resizeWeight = 0.5;

                    if(physicalVisible && logicalVisible)
                        resizeWeight = splitRatio;
                    else if(physicalVisible)
                        resizeWeight = 1d;
                    else if(logicalVisible)
                        resizeWeight = 0d;

                    splitPane.setResizeWeight(resizeWeight);

                    if(physicalVisible && logicalVisible){
                        splitPane.setDividerLocation( resizeWeight);
                    }
                    else
                        splitPane.resetToPreferredSizes();
                }
            };
            // Deferred so validate has given the split pane its new size before the divider is
            // placed.
            GUIFactory.getUtilities().invokeLater( r1);
        }
    }
  }
