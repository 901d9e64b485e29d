package com.melsanor.clbaction.dialogs;

import com.melsanor.clbaction.ClbActionShowUsers;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionListener;

/**
 * Dialog that lets a user select a collaboration session user
 *
 */
public class UserSelectionDialog extends VueBasicDialog implements ActionListener
{

	private ClbActionShowUsers userSelector = null;



	/**
	 * Constructor, build the dialog and lay out the graphic controls on it.
	 */
	public UserSelectionDialog(Window win, String buttonLabel)
	{
		// The selector is created in buildDialog, so getSelectedUser returns null until the dialog
		// has been built.
		super(win, buttonLabel);
		this.setResizable(true);
	}




	/**
	 * Build the dialog and lay out the graphic controls on it.
	 */
	public void buildDialog()
	{
		super.buildDialog();

		CPanel control = GUIFactory.createPanel();
		control.setBorder(GUIFactory.createTitledBorder(Resources.loadFrameString("CLB_OPTIONS_USERS")));
		control.setLayout(new GridLayout());

		userSelector = new ClbActionShowUsers();
		userSelector.showOnlyActiveUsers(true);
		userSelector.setFrame(getFrame());
		userSelector.addViewToContext(control);

		control.setPreferredSize(new Dimension(300, 200));
		addToCenter(control);
	}





	/**
	 * Get the user that the user selected
	 */
	public User getSelectedUser()
	{
		User selectedUser = null;

		// Any failure, including a selector that was never built, is reported as "no user
		// selected".
		try
		{
			selectedUser = userSelector.getSelectedUser();		
		}
		catch(Exception suppressed)
		{
			selectedUser = null;
		}

		return selectedUser;
	}
}
