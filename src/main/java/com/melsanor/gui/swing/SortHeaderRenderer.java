package com.melsanor.gui.swing;

import com.melsanor.gui.CColumnSortController;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * A column header renderer that shows the sort direction of the sorted column with the look
 * and feel's sort arrow, taken from the sort controller of the table.
 */
class SortHeaderRenderer implements TableCellRenderer {

    /** Sort order value of CColumnSortController for an ascending sort. */
    private static final int ASCENDING = 1;

    private CColumnSortController sortController;
    private TableCellRenderer innerRenderer;

    SortHeaderRenderer(CColumnSortController sortController, TableCellRenderer innerRenderer) {
        this.sortController = sortController;
        this.innerRenderer = innerRenderer;
    }

    /**
     * The arrow goes on the header label; a header shown as a row of components (a sortable
     * title ends in an empty element for it) gets it on its last label. Other columns are left
     * as the inner renderer made them.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component component = innerRenderer.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
        Icon arrow = null;
        if (column == sortController.getSortColumn()) {
            arrow = UIManager.getIcon(sortController.getSortOrder() == ASCENDING
                    ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
        }
        JLabel label = null;
        if (component instanceof JLabel) {
            label = (JLabel) component;
        } else if (component instanceof Container) {
            Container container = (Container) component;
            int count = container.getComponentCount();
            if (count > 1 && container.getComponent(count - 1) instanceof JLabel) {
                label = (JLabel) container.getComponent(count - 1);
            }
        }
        if (label != null && arrow != null) {
            label.setIcon(arrow);
        }
        return component;
    }
}
