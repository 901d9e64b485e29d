/*
 * Serves the CSI_UserName property for the user behind the backend session. It first looks in
 * WSHandler's shared session map for an entry keyed by the session= argument of the original URL.
 * If one is found, it stores that entry in the caller's session under BackendSession. The name is
 * fetched from the backend once and then cached on the backend session.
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
import com.melsanor.vuelink.wsclient.backend.WSHandler;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPropCSI_UserName implements DMSGetPropAction<DMSContextImp>, DMSDefs {

	private static final String CSI_USERNAME = "CSI_UserName";
	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_UserName.class);

	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args, Property property)
			throws VuelinkException {
		if (!CSI_USERNAME.equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (CSI_DocName) called for property name within query: "
					+ property.getName());

		}

		DMSBackendImp be;
		try {

			be = context.getBackendAPI();

			String strOrigURL = query.getOriginalURL();
			DMSBackendSessionImp sessionCurrent = null;

			// Try to find the current session
			String strValue = DMSContextImp.ExtractArgValue(strOrigURL, "session=");
			// The map is consulted only when it is non-empty and the URL has a non-empty session=
			// value; otherwise the caller's session is left as is.
			if (!WSHandler.m_Sessions.isEmpty()) {
				if(strValue != null && !strValue.isEmpty()) {
					sessionCurrent = WSHandler.m_Sessions.get(strValue);
				}
				if (sessionCurrent != null)
					session.setAttribute("BackendSession", sessionCurrent);
			}


			// Resolved only after the possible BackendSession update above.
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);

			if (sessionCurrent == null && (strValue != null && !strValue.isEmpty()) ) {
				// the session could be validated here
			}

			String sUserName = null;
			m_logger.debug("Get User Name");
			// The first call asks the backend and stores the name under CSI_UserName; later calls
			// on the same backend session read it back. A null name is stored as null, so the
			// backend is asked again next time.
			if (beSession.getAttribute (CSI_USERNAME) == null ) {
				sUserName = be.getUserName(beSession);
				beSession.setAttribute(CSI_USERNAME, sUserName);
			} else {
				sUserName = (String) beSession.getAttribute(CSI_USERNAME);
			}

			return new DMSProperty(CSI_USERNAME, sUserName);

		} catch (AuthorizationException ae) {
			throw ae;
		} catch (Exception e) {
			m_logger.error("Exception:",e);
			throw new VuelinkException(8002, "Failed to Get Property");
		}

	}

}
