package com.melsanor.dialogs;

import com.melsanor.gui.SDialog;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Window;
import java.util.Vector;

/**
 * Base of the viewer's dialogs: a dialog that knows the VueFrame it belongs to, can be centered
 * over its owner and tells registered callbacks when it is closed. It is modal unless a subclass
 * calls setModal(false).
 */
public class VueDialog extends SDialog implements DialogContainer
{
	/** The frame of the viewer this dialog works for. */
	private VueFrame frame = null;
	/** The component the dialog is centered over, or null for the owner. */
	private Component componentOwner = null;
	/** Callbacks run when the dialog is closed. */
	private final Vector dialogListeners = new Vector();

	/**
	 * Creates a dialog owned by the given window. The frame is the owner itself when it is a
	 * VueFrame, or the frame of the first VueDialog found up the chain of owners.
	 */
	public VueDialog(Window parent)
	{
		super(parent);
		setModal(true);
		// Resolved once here; a later change of owner does not change the frame.
		frame = findFrame(parent);
	}

	/**
	 * Climbs the owners of the window up to the first VueFrame or VueDialog.
	 */
	private static VueFrame findFrame(Window w)
	{
		while (w != null) {
			if (w instanceof VueFrame) {
				return (VueFrame) w;
			}
			if (w instanceof VueDialog) {
				// Climbing stops at the first VueDialog, even when that dialog has no frame.
				return ((VueDialog) w).getFrame();
			}
			w = w.getOwner();
		}
		return null;
	}

	/**
	 * @return the frame this dialog belongs to, or null when it has none
	 */
	public VueFrame getFrame()
	{
		return frame;
	}

	/**
	 * Sets the component the dialog is centered over by center().
	 */
	public void setComponentOwner(Component owner)
	{
		componentOwner = owner;
	}

	/**
	 * Centers the dialog over its component owner or its owner, or on the screen when that is not
	 * showing.
	 */
	public void center()
	{
		Component owner = (componentOwner != null) ? componentOwner : getOwner();
		// A null argument centers the dialog on the screen.
		setLocationRelativeTo((owner != null && owner.isShowing()) ? owner : null);
	}

	/**
	 * Adds a callback that runs each time the dialog is closed.
	 */
	public void addDialogListener(ActionCallback callback)
	{
		// Null callbacks are ignored, so the loop in close never meets a null.
		if (callback != null) {
			dialogListeners.addElement(callback);
		}
	}

	/**
	 * Closes the dialog, then runs the dialog listeners in the order they were added.
	 */
	@Override
	public void close()
	{
		super.close();
		// Callbacks run on a copy, so one that adds a listener while closing does not change this
		// pass. Every later close runs all of them again.
		ActionCallback[] callbacks = new ActionCallback[dialogListeners.size()];
		dialogListeners.copyInto(callbacks);
		for (int i = 0; i < callbacks.length; i++) {
			callbacks[i].execute();
		}
	}
}
