/*
 * Shows a non-modal dialog naming the source and the target of a conversion, with one Cancel
 * button whose press sets a flag that a worker can poll through isCanceled. The button handler
 * sets the flag under the dialog's lock before closing, and isCanceled reads it under the same
 * lock, so a thread other than the one handling the button sees the change.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Cancelable;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Component;
import java.awt.Window;

/**
 * Conversion progress dialog.
 */
public class ConversionProgressDialog extends VueBasicDialog implements Cancelable
{
	private static final String[] buttonNames = { "CANCEL" };
	/**
	 * Each key labels the read-only field showing values at the same index (0 for the source, 1
	 * for the target), so this array and values must keep the same length.
	 */
	private static final String[] labelKeys = { "CONVERTING", "CONVERTING_TO" };
	private boolean canceled = false;
	private final String[] values = new String[2];

	/**
	 * Constructor.
	 * @param parent owner window
	 * @param from from file
	 * @param to to file
	 */
	public ConversionProgressDialog(Window parent, String from, String to)
	{
		super(parent, "CONVERSION_IN_PROGRESS", buttonNames, null, true);
		setModal(false);
		setResizable(true);
		values[0] = from;
		values[1] = to;
	}

	/**
	 * Builds the dialog.
	 */
	protected void buildDialog()
	{
		super.buildDialog();
		CPanel cp = GUIFactory.createPanel(new StackLayout(1));
		for (int i = 0; i < labelKeys.length; i++)
		{
			cp.add((Component) buildLabel(labelKeys[i]));
			CTextField tf = GUIFactory.createTextField();
			tf.setText(values[i]);
			tf.setEditable(false);
			cp.add((Component) tf);
		}
		addToCenter(cp);
	}

	/**
	 * {@inheritDoc}
	 */
	public void buttonAction(int button)
	{
		if (button == 0)
		{
			synchronized (this)
			{
				canceled = true;
			}
			close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized boolean isCanceled()
	{
		return canceled;
	}
}
