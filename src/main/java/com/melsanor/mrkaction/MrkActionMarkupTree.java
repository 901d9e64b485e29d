/*
 * Shows every loaded markup, with its entities nested below it, as a sortable tree table placed in
 * a toolbar or tabbed pane, and keeps that tree in step with the markup bean. Markup, model and
 * collaboration events rebuild or refresh the tree. Clicks and context-menu choices push
 * selections back into the bean and move the view to the chosen entity, either by scrolling the 2D
 * extents or by animating the 3D camera toward a stored view state. Each node holds a
 * MarkupTreeRow, which supplies the cell values and the sort comparison from the shared sortColumn
 * and sortOrder fields. The updating flag keeps selections made in code from being handled again
 * as user input.
 */
package com.melsanor.mrkaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.common.MrkFilterProperties;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CColumnSortController;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.CTransferHandler;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Compatible;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.PopupTrigger;
import com.melsanor.vueframe.markup.ViewStateTable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JTable;

/**
 * This action class implements a view that displays the loaded markups and
 * their entities as a tree. It updates automatically whenever the
 * markup is modified.
 */

public class MrkActionMarkupTree extends MrkActionMultiMenu implements CColumnSortController, PopupTrigger {

	///////////////////////////////////////////////////////////////////////////
	//
	// MrkActionMarkupTree constants.
	//
	///////////////////////////////////////////////////////////////////////////

    /** The prefix markupFileIconKey is the resources IDS key for the files's markup icon. */
    private static final String markupFileIconKey = "FILE_MARKUP_SMALL";

    /** The prefix treeActionKeys is the resources IDS keys for the menuItems of the markup tree context menu. */
    private static final String[] treeActionKeys = {
        "VIEW_MARKUP_TREE",
        "MARKUPTREE_EDIT",
        "MARKUPTREE_GOTO",
        "MARKUPTREE_HIDE",
        "MARKUPTREE_SET_ACTIVE_MARKUP"
    };

    /** The prefix treeActionNames is the names of actions. */
    private static final String[] treeActionNames = {

        "View",
        "Edit",
        "Goto",
        "ShowHide",
        "SetActive"
    };

    /** View choice of the menu. */
    private static final int VIEW_CHOICE = 0;

    /** Edit choice of the menu. */
    private static final int EDIT_CHOICE = 1;

    /** Goto choice of the menu. */
    private static final int GOTO_CHOICE = 2;

    /** Show/Hide choice of the menu. */
    private static final int SHOW_HIDE_CHOICE = 3;

    /**
     * Menu choice indices are positions in treeActionKeys and treeActionNames, so index 4 pairs
     * "MARKUPTREE_SET_ACTIVE_MARKUP" with "SetActive"; the three arrays must stay in the same
     * order.
     */
    private static final int SET_ACTIVE_CHOICE = 4;

    /** The prefix visibilityIconKeys is the keys of two possible icons that indicate
     * whether a markup or entity is hidden or not. The Show key is used for the menu
     * item that will make the object visible again. */
    private static final String[] visibilityIconKeys = { "MARKUP_HIDE", "MARKUP_SHOW" };

    /** Key used for objects of unknown type. */
    private static final String unknownKey = "UNKNOWN";

    /** The prefix entityIconKeys is the keys of the icons for the tree entities. */
    private static final String[] entityIconKeys = {

        markupFileIconKey,                   // markup file
        "ENTITIES_ARC_SMALL",                // arc
        "MARKUP_MEASURE_AREA_SMALL",            // area
        "ENTITIES_BOX_SMALL",                // box, highlighter
        "ENTITIES_CIRCLE_SMALL",             // circle
        "ENTITIES_CLOUD_SMALL",              // cloud
        "MARKUP_MEASURE_CUMULATIVE_DISTANCE",         // cumulative dist
        "MARKUP_MEASURE_DISTANCE_SMALL",           // distance
        "MARKUP_3D_MEASURE_ANGLE_SMALL",
        "MARKUP_3D_MEASURE_ARC_SMALL",
        "MARKUP_3D_MEASURE_DISTANCE_SMALL",
        "MARKUP_3D_MEASURE_VERTEX_SMALL",
        "ENTITIES_GROUP",                    // group
        "ENTITIES_FREESTYLE_SMALL",          // freestyle
        "ENTITIES_HIGHLIGHT_SMALL",          // highlighted area
        "ENTITIES_INTELLISTAMP_SMALL",       // intellistamp
        "ENTITIES_LEADER_SMALL",             // leader
        "ENTITIES_LINE_SMALL",               // line
        "ENTITIES_NOTE_SMALL",               // note
        "ENTITIES_POLYGON_SMALL",            // polygon
        "ENTITIES_POLYLINE_SMALL",           // polyline
        "ENTITIES_SELECT",                   // select
        "ENTITIES_SYMBOL_SMALL",             // symbol
        "ENTITIES_SIGNOFF_SMALL",            // signoff
        "ENTITIES_TEXT_SMALL",               // text, textbox
        "ENTITIES_HYPERLINK_SMALL",          // hyperlink
        "ENTITIES_ATTACHMENT_SMALL",         // attachment
        "ENTITIES_UDE"                       // unknown entity
    };

    /** The prefix defines the column title IDS keys. */
    private static final String[] columnKeys = {
            
        "MARKUP_ENTITY",
        "MARKUP_AUTHOR",
        "MARKUP_MODIFICATION_TIME",
        "MARKUP_PAGE",
        "MARKUPTREE_LAYER",
    };

    /** Column having the entity name. */
    private static final int COLUMN_NAME = 0;

    /** Column having the author name. */
    private static final int COLUMN_AUTHOR = 1;

    /** Column having the date. */
    private static final int COLUMN_DATE = 2;

    /** Column having the page. */
    private static final int COLUMN_PAGE = 3;

    /** Column having the layer. */
    private static final int COLUMN_LAYER = 4;

    /** The prefix treeName defines the name of the tree table. */
    private static final String treeName = "MarkupTree";

    /** Empty String. */
    private static final String emptyString = "";


    /**
     * Minimum width constant; nothing in the methods here reads it.
     */
    private static final int MIN_WIDTH = 30;

    // Constants for tree table column widths.
    private static final int SHORT_COLUMN_WIDTH = 75;
    /**
     * In horizontal layout the name, author and date widths add up to the scroll pane's preferred
     * width, 200 + 100 + 120 = 420.
     */
    private static final int TREE_COLUMN_WIDTH = 200;
    private static final int AUTHOR_COLUMN_WIDTH = 100;
    private static final int DATE_COLUMN_WIDTH = 120;

    // Constants for scroll pane width for horizontal layout and vertical layout.
    private static final int SMALL_PANE_WIDTH = 125;
    /**
     * Derived widths: the page column is 75, the layer column 75 + 15 = 90, and the wide column
     * 100 + 50 = 150.
     */
    private static final int PAGE_COLUMN_WIDTH = SHORT_COLUMN_WIDTH;
    private static final int LAYER_COLUMN_WIDTH  = SHORT_COLUMN_WIDTH + 15;
    private static final int WIDE_COLUMN_WIDTH = AUTHOR_COLUMN_WIDTH + 50;

    /**
     * Formats modification dates for the date column as month/day/year with a 12-hour clock and an
     * AM/PM marker.
     */
    private static final SimpleDateFormat DATE_FORMAT =
                                new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");

    ///////////////////////////////////////////////////////////////////////////
	//
	// MrkActionMarkupTree data.
	//
	///////////////////////////////////////////////////////////////////////////

    /** Mappings of entity types to resource key. */
    private final Hashtable entityTypeNames = new Hashtable(47);

    /** Mappings of loaded icons. */
    private final Hashtable iconsByKey = new Hashtable(47);

    /** Actual text for entity keys. */
    private final Hashtable labelsByKey = new Hashtable(47);

    /** Tree table component. */
    private CTableTree treeTable = null;

    /** Scroll pane component. */
    private CScrollPane scrollPane = null;

    /** Root node of the markup tree structure. */
    private CMutableTreeNode rootNode = null;

    /** Table column titles. */
    private String[] columnTitles = null;

    /** Menu item labels for hide and show. */
    private String[] visibilityLabels = null;

    // Toolbar containing tree for widget-based views.
    private CToolBar toolBar = null;

	// Column used to sort.
    private int sortColumn = COLUMN_DATE;

	// Order used to sort.
    private int sortOrder = 1;

    // Semaphore used when updating the tree
    private boolean updating = false;

    // Current row for popup menu.
    private int popupRow = -1;

    // True if an object conflict has occurred, false otherwise.
    private boolean conflictActive = false;

    // The selection that was cleared when no rows were selected.
    private MarkupEntity[] selectedEntityCache = {null};

    // Actually, the only instance where we need to set a markup rather than an
    // entity is when we are managing the markup context menu.
    private Markup selectedMarkup = null;

    private static final String filterIconKey = "MARKUP_TREE_FILTER_ICON";
    private CIcon filterIcon = null;

    /**
     * One flag per column, with COLUMN_LAYER + 1 = 5 slots, recording whether the filter icon is
     * already in that column header so that setFilterIconVisible adds it only once.
     */
    private boolean[] columnFilterActive = new boolean[COLUMN_LAYER + 1];

    ///////////////////////////////////////////////////////////////////////////
	//
	// MrkActionMarkupTree methods.
	//
	///////////////////////////////////////////////////////////////////////////

    /**
     * Constructs an MrkActionMarkupTree object.
     */
    public MrkActionMarkupTree() {
        // Passes the context-menu keys and action names to the base menu class, which builds the
        // items that choiceAction later receives by index.
        super(null, null, treeActionKeys, treeActionNames);
        setMarkupListener(true);
        setCheckbox(0, true);
        setExclusion(false);
        setItemView((byte)0, 1);

        // Load the entity resources.
        loadAllItemResources(entityIconKeys);
        
        // Load the DataType to resource mappings.
        Object o = iconsByKey.get(markupFileIconKey);
        // Objects whose class has no mapping are looked up under unknownKey, so they get the
        // markup-file icon.
        iconsByKey.put(unknownKey, o);

        // Map keys are the runtime class names of markup and entity objects; getEntityTypeKey and
        // getPopupName look them up with getClass().getName(), so a class whose name is missing
        // here yields no icon key.
        String base = "com.melsanor.markupbean.Markup";

        entityTypeNames.put(base + "Impl",         markupFileIconKey);
        entityTypeNames.put(base + "EntityImpl",   "ENTITIES_UDE");
        entityTypeNames.put(base + "Arc",          "ENTITIES_ARC_SMALL");
        entityTypeNames.put(base + "Area",         "MARKUP_MEASURE_AREA_SMALL");
        entityTypeNames.put(base + "Rectangle",    "ENTITIES_BOX_SMALL");
        entityTypeNames.put(base + "Circle",       "ENTITIES_CIRCLE_SMALL");
        entityTypeNames.put(base + "Cloud",        "ENTITIES_CLOUD_SMALL");
        entityTypeNames.put(base + "Distance",     "MARKUP_MEASURE_DISTANCE_SMALL");
        entityTypeNames.put(base + "CDistance",    "MARKUP_MEASURE_CUMULATIVE_DISTANCE");
        entityTypeNames.put(base + "Group",        "ENTITIES_GROUP");
        entityTypeNames.put(base + "FreeStyle",    "ENTITIES_FREESTYLE_SMALL");
        entityTypeNames.put(base + "Hyperlink",    "ENTITIES_HYPERLINK_SMALL");
        entityTypeNames.put(base + "IntelliStamp", "ENTITIES_INTELLISTAMP_SMALL");
        entityTypeNames.put(base + "Leader",       "ENTITIES_LEADER_SMALL");
        entityTypeNames.put(base + "Line",         "ENTITIES_LINE_SMALL");
        entityTypeNames.put(base + "Note",         "ENTITIES_NOTE_SMALL");
        entityTypeNames.put(base + "Polygon",      "ENTITIES_POLYGON_SMALL");
        entityTypeNames.put(base + "Polyline",     "ENTITIES_POLYLINE_SMALL");
        entityTypeNames.put(base + "Select",       "ENTITIES_SELECT");
        entityTypeNames.put(base + "Symbol",       "ENTITIES_SYMBOL_SMALL");
        entityTypeNames.put(base + "SignOff",      "ENTITIES_SIGNOFF_SMALL");
        entityTypeNames.put(base + "Text",         "ENTITIES_TEXT_SMALL");
        entityTypeNames.put(base + "TextBox",      "ENTITIES_TEXT_SMALL");
        entityTypeNames.put(base + "3DText",       "ENTITIES_TEXT_SMALL");
        entityTypeNames.put(base + "3DNote",       "ENTITIES_NOTE_SMALL");
        entityTypeNames.put(base + "3DDistance",   "MARKUP_3D_MEASURE_DISTANCE_SMALL");
        entityTypeNames.put(base + "3DAngle",      "MARKUP_3D_MEASURE_ANGLE_SMALL");
        entityTypeNames.put(base + "3DArc",        "MARKUP_3D_MEASURE_ARC_SMALL");
        entityTypeNames.put(base + "3DVertex",     "MARKUP_3D_MEASURE_VERTEX_SMALL");
        // Column titles and the two Hide/Show menu labels are localized once, when the object is
        // built; getPopupName picks from visibilityLabels by index.
        columnTitles = localizeAll(columnKeys);
        visibilityLabels = localizeAll(visibilityIconKeys);
        setCollaborationEventListener(true);
        setViewListener(true);
        setModelListener(true);

        // The filter icon is loaded once and reused by setFilterIconVisible for any column whose
        // filter is active.
        filterIcon = IconCache.loadIcon(Resources.loadFrameStringBuffer(filterIconKey).toString());
    }

	///////////////////////////////////////////////////////////////////////////
	//
	// MrkActionMarkupTree methods implementing the VueModelListener interface.
	//
	///////////////////////////////////////////////////////////////////////////

    public void onModelEvent(VueModelEvent event) {

        switch (event.getType()) {

       	 	case 8:
                if (getMarkupBean() != null) {
                    Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH"));
                }
                super.onModelEvent(event);
                break;


            case 34:
                // This model event only repaints the existing rows and leaves the tree structure
                // as it is.
                refreshTree();
                break;

     		default:
				super.onModelEvent(event);
				break;
     	}
    }

    /**
     * Finds the entity's stored view: its "ViewState" user-data integer is a tag looked up in the
     * ViewStateTable kept on the entity's markup. The result is null when the entity has no tag or
     * the markup has no table. The cast assumes a MarkupEntityImpl.
     */
    private ViewState getViewState(MarkupEntity me) {

        ViewState vs = null;
        // Apply view, if available
        if (me.getUserData("ViewState") != null) {
            int vstag = me.getUserDataInteger("ViewState");
            ViewStateTable vsTable = (ViewStateTable)((MarkupEntityImpl)me).getMarkup().getUserData("ViewState");
            if (vsTable != null) {
                vs = vsTable.getState(vstag);
            }
        }

        return vs;
    }

	///////////////////////////////////////////////////////////////////////////
	//
	// MrkActionMarkupTree methods.
	//
	///////////////////////////////////////////////////////////////////////////

    /**
     * Loads the icon and label for the given resources key.
     */
    private final void loadItemResources(String key) {
        // Reads a resource buffer split into parts: the first part is read and ignored, the second
        // is the icon path, the third is the label text.
        String path = null, tmp = null;
        CIcon image = null;
        String comment = null;
        StringBuffer sb = Resources.loadFrameStringBuffer(key);

        tmp = Resources.nextPart(sb);
        path = Resources.nextPart(sb);
        comment = Resources.nextPart(sb);

        // The icon and the label are stored independently, so a key can have a label but no icon;
        // getValueAt then returns a plain string for that row.
        image = getIconFromPath(path);
        if (image != null) {
            iconsByKey.put(key, image);
        }

        if (comment != null) {
            labelsByKey.put(key, comment);
        }
    }

    /**
     * Loads all icon buffers for the array of given keys.
     */
    private final void loadAllItemResources(String[] keys) {
        // Null arrays and null entries are skipped, so a sparse key list loads whatever keys it
        // does contain.
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (keys[i] != null) {
                loadItemResources(keys[i]);
            }
        }
    }

    /**
     * Creates / populates the table tree for the given context.
     */
    public void addViewToContext(Object context, String id) {

        // Only toolbar contexts host the tree; other contexts go to the base class at the end,
        // which handles the menu views.
        if (context instanceof CToolBar) {

            registerContext(context);

            // An orientation of 0 selects the wide column layout below; any other value selects
            // the narrow vertical one.
            boolean horizontal = (((CToolBar)context).getPermanentOrientation() == 0);
            
            // The table, root node and scroll pane are built only once per lifetime of treeTable;
            // later calls with another toolbar just move the existing scroll pane there.
            if (treeTable == null) {

                rootNode = GUIFactory.createMutableTreeNode(
                                        new MarkupTreeRow(emptyString));
                treeTable = GUIFactory.createTableTree(rootNode);
				treeTable.setTransferHandler(new MarkupTreeTransferHandler());
                
                treeTable.setNoFolders();	// no tree folders if this is set
                treeTable.setRootVisible(false);		// root invisible
                rootNode.setExpanded(true);		// root expanded
                treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                treeTable.setColumnTitles(columnTitles);

                // Prepare the dimension of the tree table columns
                // according to table's layout.
                Dimension pDim = null;
                // Horizontal layout uses the full widths and a 420x150 pane. Vertical layout
                // shrinks the name column to 125, author to 75 and date to 90, and uses a 125x125
                // pane.
                if (horizontal) {

                    treeTable.setPreferredColumnWidth(COLUMN_NAME, TREE_COLUMN_WIDTH);
                    treeTable.setPreferredColumnWidth(COLUMN_PAGE, SHORT_COLUMN_WIDTH);
                    treeTable.setPreferredColumnWidth(COLUMN_LAYER, SHORT_COLUMN_WIDTH);
                    treeTable.setPreferredColumnWidth(COLUMN_AUTHOR, AUTHOR_COLUMN_WIDTH);
                    treeTable.setPreferredColumnWidth(COLUMN_DATE, DATE_COLUMN_WIDTH);
                    pDim = new Dimension(TREE_COLUMN_WIDTH + AUTHOR_COLUMN_WIDTH +
                                         DATE_COLUMN_WIDTH, 150);

                }
                else {

                    treeTable.setPreferredColumnWidth(COLUMN_NAME, SMALL_PANE_WIDTH);
                    treeTable.setPreferredColumnWidth(COLUMN_PAGE, PAGE_COLUMN_WIDTH );
                    treeTable.setPreferredColumnWidth(COLUMN_LAYER, SHORT_COLUMN_WIDTH);
                    treeTable.setPreferredColumnWidth(COLUMN_AUTHOR, 75);
                    treeTable.setPreferredColumnWidth(COLUMN_DATE, 90);
                    pDim = new Dimension(SMALL_PANE_WIDTH, SMALL_PANE_WIDTH);
                }

                // The scroll pane is what gets added to toolbars and removed from them; the table
                // itself is never added directly.
                scrollPane = GUIFactory.createScrollPane(treeTable);
                scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
                scrollPane.setPreferredSize(pDim);
                treeTable.addActionListener(this);
                String tabTitle = localize("IDS_MRKMODE_TREE");
                ((Component) scrollPane).setName(tabTitle);

                // Run method addViewToContext through the super class to populate the components
                // corresponding to popup menu.
                super.addViewToContext(null, null);

                // To detect mouse events and handle the context menu popup action.
                treeTable.addMouseListener(new MarkupTreePopupListener());
                // Registers this object as the sort controller, so the table reads getSortColumn
                // and getSortOrder to draw its headers.
                treeTable.setColumnSortController(this);
            }

            if (scrollPane != null) {

                // Detaches the pane from the toolbar that last held it before adding it to the new
                // one; any exception from that removal is ignored so that the move goes on.
                try {
                    if (toolBar != null && toolBar.getToolbarComponentCount() > 0) {
                        toolBar.remove((Component) scrollPane);
                    }
                }
                catch (Exception e) {}

                // The last toolbar passed in becomes the one that VIEW_CHOICE validates and that
                // later moves remove the pane from.
                toolBar = (CToolBar)context;
                toolBar.add(scrollPane);

                if (toolBar instanceof CTabbedPane) {
                    ((CTabbedPane)toolBar).setSelectedComponent((Component) scrollPane);
                }
            }

            // Each time the view is attached, sorting resets to ascending by date, and the tree is
            // rebuilt from scratch and refreshed.
            sortOrder = 1;
            sortColumn = COLUMN_DATE;
            rebuildTree(false);
            refreshTree();
        }
        else {
            super.addViewToContext(context, id);
        }
    }

    /**
     * Removes the tree table view from the given context.
     */
    public void removeViewFromContext(Object context) {
        // Drops the table and the pane, so the next addViewToContext builds a fresh root, table
        // and pane.
        if (context instanceof CToolBar && treeTable != null) {
            treeTable.removeActionListener(this);

            ((CToolBar) context).remove(scrollPane);
            treeTable = null;
            scrollPane = null;
        }
        else {
            super.removeViewFromContext(context);
        }
    }

	// Determines if a popup menu exists raised by the event.
    public String getPopupName(MouseEvent e) {

        // popupRow is set by the right-click listener, or by actionPerformed; -1 means no row is
        // under the pointer, so no menu.
        if (popupRow == -1) {
            return null;
        }

        // The context menu for the markup tree table component.
        final String markupNodeSelectPopup   = "MARKUPNODESELECT";
        final String markupTreeSelectPopup   = "MARKUPTREESELECT";

        // Any exception in the lookup below, including an object class with no mapping, leads to
        // the null return at the end.
        try {
            CMutableTreeNode node = treeTable.getNodeAt(popupRow);
            MarkupTreeRow row = (MarkupTreeRow)node.getUserObject();
            Object rowObject = row.getObject();

            String type = (String)entityTypeNames.get(rowObject.getClass().getName());
            // Markup rows get the markup menu. Set Active is disabled when the markup is already
            // active or markups are not visible, and Show/Hide is disabled in the second case;
            // both depend on the row that was clicked.
            if (type.equals(markupFileIconKey)) {
                if (rowObject instanceof Markup) {
                    selectedMarkup = (Markup)rowObject;
                    boolean isAnnotationMode = !getPerformer().isMarkupVisible();
                    boolean isMenuItemEnabled = true;
                    if (selectedMarkup == getMarkupBean().getActiveMarkup() || isAnnotationMode) {
                        isMenuItemEnabled = false;
                    }

                    setEnabledChoice(SET_ACTIVE_CHOICE, isMenuItemEnabled);

                    // Use localized visibility labels
                    int labelIndex = selectedMarkup.isVisible() ? 0 : 1;
                    String menuLabel = visibilityLabels[labelIndex];

                    // Iterate over all contexts and correctly identify the menu
                    // item associated with Hide/Show, then set the label and enabled
                    Enumeration contexts = getContexts();
                    while (contexts.hasMoreElements()) {
                        CAbstractButton menuItem = getChildItem(contexts.nextElement(),
                                                                SHOW_HIDE_CHOICE);
                        if (menuItem != null) {
                            menuItem.setText(menuLabel);
                        }
                    }
                    setEnabledChoice(SHOW_HIDE_CHOICE, !isAnnotationMode);
                }
                return markupNodeSelectPopup;
            }
            else if (rowObject instanceof MarkupEntityImpl && (((MarkupEntityImpl)rowObject).isReadOnly() || !row.isRowEnabled())) {
                return null;
            }
            else {
                return markupTreeSelectPopup;
            }
        }
        catch (Exception exc) {}

        return null;
    }

    /**
     * The table is the only popup component, so the index is ignored.
     */
    public Component getPopupComponent(int index) {
        return (Component) treeTable;
    }

    /** Returns the number of popup components. */
    public int getNumPopupComponents() { return 1; }

    /**
     * Localize an array of string of keys. Returns an array of localized
     * strings.
     */
    protected static String[] localizeAll(String[] strings) {

        // Returns a new array of the same length with each key replaced by its localized text, in
        // the same order.
        String[] newStrings = new String[strings.length];
        for (int i = 0; i < strings.length; i ++) {
            newStrings[i] = localize(strings[i]);
        }

        return newStrings;
    }

    /** 
     * Updates the contents of the table tree, including changes in tree labels
     * and autoresizing of the columns.
     */
    private void refreshTree() {
        // Redraws labels and columns of the existing nodes only; it never adds or removes nodes.
        // treeTable and scrollPane must exist.
        treeTable.update();

        scrollPane.repaint();
    }
    

    /** Sorts the table by the given column. */
    public void sortByColumn(int column) {

        // Each markup node's subtree is sorted; the markup nodes under the root keep their order.
        sortColumn = column;
        for(int i = 0; i < rootNode.getChildCount(); ++i) {
            
            sortSubtree(rootNode.getChildNodeAt(i));
        }
    }

    /** Sorts the underlying descendent tree in terms of sortColumn. */
    private void sortSubtree(CMutableTreeNode node) {

        // Sorts children after their own subtrees, so every level ends up ordered by the same
        // column and order.
        int size = node.getChildCount();
        for (int i = 0; i < size; ++i) {
            sortSubtree(node.getChildNodeAt(i));
        }
        
        if (size <= 1) {
            return;
        }
        
        // The user objects are MarkupTreeRow instances, passed to Util.sort as Compatible values;
        // MarkupTreeRow.isCompatibleWith compares them using sortColumn and sortOrder.
        Compatible[] array = new Compatible[size];
        for (int i = 0; i < size; ++i) {
            array[i] = (Compatible)node.getChildNodeAt(i).getUserObject();
        }
        
        Util.sort(array, "QuickSort");
        
        // Puts each child in place by swapping contents rather than moving nodes. For children C,
        // A, B sorted to A, B, C: at i=0 A is found at 1 and swapped, giving A, C, B; at i=1 B is
        // found at 2 and swapped, giving A, B, C. Positions before i already hold their sorted
        // rows, so a found index is never below i.
        for (int i = 0; i < size; ++i) {

            int index = indexOfUserObject(node, array[i]);
            if (index != i) {
                swapNodeContents(node.getChildNodeAt(index), node.getChildNodeAt(i));
            }
        }
    }

    /**
     * Exchanges the rows and child lists of two nodes while the node objects stay in place. n1's
     * children are saved first, then n2's are appended to n1, then the saved ones go to n2, and
     * finally the user objects swap.
     */
    private void swapNodeContents(CMutableTreeNode n1, CMutableTreeNode n2) {

        CMutableTreeNode[] nodes = null;

        if (n1.getChildCount() > 0) {

            nodes = new CMutableTreeNode[n1.getChildCount()];            
            for (int i = 0; i < n1.getChildCount(); ++i) {
                nodes[i] = n1.getChildNodeAt(i);
            }
        }

        // Loops once for each of n2's children while always taking index 0, so each pass expects
        // the previous add to have taken that child out of n2.
        for (int i = n2.getChildCount(); i > 0; --i) {
            n1.add(n2.getChildNodeAt(0));
        }

        if (nodes != null) {
            for (int i = 0; i < nodes.length; ++i) {
                n2.add(nodes[i]);
            }
        }

        Object firstUserObject = n1.getUserObject();
        n1.setUserObject(n2.getUserObject());
        n2.setUserObject(firstUserObject);
    }

    public void choiceAction(int index) {
        // Edit and Goto act on the bean's current single selection, not on the clicked row; the
        // right-click listener has already made the clicked entity the selection.
        MarkupEntity entity = getMarkupBean().selectionGetEntity();
            
        switch (index) {

            case VIEW_CHOICE:
                if (toolBar != null) {
                    // Revalidates the frame and its top-level parent so that the toolbar hosting
                    // the tree lays out again.
                    getFrame().validate();
                    getFrame().getTopLevelParentFrame().validate();
                }
                break;
    
            case EDIT_CHOICE:
                editSelection(new MarkupEntity[] { entity });
                break;

            case GOTO_CHOICE:
                // Scrollable vector files scroll to the entity instead.
                if (isScrollableFile()) {
                    scrollToEntities(new MarkupEntity[] { entity });
                }
                else {
                    gotoSelection(new MarkupEntity[] { entity });
                }
                break;

            case SHOW_HIDE_CHOICE:
                if (selectedMarkup != null) {
					// When the entity that is selected belongs to the markup being toggled, the
					// selection is cleared before the markup is hidden or shown.
					if (getMarkupBean().selectionGetEntity() != null) {
						Markup m  = getMarkupBean().selectionGetEntity().getMarkupLayer().getMarkup();
						if (selectedMarkup == m) {
							getMarkupBean().selectionClear();
						}
					}

                    // The visibility change is followed by a repaint and a markup-changed
                    // notification, so the view and other listeners see the new state.
                    selectedMarkup.setVisible(!selectedMarkup.isVisible());

                    getMarkupBean().repaint();

                    getMarkupBean().notifyMarkupChanged();
                }
                break;

            case SET_ACTIVE_CHOICE:
    
                if (selectedMarkup != null) {
                    getMarkupBean().setActiveMarkup(selectedMarkup);
                    // Also activate the first layer of the markup, if any.
                    MarkupLayer[] layers = selectedMarkup.getLayers();
                    // A markup with no layers becomes active without any active layer being
                    // changed.
                    if (layers.length > 0) {
                        MarkupLayer ml = layers[0];
                        getMarkupBean().setActiveMarkupLayer(ml);
                    }
                }
                break;

            default:
                break;
        }
    }

    /** Set the enable property of the current tree table. */
    protected void setEnabled(boolean enabled) {
        // Both the table and its scroll pane are enabled or disabled together.
        setEnabled(treeTable, enabled);
        setEnabled(scrollPane, enabled);
    }

    protected int getFeature() {
        return 17;
    }

    protected void onConflictOpPerforming(int type) {

        // Only conflict type 3 sets conflictActive; every conflict type still disables Goto and
        // Edit while it runs.
        if (type == 3) {
            conflictActive = true;
        }

        setEnabledChoice(GOTO_CHOICE, false);
        setEnabledChoice(EDIT_CHOICE, false);
    }

    protected void onConflictOpPerformed(int type) {

        if (type == 3) {
            conflictActive = false;
        }

        // After the conflict the base class re-derives the enabled state, and Edit is switched on
        // again in every case.
        setEnabledByCurrentState();
        setEnabledChoice(EDIT_CHOICE, true);
    }

    /**
     * Goto stays disabled while a conflict of type 3 is active or more than one entity is
     * selected.
     */
    protected void enableAll() {
        setEnabled(true);
        setEnabledChoice(GOTO_CHOICE, canEditSelection());
    }
    
    /**
     * Resolves a special case of an entity object. This case occurs when an entity
     * is in a group. We need to resolve the entity that is in the group, rather
     * than the group itself, if any entity in the group is actually selected.
     */
    private Object resolveEntity(CMutableTreeNode node, boolean depth) {

        // Climbs from the node toward its markup. A parent that is a group is always climbed
        // through, so an entity inside a group resolves to the group. With depth set, every parent
        // that is a mapped entity type other than a markup file is also climbed. For entity E in
        // group G under markup M, E resolves to G either way; a parent with no mapping stops the
        // climb.
        Object resolved = ((MarkupTreeRow)node.getUserObject()).getObject();
        Object parent = ((MarkupTreeRow)node.getParentNode().getUserObject()).
                                          getObject();
        String type = (String)entityTypeNames.get(parent.getClass().getName());
        if (type == null) {
            type = emptyString;
        }

        if (type.equals("ENTITIES_GROUP") || depth && !type.equals("") && !type.equals(markupFileIconKey)) {
            resolved = resolveEntity(node.getParentNode(), depth);
        }

        return resolved;
    }

	/**
	 * Maps selected rows to distinct entities. Row 0 and disabled rows are skipped. With more than
	 * one row, each resolves to its topmost entity below the markup. Removing and then re-adding
	 * an entity keeps one copy of it, placed last. Returns null, not an empty array, when nothing
	 * qualifies.
	 */
	private MarkupEntity[] entitiesForRows(int[] rows) {
		MarkupEntity[] entities = null;
        Vector set = new Vector();
        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            if (row > 0) {
                CMutableTreeNode node = treeTable.getNodeAt(row);
                if (((MarkupTreeRow)node.getUserObject()).isRowEnabled()) {
                    Object entity = resolveEntity(node, rows.length > 1);
                    if (entity instanceof MarkupEntity) {
                        set.removeElement(entity);
                        set.addElement(entity);
                    }
                }
            }
        }

        if (set.size() > 0) {
            entities = new MarkupEntity[set.size()];
            for (int i = 0; i < set.size(); i++) {
                entities[i] = (MarkupEntity)set.elementAt(i);
            }
		}
		
		return entities;
    }

    /**
     * Overridden from MrkActionBase.
     */
    public void actionPerformed(ActionEvent e) {
        // While updating is set, tree events come from selections made in code and are ignored, so
        // they do not loop back into the bean.
        if (e.getSource() == treeTable && !isUpdating()) {
            MarkupEntity[] entities = null;
            int[] rows = treeTable.getSelectedRows();
            boolean doubleClicked = e.getActionCommand().equalsIgnoreCase("DoubleClick");
            // An empty selection on a single click stores the current bean selection in
            // selectedEntityCache before clearing it; a later double-click on empty space can
            // restore and edit that entity.
            if (rows.length <= 0) {
                if (!doubleClicked) {
                    selectedEntityCache[0] = getMarkupBean().selectionGetEntity();
                    getMarkupBean().selectionClear();
                }
            } else {
                entities = entitiesForRows(rows);
            }

            popupRow = treeTable.getSelectedRow();
            // Added to allow table tree popups by selecting the values
            CMutableTreeNode node = treeTable.getNodeAt(popupRow);
            // When the selected row holds a markup, the entity selection is cleared and the method
            // returns before the column-sort and entity handling below.
            if (node != null) {
                // Retrieve the object store inside the mutable tree node.
                Object rowObject = ((MarkupTreeRow)node.getUserObject()).getObject();

                // If it is a markup, just return;
                if (rowObject != null && rowObject instanceof Markup) {
                    getMarkupBean().selectionClear();
                    treeTable.setSelectedRow(popupRow);
                    return;
                }
            }

            String cmd = e.getActionCommand();
            // Only the last character of the command is parsed, so "Column3" sorts by column 3
            // (page); columns above 9 cannot be expressed. Clicking the same column again toggles
            // sortOrder between 1 and 2, and a new column starts at 1.
            if (cmd.startsWith("Column")) {	// sort column click
                int oldColumn = sortColumn;
                char lastChar = cmd.charAt(cmd.length() - 1);
                String columnText = new String(new char[]{lastChar});
                try {
                    sortColumn = Integer.parseInt(columnText);
                }
                catch (NumberFormatException nfe) {
                    Messages.error("Wrong number format in markup tree column");
                    return;
                }

                // Toggle the order when the same column is clicked again.
                if (oldColumn != sortColumn) {
                    sortOrder = 1;
                }
                else {
                    if (sortOrder == 1) {
                        sortOrder = 2;
                    }
                    else if (sortOrder == 2) {

                        sortOrder = 1;
                    }
                }
                rebuildTree(false);
            }
            
            // Markup tree entity objects.
            // The selecting or deselecting of entities in the tree will
            // keep the internal selected entities.
            // Double click action will goto selected entity or entities
            // and exit the tree mode with entity edit on the center of
            // current view.
            if (entities != null) {// do not care whether it is called by double click or not
                // Pushes the tree selection into the bean and then reselects the rows in the tree,
                // which may move the selection up to parent entities. A double-click also opens
                // the editor and clears the table selection.
                getMarkupBean().selectionSetEntity(entities);
                selectEntitiesInTree(entities);
                if (doubleClicked) {
                    editSelection(entities);
                    treeTable.clearSelection();
                }
            }
            else if (doubleClicked && isSelectionFireable()) {
                getMarkupBean().selectionSetEntity(selectedEntityCache);
                editSelection(selectedEntityCache);
            }
        }
        else {
            super.actionPerformed(e);
        }
    }

    private void scrollToEntities(MarkupEntity[] entities) {
        // Does nothing when the view is locked by the collaboration session or there is no first
        // entity; only entities[0] decides the page and the extents.
        if (isViewLockedForCollaboration() ||
            entities == null || entities.length == 0 ||
            entities[0] == null) {

            return ;
        }

        //
        // Switch to the right page (if it isn't on the current page).
        //
        int page = getMarkupBean().getMarkupEntitySpec(entities[0]).getPage();
        // A page of -1 means the entity has no page, so the current page is kept.
        if (page != -1 && getMarkupBean().getPage() != page) {
            getPerformer().setPage(page);
        }

        //
        // Get the range of the entity. and the current view extents.
        //
        PAN_CtlRange eRange = entities[0].getBoundingRect();
        if (eRange == null || !eRange.isValidRange()) {
            return;
        }

        PAN_CtlRange vRange = getPerformer().getViewExtents(); 

        String iconKey = getEntityTypeKey(entities[0]);

        // Notes, hyperlinks and attachments keep the current view size and are only centred on the
        // entity.
        if (iconKey.equals("ENTITIES_NOTE_SMALL") ||
            iconKey.equals("ENTITIES_HYPERLINK_SMALL") ||
            iconKey.equals("ENTITIES_ATTACHMENT_SMALL")) {

            vRange.moveTo(eRange.center());
            getPerformer().setViewExtents(vRange);
        }
        else {
            
            // get the width of the vertical and horizontal scrollbars
            double hBar = getPerformer().getScrollbarThickness();
            // The scrollbar thickness in pixels is turned into a world distance by mapping the
            // client points (0,0) and (thickness,0) to world coordinates and measuring the gap
            // between them; the same margin is used on both axes.
            double vBar = hBar;

            // Margins are computed from the world size of the scrollbars
            // rather than hard-coded.

            // Get world dimensions of scroll bars.
            PAN_CtlPoint p1 = new PAN_CtlPoint(0.0, 0.0);
            PAN_CtlPoint p2 = new PAN_CtlPoint(hBar, 0.0);
            getPerformer().clientToWorld(p1);
            getPerformer().clientToWorld(p2);
            PAN_CtlPoint diff = p1.offset(p2);
            double hMargin = diff.norm(), vMargin = hMargin;

            boolean hscroll = getPerformer().getHorizontalScrollbar() != null &&
                getPerformer().getHorizontalScrollbar().isVisible();
            boolean vscroll = getPerformer().getVerticalScrollbar() != null &&
                getPerformer().getVerticalScrollbar().isVisible();
    
            // Shrinks the view by the margins so that the fit test ignores the strip under the
            // scrollbars; the edges the scrollbars cover get a double margin.
            eRange.sortpoints();
            vRange.sortpoints();
            vRange.min.x += hMargin;
            vRange.max.x -= (hscroll?hMargin * 2:hMargin);	// do double margin
            vRange.min.y += (vscroll?vMargin * 2:vMargin);
            vRange.max.y -= vMargin;
    
            // If the entity is wholly visible on the current view, no need
            // to change the view extents.
            if (vRange.union(eRange).equals(vRange)) {	// if entity fits on view...
                return;
            }
            else {
                // Ratio of view size to entity size on each axis, with 1 when the entity has no
                // extent on that axis. For a view 100 wide and 80 high and an entity 200 by 40,
                // the ratios are 0.5 and 2. The smaller, 0.5, is below 1, so the view is scaled by
                // 1/0.5 = 2 and the margins double to stay the same number of pixels.
                double added = 1;
                // The entity is not wholly visible, so get the length in world
                // coordinates of how many pixels it will take to go zoom to fit.
                // Remember the width to height ratio of the current view.
                // Can't have divide by zero in case of null area
                if (eRange.getWidth() != 0)
                    added = vRange.getWidth() / eRange.getWidth();
                double otherAdd = 1;
                if (eRange.getHeight() != 0)
                    otherAdd = vRange.getHeight() / eRange.getHeight();
    
                // pick one or the other if they're different (different aspect
                // ratios in bounding rect of shape, so it will fit fully in
                // one dimension or another, see which need to be enlarged
                if (added < 1 || otherAdd < 1) {
                    added = 1 / Math.min(added, otherAdd);
                    vRange.scale(added);
                    // scale up margins so that remain equivalent pixels
                    // on screen
                    hMargin *= added;
                    vMargin *= added;
                }

                // only need to check vRange here, this will fail if not satisfied
                if (!vRange.union(eRange).equals(vRange)) {
                    if (eRange.min.x < vRange.min.x) {
                        vRange.translate(eRange.min.x - vRange.min.x, 0.0);
                    }
                    else if (eRange.max.x > vRange.max.x) {
                        vRange.translate(eRange.max.x - vRange.max.x, 0.0);
                    }

                    if (eRange.min.y < vRange.min.y) {
                        vRange.translate(0.0, eRange.min.y - vRange.min.y);
                    }
                    else if (eRange.max.y > vRange.max.y) {
                        vRange.translate(0.0, eRange.max.y - vRange.max.y);
                    }
                }
            }
            // restore original extents with margins
            vRange.min.x -= hMargin;
            vRange.max.x += (hscroll?hMargin * 2:hMargin);
            vRange.min.y -= (vscroll?vMargin * 2:vMargin);
            vRange.max.y += vMargin;
        }

        // If the page range is upside down in x or y, then the view extents
        // shall be upside down also for the current page.
        PAN_CtlRange pageExtents = getPerformer().getPageSize();

        // A negative product means the page and the view run in opposite directions on that axis;
        // the view is flipped to match the page.
        if (pageExtents.width() * vRange.width() < 0) {
            vRange.swapX();
        }

        if (pageExtents.height() * vRange.height() < 0) {
            vRange.swapY();
        }

        getPerformer().setViewExtents(vRange);
    }

    /** 
     * Determines if the selected entities reside on layers that are all visible.
     * Returns true if all are visible, false otherwise.
     */
    private static boolean allLayersVisible(MarkupEntity[] entities) {

        // Null input gives false; an empty array gives true. Otherwise each entity's layer and
        // that layer's markup must both be visible.
        boolean layersVisible = true;
        if (entities == null) {
            layersVisible = false;
        }

        for (int i = 0; layersVisible && i < entities.length; i++) {

            MarkupLayer layer = entities[i].getMarkupLayer();
            if (!layer.isVisible() || !layer.getMarkup().isVisible()) {
                layersVisible = false;
            }
        }

        return layersVisible;
    }

    /**
     * Returns true if edit is possible for the current selection.
     */
    private boolean canEditSelection() {

        // Editing is refused during a type-3 conflict, with no bean, or with a multiple selection.
        if (conflictActive) {
            return false;
        }
        MarkupBean mb = getMarkupBean();
        return mb != null && !mb.selectionIsMultiple();
    }

    /**
     * Only the cached single entity is checked, and only a MarkupEntityImpl can count as fireable.
     */
    private boolean isSelectionFireable() {
        boolean result = false;
        if (selectedEntityCache[0] instanceof MarkupEntityImpl) {
            result = ((MarkupEntityImpl)selectedEntityCache[0]).isFireable();
        }
        return result;
    }

    /**
     * Go to the given selection.
     */
    public void gotoSelection(MarkupEntity[] entities) {

        // Unlike scrollToEntities, an empty non-null array is not checked here; entities[0] must
        // exist.
        if (isViewLockedForCollaboration() ||
            entities == null || entities[0] == null) {

            return ;
        }

        // Each pass overwrites page, so the last entity in the array decides the page to switch
        // to.
        int page = -1;
        // Switch to the "right" page.
        for ( int i=0; i<entities.length; i++) {
            if (entities[i] instanceof MarkupEntity)
                page = getMarkupBean().getMarkupEntitySpec(entities[i]).getPage();
        }

        if (page != -1 && getMarkupBean().getPage() != page) {
            getFrame().getActiveView().getCurrentBean().setPage(page);
        }
        
        // A stored view state takes priority over any framing computed from the entity's bounds.
        ViewState vs = null;
        // Apply view, if available
        if (entities[0].getUserData("ViewState") != null) {
            int vstag = entities[0].getUserDataInteger("ViewState");
            Messages.debugMsg("Goto ViewState ID " + vstag);
            ViewStateTable vsTable = (ViewStateTable)((MarkupEntityImpl)entities[0]).getMarkup().getUserData("ViewState");
            if (vsTable != null) {
                vs = vsTable.getState(vstag);
            }
        }

        // Added support for 3D walkthrough camera orientations
        if (vs != null) {

            // On a 3D page the state must be a ViewState3D; its modifiers are applied before the
            // camera animation starts.
            if (getPerformer().is3dPage()) {
                ViewState3D vs3d = (ViewState3D)vs;
                get3DController4().setModifiers(vs3d.getModifiers(),
                                                255);
                animateToView(vs3d);
            }
            else {
                getPerformer().getController().setViewState(vs);
            }
        }
        else if (getPerformer().is3dPage()) {
            // A 3D entity without a stored view is framed by its bounding box scaled by 2.
            PAN_CtlRange range = entities[0].getBoundingRect();
            range.scale(2.0);
            
            getPerformer().getController().get3DController().setViewExtents(range);
        }
        else {
            scrollToEntity(entities[0]);
        }
    }

    /**
     * Shorthand for the performer's 3D controller, used by the goto path, the animation and the
     * row walkthrough test.
     */
    private Vue3DController get3DController4() {
        return getPerformer().getController().get3DController();
    }

    // Animates the camera from the current view to the given view state.
    private void animateToView(final ViewState3D vstate) {

        // Captures the camera's start position, target, up vector, view extents and model
        // transform once; the job then interpolates from these toward the target state.
        final VueCamera camera =
            get3DController4().getCamera();

        // Current state
        final HMatrix startTransform = camera.getModelTransform(null);
        // The target transform multiplied by the inverse of the start transform gives the relative
        // change; each frame applies a slerped fraction of it on top of the start, so fraction 0
        // keeps the start and 1 reaches the target.
        HMatrix startInverse = new HMatrix(startTransform);
        startInverse.invert();

        // Apply the update to the model matrix, instead of overwriting
        final HMatrix matrix = vstate.getModelTransform().mult(startInverse);

        final PAN_CtlRange iRange = get3DController4().getViewExtents(null);
        final PAN_CtlRange fRange = vstate.getViewExtents();

        final PAN_CtlPoint cPos = camera.getCameraPosition(null);
        final PAN_CtlPoint cDir = camera.getCameraTargetPosition(null);
        final PAN_CtlPoint cUp = camera.getCameraUpDirection(null);

        final PAN_CtlPoint endCPoint = vstate.getCameraPosition();
        final PAN_CtlPoint endCDir = vstate.getCameraTargetPosition();
        final PAN_CtlPoint endCUp = vstate.getCameraUpDirection();

        final long time = System.currentTimeMillis();

        Job animation = new Job("View State Animation") {
            public void doWork() {

                double multiplier;
                do {
                    // The animation runs for 600 ms.
                    multiplier = 0.0016666666666666668 * (System.currentTimeMillis() - time);
                    if (multiplier == 0) {
                        multiplier = .04;
                    }
                    else if (multiplier > 1) {
                        multiplier = 1;
                    }

                    PAN_CtlPoint currCPoint = interpolatePoint(cPos, endCPoint, multiplier);
                    PAN_CtlPoint currCDir = interpolatePoint(cDir, endCDir, multiplier);
                    PAN_CtlPoint currCUp = interpolatePoint(cUp, endCUp, multiplier);

                    camera.setCameraPosition(currCPoint, false);
                    camera.setCameraTargetPosition(currCDir, false);
                    camera.setCameraUpDirection(currCUp, false);

                    PAN_CtlPoint min = interpolatePoint(iRange.min, fRange.min, multiplier);
                    PAN_CtlPoint max = interpolatePoint(iRange.max, fRange.max, multiplier);
                    get3DController4().setViewExtents(new PAN_CtlRange(min, max));

                    HMatrix m4slerp = new HMatrix();
                    matrix.slerp(multiplier, m4slerp);
                    HMatrix frameTransform = m4slerp.mult(startTransform);
                    camera.setModelTransform(frameTransform, true);

                    // Sleeps 20 ms between frames, about 30 frames over the 600 ms.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {}
                } while (multiplier < 1);
            }
        };

        // The animation runs as a job in the performer's root job group, not inside this method
        // call.
        getPerformer().getRootJobGroup().add(animation);
    }

    /**
     * Linear interpolation on each of x, y and z: a factor of 0 gives start, 1 gives end and 0.5
     * the midpoint. Always returns a new point.
     */
    private PAN_CtlPoint interpolatePoint(PAN_CtlPoint start, PAN_CtlPoint end, double mult) {

        PAN_CtlPoint result = new PAN_CtlPoint();
        result.x = start.x + (end.x - start.x) * mult;
        result.y = start.y + (end.y - start.y) * mult;
        result.z = start.z + (end.z - start.z) * mult;

        return result;
    }

    /**
     * The view counts as locked only when a collaboration session is running, this member is not
     * the controller, and the session has locked views.
     */
    private boolean isViewLockedForCollaboration() {

        if (getPerformer().getCollaborationBean() != null) {

            if (getPerformer().getCollaborationBean().isInSession()) {

                boolean controller = getPerformer().getCollaborationBean().isController();
                boolean viewLocked = getPerformer().getCollaborationBean().isViewLocked();
                if (!controller && viewLocked) {
                    return true;                
                }
            }
        }

        return false;
    }

    /**
     * The 2D goto for non-scrollable files: notes, hyperlinks and attachments are centred, other
     * entities are centred with a chosen zoom.
     */
    private void scrollToEntity(MarkupEntity entity) {

        // Get the rang of the entity. and the current view extents.
        PAN_CtlRange eRange = entity.getBoundingRect(); 
        PAN_CtlRange vRange = getPerformer().getViewExtents(); 

        String iconKey = getEntityTypeKey(entity);

        if (iconKey.equals("ENTITIES_NOTE_SMALL") ||
            iconKey.equals("ENTITIES_HYPERLINK_SMALL") ||
            iconKey.equals("ENTITIES_ATTACHMENT_SMALL")) {

            vRange.moveTo(eRange.center());
            getPerformer().setViewExtents(vRange);
        }
        // Keep the view size when it is 1 to 4 times the entity size,
        // otherwise zoom to 4 times the entity size.
        else if (eRange != null) {
            PAN_CtlPoint cpt = new PAN_CtlPoint( // midpoint of range
                (eRange.getMinX() + eRange.getMaxX()) / 2,
                (eRange.getMinY() + eRange.getMaxY()) /2);
            double bWidth = eRange.getWidth(),bHeight = eRange.getHeight(),
                vWidth = vRange.getWidth(),vHeight = vRange.getHeight();
            double wRatio = vWidth / bWidth,
                   hRatio = vHeight / bHeight;
            // Keeps the current view size if either axis shows the entity 1 to 4 times over;
            // otherwise the view becomes 4 times the entity's size. A 100x80 view on a 50x10
            // entity has a width ratio of 2, so it stays 100x80. On a 10x10 entity the ratios are
            // 10 and 8, so the view becomes 40x40.
            if ((wRatio >= 1. && wRatio <= 4.) ||
                (hRatio >= 1. && hRatio <= 4.)) {
                // The range is built with the larger y as its second value, so its y runs
                // downward; the flip checks below then match it to the page.
                vRange.setRange(new PAN_CtlRange(
                                cpt.getX()-vWidth/2, cpt.getY()+vHeight/2,
                                  cpt.getX()+vWidth/2, cpt.getY()-vHeight/2));
            }
            else {
                vRange.setRange(new PAN_CtlRange(
                                cpt.getX()-bWidth/2*4, cpt.getY()+bHeight/2*4,
                                cpt.getX()+bWidth/2*4, cpt.getY()-bHeight/2*4));
            }

            // If the page range is upside down in x or y, then the view extents
            // shall be upside down also for the current page.
            PAN_CtlRange pageExtents = getPerformer().getPageSize();

            if (pageExtents.width() * vRange.width() < 0) {
                vRange.swapX();
            }

            if (pageExtents.height() * vRange.height() < 0) {
                vRange.swapY();
            }

            getPerformer().setViewExtents(vRange);
        }
    }

    /**
     * Edit the given selection
     */
    public void editSelection(MarkupEntity[] entities) {
        // A null selection or an active type-3 conflict does nothing; otherwise the view moves to
        // the entities before the bean enters edit mode.
        if (entities != null) {
            if (conflictActive) {
                return ;
            }
            if (isScrollableFile()) {
                scrollToEntities(entities);
            }
            else {
                gotoSelection(entities);
            }

            getMarkupBean().selectionEdit();

            // A read-only first entity also goes through the bean's non-selection edit path.
            if (entities[0] instanceof MarkupEntityImpl && ((MarkupEntityImpl)entities[0]).isReadOnly()) {
                getMarkupBean().nonSelectionEdit((MarkupEntityImpl)entities[0]);
            }
        }
    }

    /**
     * Detach the tree nodes when refreshing the tree and record the objects
     * in a vector, which can be used for getting the expansion states for 
     * the tree nodes when we rebuild the tree.
     */
    private Vector detachTreeNodes(boolean onlyMarkups) {

        // With onlyMarkups false, every markup node is removed from the root. With true, the
        // markup nodes stay and only their children are removed, so their positions and expansion
        // survive. The returned nodes let addEntityNode restore expansion by matching entity
        // identity.
        Vector nodes = new Vector();

        for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {

            if (!onlyMarkups) {
                collectNodes(rootNode, nodes);
                rootNode.remove(i);
            }
            else {

                CMutableTreeNode child = rootNode.getChildNodeAt(i);
                collectNodes(child, nodes);
                for (int j = child.getChildCount() - 1; j >= 0; j--) {
                    child.remove(j);
                }
            }
        }

        return nodes;
    }

    /**
     * Collect the tree nodes recursively and record them in a vector, 
     * which can be used for getting the expansion states for the tree
     * nodes when we rebuild the tree
     */
    private void collectNodes(CMutableTreeNode node, Vector nodes) {

        nodes.addElement(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            collectNodes(node.getChildNodeAt(i), nodes);
        }
    }

    /**
     * Detach the old MutableTree and rebuild MutableTree.
     * The nodes of the tree will be restored to the previous expanded states.
     */
    private void rebuildTree(boolean onlyMarkups) {

        // The tree is emptied before the bean is checked, so with no bean or no markups the tree
        // stays empty.
        Vector nodes = detachTreeNodes(onlyMarkups);

        if (getMarkupBean() == null) {
            return ;
        }

        Markup[] markups = getMarkupBean().getMarkups();
        if (markups == null)
            return;
        
        for (int i = 0; i < markups.length; i++) {

            Markup markup = markups[i];

            // A full rebuild creates new markup nodes and passes no saved nodes, so every node
            // starts expanded. The markup-only path passes the saved nodes so that expansion is
            // restored.
            if (!onlyMarkups) {
                addMarkupNode(markup, rootNode);
            }
            else {

                // check to see which markup in the MutableTree has been changed.
                int j = 0; boolean found = false;
                while (j < rootNode.getChildCount() && found == false) {

                    CMutableTreeNode child = rootNode.getChildNodeAt(j++);
                    MarkupTreeRow row = (MarkupTreeRow)child.getUserObject();
                    Object rowObject = row.getObject();
                    // Markups are matched by identity; a markup in the bean with no node in the
                    // tree adds nothing on this path.
                    if (markup == (Markup)rowObject) {

                        MarkupBean markupBean = getMarkupBean();
                        MarkupLayer[] layers = markup.getLayers();
                        for (int k = 0; k < layers.length; k++) {

                            MarkupEntity[] entities = markupBean.getMarkupEntities(layers[k]);

                            for (int m = 0; m < entities.length; m++) {

                                // containsEntity checks only direct children of the markup node,
                                // so an entity already present at that level is not added twice.
                                if (!containsEntity(entities[m], child)) {
                                    addEntityNode(markupBean, entities[m], child, nodes);
                                }
                            }
                        }
                        found = true;
                    }
                }
            }
        }

        // sort the MutableTree
        if (sortOrder != 0) {
            sortByColumn(sortColumn);
        }

        // The refresh runs with updating set, so selection events it causes are ignored by
        // actionPerformed and onMarkupEvent.
        beginUpdate();
        refreshTree();
        endUpdate();
    }

    /**
     * Checks if the tree already contains the entity as a node in a given subtree.
     */
    private boolean containsEntity(MarkupEntity entity, CMutableTreeNode subtree) {

        // Matches by object identity, not equals, and looks at one level only.
        for (int i = 0; i < subtree.getChildCount(); i++) {

            CMutableTreeNode child = subtree.getChildNodeAt(i);
            MarkupTreeRow row = (MarkupTreeRow)child.getUserObject();
            Object rowObject = row.getObject();
            if (entity == rowObject) {
                return true;
            }            
        }

        return false;
    }

    /**
     * Returns the index of a user object in the tree.
     */
    private int indexOfUserObject(CMutableTreeNode node, Object userObject) {
        
        // Matches the row object by identity; sortSubtree relies on this to find where a sorted
        // row currently sits. Returns -1 when no child holds it.
        for (int i = 0; i < node.getChildCount(); i++) {
            
            CMutableTreeNode child = node.getChildNodeAt(i);
            Object o = child.getUserObject();
            if (userObject == o) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Add a markup node to the mutable tree.
     */
    private void addMarkupNode(Markup markup, CMutableTreeNode rootNode) {

        // Markup nodes always start expanded; every layer's entities go under the markup node in
        // layer order, and no saved expansion states are used.
        MarkupTreeRow row = new MarkupTreeRow(markup);
        CMutableTreeNode markupNode = GUIFactory.createMutableTreeNode(row);
        markupNode.setExpanded(true);
        rootNode.add(markupNode);
        MarkupBean markupBean = getMarkupBean();
        MarkupLayer[] layers = markup.getLayers();

        for (int j = 0; j < layers.length; j++) {

            MarkupEntity[] entities = markupBean.getMarkupEntities(layers[j]);

            for (int m = 0; m < entities.length; m++) {
                addEntityNode(markupBean, entities[m], markupNode, null);
            }
        }
    }

    /**
     * Add an entity node to the mutable tree, recursively.
     */
    private void addEntityNode(MarkupBean markupBean, MarkupEntity entity,
                               CMutableTreeNode parentNode, Vector nodes) {

        // Pointer entities and invisible entities are left out, and an invisible entity's children
        // are never visited, so hidden subtrees vanish from the tree.
        if (markupBean == null || entity == null || parentNode == null)
            return;

        if (entity instanceof MarkupEntityImpl &&
            ((MarkupEntityImpl)entity).getFullEntitySpec() instanceof PointerSpec) {

            return;
        }
        
        if (entity.isVisible()) {

            MarkupTreeRow row = new MarkupTreeRow(entity);
            CMutableTreeNode node = GUIFactory.createMutableTreeNode(row);
            node.setExpanded(true);

            if (nodes != null) {

                // When several saved nodes hold the same entity, the last match sets the
                // expansion.
                for (int i = 0; i < nodes.size(); i++) {

                    CMutableTreeNode n = (CMutableTreeNode)nodes.elementAt(i);
                    MarkupTreeRow aRow = (MarkupTreeRow)n.getUserObject();
                    Object rowObject = aRow.getObject();
                    if (entity == rowObject) {

                        node.setExpanded(n.isExpanded());
                    }
                }
            }
            // Children come from the entity's spec and are added recursively under the new node.
            MarkupEntitySpec espec = markupBean.getMarkupEntitySpec(entity);
            parentNode.add(node);

            MarkupEntity[] entities = espec.getChildren();

            if (entities != null) {
                for (int i = 0; entities != null && i < entities.length; i++) {
                    addEntityNode(markupBean, entities[i], node, nodes);
                }
            }
        }
    }

    /**
     * Selects the given entity in the tree table.
     */
    private void selectEntityInTree(MarkupEntity entity) {

        // A null entity clears the table selection; a collapsed root or a hidden layer or markup
        // leaves the selection unchanged.
        if (entity == null) {
            treeTable.clearSelection();
            return;
        }

        if (rootNode.isExpanded() == false) {
            return;
        }

        if (allLayersVisible(new MarkupEntity[] { entity }) == false) {
            return;
        }

        beginUpdate();
        int i = 0;
        CMutableTreeNode node = null;
        // Walks table rows by index until getNodeAt returns null, comparing row objects with the
        // entity by identity.
        while ((node = treeTable.getNodeAt(i)) != null) {

            Object rowObject = ((MarkupTreeRow)node.getUserObject()).getObject();
            if (rowObject == entity) {

                // An entity inside a group is not selected itself; the call recurses with the
                // resolved group so that the group's row is selected.
                Object resolved = resolveEntity(node, false);
                if (resolved == ((MarkupTreeRow)node.getUserObject()).getObject()) {

                    // beginUpdate and endUpdate set a plain boolean rather than a count, so this
                    // inner endUpdate already clears updating before the outer one.
                    beginUpdate();
                    treeTable.setSelectedRow(i);
                    endUpdate();
                }
                else {
                    selectEntityInTree((MarkupEntity)resolved);
                }
                break;
            }
            i++;
        }
        endUpdate();
    }

    /**
     * Selects the given list of entities in the table.
     */
    private void selectEntitiesInTree(MarkupEntity[] entities) {

        if (entities == null) {
            treeTable.clearSelection();
            return;
        }

        if (rootNode.isExpanded() == false) {
            return;
        }

        if (allLayersVisible(entities) == false) {
            return;
        }

        int j = 0;
        int[] idxs = new int[entities.length];
        
        for (int i = 0; i < entities.length; i++) {
            // multi-selection skips read-only entities,
            // unless it is the only entity selected.
            if (entities.length > 1 && ((MarkupEntityImpl)entities[i]).isReadOnly())
                continue;
            int k = 0;

            CMutableTreeNode node = null;
            while ((node = treeTable.getNodeAt(k)) != null) {

                Object rowObject = ((MarkupTreeRow)node.getUserObject()).getObject();

                if (rowObject == entities[i]) {
                    Object parent = ((MarkupTreeRow)node.getParentNode().getUserObject()).getObject();
                    String type = (String)entityTypeNames.get(parent.getClass().getName());
                    if (type == null) {
                        type = emptyString;
                    }
                    // An entity whose parent row is not a markup is replaced by that parent in the
                    // caller's array, and the whole selection is recomputed from the start; this
                    // repeats until every entry is a top-level entity.
                    if (!type.equals(markupFileIconKey)) {

                        entities[i] = (MarkupEntity)parent;
                        selectEntitiesInTree(entities);
                        return;
                    }
                    else {
                        idxs[j++] = k;
                        break;
                    }
                }

                k++;
            }
        }

        beginUpdate();
        // Selects all collected row indices at once, with updating set so that the table's
        // selection event is ignored.
        treeTable.setSelectedRows(idxs);
        endUpdate();
    }

    /**
     * Returns the correct icon key for the given object.
     */
    private String getEntityTypeKey(Object rowObject) {

        // Unmapped classes give an empty key. The == checks below compare against the map values,
        // which are the same string literals, so identity works for them.
        String iconKey = (String)entityTypeNames.get(rowObject.getClass().getName());
        if (iconKey == null) {
            iconKey = emptyString;
        }

        if (iconKey == "ENTITIES_BOX_SMALL" && rowObject instanceof MarkupEntity) {
            MarkupEntity me = (MarkupEntity)rowObject;
            if (getMarkupBean() != null) {
                // Rectangles with a highlight fill show the highlight icon.
                switch (getMarkupBean().getMarkupEntitySpec(me).getFillType()) {
                    case 0:
                    case 1:
                        iconKey = "ENTITIES_BOX_SMALL";
                        break;
                    case 2:
                        iconKey = "ENTITIES_HIGHLIGHT_SMALL";
                        break;
                }
            }
        }
        else if (iconKey == "ENTITIES_HYPERLINK_SMALL" &&
                 ((Hyperlink)rowObject).isEmbeded()) {
            // An embedded hyperlink is shown and handled as an attachment, which also affects the
            // centring in the goto methods.
            iconKey = "ENTITIES_ATTACHMENT_SMALL";
        }

        return iconKey;
    }

    private boolean isUpdating() {
        return updating;
    }

    /**
     * Set around programmatic tree changes; while set, actionPerformed and
     * onMarkupEvent(MarkupEvent) return early.
     */
    private void beginUpdate() {
        updating = true;
    }

    private void endUpdate() {
        updating = false;
    }

    /**
     * Rebuilds the tree when markup is loaded and clears it when unloaded.
     */
    public void onMarkupEvent(VueEvent event) {

        // One event rebuilds the whole tree and enables the view; the other empties it and
        // disables the view.
        switch (event.getEvent()) {
 
            case 12000:
				rebuildTree(false);
                setEnabled(true);
                break;

			case 12001:
				detachTreeNodes(false);
				setEnabled(false);
				break;

            default:
                break;
        }
    }

    /**
     * Update the menu items for the markup events.
     */
    public void onMarkupEvent(MarkupEvent event) {

        // Events raised while the tree is being changed in code are ignored to avoid feedback.
        if (isUpdating()) return;

        Object parameter = event.getParameter();

        switch (event.getEvent()) {

         	case 3:
				if (parameter instanceof MarkupEntity) {
                    
                    // In walkthrough mode the changed entity also becomes the single displayable
                    // one before the markup-only rebuild.
                    if (Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH"))) {
                        setDisplayable((MarkupEntity)parameter);
                    }
                    rebuildTree(true);
                }
				break;

            case 5:
				if (parameter instanceof MarkupEntity) {
					rebuildTree(true);
				}
				break;

            case 8:
                rebuildTree(false);
                break;

            case 4: // selection changed

				// Edit is first disabled, then re-enabled only for text-like and measurement
				// entity types and only outside a type-3 conflict.
				setEnabledChoice(EDIT_CHOICE, false);
				setEnabledChoice(GOTO_CHOICE, canEditSelection());
                if (parameter instanceof MarkupEntity) {
                    MarkupEntity entity = (MarkupEntity)parameter;
                    String iconKey = getEntityTypeKey(entity);

					if (iconKey.equals("ENTITIES_NOTE_SMALL") ||
						iconKey.equals("ENTITIES_TEXT_SMALL") ||
						iconKey.equals("ENTITIES_LEADER_SMALL") ||
						iconKey.equals("ENTITIES_HYPERLINK_SMALL") ||
						iconKey.equals("ENTITIES_ATTACHMENT_SMALL") ||
						iconKey.equals("MARKUP_MEASURE_DISTANCE_SMALL") ||
						iconKey.equals("MARKUP_MEASURE_AREA_SMALL") ||
						iconKey.equals("MARKUP_3D_MEASURE_DISTANCE_SMALL") ||
						iconKey.equals("MARKUP_3D_MEASURE_ANGLE_SMALL") ||
						iconKey.equals("MARKUP_3D_MEASURE_ARC_SMALL") ||
						iconKey.equals("MARKUP_3D_MEASURE_VERTEX_SMALL")) {

						setEnabledChoice(EDIT_CHOICE, !conflictActive);
					}
                    final MarkupEntity final_entity = entity;
                    
                    // The tree selection is deferred through invokeLater, so it runs after the
                    // current event has been handled.
                    GUIFactory.getUtilities().invokeLater(new Runnable() {

                        public void run() {
                            selectEntityInTree(final_entity);
                        }
                    });
                }
                else if (parameter instanceof MarkupEntity[]) {

                    selectEntitiesInTree((MarkupEntity[])parameter);
                }
                else {

                    // With no entity parameter, the table selection is cleared unless the selected
                    // row is a markup, which stays selected for its menu.
                    popupRow = treeTable.getSelectedRow();
                    CMutableTreeNode node = treeTable.getNodeAt(popupRow);
                    if (node != null) {

                        Object rowObject = ((MarkupTreeRow)node.getUserObject()).getObject();
                        if (rowObject != null && !(rowObject instanceof Markup)) {
                            treeTable.clearSelection();
                        }
                    }
                    else {
                        treeTable.clearSelection();
                    }
                }
                break;

            case 10:
                refreshTree();
                break;

            case 12:
                if (parameter instanceof Markup) {
                    rebuildTree(false);
                }
                break;

            case 22:
                if (parameter instanceof MarkupEntity[]) {
                    rebuildTree(true);
                }
                break;

            case 25: // filter settings changed
                // The parameter must be a Hashtable of filter settings; the parsed properties
                // decide which column headers show the filter icon.
                applyFilter(MrkActionFilter.parseFilterProperties(
                                (Hashtable)parameter, getPerformer(), getMarkupBean()));
                break;

            case 26:
                // The parameter must be a Boolean; hidden markups are collapsed only when it is
                // true.
                boolean isChecked = (Boolean)parameter;
                if (isChecked) {
                    collapseHiddenMarkups();
                }
                break;

            default:
                break;
        }
    }

    public void onCollaborationEvent(CollaborationEvent event) {
        // Non-controlling session members apply filters sent by the controller.
        boolean filterAction = false;
        // Applies a remote filter only when all four hold: the event is the remote-markup kind,
        // the session is running, the inner event is a filter update, and this member is not the
        // controller. Every other event goes to the base class.
        if (event.getEvent() == 16 &&
            getPerformer().getCollaborationBean().isInSession() && 
            ((RemoteMarkupEvent)event.getParameter()).getEvent() == 24 &&
            !getPerformer().getCollaborationBean().isController()) {

            filterAction = true;
        }

        if (!filterAction) {
            super.onCollaborationEvent(event);
        }
        else {
            applyFilter(MrkActionFilter.parseFilterProperties((Hashtable)((RemoteMarkupEvent)event.getParameter()).
                                                              getParameter(), getPerformer(), getMarkupBean()));
        }
    }

    /**
     * Returns the first displayable entity in markup, layer, then entity order, or null when none
     * is displayable.
     */
    private MarkupEntity findDisplayableEntity() {

        Markup[] markups = getMarkupBean().getMarkups();
		for (int i = 0; i < markups.length; i++) {
			MarkupLayer[] layers = markups[i].getLayers();
			for (int j = 0; j < layers.length; j++) {
				MarkupEntity[] entities = layers[j].getEntities();
				for (int k = 0; k < entities.length; k++) {
					if (entities[k].isDisplayable()) {
                                return entities[k];
                	}
				}
			}
		}

        return null;
    }

    public void selectionSetDisplayable() {

        // Clears the flag on every entity first, then marks the bean's selection displayable.
        clearDisplayableEntities();
        getMarkupBean().selectionSetDisplayable(true);
    }

    public void clearDisplayableEntities() {

        Markup[] markups = getMarkupBean().getMarkups();
		for (int i = 0; i < markups.length; i++) {
			MarkupLayer[] layers = markups[i].getLayers();
			for (int j = 0; j < layers.length; j++) {
				MarkupEntity[] entities = layers[j].getEntities();
				for (int k = 0; k < entities.length; k++) {
					entities[k].setDisplayable(false);
				}
			}
		}
        getMarkupBean().selectionSetDisplayable(false);
    }

    public void setDisplayable(MarkupEntity entity) {

        // Only one entity is displayable at a time; the bean's selection flag is set only when
        // that entity is the current selection.
        clearDisplayableEntities();
		if (entity != null) {
			entity.setDisplayable(true);
            if (entity == getMarkupBean().selectionGetEntity()) {
    			getMarkupBean().selectionSetDisplayable(true);
            }
		}
    }

    private void applyFilter(MrkFilterProperties props) {

        // Null properties remove every header filter icon.
        if (props != null) {

            TreeSet authors = new TreeSet();
            SortedSet types = new TreeSet();

            // Collects the authors and entity types actually present, so that an icon appears only
            // when a filter hides something that exists.
            MrkActionFilter.gatherEntityInfo(getMarkupBean(), authors, types);

            boolean showFilter = false;
            Iterator iter = types.iterator();
            while (iter.hasNext()) {

                Integer type = (Integer)iter.next();
                if (props.isHiddenFilterType(type)) {
                    showFilter = true;
                    break;
                }
            }
            setFilterIconVisible(COLUMN_NAME, showFilter);

            // retainAll keeps only hidden authors that occur in the markups; the author icon shows
            // only when one remains.
            Set filterAuthors = props.getAuthorsToHide();
            filterAuthors.retainAll(authors);

            showFilter = filterAuthors != null && !filterAuthors.isEmpty();
            setFilterIconVisible(COLUMN_AUTHOR, showFilter);

            // A non-zero range type on the date or page filter marks that column as filtered.
            showFilter = props.getModifiedRangeTypeToShow() != 0;
            setFilterIconVisible(COLUMN_DATE, showFilter);

            showFilter = props.getPageRangeTypeToShow() != 0;
            setFilterIconVisible(COLUMN_PAGE, showFilter);

            Set layers = props.getLayersToHide();
            showFilter = layers != null && !layers.isEmpty();
            setFilterIconVisible(COLUMN_LAYER, showFilter);
        }
        else {
            for (int i = COLUMN_NAME; i <= COLUMN_LAYER; ++i) {
                treeTable.removeColumnHeaderIcon(i);
                columnFilterActive[i] = false;
            }
        }
    }

    private void setFilterIconVisible(int column, boolean visible) {

        // The icon is added only when not already present; removal runs whether or not the icon
        // was present.
        if (visible) {
            if (!columnFilterActive[column]) {
                treeTable.addColumnHeaderIcon(column, filterIcon);
                columnFilterActive[column] = true;
            }
        }
        else {
            treeTable.removeColumnHeaderIcon(column);
            columnFilterActive[column] = false;
        }
    }

    private void collapseHiddenMarkups() {

        // Every root child must hold a Markup; each hidden one has its row collapsed.
        for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {

            CMutableTreeNode child = rootNode.getChildNodeAt(i);
            if (!((Markup)((MarkupTreeRow)child.getUserObject()).getObject()).isVisible()) {

                int row = treeTable.getRowForNode(child);
                treeTable.collapseRow(row);
            }
        }
    }

    /**
     * Returns the sort column id
     * @return int the sort column id
     */
    public int getSortColumn() {
        // Read by the table through CColumnSortController to mark the sorted column header.
        return sortColumn;
    }

    /**
     * Tells the column listener the current sort order.
     * @return int the sort order
     */
    public int getSortOrder() {
        // 1 means ascending and 2 descending, as applied in MarkupTreeRow.isCompatibleWith.
        return sortOrder;
    }

    /**
     * False when the performer reports no file info.
     */
    private boolean isScrollableFile() {
        boolean scrollable = false;
        PAN_CtlFileInfo info = getPerformer().getFileInfo();
        if (info != null) {
            scrollable = info.isScrollableVector();
        }

        return scrollable;
    }

    /**
     * Transfer handler that supports the marking tree table.
     */
    class MarkupTreeTransferHandler implements CTransferHandler {

   	 	/**
   	 	 * Dragging or copying from the tree creates a transferable whose data request copies the
   	 	 * bean's selection to the markup clipboard.
   	 	 */
   	 	public Transferable createTransferable(CComponent c) {
			return new MarkupTreeTransferable();
		}

		public int getSourceActions(CComponent c) {
			return 3;
		}

		/**
		 * Ignores the dropped or pasted transferable and pastes from the markup bean's clipboard
		 * when it can; canImport accepts any flavor.
		 */
		public boolean importData(CComponent c, Transferable t) {
			if (getMarkupBean().clipboardCanPaste()) {
				getMarkupBean().clipboardPaste();
				return true;
			}
			return false;
		}

	    public boolean canImport(CComponent c, DataFlavor[] d) {
			return true;
        }

		public void exportDone(CComponent c, Transferable t, int action) {
			;
		}

        class MarkupTreeTransferable implements Transferable {

            /**
             * Advertises the image flavor only, but getTransferData returns null after the copy;
             * the copy into the bean's clipboard is its whole effect.
             */
            DataFlavor[] flavors = new DataFlavor[] { DataFlavor.imageFlavor };

            public DataFlavor[] getTransferDataFlavors() {
                return flavors;
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.equals(DataFlavor.imageFlavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (getMarkupBean().clipboardCanCopy()) {
					getMarkupBean().clipboardCopy();
				}

                return null;
            }
        }
    }

    /**
     * Popup listener for markup tree popup menu.
     */
    private class MarkupTreePopupListener extends MouseAdapter {
    
        /**
         * Right-clicks record popupRow for getPopupName and, on enabled entity rows, make the
         * clicked entity the selection unless it is a direct child of the entity already selected.
         */
        public void mousePressed(MouseEvent e) {

            if (e.isConsumed()) {
                return;
            }

            if (Util.isRightButtonPressed(e)) {
                popupRow = treeTable.getRowIndexAtPosition(e.getPoint());
                if (popupRow != -1) {
                    CMutableTreeNode node = treeTable.getNodeAt(popupRow);
                    if (node == null) return ;
                    MarkupTreeRow row = (MarkupTreeRow)node.getUserObject();
                    if (row.isRowEnabled()) {
                        Object rowObject = row.getObject();
                        if (rowObject instanceof MarkupEntity) {

                            MarkupEntity parent = getMarkupBean().selectionGetEntity();
                            boolean found = false;
                            // Whether the selection contains the right clicked mouse.
                            for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
                                Object child = parent.getChild(i);
                                if (child.equals(rowObject)) {
                                    found = true;
                                    break;
                                }
                            }
                            // Replace the selection with the selected row.
                            if (!found) {
                                MarkupEntity[] entities = new MarkupEntity[1];
                                entities[0] = (MarkupEntity)rowObject;
                                getMarkupBean().selectionSetEntity(entities);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Private class for internal use by outer class only - stores entity or markup object.
     */
    private class MarkupTreeRow implements CTableTreeObject, Compatible {

        /**
         * Holds either a Markup or a MarkupEntity, or the empty root string; each column value is
         * computed from it on demand.
         */
        private Object object = null;

        public MarkupTreeRow(Object rowObject) {
            setObject(rowObject);
        }

        public void setObject(Object rowObject) {
            object = rowObject;
        }

        public Object getObject() {
            return object;
        }

        public Object getValueAt(int columnIndex) {
            switch (columnIndex) {

                case COLUMN_NAME:
                {
                    // Rows without an icon key use the unknown-entity key. An empty name falls
                    // back to the label loaded for the key, so an unnamed line shows the label
                    // loaded for ENTITIES_LINE_SMALL.
                    String iconKey = getEntityTypeKey(object);
                    if (iconKey == null || iconKey.length() == 0) {
                        iconKey = "ENTITIES_UDE";
                    }

                    String entityName = emptyString;
                    if (object instanceof Hyperlink) {
                        entityName = ((Hyperlink)object).getLinkName();
                    }
                    else if (object instanceof MarkupEntity) {
                        entityName = ((MarkupEntity)object).getDisplayName();
                    }
                    else if (object instanceof Markup) {
                        entityName = ((Markup)object).getName();
                    }
                    if (entityName == null || entityName.length() == 0) {
                        entityName = (String)labelsByKey.get(iconKey);
                    }
                    if (entityName == null) {
                        entityName = emptyString;
                    }

                    // With an icon the cell value is an {icon, name} pair; without one it is the
                    // plain name, which isCompatibleWith handles.
                    CIcon image = (CIcon)iconsByKey.get(iconKey);
                    if (image != null) {
                        return new Object [] { image, entityName };
                    }

                    return entityName;
                }

                case COLUMN_AUTHOR:
                {
                    // Markup rows fall out of the author, date, page and layer cases and return
                    // null.
                    if (object instanceof MarkupEntity) {
                        String author = ((MarkupEntity)object).getAuthorName();
                        if (author == null) {
                            author = emptyString;
                        }
                        return author;
                    }
                }
                break;

                case COLUMN_DATE:
                {
                    if (object instanceof MarkupEntity) {
                        MarkupEntity entity = (MarkupEntity)object;

                        Date d = new Date(entity.getModificationDate());
                        return DATE_FORMAT.format(d);
                    }
                }
                break;

                // A non-entity row falls through into the layer case, which also requires an
                // entity, so it ends at the null return.
                case COLUMN_PAGE:
                {
                    if (object instanceof MarkupEntity) {
                        return Integer.toString(((MarkupEntity)object).getPage());
                    }
                }

                case COLUMN_LAYER:
                {
                    if (object instanceof MarkupEntity) {
                        MarkupEntity entity = (MarkupEntity)object;
                        String layerName = emptyString;
                        if (entity.getMarkupLayer() != null) {
                            layerName = entity.getMarkupLayer().getName();
                        }
                        return layerName;
                    }
                }
            }

            return null;
        }

        public void setValueAt(Object aValue, int columnIndex) {}
        public boolean isCellEditable(int columnIndex) {
            return false;
        }


        public int getColumnCount() {
            return COLUMN_LAYER + 1;
        }

    	/**
    	 * Markup rows are always enabled. Entity rows need a visible layer and markup. On a 3D
    	 * page with a view-state table, they are enabled only when the stored state's walkthrough
    	 * flag equals the camera's, and a non-3D state is enabled only when the camera is not in
    	 * walkthrough.
    	 */
    	public boolean isRowEnabled() {
			boolean ret = true;
			if (object instanceof MarkupEntity) {
				MarkupEntity me = (MarkupEntity)object;
				MarkupLayer l = me.getMarkupLayer();
				Markup m = l.getMarkup();
				if (l.isVisible() && m.isVisible()) {
					// Added test for proper walkthrough display
					if (getPerformer().is3dPage()) {
                        ViewStateTable vsTable = (ViewStateTable)m.getUserData("ViewState");
                        if (vsTable != null) {
                            int vstag = me.getUserDataInteger("ViewState");
                            ViewState vs = vsTable.getState(vstag);
				            // Enable only if walkthrough mode enabled
			                boolean flyThru = get3DController4().getCamera().isWalkthrough();
				            if (vs instanceof ViewState3D) {
					            ret = (((ViewState3D)vs).isWalkthrough() == flyThru);
                            }
				            else {
                                // View was NOT walkthrough
					            ret = !flyThru;
                            }
                        }
					}
				}
				else {
					ret = false;
				}
			}
			return ret;
        }

        /**
         * Only the bean's active markup row is highlighted.
         */
        public boolean isRowHighlighted() {
            boolean highlight = false;
            if (object instanceof Markup) {
                Markup markup = (Markup)object;
                if (getMarkupBean() != null && markup == getMarkupBean().getActiveMarkup()) {
                    highlight = true;
                }
            }
            return highlight;
        }

        /**
         * Compares this row with the given one on the current sort column.
         */
        @Override
        public boolean isCompatibleWith(Compatible n) {
            // Rows only compare with other rows.
            if (n instanceof MarkupTreeRow) {
                MarkupTreeRow row = (MarkupTreeRow)n;

                boolean isLess = false;
                boolean isEqual = false;
                // Date and page compare as numbers, while the other columns compare the shown
                // strings ignoring case, with the icon stripped from the name. Two rows of
                // different kinds leave isLess and isEqual false.
                if (sortColumn == COLUMN_DATE) {
                    Object leftObject = getObject();
                    Object rightObject = row.getObject();
                     
                    if (leftObject instanceof MarkupEntity && rightObject instanceof MarkupEntity) {
                        long lVal = ((MarkupEntity)leftObject).getModificationDate();
                        long rVal = ((MarkupEntity)rightObject).getModificationDate();
                        if (lVal == rVal) {
                            isEqual = true;
                        }
                        isLess = (lVal <= rVal);
                    }
                }
                else if (sortColumn == COLUMN_PAGE) {
                    Object leftObject = getObject();
                    Object rightObject = row.getObject();
                     
                    if (leftObject instanceof MarkupEntity && rightObject instanceof MarkupEntity) {
                        int iVal = ((MarkupEntity)leftObject).getPage();
                        int rVal = ((MarkupEntity)rightObject).getPage();
                        if (iVal == rVal) {
                            isEqual = true;
                        }
                        isLess = (iVal <= rVal);
                    }
                }
                else {

                    Object leftValue, rightValue;
                    leftValue = getValueAt(sortColumn);
                    rightValue = row.getValueAt(sortColumn);
                    if (sortColumn == COLUMN_NAME) {
                        if (leftValue instanceof Object[] && Array.getLength(leftValue) > 1)
                            leftValue = Array.get(leftValue, 1);
                        if (rightValue instanceof Object[] && Array.getLength(rightValue) > 1)
                            rightValue = Array.get(rightValue, 1);
                    }

                    if (leftValue instanceof String && rightValue instanceof String) {
                        String lStr = (String)leftValue;
                        String rStr = (String)rightValue;
                        lStr = lStr.toLowerCase();
                        rStr = rStr.toLowerCase();
                        if (lStr.equals(rStr)) {
                            isEqual = true;
                        }
                        isLess = lStr.compareTo(rStr) <= 0;
                    }
                }
                // Ascending returns "less or equal". Descending returns true for equal values,
                // otherwise the opposite. For dates 5 and 9: ascending gives true, descending
                // gives false; for equal dates both give true.
                if (sortOrder == 1) {
                    return isLess;
                }
                if (isEqual) return true;
                return !isLess;
            }
            else {

                return false;
            }
        }
    }

}
