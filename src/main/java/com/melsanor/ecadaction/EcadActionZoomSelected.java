package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

/** This class represents the vue action for zooming to the selected entities, it is disabled if no entities are selected.*/
public class EcadActionZoomSelected extends VueActionMultiMenu
{
	private static final String MENU_NAMES[] = { "ECAD_ZOOMSELECTED" }; //$NON-NLS-1$

	/** True when the last zoom found no extents and should be retried on the next view event. */
	private boolean pendingZoom = false;

	/**
	 * Creates vue action to zoom to the currently selected entities.
	 */
	public EcadActionZoomSelected()
	{
		super(null, null, MENU_NAMES, null);
		setItemView((byte)0, 3);
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Called when this action is to perform its implementation, zooms to selected entities.
	 * @param number the menu choice, only 0 is handled.
	 */
	public void choiceAction(int number)
	{
		if (number == 0)
		{
			Vue2DController vue2dcontroller = getPerformer().getController().get2DController();
			Vue2DEntity vue2dentity[] = vue2dcontroller.getSelector().get();
			if (vue2dentity != null && vue2dentity.length > 0) zoomToEntities(vue2dentity);
		}
	}

	/**
	 * Zooms to a desired range of entities, but sends a warning message instead if
	 * the entities are invisible. This method
	 * should be called after the entity array has been checked to ensure that it is
	 * not null and has at least one entity..
	 * @param entities the entities to zoom into.
	 */
	private void zoomToEntities(Vue2DEntity entities[])
	{
		PAN_CtlRange range = computeZoomExtents(getPerformer(), entities);
		if (range != null)
		{
			// An inverted range means only invisible entities were selected, so the view is left
			// unchanged.
			if (range.min.x <= range.max.x)
			{
				getPerformer().setViewExtents(range);
				VueModelEvent vuemodelevent = new VueModelEvent(12, null, entities);
				getPerformer().getVueEventBroadcaster().notifyListeners(vuemodelevent);
			}
			else
				showWarningMessage(loadResourceString("ERROR_ENTITYINVISIBLE")); //$NON-NLS-1$
			pendingZoom = false;
		}
		else
		{
			// No extents yet, so the zoom is retried when the next type 3 model event calls
			// choiceAction(0) again.
			pendingZoom = true;
		}		
	}

	/**
	 * Computes the extents to fit an array of entities.
	 * @param vuebean the edited VueBean.
	 * @param entities the entity array.
	 * @return a PAN_CtlRange fitting entities (null if no entity has extents).
	 */
	public static PAN_CtlRange computeZoomExtents(VueBean vuebean, Vue2DEntity entities[])
	{
		// Compute the union of all of the valid entities and keep an alternate range for 
		// all invalid entities if there are no valid entities.
		PAN_CtlRange range = null;
		PAN_CtlRange range2 = null;
			// Entities whose extents have min.x greater than max.x count as invisible; they feed
			// only the fallback range, which keeps the last such entity seen.
			for (int i = 0; i < entities.length; i++)
			{
				if (entities[i] == null) continue;
				PAN_CtlRange range1 = entities[i].getExtents();				
				if (range1 != null)
				{
					if (range1.min.x <= range1.max.x)
					{
						if (range == null) range = new PAN_CtlRange(range1);
						else               range = range.union(range1);
					}
					else
					{
						range2 = new PAN_CtlRange(range1);
					}
				}
			}
		// When no entity had valid extents this returns the inverted fallback (or null if no
		// entity had extents at all), which zoomToEntities reports as invisible.
		if (range == null) return range2;

		// (Sort points upside down before computing everything.)
		if (range.min.y > range.max.y) range.swapY();
		
		// Handle the case of horizontal or vertical lines. 
		double dx = range.width();
		double dy = range.height();
		// Pads the range by half its size on each side, so the zoom is twice the selection. A zero
		// side borrows the other side, and a single point gets 1 in both, e.g. a horizontal line
		// of width 4 becomes an 8 by 4 box.
		if (dx == 0) dx = dy != 0.0 ? dy : 1;
		if (dy == 0) dy = dx != 0.0 ? dx : 1;
		range.min.x -= dx / 2;
		range.min.y -= dy / 2;
		range.max.x += dx / 2;
		range.max.y += dy / 2;
		// After padding, the range is put back with min.y above max.y, the orientation the rotate
		// and flip steps below expect.
		if (range.min.y < range.max.y) range.swapY();

		// Adjust center based on selected transformation.
		int flip = vuebean.getFlip();
		int rotate = vuebean.getRotate();
		if (flip != 0 || rotate != 0)
		{
			PAN_CtlPoint center = vuebean.getPageSize().center();
			if (rotate != 0)
			{
				range.rotate(center, rotate);
				range.swapY();
			}
			// Rotation and mirroring are applied about the page centre by shifting the range there
			// first and translating back afterwards.
			range.offset(center);
			if (flip != 0)
			{
				// Bit 1 mirrors x, bit 2 mirrors y.
				range.min.scale((flip & 1) != 0 ? -1.0 : 1.0, (flip & 2) != 0 ? -1.0 : 1.0);
				range.max.scale((flip & 1) != 0 ? -1.0 : 1.0, (flip & 2) != 0 ? -1.0 : 1.0);
				// Mirroring can leave min past max, so the points are sorted again before the y
				// order is restored.
				range.sortpoints();
				range.swapY();
			}
			range.translate(center);
		}
		return range;	
	}
	
	/**
	 * Handles a matching collaboration event, used to sync to another view in a collaboration session.
	 * @param clbevent The collaboration event object.
	 */
	public void onCollaborationEvent(CollaborationEvent clbevent)
	{
		super.onCollaborationEvent(clbevent);
		switch (clbevent.getEvent())
		{
			// Remote model event: repeat a zoom to the given entities.
			case 9:
				// Only followed while collaborating with the view locked, so a local view copies
				// the remote zoom.
				if (isInClbModeAndViewLocked() && ((RemoteModelEvent)clbevent.getParameter()).getEvent() == 18)
				{
					String[][] ids = (String[][])((RemoteModelEvent)clbevent.getParameter()).getParameter();
					if (ids != null && ids.length > 0)
					{
						Vue2DController vuecontroller = getPerformer().getController().get2DController();
						Vue2DEntity[] entities = new Vue2DEntity[ids.length];
						for (int i = 0; i < entities.length; i++)
						{
							// Each id pair gives two lookup keys; an entity that is not found
							// leaves a null slot, which computeZoomExtents skips.
							entities[i] = vuecontroller.getEntity(ids[i][0], ids[i][1]);
						}
						if (entities != null && entities.length >= 0)
						{
							zoomToEntities(entities);
							VueModelEvent vueevent = new VueModelEvent(12, null, entities);
							getPerformer().getVueEventBroadcaster().notifyListeners(vueevent);
						}
					}
				}
				break;
		}
	}	
	
	/**
	 * Watch model events that affect the state of this action.
	 * @param vuemodelevent Vue model event that is processed by this listener.
	 */
	public void onModelEvent(VueModelEvent vuemodelevent)
	{
		switch (vuemodelevent.getType())
		{
			case 3:
				// Retries a zoom that found no extents, using the current selection rather than
				// the entities first asked for.
				if (pendingZoom) choiceAction(0);
				break;
			case 9:
				if (getPerformer().isEcadPage())
					setEnabledByCurrentState();
				break;
		}
	}

	/** Set the enabled state of this action based on the current selected entities. */
	protected void setEnabledByCurrentState()
	{
		// Disabled while the collaboration view is locked, because the zoom then follows the
		// remote view.
		if (isInClbModeAndViewLocked())
		{
			setEnabled(false);
		}
		else
		{
			VueBean vuebean = getPerformer();
			if (vuebean.isEcadPage())
			{
				Vue2DController vuecontroller = vuebean.getController().get2DController();
				// A non-null selection enables the action even when the array is empty;
				// choiceAction still ignores an empty one.
				if (vuecontroller.getSelector().get() != null) setEnabled(true);
				else                                           setEnabled(false);
			}
			else
			{
				setEnabled(false);
			}
		}
	}
}
