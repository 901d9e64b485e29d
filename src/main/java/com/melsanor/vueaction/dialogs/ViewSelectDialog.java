package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_VIEW;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;

/**
 * Dialog that allows to select an existing view.
 * 
 */
public class ViewSelectDialog extends VueBasicDialog {
    
    /** The view selection combo box. */
    private CComboBox viewCombo = GUIFactory.createComboBox();
    
    /** The selectable views. */
    protected PAN_VIEW views[] = null;
    
    /** Tells how many views were passed. */
    protected int viewCount = 0;

    /**
     * Constructor. Inits the dialog, but does not
     * make it  visible.
     * 
     */
    public ViewSelectDialog(Window owner) {
        // The third argument is passed as false; its meaning is defined by the base dialog.
        super(owner, "SELVIEW", false);
        initViewCombo();
        center();
    }
    
    /**
     * Creates the view combo box.
     * 
     */
    protected void initViewCombo() {
        // Replaces the combo created by the field initializer, so subclasses overriding this
        // method control the combo before the dialog is built.
        viewCombo = GUIFactory.createComboBox();
        viewCombo.setMaximumRowCount(3);
    }
    
    /**
     * Adds the view selection combo without any listener
     * to the standard dialog.
     * 
     */
    public void buildDialog() {
        super.buildDialog();
        CPanel inner_panel = GUIFactory.createPanel(new BorderLayout());
        inner_panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 50, 0)));
        inner_panel.add((Component) viewCombo);
        addToCenter(inner_panel);
    }
    
    /**
     * Passes on the view list that is to be listed in
     * the combobox. The combobox is filled, too.
     * 
     */
    public void setViews(PAN_VIEW views[]) {
        this.views = views;
        viewCount = (views == null)? 0: views.length;
        // The default entry always sits at index 0, so view i is shown at combo index i + 1;
        // selectView and getSelectedView rely on this offset.
        viewCombo.addItem(getResource("DEFVIEW"));
        // Each call appends to the combo without clearing it, so calling setViews twice lists the
        // views and default entry twice.
        for (int i = 0; i < viewCount; i++) {
            viewCombo.addItem(new ComboItem(this.views[i]));
        }
    }
    
    /**
     * Selects the given view in the view combo, or the
     * default entry if it is not in the list.
     * 
     */
    public void selectView(PAN_VIEW v) {
        boolean found = false;
        int i;
        for (i = 0; i < viewCount; i++) {
            // A view matches only when both the ID and the name (ignoring case) agree; v must not
            // be null.
            if (v.getID() == views[i].getID() && v.getName().equalsIgnoreCase(views[i].getName())) {
                found = true;
                break;
            }
        }
        // Shifts by one past the default entry, e.g. the third view (i = 2) is combo index 3.
        if (found) viewCombo.setSelectedIndex(i + 1);
        else viewCombo.setSelectedIndex(0);
    }
    
    /**
     * Returns the view currently selected in the view
     * combo, or null for the default entry.
     * 
     */
    public PAN_VIEW getSelectedView() {
        // Index 0 (default entry) and -1 (no selection) both yield null; any other index maps back
        // to views[index - 1].
        return (viewCombo.getSelectedIndex() <= 0)? null : views[viewCombo.getSelectedIndex() - 1];
    }
    
    /**
     * Returns the index of the view in the view list
     * that is currently selected in the view
     * combo; -1 stands for the default entry.
     * 
     */
    public int getSelectedViewIndex() {
        // Returns -1 for the default entry and -2 when nothing is selected.
        return viewCombo.getSelectedIndex() - 1;
    }
    
    /**
     * Local implementation of a combo box item that implements
     * the toString method.
     * 
     */
    private class ComboItem {
        /** The view displayed. */
        private PAN_VIEW view;
 
        /**
         * Constructor.
         * 
         */
        ComboItem(PAN_VIEW macro) {
            this.view = macro;
        }
        
        /**
         * Tells the view name. 
         * 
         */
        public String toString() {
            return view.getName();
        }
    }
    
}
