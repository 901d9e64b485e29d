/*
 * Describes the data of a CTable: row and column counts, column names and classes, cell values and
 * their editability.
 */
package com.melsanor.gui;

/**
 * The data of a {@link CTable}.
 */
public interface CTableModel {

    int getRowCount();

    int getColumnCount();

    String getColumnName(int column);

    Class getColumnClass(int column);

    boolean isCellEditable(int row, int column);

    Object getValueAt(int row, int column);

    void setValueAt(Object value, int row, int column);
}
