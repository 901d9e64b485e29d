package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SDialog;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.WindowConstants;

/**
 * The FindDialog class searches for text in a text component.
 */
public class FindDialog
		extends SDialog
		implements ActionListener
{
	/** The label for the search field. */
	private CLabel label = GUIFactory.createLabel();

	/** The main panel of the dialog. */
	private CPanel panel;

	/** The text field for user input. */
	private CTextField textField;

	/** Checkbox to match the text fully instead of partially. */
	private CCheckBox matchWholeCheck;

	/** Checkbox that requires the matched text be the case of the search. */
	private CCheckBox matchCaseCheck;

	/** Radio button to search up. */
	private CRadioButton upButton;

	/** Radio button to search down. */
	private CRadioButton downButton;

	/** The button that initiates the search and finds the next one. */
	private CButton findNextButton;

	/** A button that closes the dialog. */
	private CButton closeButton;

	/** The target is the text component to have a search performed on it. */
	private CTextComponent target;

	/** Built state keeps track of whether the gui was built yet. */
	private boolean built = false;

	/**
	 * The Find Dialog searches for text.
	 * @param owner The parent frame.
	 * @param target The text component to search.
	 */
	public FindDialog(Frame owner, CTextComponent target)
	{
		super(owner);

		// The dialog is modal and built lazily, so no widgets exist until show() is first called.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		setVisible(false);
		setModal(true);

		this.target = target;
	}

	/**
	 * Shows the dialog, building if necessary.
	 */
	public void show()
	{
		// The controls are created on first show, so the private accessors must not be called
		// before that.
		if(!built)
		{
			build();
		}
		super.show();
	}

	/**
	 * Builds the user interface for this dialog.
	 */
	private void build()
	{
		if(built)
		{
			return;
		}

		// Set before building, so a failure inside buildPanels is logged once and not retried on
		// the next show.
		built = true;

		setTitle(localize("FIND"));

		try
		{
			buildPanels();
		}
		catch(Exception ex)
		{
			Messages.msg("Unable to build text search dialog", ex);
		}

		// Runs even after a failed build, so the dialog still appears with whatever was added.
		pack();

		// position relative to the searched component
		setLocationRelativeTo((Component) target);
	}

	/**
	 * Builds the panels required for this dialog.
	 */
	protected void buildPanels()
	{
		// build field panel
		CPanel fieldPanel = GUIFactory.createPanel();
		fieldPanel.setLayout(new BorderLayout(10, 10));

		// Replaces the label created in the field initializer.
		label = createLabel("FINDWHAT_");

		fieldPanel.add((Component) label, BorderLayout.BEFORE_LINE_BEGINS);
		textField = createTextField();
		textField.setPreferredSize(new Dimension(100, 25));
		fieldPanel.add((Component) textField, BorderLayout.CENTER);

		// Build App Panel
		CPanel appPanel = GUIFactory.createPanel();
		appPanel.setLayout(new StackLayout(1, 16, 10, 10));
		matchWholeCheck = createCheckBox("MATCHWHOLE");
		matchCaseCheck = createCheckBox("MATCHCASE");

		appPanel.add((Component) matchWholeCheck);
		appPanel.add((Component) matchCaseCheck);

		CBevelBorder bevelBorder =
				GUIFactory.createBevelBorder(1,
						Color.lightGray, Color.darkGray);

		matchWholeCheck.setBorder(bevelBorder);
		matchCaseCheck.setBorder(bevelBorder);

		// Build DR Panel
		CPanel directionPanel = GUIFactory.createPanel();
		directionPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
		directionPanel.setBorder(GUIFactory.createTitledBorder(localize("DIRECTION")));

		CButtonGroup directionGroup = GUIFactory.createButtonGroup();

		upButton = createRadioButton("UP", directionGroup);
		directionPanel.add((Component) upButton);

		downButton = createRadioButton("DOWN", directionGroup);
		directionPanel.add((Component) downButton);
		// Down is the default search direction.
		downButton.setSelected(true);

		CPanel appDirPanel = GUIFactory.createPanel();
		appDirPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		// These BorderLayout constraints are passed to a FlowLayout panel and do not affect the
		// order; the panels appear in the order they were added.
		appDirPanel.add((Component) appPanel, BorderLayout.AFTER_LINE_ENDS);
		appDirPanel.add((Component) directionPanel, BorderLayout.BEFORE_LINE_BEGINS);

		CPanel appFieldPanel = GUIFactory.createPanel();
		appFieldPanel.setLayout(new BorderLayout(10, 10));
		appFieldPanel.add((Component) fieldPanel, BorderLayout.BEFORE_FIRST_LINE);
		appFieldPanel.add((Component) appDirPanel, BorderLayout.CENTER);

		CPanel mainPanel = getMainPanel();
		mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		mainPanel.setLayout(new BorderLayout(10, 10));
		mainPanel.add((Component) appFieldPanel, BorderLayout.CENTER);

		// build the buttons
		buildButtons();
	}

	/**
	 * Builds the buttons for this dialog.
	 */
	private void buildButtons()
	{
		CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
		panel.setBorder(null);

		findNextButton = createButton("NEXT");
		panel.add((Component) findNextButton);

		closeButton = createButton("CANCEL");
		panel.add((Component) closeButton);

		getMainPanel().add((Component) panel, BorderLayout.AFTER_LINE_ENDS);
	}

	/**
	 * Creates a label from the specified key.
	 * @param key The key to look up.
	 * @return The new label created.
	 */
	private CLabel createLabel(String key)
	{
		CLabel label = GUIFactory.createLabel();
		label.setText(localize(key));
		return label;
	}

	/**
	 * Creates a text field for this dialog.
	 * @return The new text field.
	 */
	private CTextField createTextField()
	{
		CTextField textField = GUIFactory.createTextField();
		textField.addActionListener(this);
		return textField;
	}

	/**
	 * Creates a button for this dialog.
	 * @param key The lookup key.
	 * @return The new button.
	 */
	private CButton createButton(String key)
	{
		CButton button = GUIFactory.createButton();
		setButtonText(button, key);
		button.addActionListener(this);
		return button;
	}

	/**
	 * Creates a checkbox for this dialog.
	 * @param key The lookup key.
	 * @return The new checkbox.
	 */
	private CCheckBox createCheckBox(String key)
	{
		CCheckBox checkBox = GUIFactory.createCheckBox();
		setButtonText(checkBox, key);
		return checkBox;
	}

	/**
	 * Creates a radio button for this dialog.
	 * @param key The lookup key.
	 * @param group The button group to add the button to.
	 * @return The new radio button.
	 */
	private CRadioButton createRadioButton(String key, CButtonGroup group)
	{
		CRadioButton button = GUIFactory.createRadioButton();
		setButtonText(button, key);
		group.add(button);
		return button;
	}

	/**
	 * Sets the button text.
	 * @param button The button to set.
	 * @param key The look up key for the button text.
	 */
	private void setButtonText(CAbstractButton button, String key)
	{
		String[] twoKeys = getTextAndMnemonic(key);

		button.setText(twoKeys[0]);
		// A mnemonic character is taken from the resource; this fails if the lookup yields an
		// empty string.
		button.setMnemonic(twoKeys[1].charAt(0));
	}

	/**
	 * Returns a string with the text and mnemonic for the key passed in.
	 * @param key The look up key.
	 * @return The return string (array) with the first element being the text
	 * while the second is the mnemonic.
	 */
	private String[] getTextAndMnemonic(String key)
	{
		String localizedKey = localize(key);
		String[] textAndMne = new String[2];
		// Resources.getText receives the already localized string, not the key; if it returns null
		// the raw key is shown.
		textAndMne[0] = Resources.getText(localizedKey);

		if(textAndMne[0] == null)
		{
			textAndMne[0] = key;
		}

		textAndMne[1] = "" + Resources.getMnemonic(localizedKey);
		return textAndMne;
	}

	/**
	 * Gets the main panel.
	 * @return Main panel.
	 */
	private CPanel getMainPanel()
	{
		if(panel == null)
		{
			panel = GUIFactory.createPanel();
			panel.setLayout(new BorderLayout(10, 10));

			getContentPane().setLayout(new BorderLayout(0, 0));
			getContentPane().add((Component) panel, BorderLayout.CENTER);
		}

		return panel;
	}

	/**
	 * Localizes the key passed in.
	 * @param key The key to lookup.
	 * @return The localized string.
	 */
	private String localize(String key)
	{
		String localizedStr = Resources.loadMrkDialogString(key);

		return (localizedStr == null) ? key : localizedStr;
	}

	/**
	 * Gets the search text that will be used in the search.
	 * @return The String to search for.
	 */
	private String getSearchText()
	{
		return textField.getText();
	}

	/**
	 * Checks if the text search should match whole words only.
	 * @return True if search should match whole words only.
	 */
	private boolean isMatchWhole()
	{
		return matchWholeCheck.isSelected();
	}

	/**
	 * Checks if the text search should be case insensitive.
	 * @return True if search should be case insensitive.
	 */
	private boolean isCaseInsensitive()
	{
		return !matchCaseCheck.isSelected();
	}

	/**
	 * Checks if the text search should proceed down.
	 * @return True if search should proceed down.
	 */
	private boolean isSearchDown()
	{
		return downButton.isSelected();
	}

	/**
	 * Finds the next occurrence of the text that's being looked for.
	 */
	private void findNext()
	{
		String searchText = getSearchText();

		// Blank or whitespace-only input does nothing and shows no not-found message.
		if(searchText == null || searchText.trim().equals(""))
		{
			return;
		}

		// The text is read again from the field, so the already checked value is not reused.
		if(!find(getSearchText(), isMatchWhole(), isCaseInsensitive(),
				isSearchDown()))
		{
			showNotFound("STRNOTFOUND");
		}
	}

	/**
	 * Shows the not found message to the user.
	 * @param key The lookup key.
	 */
	private void showNotFound(String key)
	{
		if(key != null)
		{
			String localMessage = localize(key);

			String title = Resources.loadFrameString("JVUE_SHORTNAME");
			// Message type 2 is passed as given to showMessageDialog.
			GUIFactory.createOptionPane().showMessageDialog(this, localMessage, title, 2);
		}
	}

	/**
	 * Finds the target string within the text.
	 * @param target The string to search for.
	 * @param matchWhole Whether to match whole words only.
	 * @param caseInsensitive Whether the search should be case insensitive.
	 * @param down Direction of the search - true for down and false to search up.
	 * @return True if it was found, False, if it wasn't
	 */
	private boolean find(String target, boolean matchWhole,
			boolean caseInsensitive, boolean down)
	{
		String text = this.target.getText();
		if(target == null || target.trim().equals(""))
		{
			return false;
		}

		// Without a selection the search starts at the caret.
		int startIndex = this.target.getCaretPosition();
		String selection = this.target.getSelectedText();

		// if there was a selection, continue after its end (down) or before
		// its start (up)
		if(selection != null && !selection.trim().equals(""))
		{
			// Continuing past a selection keeps repeated Find Next clicks from matching the same
			// text again; searching up starts one before the selection start.
			startIndex = (down) ? this.target.getSelectionEnd() : this.target.getSelectionStart() - 1;
		}

		int index = Util.find(text, startIndex, target, matchWhole,
				caseInsensitive, down);

		// The target was found, select the text
		boolean found = false;

		if(index != -1)
		{
			found = true;
			// The match is selected in the target, which also moves the caret, so the next search
			// continues from here.
			this.target.select(index, index + target.length());
		}

		return found;
	}

	/**
	 * This method is called when the user performs an action.
	 * @param event The performed action.
	 */
	public final void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();

		// Enter in the text field also reaches this method, but only the two buttons act; Enter
		// alone does not search.
		if(source == findNextButton)
		{
			this.findNext();
		}
		else if(source == closeButton)
		{
			this.close();
		}
	}
}
