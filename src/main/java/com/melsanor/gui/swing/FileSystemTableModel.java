package com.melsanor.gui.swing;

import com.melsanor.gui.CTableModel;

import javax.swing.table.AbstractTableModel;

/**
 * Swing table model over a CTableModel, such as the file table of a file system view or the
 * model of a CTable. Every call reads the CTableModel, so the table shows its current data;
 * fireTableDataChanged tells the table to read it again.
 */
class FileSystemTableModel extends AbstractTableModel {

    private CTableModel model;

    FileSystemTableModel(CTableModel model) {
        // The CTableModel is held by reference, not copied; a null model makes every call throw
        // NullPointerException.
        this.model = model;
    }

    /**
     * @return the CTableModel this model reads
     */
    CTableModel getTableModel() {
        return model;
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    /**
     * JTable picks the cell renderer and editor by this class.
     */
    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(row, column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(row, column);
    }

    /**
     * Stores the value in the CTableModel and tells the table listeners about the changed cell.
     */
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, row, column);
        // Only this cell is reported, so row or column count changes caused by the CTableModel's
        // setValueAt reach no listener.
        fireTableCellUpdated(row, column);
    }
}
