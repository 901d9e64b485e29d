package com.melsanor.jvueserver.console;

import com.melsanor.core.DocID;
import com.melsanor.core.SessionID;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvueserver.AdminManager;
import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.event.ServerEventListener;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.DocInfo;
import com.melsanor.jvueserver.util.ServerInfo;
import com.melsanor.jvueserver.util.SessionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.text.Document;

/**
 * JVue Console frame class
 */
public class JVueServerFrame extends JFrame implements ServerEventListener, MouseListener
{
	// Background colors for the process states 10 to 14, in that order
	private static final Color[] stateColors = new Color[] { Color.red, Color.yellow, Color.green, Color.black, Color.gray };

	// Frame/layout constants
	public static final Insets EMPTY_BORDER_INSETS = new Insets(5,5,5,5);
	public static final Border DEFAULT_EMPTY_BORDER = new EmptyBorder(EMPTY_BORDER_INSETS);
	public static final Dimension BTN_PROCESS_SIZE = new Dimension(20, 20);
	public static final Insets BTN_PROCESS_INS = new Insets(0, 0, 0, 0);
	public static final Dimension SCROLL_MIN_SIZE = new Dimension(100, 100);
	public static final Dimension SCROLL_PREF_SIZE = new Dimension(250, 200);
	public static final Dimension OUTPUT_PREF_SIZE = new Dimension(150, 200);

	public static final Dimension FRAME_SIZE = new Dimension(250, 300);

	// String constants for button labels
	public static final String KEY_SHUTDOWN = "Shutdown";
	public static final String KEY_REFRESH = "Refresh";
	public static final String KEY_CACHE = "Metafile";
	public static final String KEY_DIAGNOSTICS = "Diagnostics";
	public static final String[] BUTTON_LIST = new String[] { KEY_SHUTDOWN, KEY_REFRESH, KEY_DIAGNOSTICS };

	// Data display variables
	private final SessionTableModel m_statusModel = new SessionTableModel();
	private final JTable m_statusTable = new JTable(m_statusModel);
	private final JLabel m_totalSessions = new JLabel(" ");
	private final JLabel m_totalHandles = new JLabel(" ");
	private final JTextArea m_output = new JTextArea("");
	
	private final JPanel m_processStat = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));

	// Button controls
	private final Hashtable m_buttons = new Hashtable();
	private final Hashtable m_btnListeners = new Hashtable();
	private ActionListener m_processUpdater = null;

	// other properties
	private AdminManager m_adminManager = null;  
	private boolean m_sessionCloseAllowed = false;
	private String m_hostName = "";

	private boolean m_metafileGeneratorEnabled = false;

	/**
	 * Console logging
	 */
	private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.console");

	/**
	 * Construct new server's console frame
	 */
	public JVueServerFrame()
	{        
		setTitle("AutoVue Server");
		// Closing the console window exits the whole JVM.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}
	
	private static JVueLogger getLogger()
	{
		return logger;
	}

	/**
	 * Sets AdminManager IF
	 * 
	 * @param adminManager
	 */
	public void setAdminManager(AdminManager adminManager)
	{
		m_adminManager = adminManager;
	}


	/**
	 * Returns AdminManager
	 * 
	 * @return AdminManager
	 */
	private AdminManager getAdminManager()
	{
		return m_adminManager;
	}

	/**
	 * Allow closing of sessions?
	 * 
	 * @param allowed
	 */
	public void setSessionCloseAllowed(boolean allowed)
	{
		m_sessionCloseAllowed = allowed;
	}

	/**
	 * Allow closing of sessions?
	 * 
	 * @return allowed
	 */
	private boolean isSessionCloseAllowed()
	{
		return m_sessionCloseAllowed;
	}

	/*
	 * Mode for the metafile generator button
	 * @param mode
	 */public void setMetafileGeneratorEnabled(boolean mode)
	{
		m_metafileGeneratorEnabled = mode;
	}

	private boolean isMetafileGeneratorEnabled()
	{
		return m_metafileGeneratorEnabled;
	}	

	/**
	 * Set host to report.
	 * 
	 * @param hostName
	 */
	public void setHostName(String hostName)
	{
		m_hostName = hostName;
	}

	// --------------- Utility methods ----------------
	/**
	 * Places component into container under gridbag constraints
	 */
	private void addComponent(JComponent cont, JComponent c, GridBagLayout gbl, GridBagConstraints gbc)
	{
		gbl.setConstraints(c, gbc);
		cont.add(c);
	}

	/**
	 * Creates the pane with the session and document totals
	 */
	private JPanel createStatPane()
	{
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel pane = new JPanel(gbl);

		pane.setBorder(new EmptyBorder(new Insets(5, EMPTY_BORDER_INSETS.right + 2, 5,
				EMPTY_BORDER_INSETS.right + 2)));

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;

		// Big box
		gbc.weighty = 1;
		// These big-box settings are overwritten below before any component is added, so they have
		// no effect.
		gbc.gridheight = 6;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		// Mini boxes
		gbc.weighty = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		addComponent(pane, m_totalSessions, gbl, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(pane, m_totalHandles, gbl, gbc);

		return pane;
	}


	/**
	 * Sets column widths; values not greater than zero are ignored
	 * 
	 * @param table
	 * @param column
	 * @param min
	 * @param pref
	 * @param max
	 */
	public void setColumnWidth(JTable table, int column, int min, int pref, int max)
	{
		TableColumn c = table.getColumnModel().getColumn(column);

		if (min > 0)
		{
			c.setMinWidth(min);
		}
		if (pref > 0)
		{
			c.setPreferredWidth(pref);
		}
		if (max > 0)
		{
			c.setMaxWidth(max);
		}
	}

	/** 
	 * Called to set up the GUI
	 */
	public void setupFrame()
	{
		Container cont = getContentPane();
		cont.setLayout(new BorderLayout());
		if (cont instanceof JComponent)
		{
			((JComponent) cont).setBorder(DEFAULT_EMPTY_BORDER);
		}

		// STATUS TABLE
		// Put table into scrollpane.
		m_statusTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		setColumnWidth(m_statusTable, 0, -1, 200, -1); // min, pref, max (widths)
		setColumnWidth(m_statusTable, 1, 50, 75, -1);
		setColumnWidth(m_statusTable, 2, 50, 100, -1);

		JScrollPane scroll = new JScrollPane(m_statusTable);
		scroll.setBorder(new TitledBorder("Server Load"));
		scroll.setMinimumSize(SCROLL_MIN_SIZE);
		scroll.setPreferredSize(SCROLL_PREF_SIZE);

		// Set the background of the table to be white.
		m_statusTable.getParent().setBackground(Color.white);

		// And make it have no highlighted borders.
		m_statusTable.setShowGrid(false);

		m_statusTable.addMouseListener(this);

		JPanel top = new JPanel(new BorderLayout());

		JPanel pane = createStatPane();

		JPanel quad = new JPanel(new BorderLayout());
		top.setMinimumSize(SCROLL_PREF_SIZE);
		m_processStat.setBorder(new TitledBorder("Processes"));
		quad.add(pane, BorderLayout.CENTER);
		quad.add(m_processStat, BorderLayout.PAGE_END);

		top.add(scroll, BorderLayout.CENTER);
		top.add(quad, BorderLayout.PAGE_END);

		// OUTPUT
		m_output.setEditable(false);
		JScrollPane scroll2 = new JScrollPane(m_output);
		scroll2.setBorder(new TitledBorder("Output"));
		scroll2.setMinimumSize(SCROLL_MIN_SIZE);
		scroll2.setPreferredSize(OUTPUT_PREF_SIZE);
		scroll2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, scroll2);

		// BUTTONS
		JPanel stack = new JPanel();
		stack.setBorder(new EmptyBorder(new Insets(EMPTY_BORDER_INSETS.top * 2,
				EMPTY_BORDER_INSETS.left, EMPTY_BORDER_INSETS.bottom, EMPTY_BORDER_INSETS.right)));

		for (int i = 0; i < BUTTON_LIST.length; i++)
		{
			JButton btn = new JButton(BUTTON_LIST[i]);
			// Buttons stay disabled until setButtonListener gives them a listener.
			btn.setEnabled(false);
			m_buttons.put(BUTTON_LIST[i], btn);
			stack.add(btn);
		}

		// This must be set before setupFrame, because the Metafile button is only created here.
		if (isMetafileGeneratorEnabled())
		{
			JButton btn = new JButton(KEY_CACHE);
			btn.setEnabled(false);
			m_buttons.put(KEY_CACHE, btn);
			stack.add(btn);			
		}

		// SHUTDOWN/DIAGNOSTICS
		int cnt = stack.getComponentCount();
		// StackLayout needs at least one component. BUTTON_LIST always provides three.
		if (cnt > 0)
		{
			stack.setLayout(new StackLayout(1, EMPTY_BORDER_INSETS.left, EMPTY_BORDER_INSETS.left * 4, EMPTY_BORDER_INSETS.left * 2, true));
		}

		// Add split pane and buttons.
		cont.add(split, BorderLayout.CENTER);
		cont.add(stack, BorderLayout.LINE_END);
	}

	/**
	 * Sets the action listener notified when a process becomes ready
	 */
	public void setProcessUpdater(ActionListener lis, int ndx)
	{
		m_processUpdater = lis;
	}

	/**
	 * Defines action listener for the first process button
	 */
	public void setPrimaryActionListener(final ActionListener lis)
	{
		// Must do in thread-safe way, or lots of weird AWT exceptions!
		Runnable run = new Runnable()
		{

			@Override
			public void run()
			{
				doSetPrimaryActionListener(lis);
			}
		};

		SwingUtilities.invokeLater(run);
	}

	/**
	 * Adds the action listener to the first process button, if there is one
	 * 
	 * @param lis
	 */
	public void doSetPrimaryActionListener(ActionListener lis)
	{
		if (lis != null)
		{
			// This runs later on the event thread and sees whatever buttons exist then. A later
			// setProcessState rebuild creates new buttons, which lose this listener.
			if (m_processStat.getComponentCount() > 0)
			{
				Component comp = m_processStat.getComponent(0);
				if (comp instanceof JButton)
				{
					((JButton)comp).addActionListener(lis);
				}
			}
		}
	}

	/**
	 * Defines a button action listener for passed-in button
	 */
	public void setButtonListener(final String btnText, final ActionListener lis)
	{
		// Must do in thread-safe way, or lots of weird AWT exceptions!
		Runnable run = new Runnable()
		{

			@Override
			public void run()
			{
				JButton btn = (JButton) m_buttons.get(btnText);
				if (btn != null)
				{
					ActionListener btnLis = (ActionListener) m_btnListeners.get(btnText);

					if (btnLis != null)
					{
						// Replacing a listener first removes and disables the old one. Passing
						// null therefore disables the button, and m_btnListeners still keeps the
						// stale entry.
						btn.removeActionListener(btnLis);
						btn.setEnabled(false);
					}

					if (lis != null)
					{
						btn.addActionListener(lis);
						btn.setEnabled(true);
						m_btnListeners.put(btnText, lis);
					}
				}
			}
		};

		SwingUtilities.invokeLater(run);
	}

	/**
	 * Sets the current sessions defined in the passed-in array of SessionInfo
	 * objects
	 */
	public void setSessions(SessionInfo[] sessions)
	{
		m_statusModel.clearStatusEntries();

		// Both a null array and null elements are skipped. The table is cleared before the refresh
		// either way.
		for (int i = 0; sessions != null && i < sessions.length; i++)
		{
			if (sessions[i] != null)
			{
				addSessionEntry(sessions[i]);
			}
		}

		updateTable();
	}
	
	/**
	 * Creates an empty, centered process button
	 * 
	 * @return the button
	 */
	private JButton createProcessButton()
	{
		JButton label = new JButton();
		label.setMargin(BTN_PROCESS_INS);
		label.setPreferredSize(BTN_PROCESS_SIZE);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.CENTER);
		
		return label;
	}
	
	/**
	 * Creates a process button. Position 0 is the session server, position 1 the
	 * servlet engine, higher positions are document servers.
	 * 
	 * @param pos
	 * @param docName
	 * @param lis
	 * @return the button
	 */
	private JButton createProcessComponent(int pos, String docName, ActionListener lis)
	{
		JButton button = createProcessButton();
		if (lis != null)
		{
			button.addActionListener(lis);
		}
		
		if (pos == 0)
		{
			button.setText("P"); // Primary
			button.setToolTipText("Session server");
		}
		else if (pos == 1)
		{
			button.setText("S"); // Servlet 
			button.setToolTipText("Servlet engine");
		}
		else
		{
			button.setText("" + (pos - 1));
			String addToToolTip = (docName != null) ? "(" + docName + ")" : "";
			button.setToolTipText("Document server #" + (pos - 1) + addToToolTip);
		}
		return button;
	}

	private JButton createMetafileProcessComponent(String docName, ActionListener lis)
	{
		JButton button = createProcessButton();
		if (lis != null)
		{
			button.addActionListener(lis);
		}
		
		button.setText("M"); // Metafile
		String addToToolTip = (docName != null) ? "(" + docName + ")" : "";
		button.setToolTipText("Metafile Creator" + addToToolTip);	
		return button;
	}

	
	/**
	 * Set process state
	 * 
	 * Rebuilds the process buttons: one per value plus a last one, which is the
	 * metafile creator if enabled.
	 * 
	 * @param values
	 */
	public void setProcessState(final int[] values, final String[] docNames, final boolean mgEnabled, final ActionListener[] listeners)
	{	
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				m_processStat.removeAll();
							  
				// With no states, only a primary button is drawn, and it goes straight to ready
				// (state 12). m_processStat is not made visible on this path.
				if (values == null || values.length < 1)
				{
					JButton col = createProcessComponent(0, null, null);
					m_processStat.add(col);
					doSetProcessState(0, null, 12);							
				}
				else
				{				
					for(int i = 0; i < values.length; i++) 
					{
						// Button i is process i, so document names are indexed from i - 2:
						// positions 0 and 1 are the session server and servlet engine.
						int pos = i - 2;
						String docName = (docNames != null && pos >= 0 && pos < docNames.length) ? 
							docNames[pos] : null;
							
						JButton col = createProcessComponent(i, docName, listeners[i]);	
						m_processStat.add(col);
					}
	
					// The extra last button, whether metafile creator or document server, takes
					// the last document name. With three names it shows docNames[2], the same name
					// the loop gave to position 4.
					String docName = (docNames != null && docNames.length > 0) ? 
							docNames[docNames.length - 1] : null;					
					if (mgEnabled)
					{
						// The extra last button always takes the last listener. The loop above has
						// already read listeners[0..values.length-1], so listeners must be
						// non-null and hold at least values.length entries, or this throws.
						JButton col = createMetafileProcessComponent(docName, listeners[listeners.length -1]);	
						m_processStat.add(col);
					}
					else
					{
						JButton col = createProcessComponent(values.length, docName, listeners[listeners.length -1]);	
						m_processStat.add(col);
					}
	
					// Button 0 starts yellow (state 11). It turns green only when the last button
					// reaches state 12 in doSetProcessState.
					doSetProcessState(0, null, 11);
					for (int i = 0; i < values.length; i++)
					{
						// values[i] belongs to button i + 1, so the last button gets the state of
						// values[values.length - 1]. With values of length 3 there are 4 buttons,
						// and states land on 1..3 while 0 is fixed at 11.
						doSetProcessState(i + 1, null, values[i]);
					}
					
					m_processStat.setVisible(true);
				}			
				m_processStat.revalidate();
			}
		};	
	
		SwingUtilities.invokeLater(run);
	}

	/**
	 * Processes change state change
	 */
	public final void setPrimaryState(int pri)
	{
		if (m_processStat.isVisible())
		{
			setProcessState(0, null, pri);
			// States of 10 and above mark every other process with state 13 (black). Each one is
			// queued separately through invokeLater.
			if (pri >= 10)
			{
				for (int i = 1; i < m_processStat.getComponentCount(); i++)
				{
					setProcessState(i, null, 13);
				}
			}	
		}
		else
		{
			// When the process panel is hidden, only state 10 is reported, and only in the output
			// area.
			if (pri == 10)
			{
				log("Server down.");
			}
		}
	}
	
	// ------------------ Implementation of Server Event handler ---------------------
	/**
	 * Receive and process incoming server events.
	 * 
	 * @see com.melsanor.jvueserver.event.ServerEventListener
	 */
	@Override
	public void onServerEvent(ServerEvent evt)
	{
		switch (evt.getType())
		{
		case 1: // process event
			int value = evt.getCode();
			if (value >= 10 && value <= 14 && evt.getParameter() instanceof Object[])
			{
				Object[] arr = (Object[]) evt.getParameter();
				// The event's process index is shifted by one because button 0 is the session
				// server. arr[0] must be an Integer and arr[1] a String or null, or the casts
				// throw.
				setProcessState(((Integer) arr[0]).intValue() + 1, (String)arr[1], value);
			}
			else if (value == 2)
			{
				ServerInfo si = (ServerInfo) evt.getParameter();
				Iterator it = si.getSessions();
				while (it.hasNext())
				{
					addSessionEntry((SessionInfo) it.next());
				}
				updateTable();
			}
			break;
		case 2: // session event
			SessionInfo sInfo = (SessionInfo) evt.getParameter();
			SessionID sid = sInfo.getSessionID(); 
			switch (evt.getCode())
			{
				// Session event codes: 2 removes the entry, while 1 and 3 add it or replace one
				// with the same ID.
				case 2:
					m_statusModel.removeStatusEntry(sid);
					break;
				case 1:
					addSessionEntry(sInfo); // Replaces old with same ID, if needed
					break;
				case 3:
					addSessionEntry(sInfo); // Replaces old with same ID, if needed
					break;
				case 4:
					// Update events only refresh sessions already in the table. They never add new
					// rows.
					if (m_statusModel.getStatusEntry(sInfo.getSessionID()) != null)
					{
						addSessionEntry(sInfo); // Replaces old with same ID
					}
					break;
			}
			updateTable();
			break;
		}
	}

	/**
	 * Prepares session info before adding to table model
	 */
	private void addSessionEntry(SessionInfo si)
	{
		String host = si.getServerHostName();
		
		// strip off port, if still there
		int posn = host.indexOf(":");
		if (posn > 0)
		{
			host = host.substring(0, posn);
		}
		
		String domain = "";
		// The local test compares against the raw name, port included. So a host reported with a
		// port that m_hostName lacks shows as remote.
		if (m_hostName.equals(si.getServerHostName()))
		{
			domain = host + " (local)";
		}
		else
		{
			domain = host + " (remote)";	
		}
		
		// This overwrites the name held in the SessionInfo. If the same object is added again, it
		// gets a second suffix, and the local test then fails.
		si.setServerHostName(domain);
		
		m_statusModel.addStatusEntry(si);
	}

	/**
	 * Updates the session and doc totals
	 */
	private void updateTotals()
	{
		m_totalSessions.setText("" + m_statusModel.getTotalSessions() + " Sessions Opened");
		m_totalHandles.setText("" + m_statusModel.getTotalHandles()	+ " Documents Opened");
	}
	
	private void setProcessState(int ps, String docName, int state)
	{
		// The bounds check runs on the caller's thread against the current button count. A rebuild
		// queued earlier by setProcessState(int[], ...) can still change that count before
		// doSetProcessState runs.
		if (ps < 0 || ps >= m_processStat.getComponentCount())
		{
			return;
		}
		
		// Must do in thread-safe way, or lots of weird AWT exceptions!
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				doSetProcessState(ps, docName, state);
			}
		};
		
		SwingUtilities.invokeLater(run);
	}

	/**
	 * Make changes to GUI, in a AWT-thread-safe way, please.
	 */
	private final void doSetProcessState( int ps, String docName, int state)
	{
		// States outside 10..14 have no color, and stateColors[state - 10] would go out of range,
		// so they are ignored. This also guards the unchecked getComponent call below only partly:
		// ps is not checked here.
		if (state < 10 || state > 14)
		{
			return;
		}

		Component comp = m_processStat.getComponent(ps);
				
		comp.setBackground(stateColors[state - 10]);
		
		if (comp instanceof JButton)
		{
			if (docName != null)
			{
				JButton button = (JButton)comp;
				//set tool tip if it contains a document name
				String oldText = button.getToolTipText();
				// The metafile button is recognized only by its tooltip prefix. Changing the text
				// in createMetafileProcessComponent breaks this test, and that button would be
				// relabelled as a document server.
				boolean isMetafileCreator = (oldText != null && oldText.startsWith("Metafile Creator")) ? true : false;
				
				String type = (isMetafileCreator) ? "Metafile Creator" : "Document server #" + (ps - 1);
				button.setToolTipText(type + "(" + docName + ")");
			}
		}
		
		switch (state)
		{
			case 10:
				updateTable();
				break;
			case 12:  // Ready to go!
				// Once the last process is ready, a yellow primary turns green.
				if(m_processStat.isVisible() && ps == m_processStat.getComponentCount() -1)
				{
					Component primaryProcess = m_processStat.getComponent(0);
					Color primaryColor = primaryProcess.getBackground();
					if (stateColors[1].equals(primaryColor))
					{
						primaryProcess.setBackground(stateColors[2]);
						doLog("Ready.");
					}
				}

				if (m_processUpdater != null)
				{
					// The listener is called with a null event, so any listener set through
					// setProcessUpdater must not dereference it.
					m_processUpdater.actionPerformed(null);
				}
				break;
			case 14:
				comp.setEnabled(false);
				break;
		}
	}

	/**
	 * Update table view
	 */
	private void updateTable()
	{
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				m_statusTable.revalidate();
				updateTotals();
				m_statusTable.repaint();
			}
		};

		SwingUtilities.invokeLater(run);
	}

	/**
	 * Logs message together with the stack trace of the passed-in throwable
	 */
	public void log(String msg, Throwable tx)
	{
		if (tx != null)
		{
			StringWriter stw = new StringWriter();
			PrintWriter pw = new PrintWriter(stw);
			if (msg != null)
			{
				pw.write(msg);
				pw.write("\n");
			}
			tx.printStackTrace(pw);
			pw.flush();
			log(stw.toString());
		}
		else
		{
			log(msg);
		}
	}

	/**
	 * Logs message; callable from non-AWT threads (unlike doLog(String) alone)
	 */
	public void log(String msg)
	{
		if (msg != null)
		{
			// Must do in thread-safe way, or lots of weird AWT exceptions!
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					doLog(msg);
				}
			};
			SwingUtilities.invokeLater(run);
		}
	}

	/**
	 * Logs message to window
	 */
	private void doLog(String msg)
	{
		Document dox = m_output.getDocument();
		try
		{
			// The end position sits one past the implicit trailing newline, so subtracting 1
			// appends before it. For an empty area this gives offset 0.
			int endDox = dox.getEndPosition().getOffset() - 1;
			dox.insertString(endDox, msg + "\n", null);
		}
		catch (Exception x)
		{
			getLogger().error("Bad output end location", x);
		}
	}

	/*
	 * Displays all the documents that are associated with the passed in session.
	 * 
	 * @param session
	 */
	private void displaySessionInfo(SessionInfo session)
	{
		JDialog sessionInfo = new JDialog();
		sessionInfo.setTitle("Document Information");
		List list = session.getDocuments();
		// No dialog is shown for a session with no documents. The JDialog created above is then
		// simply dropped.
		if(list == null || list.isEmpty())
		{
			return;
		}
		int size = list.size();
		JTable table = new JTable(size, 2);
		table.getColumnModel().getColumn(0).setHeaderValue("Document");
		table.setDefaultEditor(table.getColumnClass(0), null);
		setColumnWidth(table, 0, -1, 325, -1);
		// This second call also targets column 0, so the 125 overrides the 325 set just before it.
		setColumnWidth(table, 0, -1, 125, -1);
		table.getColumnModel().getColumn(1).setHeaderValue("Doc Server");
		table.setDefaultEditor(table.getColumnClass(1), null);
		int index = 0;
		for(int i = 0; i < list.size(); i++)
		{
		   DocInfo doc = (DocInfo)list.get(i);
		   DocID docID = doc.getDocID();
		   String displayName = (docID.getDocName() != null) ? docID.getDocName() : docID.getOriginalUrl();
		   table.setValueAt(displayName, index, 0);
		   table.setValueAt(doc.getDocServer(), index, 1);
		   index++;
		}
		
		sessionInfo.getContentPane().add(new JScrollPane(table));
		sessionInfo.setModal(true);
		// The dialog grows by one row height per document over a 75 pixel base and is capped at
		// 400. With 16-pixel rows and 5 documents it is 155 high.
		int height = Math.min(400, 75 + (table.getRowHeight() * size));
		sessionInfo.setSize(new Dimension(450, height));
		sessionInfo.setLocationRelativeTo(this);
		sessionInfo.show();
	}
	
	/**
	 * Returns a popup menu for the session table.
	 */
	private JPopupMenu createSessionPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		JMenuItem item = new JMenuItem("End Session");

		// This depends on the right-click having selected a row. With no selection, the index is
		// -1 and is passed straight to the model.
		int index = m_statusTable.getSelectedRow();
		SessionInfo status = m_statusModel.getStatusEntry(index);
		final SessionID sessionID = status.getSessionID();

		item.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					try
					{
						getAdminManager().closeSession(sessionID);
					}
					catch(RemoteException e)
					{
						getLogger().error("Failed to close session: " + sessionID, e);
					}
				}
			});
		menu.add(item);
		return menu;
	}

	//------------- mouse listener methods ----------------------------
	
	@Override
	public void mouseClicked(MouseEvent event)
	{
      // A right-click opens the close-session menu only when closing is allowed. Otherwise it is
      // ignored and never falls through to the double-click branch.
      if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
      {
          if (isSessionCloseAllowed() == true)
          {
             // get the coordinates of the mouse click
             int x = event.getX();
             int y = event.getY();
       
             // get a reference to the clicked component
             Component canvas = (Component)event.getSource();

             // select the clicked row, so the menu acts on that session
             int row = m_statusTable.rowAtPoint(event.getPoint());
             if (row < 0)
             {
                return;
             }
             m_statusTable.setRowSelectionInterval(row, row);

             // create the popup menu
             JPopupMenu popup = createSessionPopupMenu();
       
             // show the popup menu
             popup.show(canvas, x, y);
          }
          else
          {
             return;
          }
      }
      else if(event.getClickCount() == 2)
      {
			int index = m_statusTable.getSelectedRow();
			SessionInfo status = m_statusModel.getStatusEntry(index);
			displaySessionInfo(status);
      }
	}
	
	@Override
	public void mouseEntered(MouseEvent event)
	{
	}
	
	@Override
	public void mouseExited(MouseEvent event)
	{
	}
	
	@Override
	public void mousePressed(MouseEvent event)
	{
	}
	
	@Override
	public void mouseReleased(MouseEvent event)
	{
	}
	  
	//---------------end of mouse listener methods-----------------------
}
