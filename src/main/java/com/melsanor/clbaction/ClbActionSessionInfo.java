/*
 * Shows the current collaboration session's information in a dialog, adding display properties
 * when collaboration properties exist. choiceAction wraps the single session info in an array. For
 * each entry it builds a table by matching the entry's DMS session ID against the "session"
 * children of the properties, then hands both the tables and the sessions to the dialog. The
 * enabled state follows isCollaborationEnabled when the view is added, and isInSession in
 * setEnabledByCurrentState.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.SessionInfoDialog;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.CollaborationProperties;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.Property;
import com.melsanor.vuebean.VueBean;

import java.util.Hashtable;

public class ClbActionSessionInfo extends CollaborationAction
{
	private static final String SESSION_KEY = "CLBVIEW_SESSION_INFORMATION";
	
	public ClbActionSessionInfo()
	{
		super(SESSION_KEY);
		setItemView((byte) 0, 1);
		setCheckboxes(false);
		setExclusion(false);
	}
	
	public void addViewToContext(Object context, String accelerator)
	{
		super.addViewToContext(context, accelerator);
		setEnabled(getPerformer().isCollaborationEnabled());
	}
	
	public void choiceAction(int selection)
	{
		if (selection == 0)
		{
			CollaborationSessionInfo csi = getCollaborationBean2().getSessionInfo();
			
			// Without session info, no dialog is shown.
			if (csi != null)
			{
				SessionInfoDialog dlg = new SessionInfoDialog(getFrame());
				CollaborationSessionInfo[] sessionInfos = new CollaborationSessionInfo[] {csi};
				
				//properties are set if available
				Property clbProperties = CollaborationProperties.getCollaborationProperty(getPerformer());
				if (clbProperties != null)
				{
					Property[] actualSessions = null;
					Hashtable[] sessionData = null;
					
					sessionData = new Hashtable[sessionInfos.length];
					actualSessions = clbProperties.getChildrenWithName("session");
					
					for (int x=0; x<sessionData.length; x++)
					{
						sessionData[x] = buildSessionTable(sessionInfos[x], actualSessions, clbProperties);
					}
					
					// An entry here is null when no session matched or building its table failed.
					dlg.setProperties(sessionData);
				}
				
				//session information always set
				dlg.setSessions(sessionInfos);
				dlg.show();
			}
		}
	}
	
	/**
	 * Maps each child name of the first "Display" GUI property to that key's value in the matching
	 * session; a later matching session overwrites earlier values. Returns null if the DMS session
	 * ID is null or nothing matches. Any exception, for example from a session that has no
	 * CSI_ClbSessionID child, is printed, and the table built so far is returned.
	 */
	private Hashtable buildSessionTable(CollaborationSessionInfo csi,
			Property[] actualSessions, Property clbProperties)
	{
		Hashtable retVal = null;
		String curSessionID = null;
		
		try
		{
			//get current dms session ID
			curSessionID = csi.getSessionID().getDMSSessionID();
			if (curSessionID == null)
				return null;
			
			for (int x=0; x<actualSessions.length; x++)
			{
				Property[] sessionIds = actualSessions[x].getChildrenWithName("CSI_ClbSessionID");
				Property sessionIdProp = sessionIds[0];
				
				if (curSessionID.equals(sessionIdProp.getValue()))
				{
					Property guiProp = CollaborationProperties.getGuiChildren(clbProperties, "Display")[0];
					Property[] props = guiProp.getChildren();
					
					String key, value;
					for (int i=0; i<props.length; i++)
					{
						key = props[i].getName();
						value = CollaborationProperties.getPropertyValue(actualSessions[x], key);
						
						// The table is created lazily, so a match without display keys still
						// yields null.
						if (retVal == null)
							retVal = new Hashtable();
						
						retVal.put(key, value);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * Stays disabled when there is no performer or no collaboration bean.
	 */
	protected void setEnabledByCurrentState()
	{
		boolean enabled = false;
		
		VueBean vueBean = getPerformer();
		if (vueBean != null)
		{
			CollaborationBean collaborationBean = vueBean.getCollaborationBean();
			
			if (collaborationBean != null)
				enabled = collaborationBean.isInSession();
		}
		
		setEnabled(enabled);
	}
}
