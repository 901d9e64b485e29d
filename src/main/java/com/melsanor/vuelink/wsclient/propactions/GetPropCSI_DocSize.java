/*
 * Returns the CSI_DocSize property of the requested document by asking the backend's getProperty
 * for that name. It uses the backend session that the context resolves for this DMS session and
 * query. The property name is checked case-insensitively and a document ID is required; either
 * failure raises code 1 before any backend work.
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

public class GetPropCSI_DocSize implements DMSGetPropAction<DMSContextImp>, DMSDefs {
	
	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_DocSize.class);
	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, 
			DMSQuery query, DMSArgument[] args, Property property) throws VuelinkException {
		
		if (!"CSI_DocSize".equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (CSI_DocSize) called for property name within query: " + property.getName());
		}

		if (query.getDocID() == null) {
			throw new VuelinkException(1, "Could not find doc ID in DMS request");
		}
		
		// Splits the ID on semicolons into id, version, asset ID, workflow ID and type; a field
		// spelled null in any letter case becomes a real null.
		ISDKDocID docID = new ISDKDocID().String2DocID(query.getDocID());
		m_logger.info("DocID: " + docID);
		try {
			DMSBackendImp be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);
			return be.getProperty(beSession, "CSI_DocSize", query);
		}
		catch (AuthorizationException ae) {
			// Authorization errors are rethrown ahead of the generic handler, so they keep their
			// own type instead of becoming code 8002.
			throw ae;
		}      
		catch (Exception e) {
			m_logger.error("Exception:", e);
			throw new VuelinkException(8002, "Failed to Get Property");
    	}
	}
}
