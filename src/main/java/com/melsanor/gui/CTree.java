package com.melsanor.gui;

import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.tree.CTreeCellRenderer;

import java.awt.event.ActionListener;

/**
 * A tree created through {@link GUIFactory#createTree(com.melsanor.gui.tree.CMutableTreeNode)}.
 */
public interface CTree extends CComponent {

    /**
     * @return The node selected last, or null
     */
    Object getLastSelectedNode();

    /**
     * Adds a listener told when the selection changes.
     * @param listener The listener
     */
    void addTreeSelectionListener(CListSelectionListener listener);

    /**
     * Adds a listener told when a node is double clicked.
     * @param listener The listener
     */
    void addActionListener(ActionListener listener);

    /**
     * Rebuilds the tree after the nodes changed.
     */
    void update();

    /**
     * @return The renderer of the tree cells
     */
    CTreeCellRenderer getCTreeCellRenderer();

    /**
     * Sets whether the root node is shown. When it is hidden, its children form the top level.
     */
    void setRootVisible(boolean visible);

    /**
     * Rows count the nodes as they are shown, so after a node expands or collapses a row can stand
     * for another node.
     */
    void setSelectionRow(int row);

    void setShowsRootHandles(boolean show);
}
