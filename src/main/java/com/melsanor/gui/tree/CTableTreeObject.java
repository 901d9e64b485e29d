package com.melsanor.gui.tree;

/**
 * The user object of a node of a {@link com.melsanor.gui.CTableTree}: the values of its row.
 */
public interface CTableTreeObject {

    /**
     * @return The number of columns
     */
    int getColumnCount();

    /**
     * @param column A column
     * @return The value shown in the column
     */
    Object getValueAt(int column);

    /**
     * Sets an edited value.
     * @param value The value
     * @param column The column
     */
    void setValueAt(Object value, int column);

    /**
     * @param column A column
     * @return <code>true</code> if the value in the column can be edited
     */
    boolean isCellEditable(int column);

    /**
     * @return <code>false</code> to show the row disabled
     */
    boolean isRowEnabled();

    /**
     * @return <code>true</code> to show the row highlighted
     */
    boolean isRowHighlighted();
}
