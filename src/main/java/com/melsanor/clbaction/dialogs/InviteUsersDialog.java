package com.melsanor.clbaction.dialogs;

import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.MrkActionColors;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The dialog to allow the user to invite other user(s) for collaboration.
 *
 */
public class InviteUsersDialog extends VueBasicDialog {

	private static final Color[] defaultColors = MrkActionColors.getDefaultColors();

	/**
	 * These buttons follow the two dialog buttons, so they are action indices 2 to 5 in this
	 * order. buttonAction and applyDisplayOptions depend on that order.
	 */
	private static final String[] buttonKeys = { "CLB_ADD", "REMOVE", "CLB_ADD_NEW", "LAYER_COLOR" };

	private Color[] colors = null;
	private User[] invitedUsers = null;
	private Vector selectedUsers = null;
	private Vector selectedNames = null;
	private UserTableModel userTableModel = null;
	private CList userList = null;
	private CTable userTable = null;
	private Property displayOptions = null;
  private int colorIndex = 0;

	/**
	 * Constructs a new dialog with the specified parent.
	 */
	public InviteUsersDialog(Window parent ) {
		super( parent, "CLB_INVITE");
	}

	/**
	 * Creates the dialog.
	 */
	protected void buildDialog() {
		super.buildDialog();
		addToCenter( buildUsersPanel());
		// Display options are read only here, so setDisplayOptions must be called before the
		// dialog is built.
		applyDisplayOptions();
	}

	private CPanel buildUsersPanel() {

		CPanel panel = buildBorderedPanel( "CLB_USERS");
		panel.setLayout( new StackLayout( 3, 16, 6, 6));

		// add online users
		panel.add( buildLabel( "CLB_ONLINE"));
		panel.add( GUIFactory.createLabel( ""));
		panel.add( buildLabel( "CLB_INVITED"));
		userList = GUIFactory.createList();
		userList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		CScrollPane listPane = GUIFactory.createScrollPane( userList);
		listPane.setPreferredSize( new Dimension( 100, 130));
		panel.add( listPane);
		panel.add( buildButtonPanel());

		// add table for invited users
		int[] columns = { 0, 1, 4 };
		userTableModel = new UserTableModel( columns);
		userTable = GUIFactory.createTable();
		userTable.setModel( userTableModel);
		userTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

		// Auto resize is off so the fixed widths below hold. Their 200 pixel total fits the 202
		// pixel pane.
		userTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		int[] widths = { 80, 60, 60 };
		for ( int i = 0; i < widths.length; i++) {
			userTable.setPreferredColumnWidth( i, widths[i]);
		}

		CScrollPane tablePane = GUIFactory.createScrollPane();
		tablePane.setViewportView( userTable);
		tablePane.setPreferredSize( new Dimension( 202, 130));
		panel.add( tablePane);

		return panel;
	}

	private CPanel buildButtonPanel() {

		// create the panel
		CPanel panel = createButtonPanel();
		buttonPanelAutoLayout( panel, false);

		// add the buttons
		for ( int i = 0; i < buttonKeys.length; i++) {
			addButton( panel, buildButton( buttonKeys[i]));
		}

		// create a panel keeping the button panel at the top
		CPanel result = GUIFactory.createPanel( new BorderLayout());
		result.add( panel, BorderLayout.PAGE_START);
		return result;
	}

	private void applyDisplayOptions() {

		if ( displayOptions == null) {
			return;
		}
		// Children are matched by position, and there must be at least four: AllowAdd,
		// AllowAddNew, AllowRemove, AllowLayerColor. If a child has another name, its button is
		// left unchanged.
		if ( !displayOptions.getName().equals( "DisplayOptions")) {
			return;
		}

		// get the properties
		Property[] properties = displayOptions.getChildren();
		CButton[] buttons = getActionButtons();

		// enable the buttons
		if ( properties[0].getName().equals( "AllowAdd")) {
			buttons[2].setEnabled( parseBooleanFlag( properties[0].getValue()));
		}
		if ( properties[1].getName().equals( "AllowAddNew")) {
			buttons[4].setEnabled( parseBooleanFlag( properties[1].getValue()));
		}
		if ( properties[2].getName().equals( "AllowRemove")) {
			buttons[3].setEnabled( parseBooleanFlag( properties[2].getValue()));
		}
		if ( properties[3].getName().equals( "AllowLayerColor")) {
			buttons[5].setEnabled( parseBooleanFlag( properties[3].getValue()));
		}
	}

	private boolean parseBooleanFlag( String value) {
		// The check is case-sensitive: only exactly "true" enables a button.
		if ( value.equals( "true")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Specifies the usernames that should appear in the user list.
	 */
	public void setUsers( User[] users) {

		// construct the dialog and the lists
		construct();
		// The list and table exist only after construct(). Both vectors are rebuilt together so
		// that index i of selectedUsers matches index i of selectedNames.
		selectedUsers = new Vector();
		selectedNames = new Vector();
		if ( users != null) {
			for ( int i = 0; i < users.length; i++) {
				selectedUsers.addElement( users[i]);
				selectedNames.addElement( users[i].getDisplayName());
			}
		}

		refreshList();
		updateEmptyState();
		refreshTable();
	}

	private void updateEmptyState() {

		if ( selectedNames == null) {
			return;
		}
		if ( selectedNames.size() >= 1) {
			return;
		}

		userList.setEnabled( false);
		getActionButtons()[2].setEnabled( false);
	}

	/**
	 * Specifies the list of users already invited into the session.  Used to prevent duplicate invitation.
	 */
	public void setInvitedUsers( User[] array) {

		invitedUsers = array;
	}

	/**
	 * Sets the colors to utilize when assigning users.
	 */
	public void setColors( Color[] list) {

		// A null list falls back to the shared defaults. Colors must be set before any row is
		// added, because nextColor reads them.
		if ( list == null) {
			colors = defaultColors;
		} else {
			colors = list;
		}
	}

	/**
	 * Sets the user display options.
	 */
	public void setDisplayOptions( Property options) {

		displayOptions = options;
	}

	/**
	 * Returns the list of selected users.
	 */
	public User[] getUsers() {

		return userTableModel.getUsers();
	}

	/**
	 * Reacts to button selections.
	 */
	public void buttonAction( int buttonIndex) {

		// get any selected row
		int selectedRow = userTable.getSelectedRow();
		UserEntry selectedEntry = null;
		if ( selectedRow >= 0) {
			selectedEntry = userTableModel.getEntry( selectedRow);
		}

		// get the info
		CollaborationSessionInfo info = getPerformer().getCollaborationBean().getSessionInfo();
		// The cap counts session members, rows already in the table and the new picks. Example:
		// max 5, 2 members, 2 rows and 2 picks give 6 > 5, which warns.
		int alreadyInvited = info.getUsers().length;
		int invitedCount = userTableModel.getRowCount();
		int max = info.getMaxUsers();

		switch ( buttonIndex) {
			case 0:
				setResult( true);
				close();
				break;
			case 1:
				setResult( false);
				close();
				break;
			case 2:
				int[] indices = userList.getSelectedIndices();
				if ( alreadyInvited + invitedCount + indices.length > max) {
					showWarning( "ERROR_MAXUSERSREACHED", new String[] { max + ""});
					return;
				}
				for ( int i = 0; i < indices.length; i++) {
					// Indices are taken in ascending order, and each removal shifts later entries
					// up by one, so pick i sits at indices[i] - i. Example: picks {1, 3} remove 1,
					// then the old 3 is found at 2.
					addUserRow(( User)selectedUsers.elementAt( indices[i] - i));
					selectedUsers.removeElementAt( indices[i] - i);
					selectedNames.removeElementAt( indices[i] - i);
					refreshList();
					refreshTable();
				}
				break;
			case 3:
				if ( selectedEntry != null) {
					userTableModel.removeEntry( selectedEntry);

					User user = selectedEntry.getUser();
					// A user with ID -1 leaves entirely and does not return to the online list.
					if ( user.getID().getID() != -1L) {
						selectedUsers.addElement( user);
						selectedNames.addElement( user.getDisplayName());
						refreshList();
					}

					refreshTable();
				}
				break;
			case 4:
				// Room for one more user is checked before the add dialog opens.
				if ( alreadyInvited + invitedCount + 1 > max) {
					showWarning( "ERROR_MAXUSERSREACHED", new String[] { max + ""});
					return;
				}

				AddUserDialog addUserDialog = new AddUserDialog( this);
				addUserDialog.setSelectedColor( nextColor());
				addUserDialog.show();
				if ( addUserDialog.getResult()) {
					User user = addUserDialog.createUser();
					if ( user != null) {
						// Duplicates are judged by display name, against both the table rows and
						// users already in the session. The break leaves the switch without adding
						// anyone.
						if ( containsUser( user)) {
              String message = getResource("CLB_USER_ALREADY_SELECTED");
							Object[] args = new Object[] { user.getDisplayName()};
							showWarning( (new MessageFormat(message)).format(args));
							break;
						}
						if ( isInvited( user)) {
              String message = getResource("CLB_USER_ALREADY_INVITED");
							Object[] args = new Object[] { user.getDisplayName()};
							showWarning( (new MessageFormat(message)).format(args));
							break;
						}

						// check if the user is in the list and add it
						int i = indexOfUser( user);
						if ( i >= 0) {
							addUserRow(( User)selectedUsers.elementAt(i));
							selectedUsers.removeElementAt( i);
							selectedNames.removeElementAt( i);
							refreshList();
							refreshTable();
							break;
						}

						// add the new user
						addUserRow( user);
						refreshTable();
					}
				}
				break;
			case 5:

				// let the user pick a new layer color
				if ( selectedEntry != null) {
					UserColorDialog dialog = new UserColorDialog( this);
					dialog.setSelectedColor( selectedEntry.getColor());
					dialog.show();
					if ( dialog.getResult()) {
						selectedEntry.setColorByIndex( dialog.getSelectedColor2());
						refreshTable();
					}
				}
				break;
		}
	}

	private boolean containsUser( User user) {

		// see if the given user is already in the list
		User[] users = getUsers();
		for ( int i = 0; i < users.length; i++) {
			if ( user.getDisplayName().equals( users[i].getDisplayName())) {
				return true;
			}
		}
		return false;
	}

	private boolean isInvited( User user) {

		// see if the given user is already invited
		for ( int i = 0; i < invitedUsers.length; i++) {
			if ( user.getDisplayName().equals( invitedUsers[i].getDisplayName())) {
				return true;
			}
		}
		return false;
	}

	private int indexOfUser( User user) {

		// check locally for the user
		for ( int i = 0; i < selectedUsers.size(); i++) {
			if ((( User)selectedUsers.elementAt( i)).getDisplayName().equals( user.getDisplayName())) {
				return i;
			}
		}
		return -1;
	}

	private Color nextColor() {

		// pick the color to assign next
		User[] users = getUsers();
    Color result = null;
		// The candidate is skipped when it equals the color of the last table row, so consecutive
		// rows do not share a color. Every row's user data is read as PAN_LAYER.
		if (( users != null) && ( users.length != 0)) {
// if the current last color is the same as the next, then use the next after that
      PAN_LAYER data =  (PAN_LAYER)users[ users.length - 1].getUserData();
      Color newColor = new Color(Util.winToJRGB(data.getColor()));
      if (colors[colorIndex].equals(newColor) )
        result = colors[++colorIndex % colors.length];
      else
        result = colors[colorIndex];
		} else {
			result = colors[colorIndex];
    }

// get next color...
    colorIndex = colorIndex++ % colors.length;
		return result;
	}

	private void refreshList() {

		userList.setListData( selectedNames);
	}

	private void addUserRow( User user) {

		// give the user layer data if it has none, then add an entry
		if ( user.getUserData() == null) {
			int value = Util.jToWinRGB( nextColor());
			PAN_LAYER data = new PAN_LAYER( user.getID().getID(), user.getDisplayName(), value, (byte) 1, false);
			user.setUserData( data);
		}
		UserEntry entry = new UserEntry( user);
		userTableModel.addEntry( entry);
	}

	private void refreshTable() {

		// Setting the model again makes the table re-read its rows after the model changes.
		userTable.setModel( userTableModel);
		userTable.invalidate();
		userTable.updateLayout();
	}
}
