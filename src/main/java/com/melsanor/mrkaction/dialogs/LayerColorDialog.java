/*
 * Lets the user pick a layer color from a combo box filled by a LayerColorMenu, a ColorChoiceMenu
 * that reads its resources through the dialog resource loader. buildDialog creates the menu, gives
 * it the frame and registers the combo as its view. setSelectedColor and getSelectedColor then
 * convert between colors and combo indices through the menu's indexOfColor and colorAt.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.awt.Color;
import java.awt.Window;

public class LayerColorDialog extends VueBasicDialog
{
    protected CComboBox       colorCombo = GUIFactory.createComboBox();

    private LayerColorMenu    colorMenu  = null;

    public LayerColorDialog( Window owner )
    {
        super( owner, "LAYER_COLOR", true );
    }

    protected void buildDialog()
    {
        super.buildDialog();
        // create the menu for colors
        colorMenu = new LayerColorMenu();
        colorMenu.setFrame( getFrame() );

        // build up the Color panel
        CPanel panel = buildComboPanel("COLOR", colorCombo, false);

        // set up the combobox
        colorCombo.setMaximumRowCount( 5 );
        colorMenu.addViewToContext( colorCombo );         
        colorMenu.setEnabled( true );
        addToCenter(panel);
    }

    public void setSelectedColor( Color color )
    {
        // colorMenu stays null until buildDialog has run, so construct() is called before the menu
        // is asked for the color's index.
        construct();
        int index = colorMenu.indexOfColor( color );
        // A color the menu does not hold gives a negative index, and the combo keeps its current
        // selection.
        if( index >= 0 )
        {
            colorCombo.setSelectedIndex( index );
        }
    }

    public Color getSelectedColor()
    {
        return colorMenu.colorAt( colorCombo.getSelectedIndex() );
    }

    // A color menu that loads its resources from the dialog resource file.
    class LayerColorMenu extends ColorChoiceMenu
    {
        LayerColorMenu()
        {
            super();
        }

        protected StringBuffer loadResourceStringBuffer( String name )
        {
            return Resources.loadDialogStringBuffer( name );
        }

        public void setEnabled( boolean state )
        {
            super.setEnabled(state);
        }
    
    }

}
