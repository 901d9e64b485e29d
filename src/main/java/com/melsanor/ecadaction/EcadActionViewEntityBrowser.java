package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.EntitySearchInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.EntityBrowserDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Opens the entity browser of an ECAD document, where entities are searched by type and
 * attribute. The searches of the controller of a collaboration session are repeated by the other
 * users.
 */
public class EcadActionViewEntityBrowser extends VueActionMultiMenu
{
	private static final String[] MENU_NAMES = { "ECAD_ENTITY_BROWSER" };

	private EntityBrowserDialog dialog = null;

	public EcadActionViewEntityBrowser()
	{
		super(null, null, MENU_NAMES, null);
		setCheckboxes(false);
		setExclusion(false);
		// Registers for collaboration events, so that onCollaborationEvent receives the
		// controller's searches.
		setCollaborationEventListener(true);
	}

	/** Entities of ECAD documents only. */
	protected void enableAll()
	{
		// Disabled when there is no performer or when the page is not an ECAD page.
		setEnabled(getPerformer() != null && getPerformer().isEcadPage());
	}

	/**
	 * Opens the entity browser, or brings it to the front.
	 */
	public void choiceAction(int choice)
	{
		showDialog();
	}

	private void showDialog()
	{
		// A new dialog is made only when there is none or the old one is no longer displayable.
		// Otherwise it is reused with its current state.
		if (dialog == null || !dialog.isDisplayable())
			dialog = new EntityBrowserDialog(getFrame(), this);
		dialog.show();
		dialog.toFront();
	}

	/**
	 * Sends a search of the browser to the other users when this side controls the session.
	 *
	 * @param searchInfo the search
	 */
	public void notifyEntitySearchEvent(EntitySearchInfo searchInfo)
	{
		// Only the controller broadcasts. Elsewhere a search stays local.
		if (isInClbModeAndController())
		{
			getPerformer().getVueEventBroadcaster().notifyListeners(
					new VueModelEvent(18, null, null, searchInfo));
		}
	}

	/**
	 * Repeats the search the controller of the session sent (remote model event 20).
	 */
	public void onCollaborationEvent(CollaborationEvent event)
	{
		super.onCollaborationEvent(event);
		// Only a follower with a locked view repeats searches, and only from event 9 carrying a
		// RemoteModelEvent.
		if (event.getEvent() == 9 && isInClbModeAndViewLocked()
				&& event.getParameter() instanceof RemoteModelEvent)
		{
			RemoteModelEvent remote = (RemoteModelEvent) event.getParameter();
			if (remote.getEvent() == 20 && remote.getParameter() instanceof EntitySearchInfo)
			{
				// Must come first, so that dialog is non-null and shown before the search is
				// applied.
				showDialog();
				dialog.applySearchInfo((EntitySearchInfo) remote.getParameter());
			}
		}
	}
}
