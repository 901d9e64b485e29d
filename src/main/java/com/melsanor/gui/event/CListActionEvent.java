package com.melsanor.gui.event;

/**
 * An action event of a table or table tree that tells which cell was clicked or selected.
 */
public interface CListActionEvent {

    /**
     * @return The column of the cell
     */
    int getColumn();
}
