package com.melsanor.vueaction.dialogs;

import com.melsanor.common.OfflineFileOptions;
import com.melsanor.core.DocID;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Component;
import java.awt.Window;

/**
 * The list of documents kept for working offline, with the options of the offline files: the
 * base file as the native file or as a streaming file, whether markups are included and whether
 * the files are protected by a password.
 */
public class OfflineFileSelectionDialog extends DocIDListDialog
{
	/**
	 * Default options until setOptions is called.
	 */
	private OfflineFileOptions options = new OfflineFileOptions();
	private CRadioButton nativeRadio;
	private CRadioButton streamingRadio;
	private CCheckBox markupsCheckBox;
	private CCheckBox passwordCheckBox;

	/**
	 * @param window the parent window
	 * @param dlgTitle the resource key of the title
	 * @param labelKey the resource key of the label above the list
	 * @param docIds the documents offline now, or null
	 */
	public OfflineFileSelectionDialog(Window window, String dlgTitle, String labelKey, DocID[] docIds)
	{
		super(window, dlgTitle, labelKey, docIds);
	}

	@Override
	protected void buildDialog()
	{
		super.buildDialog();
		CButtonGroup group = GUIFactory.createButtonGroup();
		nativeRadio = buildRadioButton("OFFLINE_NATIVE_FILE", group, null);
		streamingRadio = buildRadioButton("OFFLINE_STREAMING_FILE", group, null);
		markupsCheckBox = buildCheckBox("OFFLINE_INCLUDE_MARKUPS");
		passwordCheckBox = buildCheckBox("OFFLINE_INCLUDE_PASSWORD");

		CPanel panel = buildBorderedPanel("OFFLINE_OPTIONS");
		panel.setLayout(new StackLayout(1, 5, 5, 5));
		panel.add((Component) nativeRadio);
		panel.add((Component) streamingRadio);
		panel.add((Component) markupsCheckBox);
		panel.add((Component) passwordCheckBox);
		addToSouth(panel, "Center");
		showOptions();
	}

	private void showOptions()
	{
		// Before buildDialog there are no controls; buildDialog shows the options once they exist.
		if (nativeRadio == null)
			return;
		// Type 0 selects native, 1 streaming; any other type selects neither button.
		nativeRadio.setSelected(options.getBasefileType() == 0);
		streamingRadio.setSelected(options.getBasefileType() == 1);
		markupsCheckBox.setSelected(options.getIncludeMarkups());
		passwordCheckBox.setSelected(options.getIncludePassword());
	}

	/**
	 * Shows a copy of the given options.
	 */
	public void setOptions(OfflineFileOptions offlineOptions)
	{
		// A copy, so edits in the dialog leave the caller's options unchanged.
		options = new OfflineFileOptions();
		options.copy(offlineOptions);
		showOptions();
	}

	/**
	 * @return the options as chosen in the dialog; the password is kept from setOptions
	 */
	public OfflineFileOptions getOptions()
	{
		if (nativeRadio == null)
			return options;
		OfflineFileOptions chosen = new OfflineFileOptions(streamingRadio.isSelected() ? 1 : 0,
				markupsCheckBox.isSelected(), passwordCheckBox.isSelected());
		// The password has no control in the dialog and is taken from the stored options.
		chosen.setPassword(options.getPassword());
		return chosen;
	}
}
