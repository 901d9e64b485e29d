/*
 * Lets the user choose a listed collaboration session, or type a numeric session ID, and enter a
 * password, observer choice and layer color for joining it. The constructor creates every widget
 * through initComponents, and buildDialog lays them out. buildDialog reads sessions and
 * properties, so setSessions and setProperties must be called before it runs. Selecting a combo
 * entry drives itemStateChanged, which refills the information panel and sets the observer and
 * color controls for that session. After the dialog closes, the caller reads getSessionID2,
 * getPasswordHash, isObserver and getColor2.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.mrkaction.dialogs.LayerColorDialog;
import com.melsanor.util.Crypto;
import com.melsanor.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

/**
 * The dialog to allow a user to join an existing collaboration session.
 *
 */
public final class JoinSessionDialog extends VueBasicDialog implements ItemListener {

	// dialog attributes
	private User currentUser = null;
	/**
	 * Combo index i maps to sessions[i], because populateSessionCombo adds one entry per session
	 * in array order.
	 */
	private CollaborationSessionInfo[] sessions = null;
	/**
	 * Starts as the value given to setColor and is replaced only when the layer color dialog is
	 * confirmed.
	 */
	private Color color = null;
	/**
	 * Indexed like sessions; a null entry means that session has no properties to show.
	 */
	private Hashtable[] properties = null;

	// session panel components
	private CLabel sessionIdLabel = null;
	private CComboBox sessionCombo = null;
	private CLabel passwordLabel = null;
	private CPasswordField passwordField = null;
	private CCheckBox observerCheckBox = null;
	private CButton colorButton = null;

	// info panel components
	private CLabel nameLabel = null;
	private CTextField nameField = null;
	private CLabel organizerLabel = null;
	private CTextField organizerField = null;
	private CLabel usersLabel = null;
	private CTable usersTable = null;
	private UserTableModel usersTableModel = null;
	private CScrollPane usersScroll = null;
	private CPanel infoPanel = null;
	private CLabel propertiesLabel = null;
	private CTable propertiesTable = null;
	private PropertyTableModel propertiesModel = null;
	private CScrollPane propertiesScroll = null;

	/**
	 * Constructs a dialog with the specified parent.
	 */
	public JoinSessionDialog( Window parent) {
		// Delegates with the base class's default button names.
		this( parent, VueBasicDialog.defaultNames);
	}

	/**
	 * Constructs a dialog with the specified parent and configurable button names.
	 */
	public JoinSessionDialog( Window parent, String[] buttonNames) {
		super( parent, "JOIN_SESSION", buttonNames, null, true);
		// Runs in the constructor so the setters and buildDialog always find the components
		// already created.
		initComponents();
	}

	/**
	 * Initializes the dialog components.
	 */
	protected void initComponents() {
		sessionCombo = GUIFactory.createComboBox();
		// Editable so an ID that is not in the list can be typed; getSessionID2 parses such text
		// as a number.
		sessionCombo.setEditable( true);
		sessionCombo.setPreferredSize( new Dimension( 250, 22));
		sessionCombo.addItemListener( this);
		passwordField = GUIFactory.createPasswordField( "");
		passwordField.setPreferredSize( new Dimension( 150, 22));
		colorButton = GUIFactory.createButton( getResource( "LAYER_COLOR"));
		// Stays disabled until updateColorState enables it for a selected session.
		colorButton.setEnabled( false);
		// The dialog itself listens, and dialogAction reacts when this button is the event source.
		colorButton.addActionListener( this);
		observerCheckBox = buildCheckBox( "CLB_OBSERVER");
		infoPanel = GUIFactory.createPanel();
		nameLabel = GUIFactory.createLabel();
		nameLabel.setText( getResource("FNAME"));
		nameField = GUIFactory.createTextField();
		nameField.setEditable( false);
		nameField.setBackground( Color.lightGray);
		nameField.setPreferredSize( new Dimension( 250, 20));
		organizerLabel = GUIFactory.createLabel();
		organizerLabel.setText( getResource( "CLB_SESSION_ORGANIZER"));
		organizerField = GUIFactory.createTextField();
		organizerField.setEditable( false);
		organizerField.setBackground( Color.lightGray);
		usersLabel = GUIFactory.createLabel();
		usersLabel.setText( getResource( "USERS"));
		usersTable = GUIFactory.createTable();
		int[] columns = { 0, 1, 2, 3 };
		usersTableModel = new UserTableModel( columns);
		usersTable.setModel( usersTableModel);
		int[] widths = { 100, 90, 80, 75 };
		for ( int i = 0; i < widths.length; i++) {
			usersTable.setPreferredColumnWidth( i, widths[i]);
		}
		usersScroll = GUIFactory.createScrollPane();
		usersScroll.setPreferredSize( new Dimension( 250, 125));
		usersScroll.setViewportView( usersTable);
		propertiesLabel = GUIFactory.createLabel();
		propertiesLabel.setText( getResource( "DMS_PROPERTIES"));
		propertiesTable = GUIFactory.createTable();
		String[] propertyColumns = new String[] { getResource( "NAME"), getResource( "VALUE")};
		propertiesModel = new PropertyTableModel( propertyColumns);
		propertiesTable.setModel( propertiesModel);
		int[] propertyWidths = { 125, 125 };
		for ( int i = 0; i < propertyWidths.length; i++) {
			propertiesTable.setPreferredColumnWidth( i, propertyWidths[i]);
		}
		propertiesScroll = GUIFactory.createScrollPane();
		propertiesScroll.setPreferredSize( new Dimension( 250, 125));
		propertiesScroll.setViewportView( propertiesTable);
	}

	/**
	 * Creates the dialog.
	 */
	protected void buildDialog() {
		super.buildDialog();
		CPanel main = GUIFactory.createPanel( new BorderLayout());
		main.add( buildSessionPanel(), BorderLayout.PAGE_START);
		main.add( buildInfoPanel(), BorderLayout.PAGE_END);
		// Must follow buildSessionPanel, which creates sessionIdLabel and passwordLabel; otherwise
		// those entries would be null.
		equalizeLabelWidths();
		addToCenter( main);

		// Fills the combo only after the layout exists and only from sessions already set.
		populateSessionCombo();
	}

	/**
	 * Creates panel with controls for the session id and password.
	 */
	private CPanel buildSessionPanel() {
		CPanel panel = GUIFactory.createPanel( new StackLayout( 2, 16, 8, 8));
		sessionIdLabel = GUIFactory.createLabel( getResource( "CLB_SESSION_ID"));
		panel.add( sessionIdLabel);
		panel.add( sessionCombo);
		passwordLabel = GUIFactory.createLabel( getResource( "CLB_PASSWORD"));
		panel.add( passwordLabel);
		CPanel passwordPanel = GUIFactory.createPanel( new BorderLayout( 8, 8));
		passwordPanel.add( passwordField, BorderLayout.CENTER);
		passwordPanel.add( colorButton, BorderLayout.LINE_END);
		panel.add( passwordPanel);
		CPanel controlPanel = GUIFactory.createPanel( new BorderLayout());
		controlPanel.setBorder( GUIFactory.createEmptyBorder( new Insets( 8, 0, 0, 0)));
		controlPanel.add( observerCheckBox, BorderLayout.LINE_START);
		CPanel total = GUIFactory.createPanel( new BorderLayout());
		total.setBorder( GUIFactory.createTitledBorder( getResource( "SESSION")));
		total.add( panel, BorderLayout.CENTER);
		total.add( controlPanel, BorderLayout.PAGE_END);
		return total;
	}

	/**
	 * Creates panel to display the session information for the selected session.
	 */
	private CPanel buildInfoPanel() {
		String title = getResource( "CLB_SESSION_INFORMATION");
		CTitledBorder border = GUIFactory.createTitledBorder( title);
		border = GUIFactory.createTitledBorder( title);
		infoPanel.setBorder( border);
		infoPanel.setLayout( new StackLayout( 2, 16, 8, 8));
		infoPanel.add( nameLabel);
		infoPanel.add( nameField);
		infoPanel.add( organizerLabel);
		infoPanel.add( organizerField);
		infoPanel.add( usersLabel);
		infoPanel.add( usersScroll);
		// The properties rows are added only when at least one session carries properties.
		if ( !hasNoProperties()) {
			infoPanel.add( propertiesLabel);
			infoPanel.add( propertiesScroll);
		}
		return infoPanel;
	}

	private void equalizeLabelWidths() {
		CLabel[] labels = new CLabel[] { sessionIdLabel, passwordLabel, nameLabel, organizerLabel, usersLabel };
		if ( !hasNoProperties()) {
			// Grows the array by one slot so propertiesLabel is sized along with the others.
			CLabel[] buffer = new CLabel[labels.length + 1];
			System.arraycopy( labels, 0, buffer, 0, labels.length);
			buffer[labels.length] = propertiesLabel;
			labels = buffer;
		}
		// Takes the largest width and height separately, so labels of 60x16 and 90x14 both become
		// 90x16 and the label columns line up.
		Dimension pref = new Dimension( 0, 0);
		for ( int i = 0; i < labels.length; i++) {
			Dimension size = labels[i].getPreferredSize();
			pref.width = Math.max( pref.width, size.width);
			pref.height = Math.max( pref.height, size.height);
		}
		for ( int i = 0; i < labels.length; i++) {
			labels[i].setPreferredSize( pref);
		}
	}

	/**
	 * Specific the sessions available for joining.
	 */
	public void setSessions( CollaborationSessionInfo[] array) {
		sessions = array;
	}

	private void populateSessionCombo() {
		if (( sessions == null) || ( sessions.length == 0)) {
			return;
		}

		String[] names = new String[sessions.length];
		for ( int i = 0; i < sessions.length; i++) {
			// A session with ID 42 and title Review is shown as "42 (Review)".
			names[i] = sessions[i].getSessionID().getSessionID() + " (" + sessions[i].getTitle() + ")";
		}
		for ( int i = 0; i < names.length; i++) {
			sessionCombo.addItem( names[i]);
		}
	}

	/**
	 * Specifies the currently logged-in user.
	 */
	public void setCurrentUser( User user) {
		currentUser = user;
	}

	/**
	 * Specifies the default color to use.
	 */
	public void setColor( Color color) {
		this.color = color;
	}

	/**
	 * Returns the color chosen by the user to make their annotations.
	 */
	public Color getColor2() {
		return color;
	}

	/**
	 * Returns the session ID the user has chosen to join.
	 */
	public CollaborationSessionID getSessionID2() {
		try {
			int i = sessionCombo.getSelectedIndex();
			// An index inside the array means a listed session was picked; otherwise the text was
			// typed and is parsed below.
			if (( i >= 0) && ( i < sessions.length)) {
				return sessions[i].getSessionID();
			} else {
				String value = ( String)sessionCombo.getCSelectedItem();
				if (( value != null) && !value.trim().equals( "")) {
					// Surrounding spaces are trimmed, so " 17 " yields session ID 17.
					return new CollaborationSessionID( Long.parseLong( value.trim()));
				}
			}
		} catch ( Exception e) {

			// the entered value is not a number
			Messages.debugMsg( "Entered session id is not integer");
			// Text that is not a number makes Long.parseLong throw, which ends up here as a null
			// result.
			return null;
		}
		// Reached when the typed text is null or blank.
		return null;
	}

	/**
	 * Computes a one-way hash of the entered password, or null if none was entered.
	 */
	public byte[] getPasswordHash() {

		char[] field = passwordField.getPassword();
		byte[] hash = null;
		if (( field != null) && ( field.length > 0)) {
			hash = Crypto.hash( field);
		}
		// Clears the password characters whether or not a hash was made, so an empty field still
		// returns null.
		Crypto.obliterate( field);
		return hash;
	}

	/**
	 * Returns whether the user has decided to participate in the session as an observer.
	 */
	public boolean isObserver() {
		return observerCheckBox.isSelected();
	}

	/**
	 * Specifies the Property collections corresponding to the sessions.
	 */
	public void setProperties( Hashtable[] array) {
		properties = array;
	}

	private boolean hasNoProperties() {
		// True when there is no array or every entry in it is null.
		if ( properties == null) {
			return true;
		}
		for ( int i = 0; i < properties.length; i++) {
			if ( properties[i] != null) {
				return false;
			}
		}
		return true;
	}

	private void showSession( int index) {

		// fetch the appropriate session
		CollaborationSessionInfo session = null;
		// An index outside the array, such as one for typed text, leaves session null, so the
		// fields below are blanked.
		if (( index >= 0) && ( index < sessions.length)) {
			session = sessions[index];
		}

		// set the name
		String name = "";
		if ( session != null) {
			name = session.getDocID().getDocName();
		}
		nameField.setText( name);

		// set the organizer
		if (( session != null) && ( session.getHost() != null)) {
			organizerField.setText( session.getHost().getDisplayName());
		} else {
			organizerField.setText( "");
		}

		// update the users
		updateUsers(( session != null) ? session.getUsers() : null);

		// skip if no properties
		if ( hasNoProperties()) {
			return;
		}

		// get the properties
		Hashtable props = null;
		// Guarded on its own because the properties array may be shorter than the sessions array.
		if (( index >= 0) && ( index < properties.length)) {
			props = properties[index];
		}

		// change the layout
		infoPanel.removeAll();
		if ( props == null) {
			infoPanel.add( nameLabel);
			infoPanel.add( nameField);
			infoPanel.add( organizerLabel);
			infoPanel.add( organizerField);
			infoPanel.add( usersLabel);
			infoPanel.add( usersScroll);
		} else {
			propertiesModel.setProperties( props);
			propertiesTable.setModel( propertiesModel);
			infoPanel.add( usersLabel);
			infoPanel.add( usersScroll);
			infoPanel.add( propertiesLabel);
			infoPanel.add( propertiesScroll);
		}
		infoPanel.invalidate();
		infoPanel.validate();
		// Resizes the dialog because the set of rows may have changed.
		pack();
	}

	private void updateUsers( User[] users) {
		// Invalidating and re-laying out the table makes the new rows appear.
		usersTableModel.setUsers( users);
		usersTable.invalidate();
		usersTable.updateLayout();
	}

	protected void dialogAction( ActionEvent e) {
		if ( e.getSource() == colorButton) {
			LayerColorDialog dialog = new LayerColorDialog( this);
			dialog.setSelectedColor( color);
			dialog.show();
			if ( dialog.getResult()) {
				// Keeps the earlier color if the color dialog is cancelled.
				color = dialog.getSelectedColor();
			}
		}
	}

	protected void buttonAction( int index) {
		if ( index == 0) {
			// The capacity check runs only for the first button and only for a listed session;
			// typed IDs skip it.
			int i = sessionCombo.getSelectedIndex();
			if (( i >= 0) && ( i < sessions.length)) {
				CollaborationSessionInfo info = sessions[i];
				UserID id = getPerformer().getCollaborationBean().getUser().getID();
				// Blocks joining a full session unless the current user is already a member, for
				// example 5 users with a maximum of 5 and the user not among them.
				if (( info.getUsers().length >= info.getMaxUsers()) && ( info.getUser( id) == null)) {
					showWarning( "ERROR_MAXUSERSREACHED", new String[] { info.getMaxUsers() + ""});
					return;
				}
			}
		}
		// Other buttons, and a first button that passes the check, fall through to the base
		// handling.
		super.buttonAction( index);
	}

	public void itemStateChanged( ItemEvent e) {
		// Acts only on SELECTED, since a combo change also fires DESELECTED for the previous item.
		if ( e.getStateChange() == ItemEvent.SELECTED) {

			// show the session information
			int i = sessionCombo.getSelectedIndex();
			showSession( i);

			// set the observer state
			updateObserverState( i);

			// set the color state
			updateColorState( i);
		}
	}

	private void updateObserverState( int index) {
		CollaborationSessionInfo session = getSessionInfo( index);
		boolean enable = true;
		if (( session != null) && ( currentUser != null)) {
			// A user who is already a member keeps their existing observer flag, and the box is
			// locked so it cannot be changed.
			User existing = session.getUser( currentUser.getID());
			if ( existing != null) {
				observerCheckBox.setSelected( existing.isObserver());
				enable = false;
			}
		}
		// Stays enabled when no session is selected or no current user is set.
		observerCheckBox.setEnabled( enable);
	}

	private void updateColorState( int index) {

		// check if the user is already in the session
		CollaborationSessionInfo session = getSessionInfo( index);
		boolean enable = false;
		if (( session != null) && ( currentUser != null)) {
			User existing = session.getUser( currentUser.getID());
			// Allows picking a color for a new member, or for an existing member whose layer color
			// is -1; this reads the user data as a PAN_LAYER.
			if (( existing == null) || ((( PAN_LAYER)existing.getUserData()).getColor() == -1)) {
				enable = true;
			}
		}
		colorButton.setEnabled( enable);
	}

	/**
	 * Returns null for an index outside the sessions array, including -1.
	 */
	private CollaborationSessionInfo getSessionInfo( int index) {
		if (( index >= 0) && ( index < sessions.length)) {
			return sessions[index];
		} else {
			return null;
		}
	}
}
