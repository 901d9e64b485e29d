package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.CollaborationViewDialog;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

public class ClbActionRemoteEventTracker extends CollaborationAction implements CollaborationEventListener
{
	private static final String TRACKER_KEY = "CLB_REMOTE_EVENT_TRACKER";
	private CollaborationViewDialog trackerDialog = null;
	
	public ClbActionRemoteEventTracker()
	{
		//Initiate base class.
		super(TRACKER_KEY);
		setItemView((byte) 0, 1);
		//Make this a check box style action.
		setCheckboxes(true);
		setExclusion(false);
		//Listen for markup broadcasts.
		setMarkupListener(true);
	}
	
	public void addViewToContext(Object context, String accelerator)
	{
		//Add the view and then set its context sensitive state.
		super.addViewToContext(context, accelerator);
		//Enable if I can provide a view - do not track using the controller view.
		CollaborationBean bean = getCollaborationBean2();
		// Tracking follows other participants, so it is off for the controller and while this view
		// is locked.
		setEnabled((bean != null) && (bean.isController() == false) && (bean.isViewLocked() == false));
	}
	
	protected boolean isRootFrame()
	{
		return true;
	}
	
	public void choiceAction(int selection)
	{
		//Show tracker dialog.
		if (selection == 0)
		{
			try
			{
				//Is the tracker shown?
				if (trackerDialog == null)
				{
					trackerDialog = new CollaborationViewDialog(getFrame(), Resources.loadFrameString("CLB_TRACKERTITILE"), getPerformer());
					addDialogListener(trackerDialog);
					trackerDialog.setVisible(true);
					
					//Restore check point of session.
					GUIFactory.createUtilities().invokeLater(new Runnable()
					{
						public void run()
						{
							if (trackerDialog != null)
							{
								trackerDialog.initHandlers();
								trackerDialog.restoreCheckPoint(true);
							}
						}
					});
				}
				else
				{
					// Later selections only toggle visibility; becoming visible restores the
					// checkpoint without the first-time flag.
					trackerDialog.setVisible(!trackerDialog.isVisible());
					if (trackerDialog.isVisible())
					{
						trackerDialog.restoreCheckPoint(false);
					}
				}
			}
			catch (Exception ex)
			{
				Messages.error("Error while initiating The remote event tracker!", ex);
			}
		}
	}
	
	protected void onDialogClosing()
	{
		//Clear markups before removing handle.
		trackerDialog.clearMarkup();
		//Update choice state.
		setChoice(0, false);
		//Release reference.
		trackerDialog = null;
	}
	
	public void close()
	{
		if (trackerDialog != null)
			trackerDialog.close();
	}
	
	public void onFileEvent(VueEvent vE)
	{
		switch (vE.getEvent())
		{
			case 6:
				//Close any child window and release all pending resources.
				close();
				break;
			default:
		}
	}
	
	public void onCollaborationEvent(CollaborationEvent ce)
	{
		switch (ce.getEvent())
		{
			case 7:
			case 14:
			case 21:
				//Close any child window and release all pending resources.
				close();
				break;
				
			case 8:
				if (trackerDialog != null)
					try
					{
						trackerDialog.handleViewEvent((RemoteViewEvent)ce.getParameter());
					}
					catch (Exception ex)
					{
						Messages.error("Tracker: Error while proceeding remote view event...", ex);
					}
				break;
				
			case 9:
				if (trackerDialog != null)
					try
					{
						trackerDialog.handleModelEvent((RemoteModelEvent)ce.getParameter());
					}
					catch (Exception ex)
					{
						Messages.error("Tracker: Error while proceeding remote model events...", ex);
					}
				break;
				
			case 16:
				if (trackerDialog != null)
					try
					{
						trackerDialog.handleMarkupEvent((RemoteMarkupEvent)ce.getParameter());
					}
					catch (Exception ex)
					{
						Messages.error("Tracker: Error while proceeding remote markup events...", ex);
					}
				break;
				
			case 23:
				if (trackerDialog != null)
					try
					{
						trackerDialog.handleStateEvent((RemoteStateEvent) ce.getParameter());
					}
					catch (Exception ex)
					{
						Messages.error("Tracker: Error while proceeding remote markup events...", ex);
					}
				break;
				
			case 13:
				//Grab lock state to boolean for later use.
				boolean viewLocked = (getCollaborationBean2().isController() || getCollaborationBean2().isViewLocked());
				//Close tracker dialog if the view was locked.
				if ((trackerDialog != null) && (trackerDialog.isVisible()) && (viewLocked == true))
				{
					//Close tracker.
					trackerDialog.setVisible(false);
					//Clear markup applied to hosts view.
					trackerDialog.clearMarkup();
					//Clear the choice.
					setChoice(0, false);
				}
				//Update enabled state of the action - remote tracker can only be used when NOT locked view.
				setEnabled(!viewLocked);
				break;
			
			default:
		}
	}
	
}
