package com.melsanor.gui.swing.tree;

import com.melsanor.gui.tree.CTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Installs a CTreeCellRenderer in a JTree. The Swing implementations of CTreeCellRenderer are
 * Swing tree cell renderers as well, and the rendering is passed to them.
 */
public class CTreeCellRendererAdapter implements TreeCellRenderer {

    private CTreeCellRenderer renderer;

    public CTreeCellRendererAdapter(CTreeCellRenderer renderer) {
        // The renderer is kept as given and cast only when a cell is rendered.
        this.renderer = renderer;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The cast throws ClassCastException unless the renderer is also a Swing TreeCellRenderer.
        return ((TreeCellRenderer) renderer).getTreeCellRendererComponent(tree, value, selected,
                expanded, leaf, row, hasFocus);
    }
}
