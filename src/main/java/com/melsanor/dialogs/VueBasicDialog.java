package com.melsanor.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DialogState;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Hashtable;

/**
 * The dialog most viewer dialogs build on. It lays the content out in a center panel with the
 * buttons below it (or beside it when the buttons are stacked), works on the active VueBean of its
 * frame, formats numbers with the digit counts of the profile, shows warnings from its resources,
 * listens to file events while shown, and shares its state with the other users of a
 * collaboration session.
 * <p>
 * Subclasses build their content in buildDialog(), after calling super.buildDialog().
 */
public abstract class VueBasicDialog extends VuePlainDialog implements VueFileListener {

	/** The default button names. */
	public static final String[] defaultNames = DEFAULT_BUTTONS;

	/** Gap between the parts of the dialog. */
	private static final int GAP = 7;

	/** The font of the dialog content. */
	protected Font dialogFont = null;
	/** The font of labels. */
	protected Font labelFont = null;

	/**
	 * Each side panel is created on first access and added to the content pane then. Regions that
	 * are never used stay empty in the BorderLayout and take no space.
	 */
	private CPanel centerPanel = null;
	private CPanel southPanel = null;
	private CPanel eastPanel = null;
	private CPanel northPanel = null;

	/** Whether the dialog is registered as a file listener of its frame. */
	private boolean listening = false;

	/**
	 * Creates a dialog with OK and Cancel laid out horizontally.
	 */
	public VueBasicDialog(Window parent, String title) {
		this(parent, title, DEFAULT_BUTTONS, null, true);
	}

	/**
	 * Creates a dialog with OK and Cancel in the given orientation.
	 */
	public VueBasicDialog(Window parent, String title, boolean horizontal) {
		this(parent, title, DEFAULT_BUTTONS, null, horizontal);
	}

	/**
	 * Creates a dialog with OK and Cancel plus extra buttons.
	 */
	public VueBasicDialog(Window parent, String title, String[] extras, boolean horizontal) {
		this(parent, title, DEFAULT_BUTTONS, extras, horizontal);
	}

	/**
	 * Creates a dialog with the given primary and secondary buttons.
	 */
	public VueBasicDialog(Window parent, String title, String[] primaries, String[] extras, boolean horizontal) {
		super(parent, title, primaries, extras, horizontal);
		dialogFont = getContentPane().getFont();
		labelFont = ((Component) GUIFactory.createLabel()).getFont();
	}

	/**
	 * Lays out the dialog: the center panel, and the primary buttons below it (or at its right
	 * when they are stacked), the secondary buttons the other way.
	 */
	@Override
	protected void buildDialog() {
		Container content = getContentPane();
		content.setLayout(new BorderLayout(GAP, GAP));
		if (content instanceof CContainer) {
			((CContainer) content).setBorder(GUIFactory.createEmptyBorder(new Insets(GAP, GAP, GAP, GAP)));
		}
		// Created even when the subclass adds nothing, so the CENTER region is always filled.
		getCenterPanel();
		buttonPanelAutoLayout();
		if (isPrimaryButtonPanelHorizontal()) {
			// Horizontal buttons sit below the content, at the right end or centered. The
			// secondary buttons then go to the top of the east panel.
			addToSouth(getPrimaryButtonPanel(),
					areButtonsRightAligned() ? BorderLayout.LINE_END : BorderLayout.CENTER);
			addToEast(getSecondaryButtonPanel(), BorderLayout.PAGE_START);
		} else {
			// Stacked buttons sit at the top of the east panel, and the secondary ones at the left
			// of the south panel.
			addToEast(getPrimaryButtonPanel(), BorderLayout.PAGE_START);
			addToSouth(getSecondaryButtonPanel(), BorderLayout.LINE_START);
		}
	}

	//
	// Layout
	//

	private CPanel createSidePanel(String location) {
		CPanel panel = GUIFactory.createPanel(new BorderLayout(GAP, GAP));
		// No border of its own: the GAP border of the content pane and the layout gaps space the
		// parts.
		panel.setBorder(null);
		getContentPane().add((Component) panel, location);
		return panel;
	}

	/** @return the panel holding the content of the dialog */
	protected CPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = createSidePanel(BorderLayout.CENTER);
		}
		return centerPanel;
	}

	/** @return the panel below the content */
	protected CPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = createSidePanel(BorderLayout.SOUTH);
		}
		return southPanel;
	}

	private CPanel getEastPanel() {
		if (eastPanel == null) {
			eastPanel = createSidePanel(BorderLayout.EAST);
		}
		return eastPanel;
	}

	private CPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = createSidePanel(BorderLayout.NORTH);
		}
		return northPanel;
	}

	/**
	 * Null components are skipped, so optional controls can be passed without checks.
	 */
	private static void add(CPanel panel, CComponent comp, String location) {
		if (comp != null) {
			panel.add((Component) comp, location);
		}
	}

	/** Adds a component in the middle of the center panel. */
	protected void addToCenter(CComponent comp) {
		addToCenter(comp, BorderLayout.CENTER);
	}

	/** Adds a component to the center panel at a BorderLayout location. */
	protected void addToCenter(CComponent comp, String location) {
		add(getCenterPanel(), comp, location);
	}

	/** Adds a component in the middle of the panel below the content. */
	protected void addToSouth(CComponent comp) {
		addToSouth(comp, BorderLayout.CENTER);
	}

	/** Adds a component to the panel below the content at a BorderLayout location. */
	protected void addToSouth(CComponent comp, String location) {
		// Checked before getSouthPanel so that a null component does not create an empty south
		// panel. The east and north methods do the same.
		if (comp != null) {
			add(getSouthPanel(), comp, location);
		}
	}

	/** Adds a component in the middle of the panel right of the content. */
	protected void addToEast(CComponent comp) {
		addToEast(comp, BorderLayout.CENTER);
	}

	/** Adds a component to the panel right of the content at a BorderLayout location. */
	protected void addToEast(CComponent comp, String location) {
		if (comp != null) {
			add(getEastPanel(), comp, location);
		}
	}

	/** Adds a component in the middle of the panel above the content. */
	protected void addToNorth(CComponent comp) {
		if (comp != null) {
			add(getNorthPanel(), comp, BorderLayout.CENTER);
		}
	}

	/**
	 * Enables or disables the content of the dialog; the buttons keep their state.
	 */
	protected void setDialogEnabled(boolean enabled) {
		setEnabledRecursively(centerPanel, enabled);
		setEnabledRecursively(northPanel, enabled);
		if (eastPanel != null) {
			// The east panel can hold the button panels. They are skipped so the buttons keep
			// their state. The south panel is not touched at all.
			Component[] children = ((Container) eastPanel).getComponents();
			for (int i = 0; i < children.length; i++) {
				if (children[i] != getPrimaryButtonPanel() && children[i] != getSecondaryButtonPanel()) {
					setEnabledRecursively(children[i], enabled);
				}
			}
		}
	}

	/**
	 * Takes Object so that a panel never created (null) fails the instanceof test and is ignored.
	 * Every descendant is set, not only direct children.
	 */
	private static void setEnabledRecursively(Object comp, boolean enabled) {
		if (!(comp instanceof Component)) {
			return;
		}
		((Component) comp).setEnabled(enabled);
		if (comp instanceof Container) {
			Component[] children = ((Container) comp).getComponents();
			for (int i = 0; i < children.length; i++) {
				setEnabledRecursively(children[i], enabled);
			}
		}
	}

	/**
	 * Creates a radio button labelled from the resources, in the given group.
	 *
	 * @param key the resource key of the label
	 * @param group the group, or null
	 * @param listener the listener of the button, or null
	 */
	public CRadioButton buildRadioButton(String key, CButtonGroup group, ActionListener listener) {
		CRadioButton button = GUIFactory.createRadioButton();
		setButtonResource(button, key);
		if (group != null) {
			group.add(button);
		}
		if (listener != null) {
			button.addActionListener(listener);
		}
		return button;
	}

	//
	// Viewer
	//

	/** @return the active VueBean of the frame, or null */
	public VueBean getPerformer() {
		return (getFrame() == null) ? null : getFrame().getActiveVueBean();
	}

	/** @return the component the performer draws in */
	public Component getPerformersGraphicsSource() {
		// Requires an active VueBean. Without a frame or performer this throws a
		// NullPointerException.
		return getPerformer().getClientArea();
	}

	//
	// Numbers
	//

	/** @return the number of fractional digits set in the frame's profile */
	public int getNumFractionalDigits() {
		return getNumFractionalDigits(getFrame().getProfile());
	}

	/** @return the number of fractional digits set in the profile */
	public static int getNumFractionalDigits(Profile profile) {
		// Six fractional digits when Options has no DigitsNumber entry; integral digits default to
		// five the same way.
		return profile.getInteger("Options", "DigitsNumber", 6);
	}

	/** @return the number of integral digits set in the frame's profile */
	public int getNumIntegralDigits() {
		return getNumIntegralDigits(getFrame().getProfile());
	}

	/** @return the number of integral digits set in the profile */
	public static int getNumIntegralDigits(Profile profile) {
		return profile.getInteger("Options", "IntegralDigitsNumber", 5);
	}

	/** Formats a number with the digit counts of the profile. */
	public String formatDouble(double value) {
		return formatDouble(value, getNumIntegralDigits(), getNumFractionalDigits());
	}

	/** Formats a number with the given count of fractional digits. */
	public String formatDouble(double value, int fractionalDigits) {
		return formatDouble(value, getNumIntegralDigits(), fractionalDigits);
	}

	/** Formats a number with the given counts of integral and fractional digits. */
	public static String formatDouble(double value, int integralDigits, int fractionalDigits) {
		return Util.formatDouble(value, integralDigits, fractionalDigits, true);
	}

	//
	// Messages
	//

	/**
	 * Shows a warning whose text is the resource of the key.
	 */
	public void showWarning(String key) {
		showWarning(key, (Object[]) null);
	}

	/**
	 * Shows a warning whose text is the resource of the key, with {0}, {1}... replaced by the
	 * arguments.
	 */
	public void showWarning(String key, Object[] arguments) {
		String message = getResource(key);
		// Formatted only when arguments are given, so plain messages keep their quotes and braces
		// as written. With arguments, MessageFormat reads a single quote as a quote mark, so an
		// apostrophe needs two.
		if (arguments != null) {
			message = MessageFormat.format(message, arguments);
		}
		GUIFactory.createOptionPane().showMessageDialog(this, message, getTitle(), 2);
	}

	//
	// File events
	//

	/**
	 * Listens to the file events of the frame while the dialog is shown.
	 */
	@Override
	public void show() {
		// The flag keeps a second show from registering the listener twice. Without a frame
		// nothing is registered.
		if (!listening && getFrame() != null) {
			getFrame().getVueEventBroadcaster().addFileListener(this);
			listening = true;
		}
		super.show();
	}

	@Override
	public void close() {
		// Removed only when it was added. The flag is set only with a frame present, so getFrame()
		// is not null here.
		if (listening) {
			getFrame().getVueEventBroadcaster().removeFileListener(this);
			listening = false;
		}
		super.close();
	}

	/**
	 * Closes the dialog when the document is closed (event 16), since what it shows belongs to
	 * that document.
	 */
	@Override
	public void onFileEvent(VueEvent event) {
		// Only a showing dialog is closed, so the close callbacks do not run for a hidden one.
		if (event.getEvent() == 16 && isShowing()) {
			close();
		}
	}

	//
	// Collaboration
	//

	/**
	 * @return whether a collaboration session runs, this side is not the controller and the view
	 * is locked
	 */
	protected boolean isClbViewLocked() {
		VueBean performer = getPerformer();
		if (performer == null) {
			return false;
		}
		CollaborationBean clbBean = performer.getCollaborationBean();
		return (clbBean != null) && clbBean.isInSession() && !clbBean.isController() && clbBean.isViewLocked();
	}

	/**
	 * @return the index of this dialog in the states shared in a collaboration session; -1 for a
	 * dialog that does not share its state
	 */
	protected int getDialogType() {
		return -1;
	}

	/**
	 * Returns the state of the dialog to send to the other users of the session. For command 0
	 * (opened or changed) the state holds a table that subclasses fill with their values.
	 *
	 * @param command 0 opened or changed, 1 closed
	 */
	public DialogState getDialogState(int command) {
		// Stays null for command 1, so a closed state carries no values.
		Hashtable values = null;
		if (command == 0) {
			values = new Hashtable();
			CComponent[] components = getStateComponents();
			for (int i = 0; i < components.length; i++) {
				Object value = getStateValue(components[i]);
				if (value != null) {
					// Keys follow the position in getStateComponents. For example, a text field
					// then a check box give component0="abc" and component1=Boolean.TRUE, so both
					// sides must list the same controls in the same order. Other control types
					// give null and are left out.
					values.put("component" + i, value);
				}
			}
		}
		return new DialogState(getDialogType(), command, values);
	}

	/**
	 * Applies a state received from the controller of the session: the values of the
	 * {@link #getStateComponents() state components} are restored, and a closed state closes the
	 * dialog. Subclasses read further values from the state's table.
	 */
	public void setDialogState(DialogState state) {
		// The dialog is closed first and the values are still applied. A closed state from
		// getDialogState has a null table, so the loop does nothing.
		if (state.getCommand() == 1 && isShowing()) {
			close();
		}
		Hashtable values = state.getState();
		CComponent[] components = getStateComponents();
		for (int i = 0; values != null && i < components.length; i++) {
			Object value = values.get("component" + i);
			if (value != null) {
				setStateValue(components[i], value);
			}
		}
	}

	/**
	 * @return the controls whose values are shared with the other users of a session
	 */
	protected CComponent[] getStateComponents() {
		return new CComponent[0];
	}

	/**
	 * Value types per control: text gives a String, a button a Boolean, a combo box an Integer
	 * index, and a list or table an int[] of selected indices. setStateValue casts back to exactly
	 * these types.
	 */
	private static Object getStateValue(CComponent component) {
		Object c = component;
		if (c instanceof javax.swing.text.JTextComponent) {
			return ((javax.swing.text.JTextComponent) c).getText();
		} else if (c instanceof javax.swing.AbstractButton) {
			return Boolean.valueOf(((javax.swing.AbstractButton) c).isSelected());
		} else if (c instanceof javax.swing.JComboBox) {
			return Integer.valueOf(((javax.swing.JComboBox) c).getSelectedIndex());
		} else if (c instanceof javax.swing.JList) {
			return ((javax.swing.JList) c).getSelectedIndices();
		} else if (c instanceof javax.swing.JTable) {
			return ((javax.swing.JTable) c).getSelectedRows();
		}
		return null;
	}

	/**
	 * A value of the wrong type for its control throws a ClassCastException.
	 */
	private static void setStateValue(CComponent component, Object value) {
		Object c = component;
		if (c instanceof javax.swing.text.JTextComponent) {
			((javax.swing.text.JTextComponent) c).setText((String) value);
		} else if (c instanceof javax.swing.AbstractButton) {
			((javax.swing.AbstractButton) c).setSelected(((Boolean) value).booleanValue());
		} else if (c instanceof javax.swing.JComboBox) {
			((javax.swing.JComboBox) c).setSelectedIndex(((Integer) value).intValue());
		} else if (c instanceof javax.swing.JList) {
			((javax.swing.JList) c).setSelectedIndices((int[]) value);
		} else if (c instanceof javax.swing.JTable) {
			javax.swing.JTable table = (javax.swing.JTable) c;
			// The old selection is cleared, then each row is added singly. A row outside the table
			// makes addRowSelectionInterval throw IllegalArgumentException.
			table.clearSelection();
			int[] rows = (int[]) value;
			for (int i = 0; i < rows.length; i++) {
				table.addRowSelectionInterval(rows[i], rows[i]);
			}
		}
	}

	/**
	 * Sends the state of the dialog to the other users when this side controls the session.
	 *
	 * @param command 0 opened or changed, 1 closed
	 */
	protected void notifyDialogState(int command) {
		VueBean performer = getPerformer();
		// Nothing is sent without a performer, or for a dialog that does not share its state (type
		// below 0).
		if (performer == null || getDialogType() < 0) {
			return;
		}
		CollaborationBean clbBean = performer.getCollaborationBean();
		// Only the controller of a running session sends, with the state as the payload of a
		// VueModelEvent.
		if ((clbBean != null) && clbBean.isInSession() && clbBean.isController()) {
			performer.getVueEventBroadcaster().notifyListeners(
					new VueModelEvent(25, null, null, getDialogState(command)));
		}
	}
}
