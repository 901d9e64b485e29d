package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.mrkaction.dialogs.PropertyItem;
import com.melsanor.mrkaction.dialogs.PropertyTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Property table model with a select column and a flag column
 * in front of the property columns.
 * 
 */

public class MarkupPropTableDialog extends PropertyTableModel {

    /** The number of columns not belonging to a property name.   
     */   
    private static final int FIXED_COLUMNS = 2;
    
    /**
     * Column number for checkbox. 
     */   
    public static final int COLUMN_SELECT = 0;
    
    
    /**
     * Column number for flag. 
     */   
    public static final int COLUMN_FLAG = COLUMN_SELECT + 1;
    
  
    /**
     * Flag column name. 
     */   
    private String flagColumnName = null;
   
    
    /**
     * Constructor.
     * 
     */
    public MarkupPropTableDialog(String col_titles[],
                   String names[],
                   Property properties[],
                   String flagColName) {
        // The last argument is passed as true; its meaning is defined by PropertyTableModel.
        super(col_titles, names, properties, true);
        flagColumnName = flagColName; 
    } // Constructor
    
    /**
     * Stores the given properties as table rows.
     */
    protected void setProperties(Property properties[]) {
        if (properties == null) {
            // An empty row array instead of null lets getValueAt test rows.length safely.
            rows = new PropertyItem[0];
        } else {
            rows = new PropertyItem[properties.length];
            for (int ix = 0; ix < properties.length; ix++) {
                // Every row is a PFMarkupPropEntry, which the flag column casts rely on.
                rows[ix] = new PFMarkupPropEntry(properties[ix]);
            }
        }
    }
    
    /**
     * Returns an internal column count, which is always 
     * <code>FIXED_COLUMNS</code> higher than the property
     * name count in this application.
     */
    public int getColumnCount() { 
        // Columns 0 and 1 are select and flag; property column n is table column n + 2.
        return propertyNames.length + FIXED_COLUMNS; 
    }
    
  
    /**
     * Returns the selection of each row as a Boolean.
     * Cannot return a boolean since renderers rely on checkboxes to be
     * represented by Boolean at the getValueAt()-level.
     */
    public Object getValueAt(int row, int col) {
        // With no rows, every cell reads as an empty string instead of indexing an empty array.
        if (rows.length == 0) return "";
        switch (col) {
        case COLUMN_SELECT: 
            return rows[row].getEnabled();
        case COLUMN_FLAG: 
            return ((PFMarkupPropEntry) rows[row]).getFlag();
        default:
            String result = null;
            try {
                // Subtracting 2 skips the select and flag columns, e.g. column 3 reads
                // propertyNames[1]; any failure reading the value yields an empty cell.
                result = rows[row].getPropertyValue(propertyNames[col - 2]);
            } catch (Throwable thr) {
                // no-op
            }
            return (result != null) ? result : ""; 
        }
    } // getValueAt
    
    /**
     * Returns the title for the given column:
     * prepends an extra column for the select column,
     * and another extra column for flag.
     * 
     */
    public String getColumnName(int col) {
        switch (col) {
        case COLUMN_SELECT: return "";
        case COLUMN_FLAG: return flagColumnName; 
        // Column titles are offset the same way as property names, e.g. column 2 uses
        // columnTitles[0].
        default: return columnTitles[col - FIXED_COLUMNS];
        }
    } // getColumnName
    
    /**
     * The select column is always editable, the flag column
     * only if its row allows it.
     * 
     */
    public boolean isCellEditable(int row, int col) {
        if (col == COLUMN_SELECT) return true;
        else if (col == COLUMN_FLAG) return rows[row].isEnabled(); 
        else return false;
    } // isCellEditable
    
    /**
     * For the selection column, accepts boolean values as new values.
     * 
     */
    public void setValueAt(Object value, int row, int col) {
        setCellValue(value, row, col, true); 
    }
    
    /**
     * Not intended for external use. Internally silent change
     * without firing events possible.
     */
    public void setCellValue(Object value, int row, int col, boolean fire) {      
        // Only the select and flag columns accept values, and only Booleans; anything else is
        // ignored and no event fires.
        if ((col < 2) && (value instanceof Boolean)) {         
            switch (col) {
            case COLUMN_SELECT:               
                rows[row].setEnabled(((Boolean) value));
                break;
            case COLUMN_FLAG:                
                ((PFMarkupPropEntry) rows[row]).setFlag(((Boolean) value));
                break;
            } //switch 
            // Passing false changes the cell silently, without notifying the change listener.
            if (fire) {
                fireSelectionChanged(row, col);
            }
        }
    } //setCellValue
    
    /**
     * Fires a checkbox change.
     */
    private void fireSelectionChanged(int row, int col) {
        ActionListener li = getChangeListener();
        if (li != null) {
            // The event carries row and column so a listener knows which checkbox changed.
            li.actionPerformed(new ChkBoxSelectActionEvent(
                               this, 0, 
                               "Table changed", row, col));
        }
    }
    
    /**
     * Event fired when a checkbox in the table changes.
     * 
     */
    public class ChkBoxSelectActionEvent extends ActionEvent {
        private int row = -1;
        private int column = -1;
        
        /**
         * Action event constructor (wrapper).
         * 
         */
        public ChkBoxSelectActionEvent(Object source, int id, String comm, int row, int column) {
            super(source, id, comm);
            this.row = row;
            this.column = column;
        }
        
        /**
         * Gets the events's row index.
         * 
         */
        public int getRow() {
            return row;
        }
        
        /**
         * Gets the events's column index.
         * 
         */
        public int getColumn() {
            return column;
        }
    }

    /**
     * Property item with an additional flag.
     * 
     *
     */
    private class PFMarkupPropEntry extends PropertyItem {   

        /**
         * Every row starts with its flag unset.
         */
        private Boolean flag = Boolean.FALSE;
        
        public PFMarkupPropEntry(Property property) { 
            super(property);
        }
        
        public Boolean getFlag() {
            return flag;
        }
        
        public void setFlag(Boolean b) {
            flag = b;
        }
    } // private class PFMarkupPropEntry

    
} // class MarkupPropTableDialog
