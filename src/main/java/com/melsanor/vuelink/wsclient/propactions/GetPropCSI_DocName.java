/*
 * Returns the name of the document a request points to. It first checks that this action is bound
 * to CSI_DocName and that the query carries a doc ID. The context then supplies the backend API
 * and a backend session, either cached on the DMS session or newly connected, and the backend
 * reads the name using the query. Authorization failures pass through unchanged, other failures
 * become code 8002, and an empty result becomes 8011.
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
import com.melsanor.vuelink.wsclient.defs.ISDKDocID;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPropCSI_DocName implements DMSGetPropAction<DMSContextImp>, DMSDefs {
	
	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_DocName.class);
	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, 
			DMSQuery query, DMSArgument[] args, Property property) throws VuelinkException {
		
		// The name match ignores case, so a property named "csi_docname" is also accepted.
		if (!"CSI_DocName".equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (CSI_DocName) called for property name within query: " + property.getName());
		}

		if (query.getDocID() == null) {
			throw new VuelinkException(1, "Could not find doc ID in DMS request");
		}
		
		// Parsing only feeds the log line; a doc ID with more than five fields throws here,
		// outside the try.
		ISDKDocID docID = new ISDKDocID().String2DocID(query.getDocID());
		m_logger.info("DocID: " + docID);
		// Declared outside the try so that the not-found check below runs only after backend
		// errors have already been mapped to 8002.
		DMSProperty name = null;
		
		try {
			DMSBackendImp be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);
			name =  be.getProperty(beSession, "CSI_DocName", query);
		}
		catch (AuthorizationException ae) {
			throw ae;
		}
		catch (Exception e) {
			m_logger.error("Exception:", e);
			throw new VuelinkException(8002, "Failed to Get Property");
    	}
		
		// If this was a valid request, but it didn't find a document, 
		// at least return a reasonable message.
		if (name == null || name.getValue() == null) {
			// Code 8011 sets "no such document" apart from backend failures (8002); a returned
			// property whose value is null counts as not found, the same as no property.
			throw new VuelinkException(8011, "Doc ID does not refer to any document in this DMS");
		}
		 
		return name;
	}
}
