/*
 * Lets a collaborating user ask for control of the session, and lets the current controller answer
 * such requests. choiceAction sends the request. On event 10, onCollaborationEvent shows the
 * controller a countdown dialog and then grants or denies control. Events 11 and 17 recompute the
 * enabled state. A synchronized pending flag lets only one request be answered at a time; a
 * request handled while another is pending is denied at once.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.CountdownDialog;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.User;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;

public class ClbActionRequestControl extends CollaborationAction
{
	private static final String REQUEST_KEY = "CLBVIEW_REQUESTCONTROL";
	private boolean controlRequestPending = false;
	/**
	 * Guards controlRequestPending, so that tryBeginRequest checks and sets it as one step.
	 */
	private Object lock = new Object();
	
	public ClbActionRequestControl()
	{
		super(REQUEST_KEY);
	}
	
	public void addViewToContext(Object context, String accelerator) 
	{
		super.addViewToContext(context, accelerator);
		//Set context sensitive state for the view.
		CollaborationBean bean = getCollaborationBean2();
		setEnabled((bean != null) && (bean.isObserver() == false) && (bean.isController() == false)); 
	}
	
	public void choiceAction(int selection)
	{
		try
		{
			//If the current user is not a controller then request controller
			if (selection == 0)
				if (!getCollaborationBean2().isController())
				{
					getCollaborationBean2().requestControl();
				}
		}
		catch (Exception ex)
		{
			Messages.error("Error while requesting control", ex);
		}
	}
	
	private Object getLock() {
		return this.lock;
	}
	
	/**
	 * With begin true, claims the pending slot and returns true, or returns false if a request
	 * already holds it. With begin false, it always clears the slot and returns true. Example:
	 * calls with true, true, false, true return true, false, true, true.
	 */
	private boolean tryBeginRequest (boolean begin) {
		synchronized (getLock()) {
			if ((this.controlRequestPending == true) && (begin == true))
				return false; //a request is already pending
			//mark the request as pending or finished
			this.controlRequestPending = begin;
			return true;
		}
	}

	public void onCollaborationEvent(CollaborationEvent ce)
	{
		//*** request-control event ***
		if (ce.getEvent() == 10)
		{
			CountdownDialog dlg;
			
			User user = (User) ce.getParameter();
			
			// disable the action for the user who is requesting control
			if (user.equals(getCollaborationBean2().getUser()))
				setEnabled(false);
			
			if (getCollaborationBean2().isController())
			{
				// The slot is released on both the normal path and the exception path, so a failed
				// grant or deny does not leave later requests denied.
				if (tryBeginRequest(true) == true) {
					try
					{
						dlg = new CountdownDialog(getFrame());
						dlg.setUser(user);
						dlg.setMessageFormat(loadResourceString("CLB_REQUESTCONTROLMSG"));
						dlg.setCountdownFormat(loadResourceString("CLB_REQUESTCONTROLMSG2"));
						dlg.setTitleText(loadResourceString("JVUE_SHORTNAME"));
						dlg.show();
						boolean result = dlg.getResult();
						
						if (result)
							getCollaborationBean2().grantControl(user);
						else
							getCollaborationBean2().denyControl(user);	
						tryBeginRequest(false);
					}
					catch (Exception ex)
					{
						tryBeginRequest(false);
						ex.printStackTrace();
						Messages.error("Error while request control", ex);
					}
				}
				else {
					try {
						getCollaborationBean2().denyControl(user);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Messages.error("Error while request control", ex);
					}
				}
			}
		}
		
		if ((ce.getEvent() == 11)||
				(ce.getEvent() == 17))
			setEnabled(!getCollaborationBean2().isObserver() && !getCollaborationBean2().isController());
	}
	
	public void onFileEvent(VueEvent vs) {}
}
