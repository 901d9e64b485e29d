/*
 * Builds the CSI_Collaboration property for a request. After checking the property name, it gets
 * the backend API and a backend session from the context. It then combines the collaboration
 * display options with the query's collaboration session data through the backend. The display
 * options are fetched once per backend session and stored on it under ClbGUI, so later requests on
 * that session reuse them. Authorization failures are rethrown as they are; anything else is
 * logged and reported as error code 1.
 */
package com.melsanor.vuelink.wsclient.propactions;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.core.Property;
import com.melsanor.vuelink.propsaction.DMSGetPropAction;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.backend.DMSBackendImp;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPropCSI_Collaboration implements DMSGetPropAction<DMSContextImp>, DMSDefs {
	
	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_Collaboration.class);
	
	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args, Property property) throws VuelinkException {
		// Check to see if we are asking for the Collaboration property.
		// This shouldn't happen, ever, but doesn't hurt to double check
		if (!"CSI_Collaboration".equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (CSI_Collaboration) called for property name within query: " + property.getName());
		}
		
		m_logger.info("Excuting Collobaration propaction ...");
		try {
			DMSBackendImp be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);

			String sClbSessionData = query.getClbSessionData();
			// Build the collaboration property
			return buildProperty(be, beSession, sClbSessionData);
		}
		catch (AuthorizationException ae) {
			throw ae;
		} 
		catch (Exception e) {
			m_logger.error("Exception:", e);
			// Any non-authorization failure ends up here as code 1, including the error
			// getBackendAPI raises when no backend is registered.
			throw new VuelinkException(1, "Failed to Get Property");
    	}
	}
	
	private DMSProperty buildProperty(DMSBackendImp be, DMSBackendSessionImp beSession, String sClbSessionData) throws Exception{
		DMSProperty[] clbGUI = new DMSProperty[3] ;
		// Obtain the collaboration display options.
		if (beSession.getAttribute("ClbGUI") != null) {
			// A cached array is reused as it is, even when this request carries different
			// collaboration session data.
			clbGUI = (DMSProperty[]) beSession.getAttribute("ClbGUI");
		}
		else {
			clbGUI = be.clbGui(beSession, sClbSessionData);
		    // When the backend supplies no options, a three-slot array is used instead; slots 1
		    // and 2 stay null and are passed on that way.
		    if(clbGUI == null) {
		 	   clbGUI = new DMSProperty[3]; 
			}		//if null, build defaults
			if (clbGUI[0] == null) {
				clbGUI[0] = buildRtcDefaultGuiDisplayOption();
			}
			// store the options in session
			beSession.setAttribute("ClbGUI", clbGUI);
		}
			   
		return be.getRtcCollaboration(beSession, sClbSessionData, clbGUI) ;
	}

	/**
	 * Display options with all four permissions (add, add new, remove, layer colour) set to the
	 * string true.
	 */
	private DMSProperty buildRtcDefaultGuiDisplayOption() {
		// Create the boolean values
		DMSProperty[] dispOptArr = new DMSProperty[4];
		dispOptArr[0] = new DMSProperty("AllowAdd", "true");
		dispOptArr[1] = new DMSProperty("AllowAddNew", "true");
		
		dispOptArr[2] = new DMSProperty("AllowRemove", "true");
		dispOptArr[3] = new DMSProperty("AllowLayerColor", "true");
		
		// Create the Display Options
		return new DMSProperty("DisplayOptions", dispOptArr);
	}
	
}
