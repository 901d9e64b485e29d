/*
 * Sorts a table's rows when a column is clicked and reports the current sort column and order.
 * mouseClicked finds the clicked column, caches the table's sortable model, sets or flips the
 * direction and calls sortRows. sortRows ranks rows through RowSortEntry, pushes the new row order
 * into the model and re-selects earlier selected rows. sortColumn and ascending persist between
 * clicks until resetSortingOrder clears them.
 */
package com.melsanor.gui;

import com.melsanor.util.Compatible;
import com.melsanor.util.Util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class TableSortMouseListener implements CColumnSortController, MouseListener {
    private CTable table = null;
    private CSortableTableModel model = null;
    /**
     * -1 means nothing is sorted yet; with ascending false, getSortOrder reports 2 until the first
     * sort.
     */
    private int sortColumn = -1;
    private boolean ascending = false;
    
    public TableSortMouseListener(CTable table) {
        this.table = table;
    }

    public void resetSortingOrder() {
        sortColumn = -1;
        ascending = false;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        // only sort on a left click, or a click without middle or right button
        if ((me.getModifiers() & MouseEvent.BUTTON1_MASK) == 0
                && (me.getModifiers() & (MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK)) != 0) {
            return;
        }
        
        // A click outside any column gives -1, which skips sorting below.
        int i = table.getColumnIndexAtPosition(me.getPoint());
        CTableModel model = table.getTableModel();
        
        if (model == null || !(model instanceof CSortableTableModel)) {
            return;
        }
        
        this.model = (CSortableTableModel)model;
        
        if ((i != -1) && this.model.sortable(i)) {
            // valueIsAdjusting stays true across the reorder and selection restore.
            table.setValueIsAdjusting(true);
            
            // A new column always starts ascending; repeated clicks on the same column alternate
            // ascending, descending, ascending.
            if (i != sortColumn) {
                sortColumn = i;
                ascending = true;
            } else {
                ascending = !ascending;
            }
            
            sortRows();
            table.setValueIsAdjusting(false);
        }
    }

    private void sortRows() {
        int[] selected = table.getSelectedRows();
        
        table.clearSelection();
        
        int count = model.getRowCount();
        
        if (count <= 1) {
            return;
        }
        
        RowSortEntry[] sortedArray = new RowSortEntry[count];
        
        for (int i = 0; i < count; i++) {
            // Each entry pairs the column's comparable value with its original row index, so the
            // row survives sorting.
            sortedArray[i] = new RowSortEntry(model.getComparableValueAt(i, sortColumn), i);
        }
        
        Util.sort(sortedArray, "MergeSort");
        
        int[] rowOrder = new int[sortedArray.length];
        
        for (int i = 0; i < rowOrder.length; i++) {
            int index = i;
            
            // Descending reads the sorted entries back to front; e.g. sorted rows [2, 0, 1] give
            // rowOrder [1, 0, 2].
            if (!ascending) {
                index = rowOrder.length - i - 1;
            }
            
            rowOrder[i] = sortedArray[index].getRow();
        }
        
        model.setOrder(rowOrder);
        table.updateLayout();
        
        for (int i = 0; i < selected.length; i++) {
            for (int j = 0; j < sortedArray.length; j++) {
                // Each earlier selected index is matched to an entry's original row, and that
                // entry's new position, mirrored when descending, is selected.
                if (selected[i] == sortedArray[j].getRow()) {
                    if (!ascending) {
                        table.select(sortedArray.length-j-1);
                    } else {
                        table.select(j);
                    }
                }
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent me) {}
    @Override
    public void mouseExited(MouseEvent me) {}
    @Override
    public void mousePressed(MouseEvent me) {}
    @Override
    public void mouseReleased(MouseEvent me) {}

    private class RowSortEntry implements Compatible {
        private int row;
        private Object value;
        
        public RowSortEntry(Object comparableValue, int row) {
            this.value = comparableValue;
            this.row = row;
         }    
         
        @Override
        public boolean isCompatibleWith(Compatible check) {
            return model.compare(value, ((RowSortEntry)check).getValue());
        }        
        
        public Object getValue() { return value; }
        public int getRow() { return row; }
        
    }

    @Override
    public int getSortColumn() {
        return sortColumn;
    }

    @Override
    public int getSortOrder() {
        // 1 stands for ascending, 2 for descending.
        return ascending ? 1 : 2;
    }
}
