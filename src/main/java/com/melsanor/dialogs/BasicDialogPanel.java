package com.melsanor.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;

/**
 * A LayoutDialog that is shown as a panel inside another window: its container is placed by the
 * caller through getComponent(), and refreshControls() builds the controls in it.
 */
public abstract class BasicDialogPanel extends LayoutDialog
{
	public BasicDialogPanel(Container parent, Dialog toCancel, String[] okKeys, String[] extraCancels, boolean stackButtons)
	{
		super(parent, toCancel, okKeys, extraCancels, stackButtons);
	}

	/**
	 * Builds the controls, if not done yet, and lays the container out again.
	 */
	public void refreshControls()
	{
		build();
		// The container may already be showing, so after build adds controls it must be laid out
		// and repainted for them to appear.
		getContainer().validate();
		getContainer().repaint();
	}

	/**
	 * @return the container holding the controls, to be added to a window
	 */
	public Component getComponent()
	{
		return getContainer();
	}
}
