package com.melsanor.mrkaction.dialogs;

import com.melsanor.mrkaction.MarkupActions;

import java.awt.Window;

/**
 * The markup selection dialog as the collaboration dialogs name it.
 */
public class MarkupsDialog extends MarkupSelectionDialog
{
	/**
	 * Same options and results as MarkupSelectionDialog.
	 */
	public MarkupsDialog(Window owner, MarkupActions actions)
	{
		super(owner, actions);
	}
}
