/*
 * Collects a new collaboration user's name, observer flag and layer color, and turns them into a
 * User. buildDialog stacks a user panel over a color panel, and the color combo is driven by a
 * ColorChoiceMenu that translates between combo indices and colors. OK is refused while the
 * trimmed name is blank. After the dialog closes, the caller asks createUser for the result, which
 * carries a PAN_LAYER with the same name as its user data.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.dialogs.ColorChoiceMenu;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AddUserDialog extends VueBasicDialog
	implements ActionListener
{
	//fields 
	private ColorChoiceMenu		colorChooser		= null;
	private CComboBox	colorCombo	        = null;
	/**
	 * When ticked, the user picks the layer color: createUser stores -1 instead of a color, and
	 * the combo is greyed out.
	 */
	private CCheckBox	userChooseColorBox  = null;
	private CCheckBox	observerBox			= null;
	private CTextField	nameField		    = null;
	
	public AddUserDialog(Window parent )
	{
		super(parent, "CLB_ADD_USER");
	}
	
	/**
	 * construct() is called first because colorCombo and colorChooser are only assigned in
	 * buildColorPanel; the color's index in the menu becomes the combo selection.
	 */
	public void setSelectedColor( Color inColor )
	{
		construct();
		colorCombo.setSelectedIndex( colorChooser.indexOfColor(inColor));
    }

    /**
     * Reads the combo index and maps it back to a color through the same ColorChoiceMenu, so both
     * must already be built.
     */
    public Color getSelectedColor()
    {
		return colorChooser.colorAt( colorCombo.getSelectedIndex() );
    }

    protected void buildDialog()
    {
		super.buildDialog();
		CPanel panel = GUIFactory.createPanel( new StackLayout(1));
		panel.add( (Component) buildUserPanel() );
		panel.add( (Component) buildColorPanel() );
		addToCenter(panel);
    }
    
    private CPanel buildUserPanel()
    {
		CPanel panel = buildBorderedPanel( "USER" );
		panel.setLayout( new GridBagLayout() );
		//Build components
		CLabel nameLabel = GUIFactory.createLabel( getResource("USER_NAME") );
		nameField = GUIFactory.createTextField();
		nameField.setPreferredSize( new Dimension(120,25) );
		observerBox = buildCheckBox("CLB_OBSERVER");
		//Add to panel
		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 5;
	   	c.insets.left = 5;
	   	c.insets.bottom = 5;
	   	c.insets.right = 5;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		panel.add( (Component) nameLabel, c ); 
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		panel.add( (Component) nameField, c );
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		panel.add( (Component) observerBox, c );
		return panel;
    }

    private CPanel buildColorPanel()
    {
		CPanel panel = buildBorderedPanel( "LAYER_COLOR" );
		panel.setLayout( new GridBagLayout() );

		//Build components
		colorCombo = GUIFactory.createComboBox();
		// The menu loads its strings from the dialog resources and is attached to colorCombo as
		// its view; later conversions between colors and combo indices go through it.
		colorChooser = new ColorChoiceMenu() 
		{
			protected StringBuffer loadResourceStringBuffer(String inKey) 
			{
				return Resources.loadDialogStringBuffer(inKey);
			}
		};
		colorChooser.setFrame(getFrame());
		colorCombo.setMaximumRowCount(5);
		colorChooser.addViewToContext(colorCombo);
		colorChooser.viewActivated();
		userChooseColorBox = buildCheckBox("CLB_COLOR_USER_CHOOSE");
		userChooseColorBox.addActionListener( this );

		//Add to panel
		panel.add( (Component) GUIFactory.createPanel() );
		// weightx and fill set here also carry over to the checkbox row, because the same
		// constraints object is reused.
		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 5;
	   	c.insets.left = 5;
	   	c.insets.bottom = 5;
	   	c.insets.right = 5;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		panel.add( (Component) colorCombo, c );
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		panel.add( (Component) userChooseColorBox, c );
		return panel;
    }
		
	public User createUser()
	{
		// A blank or all-space name yields null, so the caller gets no user; buttonAction normally
		// prevents this.
		String name = nameField.getText().trim();
		if (name==null || name.equals("")) return null;
		User iUser = new User();
		iUser.setName( name );
		PAN_LAYER layer = new PAN_LAYER();
		layer.setName( name );
		// The layer takes the user's name; its color is -1 when the user chooses it, otherwise the
		// selected color converted by Util.jToWinRGB.
		if (userChooseColorBox.isSelected())
			layer.setColor( -1 );
		else
			layer.setColor( Util.jToWinRGB( getSelectedColor() ) );
		iUser.setUserData( layer );
		iUser.setObserver(	observerBox.isSelected() );
		return iUser;
    }
    
   	public void dialogAction(ActionEvent event) 
	{
		// Keeps the combo enabled exactly when the user-chooses-color box is unticked.
		if ( event.getSource() == userChooseColorBox )
			colorCombo.setEnabled( !userChooseColorBox.isSelected() );
	}

	public void buttonAction(int inIndex) 
	{
		// Index 0 is OK and 1 is Cancel; any other index does nothing.
		switch (inIndex) 
		{
			case 0: //OK
				String name = nameField.getText().trim();
				// A blank name shows a warning and returns without closing, so the dialog stays
				// open for correction.
				if ( name.equals("") )
				{
				 	showWarning( getResource("ERROR_ENTERUSERNAME") );
				    return;
				}
				setResult(true);
				close();
				break;
			case 1: //Cancel
				setResult(false);
				close();
				break;
		}
	}

}
