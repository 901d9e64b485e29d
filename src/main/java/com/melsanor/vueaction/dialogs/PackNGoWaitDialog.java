package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Cancelable;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Component;
import java.awt.Window;
import javax.swing.WindowConstants;

/**
 * Pack and Go dialog that displays that the server is occupied creating the requested archive.
 * Has only one button "Cancel" so that the creation can be canceled by user interaction.
 */
public class PackNGoWaitDialog extends VueBasicDialog implements Cancelable
{
	private static final String[] buttonNames = { "CANCEL" };
	private boolean canceled = false;

	/**
	 * Constructor.
	 * @param parent owner window
	 */
	public PackNGoWaitDialog(Window parent)
	{
		super(parent, "CREATE_PACKNGO", buttonNames, null, true);
		// 0 is WindowConstants.DO_NOTHING_ON_CLOSE, so the window cannot be closed by the title
		// bar; Cancel is the only way to stop the job.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setModal(false);
	}

	/**
	 * Builds the dialog.
	 */
	protected void buildDialog()
	{
		super.buildDialog();
		CPanel cp = GUIFactory.createPanel(new StackLayout(1));
		cp.add((Component) buildLabel("MSG_WAITING_PACKNGO_CREATION"));
		addToCenter(cp);
	}

	/**
	 * {@inheritDoc}
	 */
	public void buttonAction(int button)
	{
		if (button == 0)
		{
			// Set under the same lock as isCanceled so a polling worker thread sees the change.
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
