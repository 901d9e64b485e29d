package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CTableModel;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;

import java.util.Vector;

/**
 * Table model to model the data for the layers table.
 */
class LayerTableModel implements CTableModel {
    /**
     * Names of each column to display
     */
    private String[] columnNames = null;

    /**
     * The set of rows for this table.
     */
    private MarkupLayerItem[] rows = new MarkupLayerItem[0];

    /*
     * Constructor
     *
     * @param cNames the names of each column for this table
     */
    public LayerTableModel(String[] cNames) {
        super();
        
        columnNames = cNames;
    }

    /**
     * Sets the layer rows from the given markups.
     *
     * @param markups the set of markups to get layers from
     */
    public void setMarkups(Markup[] markups, boolean initChecked) {
        setLayers(collectLayers(markups), initChecked);
    }
    
    /**
     * Sets the layer rows from the given layers.
     *
     * @param nLayers the set of layers
     */
    public void setLayers(MarkupLayer[] nLayers, boolean initChecked) {
        // A null array throws here; each row's checked state is either set to initChecked or left
        // as initItem sets it.
        rows = new MarkupLayerItem[nLayers.length];
        for (int i=0; i<nLayers.length; i++) {
            rows[i] = new MarkupLayerItem(nLayers[i], initChecked);
        }
    }
        
    /**
     * Returns an array of all layers in the markups passed in.
     * Duplicates are allowed.
     */
    private static final MarkupLayer[] collectLayers(Markup[] markups) {
        // make a vector holding all layers
        Vector embeddedLayers = new Vector();
        if (markups != null) {
            for (int i=0; i<markups.length; i++) {
                MarkupLayer markupLayers[] = markups[i].getLayers();
                for (int j=0; j<markupLayers.length; j++) {
                    embeddedLayers.addElement(markupLayers[j]);
                }
            }
        }
        MarkupLayer[] embed = new MarkupLayer[embeddedLayers.size()];
        embeddedLayers.copyInto(embed);

        return embed;
    }
    
    /**
     * Returns the checked states of each layer.
     * 
     * @return states of each layer, where <code>true</code> indicates
     *      a selected layer and <code>false</code> indicates one not selected
     */
    public boolean[] getCheckedStates() {
        boolean[] states = new boolean[rows.length];
        for (int i=0; i<rows.length; i++) {
            // Kept in row order, so index i lines up with getRow(i).
            states[i] = rows[i].isEnabled();
        }
        return states;
    }
    
    /**
     * Sets all rows to checked or unchecked by the boolean passed in.
     *
     * @param checked whether to check all rows (<code>true</code>),
     *      or uncheck all (<code>false</code>)
     */
    public void setAllChecked(boolean checked) {
        setAllChecked(checked, false);
    }

    /**
     * Sets all rows to checked or unchecked by the boolean passed in.
     *
     * @param checked whether to check all rows (<code>true</code>),
     *      or uncheck all (<code>false</code>)
     * @param markFinished whether to mark each row as finished
     */
    public void setAllChecked(boolean checked, boolean markFinished) {
        for (int i=0; i<rows.length; i++) {
            rows[i].setEnabled(checked);
            if (markFinished) {
                // markFinished is called on each row after its state is set, and only when asked
                // for.
                rows[i].markFinished();
            }
        }
    }
    
    /**
     * Adds a new row to this table.
     */
    public void addRow(MarkupLayerItem item) {
        MarkupLayerItem[] newRows = new MarkupLayerItem[rows.length + 1];
        System.arraycopy(rows, 0, newRows, 0, rows.length);
        newRows[rows.length] = item;
        rows = newRows;
    }

    /**
     * Removes an item from the list.
     */
    public void removeRow(MarkupLayerItem item) {
        // Assumes the item occurs exactly once; an item that is absent overflows the shorter
        // array, and duplicates leave null slots.
        if (rows.length <= 0) {
            return;
        }
        MarkupLayerItem[] newRows = new MarkupLayerItem[rows.length-1];
        int index = 0;
        for (int i=0; i<rows.length; i++) {
            if (rows[i] != item) {
                newRows[index++] = rows[i];
            }
        }
        rows = newRows;
    }

    /**
     * Obtains the rows.
     */
    public MarkupLayerItem[] getRows() {
        return rows;
    }

    /**
     * Obtains the layer for each row.
     */
    public MarkupLayer[] getLayers() {
        MarkupLayer[] layers = new MarkupLayer[rows.length];
        for (int i=0; i<rows.length; i++) {
            // Rows built without a layer give null entries here.
            layers[i] = rows[i].getLayer();
        }
        return layers;
    }

    /**
     * Obtains the row index for this layer.
     */
    public int indexOfLayer(MarkupLayer layer) {
        for (int i=0; i<rows.length; i++) {
            // Matches by identity, not equals; -1 means not found.
            if (rows[i].getLayer() == layer) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the number of enabled rows in this table.
     */
    public int countChecked() {
        int count = 0;
        for (int i=0; i<rows.length; i++) {
            if (rows[i] != null && rows[i].isEnabled()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Returns a set of checked layers.
     */
    public MarkupLayer[] getCheckedLayers() {
        // make a vector holding all layers
        Vector checkedLayers = new Vector();
        for (int i=0; i<rows.length; i++) {
            // Rows without a layer are skipped even when checked, so the result can be shorter
            // than countChecked.
            if (rows[i] != null && rows[i].isEnabled() &&
                    rows[i].getLayer() != null) {
                checkedLayers.addElement(rows[i].getLayer());
            }
        }
        MarkupLayer[] layers = new MarkupLayer[checkedLayers.size()];
        checkedLayers.copyInto(layers);

        return layers;
    }
    
    /**
     * Returns the number of columns in this table.
     *
     * @return number of columns, including check column
     */
    public int getColumnCount() {
        // One more than the titles because of the leading check column; with two titles the table
        // has three columns.
        return columnNames.length + 1;
    }

    /**
     * Returns the number of rows in this table.
     */
    public int getRowCount() {
        return rows.length;
    }

    /**
     * Returns a single row.
     */
    public MarkupLayerItem getRow(int row) {
        return rows[row];
    }

    /**
     * Returns the object at the given coordinates.
     *
     * @param row the row for the object to return
     * @param column the column for the object to return, with
     *      <code>column == 0</code> indicating check column, and columns > 0
     *      are shifted down 1
     * @return <code>Boolean</code> for checkbox column, markup name for first
     *      non-checkbox column, layer name for second non-checkbox column,
     *      and color label for the third
     */
    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0:
                return rows[row].getEnabled();
            case 1:
                return rows[row].getMarkup().getName();
            case 2:
                return rows[row].getName();
            case 3:
                // Column 3 has no title in a two-title model, so getColumnCount does not expose
                // it.
                return rows[row].getLabelComponent();
            default:
                return null;
        }
    }

    /**
     * Returns the current class type of a column.
     *
     * @param column the column to return the class type
     * @return the class of the first cell in the column
     */
    public Class getColumnClass(int column) {
        // Reads row 0, so an empty table fails here.
        return getValueAt(0, column).getClass();
    }

    /**
     * Returns the title for the column number <code>columnIndex</code>.
     */
    public String getColumnName(int column) {
        return column==0? " ": columnNames[column-1];
    }

    /**
     * Returns <code>true</code> if the cell is editable.
     */
    public boolean isCellEditable(int row, int column) {
        return (column == 0);
    }

    /**
     * Sets the value at that coordinate.
     *
     * @param value the value (<code>always Boolean</code>) to set
     * @param row the row to set in
     * @param column the column to set in, only a check column (0) is allowed
     */
    public void setValueAt(Object value, int row, int column) {
        if ((column == 0) && (value instanceof Boolean)) {
            rows[row].setEnabled((Boolean)value);
            // Only edits made through the table mark the row finished.
            rows[row].markFinished();
        }
    }
}
