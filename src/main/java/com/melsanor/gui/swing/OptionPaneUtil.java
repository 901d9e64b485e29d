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
 * The Class OptionPaneUtil is a pluggable interface to inquire simple messages
 * and questions from the user.
 * 
 */
public class OptionPaneUtil implements COptionPane {

	/**
	 * {@inheritDoc }
	 */
	@Override
	public String showInputDialog(Component parentComponent, Object message, String title, int messageType) {
		// Codes 0 to 3 from COptionPane map to JOptionPane types; other codes become -1.
		return showStringInputDialog(parentComponent, message, title, toMessageType(messageType));
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
		showMessage(parentComponent, message, title, toMessageType(messageType));
	}

	

	/**
	 * {@inheritDoc }
	 */
	@Override
	public int showOptionDialog(Component comp, Object message, String title, int optionType, int messageType,
			CIcon icon, Object[] optionValues, Object initialValue) {
		// The icon is cast to Swing Icon, so a CIcon that is not also an Icon throws
		// ClassCastException.
		int result = showOptionFull(comp, message, title, toOptionType(optionType), toMessageType(messageType),
				(Icon) icon, optionValues, initialValue);
		return optionValues != null ? result : toDialogResult(result);
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public int showConfirmDialog(Component comp, Object message, String title, int optionType) {
		// The JOptionPane result is mapped back to 0 yes, 1 no, 2 cancel; a closed dialog or any
		// other value gives -1.
		return toDialogResult(showConfirmOption(comp, message, title, toOptionType(optionType)));
	}

	/**
	 * Converts a message type to the appropriate JOptionPane value.
	 */
	private static int toMessageType(int messageType) {
		// 0 error, 1 information, 2 warning, 3 question; anything else gives -1, which matches
		// JOptionPane.PLAIN_MESSAGE.
		switch (messageType) {
			case 0:
				return JOptionPane.ERROR_MESSAGE;
			case 1:
				return JOptionPane.INFORMATION_MESSAGE;
			case 2:
				return JOptionPane.WARNING_MESSAGE;
			case 3:
				return JOptionPane.QUESTION_MESSAGE;
			default: 
				return -1;
		}
	}
	
	/**
	 * Converts an option type to the appropriate JOptionPane value.
	 */
	private static int toOptionType(int optionType) {
		// 0 yes/no, 1 yes/no/cancel, 2 ok/cancel; anything else gives -1, which matches
		// JOptionPane.DEFAULT_OPTION.
		switch (optionType) {
			case 0:
				return JOptionPane.YES_NO_OPTION;
			case 1:
				return JOptionPane.YES_NO_CANCEL_OPTION;
			case 2:
				return JOptionPane.OK_CANCEL_OPTION;
			default:
				return -1;
		}
	}
	
	/**
	 * Converts a JOptionPane result value to the appropriate dialog result. 
	 */
	private static int toDialogResult(int result) {
		switch (result) {
			// YES_OPTION and OK_OPTION share one value in JOptionPane, so OK also maps to 0.
			case JOptionPane.YES_OPTION:
				return 0;
			case JOptionPane.NO_OPTION:
				return 1;
			case JOptionPane.CANCEL_OPTION:
				return 2;
			default:
				return -1;
		}
	}

	

	/**
	 * Shows a dialog requesting input from the user parented
	 * to <code>parentComponent</code>. The dialog will adopt the ComponentOrientation property of
	 * <code>parentComponent</code>. If <code>parentComponent</code> is null, a default Frame is used.
	 *
	 * @param parentComponent the parent <code>Component</code> for the dialog
	 * @param message the <code>Object</code> to display
	 * @param title the title string for the dialog
	 * @param messageType the type of message that is to be displayed: <code>ERROR_MESSAGE</code>,
	 *          <code>INFORMATION_MESSAGE</code>, <code>WARNING_MESSAGE</code>, <code>QUESTION_MESSAGE</code>,
	 *          or <code>PLAIN_MESSAGE</code>
	 * @return user's input
	 * @exception HeadlessException if GraphicsEnvironment.isHeadless() returns
	 * true
	 */
	public static String showStringInputDialog(Component parentComponent, Object message, String title, int messageType) throws HeadlessException {
		// With no selection values the pane shows a text field, so the result is a String or null.
		return (String) showInputDialogWithValues(parentComponent, message, title, messageType, null, null, null);
	}	

	/**
	 * Prompts the user for input in a blocking dialog where the initial selection,
	 * possible selections, and all other options can be specified. The user will
	 * able to choose from <code>selectionValues</code>, where <code>null</code>
	 * implies the user can input
	 * anything
	 * <p>
	 * <code>message</code> is created using the following rules:
	 * <ol>
	 * <li>If <code>message</code> is a <code>Component</code>,
	 * it is added to the <code>Container</code>.
	 * <li>If <code>message</code> is an <code>Object[]</code>,
	 * multiple lines are created, by adding i, i + 1, ... to
	 * the <code>Container</code>. This is done recursively. You
	 * can use this to pass in an array of strings or components, to
	 * be added as separate lines.
	 * <li>Otherwise, a label is created, with <code>message.toString()</code> as
	 * the label parameter.
	 * </ol>
	 *
	 * @param parentComponent  determines the <code>Frame</code>
	 *			in which the dialog is displayed; if <code>null</code>,
	 *			or if the <code>parentComponent</code> has no <code>Frame</code>,
	 *			a default <code>Frame</code> is used
	 * @param message the <code>Object</code> to display
	 * @param title   the title string for the dialog
	 * @param messageType the type of message to be displayed:
	 *                      <code>ERROR_MESSAGE</code>,
	 *                      <code>INFORMATION_MESSAGE</code>,
	 *                      <code>WARNING_MESSAGE</code>,
	 *                      <code>QUESTION_MESSAGE</code>,
	 *                      or <code>PLAIN_MESSAGE</code>
	 * @param icon the <code>Icon</code> to display in the dialog
	 * @param selectionValues an array of <code>Object</code>s that
	 *			gives the possible selections
	 * @param initialSelectionValue the value used to initialize the input
	 *				field
	 * @return user's input, or <code>null</code> meaning the user
	 *			canceled the input
	 * @exception HeadlessException if
	 *   <code>GraphicsEnvironment.isHeadless</code> returns
	 *   <code>true</code>
         * @see java.awt.GraphicsEnvironment#isHeadless
	 */
	public static Object showInputDialogWithValues(Component parentComponent, Object message, String title, int messageType, Icon icon, Object[] selectionValues, Object
			initialSelectionValue) throws HeadlessException {
		JOptionPane pane = new OptionPaneImpl(message, messageType, JOptionPane.OK_CANCEL_OPTION, icon, null, null);

		pane.setWantsInput(true);
		pane.setSelectionValues(selectionValues);
		pane.setInitialSelectionValue(initialSelectionValue);
		// Orientation is taken from the root frame when no parent is given, though the dialog is
		// created with the null parent.
		Component parent = parentComponent == null ? JOptionPane.getRootFrame() : parentComponent;
		pane.setComponentOrientation(parent.getComponentOrientation());

		// createDialog is called before selectInitialValue, so the field exists and the dialog's
		// buttons are padded and packed.
		JDialog dialog = pane.createDialog(parentComponent, title);

		pane.selectInitialValue();
		// show() blocks until the modal dialog closes; dispose then frees it before the value is
		// read.
		dialog.show();
		dialog.dispose();

		Object value = pane.getInputValue();

		// UNINITIALIZED_VALUE means the user cancelled or closed without input, so it is reported
		// as null.
		if (value == JOptionPane.UNINITIALIZED_VALUE) {
			return null;
		}
		return value;
	}

	
	public static void showMessage(Component parentComponent, Object message, String title, int messageType) throws HeadlessException {
		showIconMessage(parentComponent, message, title, messageType, null);
	}

	public static void showIconMessage(Component parentComponent, Object message, String title, int messageType, Icon icon) throws HeadlessException {
		// DEFAULT_OPTION gives a single OK button; the result is ignored.
		showOptionFull(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, messageType, icon, null, null);
	}

	public static int showConfirmOption(Component parentComponent, Object message, String title, int optionType) throws HeadlessException {
		return showOption(parentComponent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}

	public static int showOption(Component parentComponent, Object message, String title, int optionType, int messageType) throws HeadlessException {
		return showOptionWithIcon(parentComponent, message, title, optionType, messageType, null);
	}

	public static int showOptionWithIcon(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon) throws HeadlessException {
		return showOptionFull(parentComponent, message, title, optionType, messageType, icon, null, null);
	}

	public static int showOptionFull(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue) throws
			HeadlessException {
		JOptionPane pane = new OptionPaneImpl(message, messageType, optionType, icon, options, initialValue);

		pane.setInitialValue(initialValue);

		Component parent = parentComponent == null ? JOptionPane.getRootFrame() : parentComponent;
		pane.setComponentOrientation(parent.getComponentOrientation());

		JDialog dialog = pane.createDialog(parentComponent, title);

		pane.selectInitialValue();
		dialog.show();
		dialog.dispose();

		Object selectedValue = pane.getValue();

		// A null value means the dialog was closed without choosing a button.
		if (selectedValue == null)
		{
			return JOptionPane.CLOSED_OPTION;
		} else if (options == null) {
			// With the standard buttons the pane value is an Integer such as YES_OPTION, returned
			// as is.
			if (selectedValue instanceof Integer) {
				return (Integer) selectedValue;
			}
			return JOptionPane.CLOSED_OPTION;
		} else {
			int counter = options.length;
			for (int i = 0; i < counter; i++) {
				// With custom options the result is the index of the first equal option; a null
				// option throws NullPointerException.
				if (options[i].equals(selectedValue)) {
					return i;
				}
			}
			return JOptionPane.CLOSED_OPTION;
		}
	}

	private static class OptionPaneImpl extends JOptionPane {

		private static final int MIN_BUTTON_WIDTH = 75;
		/**
		 * Buttons with shorter text are padded with spaces to this many characters.
		 */
		private static final int BUTTON_TEXT_LENGTH = 16;

		OptionPaneImpl(Object message, int messageType, int optionType, Icon icon, Object[] options, Object initialValue) {
			super(message, messageType, optionType, icon, options, initialValue);
		}

		public JDialog createDialog(Component parentComponent, String title) throws HeadlessException {
			JDialog dialog = super.createDialog(parentComponent, title);

			// Padding runs after the superclass builds the dialog, and pack() resizes it to the
			// wider buttons.
			padButtonTexts();
			dialog.pack();
			return dialog;
		}

		/** Centers each short button text within BUTTON_TEXT_LENGTH characters using spaces. */
		private void padButtonTexts() {
			JButton[] buttons = getButtons();

			if (buttons != null) {
				for (int i = 0; i < buttons.length; i++) {
					JButton btn = buttons[i];
					String text = btn.getText();
					// A button with null text throws NullPointerException here.
					int length = text.length();
					if (length < BUTTON_TEXT_LENGTH) {
						int extraSpaces = BUTTON_TEXT_LENGTH - length;
						// Any odd extra space goes in front; e.g. "OK" has 14 extra, giving 7
						// before and 7 after, while "Yes" gets 7 before and 6 after.
						int frontSpaces = (extraSpaces + 1) / 2;
						int endSpaces = BUTTON_TEXT_LENGTH - length - frontSpaces;
						btn.setText(spaces(frontSpaces) + text + spaces(endSpaces));
						btn.invalidate();
					}
				}
			}
		}

		private JButton[] getButtons() {
			List buttons = new ArrayList();
			collectButtons(this, buttons);
			return (JButton[]) buttons.toArray(new JButton[buttons.size()]);
		}
		/**
		 * Searches all nested containers, so buttons at any depth are found, in component order.
		 */
		private void collectButtons(Container cont, List buttons) {
			Component[] components = cont.getComponents();

			for (int i = 0; (components != null) && (i < components.length); i++) {
				Component comp = components[i];
				if (comp instanceof JButton) {
					buttons.add(comp);
				} else if (comp instanceof Container) {
					collectButtons((Container) comp, buttons);
				}
			}
		}
		private String spaces(int size) {
			StringBuffer buff = new StringBuffer(size);
			for (int i = 0; i < size; i++) {
				buff.append(" ");
			}
			return buff.toString();
		}
	}
}
