package com.melsanor.clbaction.dialogs;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.mrkaction.dialogs.LayerColorDialog;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Dialog for selecting a color, or for taking the color from the user.
 */
public class UserColorDialog extends LayerColorDialog implements ActionListener
{

	private CCheckBox colorCheckBox = null;
	
	/**
	 * -1 is the "color by user" sentinel, read in setSelectedColor and written back by
	 * getSelectedColor2.
	 */
	private boolean colorByUser = false;

	private boolean colorEnabled = true;




	/**
	 *  Constructor
	 */
	public UserColorDialog(Window win)
	{
		super(win);
	}




	/**
	 * Build the dialog and add the "color by user" check box.
	 */
	protected void buildDialog()
	{
		super.buildDialog();

		colorCheckBox = GUIFactory.createCheckBox();
		colorCheckBox.setText(getResource("CLB_COLOR_USER_CHOOSE"));

		// colorEnabled is only read here, so setColorEnabled must be called before the dialog is
		// built.
		if (colorEnabled)
		{
			colorCheckBox.addActionListener(this);
			colorCheckBox.setSelected(colorByUser);
			colorCombo.setEnabled(!colorByUser);
		}
		else
		{
			colorCheckBox.setEnabled(false);
			
		}

		this.addToCenter(colorCheckBox, BorderLayout.PAGE_END);
	}




	/**
	 * Set the color, sets the "get color by user" flag if the passed parameter
	 * is -1.
	 */
	public void setSelectedColor(int newColor)
	{
		// -1 only sets the flag and leaves the combo's color unchanged; the checkbox picks the
		// flag up when the dialog is built.
		if (newColor == -1)
		{
			colorByUser = true;
		}
		else
		{
			setSelectedColor(new Color(Util.winToJRGB(newColor)));
		}
	}




	/**
	 * Enable / disable the "color by user" check box.
	 */
	public void setColorEnabled(boolean newColorEnabled)
	{
		colorEnabled = newColorEnabled;
	}




	/**
	 * If the "get color by user" flag is set then return -1.  
	 * Otherwise return the color that is selected.
	 */
	public int getSelectedColor2()
	{
		// Reads the checkbox, not colorByUser, so this must not be called before buildDialog has
		// created it.
		if (colorCheckBox.isSelected())
		{
			return -1;
		}
		else
		{
			return Util.jToWinRGB(getSelectedColor());
		}
	}




	/**
	 * Check for state change on the "get color by user" flag.
	 */
	public void dialogAction(ActionEvent e)
	{
		if (e.getSource() == colorCheckBox)
		{
			colorByUser = colorCheckBox.isSelected();
			colorCombo.setEnabled(!colorByUser);
		}
	}
}
