/*
 * Menu action that opens the PMI filter dialog and enables itself only while the 3D model holds
 * PMI entities. It rechecks this on file event 18 and on markup events 12000 and 12001. It
 * disables itself on file events 6 and 19, or when the current page is not a 3D page.
 */
package com.melsanor.smaction;

import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.SMVuePMIFilterDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;

public class SMActionPMI extends VueActionMultiMenu 
{
	private static final String pmiFilteringName = "SMVIEW_PMI_FILTERING";
	
	public SMActionPMI()
	{
		super(pmiFilteringName);
		
		setCheckboxes(false);
		
		// setup event listeners
		setViewListener(true);
		setMarkupListener(true);
	}

	public void choiceAction(int i)
	{
        SMVuePMIFilterDialog smvuepmifilterdialog = new SMVuePMIFilterDialog(getFrame());
        // Editing is blocked while in collaboration mode with the view locked.
        smvuepmifilterdialog.setReadOnly(isInClbModeAndViewLocked());
        smvuepmifilterdialog.show();
	}
	
	public void onFileEvent(VueEvent vueevent)
	{
		switch (vueevent.getEvent())
		{
			case 6:
			case 19:
				setEnabled(false);
				break;
			case 18:
			{	
				if (getPerformer().is3dPage())
				{
					boolean enable = 
						hasPmiEntities(getPerformer().getController().get3DController(), 
									   true,
									   true);
					setEnabled(enable);
				}
				else
				{
					setEnabled(false);
				}
			}
			break;
		}
	}

	public void onMarkupEvent(VueEvent vueevent)
	{
		int eventId = vueevent.getEvent();
		switch (eventId)
		{
			case 12000:
			case 12001:
			{
				if (getPerformer().is3dPage())
				{
					boolean enable = 
						hasPmiEntities(getPerformer().getController().get3DController(), 
									   true,
									   true);
					setEnabled(enable);
				}
				else
				{
					setEnabled(false);
				}
			}
		}
	}

	/**
	 * Searches the controller's entity for descendants of type 5 and returns true when at least
	 * one is found; a null controller yields false.
	 */
	protected boolean hasPmiEntities(Vue3DController controller, boolean bConfig, boolean bMarkup)
	{
		boolean retVal = false;
		if (controller != null)
		{
			VueEntity vueEntity = controller.getVueEntity();
			// entity type 5 is a PMI item
			VueEntity[] pmiEntities = 
				vueEntity.getDescendants(new EntityTypeFilter(5));
			// A null result and an empty array both count as no PMI entities.
			retVal = pmiEntities != null && pmiEntities.length > 0; 
		}
		return retVal;	
	}
}
