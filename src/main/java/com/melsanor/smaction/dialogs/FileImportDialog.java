package com.melsanor.smaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.gui.CCheckBox;
import com.melsanor.vueaction.dialogs.DocIDListDialog;

import java.awt.Window;

/**
 * The list of the models imported into the current 3D model (the mockup). Models can be added
 * to and removed from the list; the list chosen replaces the imported models. The changes can
 * also be recorded in a markup.
 */
public class FileImportDialog extends DocIDListDialog {
	private CCheckBox markupModeCheckBox;

	/**
	 * @param window the parent window
	 * @param docIds the documents imported now, or null
	 */
	public FileImportDialog(Window window, DocID[] docIds) {
		super(window, "FILE_MOCKUP", "MOCKUP_FILES", docIds);
	}

	@Override
	protected void buildDialog() {
		super.buildDialog();
		markupModeCheckBox = buildCheckBox("MOCKUP_ENTER_MARKUP_MODE");
		// The checkbox goes below the list in the south area.
		addToSouth(markupModeCheckBox, "Center");
	}

	/**
	 * @return true if the markup mode is to be entered, to keep the changes in a markup
	 */
	public boolean isEnterMarkupMode() {
		// False before buildDialog has created the checkbox.
		return markupModeCheckBox != null && markupModeCheckBox.isSelected();
	}
}
