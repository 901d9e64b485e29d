/*
 * Answers a request for the CSI_ClbSessionID property by passing the query's collaboration session
 * data to the backend, through a backend session obtained from the context, and returns the
 * backend's result under that same property name. Authorization failures pass through unchanged;
 * any other failure is logged and replaced by error code 8002.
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

public class GetPropCSI_ClbSessionID implements DMSGetPropAction<DMSContextImp>, DMSDefs {
	
	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_ClbSessionID.class);
	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, 
			DMSQuery query, DMSArgument[] args, Property property) throws VuelinkException {
		
		// The name test ignores case, so a request for csi_clbsessionid is accepted, while the
		// returned property still uses the canonical spelling.
		if (!"CSI_ClbSessionID".equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (CSI_ClbSessionID) called for property name within query: " + property.getName());
		}
		String sClbSessionData = query.getClbSessionData();	
		try {
			DMSBackendImp be = context.getBackendAPI();        
			// Reuses the backend session cached on the DMS session when it holds the request's
			// credentials, and otherwise connects a new one.
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);
			return new DMSProperty("CSI_ClbSessionID", be.getClbSessionID(beSession, sClbSessionData));
		}
		catch (AuthorizationException ae) {
			throw ae;
		} 
		catch (Exception e) {
			m_logger.error("Exception:", e);
			throw new VuelinkException(8002, "Failed to Get Property");
    	}
	}
}
