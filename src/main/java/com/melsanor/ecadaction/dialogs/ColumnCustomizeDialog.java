package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Vector;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public class ColumnCustomizeDialog extends VueBasicDialog {

    /**
     * Name column width
     */
    private static final int NAME_COLUMN_WIDTH = 165;

    /**
     * Check column width
     */
    private static final int CHECK_COLUMN_WIDTH = 30;

    /**
     * the index of the column of check boxes
     */
    private static final int CHECK_COLUMN_INDEX = 0;

    /**
     * the index of the column of column names
     */
    private static final int NAME_COLUMN_INDEX = 1;

    /**
     * the action button keys
     */
    private static final String actionKeys[] = { "ECAD_LAYERS_MOVEUP",
            "ECAD_LAYERS_MOVEDOWN", "ECAD_SHOWALL", "ECAD_HIDEALL", };
    
    
    /**
     * save columns check box
     */
    private CCheckBox saveColumnsCheckBox;

    private static final String[] buttonLabels = { "OK", "CANCEL" };

    private ColumnSelectionModel tableModel;

    private CTable table;

    private String[] allColumns = null;

    private String[] selectedColumns = null;

    private String[] leadingColumns = null;

    /**
     * Creates a new ColumnCustomizeDialog
     * 
     * @param parent
     *            the parent window
     */
    public ColumnCustomizeDialog(Window parent) {
        super(parent, "ECAD_CUSTOMIZE_COLUMNS", actionKeys, buttonLabels, false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Builds the dialog
     */
    @Override
    protected void buildDialog() {
        super.buildDialog();
        CPanel panel = GUIFactory
                .createPanel(new BorderLayout());
        table = GUIFactory.createTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setOpaque(true);
        scrollPane.setPreferredSize(new Dimension(200, 250));
        scrollPane.setViewportView((Component) table);
        panel.add((Component) scrollPane, "Before");

        //add save column checkbox
        saveColumnsCheckBox = super.buildCheckBox("ECAD_SAVECOLUMN");
        panel.add((Component) saveColumnsCheckBox, "Last");

        
        
        addToCenter(panel);
        populateTable();
    }

    
    private void populateTable() {
        // The save-columns flag is read from the ECAD section of the profile and is written back
        // only when OK is pressed.
        boolean localSelected = getPerformer().getProfile().getBoolean("ECAD", "EDASAVECOLSETTINGS", false );
        saveColumnsCheckBox.setSelected(localSelected);
        
        
        Vector rows = new Vector();
        // setColumns must be called before the dialog is built, since allColumns and
        // selectedColumns are read here without a null check.
        for (int i = 0; i < this.allColumns.length; i++) {
            Object[] row = new Object[2];
            // Every column starts unchecked and is checked only if its name appears in the
            // selected list.
            row[CHECK_COLUMN_INDEX] = new Boolean(false);
            row[NAME_COLUMN_INDEX] = this.allColumns[i];
            for (int j = 0; j < this.selectedColumns.length; j++) {
                if (selectedColumns[j].equals(this.allColumns[i])) {
                    row[CHECK_COLUMN_INDEX] = new Boolean(true);
                    break;
                }
            }
            rows.addElement(row);
        }
        // Reordering runs before the model is created, so the table opens with leading columns
        // first, then selected columns in their given order, then the rest.
        rows = reorderColumns(rows);
        //---get column titles
        String[] columnNames = new String[] { "",
                getResource("ECAD_COLUMN_NAME") };

        //---create the table model
        tableModel = new ColumnSelectionModel(rows, columnNames);

        table.setModel(tableModel);
        
        CTriStateCheckBox headerCheck = GUIFactory.createTriStateCheckBox();
        table.setHeaderAutoCheck(true);
        table.setColumnTitles(new Object[] { headerCheck,
                getResource("ECAD_COLUMN_NAME") });
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setPreferredColumnWidth(CHECK_COLUMN_INDEX, CHECK_COLUMN_WIDTH);
        table.setPreferredColumnWidth(NAME_COLUMN_INDEX, NAME_COLUMN_WIDTH);

    }

    /**
     * Reorders the columns so that they match the selected column list
     * 
     * @param rows
     *            the rows
     * @return the reordered columns
     */
    private Vector reorderColumns(Vector rows) {
        // Matched rows are removed from the source vector as they are taken, so a name listed
        // twice is placed only once and the leftover loop adds only unplaced rows.
        Vector orderedRows = new Vector(rows.size());
        int index;

        //---add the mandatory column
        if (this.leadingColumns != null) {
            for (int i = 0; i < this.leadingColumns.length; i++) {
                index = indexOfColumn(rows, this.leadingColumns[i]);
                if (index >= 0) {
                    orderedRows.add(rows.remove(index));
                }
            }
        }

        for (int i = 0; i < this.selectedColumns.length; i++) {
            index = indexOfColumn(rows, this.selectedColumns[i]);
            if (index >= 0) {
                orderedRows.add(rows.remove(index));
            }
        }
        // Rows that are neither leading nor selected keep their original relative order at the
        // end.
        for (int i = 0; i < rows.size(); i++) {
            orderedRows.add(rows.get(i));
        }
        return orderedRows;
    }

    /**
     * Finds the index of a column in the table
     * 
     * @param rows
     *            the rows to search
     * @param column
     *            the selection column
     * @return the index or -1 if not found
     */
    private int indexOfColumn(Vector rows, String column) {
        if (column != null) {
            // Names are trimmed before matching, but the row names are not, so a row whose stored
            // name has surrounding spaces is never found; blank or null names always give -1.
            column = column.trim();
            if (!column.equals("")) {
                int index = -1;

                for (int i = 0; i < rows.size(); i++) {
                    if (column.equals(((Object[]) rows.elementAt(i))[NAME_COLUMN_INDEX])) {
                        index = i;
                        break;
                    }
                }

                return index;
            }
        }
        return -1;
    }

    /**
     * Sets the columns
     * 
     * @param allColumns
     *            The list of all columns
     * @param selectedColumns
     *            The list of selected columns
     * @param leadingColumns
     *            The list of mandatory columns
     */
    public void setColumns(String[] allColumns, String[] selectedColumns,
            String[] leadingColumns) {
        this.allColumns = allColumns;
        this.selectedColumns = selectedColumns;
        this.leadingColumns = leadingColumns;
    }

    /**
     * Gets the ordered columns
     * 
     * @return the columns
     */
    public String[] getColumnOrder() {
        String[] reorderedColumns = new String[this.tableModel.getRowCount()];

        for (int i = 0; i < reorderedColumns.length; i++) {
            reorderedColumns[i] = (String) this.tableModel.getValueAt(i,
                    NAME_COLUMN_INDEX);
        }
        return reorderedColumns;
    }

    /**
     * Gets the selected columns
     * 
     * @return the columns
     */
    public String[] getSelectedColumns() {
        Vector selectedColumns = new Vector();

        for (int i = 0; i < this.tableModel.getRowCount(); i++) {
            if (((Boolean) tableModel.getValueAt(i, CHECK_COLUMN_INDEX))
                    .booleanValue()) {
                selectedColumns.addElement(tableModel.getValueAt(i,
                        NAME_COLUMN_INDEX));
            }
        }
        String[] result = new String[selectedColumns.size()];
        selectedColumns.copyInto(result);
        return result;
    }

    // helper methods
    /**
     * moves a row up
     */
    private void moveRowUp() {
        int rowIndex = table.getSelectedRow();

        // The first row cannot move up, and -1 means no row is selected.
        if (rowIndex <= 0)
            return;

        tableModel.moveRowUp(rowIndex);
        table.updateLayout();
        table.select(rowIndex - 1);
    }

    /**
     * Moves a row down
     */
    private void moveRowDown() {
        int rowIndex = table.getSelectedRow();

        // The last row cannot move down.
        if (rowIndex < 0 || rowIndex >= tableModel.getRowCount() - 1)
            return;

        tableModel.moveRowDown(rowIndex);
        table.updateLayout();
        table.select(rowIndex + 1);
    }

    /**
     * set all the rows checked or unchecked
     * 
     * @param value
     *            if true, then setChecked
     */
    private void setAllChecked(boolean value) {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // Row 0 always stays checked, even for Hide all, so at least one column stays visible.
            if (i == 0)
                tableModel.setValueAt(new Boolean(true), i, CHECK_COLUMN_INDEX);
            else
                tableModel.setValueAt(new Boolean(value), i, CHECK_COLUMN_INDEX);
        }

        table.invalidate();
        table.validate();
        table.updateLayout();
    }

    /**
     * Handles button actions.
     * 
     * @param buttonIndex
     *            The index of the selected button
     *  
     */
    @Override
    protected void buttonAction(int buttonIndex) {
        switch (buttonIndex) {
        // Indexes 0 to 3 are the action keys in actionKeys order; OK and Cancel follow as 4 and 5.
        case 0: // "MOVEUP" button was pressed
            moveRowUp();
            break;
        case 1: // "MOVEDOWN" button was pressed
            moveRowDown();
            break;
        case 2: // "SHOWALL" button was pressed
            setAllChecked(true);
            break;
        case 3: // "HIDEALL" button was pressed
            setAllChecked(false);
            break;
        case 4: // OK button was pressed

            this.setResult(true);
            // The profile flag is stored only on OK; Cancel leaves it as it was.
            getPerformer().getProfile().addBoolean("ECAD", "EDASAVECOLSETTINGS", this.saveColumnsCheckBox.isSelected() );
          
            close();
            break;
        case 5: // Cancel button was pressed
            close();
            break;
        default:
            break;
        }
    }

    /**
     * Class that represents table model for column selection table.
     */
    private static class ColumnSelectionModel implements CTableModel {
        private Vector rows = null;

        private String[] columnNames = null;

        /**
         * Constructor that accepts rows vector and column names.
         * 
         * @param rows
         *            The rows of the table.
         * @param columnNames
         *            The column names.
         */
        public ColumnSelectionModel(Vector rows, String[] columnNames) {
            this.rows = rows;
            this.columnNames = columnNames;
        }

        /**
         * Get the value of the cell at given location.
         * 
         * @param row
         *            The row of the desired cell.
         * @param column
         *            The column of the desired cell.
         * @return The value of the cell.
         */
        @Override
        public Object getValueAt(int row, int column) {
            // Each row is an Object array of two cells, with the check flag at index 0 and the
            // name at index 1.
            return ((Object[]) rows.elementAt(row))[column];
        }

        /**
         * Set the value of the cell at given location.
         * 
         * @param value
         *            The new cell value.
         * @param row
         *            The row of the desired cell.
         * @param column
         *            The column of the desired cell.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            ((Object[]) rows.elementAt(row))[column] = value;
        }

        /**
         * Moves a row up.
         * 
         * @param rowIndex
         *            The index of the affected row.
         */
        public void moveRowUp(int rowIndex) {
            Object row = rows.elementAt(rowIndex);
            rows.removeElementAt(rowIndex);
            rows.insertElementAt(row, rowIndex - 1);
        }

        /**
         * Moves row down.
         * 
         * @param rowIndex
         *            The index of the row.
         */
        public void moveRowDown(int rowIndex) {
            // Moving row n down is done as moving row n + 1 up, which swaps the same two rows.
            moveRowUp(rowIndex + 1);
        }

        /**
         * Gets the column count.
         * 
         * @return The number of columns in the table.
         */
        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Gets the row count.
         * 
         * @return The number of rows in the table.
         */
        @Override
        public int getRowCount() {
            return rows.size();
        }

        /**
         * Gets the name for column at given index.
         * 
         * @param column
         *            The column index.
         * @return The name of the column.
         */
        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * Get the class of the column at given index.
         * 
         * @param column
         *            The column index.
         * @return The class of the column at given index.
         */
        @Override
        public Class getColumnClass(int column) {
            // The class is taken from the first row, so this throws when the table is empty.
            return getValueAt(0, column).getClass();
        }

        /**
         * Specifies whether the table cell is editable.
         * 
         * @param row
         *            The row of the cell.
         * @param column
         *            The column of the cell.
         * @return True if cell is editable, False otherwise.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            //---allows to edit only first column (with checkbox)
            return (column == 0);
        }
    }
}
