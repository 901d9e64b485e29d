package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintPenSettings;
import com.melsanor.dialogs.VueBasicDialog;

import java.awt.Window;

/**
 * Dialog for editing pen settings.
 */
public class PenSettingsDialog extends VueBasicDialog {
	/** Dialog panel. */
	private BCPenSettings penPanel;
	/**
	 * Constructs a PenSettingsDialog.
	 */
	public PenSettingsDialog(Window parent, int defaultSpeed) {
		super(parent, "PEN_SETTINGS");
		// The panel is created before the base class builds the dialog, so buildDialog can add it.
		penPanel = new BCPenSettings(this, defaultSpeed);
	}
	/**
	 * Build the dialog.
	 */
	protected void buildDialog() {
		super.buildDialog();
		addToCenter(penPanel.getPanel());
	}
	/**
	 * Sets the pen settings prior to showing the dialog.
	 */
	public void setPenSettings(PrintPenSettings penSettings) {
		penPanel.setProperties(penSettings);
	}
	/**
	 * Handles button actions in the dialog.
	 */
	protected void buttonAction(int index) {
		switch (index) {
			case 0 :
				// The panel's edits are written back before the base class records OK and closes
				// the dialog.
				penPanel.updateProperties();
				super.buttonAction(index);
				break;
			default :
				super.buttonAction(index);
				break;
		}
	}
}
