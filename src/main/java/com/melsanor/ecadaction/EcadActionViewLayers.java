package com.melsanor.ecadaction;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.ecadaction.dialogs.EcadLayersDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;

/**
 * Opens the layers dialog of an ECAD document, where layers and layer sets are switched on and
 * off, and tells the viewer when the dialog changed them.
 */
public class EcadActionViewLayers extends VueActionMultiMenu
{
	private static final String[] MENU_NAMES = { "ECAD_VIEW_LAYERS" };

	private EcadLayersDialog dialog = null;

	public EcadActionViewLayers()
	{
		super(null, null, MENU_NAMES, null);
		setCheckboxes(false);
		setExclusion(false);
		setCollaborationEventListener(true);
	}

	/** Layers of ECAD documents only. */
	protected void enableAll()
	{
		setEnabled(getPerformer() != null && getPerformer().isEcadPage());
	}

	/**
	 * Opens the layers dialog, or brings it to the front.
	 */
	public void choiceAction(int choice)
	{
		if (dialog == null || !dialog.isDisplayable())
		{
			dialog = new EcadLayersDialog(getFrame(), this);
			// The listener lets onDialogClosing drop the reference when the dialog closes.
			addDialogListener(dialog);
		}
		dialog.show();
		dialog.toFront();
	}

	protected void onDialogClosing()
	{
		// With the reference gone, the next choiceAction builds a fresh dialog.
		dialog = null;
	}

	/**
	 * Tells the viewer that the layers or the layer sets changed.
	 */
	public void notifyLayersEvent()
	{
		// A null argument means only the layer sets changed.
		notifyLayersEvent(null);
	}

	/**
	 * Tells the viewer that the layers changed to the given states (view event 3023).
	 *
	 * @param layers the new layer states, or null when only the layer sets changed
	 */
	public void notifyLayersEvent(PAN_LAYER[] layers)
	{
		VueBean performer = getPerformer();
		// Without a performer, the change is not reported.
		if (performer != null)
			performer.notifyVueEvent(2, 3023, layers);
	}
}
