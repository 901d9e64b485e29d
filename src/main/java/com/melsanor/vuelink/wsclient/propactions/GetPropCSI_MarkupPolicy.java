/*
 * Serves the CSI_MarkupPolicy property, which, unlike the document-based actions, needs no
 * document ID. Once the property name matches, it returns the backend's getMarkupPolicy result for
 * the backend session resolved from the session and query.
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

public class GetPropCSI_MarkupPolicy implements DMSGetPropAction<DMSContextImp>, DMSDefs {

	private static final String CSI_MARKUP_PLCY = "CSI_MarkupPolicy";
	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_MarkupPolicy.class);


	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args, Property property)
			throws VuelinkException {
		// The case-insensitive name check rejects any property this action does not serve.
		if (!CSI_MARKUP_PLCY.equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (" + CSI_MARKUP_PLCY + ") called for property name within query: "
							+ property.getName());
		}

		DMSBackendImp be;
		try {
			be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);

			return be.getMarkupPolicy(beSession);

		} catch (AuthorizationException ae) {
			// Authorization failures are passed on as they are, so they are not folded into the
			// generic error below.
			throw ae;
		} catch (Exception e) {
			// Any other exception becomes a fixed-message VuelinkException with code 1; the cause
			// is not logged or chained.
			throw new VuelinkException(1, "Failed to Get Property");
		}
	}

}
