package com.melsanor.clbaction.dialogs;

import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

/**
 * A dialog that counts down and accepts automatically when the time runs out.
 *
 */
public class CountdownDialog extends VueBasicDialog {

	// dialog attributes
	private String titleText = null;
	/**
	 * Argument {0} is the user's display name. It is formatted once, for the fixed first line.
	 */
	private String messageFormat = null;
	/**
	 * Arguments are {0} for the remaining seconds and {1} for the display name. Set it after
	 * setUser, because setting it formats the message at once.
	 */
	private String countdownFormat = null;
	private User user = null;
	/**
	 * The first updateMessage call creates this label and buildPanel adds it, so
	 * setCountdownFormat must run before the dialog is built.
	 */
	private CLabel messageLabel = null;
	private CTimer timer = null;
	private int totalSeconds = 10;
	private int elapsedSeconds = 0;

	/**
	 * Constructs a dialog with the specified parent.
	 */
	public CountdownDialog( Window parent) {
		super( parent, null);
	}

	/**
	 * Creates the dialog.
	 */
	protected void buildDialog() {
		super.buildDialog();
		addToCenter( buildPanel());
		setTitle( titleText);
	}

	private CPanel buildPanel() {

		// create the panel
		CPanel panel = GUIFactory.createPanel();
		panel.setLayout( new StackLayout( 1, 5, 5, 5, true));
		panel.setBorder( GUIFactory.createEmptyBorder( new Insets( 5, 5, 5, 5)));

		// create the message
    Object[] args = new Object[] { user.getDisplayName()};
		panel.add( GUIFactory.createLabel( (new MessageFormat(messageFormat)).format(args)));
		panel.add( messageLabel);
		return panel;
	}

	private void updateMessage() {
		int i = totalSeconds - elapsedSeconds;
		// The count is passed as a string so MessageFormat prints it as is instead of
		// number-formatting it.
		Object[] args = new Object[] { i + "", user.getDisplayName()};
		String message = ( new MessageFormat( countdownFormat)).format( args);
		if ( messageLabel == null) {
			messageLabel = GUIFactory.createLabel( message);
		}
		messageLabel.setText( message);
	}

	/**
	 * Specifies the format with which to produce the first line of the message.
	 */
	public void setMessageFormat( String s) {
		messageFormat = s;
	}

	/**
	 * Specifies the format with which to produce the countdown message.
	 */
	public void setCountdownFormat( String s) {
		countdownFormat = s;
		updateMessage();
	}

	/**
	 * Specifies the user.
	 */
	public void setUser( User u) {
		user = u;
	}

	/**
	 * Specifies the title text for the dialog.
	 */
	public void setTitleText( String s) {
		titleText = s;
	}

	public void buttonAction( int index) {
		switch ( index) {
			case 0:
				// The timer stops first so that no further tick reaches a closed dialog.
				timer.stop();
				setResult( true);
				close();
				break;
			case 1:
				timer.stop();
				setResult( false);
				close();
				break;
		}
	}

	public void show() {

		// create a timer
		timer = GUIFactory.createTimer( 1000, new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				elapsedSeconds++;
				// Accepts on the tick after zero is shown. With 10 total seconds this is the
				// eleventh tick, about 11 seconds in.
				if ( elapsedSeconds > totalSeconds) {
					buttonAction( 0);
				} else {
					updateMessage();
					repaint();
				}
			}
		});
		timer.restart();
		super.show();
	}
}
