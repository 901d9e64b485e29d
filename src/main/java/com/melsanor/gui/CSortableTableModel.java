package com.melsanor.gui;

/**
 * Table data whose rows can be reordered by column, see {@link TableSortMouseListener}.
 */
public interface CSortableTableModel extends CTableModel {

    /**
     * @param column A column
     * @return <code>true</code> if the rows may be sorted by the column
     */
    boolean sortable(int column);

    /**
     * @param value1 A sort value
     * @param value2 Another sort value
     * @return <code>true</code> if value1 sorts at or before value2
     */
    boolean compare(Object value1, Object value2);

    /**
     * @param row A row in the current order
     * @param column A column
     * @return The value the row is sorted by in the column
     */
    Object getComparableValueAt(int row, int column);

    /**
     * Reorders the rows.
     * @param order order[i] is the current row shown at position i
     */
    void setOrder(int[] order);
}
