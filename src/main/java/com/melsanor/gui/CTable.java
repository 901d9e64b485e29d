package com.melsanor.gui;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

/**
 * A sortable table created through {@link GUIFactory#createTable()}. Selection changes are sent to
 * the action listeners as {@link com.melsanor.gui.event.CListActionEvent}s.
 */
public interface CTable extends CComponent {

    /**
     * Sets the data of the table.
     * @param model The data
     */
    void setModel(CTableModel model);

    /**
     * @return The data of the table
     */
    CTableModel getTableModel();

    /**
     * Sets the column titles.
     * @param titles The titles
     */
    void setColumnTitles(Object[] titles);

    /**
     * Sets the preferred width of a column.
     * @param column The column
     * @param width The width
     */
    void setPreferredColumnWidth(int column, int width);

    /**
     * @param column The column
     * @return The width of the column
     */
    int getColumnWidth(int column);

    /**
     * Sets the horizontal alignment of the cells of a column class.
     * @param columnClass The column class
     * @param alignment The SwingConstants alignment
     */
    void setAlignment(Class columnClass, int alignment);

    /**
     * Lays the table out again after the data changed.
     */
    void updateLayout();

    /**
     * Adds a listener told about selection changes and clicks.
     * @param listener The listener
     */
    void addActionListener(ActionListener listener);

    /**
     * Adds a mouse listener to the column header.
     * @param listener The listener
     */
    void addTableHeaderMouseListener(MouseListener listener);

    /**
     * The editor serves every cell whose column class matches, in the same way as setAlignment.
     */
    void setDefaultEditor(Class columnClass, CTableCellEditor editor);

    /**
     * Stops the editing of a cell.
     * @param row The row
     * @param column The column
     * @return <code>true</code> if editing stopped
     */
    boolean stopCellEditing(int row, int column);

    /**
     * @param position A point in table coordinates
     * @return The column at the point, or -1
     */
    int getColumnIndexAtPosition(Point position);

    /**
     * Selects one row.
     * @param row The row
     */
    void select(int row);

    /**
     * Selects rows.
     * @param rows The rows
     */
    void setSelectedRows(int[] rows);

    /**
     * Sets whether a click on a selected row deselects it.
     * @param enabled <code>true</code> to allow deselecting
     */
    void setDeselectionEnabled(boolean enabled);

    /**
     * Holds back (<code>true</code>) or releases selection notifications.
     * @param adjusting <code>true</code> while the selection is being changed
     */
    void setValueIsAdjusting(boolean adjusting);

    /**
     * Sets whether columns may be moved by dragging their header.
     * @param allowed <code>true</code> to allow reordering
     */
    void setColumnReorderingAllowed(boolean allowed);

    /**
     * Sets whether clicks on the header check box column check all rows.
     * @param autoCheck <code>true</code> to check all rows from the header
     */
    void setHeaderAutoCheck(boolean autoCheck);

    /**
     * Sets whether non-editable cells may still be selected for editing.
     * @param enabled <code>true</code> to enable them
     */
    void setNonEditableCellEnabled(boolean enabled);

    /**
     * Forgets the sort order shown in the header.
     */
    void resetSortingOrder();

    /**
     * Sets the columns in which rows can be dragged.
     * @param columns The columns
     */
    void setDragEnabledColumns(int[] columns);

    /**
     * Sets the drag and drop support.
     * @param handler The handler
     */
    void setTransferHandler(CTransferHandler handler);

    /**
     * @return The row dragged by the last drag
     */
    int getDraggedRow();

    /**
     * @return The row dropped on by the last drop
     */
    int getDroppedRow();

    /**
     * Releases the resources of the table.
     */
    void destroy();

    /**
     * Covers the table body only. Header clicks go to addTableHeaderMouseListener.
     */
    void addMouseListener(MouseListener listener);

    void clearSelection();

    /**
     * With column reordering allowed, column indexes here are view positions.
     */
    int getColumnCount();

    String getColumnName(int column);

    /**
     * -1 when no cell is being edited. Pass the row and column to stopCellEditing.
     */
    int getEditingColumn();

    int getEditingRow();

    /**
     * -1 when no row is selected.
     */
    int getSelectedRow();

    /**
     * Returns an empty array when nothing is selected.
     */
    int[] getSelectedRows();

    Color getSelectionBackground();

    void setSelectionBackground(Color color);

    /**
     * True only while the table itself holds keyboard focus.
     */
    boolean hasFocus();

    void invalidate();

    void repaint();

    /**
     * The action listeners are told of this as of any selection change.
     */
    void selectAll();

    /**
     * mode is a JTable AUTO_RESIZE constant. It decides how preferred column widths fit the table
     * width.
     */
    void setAutoResizeMode(int mode);

    void setBackground(Color color);

    /**
     * Works together with setTransferHandler and setDragEnabledColumns. getDraggedRow reports the
     * row afterwards.
     */
    void setDragEnabled(boolean enabled);

    void setRowSelectionAllowed(boolean allowed);

    /**
     * A ListSelectionModel constant. setSelectedRows with several rows needs a mode that allows
     * multiple selection.
     */
    void setSelectionMode(int mode);

    void setShowGrid(boolean show);

    void setToolTipText(String text);

    /**
     * These are the plain AWT layout calls. updateLayout is the one to use after the data changes.
     */
    void validate();
}
