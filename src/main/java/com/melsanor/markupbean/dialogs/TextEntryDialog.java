package com.melsanor.markupbean.dialogs;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Dialog box for entering new text.
 */
public class TextEntryDialog
		extends BaseDialog
		implements ActionListener, TextListener
{
	/**
	 * Entries are replaced in place by their localized labels the first time an alignment box is
	 * built, so later dialogs share the translated array.
	 */
	private static final String[] alignmentNames = {
		"ALIGN_TOPLEFT",
		"ALIGN_TOPCENTER",
		"ALIGN_TOPRIGHT",
		"ALIGN_CENTERLEFT",
		"ALIGN_CENTERCENTER",
		"ALIGN_CENTERRIGHT",
		"ALIGN_BOTTOMLEFT",
		"ALIGN_BOTTOMCENTER",
		"ALIGN_BOTTOMRIGHT"};

	/**
	 * Set once the alignment names have been localized, so later instances do not look the keys up
	 * again and overwrite the translated entries.
	 */
	private static boolean labelsLocalized = false;

	private CTextArea textArea = null;
	private String textLabel;
	private CButton okButton = GUIFactory.createButton();
	private CButton cancelButton = GUIFactory.createButton();
	private CButton fontButton = GUIFactory.createButton();
	private String alignmentLabel;
	private CComboBox alignmentBox = null;
	private MarkupFontDialog fontDialog;

	private CFont selectedFont = null;
	private final CFont defaultFont = Graphics2DFactory.getDefaultFont();

	private String text = "";

	/**
	 * Constructs a text entry dialog with no alignment combo box attached.
	 * @param componentOwner The parent frame.
	 */
	public TextEntryDialog(Frame componentOwner)
	{
		this(componentOwner, false);
	}

	/**
	 * Constructs a text entry dialog with an optional alignment combo box.
	 * @param componentOwner The parent frame.
	 * @param showAlignment Attaches the alignment combo box.
	 */
	public TextEntryDialog(Frame componentOwner, boolean showAlignment)
	{
		this(componentOwner, showAlignment, false);
	}

	/**
	 * Constructs a text entry dialog with an optional alignment combo box and
	 * lock state.
	 * @param componentOwner The parent frame.
	 * @param showAlignment Attaches alignment combo box.
	 * @param locked If false, the OK button stays disabled until text is
	 * entered.
	 */
	public TextEntryDialog(Frame componentOwner, boolean showAlignment,
			boolean locked)
	{
		super(componentOwner, "Text");

		loadStrings(showAlignment);
		setFont((Font) defaultFont);

		// use content pane to set build/set layout
		getContentPane().setLayout(new BorderLayout());

		CPanel secondPanel = GUIFactory.createPanel();
		secondPanel.setLayout(new BorderLayout(10, 10));
		secondPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10,
				10, 10)));
		getContentPane().add((Component) secondPanel);

		CPanel textAreaPanel = GUIFactory.createPanel();
		textAreaPanel.setBorder(GUIFactory.createTitledBorder(textLabel));
		textAreaPanel.setLayout(new BorderLayout());
		textArea = GUIFactory.createTextArea();
		textArea.setAlignment(0);
		// Unless locked, OK starts disabled and the text listener keeps it disabled while the area
		// is empty, so empty text cannot be confirmed.
		if(!locked)
		{
			okButton.setEnabled(false);
			textArea.addTextListener(this);
		}

		// selectedFont is still null during construction, so the area keeps the dialog font until
		// setSelectedFont is called.
		if(selectedFont != null)
		{
			textArea.setFont((Font) selectedFont);
		}

		CScrollPane scrollPane = GUIFactory.createScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(400, 200));
		textAreaPanel.add((Component) scrollPane, BorderLayout.CENTER);

		secondPanel.add((Component) textAreaPanel, BorderLayout.CENTER);

		// build the Panel with the three buttons
		CPanel buttonsPanel = GUIFactory.createPanel();
		buttonsPanel.setLayout(new StackLayout(1, 5, 10, 10));
		buttonsPanel.add((Component) okButton);
		buttonsPanel.add((Component) cancelButton);
		buttonsPanel.add((Component) fontButton);
		secondPanel.add((Component) buttonsPanel, BorderLayout.AFTER_LINE_ENDS);

		pack();

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		fontButton.addActionListener(this);

		// The label and combo box are added after pack(), so the packed size does not include
		// them.
		if(showAlignment)
		{
			alignmentBox = GUIFactory.createComboBox(alignmentNames);
			buttonsPanel.add((Component) GUIFactory.createLabel(alignmentLabel));
			buttonsPanel.add((Component) alignmentBox);
		}

		setLocationRelativeTo(componentOwner);
	}

	private void loadStrings(boolean showAlignment)
	{
		String localizedString = Resources.loadMrkDialogString("TEXT");
		if(localizedString != null)
		{
			setTitle(localizedString);
		}

		localizedString = Resources.loadMrkDialogString("TEXT_LABEL");
		if(localizedString != null)
		{
			textLabel = localizedString;
		}

		localizedString = Resources.loadMrkDialogString("OK");
		if(localizedString != null)
		{
			okButton.setText(localizedString);
		}

		localizedString = Resources.loadMrkDialogString("CANCEL");
		if(localizedString != null)
		{
			cancelButton.setText(localizedString);
		}

		localizedString = Resources.loadMrkDialogString("FONT_LABEL");
		if(localizedString != null)
		{
			fontButton.setText(localizedString);
		}

		localizedString = Resources.loadMrkDialogString("TEXT_ALIGNMENT");
		if(localizedString != null)
		{
			alignmentLabel = localizedString;
		}

		// The static flag makes this loop run once per class load, and the localized names persist
		// for every later dialog.
		if(showAlignment && !labelsLocalized)
		{
			for(int i = 0; i < alignmentNames.length; ++i)
			{
				localizedString = Resources.loadMrkDialogString(alignmentNames[i]);
				if(localizedString != null)
				{
					alignmentNames[i] = localizedString;
				}
				// Set inside the loop, so the flag turns true even if every lookup returns null
				// and the keys stay untranslated.
				labelsLocalized = true;
			}
		}
	}

	/**
	 * Performs an action on this event.
	 * @param event The action event to perform.
	 */
	public void actionPerformed(ActionEvent event)
	{
		// compare event source object to cancelButton
		if(event.getSource() == cancelButton)
		{
			// set result to cancelled
			setResult(false);
			// OK stores the text only here, on confirm; Cancel leaves the previously stored text
			// unchanged.
			close();
		}

		// compare event source object to okButton
		if(event.getSource() == okButton)
		{
			// set result to confirmed
			setResult(true);

			// store text from textArea
			text = textArea.getText();

			close();
		}

		// compare event source object to fontButton
		if(event.getSource() == fontButton)
		{
			// open font selection dialog
			if(fontDialog == null)
			{
				// The font dialog is created on first use and reused, so it keeps its last state
				// between openings.
				fontDialog = new MarkupFontDialog(parentFrame);
			}

			if(selectedFont != null)
			{
				// if font has been set, restore current selection
				fontDialog.setSelectedFont(selectedFont);
			}

			fontDialog.setComponentOwner(this);
			fontDialog.center();
			fontDialog.show();

			// The font is applied only when the font dialog reports a confirmed result; closing it
			// otherwise keeps the current font.
			if(fontDialog.getResult())
			{
				// if new font selected in font dialog, apply the font
				setSelectedFont(fontDialog.getSelectedFont());
			}
		}
	}

	/**
	 * Locks out editing.
	 * @param locked Disallows editing if true.
	 */
	public void setLocked(boolean locked)
	{
		// Passing false does nothing, so a locked dialog cannot be unlocked through this method.
		if(locked)
		{
			textArea.setEditable(false);
			cancelButton.setEnabled(false);
			fontButton.setEnabled(false);
			if(alignmentBox != null)
			{
				alignmentBox.setEnabled(false);
			}
		}
	}

	/**
	 * Retrieves the text.
	 * @return The text stored when OK was pressed.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Sets the text.
	 * @param textString The text to place in the text area.
	 */
	public void setText(String textString)
	{
		// Null or empty text is ignored, leaving the current text and the OK button state
		// unchanged.
		if(textString != null && textString.length() > 0)
		{
			textArea.setText(textString);
			textArea.setAlignment(0);
			// Text supplied here counts as entered, so OK becomes enabled even before any key is
			// typed.
			okButton.setEnabled(true);
		}
	}

	/**
	 * Retrieves selected font.
	 * @return The selected font.
	 */
	public CFont getSelectedFont()
	{
		return selectedFont;
	}

	/**
	 * Sets font on the text area.
	 * @param font The font to apply.
	 */
	public void setSelectedFont(CFont font)
	{
		if(font == null)
		{
			// Null falls back to the default font, so selectedFont is never null after this call.
			font = defaultFont;
		}

		selectedFont = font;

		// the text area uses the font's name and style at a fixed size of 14
		CFont fontForTextArea = Graphics2DFactory.createFont(font.getName(), font.getStyle(), 14);

		textArea.setFont((Font) fontForTextArea);
	}

	/**
	 * Retrieves the currently selected alignment.
	 * @return An integer alignment index.
	 */
	public int getAlignment()
	{
		if(alignmentBox != null)
		{
			return alignmentBox.getSelectedIndex();
		}

		// Without an alignment box the index is always 0, the first entry of alignmentNames.
		return 0;
	}

	/**
	 * Selects an alignment in the alignment combo box.
	 * @param alignment The alignment index to select.
	 */
	public void setAlignment(int alignment)
	{
		if(alignmentBox != null)
		{
			alignmentBox.setSelectedIndex(alignment);
		}
	}

	/**
	 * Handles text value changes by enabling and disabling the OK button.
	 * @param event The text event.
	 */
	public void textValueChanged(TextEvent event)
	{
		// if textArea is blank, disable okButton
		if(textArea.getText() == null || textArea.getText().length() == 0)
		{
			okButton.setEnabled(false);
		}
		else // otherwise, enable okButton
		{
			okButton.setEnabled(true);
		}
	}
}
