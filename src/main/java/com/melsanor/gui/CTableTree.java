package com.melsanor.gui;

import com.melsanor.gui.tree.CMutableTreeNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

/**
 * A table whose first column is a tree, created through
 * {@link GUIFactory#createTableTree(CMutableTreeNode)}. The user objects of the nodes are
 * {@link com.melsanor.gui.tree.CTableTreeObject}s giving the row values. Selection changes are sent
 * to the action listeners as {@link com.melsanor.gui.event.CListActionEvent}s.
 */
public interface CTableTree extends CComponent {

    /**
     * Sets the column titles.
     * @param titles The titles
     */
    void setColumnTitles(String[] titles);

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
     * Shows an icon in a column header.
     * @param column The column
     * @param icon The icon
     */
    void addColumnHeaderIcon(int column, CIcon icon);

    /**
     * Removes the icon of a column header.
     * @param column The column
     */
    void removeColumnHeaderIcon(int column);

    /**
     * Sets the controller telling which column the rows are sorted by.
     * @param controller The controller
     */
    void setColumnSortController(CColumnSortController controller);

    /**
     * @param row A row
     * @return The node shown in the row, or null
     */
    CMutableTreeNode getNodeAt(int row);

    /**
     * @param node A node
     * @return The row showing the node, or -1
     */
    int getRowForNode(CMutableTreeNode node);

    /**
     * @param position A point in table coordinates
     * @return The row at the point, or -1
     */
    int getRowIndexAtPosition(Point position);

    /**
     * Repaints the row of a changed node.
     * @param node The node
     */
    void nodeChanged(CMutableTreeNode node);

    /**
     * Rebuilds the rows after the tree changed.
     */
    void update();

    /**
     * Rebuilds the rows after the tree changed.
     * @param recursive <code>true</code> to also refresh the nodes below the expanded ones
     */
    void refresh(boolean recursive);

    /**
     * Collapses a row.
     * @param row The row
     */
    void collapseRow(int row);

    /**
     * Selects one row.
     * @param row The row
     */
    void setSelectedRow(int row);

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
     * Sets whether the root node is shown as a row of its own.
     */
    void setRootVisible(boolean visible);

    boolean isRootVisible();

    /**
     * Shows leaf icons for every node.
     */
    void setNoFolders();

    /**
     * Sets the icons of expanded and collapsed folders.
     * @param openIcon The icon of an expanded folder
     * @param closedIcon The icon of a collapsed folder
     */
    void setDefaultFolderIcons(CIcon openIcon, CIcon closedIcon);

    /**
     * Sets the icon of leaves.
     * @param leafIcon The icon
     */
    void setDefaultLeafIcon(CIcon leafIcon);

    /**
     * Sets the drag and drop support.
     * @param handler The handler
     */
    void setTransferHandler(CTransferHandler handler);

    /**
     * The listener is sent selection changes as CListActionEvents, as the type comment says.
     */
    void addActionListener(ActionListener listener);

    void removeActionListener(ActionListener listener);

    /**
     * Mouse points can be turned into a row with getRowIndexAtPosition, which returns -1 where
     * there is no row.
     */
    void addMouseListener(MouseListener listener);

    void clearSelection();

    /**
     * Lets callers measure text in the table's font, for example to choose a width for
     * setPreferredColumnWidth.
     */
    FontMetrics getFontMetrics(Font font);

    /**
     * The rows returned use the same index as getNodeAt and getRowForNode.
     */
    int getSelectedRow();

    int[] getSelectedRows();

    Color getSelectionBackground();

    void setSelectionBackground(Color color);

    void repaint();

    void setAutoResizeMode(int mode);

    void setBackground(Color color);

    /**
     * Sets whether one row or several may be selected; getSelectedRows and setSelectedRows serve
     * the case of several rows.
     */
    void setSelectionMode(int mode);
}
