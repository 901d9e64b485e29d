package com.melsanor.gui.swing.event;

import com.melsanor.gui.event.CListActionEvent;

import java.awt.event.ActionEvent;

/**
 * The action event a table or table tree sends when a cell is clicked or selected; it tells
 * the listener the row and column of the cell.
 */
public class TableActionEvent extends ActionEvent implements CListActionEvent {

    private int row;
    private int column;

    /**
     * @param source the table
     * @param id the event id
     * @param command the action command, such as "Click"
     * @param value the value of the cell; the tables pass null, and the event does not keep it
     * @param row the row of the cell, or -1
     * @param column the column of the cell, or -1
     * @param doubleClick whether the cell was double clicked; the tables pass false, and the
     *        event does not keep it
     */
    public TableActionEvent(Object source, int id, String command, Object value, int row,
            int column, boolean doubleClick) {
        // The three-argument constructor leaves the modifiers at zero.
        super(source, id, command);
        this.row = row;
        this.column = column;
    }

    /**
     * The row is -1 when no cell applies, so check it before indexing the table model.
     */
    public int getRow() {
        return row;
    }

    /**
     * The column is -1 when no cell applies.
     */
    public int getColumn() {
        return column;
    }
}
