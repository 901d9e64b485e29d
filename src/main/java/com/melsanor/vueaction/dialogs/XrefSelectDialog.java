package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_XREF;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Dialogue that allows to switch on and off xref layers in a drawing.
 * 
 */
public class XrefSelectDialog extends VueBasicDialog {
    
    /** The xrefs underlying this dialog. */
    protected PAN_XREF xrefs[] = null;
    
    /** The table. */
    private CTable table = GUIFactory.createTable();
    
    /** The table model. */
    private XrefTableModel model = null;
    
    /** The number of xrefs. */
    protected int xrefCount = 0;
    
    /**
     * Constructor.
     * 
     */
    public XrefSelectDialog(Window owner) {
        super(owner, "SELXREF", false);
    }
    
    /**
     * Builds the dialog.
     * 
     */
    public void buildDialog() {
        super.buildDialog();
        // List panel
        CScrollPane scroller = GUIFactory.createScrollPane();
        scroller.setOpaque(true);
        scroller.setPreferredSize(new Dimension(320, 200));
        table.setToolTipText(getResource("LISTXREF"));
        scroller.setViewportView((Component) table);
        addToCenter(scroller);
        // buttons All On, All Off, Toggle
        addButton(true, "ALLON");
        addButton(true, "ALLOFF");
        addButton(true, "TOGGLE");
        buttonPanelAutoLayout();
    }
    
    /**
     * Passes in the xref to be listed. 
     * 
     */
    public void setXrefs(PAN_XREF[] xrefs) {
        this.xrefs = xrefs;
        xrefCount = (xrefs == null)? 0 : xrefs.length;
        configureTable();
    }
    
    /**
     * Returns all xrefs. 
     * 
     */
    public PAN_XREF[] getXrefs() {
        return xrefs;
    }
    
    /**
     * Fills the table. 
     * 
     */
    private void configureTable() {
        // The model is rebuilt from the current array on every setXrefs call, replacing any
        // unsaved checkbox changes.
        model = new XrefTableModel(xrefs);
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setPreferredColumnWidth(0, 50);
        // Widens the label column for long labels at about 6 pixels per character, e.g. a 60
        // character label gives 360 instead of the 250 minimum.
        table.setPreferredColumnWidth(1, Math.max(250, maxLabelLength() * 6));
        // Automatic resizing is off so the fixed widths hold and the scroll pane shows a
        // horizontal scroll bar for wide labels.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); //create a horizontal scroll bar (if needed)
        table.setNonEditableCellEnabled(false);
    }
    
    /**
     * Listens to button actions.
     * 
     */
    protected void buttonAction(int button) {
        switch (button) {
            case 0:     // OK
                boolean change = false;
                boolean onoff = false;
                for (int i = 0; i < xrefCount; i++) {
                    // update the xrefs on or off
                    onoff = ((Boolean)model.getValueAt(i, 0)).booleanValue() ? true : false;
                    // A state of -1 is never changed by this dialog; other xrefs are written only
                    // when the checkbox differs from their state.
                    if (xrefs[i].getState() != -1 && xrefs[i].getState() != (onoff ? 1 : 0)) {
                        change = true;
                        xrefs[i].setState(onoff ? 1 : 0);
                    }
                }
                // The result tells the caller whether at least one xref state was changed.
                setResult(change);
                close();
                break;
            // Button indexes 2 to 4 follow the order of the ALLON, ALLOFF and TOGGLE buttons added
            // in buildDialog.
            case 2:     // All On
                if (xrefCount != 0) {
                    for (int i = 0; i < xrefs.length; i++) {
                        model.setValueAt(new Boolean(true), i, 0);
                    }
                    refreshTable();
                }
                break;
            case 3:     // All Off
                if (xrefCount != 0) {
                    for (int i = 0; i < xrefs.length; i++) {
                        model.setValueAt(new Boolean(false), i, 0);
                    }
                    refreshTable();
                }
                break;
            case 4:     // Toggle
                // Toggle acts on the single selected row only and does nothing when no row is
                // selected.
                int row = table.getSelectedRow();
                if (xrefCount != 0 && row != -1) {
                    // update the checkbox for the selected row
                    boolean checked = ((Boolean)model.getValueAt(row, 0)).booleanValue();
                    if (checked) {
                        model.setValueAt(new Boolean(false), row, 0);
                    } else {
                        model.setValueAt(new Boolean(true), row, 0);
                    }
                    refreshTable();
                }
                break;
            default:
                super.buttonAction(button);
                break;
        }
    }
    
    /**
     * Makes sure the table is repainted.
     * 
     */
    private void refreshTable() {
        ((Component) table).invalidate();
        table.updateLayout();
    }
    
    /**
     * For formatting, find length of the xref that has the longest label,
     * where the length is the name plus the length of its file name.
     * 
     */
    private int maxLabelLength() {
        int count = 0;
        for (int i = 0; i < xrefCount; i++) {
            // The extra 1 accounts for a separator between name and file name; a null name counts
            // as 0, but the file name must not be null.
            int temp = (xrefs[i].getName() != null ?  xrefs[i].getName().length() +1 : 0) + xrefs[i].getFileName().length();
            if (temp > count) count = temp;
        }
        return count;
    }
    
}
