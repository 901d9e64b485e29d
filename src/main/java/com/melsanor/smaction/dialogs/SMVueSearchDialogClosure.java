/*
 * Runs as a job that asks the dialog's 3D controller to ensure entity attributes, passing null,
 * and only when that returns true queues access$300 with the dialog and true on the Swing event
 * thread.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.job.Job;

import javax.swing.SwingUtilities;

/**
 * Job that loads the entity attributes and then re-enables the search dialog.
 */
class SMVueSearchDialogClosure extends Job {

    final SMVueSearchDialog dialog;

    SMVueSearchDialogClosure(SMVueSearchDialog dialog, String name) {
	super(name);
	this.dialog = dialog;
    }

    @Override
    public void doWork() {
        if (dialog.getPerformer().getController().get3DController().ensureEntityAttributes(null)) {
            // invokeLater hands the dialog call to the event dispatch thread, where Swing
            // components are meant to be updated; nothing is queued when the attribute call
            // returns false.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SMVueSearchDialog.access$300(dialog, true);
                }
            });
        }
    }

}
