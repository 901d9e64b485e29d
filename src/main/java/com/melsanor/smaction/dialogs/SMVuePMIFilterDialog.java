package com.melsanor.smaction.dialogs;

import com.melsanor.common.PMIProfile;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * This class implements the dialog to filter PMI data. It contains a table
 * which defines the visibility of the various types of PMI in the tree and
 * views.
 */
public class SMVuePMIFilterDialog extends VueBasicDialog {

    /**
     * The static variable for button labels.
     */
    private static final String[] BUTTON_LABELS = { "OK", "CANCEL", "HELP" };

    /**
     * The table used to display the types of PMI and their visibility.
     */
    private CTable table = null;

    /**
     * The table model used to drive the table.
     */
    private FilterTableModel tableModel = null;

    /**
     * The buttons used to turn on and turn off all tree and view display. The
     * default button is used to set the view display to the default for all
     * types of PMI.
     */
    private CButton allTreeButton = null;

    private CButton noneTreeButton = null;

    private CButton allViewButton = null;

    private CButton noneViewButton = null;

    private CButton defaultButton = null;

    /**
     * The check boxes used to set the default view display state for all types
     * of PMI and the default tree visibility for all types of PMI.
     */
    private CTriStateCheckBox treeCheckBox = null;

    private CTriStateCheckBox viewCheckBox = null;

    /**
     * This variable governs if the dialog is setup for editing the profile or
     * to view it.
     */
    private boolean readOnly = false;

    /**
     * The constructor for this method. The dialog is setup to be modal.
     * 
     * @param parent
     *            The frame in which this dialog will show
     */
    public SMVuePMIFilterDialog(Window parent) {
        super(parent, "PMI_FILTERING", null, BUTTON_LABELS, false);
        // The dialog is disposed when closed, so each use needs a new instance.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setModal(true);
    }

    /**
     * Create the table and configure the buttons.
     */
    private void createButtons() {
        table = GUIFactory.createTable();
        table.setColumnReorderingAllowed(false);

        allTreeButton = buildButton("ALL");
        allTreeButton.addActionListener(this);

        noneTreeButton = buildButton("NONE");
        noneTreeButton.addActionListener(this);

        allViewButton = buildButton("ALL");
        allViewButton.addActionListener(this);

        noneViewButton = buildButton("NONE");
        noneViewButton.addActionListener(this);

        defaultButton = buildButton("DEFAULT");
        defaultButton.addActionListener(this);
    }

    /**
     * Creates the table and buttons which are needed to set the profile.
     */
    @Override
    protected void buildDialog() {
        super.buildDialog();

        createButtons();

        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridheight = 3;
        panel.add((Component) buildTablePanel(), gBC);

        gBC.gridx = 1;
        gBC.gridheight = 1;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        panel.add((Component) buildSelectorPanel(true), gBC);
        gBC.gridy = 1;
        panel.add((Component) buildSelectorPanel(false), gBC);

        addToCenter(panel);

        configureTable();

        // Read-only must be set before the dialog is built, because it is checked only here and in
        // the model.
        if (readOnly) {
            setDialogEnabled(false);
        }
    }

    /**
     * This method creates the panel which contains the scroll pane which
     * contains the table.
     */
    private CPanel buildTablePanel() {
        CPanel panel = GUIFactory.createPanel();
        panel.setBorder(null);
        CScrollPane scrollPane = GUIFactory.createScrollPane(table);
        scrollPane.setOpaque(true);
        scrollPane.setPreferredSize(new Dimension(285, 250));
        ((Component) table).getParent().setBackground(Color.white);
        panel.add((Component) scrollPane);
        return panel;
    }

    /**
     * This method is used to create the buttons for the tree
     * (isTree==true)or view (isTree==false).
     */
    private CPanel buildSelectorPanel(boolean isTree) {
        CPanel panel = buildBorderedPanel(isTree ? "TREE" : "VIEW");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();
        if (isTree) {
            gBC.insets.left = 10;
            gBC.insets.right = 10;
            gBC.fill = GridBagConstraints.HORIZONTAL;
            gBC.gridx = 0;
            gBC.gridy = 0;
            panel.add((Component) allTreeButton, gBC);
            gBC.gridy = 1;
            panel.add((Component) noneTreeButton, gBC);
        } else {
            gBC.insets.left = 10;
            gBC.insets.right = 10;
            gBC.fill = GridBagConstraints.HORIZONTAL;
            gBC.gridx = 0;
            gBC.gridy = 0;
            panel.add((Component) allViewButton, gBC);
            gBC.gridy = 1;
            panel.add((Component) noneViewButton, gBC);
            gBC.gridy = 2;
            panel.add((Component) defaultButton, gBC);
        }
        return panel;
    }

    /**
     * This method configures the table which is used to display the profile and
     * allow the user to set the profile.
     */
    private void configureTable() {
        // initialize the table model.
        String[] titles = { getResource("TYPE"), getResource("TREE"),
                getResource("VIEW") };
        tableModel = new FilterTableModel(titles, buildEntries());
        table.setModel(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // create objects necessary to create the column headers containing the
        // check boxes which select to turn on or off the visibility
        // for all filters.
        treeCheckBox = GUIFactory.createTriStateCheckBox();
        treeCheckBox.setText(getResource("TREE"));
        viewCheckBox = GUIFactory.createTriStateCheckBox();
        viewCheckBox.setText(getResource("VIEW"));

        // set up the column headers with the check boxes.
        table.setHeaderAutoCheck(true);
        table.setColumnTitles(new Object[] { getResource("TYPE"), treeCheckBox,
                viewCheckBox });
        table.setPreferredColumnWidth(0, 160);
        table.setPreferredColumnWidth(1, 60);
        table.setPreferredColumnWidth(2, 60);
    }

    /**
     * This class implements CSortableTableModel and serves as the table model
     * for the CTable used to display the profile table.
     */
    private class FilterTableModel implements CSortableTableModel {

        /**
         * This variable defines values which correspond to the column number.
         */
        public static final int COLUMN_TYPE = 0;

        public static final int COLUMN_TREE = 1;

        public static final int COLUMN_VIEW = 2;

        /**
         * The column names.
         */
        private String[] columnNames;

        /**
         * The PMI entries to be displayed.
         */
        private PMIEntry[] entries;

        /**
         * The constructor. Field data is initialized with parameters.
         * 
         * @param colNames
         *            the names of the columns.
         * @param ents
         *            the PMI entries to be displayed.
         */
        public FilterTableModel(String[] colNames, PMIEntry[] ents) {
            columnNames = colNames;
            entries = ents;
        }

        /**
         * Returns the value for the cell at col and row.
         * 
         * @param row
         *            the row whose value is to be queried.
         * @param col
         *            the column whose value is to be queried.
         * @return the value Object at the specified cell.
         */
        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
            case COLUMN_TYPE:
                return (entries[row].getName());
            case COLUMN_TREE:
                return entries[row].getVisible().booleanValue() ? Boolean.TRUE
                        : Boolean.FALSE;
            case COLUMN_VIEW:
                Integer viewState = entries[row].getViewState();
                // state 3 marks a type without view settings
                if (viewState.intValue() == 3)
                    return "";
                // A new check box is built on every call, so changes to it never reach the entry
                // unless it is passed back to setValueAt.
                CTriStateCheckBox chkBox = GUIFactory.createTriStateCheckBox();
                chkBox.setTriStateEditMode(true);
                switch (viewState.intValue()) {
                case 0:
                    chkBox.setState(0);
                    break;
                case 1:
                    chkBox.setState(1);
                    break;
                case 2:
                    chkBox.setState(2);
                    break;
                }
                return chkBox;
            default:
                return null;
            }
        }

        @Override
        public Object getComparableValueAt(int rowIndex, int columnIndex) {
            return getValueAt(rowIndex, columnIndex);
        }

        public int getViewState(int row) {
            return entries[row].getViewState();
        }

        public boolean isVisible(int row) {
            return entries[row].getVisible();
        }

        /**
         * This method is used to set an object for a cell.
         * 
         * @param aValue
         *            the object to be assigned to the cell.
         * @param rowIndex
         *            the row of the cell the object is to be assigned to.
         * @param columnIndex
         *            the column of the cell the object is to be assigned to.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (readOnly) {
                return;
            }
            // Values of any other type, including the empty string shown for state 3, are ignored.
            if (!((aValue instanceof Boolean) || (aValue instanceof Integer) || (aValue instanceof CTriStateCheckBox))) {
                return;
            }
            int index = columnIndex;
            switch (index) {
            case COLUMN_TYPE:
                // not used.
                break;
            case COLUMN_TREE:
                entries[rowIndex].setVisible((Boolean) aValue);
                break;
            case COLUMN_VIEW:
                // the value is either the check box or its state
                if (isCellEditable(rowIndex, columnIndex)) {
                    if (aValue instanceof CTriStateCheckBox) {
                        int state = ((CTriStateCheckBox) aValue).getState();
                        entries[rowIndex].setViewState(new Integer(state));
                    } else {
                        entries[rowIndex].setViewState((Integer) aValue);
                    }
                }
                break;
            }
        }

        /**
         * Returns the number of columns in the model.
         * 
         * @return the number of columns.
         */
        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Returns the number of rows in the model.
         * 
         * @return the number of rows.
         */
        @Override
        public int getRowCount() {
            return entries.length;
        }

        /**
         * Returns the name of the column.
         * 
         * @param columnIndex
         *            the column whose value is to be queried.
         * @return the name of the column.
         */
        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        /**
         * Returns the most specific superclass for all cell values in the
         * specified column.
         * 
         * @param columnIndex
         *            the column whose value is to be queried. Return class at
         *            rowIndex equals to zero.
         * @return the type of the column
         * 
         */
        @Override
        public Class getColumnClass(int columnIndex) {
            // The column class comes from row 0, so an empty table or a state 3 cell in row 0
            // changes what is reported, or fails.
            return getValueAt(0, columnIndex).getClass();
        }

        /**
         * Returns whether the cell can be edited.
         * 
         * @param rowIndex
         *            the row whose value is to be queried.
         * @param columnIndex
         *            the column whose value is to be queried.
         * @return true for the tree column and for view cells that have a view
         *         state, false otherwise or when read only.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (readOnly)
                // used for viewing only
                return false;
            if (columnIndex == COLUMN_TREE)
                return true;
            else if (columnIndex == COLUMN_VIEW)
                // can't change visibility states for undefined
                return entries[rowIndex].getViewState().intValue() != 3;
            else
                return false;
        }

        /**
         * This method is implemented by the CSortableTableModel.
         * 
         * @return true if the column has the capability of being sorted.
         */
        @Override
        public boolean sortable(int column) {
            return column == COLUMN_TYPE;
        }

        /**
         * This method is implemented by the CSortableTableModel. Compares two
         * cell values for sorting.
         */
        @Override
        public boolean compare(Object entry1, Object entry2) {
            // A null value sorts first; Boolean true sorts before false.
            if (entry1 == null)
                return true;
            else if (entry2 == null)
                return false;
            if ((entry1 instanceof String) && (entry2 instanceof String)) {
                return ((String) entry1).compareTo((String) entry2) <= 0;
            } else if ((entry1 instanceof Boolean)
                    && (entry2 instanceof Boolean)) {
                if (((Boolean) entry1).booleanValue() == ((Boolean) entry2)
                        .booleanValue())
                    return true;
                return ((Boolean) entry1).booleanValue();
            }
            return true;
        }

        /**
         * This method is implemented by the CSortableTableModel.
         */
        @Override
        public void setOrder(int[] order) {
            // An order whose length does not match is ignored; otherwise each new row i takes the
            // old row order[i].
            if (order.length != entries.length) {
                return;
            }
            PMIEntry[] reordered = new PMIEntry[entries.length];
            for (int i = 0; i < order.length; i++) {
                reordered[i] = entries[order[i]];
            }
            entries = reordered;
        }

        /**
         * This method is used to select all of the filters.
         * 
         * @param col
         *            This indicates which filters, tree or view are to be
         *            selected.
         */
        public void selectAll(int col) {
            Integer viewState = null;
            switch (col) {
            case COLUMN_TREE:
                for (int i = 0; i < entries.length; i++)
                    entries[i].setVisible(Boolean.TRUE);
                break;
            case COLUMN_VIEW:
                // View states used here: 1 for all, 0 for none, 2 for default; entries with state
                // 3 stay unchanged.
                viewState = new Integer(1);
                for (int i = 0; i < entries.length; i++) {
                    entries[i].setViewState(viewState);
                }
                break;
            }
        }

        /**
         * This method is used to select none of the filters.
         * 
         * @param col
         *            This indicates which filters, tree or view are to be
         *            selected.
         */
        public void selectNone(int col) {
            Integer viewState = null;
            switch (col) {
            case COLUMN_TREE:
                for (int i = 0; i < entries.length; i++)
                    entries[i].setVisible(Boolean.FALSE);
                break;
            case COLUMN_VIEW:
                viewState = new Integer(0);
                for (int i = 0; i < entries.length; i++) {
                    entries[i].setViewState(viewState);
                }
                break;
            }
        }

        /**
         * This method is used to select default filters for view.
         * 
         * @param col
         *            This indicates which filters, tree or view are to be
         *            selected.
         */
        public void resetToDefault(int col) {
            Integer viewState = null;
            switch (col) {
            case COLUMN_VIEW:
                viewState = new Integer(2);
                for (int i = 0; i < entries.length; i++) {
                    entries[i].setViewState(viewState);
                }
                break;
            }
        }

        public PMIEntry[] getEntries() {
            return entries;
        }
    }

    /**
     * This method returns array of the PMIEntry objects which contain the
     * visibility for tree and views display.
     */
    private PMIEntry[] buildEntries() {
        boolean[] treeVisibility = null;
        int[] viewVisibility = null;
        if (getPerformer().is3dPage()) {
            treeVisibility = (boolean[]) getVueController().getVueEntity()
                    .getEntityAttributes().getEffectiveAttribute(
                            VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
        }
        // viewVisibility is never read from the entity, so this branch always runs and always
        // loads view settings from the profile.
        if ((treeVisibility == null) || (viewVisibility == null)) {
            PMIProfile pmiProfile = new PMIProfile();
            pmiProfile.setProfile(getPerformer().getProfile());
            if (treeVisibility == null)
                treeVisibility = pmiProfile.getTreeVisibility();
            if (viewVisibility == null)
                viewVisibility = pmiProfile.getViewVisibility();
        }

        // The array is sized by the longer list, and the loop fills every slot.
        PMIEntry[] pmiEntries = new PMIEntry[Math.max(viewVisibility.length,
                treeVisibility.length)];
        for (int i = 0; i < pmiEntries.length; i++) {
            // A type missing from the tree list defaults to visible.
            boolean treeVis = (i < treeVisibility.length) ? treeVisibility[i]
                    : true;
            int viewVis = (i < viewVisibility.length) ? viewVisibility[i]
                    : 2;
            pmiEntries[i] = new PMIEntry(i, getEntryName(i), new Boolean(treeVis),
                    new Integer(viewVis));
        }
        return pmiEntries;
    }

    private String getEntryName(int index) {
        switch (index) {
        case 0:
            return getResource("COORDINATE_SYSTEMS");
        case 1:
            return getResource("DATUM_FEATURE_SYMBOLES");
        case 2:
            return getResource("DATUM_TARGETS");
        case 3:
            return getResource("DIMENSIONS");
        case 4:
            return getResource("FEATURE_CONTROL_FRAMES");
        case 5:
            return getResource("LINE_WELDS");
        case 6:
            return getResource("LOCATORS");
        case 7:
            return getResource("NOTES");
        case 8:
            return getResource("REFERENCE_GEOMETRY");
        case 9:
            return getResource("SPOT_WELDS");
        case 10:
            return getResource("SURFACE_FINISHES");
        case 11:
            return getResource("WIRES");
        case 12:
            return getResource("CAPTURES");
        case 13:
            return getResource("VIEWS");
        case 14:
            return getResource("REFERENCES");
        default:
            return "";
        }
    }

    /**
     * This method performs the action after a button in the button panel is
     * pressed.
     * 
     * @param index
     *            The index that identified which button was pushed.
     */
    @Override
    protected void buttonAction(int index) {
        switch (index) {
        case 0:
            // There is no break here: OK applies the changes and then falls through to close, just
            // like Cancel.
            applyChanges();
        case 1: // cancel button
            close();
            break;
        case 2:
            getFrame().help();
            break;
        }
    }

    /**
     * This method applies changes made by the user to the pmi filtering and the
     * current view in a 3D scene window.
     */
    private void applyChanges() {
        // get the profile settings as selected by the user.
        PMIEntry[] pmiFilters = tableModel.getEntries();
        // Fifteen slots match the fifteen names in getEntryName; slots with no entry keep the
        // defaults of visible and view state 2.
        boolean[] treeVisibility = new boolean[15];
        int[] viewVisibility = new int[15];
        for (int i = 0; i < 15; i++) {
            treeVisibility[i] = true;
            viewVisibility[i] = 2;
        }
        for (int i = 0; i < pmiFilters.length; i++) {
            // Entries are stored by their own index rather than their row, so sorting the table
            // does not change where each type is written.
            treeVisibility[pmiFilters[i].getIndex()] = pmiFilters[i]
                    .getVisible();
            viewVisibility[pmiFilters[i].getIndex()] = pmiFilters[i]
                    .getViewState();
        }
        PMIProfile profile = new PMIProfile();
        profile.setTreeVisibility(treeVisibility);
        profile.setViewVisibility(viewVisibility);
        // write the profile.
        profile.writeProfile(getPerformer().getProfile());
        // set the tree visibility and view settings as user attributes.
        if (getPerformer().is3dPage()) {
            VueEntityAttributes attributes = getVueController().getVueEntity()
                    .getEntityAttributes();
            boolean[] boolArray = (boolean[]) attributes.getUserAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
            // The tree attribute is set only when it differs, but the view attribute is always
            // rewritten.
            if (!Util.equals(boolArray, treeVisibility))
                attributes.setUserAttribute(
                        VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY,
                        treeVisibility);
            attributes.setUserAttribute(
                    VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY, viewVisibility);
        }
    }

    /**
     * Processes action events from the dialog.
     * 
     * @param event
     *            the action which occurred.
     */
    @Override
    protected void dialogAction(ActionEvent event) {
        Object source = event.getSource();
        if (source == allTreeButton) {
            // The header check box is set to match before the rows change, and updateLayout then
            // repaints the table.
            treeCheckBox.setState(1);
            tableModel.selectAll(FilterTableModel.COLUMN_TREE);
        } else if (source == noneTreeButton) {
            treeCheckBox.setState(0);
            tableModel.selectNone(FilterTableModel.COLUMN_TREE);
        } else if (source == allViewButton) {
            viewCheckBox.setState(1);
            tableModel.selectAll(FilterTableModel.COLUMN_VIEW);
        } else if (source == noneViewButton) {
            viewCheckBox.setState(0);
            tableModel.selectNone(FilterTableModel.COLUMN_VIEW);
        } else if (source == defaultButton) {
            viewCheckBox.setState(2);
            tableModel.resetToDefault(FilterTableModel.COLUMN_VIEW);
        }
        table.updateLayout();
    }

    private Vue3DController getVueController() {
        return getPerformer().getController().get3DController();
    }

    public void setReadOnly(boolean ro) {
        readOnly = ro;
    }

    @Override
    protected CComponent[] getStateComponents() {
        // Index 0 of the action buttons is OK, so read-only mode disables it along with the table
        // and selector buttons.
        return (new CComponent[] { table, allTreeButton, noneTreeButton,
                allViewButton, noneViewButton, defaultButton,
                getActionButtons()[0] });
    }

    private class PMIEntry {

        private int index;

        private String name;

        private Boolean visible;

        private Integer viewState;

        public PMIEntry(int index, String name, Boolean visible,
                Integer viewState) {
            this.index = index;
            this.name = name;
            this.visible = visible;
            this.viewState = viewState;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public Boolean getVisible() {
            return visible;
        }

        public void setVisible(Boolean visible) {
            this.visible = visible;
        }

        public Integer getViewState() {
            return viewState;
        }

        public void setViewState(Integer viewState) {
            // state 3 can't be changed
            if (this.viewState.intValue() != 3)
                this.viewState = viewState;
        }
    }

}
