package com.melsanor.gui.swing;

import javax.swing.ListSelectionModel;

/**
 * A SwingList that starts with multiple interval selection, so several items can be selected
 * with the shift and control keys.
 */
class SwingMultiSelectList extends SwingList {

    SwingMultiSelectList() {
        super();
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
}
