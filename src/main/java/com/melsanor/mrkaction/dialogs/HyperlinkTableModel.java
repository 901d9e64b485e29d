package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VuePlainDialog;
import com.melsanor.gui.CTableModel;
import com.melsanor.markupbean.Hyperlink;

/**
 * Hyperlink model for an explorer table.
 */
class HyperlinkTableModel implements CTableModel {
    /** Column names for table */
    private String[] columnNames = null;

    /** Rows for table data */
    private HyperlinkItem[] rows = new HyperlinkItem[0];

    /**
     * Status names, translated for display.
     * <code>STATUS_KEYS</code> is ordered here.
     */
    private String[] statusLabels = null;

    /** Resources for column titles */
    private static final String[] COLUMN_KEYS = {
        "MARKUP", "HYPERLINK", "LAYER_NAME", "STATUS"
    };
    /**
     * Order matters: index 0 is used for disabled rows and index 1 for enabled rows.
     */
    private static final String[] STATUS_KEYS = {
        "OFF", "ON"
    };

    /**
     * Creates a new <code>HyperlinkTableModel</code> instance.
     */
    public HyperlinkTableModel() {
        columnNames = VuePlainDialog.getResources(COLUMN_KEYS, "VueDialog");
        statusLabels = VuePlainDialog.getResources(STATUS_KEYS, "VueDialog");
    }

    /**
     * Sets the hyperlink rows.
     */
    public void setHyperlinks(Hyperlink[] links) {
        rows = new HyperlinkItem[links.length];
        for (int i=0; i<links.length; i++) {
            // Every row starts disabled, so status shows the OFF label until a row is enabled.
            rows[i] = new HyperlinkItem(links[i]);
        }
    }

    /**
     * Returns the number of columns in this table.
     */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Returns the number of rows in this table.
     */
    public int getRowCount() {
        return rows.length;
    }

    /**
     * Returns the title for the column number <code>columnIndex</code>.
     */
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    /**
     * Returns a single row.
     */
    public HyperlinkItem getRow(int row) {
        return rows[row];
    }

    /**
     * Returns the object at the given coordinates.
     */
    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0:
                return rows[row].getMarkup().getName();
            case 1:
                return rows[row].getLinkName();
            case 2:
                return rows[row].getName();
            case 3:
                int statusIndex = 0;
                if (rows[row].isEnabled()) {
                    statusIndex = 1;
                }
                return statusLabels[statusIndex];
            default:
                // Unknown columns return the string "null" rather than null.
                return "null";
        }
    }

    /**
     * Returns the current class type of a column.
     * getColumnClass(column) == getValueAt(n, column).getClass() for each row.
     */
    public Class getColumnClass(int column) {
        // Reads row 0; an empty table has no row to read, so Object is reported.
        if (rows.length == 0) {
            return Object.class;
        }
        return getValueAt(0, column).getClass();
    }

    /**
     * Returns <code>true</code> if the cell is editable.
     *
     * @return <code>false</code> always
     */
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Sets the value at that coordinate.
     */
    public void setValueAt(Object value, int row, int column) {
    }
}
