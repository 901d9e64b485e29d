package com.melsanor.gui;

import java.awt.Component;

/**
 * Edits the cells of a {@link CTable}, see {@link CTable#setDefaultEditor(Class, CTableCellEditor)}.
 */
public interface CTableCellEditor {

    /**
     * @param table The table
     * @param value The value of the cell
     * @param isSelected <code>true</code> if the cell is selected
     * @param row The row
     * @param column The column
     * @return The component that edits the cell
     */
    Component getTableCellEditorComponent(CTable table, Object value, boolean isSelected, int row, int column);

    /**
     * @return The edited value
     */
    Object getCellEditorValue();

    /**
     * Ends the editing and keeps the edited value.
     * @return <code>true</code> if editing stopped
     */
    boolean stopCellEditing();
}
