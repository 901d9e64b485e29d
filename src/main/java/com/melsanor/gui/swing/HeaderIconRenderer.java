package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A column header renderer that adds an icon in front of the header of another renderer.
 */
class HeaderIconRenderer implements TableCellRenderer {

    private Icon icon;

    /** The renderer the header had before; null means the table header's default renderer. */
    private TableCellRenderer innerRenderer;

    HeaderIconRenderer(Icon icon, TableCellRenderer innerRenderer) {
        this.icon = icon;
        this.innerRenderer = innerRenderer;
    }

    /**
     * @return the renderer the icon was added to, so it can be put back
     */
    TableCellRenderer getInnerRenderer() {
        return innerRenderer;
    }

    /**
     * The icon goes on the header label; a header shown as a row of components gets it on its
     * first label.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        TableCellRenderer renderer = innerRenderer;
        if (renderer == null) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        Component component = renderer.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
        JLabel label = null;
        if (component instanceof JLabel) {
            label = (JLabel) component;
        } else if (component instanceof Container && ((Container) component).getComponentCount() > 0
                && ((Container) component).getComponent(0) instanceof JLabel) {
            label = (JLabel) ((Container) component).getComponent(0);
        }
        if (label != null) {
            label.setIcon(icon);
        }
        return component;
    }
}
