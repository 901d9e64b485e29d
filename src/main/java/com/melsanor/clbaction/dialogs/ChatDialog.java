/*
 * Non-modal, resizable chat window with a read-only rich text log, a message field and send
 * button, a choice between all users and selected users, and an optional users panel on the west
 * side. Typed messages go to the ClbActionChat passed in, with recipient IDs taken from a
 * ClbActionShowUsers list when selected users is chosen. Collaboration events are forwarded to
 * that users list. Every write to the log and the print job lock on the editor. Menu and popup
 * items are told apart in actionPerformed by the component name each one is given.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.clbaction.ClbActionChat;
import com.melsanor.clbaction.ClbActionShowUsers;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.dialogs.VueDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CResizer;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ChatDialog extends VueDialog
		implements ActionListener
{
	private CRTFEditorPane	editor			= null;
	private CTextField		messageField	= null;
	private CButton			sendButton		= null;
	/**
	 * Static, so whether the users panel is shown carries over to the next ChatDialog built;
	 * buildUsersPanel reads it.
	 */
	private static boolean	usersVisible	= false;
	private CPanel			usersPanel		= null;
	private ClbActionShowUsers		usersAction = null;
	private ClbActionChat			chatAction	= null;
	private CRadioButton	allUsersButton	= null;
	private CRadioButton	selectedUsersButton	= null;
	private CCheckBoxMenuItem usersMenuItem	= null;
	
	public ChatDialog(Window parent, String title, ClbActionChat inAction )
	{
		super(parent);
		setModal(false);
		chatAction = inAction;
		setResizable(true);
		// Order matters: buildContent creates editor and messageField, which the menus, popup and
		// window listener use, and usersPanel must exist before the menu item can toggle it.
		buildContent();
		buildUsersPanel();
		buildMenuBar();
		buildPopupMenu();
		// Whenever the window becomes active, keyboard focus returns to the message field.
		addWindowListener(new WindowAdapter()
		{
			public void windowActivated(WindowEvent e)
			{
				messageField.requestFocus();
			}
		});	
		setTitle( title );
		setLocation(20,20);
		pack();
	}
	
	public void actionPerformed(ActionEvent action)
	{
		Object source = action.getSource();
		// Enter in the message field and the send button both send.
		if (source == messageField || source == sendButton)
		{
			sendMessage();
		}
		else if (source == selectedUsersButton)
		{
			// Only switching on shows the panel and ticks the Users menu item; picking all users
			// leaves the panel as it is.
			if (selectedUsersButton.isSelected())
			{
				setUsersVisible(true);
				usersMenuItem.setSelected(true);
			}
		}
		else if (source instanceof CMenuItem)
		{
			// Plain items are matched on the name set in createMenuItem or buildMenuBar; COPY
			// items are built by the editor and get no listener from createMenuItem.
			if ( ((CMenuItem)source).getName().equals("file_send_message") )
				sendMessage();
			else if ( ((CMenuItem)source).getName().equals("file_print") )
				printChat();
			else if ( ((CMenuItem)source).getName().equals("file_quit") )
				close();
			else if ( ((CMenuItem)source).getName().equals("edit_clear") )
				clearText();
			else if (((CMenuItem)source).getName().equals("edit_select_all"))
				editor.selectAll();
			else if (((CMenuItem)source).getName().equals("edit_search"))
			{
				editor.requestFocus();
				new FindDialog(this, editor).show();
			}
			else if ( ((CMenuItem)source).getName().equals("options_users") )
			{
				// Only usersMenuItem carries this name, so the cast holds; its tick state decides
				// whether the panel shows.
				setUsersVisible( ((CCheckBoxMenuItem)source).getState() );
			}
		}
	}
	
	public void appendText(String text)
	{
		// Editing is switched on only for the append and off again, so the user cannot type into
		// the log; the lock keeps this from interleaving with clearing or printing.
		synchronized(editor) 
		{
			editor.setEditable(true);
			editor.append(text);
			editor.setEditable(false);
		}
	}
	
	public void appendPlainText(String text)
	{
		appendStyledText(text, null, null);
	}
	
	public void appendStyledText(String text, Color color, Font font)
	{
		synchronized(editor)
		{
			editor.setEditable(true);
			editor.append(text, color, font);
			editor.setEditable(false);			
		}
	}
	
	public void clearText()
	{
		synchronized(editor)
		{
			editor.setEditable(true);
			editor.setRTF(null);
			editor.setEditable(false);
		}
	}
	
	public void printChat()
	{
		// Printing is queued as a Job on the active bean's root job group instead of running
		// inline; doWork holds the editor lock so no append or clear changes the text mid-print.
		getFrame().getActiveVueBean().getRootJobGroup().add(
			new Job("ChatPrint") 
			{
				public void doWork()
				{
					synchronized(editor)
					{
						editor.printText();
					}
				}
			});
	}
	
	private void sendMessage()
	{
		// Only an exactly empty field is skipped; a message of spaces is still sent, and the field
		// is cleared before sending.
		if (!messageField.getText().equals(""))
		{
			String message = messageField.getText();
			messageField.setText("");
			// users stays null unless selected users is chosen and the list has at least one
			// selection; two selected users, for example, give a two-element ID array in list
			// order.
			UserID[] users = null;
			if (usersAction!=null)
			{
				if (selectedUsersButton.isSelected())
				{
					User[] selectedUsers = usersAction.getSelectedUsers();
					if ( selectedUsers != null && selectedUsers.length > 0)
					{
						users = new UserID[ selectedUsers.length ];
						for (int i=0; i<selectedUsers.length; i++)
							users[ i ] = selectedUsers[ i ].getID();
					}
				}
			}
			chatAction.sendMessage(message, users);
		}
		// Focus goes back to the field so the next message can be typed at once.
		if (!messageField.hasFocus())
			messageField.requestFocus();
	}
	
	/**
	 * Label, icon and tool tip are the first three parts of the resource entry, in that order,
	 * with inDefaultText used when the label is missing. A non-null inEditor makes the editor
	 * build a rich text item by name and adds no listener; otherwise a plain item gets inName as
	 * its component name, which actionPerformed matches on, plus inListener if given.
	 */
	private CMenuItem createMenuItem(
					CRTFEditorPane inEditor,
					String		inName, 
					String		inResourceKey,
					String		inDefaultText,
					ActionListener inListener )
	{
		CMenuItem iMenuItem = null;
		StringBuffer iBuff 
				= Resources.loadStringBuffer( inResourceKey, "VueFrame" );
		String text = ( iBuff != null ) ? Resources.nextPart( iBuff ) : null;
		String icon = ( iBuff != null ) ? Resources.nextPart( iBuff ) : null;
		String toolTip = ( iBuff != null ) ? Resources.nextPart( iBuff ) : null;
		if (text==null)
			text = inDefaultText;

		if (inEditor!=null)
		{
			//create a rich text menu item
			iMenuItem = editor.createMenuItem(inName);
			chatAction.setupAbstractButton(iMenuItem, text, icon, toolTip);
		}
		else
		{
			//create a regular menu item
			iMenuItem = GUIFactory.createMenuItem();
			chatAction.setupAbstractButton(iMenuItem, text, icon, toolTip);
			iMenuItem.setName( inName );
			if (inListener != null)
				iMenuItem.addActionListener( inListener );
		}
		return iMenuItem;
	}
	
	/**
	 * Each menu label falls back to an English default when its frame resource is missing; item
	 * names passed here must match the strings tested in actionPerformed.
	 */
	private void buildMenuBar()	 
	{
		CMenuBar menuBar = GUIFactory.createMenuBar();
		String iKey;
		//Create File Menu
		String menuLabel;
		CMenu iFileMenu = createMenu("file_menu");
		iKey = "CLB_FILE";
	   	menuLabel = Resources.loadFrameString(iKey);
		if (menuLabel==null)
			menuLabel = "File";
	   	chatAction.setupAbstractButton(iFileMenu, menuLabel, null, null);
       	//Add File items
	   	iFileMenu.add(	createMenuItem( 
	   			null,
	   			"file_send_message", 
	   			"CLB_FILE_SEND_MESSAGE", 
	   			"Send Message", 
	   			this) );
      	iFileMenu.add(	createMenuItem( 
	   			null,
	   			"file_print", 
	   			"FILE_PRINT", 
	   			"Print", 
	   			this) );
      	iFileMenu.add(	createMenuItem( 
	   			null,
	   			"file_quit", 
	   			"CLB_FILE_QUIT", 
	   			"Quit", 
	   			this) );
       	menuBar.add(iFileMenu);
		//Create Edit Menu
	   	CMenu iEditMenu = createMenu("edit_menu");
		iKey = "CLB_EDIT";
	   	menuLabel = Resources.loadFrameString(iKey);
		if (menuLabel==null)
			menuLabel = "Edit";
	   	chatAction.setupAbstractButton(iEditMenu, menuLabel, null, null);
      	//Add edit items
	   	iEditMenu.add( createMenuItem( 	
	   			editor, 
	   			"COPY", 
	   			"EDIT_COPY", 
	   			"Copy", 
	   			this) );
      	iEditMenu.add( createMenuItem( 
	   			null, 
	   			"edit_clear", 
	   			"CLB_EDIT_CLEAR", 
	   			"Clear", 
	   			this) );
      	iEditMenu.add( createMenuItem( 
	   			null, 
	   			"edit_search", 
	   			"EDIT_SEARCH", 
	   			"Search...", 
	   			this) );
      	iEditMenu.add( createMenuItem( 
	   			null, 
	   			"edit_select_all", 
	   			"CLB_EDIT_SELECT_ALL", 
	   			"Select All", 
	   			this) );
       	menuBar.add(iEditMenu);
       	//Create Options menu
       	CMenu optionsMenu = createMenu("options_menu");
       	String label = Resources.loadFrameString("CLB_OPTIONS");
       	label = (label!=null) ? (label) : ("Options");
       	chatAction.setupAbstractButton(optionsMenu, label, null, null);
       	//add options items
       	usersMenuItem = GUIFactory.createCheckBoxMenuItem();
       	label = Resources.loadFrameString("CLB_OPTIONS_USERS");
       	label = (label!=null) ? (label) : ("Users");
       	chatAction.setupAbstractButton(usersMenuItem, label, null, null);
       	usersMenuItem.setName("options_users");
       	usersMenuItem.addActionListener(this);
       	optionsMenu.add( usersMenuItem );
       	menuBar.add(optionsMenu);
       	
       	getCRootPane().setCMenuBar(menuBar);
 
	}
	
	private void buildPopupMenu() 
	{
		// Mirrors the Edit items plus Print with the same item names, so actionPerformed handles
		// the popup and the menu bar alike.
		CPopupMenu chatMenu = GUIFactory.createPopupMenu();
      	chatMenu.add(createMenuItem( 	
	   			editor, 
	   			"COPY", 
	   			"CLB_EDIT_COPY", 
	   			"Copy", 
	   			this) );
      	chatMenu.add( createMenuItem( 
	   			null, 
	   			"edit_clear", 
	   			"CLB_EDIT_CLEAR", 
	   			"Clear", 
	   			this) );
      	chatMenu.add( createMenuItem( 
	   			null, 
	   			"edit_search", 
	   			"EDIT_SEARCH", 
	   			"Search...", 
	   			this) );
      	chatMenu.add( createMenuItem( 
	   			null, 
	   			"edit_select_all", 
	   			"CLB_EDIT_SELECT_ALL", 
	   			"Select All", 
	   			this) );
      	chatMenu.add( createMenuItem( 
	   			null, 
	   			"file_print", 
	   			"CLB_FILE_PRINT", 
	   			"Print", 
	   			this) );
      	// The popup opens only on the log, through the platform's popup trigger.
      	editor.addMouseListener(new RMBListener(chatMenu));
	}
	
	private void buildContent()
	{
		editor = GUIFactory.createRTFEditorPane();
		editor.setForeground(Color.black);
		Component editorView = (Component)editor;
		// The editor is wrapped in a scroll pane only when it does not already report being
		// scrolled.
		if (!editor.isScrolled())
		{
			CScrollPane scroll = GUIFactory.createScrollPane();
			scroll.setViewportView((Component)editor);
			editorView = (Component)scroll;
		}
		CPanel textPanel = GUIFactory.createPanel();
		textPanel.setPreferredSize(new Dimension(450,300));
		String title = Resources.loadFrameString("CLB_CHAT_MESSAGES");
		if (title == null)
			title = "Chat Messages";
		textPanel.setBorder(GUIFactory.createTitledBorder(title));
		textPanel.setLayout( new BorderLayout() );
		textPanel.add( editorView, BorderLayout.CENTER );
		getContentPane().add(BorderLayout.CENTER, (Component)textPanel);
		
		CPanel messagePanel = GUIFactory.createPanel();
		title = Resources.loadFrameString("CLB_CHAT_SEND_MESSAGE_TO");
		if (title==null)
			title = "Send message to:";
		messagePanel.setBorder(GUIFactory.createTitledBorder(title));
		messagePanel.setLayout(new BorderLayout());
		CButtonGroup group = GUIFactory.createButtonGroup();
		allUsersButton = createRadioButton("CLB_ALL_USERS");
		selectedUsersButton = createRadioButton("CLB_SELECTED_USERS");
		selectedUsersButton.addActionListener(this);
		group.add(allUsersButton);
		group.add(selectedUsersButton);
		// All users is the default recipient choice.
		allUsersButton.setSelected(true);
		CPanel buttonPanel = GUIFactory.createPanel();
		buttonPanel.setLayout(new StackLayout(2, 
				16, 
				4, 4));
		buttonPanel.add((Component)allUsersButton);
		buttonPanel.add((Component)selectedUsersButton);
		messagePanel.add((Component)buttonPanel, BorderLayout.PAGE_START);
		
		messageField = GUIFactory.createTextField();
		messageField.addActionListener(this);
		messagePanel.add((Component)messageField, BorderLayout.CENTER);
		sendButton = GUIFactory.createButton();
		StringBuffer buff = Resources.loadFrameStringBuffer("CLB_CHAT_SEND");
		// The button text is the first part of the CLB_CHAT_SEND entry.
		sendButton.setText(Resources.nextPart(buff));
		sendButton.addActionListener(this);
		messagePanel.add((Component)sendButton, BorderLayout.LINE_END);
		getContentPane().add(BorderLayout.SOUTH, (Component)messagePanel);
	}
	
	private void buildUsersPanel() 
	{   
		usersPanel = GUIFactory.createPanel();
		usersPanel.setLayout(new BorderLayout());
		usersPanel.setPreferredSize(new Dimension(150,300));	
		
		CPanel internalPanel = GUIFactory.createPanel();
		String title = Resources.loadFrameString("CLB_OPTIONS_USERS");
		if (title == null)
			title = "Users";
		internalPanel.setBorder(GUIFactory.createTitledBorder(title));
		internalPanel.setLayout(new BorderLayout());
		// The users list lives in internalPanel; sendMessage reads the selected users from this
		// action.
		usersAction = new ClbActionShowUsers();
		usersAction.setFrame( getFrame() );
		usersAction.addViewToContext(internalPanel);
		usersPanel.add((Component)internalPanel, BorderLayout.CENTER);
				
		CResizer resizer = GUIFactory.createResizer();
		resizer.setBackground(getBackground().brighter());
		resizer.setBorder(GUIFactory.createEtchedBorder());
		// After the resizer is released, the editor and dialog are laid out again so the log fills
		// the new space; consumed events are ignored.
		resizer.addMouseListener(new MouseAdapter() 
		{
			public void mouseReleased(MouseEvent e)
			{
				if (e.isConsumed()) 
					return;

				editor.invalidate();
				invalidate();
				editor.validate();
				validate();				
			}
		});
		usersPanel.add((Component)resizer, BorderLayout.LINE_END);
		// When an earlier dialog left the panel visible, the flag is cleared first, since
		// setUsersVisible returns early on an unchanged state; calling it then actually adds the
		// panel.
		if (usersVisible)
		{
			usersVisible = false;
			setUsersVisible(true);
		}
	}
	
	/**
	 * Every event reaches the users list first; event code 21 also appends a line break to the
	 * log.
	 */
	public void onCollaborationEvent(CollaborationEvent collaborationEvent)
	{
		if (usersAction!=null)
			usersAction.onCollaborationEvent(collaborationEvent);
		switch (collaborationEvent.getEvent())
		{
			case 21:
				appendNewLine();		
			break;
		}
	}
	
	private void appendNewLine()
    {
    	String newLine = "\n";
    	appendPlainText(newLine);
    }
	
	/**
	 * Adds or removes usersPanel on the west side and lays the dialog out again; a call matching
	 * the current flag does nothing.
	 */
	private void setUsersVisible(boolean inbVisible)
	{
		if (usersVisible == inbVisible)
			return;
		if (inbVisible)
			getContentPane().add(BorderLayout.WEST, (Component)usersPanel);
		else
			getContentPane().remove((Component)usersPanel);
		usersVisible = inbVisible;
		invalidate();
		validate();
	}
	
	private final CIcon loadIcon( String inResourceKey )
	{
		CIcon iIcon = null;
		try 
		{
			StringBuffer sb = Resources.loadFrameStringBuffer(inResourceKey);
			Resources.nextPart(sb);
			String sIcon = Resources.nextPart(sb);
			iIcon = IconCache.loadIcon(sIcon);
		}
		catch (Exception e)
		{
		}
		return iIcon;
	}
	
	/**
	 * The menu text starts as the internal name; buildMenuBar then passes the localized label to
	 * setupAbstractButton.
	 */
	protected CMenu createMenu(String inName)
	{
		CMenu menu = GUIFactory.createMenu();
		menu.setText(inName);
		return menu;
	}
	
	/**
	 * Uses the frame resource for inKey as text, falling back to the key itself when the lookup
	 * throws or returns null; the action command is the same text.
	 */
	private CRadioButton createRadioButton(String inKey)
	{
		String text = inKey;
		CRadioButton iButton = GUIFactory.createRadioButton();	
		try
		{
			text = Resources.loadFrameString(inKey);
		}
		catch (Exception e)
		{
		}
		if (text==null)
			text = inKey;
		iButton.setText(text);
		iButton.setActionCommand(text);
		return iButton;
	}
	
    
	///////////////////////////////////////////////////////////////////////////
	// INNER CLASS RMBListener
	//////////////////////////////////////////////////////////////////////////
	private static class RMBListener extends MouseAdapter
	{
	    /**
	     * The popup to show; when null, the listener never opens anything.
	     */
	    CPopupMenu menu = null;

	    public RMBListener( CPopupMenu inPopup )
	    {
			menu = inPopup;
	    }

	    /**
	     * Both press and release are checked because AWT reports the popup trigger on press on
	     * some platforms and on release on others.
	     */
	    public void mousePressed(MouseEvent e)
	    {
			if (e.isConsumed()) return;
			maybeShowPopup(e);
	    }

	    public void mouseReleased(MouseEvent e)
	    {
			if (e.isConsumed()) return;
			maybeShowPopup(e);
	    }

	    private void maybeShowPopup(MouseEvent e)
	    {
			if (e.isPopupTrigger() && menu!=null)
			    menu.show(e.getComponent(), e.getX(), e.getY());
	    }
	};
}
