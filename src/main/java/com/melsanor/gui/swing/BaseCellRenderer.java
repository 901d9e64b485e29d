package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell renderer that wraps another one (the table's or the header's default renderer)
 * and extends it to the values the CTable models hold: a Boolean is shown as a check box, a
 * component is shown as it is, an icon (Icon or CIcon) is shown in the label, and an Object[]
 * is shown as a row of its elements, each rendered the same way (texts as labels). A
 * sortable column title {title, ""} thus ends in an empty label for the sort indicator.
 */
class BaseCellRenderer implements TableCellRenderer {

    /**
     * The renderer that sets up text, colors and border for each cell; it is never replaced after
     * construction.
     */
    private TableCellRenderer innerRenderer;

    /** Shows a Boolean value. */
    private JCheckBox checkBox = new JCheckBox();

    /** Shows an Object[] value: the wrapped renderer's label followed by one child per element. */
    private JPanel valuePanel = new JPanel();

    /**
     * The check box and the panel are created once and shared by all cells this renderer paints.
     */
    BaseCellRenderer(TableCellRenderer innerRenderer) {
        this.innerRenderer = innerRenderer;
        // Centered, so a Boolean column shows its box in the middle of the cell.
        checkBox.setHorizontalAlignment(JCheckBox.CENTER);
        // Lays the label and the elements of an Object[] value side by side.
        valuePanel.setLayout(new BoxLayout(valuePanel, BoxLayout.X_AXIS));
    }

    /**
     * @return the wrapped renderer
     */
    public TableCellRenderer getInnerRenderer() {
        return innerRenderer;
    }

    /**
     * Lets the wrapped renderer prepare its component (text, colors, border), then shows the
     * value in it as described for this class.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component component = innerRenderer.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
        // A wrapped renderer that returns no JLabel gets its component back unchanged, so none of
        // the value types below are applied.
        if (component instanceof JLabel) {
            // The wrapped label is shared by all cells, so an icon left from another cell is
            // cleared before this value is shown.
            ((JLabel) component).setIcon(null);
            component = renderComponent((JLabel) component, value);
        }
        return component;
    }

    /**
     * Shows the value in the given renderer label, whose text, colors and border are already
     * set up for the cell.
     *
     * @param label the label of the wrapped renderer
     * @param value the value of the cell
     * @return the label, or the component that shows the value in its place
     */
    Component renderComponent(JLabel label, Object value) {
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            // The panel is reused for every Object[] cell, so children left from the previous cell
            // are removed first.
            valuePanel.removeAll();
            valuePanel.setOpaque(label.isOpaque());
            valuePanel.setBackground(label.getBackground());
            valuePanel.setForeground(label.getForeground());
            valuePanel.setBorder(label.getBorder());
            // The panel takes over the label's look, so the cell matches the table's selection and
            // focus colors.
            valuePanel.setEnabled(label.isEnabled());
            // The label keeps its icon (the tree's node icon) and lends its border to the panel.
            label.setText("");
            // Without this the border would be painted twice, once on the panel and once on the
            // label inside it.
            label.setBorder(null);
            valuePanel.add(label);
            for (int i = 0; i < values.length; i++) {
                // Null elements are skipped and leave no gap in the row.
                if (values[i] != null) {
                    valuePanel.add(createElementComponent(label, values[i]));
                }
            }
            return valuePanel;
        }
        if (value instanceof Boolean) {
            checkBox.setSelected(((Boolean) value).booleanValue());
            checkBox.setOpaque(label.isOpaque());
            checkBox.setBackground(label.getBackground());
            checkBox.setForeground(label.getForeground());
            checkBox.setBorder(label.getBorder());
            // A label without a border leaves the check box unpainted, so the cell does not gain a
            // border of its own.
            checkBox.setBorderPainted(label.getBorder() != null);
            checkBox.setEnabled(label.isEnabled());
            return checkBox;
        }
        if (value instanceof Component) {
            // The value's own component is recolored in place and shown directly, so the cell's
            // colors stick to it after painting.
            Component component = (Component) value;
            component.setBackground(label.getBackground());
            component.setForeground(label.getForeground());
            return component;
        }
        Icon icon = toIcon(value);
        if (icon != null) {
            // The icon replaces the text the wrapped renderer put into the label.
            label.setIcon(icon);
            label.setText("");
        }
        return label;
    }

    /**
     * Creates the component that shows one element of an Object[] value.
     */
    private Component createElementComponent(JLabel label, Object element) {
        if (element instanceof Component) {
            Component component = (Component) element;
            component.setBackground(label.getBackground());
            component.setForeground(label.getForeground());
            return component;
        }
        if (element instanceof Boolean) {
            // A new check box per element, because several may sit in the same panel and the
            // shared one serves the Boolean cell only.
            JCheckBox elementBox = new JCheckBox();
            elementBox.setSelected(((Boolean) element).booleanValue());
            elementBox.setOpaque(false);
            elementBox.setEnabled(label.isEnabled());
            return elementBox;
        }
        // A new label per element, which takes the font, foreground and enabled state of the
        // cell's label.
        JLabel elementLabel = new JLabel();
        elementLabel.setFont(label.getFont());
        elementLabel.setForeground(label.getForeground());
        elementLabel.setEnabled(label.isEnabled());
        Icon icon = toIcon(element);
        if (icon != null) {
            elementLabel.setIcon(icon);
        } else {
            // Any value that is neither component, Boolean nor icon is shown through its toString.
            elementLabel.setText(element.toString());
        }
        return elementLabel;
    }

    /**
     * @return the value as a Swing icon, or null if it is no icon
     */
    private static Icon toIcon(Object value) {
        if (value instanceof Icon) {
            return (Icon) value;
        }
        if (value instanceof CIcon) {
            // A CIcon is wrapped in a new adapter on each call.
            return new IconAdapter((CIcon) value);
        }
        return null;
    }
}
