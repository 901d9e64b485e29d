package com.melsanor.vueaction.dialogs;

/**
 * Is told when the user cancels printing in the print status dialog.
 */
public interface PrintCancelListener
{
	/**
	 * Called when the user cancels the print jobs.
	 */
	void printingCanceled();
}
