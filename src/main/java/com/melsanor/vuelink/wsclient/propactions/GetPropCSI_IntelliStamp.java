/*
 * Returns the IntelliStamp property that the backend builds for the current backend session, after
 * checking that this action is bound to CSI_IntelliStamp. No doc ID is read or required, since the
 * backend call takes only the session. Failures other than authorization are reported with code 1,
 * not the 8002 used by the document property actions.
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

public class GetPropCSI_IntelliStamp implements DMSGetPropAction<DMSContextImp>, DMSDefs {

	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_IntelliStamp.class);
	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args, Property property) throws VuelinkException {
		// sanity check
		if (!"CSI_IntelliStamp".equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (CSI_IntelliStamp) called for property name within query: " + property.getName());
		}
		
		try {
			// When no backend is registered, this throws a VuelinkException, which the generic
			// catch below also turns into code 1.
			DMSBackendImp be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);
			// The backend result, including null, is returned without any check.
			return be.getIntelliStamp(beSession) ;
		}
		catch (AuthorizationException ae) {
			// Authorization failures pass through unchanged so the caller can handle them
			// separately.
			throw ae;
		}      
		catch (Exception e) {
			// Other errors become code 1 without being logged, so the cause is lost here.
			throw new VuelinkException(1, "Failed to Get Property");
    	}
	}
}
