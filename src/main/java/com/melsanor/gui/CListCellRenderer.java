package com.melsanor.gui;

/**
 * Paints the cells of a {@link CList}.
 */
public interface CListCellRenderer {

    /**
     * @param list The list
     * @param value The value of the cell
     * @param index The index of the cell
     * @param isSelected <code>true</code> if the cell is selected
     * @param cellHasFocus <code>true</code> if the cell has the focus
     * @return The component that paints the cell
     */
    CComponent getListCellRendererComponent(CList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus);
}
