package com.melsanor.gui.swing;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * This IconTreeCellRenderer is used by the tree column in a TableTree.
 *
 */
class IconTreeCellRenderer implements TreeCellRenderer {

    /**
     * Never null once constructed; the constructor rejects a null renderer, so the methods below
     * call it without a check.
     */
    private TreeCellRenderer delegate;
    private BaseCellRenderer tableRenderer;

    /**
     * Creates a renderer that delegates to the given tree cell renderer.
     *
     * @exception IllegalArgumentException if the renderer is null.
     */
    IconTreeCellRenderer(TreeCellRenderer renderer, TableCellRenderer tableRenderer) {
        if (renderer == null) {
            throw new IllegalArgumentException("Renderer cannot be null");
        }
        this.delegate = renderer;
        // The given table renderer is wrapped as passed; a null here is not rejected.
        this.tableRenderer = new BaseCellRenderer(tableRenderer);
    }

    /**
     * Returns the component used for drawing the specified node. This method is called
     * by the JTree during the cell rendering process.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Stays null when the node carries no CTableTreeObject; the enabled and bold steps below
        // are then skipped.
        CTableTreeObject data = null;
        if (value instanceof CMutableTreeNode) {
            Object object = ((CMutableTreeNode) value).getUserObject();
            if (object instanceof CTableTreeObject) {
                data = (CTableTreeObject) object;
                // The tree column shows column 0 of the row object, so the delegate renders that
                // value instead of the node itself.
                value = data.getValueAt(0);
            }
        }

        // get the delegated component
        Component component = delegate.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);
        // component's background and foreground must be set to the jtree's component.
        component.setBackground(tree.getBackground());
        // Overrides whatever colours the delegate chose for selection, so the tree column matches
        // the tree's own colours.
        component.setForeground(tree.getForeground());

        // set the renderer in this component
        if (component instanceof JLabel) {
            // The result may be a different component (a JPanel wrapping the label), which is why
            // the later steps test for JPanel.
            component = tableRenderer.renderComponent((JLabel) component, value);
        }

        // set the enabledness of this row
        if (data != null) {
            boolean enabled = data.isRowEnabled();
            // For a panel, the enabled state goes on each direct child; nested children deeper
            // down are not touched.
            if (component instanceof JPanel) {
                Component[] components = ((JPanel) component).getComponents();
                if (components != null) {
                    for (int i = 0; i < components.length; i++) {
                        components[i].setEnabled(enabled);
                    }
                }
            } else {
                component.setEnabled(enabled);
            }
        }

        // set font to be a bold font
        if ((data != null) && (data.isRowHighlighted())) {
            // Bold is applied only to JLabels directly inside a panel; a plain label returned by
            // the delegate is never made bold.
            if (component instanceof JPanel) {
                Component[] components = ((JPanel) component).getComponents();
                if (components != null) {
                    for (int i = 0; i < components.length; i++) {
                        if (components[i] instanceof JLabel) {
                            Font font = components[i].getFont();
                            // The bold font is derived from the child's current font, so size and
                            // family are kept.
                            font = font.deriveFont(Font.BOLD);
                            components[i].setFont(font);
                        }
                    }
                }
            }
        }
        return component;
    }

    /**
     * Sets the open icon.
     * @param icon The icon to use when the node is open.
     */
    public void setOpenIcon(Icon icon) {
        // The icon setters and getters work only when the delegate is a DefaultTreeCellRenderer;
        // otherwise setters do nothing and getters return null.
        if (delegate instanceof DefaultTreeCellRenderer) {
            ((DefaultTreeCellRenderer) delegate).setOpenIcon(icon);
        }
    }

    /**
     * Returns the open icon.
     * @return The open icon.
     */
    public Icon getOpenIcon() {
        if (delegate instanceof DefaultTreeCellRenderer) {
            return ((DefaultTreeCellRenderer) delegate).getOpenIcon();
        } else {
            return null;
        }
    }

    /**
     * Sets the closed icon.
     * @param icon The icon to use when the node is closed.
     */
    public void setClosedIcon(Icon icon) {
        if (delegate instanceof DefaultTreeCellRenderer) {
            ((DefaultTreeCellRenderer) delegate).setClosedIcon(icon);
        }
    }

    /**
     * Returns the closed icon.
     * @return The closed icon, or null if none is set.
     */
    public Icon getClosedIcon() {
        if (delegate instanceof DefaultTreeCellRenderer) {
            return ((DefaultTreeCellRenderer) delegate).getClosedIcon();
        } else {
            return null;
        }
    }

    /**
     * Sets the icon to be used for a "leaf node".
     * @param icon The icon to display for leaf nodes.
     */
    public void setLeafIcon(Icon icon) {
        if (delegate instanceof DefaultTreeCellRenderer) {
            ((DefaultTreeCellRenderer) delegate).setLeafIcon(icon);
        }
    }

    /**
     * Returns the leaf icon.
     * @return The leaf icon.
     */
    public Icon getLeafIcon() {
        if (delegate instanceof DefaultTreeCellRenderer) {
            return ((DefaultTreeCellRenderer) delegate).getLeafIcon();
        } else {
            return null;
        }
    }
}
