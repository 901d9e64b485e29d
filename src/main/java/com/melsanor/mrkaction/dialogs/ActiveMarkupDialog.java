package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;

import java.awt.Window;

/**
 * Dialog for choosing the active markup among the open markups.
 */
public class ActiveMarkupDialog extends VueBasicDialog
{
    private CComboBox markupCombo;

    /**
     * Constructs Active Markup Dialog object.
     * @param owner The window that owns the dialog.
     */
    public ActiveMarkupDialog( Window owner )
    {
        // modal
        super(owner, "SET_ACTIVE_MARKUP", new String[] { "OK" }, null, true );
        // Created here, so populateMarkups can be called before buildDialog.
        markupCombo = GUIFactory.createComboBox();
    }
    
    /**
     * Create components, lay out the dialog.
     */
    protected void buildDialog()
    {
        super.buildDialog();
        
        CPanel main = buildComboPanel("SELECT_ACTIVE_MARKUP", markupCombo);
        markupCombo.setMaximumRowCount(5);
        addToCenter(main);
    }

    /**
     * Populate the combo box with a list of open markups, 
     * and set the active markup
     */
    public void populateMarkups( Markup[] markupArray, Markup activeMarkup )
    {
        markupCombo.removeAllItems();
        // The selected index follows the array position, since items are added in array order. A
        // markup that is null or not in the array leaves the combo's default selection.
        for (int c=0; c < markupArray.length; c++)
        {
            markupCombo.addItem( new MarkupItem( markupArray[c] ) );
                    
            // Matches by reference, not equals.
            if (markupArray[c] == activeMarkup)
                markupCombo.setSelectedIndex( c );
        }
    }

    /**
     * Returns the currently selected item in the combo box.
     */
    public Markup getSelectedMarkup()
    {
        // Null when the combo is empty.
        MarkupItem selectedItem = (MarkupItem)markupCombo.getCSelectedItem();
        if (selectedItem != null)
            return selectedItem.getMarkup();
        return null;
    }

    
}
