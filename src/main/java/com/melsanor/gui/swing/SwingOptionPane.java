package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.COptionPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * COptionPane on top of JOptionPane; COptionPane codes are translated both into and out of
 * JOptionPane.
 */
public class SwingOptionPane implements COptionPane
{

	@Override
	public String showInputDialog(Component parentComponent, Object message, String title, int messageType)
	{
		return showTextInput(parentComponent, message, title, toMessageType(messageType));
	}

	@Override
	public void showMessageDialog(Component parentComponent, Object message, String title, int messageType)
	{
		showMessage(parentComponent, message, title, toMessageType(messageType));
	}

	@Override
	public int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType,
			CIcon icon, Object[] options, Object initialValue)
	{
		// An icon passed here must be a Swing Icon, otherwise the cast throws ClassCastException.
		int result = showOptionChoiceFull(parentComponent, message, title, toOptionType(optionType),
				toMessageType(messageType), (Icon) icon, options, initialValue);
		return options != null ? result : toResultCode(result);
	}

	@Override
	public int showConfirmDialog(Component parentComponent, Object message, String title, int optionType)
	{
		return toResultCode(showConfirm(parentComponent, message, title, toOptionType(optionType)));
	}

	/**
	 * Translate from COptionPane message types to JOptionPane.
	 */
	private static int toMessageType(final int messageType)
	{
		// Unknown codes give -1, which JOptionPane treats as PLAIN_MESSAGE.
		switch (messageType)
		{
			case 0:
				return JOptionPane.ERROR_MESSAGE;
			case 1:
				return JOptionPane.INFORMATION_MESSAGE;
			case 2:
				return JOptionPane.WARNING_MESSAGE;
			case 3:
				return JOptionPane.QUESTION_MESSAGE;
		}
		return -1;
	}

	/**
	 * Translate from COptionPane option type to JOptionPane
	 */
	private static int toOptionType(final int optionType)
	{
		switch (optionType)
		{
			case 0:
				return JOptionPane.YES_NO_OPTION;
			case 1:
				return JOptionPane.YES_NO_CANCEL_OPTION;
			case 2:
				return JOptionPane.OK_CANCEL_OPTION;
		}
		// Unknown option codes fall back to a single-button dialog.
		return JOptionPane.DEFAULT_OPTION;
	}

	/**
	 * Translate from JOptionPane result code to COptionPane
	 */
	private static int toResultCode(final int resultCode)
	{
		// OK_OPTION and YES_OPTION share the value 0, so YES is also reported as 0. CLOSED_OPTION
		// and unknown values become -1.
		switch (resultCode)
		{
			case JOptionPane.OK_OPTION:
				return 0;
			case JOptionPane.NO_OPTION:
				return 1;
			case JOptionPane.CANCEL_OPTION:
				return 2;
		}
		return -1;
	}

	/**
	 * Shows an input dialog; text entry with OK and CANCEL buttons.
	 * 
	 * @param parentComponent determines the Frame in which the dialog is displayed. If <code>null</code>, or if the parentComponent does not have a Frame as
	 *            an ancestor then the default Frame is used
	 * @param message the object to display
	 * @param title the title of the message dialog
	 * @param messageType the type of message to be displayed: ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or PLAIN_MESSAGE
	 * @returns a string containing the user input.
	 * @throws java.awt.HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static String showTextInput(Component parentComponent, Object message, String title, int messageType)
			throws HeadlessException
	{

		return (String) showSelectionInput(parentComponent, message, title, messageType, null, null, null);
	}

	/**
	 * Shows an input dialog, providing optional user-selection.
	 * 
	 * @param parentComponent determines the Frame in which the dialog is displayed. If <code>null</code>, or if the parentComponent does not have a Frame as
	 *            an ancestor then the default Frame is used
	 * @param message the object to display
	 * @param title the title of the message dialog
	 * @param messageType the type of message to be displayed: ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or PLAIN_MESSAGE
	 * @param icon the icon to display in the dialog
	 * @param selectionValues an array of choices or <code>null</code> if none
	 * @param initialSelectionValue the choice that is initially displayed as selected
	 * @returns the choice selected, or <code>null</code> if none
	 * @throws java.awt.HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static Object showSelectionInput(Component parentComponent, Object message, String title, int messageType,
			Icon icon, Object[] selectionValues, Object initialSelectionValue) throws HeadlessException
	{

		// Generic confirmation parms for input dialog
		int inputOptionType = JOptionPane.OK_CANCEL_OPTION;
		// OK_CANCEL_OPTION is fixed for input dialogs, so the caller cannot pick the buttons.
		final JOptionPane pane = new PaddedOptionPane(message, messageType, inputOptionType, icon, null, null);
		pane.setWantsInput(true);
		pane.setSelectionValues(selectionValues);
		pane.setInitialSelectionValue(initialSelectionValue);
		// NOTE: Any use of JOptionPane must make use of getRootFrame().
		// if parentComponent is null.
		Component centerUnder = parentComponent;
		// Orientation is taken from the root frame when there is no parent, because calling
		// getComponentOrientation on null would throw.
		if (centerUnder == null)
		{
			centerUnder = JOptionPane.getRootFrame();
		}
		pane.setComponentOrientation((centerUnder).getComponentOrientation());

		// The dialog is created with the original parent, which may be null; JOptionPane then uses
		// its own root frame.
		final JDialog dialog = pane.createDialog(parentComponent, title);
		Object selectedValue = null;

		// The initial value must be selected before the modal show call, since show blocks until
		// the dialog closes.
		pane.selectInitialValue();
		dialog.show();
		dialog.dispose();

		selectedValue = pane.getInputValue();
		// A cancelled or closed input dialog leaves the value uninitialized, and this method turns
		// that into null.
		if (selectedValue == JOptionPane.UNINITIALIZED_VALUE)
		{
			return null;
		}
		return selectedValue;
	}

	/**
	 * Brings up a message dialog.
	 * 
	 * @param parentComponent determines the Frame in which the dialog is displayed. If <code>null</code>, or if the parentComponent does not have a Frame as
	 *            an ancestor then the default Frame is used
	 * @param message the object to display in the dialog.
	 * @param title the title string for the dialog
	 * @param messageType the type of message to display
	 * @throws java.awt.HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static void showMessage(Component parentComponent, Object message, String title, int messageType)
			throws HeadlessException
	{

		showMessageWithIcon(parentComponent, message, title, messageType, null);
	}

	/**
	 * Brings up a dialog that displays a message using an icon to indicate the message type (Error, Information, Warning, Question, or Plain). The Look and
	 * Feel determines what (if any) icon is used.
	 * 
	 * @param parentComponent determines the Frame in which the dialog is displayed. If <code>null</code>, or if the parentComponent does not have a Frame as
	 *            an ancestor then the default Frame is used
	 * @param message the Object to display
	 * @param title the title string for the dialog
	 * @param messageType the type of message to display: ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, PLAIN_MESSAGE
	 * @param icon the icon to display in the dialog
	 * @see #showMessage(Component,Object,String,int)
	 * @throws java.awt.HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static void showMessageWithIcon(Component parentComponent, Object message, String title, int messageType,
			Icon icon) throws HeadlessException
	{

		showOptionChoiceFull(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, messageType, icon,
				null, null);
	}

	/**
	 * Brings up a question dialog with the given option type.
	 * 
	 * @param parentComponent determines the Frame in which the dialog is displayed. If <code>null</code>, or if the parentComponent does not have a Frame as
	 *            an ancestor then the default Frame is used
	 * @param message the Object to display
	 * @param title the title string for the dialog
	 * @param optionType an int designating the options available on the dialog
	 * @returns an int indicating the option chosen by the user, or -1 if no option was chosen.
	 * @throws java.awt.HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static int showConfirm(Component parentComponent, Object message, String title, int optionType)
			throws HeadlessException
	{

		return showOptionChoice(parentComponent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Brings up a dialog where the number of choices is determined by the <code>optionType</code> parameter.
	 * 
	 * @param parentComponent determines the Frame in which the dialog is displayed. If <code>null</code>, or if the parentComponent does not have a Frame as
	 *            an ancestor then the default Frame is used
	 * @param message the Object to display
	 * @param title the title string for the dialog
	 * @param optionType an int designating the options available on the dialog: DEFAULT_OPTION, YES_NO_OPTION, YES_NO_CANCEL_OPTION, OK_CANCEL_OPTION
	 * @param messageType an int designating the desired message type; used by the LookAndFeel to determine the icon to display (if none is explicitly
	 *            specified): ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, PLAIN_MESSAGE
	 * @returns an int designating the option selected by the user, or -1 if no option was chosen
	 * @see #showMessage(Component,Object,String,int)
	 * @throws java.awt.HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static int showOptionChoice(Component parentComponent, Object message, String title, int optionType,
			int messageType) throws HeadlessException
	{

		return showOptionChoiceWithIcon(parentComponent, message, title, optionType, messageType, null);
	}

	/**
	 * Brings up a dialog where the number of choices is determined by the <code>optionType</code> parameter, where the <code>messageType</code> parameter
	 * determines the icon to display. The <code>messageType</code> parameter is primarily used to supply a default icon.
	 * 
	 * @param parentComponent determines the Frame in which the dialog is displayed. If <code>null</code>, or if the parentComponent does not have a Frame as
	 *            an ancestor then the default Frame is used
	 * @param message the Object to display
	 * @param title the title string for the dialog
	 * @param optionType an int designating the options available on the dialog: YES_NO_OPTION, YES_NO_CANCEL_OPTION, OK_CANCEL_OPTION
	 * @param messageType an int designating the desired message type: ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, PLAIN_MESSAGE
	 * @param icon the icon to display in the dialog
	 * @returns an int designating the option selected by the user, or -1 if no option was chosen
	 * @see #showMessage(Component,Object,String,int)
	 * @throws java.awt.HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static int showOptionChoiceWithIcon(Component parentComponent, Object message, String title, int optionType,
			int messageType, Icon icon) throws HeadlessException
	{

		return showOptionChoiceFull(parentComponent, message, title, optionType, messageType, icon, null, null);
	}

	/**
	 * Shows a dialog; presenting the choices in a button set.
	 * 
	 * @param parentComponent determines the Frame in which the dialog is displayed. If <code>null</code>, or if the parentComponent does not have a Frame as
	 *            an ancestor then the default Frame is used
	 * @param message the object to display
	 * @param title the title of the message dialog
	 * @param optionType the type of button set presented: DEFAULT_OPTION, YES_NO_OPTION, YES_NO_CANCEL_OPTION, OK_CANCEL_OPTION
	 * @param messageType the type of message to be displayed: ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or PLAIN_MESSAGE
	 * @param icon the icon to display in the dialog
	 * @param choices an array of choices or <code>null</code> if none
	 * @param defaultKey the key that is initially shown as selected; must contain a choice or be <code>null</code>
	 * @returns the index of the chosen entry in <code>choices</code>, the chosen option value if <code>choices</code> is <code>null</code>, or -1.
	 * @throws java.awt.HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public static int showOptionChoiceFull(Component parentComponent, Object message, String title, int optionType,
			int messageType, Icon icon, Object[] choices, Object defaultKey) throws HeadlessException
	{

		final JOptionPane pane = new PaddedOptionPane(message, messageType, optionType, icon, choices, defaultKey);
		// Explicitly sets the initial value passed in.
		pane.setInitialValue(defaultKey);

		// NOTE: Any use of JOptionPane must make use of getRootFrame().
		// if parentComponent is null.
		Component centerUnder = parentComponent;
		if (centerUnder == null)
		{
			centerUnder = JOptionPane.getRootFrame();
		}
		pane.setComponentOrientation((centerUnder).getComponentOrientation());

		final JDialog dialog = pane.createDialog(parentComponent, title);
		Object selectedValue = null;

		pane.selectInitialValue();
		dialog.show();
		dialog.dispose();

		// getValue is null when the dialog was closed without pressing any button.
		selectedValue = pane.getValue();
		if (selectedValue == null)
		{
			return -1;
		}
		// Without custom choices JOptionPane stores the button index as an Integer, and that
		// number is returned unchanged.
		if (choices == null)
		{
			if (selectedValue instanceof Integer)
			{
				return ((Integer) selectedValue).intValue();
			}
			return -1;
		}
		for (int i = 0, n = choices.length; i < n; i++)
		{
			// Custom choices are matched with equals, so a null element throws
			// NullPointerException, and equal duplicates resolve to the first index.
			if (choices[i].equals(selectedValue))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * A JOptionPane that pads short JButton texts with spaces up to a minimum length.
	 */
	private static class PaddedOptionPane extends JOptionPane
	{
		/**
		 * Not referenced in this class; button width comes only from padding the text.
		 */
		private static final int BUTTON_MIN_WIDTH = 75;
		private static final int BUTTON_MIN_LENGTH = 16;

		PaddedOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options,
				Object initialValue)
		{
			super(message, messageType, optionType, icon, options, initialValue);
		}

		// Javadoc inherits
		@Override
		public JDialog createDialog(Component parentComponent, String title) throws HeadlessException
		{
			JDialog dialog = super.createDialog(parentComponent, title);
			// Padding happens after the buttons exist, and pack must follow so the dialog grows to
			// fit the longer labels.
			padButtons();
			dialog.pack();
			return dialog;
		}

		/** Pad the text of all the JButton's that are shorter than the minimum length. */
		private void padButtons()
		{
			JButton[] buttons = findButtons();
			// findButtons never returns null, so this guard never triggers.
			if (buttons == null)
			{
				return;
			}
			for (int i = 0; i < buttons.length; ++i)
			{
				JButton button = buttons[i];
				// Pad the text with spaces to ensure long enough length.
				String text = button.getText();
				// A button with null text would throw NullPointerException here.
				int length = text.length();
				if (length < BUTTON_MIN_LENGTH)
				{
					// The odd space goes to the left: a 3-character label gets (16-3+1)/2 = 7
					// spaces before it and 6 after, giving 16 characters.
					int leftPadding = (BUTTON_MIN_LENGTH - length + 1) / 2;
					button.setText(spaces(leftPadding) + text + spaces(BUTTON_MIN_LENGTH - length - leftPadding));
					button.invalidate();
				}
			}
		}

		/** Return all the children, as an array, that are JButton's. */
		private JButton[] findButtons()
		{
			List buttons = new ArrayList();
			collectButtons(this, buttons);
			return (JButton[]) buttons.toArray(new JButton[buttons.size()]);
		}

		/** Collect, into <code>buttons</code> any JButton's that are descendents (children, grandchildren, etc.) of <code>container</code>. */
		private void collectButtons(Container container, List buttons)
		{
			Component[] children = container.getComponents();
			for (int n = 0; (children != null) && (n < children.length); n++)
			{
				Component comp = children[n];
				// The search does not descend into a JButton, so nested buttons inside one are not
				// collected.
				if (comp instanceof JButton)
				{
					buttons.add(comp);
				}
				else if (comp instanceof Container)
				{
					collectButtons((Container) comp, buttons);
				}
			}
		}

		/** Build a string of <code>size</code> number of blank spaces. */
		private String spaces(int size)
		{
			StringBuffer buffer = new StringBuffer(size);
			for (int i = 0; i < size; ++i)
			{
				buffer.append(" ");
			}
			return buffer.toString();
		}
	}

}
