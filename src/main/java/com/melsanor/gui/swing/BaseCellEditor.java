package com.melsanor.gui.swing;

import javax.swing.AbstractCellEditor;
import javax.swing.table.TableCellEditor;

/**
 * Base of the table cell editors of this package. It keeps the cell editor listeners and
 * fires the editing events (from AbstractCellEditor); subclasses supply the editor component.
 */
abstract class BaseCellEditor extends AbstractCellEditor implements TableCellEditor {

    /**
     * An editor that does not override this holds no edited value of its own, so stopping
     * the edit writes null; editors whose cells really are edited return their value here.
     *
     * @return null
     */
    public Object getCellEditorValue() {
        // JTable passes this value to the model's setValueAt when editing stops, so such an editor
        // writes null into the cell.
        return null;
    }
}
