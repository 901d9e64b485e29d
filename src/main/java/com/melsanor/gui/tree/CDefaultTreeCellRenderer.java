package com.melsanor.gui.tree;

import com.melsanor.gui.CIcon;

/**
 * The default tree cell renderer, showing folder and leaf icons.
 */
public interface CDefaultTreeCellRenderer extends CTreeCellRenderer {

    /**
     * The open icon is for expanded folders, the closed icon for collapsed ones, and the leaf icon
     * for nodes without children.
     */
    void setOpenIcon(CIcon icon);

    void setClosedIcon(CIcon icon);

    void setLeafIcon(CIcon icon);
}
