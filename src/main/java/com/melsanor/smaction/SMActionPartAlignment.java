package com.melsanor.smaction;

import com.melsanor.smaction.dialogs.PartAlignmentDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vueframe.hotspot.HotSpotListener;
import com.melsanor.vueframe.hotspot.HotSpotManager;

/**
 * SMActionPartAlignment class.
 * This action shows the part alignment dialog.
 * 
 */
public final class SMActionPartAlignment
	extends VueActionMultiMenu
	implements HotSpotListener
{
	private static final String[] partAlignmentKey = {"SMVIEW_PART_ALIGNMENT"};
		
	/**
	 * At most one dialog exists; it is created lazily and released on close.
	 */
	private PartAlignmentDialog dialog = null;

	/**
	 * The SMActionPartAlignment constructor.
	 * setup the menu. add listener to this action.
	 */
	public SMActionPartAlignment()
	{
		super(null, null, partAlignmentKey, null);
		setCheckboxes(true);
		// setup collaboration mode listener
		setCollaborationEventListener(true);
		// setup view listener
		setViewListener(true);
	}

	/**
	 * Gets the single undockable dialog.
	 * Only one such dialog should be created for this action.
	 * 
	 * @return PartAlignmentDialog - the part alignment dialog.
	 */
	private PartAlignmentDialog getDialog()
	{
		return dialog;
	}
	
	/**
	 * Assigns the dialog to a member variable.
	 * @param dialog
	 */
	private void setDialog(PartAlignmentDialog dialog)
	{
		// A non-null dialog also registers close and hotspot listeners; null unregisters the
		// hotspot listener so a closed dialog gets no resets.
		this.dialog = dialog;
		HotSpotManager hotSpotMgr = getHotSpotManager();
		if (dialog != null)
		{
			// listen to dialog's CLOSE event
			addDialogListener(dialog);
			if (hotSpotMgr != null)
			{
				hotSpotMgr.addHotSpotListener(this);
			}
		}
		else
		{
			if (hotSpotMgr != null)
			{
				hotSpotMgr.removeHotSpotListener(this);
			}
		}
	}
	
	/**
	 * helper function to show dialog
	 * 
	 */
	private void showDialog()
	{
		PartAlignmentDialog dialog = getDialog();
		if( dialog == null)
		{
			dialog = new PartAlignmentDialog(getFrame(), this);
			setDialog(dialog);
		}
		dialog.show();
		// The checkbox is set, and the operation change reported, after the dialog is shown.
		setChoice(0, true);
		notifyOperationChanged(0);
	}
	
	/**
	 * Callback for when dialog closing event is received.
	 */
	public void onDialogClosing()
	{
		setChoice(0, false);
		setDialog(null);
	}
	
	/**
	 * Implements the abstract method.
	 * @param anInt 
	 */
	public void choiceAction(int anInt)
	{
		PartAlignmentDialog dialog = getDialog();
		// Selecting the item toggles the dialog: close it when showing, otherwise show or create
		// it.
		if (dialog != null && dialog.isShowing())
		{
			dialog.close();
		}
		else
		{
			showDialog();
		}
	}
	
	
	/**
	 * resets the dialog if it exists
	 */
	private void resetDialog()
	{
		if (getDialog() != null)
		{
			getDialog().reset();
		}
	}
	
	/**
	 * Implements the abstract method from SMAction class.
	 * @return integer representing the feature of this action
	 */
	protected int getFeature()
	{
		return 0;
	}
	
	/**
	 *  Extends the superclass.
	 * @param conflictOpId
	 */
	protected void onConflictOpInvoked(int conflictOpId)
	{
		PartAlignmentDialog dialog = getDialog();
		if (dialog != null)
		{
			// A conflicting collaboration operation closes the dialog, which in turn clears it
			// through onDialogClosing.
			dialog.close();
		}
	}
	
	/**
	 * Callback to reset the dialog when hotspot has changed
	 */
	public void onHotSpotEvent()
	{
		PartAlignmentDialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.reset();
		}
	}
	
	/**
	 * Gets the hotspot manager associated with this action
	 * 
	 * @return HotSpotManager for this action
	 */
	private HotSpotManager getHotSpotManager()
	{
		// May return null if the frame has no hotspot manager, and setDialog checks for that.
		return (HotSpotManager)getFrame().getFrameProperty("HOTSPOT_MANAGER");
	}
}
