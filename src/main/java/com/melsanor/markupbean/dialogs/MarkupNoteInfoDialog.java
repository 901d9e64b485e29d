/*
 * Edits a note's name, author and keywords in three text fields seeded from the constructor
 * arguments, with OK and Cancel buttons. The caller shows the dialog, checks getResult, and then
 * reads the edited values through the getters. OK refuses to close while the name is blank.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class MarkupNoteInfoDialog extends BaseDialog implements ActionListener {
	private CTextField nameField;
	private CTextField authorField;
	private CTextField keywordsField;
	private CButton okButton;
	private CButton cancelButton;

	public MarkupNoteInfoDialog(final Frame f, final String name, final String author, final String keywords) {
		super(f, getLocalizedString("NOTE_INFORMATION"));
		// The fields and buttons must exist before buildLayout runs, because it places them and
		// attaches the listeners.
		nameField = GUIFactory.createTextField(name);
		authorField = GUIFactory.createTextField(author);
		keywordsField = GUIFactory.createTextField(keywords);
		okButton = GUIFactory.createButton();
		cancelButton = GUIFactory.createButton();
		buildLayout();
	}

	/**
	 * Gets the name attribute of the MarkupNoteInfoDialog object
	 *
	 * @return   The name value
	 */
	@Override
	public String getName() {
		// This overrides Component.getName, so any code asking this window for its component name
		// gets the current note-name text instead.
		return nameField.getText();
	}

	/**
	 * Gets the author attribute of the MarkupNoteInfoDialog object
	 *
	 * @return   The author value
	 */
	public String getAuthor() {
		return authorField.getText();
	}

	/**
	 * Gets the keywords attribute of the MarkupNoteInfoDialog object
	 *
	 * @return   The keywords value
	 */
	public String getKeywords() {
		return keywordsField.getText();
	}

	protected void buildLayout() {
		CPanel panel = GUIFactory.createPanel();
		panel.setLayout(new StackLayout(2, 16, 10, 10));
		panel.setBorder(GUIFactory.createEmptyBorder(new Insets(7, 7, 7, 7)));
		panel.add((Component) createLabel("NAME_"));
		// Each field gets a 300 by 25 preferred size, which pack then uses to size the dialog.
		nameField.setPreferredSize(new Dimension(300, 25));
		panel.add((Component) nameField);
		panel.add((Component) createLabel("AUTHOR"));
		authorField.setPreferredSize(new Dimension(300, 25));
		panel.add((Component) authorField);
		panel.add((Component) createLabel("KEYWORDS"));
		keywordsField.setPreferredSize(new Dimension(300, 25));
		panel.add((Component) keywordsField);
		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		container.add((Component) panel, BorderLayout.CENTER);
		CPanel subpanel = GUIFactory.createPanel(new StackLayout(2, 5, 7, 7, true));
		subpanel.setBorder(null);
		subpanel.add((Component) okButton);
		subpanel.add((Component) cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setText(getLocalizedString("OK"));
		cancelButton.setText(getLocalizedString("CANCEL"));
		CPanel pane = GUIFactory.createPanel();
		pane.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 7, 7, 7)));
		pane.setLayout(new BorderLayout());
		// AFTER_LINE_ENDS pushes the OK/Cancel row to the trailing edge of the bottom strip.
		pane.add((Component) subpanel, BorderLayout.AFTER_LINE_ENDS);
		container.add((Component) pane, BorderLayout.PAGE_END);
		this.pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okButton) {
			String name = nameField.getText();
			// A null, empty or whitespace-only name keeps the dialog open, refocuses the field and
			// shows a warning, leaving the result unchanged.
			if (name == null || name.trim().equals("")) {
				nameField.requestFocus();
				showErrorMessage(getLocalizedString("MARKUP_NOTE_NAME_CANNOT_BE_BLANK"));
				return;
			}
			setResult(true);
		}
		if (source == cancelButton) {
			setResult(false);
		}
		// Reached after OK with a valid name, after Cancel, and for any other source; the last
		// case closes without touching the result.
		close();
	}

	private CLabel createLabel(String key) {
		return GUIFactory.createLabel(getLocalizedString(key));
	}

	private final static String getLocalizedString(final String key) {
		String s = Resources.loadMrkDialogString(key);
		if (s == null) {
			s = key;
		}
		return s;
	}

	private void showErrorMessage(String message) {
		// The warning's title is the application's short name, taken from the frame resources.
		GUIFactory.createOptionPane().showMessageDialog(this, message, Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.WARNING_MESSAGE);
	}
}
