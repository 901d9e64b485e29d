package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.util.Messages;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;
import javax.swing.JTable;

/**
 * VueFrame client Dialog class for property sub-tree selection.
 *
 */

public class PropertyTreeDialog extends LayoutDialog {
    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 300;
    private Property uiProperty = null;
    CTableTree treeTable = null;
    private CScrollPane scrollPane = null;
    private CMutableTreeNode rootNode = null;
    private boolean [] buttonVisibility = null;
    private boolean hasCheckColumn = false;
    PropertyLoader propertyLoader = null;
    private String includedTypes = null;
    private String excludedTypes = null;
    
    // Column Display Data
    private String [] columnTitles = null;
    private String [] columnNames = null;
    private int [] columnWidths = null;
    private String initialSelection = null;
    private boolean multiSelect = false;

    /**
     * Create a PropertyTreeDialog.
     *
     * @param   container   Container holding this dialog
     * @param   owner       Paren of this dialog
     * @param   buttons     Visibility of buttons
     */
    public PropertyTreeDialog(Container container,
                              Dialog owner, boolean[] buttons) {
        this(container, owner, buttons, new String[] { "OK",
                "CANCEL" }, null);

    }

    /**
     * Create a PropertyTreeDialog.
     *
     * @param   container   Container holding this dialog
     * @param   owner       Parent of this dialog
     * @param   buttons     Visibility of buttons
     */
    public PropertyTreeDialog(Container container,
                              Dialog owner, boolean[] buttons,
                              String[] buttonNames,
                              String initialSelection) {
        super(container, owner, buttonNames, null, false);
        buttonVisibility = buttons;
        this.initialSelection = initialSelection;
    }
    
    void setIncludedTypes(String allowedTypes) {
        includedTypes = allowedTypes;
    }
    void setExcludedTypes(String excludedTypes) {
    	this.excludedTypes = excludedTypes;
    }

    /**
     * Set up dialog contents.
     */
    @Override
    protected void buildDialog() {
        super.buildDialog();
        getAfterPanel().setMinimumSize(new Dimension(256, 320));
        if (buttonVisibility != null) {
            CButton [] buttons = getButtons();
            if (buttons != null) {
                for (int i = 0; (i < buttonVisibility.length) && (i < buttons.length); i++) {
                    if (!buttonVisibility[i]) {
                        buttons[i].setVisible(false);
                    }
                }
                // The first button starts disabled and is enabled by handleAction only once a
                // selection survives filtering.
                getButtons()[0].setEnabled(false);
            }
        }


        // setUiProperty must have been called before the dialog is built, because
        // readDisplayColumns reads the "Display" child of that property.
        if (! readDisplayColumns(uiProperty)) {
            throw new IllegalArgumentException("Unable to read UI propert");
        }
        rootNode = GUIFactory.createMutableTreeNode();
        // The root wraps a plain String, so getValueAt returns null for it; the root row is hidden
        // below anyway.
        rootNode.setUserObject(new TableTreeNodeWrapper("Root"));
        rootNode.setExpanded(true);
        treeTable = GUIFactory.createTableTree(rootNode);
        treeTable.setRootVisible(false);
        treeTable.setColumnTitles(columnTitles);
        treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollPane = GUIFactory.createScrollPane(treeTable);
        scrollPane.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        // Widths are applied after the table and scroll pane exist, because updateColumnWidths
        // reads the table font and the columnWidths array filled by readDisplayColumns.
        updateColumnWidths();
        treeTable.addActionListener(this);
        // A multiselect value set before the table existed is stored and applied here.
        updateSelectionMode();
        addToCenter(scrollPane);

        // This runs only for a non-empty initial selection.
        if ((initialSelection != null) && (initialSelection.length() > 0)) {
            addToFirstPanel(createLabel(initialSelection));
        }
    }

    public void setUiProperty(Property uiProperty) {
        this.uiProperty = uiProperty;
    }

    public void setPropertyLoader(PropertyLoader propertyLoader) {
        this.propertyLoader = propertyLoader;
    }

    /**
     * Loads a node on another thread
     */
    public void loadChildrenAsync(final CMutableTreeNode node, final Property property) {
        // The load runs off the UI thread; it waits one second, and any exception ends the load
        // without further notice.
        new Thread() {
            public void run() {
                try {
                    // Wait one second before loading
                    Thread.sleep(1000);

                    Property [] data = null;

                    if (propertyLoader != null) {
                        Property listItemsProp = null;
                        String propname = property.getName();
                        // Only a "CSI_DocID" property with a non-null value triggers a
                        // "CSI_ListItems" request; for any other property the data stays null.
                        if ("CSI_DocID".equals(propname)) {
                            //Folder
                            String folderId = property.getValue();
                            if (folderId != null) {
                                Property listItemPropReq = new Property("CSI_ListItems", folderId, null);
                                listItemsProp = propertyLoader.loadProperty(listItemPropReq);
                            }
                        }
                        if (listItemsProp != null) {
                            data = listItemsProp.getChildrenWithName("CSI_DocID");
                        }
                    }

                    final Property [] loaded = data;
                    // Tree and table updates are handed back to the UI thread because this code
                    // runs on the loader thread.
                    GUIFactory.getUtilities().invokeLater(new Runnable() {
                        public void run() {
                            try {
                                // Clear the dummy node
                                while (node.getChildCount() > 0) {
                                    node.remove(0);
                                }
                                if (node != null) {
                                    if (node.getUserObject() instanceof TableTreeNodeWrapper) {
                                    }
                                    addChildNodes(node, loaded);
                                }
                                treeTable.update();
                                treeTable.refresh(true);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Add the children of a node to a parent node
     * @param parentNode Node receiving the children
     * @param children Properties to add as child nodes
     */
    private void addChildNodes(CMutableTreeNode parentNode, Property [] children) {
        if (children != null) {
            parentNode.setExpanded(true);
            // Add the data to the children of the node
            for (int i = 0; i < children.length; i++) {
                try {
                    // Types are matched by substring: with includedTypes "CSI_Folder,CSI_File", an
                    // item of type "CSI_File" is kept. A null includedTypes keeps every child, and
                    // a child that throws is skipped alone.
                    if (includedTypes == null ||
                            (includedTypes.indexOf((children[i]).getSinglePropertyValue("CSI_ItemType")) >= 0)) {
                        CMutableTreeNode childNode = GUIFactory.createMutableTreeNode();
                        // The node is added to the parent before it is populated, so any nested
                        // children attach below a node already in the tree.
                        parentNode.add(childNode);
                        childNode.setParentNode(parentNode);
                        populateNode(childNode,  children[i]);
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }
    /**
     * Set a node of the tree with the contents of a property
     * @param node The node to be updated
     * @param property The information for the UI
     */
    private void populateNode(CMutableTreeNode node, Property property) {
        if ((node == null) || (property == null)) {
            return;
        }

        node.setUserObject(new TableTreeNodeWrapper(property));


        // If the node already contains children, add them immediately
        Property [] childNodes = property.getChildrenWithName("CSI_DocID");
        if (childNodes != null) {
            addChildNodes(node, childNodes);
        } else {
            // Add a dummy node to show that the object contains children, if it
            // is a folder
            try {
                String type = property.getSinglePropertyValue("CSI_ItemType");

                if ("CSI_Folder".equals(type)) {
                    CMutableTreeNode child = GUIFactory.createMutableTreeNode();
                    node.add(child);
                    child.setParentNode(node);
                    child.setUserObject(new TableTreeNodeWrapper(new PropertyLoadRequest(node, property)));
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Load nodes under tree.
     * @param property Property sub-tree.
     */
    public void loadTree(Property property) {

        if (rootNode != null) {
            // Removal goes from the last index down so that the indices still to be removed stay
            // valid.
            for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {
                rootNode.remove(i);
            }
        }
        // build() runs first so the root node and table exist before they are filled.
        build();
        populateNode(rootNode, property);
        refreshNode(rootNode);
        treeTable.update();
    }



    /**
     * @return whether the tree holds results
     */
    public boolean isReady() {
        return (rootNode != null) && (rootNode.getChildCount() > 0);
    }

    public void refreshTree() {
        // Hiding and showing the table again forces it to redraw.
        treeTable.setVisible(false);
        treeTable.setVisible(true);
    }



    /**
     * Sets column widths according to "Display" UI Property.
     */
    private static final int DEFAULT_COLUMN_WIDTH = 25;
    private void updateColumnWidths() {
        // If the font metrics cannot be read, 8 pixels per character is used.
        int charWidth = 8;
        try {
            charWidth = treeTable.getFontMetrics(treeTable.getFont()).charWidth('a');
        }
        catch (Throwable t) {
        }
        int start = 0;
        if (this.hasCheckColumn) {
            start = 1;
            this.treeTable.setPreferredColumnWidth(0, DEFAULT_COLUMN_WIDTH);
        }
        for (int i = 0; i < columnWidths.length; i++) {
            // Width in pixels is character width times the configured count plus 10; for example,
            // 7 px times 20 gives 150. With a check column, the configured columns shift right by
            // one.
            treeTable.setPreferredColumnWidth(i + start, (charWidth * columnWidths[i]) + 10);
        }
        getContainer().invalidate();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.invalidate();
            dialog.validate();
        }
    }

    /**
     * Read column widths according to "Display" UI Property
     * @param uiData UI property holding the "Display" definition.
     * @return true if read correctly, false otherwise
     */
    private boolean readDisplayColumns(Property uiData) {
        boolean result = true;

        // Read Properties in
        Property [] displayProps = uiData.getChildrenWithName("Display");
        // Exactly one "Display" child is required; zero or several fail the build.
        if (displayProps.length != 1) {
            return false;
        }
        Property displayProp = displayProps[0];

        Property [] columnProps = displayProp.getChildren();
        if (columnProps == null) {
            return false;
        }
        //  Parse column widths
        this.columnWidths = new int [columnProps.length];
        this.columnTitles = new String [columnProps.length];
        this.columnNames = new String[columnProps.length];
        for (int i = 0; i < columnProps.length; i++) {
            try {
                columnNames[i] = columnProps[i].getName();
                columnTitles[i] = lookupString(columnNames[i], "VueFrame");
                // Each column value must parse as an integer. When it does not, that width stays 0
                // (10 px after padding), and the column name and title are kept if they were read
                // before the failure.
                columnWidths[i] = (new Integer(columnProps[i].getValue())).intValue();
            } catch (Throwable t) {
            }
        }
        return result;
    }

    /**
     * Close the dialog.
     */
    public void closeDialog() {
        removeButtonListeners();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /**
     * Set the dialogs visibility.
     *
     * @param   visible     The dialog's visibility.
     */
    @Override
    public void setDialogVisible(boolean visible) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setVisible(visible);
        }
    }

    /**
     * @return Array of selected documents
     */
    public Property [] getSelectedProperties() {
        Vector selectedProps = new Vector();

        Property selected = null;
        // Rows whose node is not a wrapped Property, such as placeholders, are left out of the
        // result.
        int [] selectedRows = this.treeTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            try {
                CMutableTreeNode node = this.treeTable.getNodeAt(selectedRows[i]);
                TableTreeNodeWrapper wrapper = (TableTreeNodeWrapper) node.getUserObject();
                if (wrapper.getUserObject2() instanceof Property) {
                    selectedProps.addElement(wrapper.getUserObject2());
                }
            } catch (Exception e) {
            }
        }

        Property [] returnArray = new Property[selectedProps.size()];

        selectedProps.copyInto(returnArray);
        return returnArray;
    }

    /**
     * Process button press.
     *
     * @param   button  The id of the button pressed.
     */
    @Override
    protected void onButtonPressed(int button) {

        switch (button) {
            // Index 0 matches the first entry of buttonNames and index 1 the second.
            case 0: // ok
                    setAccepted(true);
                    setDialogVisible(false);
                    closeDialog();
                break;

            case 1: // cancel
                    setAccepted(false);
                    setDialogVisible(false);
                    closeDialog();
                break;

            default:
                break;
        }
    }


    /**
     * Keeps only selected rows whose item type is listed and updates the
     * first button accordingly.
     *
     * @param   event   The Action Event.
     */
     @Override
     protected void handleAction(ActionEvent event) {
         // Selection changes come from the table itself; all other events go to the superclass.
         if ((event.getSource() == treeTable) && (event instanceof CListActionEvent)) {
             try {
                 int [] selectedRows = this.treeTable.getSelectedRows();
                 // A selected row is kept only when its item type occurs as a substring of
                 // excludedTypes. Rows without a Property, or whose type cannot be read, are
                 // dropped. No filtering happens when excludedTypes is null.
                 if ((selectedRows != null) && (excludedTypes != null)) {
                     //Run through the selected rows and filter out unwanted entries
                     int removalCount = 0;
                     for (int i = 0; i < selectedRows.length; i++) {
                         CMutableTreeNode node = this.treeTable.getNodeAt(selectedRows[i]);
                         Property selected = null;
                         boolean shouldRemove = true;
                         if (node != null) {
                             TableTreeNodeWrapper treeNodeWrapper = (TableTreeNodeWrapper) node.getUserObject();
                             Object userObject = treeNodeWrapper.getUserObject2();
                             if (userObject instanceof Property) {
                                 selected = (Property) userObject;
                                 try {
                                     String type = selected.getSinglePropertyValue("CSI_ItemType");
                                     if (excludedTypes.indexOf(type) >= 0) {
                                         shouldRemove = false;
                                     }
                                 }
                                 catch (Exception e) {
                                     // Ignore -- nothing to check
                                 }
                             }
                         }
                         if (shouldRemove) {
                             selectedRows[i] = -1;
                             removalCount++;
                         }
                     }

                     // Build the new list and set it if it is not empty
                     if (removalCount > 0) {
                         int [] originalList = selectedRows;
                         selectedRows = new int[selectedRows.length - removalCount];
                         int resultIndex = 0;
                         // resultIndex is decremented on dropped rows to offset the loop
                         // increment, so [3, -1, 5] compacts to [3, 5].
                         for (int i = 0; i < originalList.length; i++, resultIndex++) {
                             if (originalList[i] != -1) {
                                 selectedRows[resultIndex] = originalList[i];
                             } else {
                                 resultIndex--;
                             }
                         }
                         // If every row was dropped, the table selection is left unchanged, but
                         // the empty array below still disables the first button.
                         if (selectedRows.length != 0) {
                             this.treeTable.setSelectedRows(selectedRows);
                         }
                     }
                 }
                 boolean enabled = false;
                 if ((selectedRows != null) && (selectedRows.length > 0)) {
                     enabled = true;
                 }
                 CButton [] buttons = getButtons();
                 if ((buttons != null) && (buttons.length > 0)) {
                     buttons[0].setEnabled(enabled);
                 }
             } catch (Exception e) {
                 Messages.debugMsg(100, "Exception while processing action event.", e);
             }
         } else {
             super.handleAction(event);
         }
     }

    /**
     * Helper function to locate a given node in a tree.
     * @param node Root of search.
     * @param object Property to find.
     * @return Node that was found (null if not found).
     */
    private CMutableTreeNode findNode(CMutableTreeNode node, Object object) {
        // The search is depth-first, uses equals, and returns the first match in child order.
        TableTreeNodeWrapper userDataWrapper = (TableTreeNodeWrapper) node.getUserObject();
        if (userDataWrapper != null) {
            Object userObject2 = userDataWrapper.getUserObject2();
            if ((userObject2 != null) && (userObject2.equals(object))) {
                return node;
            }
        }
        CMutableTreeNode result = null;
        int i = 0;
        while ((result == null) && (i < node.getChildCount())) {
            result = findNode(node.getChildNodeAt(i), object);
            i ++;
        }
        return result;
    }

    /**
     * Refreshes a node of the tree.
     * @param node Node to refresh.
     */
    private void refreshNode(CMutableTreeNode node) {
        if (node != null) {
            treeTable.nodeChanged(node);
            treeTable.repaint();
        }
    }

    /**
     * Enables/disables multiselect on this document tree.
     * @param newMultiSelect Whether to enable multiselect.
     */
    public void setMultiSelect(boolean newMultiSelect) {
        multiSelect = newMultiSelect;
        updateSelectionMode();
    }

    /**
     * Retrieves whether or not multiselect is enabled.
     * @return true if multiselect is enabled, otherwise false.
     */
    public boolean getMultiSelect() {
        return multiSelect;
    }

    /**
     * Synchronizes multiselect property with the tree's selection mode.
     */
    private void updateSelectionMode() {
        if (treeTable != null) {
            // Mode 2 allows several rows and mode 0 allows one; deselection is allowed only in the
            // multiple mode.
            int internalMode = (getMultiSelect()) ? 2 : 0;
            treeTable.setSelectionMode(internalMode);
            treeTable.setDeselectionEnabled(internalMode != 0);
        }
    }

    /**
     * Used to wrap Properties for the table tree.
     */
    class TableTreeNodeWrapper implements CTableTreeObject {
        private Object userObject = null;
        /**
         * Check boxes start checked.
         */
        private Boolean checked = Boolean.TRUE;



        /**
         * Creates a wrapper around the given object.
         * @param object The object to wrap.
         */
        public TableTreeNodeWrapper(Object object) {
            setUserObject(object);
        }

        /**
         * Set the user object for the tree node.
         *
         * @param   object  The user object for the tree node.
         */
        public void  setUserObject(Object object) {
            userObject = object;
        }

        /**
         * Get the user object for the tree node.
         *
         * @return The user object for the tree node.
         */
        public Object  getUserObject2() {
            return userObject;
        }

        /**
         * Get the value to display for the table at the specified position.
         *
         * @param   column  The column to access.
         *
         * @return  The value associated with the specified column.
         */
        @Override
        public Object getValueAt(int column) {
            if (userObject instanceof Property) {
                if ((columnNames != null) && (column < columnNames.length)) {
                    Property uiData = (Property) userObject;
                    String docName = null;
                    try {
                        docName = uiData.getSinglePropertyValue(columnNames[column]);
                    }
                    catch (Exception e) {
                    }
                    if (docName == null) {
                        docName = "";
                    }
                    // With a check column, column 0 returns the check state and the text together.
                    if (column == 0 && PropertyTreeDialog.this.hasCheckColumn) {
                        return new Object [] { checked, docName};
                    }
                    return docName;
                }
            } else if (userObject instanceof PropertyLoadRequest) {
                if (column == 0) {
                    PropertyLoadRequest request = (PropertyLoadRequest) userObject;
                    // The loading flag stops each repaint of the placeholder from starting another
                    // load thread.
                    if (!request.getLoading()) {
                        request.setLoading(true);
                        try {
                            loadChildrenAsync(request.getNode(), request.getProperty());
                        } catch (Exception e) {
                            Messages.debugMsg("Exception while trying to load property", e);
                        }
                    }
                    return "Loading...";
                } else {
                    return "";
                }
            }
            return null;
        }

        /**
         * Set the value for the table at the specified position.
         * @param   object  The value to set.
         * @param   column  The column to access.
         */
        @Override
        public void setValueAt(Object object, int column) {
            // The node is looked up so that only its row is redrawn after the check state changes.
            CMutableTreeNode foundNode = findNode(rootNode, userObject);
            if ((userObject instanceof Property) &&
                (columnNames != null) && (column < columnNames.length) && (PropertyTreeDialog.this.hasCheckColumn) && (column == 0)) {
                if (!checked.equals(object)) {
                    checked = (Boolean) object;
                    refreshNode(foundNode);
                }
            }
        }

        /**
         * Get the value of the editable at the specified location.
         *
         * @param   column  The column to access.
         *
         * @return True if the component at the specified location is
         * editable.
         */
        @Override
        public boolean isCellEditable(int column) {
            return PropertyTreeDialog.this.hasCheckColumn && (column == 0);
        }

        /**
         * Get the number of columns in the table.
         *
         * @return The number of columns in the table.
         */
        @Override
        public int getColumnCount() {
            // Without titles, one column is reported.
            if (columnTitles != null) {
                return columnTitles.length;
            } else {
                return 1;
            }
        }

        /**
         * Whether the row is enabled.
         *
         * @return Always true.
         */
        @Override
        public boolean isRowEnabled() {
            return true;
        }

        /**
         * Whether the row is highlighted.
         *
         * @return Always false.
         */
        @Override
        public boolean isRowHighlighted() {
            return false;
        }
    }

    /**
     * Property grouped with a <code>CMutableTreeNode</code> and a indication
     * whether or not it is loading.
     */
    private class PropertyLoadRequest {
        private final CMutableTreeNode node;
        private final Property property;
        private boolean loading = false;

        /**
         * Creates a property load request.
         * @param newNode TreNode to hold contents.
         * @param newProperty Property to load.
         */
        PropertyLoadRequest(CMutableTreeNode newNode, Property newProperty) {
            node = newNode;
            property = newProperty;
        }

        /**
         * Retrieves node to hold the property.
         * @return TreeNode to hold the property.
         */
        public CMutableTreeNode getNode() {
            return node;
        }

        /**
         * Retrieves property to be loaded.
         * @return Property to load.
         */
        public Property getProperty() {
            return property;
        }

        /**
         * Sets whether or not the request is in progress.
         * @param newloading True if loading, false otherwise.
         */
        public synchronized void setLoading(boolean newloading) {
            loading = newloading;
        }

        /**
         * Retrieves whether or not the request is in progress.
         * @return True if loading, false otherwise.
         */
        public synchronized boolean getLoading() {
            return loading;
        }
    }
}
