/*
 * Lets one Swing DefaultTreeCellRenderer be set up through CDefaultTreeCellRenderer and also
 * installed as a tree's TreeCellRenderer. Each icon setter casts the CIcon to a Swing Icon before
 * passing it on, and rendering is handed to the wrapped renderer unchanged.
 */
package com.melsanor.gui.swing.tree;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.tree.CDefaultTreeCellRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Gives access to a tree's DefaultTreeCellRenderer as a CDefaultTreeCellRenderer. Icons set
 * here go to the wrapped renderer, so the tree shows them.
 */
public class DefaultTreeCellRendererAdapter implements CDefaultTreeCellRenderer, TreeCellRenderer {

    private DefaultTreeCellRenderer renderer;

    public DefaultTreeCellRendererAdapter(DefaultTreeCellRenderer renderer) {
        this.renderer = renderer;
    }

    public void setOpenIcon(CIcon icon) {
        // The cast needs a CIcon that is also a Swing Icon; any other implementation throws
        // ClassCastException.
        renderer.setOpenIcon((Icon) icon);
    }

    public void setClosedIcon(CIcon icon) {
        renderer.setClosedIcon((Icon) icon);
    }

    public void setLeafIcon(CIcon icon) {
        renderer.setLeafIcon((Icon) icon);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Returns the wrapped renderer's own component, which paints with the icons set above.
        return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
