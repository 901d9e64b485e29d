package com.melsanor.gui.swing;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.border.CBorder;
import com.melsanor.util.Messages;

import javax.swing.JComboBox;
import javax.swing.border.Border;

/**
 * Swing version of CComboBox
 */
class SwingComboBox extends JComboBox implements CComboBox {

    /**
     * Creates an empty combo box
     */
    SwingComboBox() {
        super();
        // Both constructors install the same renderer, so every instance renders through
        // ComboBoxCellRenderer.
        initRenderer();
    }

    SwingComboBox(Object[] items) {
        super(items);
        initRenderer();
    }

    private final void initRenderer() {
        setRenderer(new ComboBoxCellRenderer());
    }

    public void setBorder(CBorder border) {
        super.setBorder((Border)border);
    }

    /**
     * Returns the currently selected item.
     * 
     * @return The selected item.
     */
    public Object getCSelectedItem() {
        return getSelectedItem();
    }

    /**
     * Sets the selected item at the specified index.
     * A failure to select is logged instead of thrown.
     * 
     * @param index The index of the item to select.
     */
    public void setSelectedIndex(int index) {
        // An out-of-range index is logged at debug level and leaves the selection unchanged,
        // instead of propagating the IllegalArgumentException.
        try {
            super.setSelectedIndex( index );
        } catch ( IllegalArgumentException e ) {
            Messages.debugMsg( "Failed to set item index: " + index );
        }
    }

    /**
     * Sets the selected item
     * A failure to select is logged instead of thrown.
     * 
     * @param item The item to select
     */
    public void setSelectedItem(Object item) {
        // Only IllegalArgumentException is swallowed. Other exceptions still propagate to the
        // caller.
        try {
            super.setSelectedItem( item );
        } catch ( IllegalArgumentException e ) {
            Messages.debugMsg( "Failed to set item " + item );
        }
    }

    /**
     * Sets the item that is currently in the edit box.
     * 
     * @param item The item in the box.
     */
    public void setEditorItem(Object item) {
        // Only changes the text shown in the editor. It does not change the selected item.
        getEditor().setItem(item);
    }
    
}
