package com.melsanor.dialogs;

import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;

import java.awt.Window;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Abstract super class for vue component dialogs featuring a table.
 */

public abstract class TableDialog extends VueBasicDialog {
    protected CTable table = null;
    protected CPanel tablePanel = null;
    private String tableTitle = null;

    /** Creates a custom button table dialog.
     */
    public TableDialog(Window parent, String resource, String tableTitle,
                         String[] buttons){
        // Without an explicit flag, the dialog uses true for the last superclass argument.
        this(parent, resource, tableTitle, buttons, true);
    }
    
    /** Creates a custom button table dialog.
     */
    public TableDialog(Window parent, String resource, String tableTitle,
                       String[] buttons, boolean readOnly){
        super(parent, resource, buttons, readOnly);
        this.tableTitle = tableTitle;
    }
    
    /** 
     * Creates a custom button dialog.
     */
    public TableDialog(Window parent, String resource, String tableTitle,
                      String[] buttonLabel, String[] buttonKeys, boolean readOnly){
        super(parent, resource, buttonLabel, buttonKeys, readOnly);
        this.tableTitle = tableTitle;
    }
    
    /** 
     * Called by the dialog framework at startup.
     */
    protected void buildDialog(){
        super.buildDialog();
        table = GUIFactory.createTable();
        tablePanel = buildBorderedScrollable(table, tableTitle);
        addToCenter(tablePanel);
        // Both modes are set after the table is added to the panel. The zero values come from the
        // table library's constants.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
    }
    
    /** 
     * Refresh the table data.
     */
    protected void refreshTable() {
        table.invalidate();
        table.updateLayout();
    }
    
}
