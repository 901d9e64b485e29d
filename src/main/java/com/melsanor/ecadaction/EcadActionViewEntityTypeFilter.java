package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.EntityTypeFilterDialog;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Opens the entity type filter of an ECAD document, where each graphical entity type is made
 * visible or not and selectable or not. The choices are kept as ENTITY_TYPE_ATTRIBUTES custom
 * entities, which the renderer reads, and are shared with the other users of a collaboration
 * session.
 */
public class EcadActionViewEntityTypeFilter extends VueActionMultiMenu
{
	private static final String[] MENU_NAMES = { "ECAD_ENTITYTYPEFILTER" };
	private static final String ATTRIBUTES_KEY = "ENTITY_TYPE_ATTRIBUTES";

	private EntityTypeFilterDialog dialog = null;

	public EcadActionViewEntityTypeFilter()
	{
		super(null, null, MENU_NAMES, null);
		setCheckboxes(false);
		setExclusion(false);
		// Registers for collaboration events, so that onCollaborationEvent receives the
		// controller's filters.
		setCollaborationEventListener(true);
	}

	/** Entity types of ECAD documents only. */
	protected void enableAll()
	{
		setEnabled(getPerformer() != null && getPerformer().isEcadPage());
	}

	/**
	 * Opens the filter dialog, or brings it to the front.
	 */
	public void choiceAction(int choice)
	{
		// A new dialog is made only when there is none or the old one is no longer displayable.
		if (dialog == null || !dialog.isDisplayable())
			dialog = new EntityTypeFilterDialog(getFrame(), this);
		dialog.show();
		dialog.toFront();
	}

	/**
	 * @return the graphical entity types of the document (the definitions with geometry)
	 */
	public String[] getEntityTypes()
	{
		final Vector types = new Vector();
		// The enumerator calls back once per definition. types is final because the anonymous
		// class fills it.
		getPerformer().getController().get2DController().enumEntityDefinitions(new Vue2DEntityDefinitionEnumerator()
		{
			public int getNumTypes()
			{
				return -1;
			}

			public String getType(int index)
			{
				return null;
			}

			public void nextDefinition(Vue2DEntityDefinition definition)
			{
				// Only definitions for which isMixed is true are listed.
				if (definition.isMixed())
					types.addElement(definition.getType());
			}
		});
		// An empty array when no definition qualifies.
		String[] list = new String[types.size()];
		types.copyInto(list);
		return list;
	}

	/**
	 * Applies the visible and selectable flags of the entity types, and sends them to the other
	 * users when this side controls the collaboration session.
	 *
	 * @param types the entity types
	 * @param states for each type, its "Visible" and "Selection" flags
	 */
	public void applyTypeFilters(String[] types, Hashtable[] states)
	{
		// Stored locally first, so this view changes whether or not a session runs.
		store(types, states);
		if (isInClbModeAndController())
		{
			// The parameter is the pair {types, states}, the shape onCollaborationEvent unpacks.
			getPerformer().getVueEventBroadcaster().notifyListeners(
					new VueModelEvent(20, null, null, new Object[] { types, states }));
		}
	}

	private void store(String[] types, Hashtable[] states)
	{
		VueBean performer = getPerformer();
		Vue2DCustomEntities entities = performer.getController().get2DController().getCustomEntities();
		// types and states are parallel arrays. states must be at least as long as types, or the
		// loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < types.length; i++)
			entities.addEntity(ATTRIBUTES_KEY, types[i], states[i]);
		// One redraw after all types are stored, so the renderer reads the new flags together.
		performer.redraw();
	}

	/**
	 * Applies the filters the controller of the session sent (remote model event 22).
	 */
	public void onCollaborationEvent(CollaborationEvent event)
	{
		super.onCollaborationEvent(event);
		if (event.getEvent() == 9 && isInClbModeAndViewLocked()
				&& event.getParameter() instanceof RemoteModelEvent)
		{
			RemoteModelEvent remote = (RemoteModelEvent) event.getParameter();
			if (remote.getEvent() == 22)
			{
				// Assumes the parameter is Object[]{String[], Hashtable[]}. Any other shape throws
				// ClassCastException.
				Object[] filters = (Object[]) remote.getParameter();
				store((String[]) filters[0], (Hashtable[]) filters[1]);
			}
		}
	}
}
