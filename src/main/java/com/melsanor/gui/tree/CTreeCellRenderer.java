package com.melsanor.gui.tree;

/**
 * Paints the nodes of a {@link com.melsanor.gui.CTree}.
 */
public interface CTreeCellRenderer {
}
