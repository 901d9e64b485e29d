/*
 * Shows the details of one or more collaboration sessions. setSessions chooses the subject
 * control: a read-only text field for exactly one session, otherwise a combo box listing every
 * title. It then calls construct() and fills in the data. Choosing a combo item calls showSession,
 * which copies the session's ID, document name, organizer and users into read-only fields and the
 * users table. It adds a properties table when that session has one. sessions and propertyTables
 * are parallel arrays, and both are indexed by the combo position. setProperties must run before
 * setSessions, because the single-session path calls showSession during setSessions and reads the
 * property tables there.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

/**
 * Dialog for displaying information about collaboration sessions.
 */
public final class SessionInfoDialog extends VueBasicDialog implements ItemListener
{  
	
	/**
	 * Resource keys of the dialog's buttons; only a close button is offered.
	 */
	private static final String[] buttonNames = {"CLOSE"};

	
	private CComboBox sessionCombo = null;
	private CTextField singleSessionField = null;

	private CollaborationSessionInfo[] sessions = null;

	/**
	 * True only when setSessions received exactly one session. buildSubjectPanel uses it to create
	 * either singleSessionField or sessionCombo, so only one of those two fields is ever non-null.
	 */
	private boolean singleSession = false;
	
	
	/**
	 * One optional table per session, at the same index as in sessions; a null entry means that
	 * session has no properties.
	 */
	private Hashtable[] propertyTables = null;


	private CLabel sessionIdLabel = null;
	private CTextField sessionIdField = null;

	private CLabel nameLabel = null;
	private CTextField nameField = null;

	private CLabel organizerLabel = null;
	private CTextField organizerField = null;

	private CLabel usersLabel = null;
	private CTable usersTable = null;
	private UserTableModel usersModel = null;
	private CScrollPane usersScroll = null;
		
	private CPanel infoPanel = null;

	private CLabel propertiesLabel = null;
	private CTable propertiesTable = null;
	private PropertyTableModel propertiesModel = null;
	private CScrollPane propertiesScroll = null;







	/**
	 * Constructor
	 */
	public SessionInfoDialog(Window win) 
	{
		super(win, "CLB_SESSION_INFORMATION", buttonNames, null, true);
		createComponents();
	}


	
	/**
	 * Create the individual components of the dialog.
	 */
	protected void createComponents()
	{
		infoPanel = GUIFactory.createPanel();

		sessionIdLabel = GUIFactory.createLabel();
		sessionIdLabel.setText(getResource("CLB_SESSION_ID"));
		sessionIdField = GUIFactory.createTextField();
		sessionIdField.setEditable(false);

		nameLabel = GUIFactory.createLabel();
		nameLabel.setText(getResource("FNAME"));
		
		nameField = GUIFactory.createTextField();
		nameField.setEditable(false);
		nameField.setBackground(Color.lightGray);
		nameField.setPreferredSize(new Dimension(250, 20));

		organizerLabel = GUIFactory.createLabel();
		organizerLabel.setText(getResource("CLB_SESSION_ORGANIZER"));
		
		organizerField = GUIFactory.createTextField();
		organizerField.setEditable(false);
		organizerField.setBackground(Color.lightGray);

		usersLabel = GUIFactory.createLabel();
		usersLabel.setText(getResource("USERS"));

		usersTable = GUIFactory.createTable();
		usersModel = new UserTableModel(new int[] {UserTableModel.COL_NAME, 
												   UserTableModel.COL_COLOR, 
												   UserTableModel.COL_STATUS, 
												   UserTableModel.COL_ROLES});
		usersTable.setModel(usersModel);

		// Preferred widths in the same order as the columns given to UserTableModel above: name,
		// color, status and roles.
		int[] colWidths = {100, 80, 65, 100};

		for (int i = 0; i < colWidths.length; i++) 
		{
			usersTable.setPreferredColumnWidth(i, colWidths[i]);
		}
		usersScroll = GUIFactory.createScrollPane();
		usersScroll.setPreferredSize(new Dimension(250, 125));
		usersScroll.setViewportView((Component) usersTable);

		propertiesLabel = GUIFactory.createLabel();
		propertiesLabel.setText(getResource("DMS_PROPERTIES"));

		propertiesTable = GUIFactory.createTable();

		String[] columns = new String[2];
		
		columns[0] = getResource("NAME");
		columns[1] = getResource("VALUE");

		// The properties model starts with zero rows and is filled per session in showSession.
		propertiesModel = new PropertyTableModel(columns);
		propertiesTable.setModel(propertiesModel);

		int[] widths = {125, 125};
		for (int i = 0; i < widths.length; i++) 
		{
			propertiesTable.setPreferredColumnWidth(i, widths[i]);
		}
		propertiesScroll = GUIFactory.createScrollPane();
		propertiesScroll.setPreferredSize(new Dimension(250, 125));
		propertiesScroll.setViewportView((Component) propertiesTable);
	}




	/**
	 * build the dialog.  This dialog shows a panel with a Close button.
	 */
	protected void buildDialog()
	{
		super.buildDialog();

		buildSubjectPanel();

		buildInfoPanel();
	}




	/**
	 * Build the sessions combo.  The user selects which session to view the 
	 * information on.
	 */
	private void buildSubjectPanel()
	{
		
		CPanel panel = GUIFactory.createPanel();

		panel.setLayout(new BorderLayout(5, 5));

		panel.setBorder(GUIFactory.createTitledBorder(getResource("CLB_SESSION_SUBJECT")));
		
		// singleSession must already be set here, which setSessions does before it calls
		// construct().
		if (singleSession)
		{
			singleSessionField = GUIFactory.createTextField();
			singleSessionField.setEditable(false);
			panel.add((Component) singleSessionField, BorderLayout.CENTER);
		}
		else
		{
			sessionCombo = GUIFactory.createComboBox();
			sessionCombo.setEditable(false);

			// add listener for item changes.
			sessionCombo.addItemListener(this);
			panel.add((Component) sessionCombo, BorderLayout.CENTER);
		}

		addToCenter(panel, BorderLayout.PAGE_START);
	}




	

	/**
	 * Build the panel that displays the session information.
	 */
	private void buildInfoPanel()
	{
		String title = getResource("CLB_SESSION_INFORMATION");

		GUIFactory.createTitledBorder(title);
		CTitledBorder border = GUIFactory.createTitledBorder(title);
		infoPanel.setBorder(border);

		infoPanel.setLayout(new StackLayout(2, 
											16,
											20, 
											20));

		infoPanel.add((Component) sessionIdLabel);
		infoPanel.add((Component) sessionIdField);
		infoPanel.add((Component) nameLabel);
		infoPanel.add((Component) nameField);
		infoPanel.add((Component) organizerLabel);
		infoPanel.add((Component) organizerField);
		infoPanel.add((Component) usersLabel);
		infoPanel.add((Component) usersScroll);

		// The properties rows appear only if at least one session has a property table;
		// showSession rebuilds this list per session later.
		if(!hasNoProperties())
		{
			infoPanel.add((Component) propertiesLabel);
			infoPanel.add((Component) propertiesScroll);
		}

		addToCenter(infoPanel, BorderLayout.PAGE_END);
	}




	
	/**
	 * Fill up the sessions combo with the passed in sessions.
	 */ 
	public void setSessions(CollaborationSessionInfo[] sessionInfoArray) 
	{
		// A null array leaves the dialog unbuilt; an empty array yields a combo with no items.
		if(sessionInfoArray == null) return;

		sessions = sessionInfoArray;

		if (sessions.length == 1) 
		{
			singleSession = true;
		}
		// The code below uses singleSessionField or sessionCombo, which only buildSubjectPanel
		// creates, so construct() must come first.
		construct();

		if(singleSession)
		{
			singleSessionField.setText(sessions[0].getTitle());
			showSession(0);
		}
		else
		{
			String[] items = new String[sessions.length];

			for (int i = 0; i < sessions.length; i++) 
			{
				items[i] = sessions[i].getTitle();
			}

			boolean matchFound = false;
			
			//check for duplication
			for (int i = 0; i < items.length; i++) 
			{
				// Reset for each i, so only titles with a later duplicate get a suffix here;
				// earlier duplicates were already renamed from an earlier i.
				matchFound = false;
				for (int j = (i + 1); j < items.length; j++) 
				{
					if (items[i].equals(items[j])) 
					{
						items[j] = items[j] + " (" + sessions[j].getHost().getDisplayName() + ")";
						matchFound = true;
					}
				}
				if (matchFound) 
				{
					items[i] = items[i] + " (" + sessions[i].getHost().getDisplayName() + ")";
				}
			}

			// Items are added in the same order as sessions, so a combo index is also a valid
			// index into sessions and propertyTables.
			for (int i = 0; i < items.length; i++) 
			{			
				sessionCombo.addItem(items[i]);
			}
		}
	}




	/**
	 * @param propertyTables Hashtable[]
	 */
	public void setProperties(Hashtable[] propertyTables)
	{
		this.propertyTables = propertyTables;
	}




	/**
	 * @return boolean
	 */
	private boolean hasNoProperties()
	{
		// Counts as empty when the array is missing or when every element is null.
		if(propertyTables == null) return true;

		for (int i = 0; i < propertyTables.length; i++)
		{
			if(propertyTables[i] != null) return false;
		}
		return true;
	}

	


	/**
	 * Fill up the session page with the given session information.
	 */
	private void showSession(int index)
	{
		CollaborationSessionInfo selectedSession = sessions[index];

		// A null slot leaves the fields showing the previously displayed session.
		if(selectedSession == null) return;

		// The session ID is optional; if it is absent, the field keeps its earlier text.
		if (selectedSession.getSessionID() != null) 
		{
			// add the session ID to the session page.			

			sessionIdField.setText("" + selectedSession.getSessionID().getSessionID());
		}
	
		nameField.setText(selectedSession.getDocID().getDocName());
		if (selectedSession.getHost() != null) 
		{
			organizerField.setText(selectedSession.getHost().getDisplayName());
		}		
		
		setUsers(selectedSession.getUsers());	

		// With no property tables at all, the layout from buildInfoPanel already matches, so no
		// rebuild is needed.
		if(hasNoProperties()) return;		

		
		// Uses the same index as sessions; this assumes propertyTables is at least as long as
		// sessions.
		Hashtable properties = propertyTables[index];

		// The panel is cleared and refilled in full so the properties rows can be dropped or added
		// for each session, while the StackLayout order of the other rows is kept.
		infoPanel.removeAll();

		if(properties == null)
		{
			infoPanel.add((Component) sessionIdLabel);
			infoPanel.add((Component) sessionIdField);
			infoPanel.add((Component) nameLabel);
			infoPanel.add((Component) nameField);
			infoPanel.add((Component) organizerLabel);
			infoPanel.add((Component) organizerField);
			infoPanel.add((Component) usersLabel);
			infoPanel.add((Component) usersScroll);
		}
		else
		{
			propertiesModel.setProperties(properties);
			propertiesTable.setModel(propertiesModel);
			infoPanel.add((Component) sessionIdLabel);
			infoPanel.add((Component) sessionIdField);
			infoPanel.add((Component) nameLabel);
			infoPanel.add((Component) nameField);
			infoPanel.add((Component) organizerLabel);
			infoPanel.add((Component) organizerField);
			infoPanel.add((Component) usersLabel);
			infoPanel.add((Component) usersScroll);
			infoPanel.add((Component) propertiesLabel);
			infoPanel.add((Component) propertiesScroll);
		}  

		// The panel is revalidated and the dialog re-packed so its size follows whether the
		// properties table was added.
		infoPanel.invalidate();
		infoPanel.validate();
		pack();
	}
	




	/**
	 * Fill up the users page with the given user information.
	 */
	private void setUsers(User[] users)
	{
		usersModel.setUsers(users);

		// The layout is refreshed after the model changes, because the row count can differ from
		// the previous session.
		usersTable.invalidate();
		usersTable.updateLayout();
	}




	/**
	 * Manage item selection events from the session combo.
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		// get the new selection from the combo
		if (evt.getStateChange() == ItemEvent.SELECTED) 
		{
			showSession(sessionCombo.getSelectedIndex());
		}
	}




	/**
	 * Get the session that the user selected.
	 */
	public CollaborationSessionInfo getSelectedSession()
	{
		int index;
		// In single-session mode there is no combo, so the only session is returned.
		if(singleSession)
		{
			index = 0;
		}
		else
		{
			index = sessionCombo.getSelectedIndex();
		}

		return sessions[index];
	}
}
