/*
 * Applies a SetProperties request. execute checks the action name and that properties are present,
 * parses the query's document ID if there is one, gets the backend and session, and calls
 * setProperties. When a document ID is present, the whole property array goes to the backend in
 * one call. Without a document ID, each property named after a collaboration event is sent to the
 * matching backend clb method together with the query's collaboration session data. execute
 * returns null whenever no exception is thrown.
 */
package com.melsanor.vuelink.wsclient.actions;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.core.Property;
import com.melsanor.vuelink.propsaction.DMSAction;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.backend.DMSBackendImp;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.defs.ISDKDocID;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class realized the interface of Action.
 * This class handles 'SetProperties' action of DMS_ACTION_NAME.
 * 
 *
 */
public class ActionSetProperties implements DMSAction<DMSContextImp>, DMSDefs {

	private static final Logger m_logger = LogManager.getLogger(ActionSetProperties.class);
	
	@Override
	public Object execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args) throws VuelinkException {
		
		// The match ignores case.
		if(!("SetProperties".equalsIgnoreCase(query.getActionName()))) {
			throw new VuelinkException(2, new StringBuilder("Invalid action name within query: ").append(query.getActionName()).toString());
		}
		// An empty array passes this check. With a document ID it is still forwarded, and without
		// one the event loop does nothing.
		if(query.getProperties() == null) {
			throw new VuelinkException(1, "Could not find any Property in DMS request");
		}

		m_logger.info("Executing SetProperties action ...");
		Property[] props = query.getProperties();
		// The collaboration session data is used only on the path without a document.
		String sClbSessionData = query.getClbSessionData();
		
		ISDKDocID docID = null;
		if(query.getDocID() != null) {
			docID = new ISDKDocID().String2DocID(query.getDocID());
		}
		
		try {
			DMSBackendImp be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);
			// The boolean result is only logged, and the method returns null whether it is true or
			// false.
			boolean success = setProperties(be, beSession, docID, props, sClbSessionData);
			m_logger.debug(new StringBuilder("setProperties () return: ").append(success).toString());
		} catch(AuthorizationException ae) {
			// AuthorizationException is rethrown before the generic catch, so it is not turned
			// into code 8003.
			throw ae;
		} catch(Exception e) {
			// Only the exception's toString is logged here, not its stack trace.
			m_logger.error(new StringBuilder("Exception:").append(e).toString());
			throw new VuelinkException(8003, "Failed to Set Property");
		}
		m_logger.info("SetProperties returns");
		return null;
	}

	private boolean setProperties (DMSBackendImp be, DMSBackendSessionImp beSession, ISDKDocID docID, Property[] props, final String sClbSessionData) throws Exception 
	{
		// A document ID sends every property to the backend, and the backend's result becomes the
		// return value.
		if (docID != null) {
			return be.setProperties(beSession, docID, props);
		}
		
		String name = null;
		String value = null;
		//Without a document, each known property is forwarded as a collaboration event
		for (int i = 0; i < props.length; i++) {
			name = props[i].getName();
			value = props[i].getValue();
			// Event names match ignoring case. Each matching property makes its own backend call
			// in array order, so a repeated name calls the backend twice. Names that match no
			// event are skipped silently.
			if ("CSI_ClbCloseSession".equalsIgnoreCase(name)) {
				m_logger.debug(new StringBuilder("CSI_ClbCloseSession : ").append(value).toString());
				be.clbCloseMeeting(beSession, sClbSessionData, value);
			} else if ("CSI_ClbInitSession".equalsIgnoreCase(name)) {
				m_logger.debug(new StringBuilder("CSI_ClbInitSession : ").append(value).toString());
				be.clbInitSession(beSession, sClbSessionData, value);			
			} else if ("CSI_DocumentSet".equalsIgnoreCase(name)) {
				m_logger.debug(new StringBuilder("Document Set : ").append(value).toString());
				be.clbDocumentSet(beSession, sClbSessionData, value);
			} else if ("CSI_MarkupSaved".equalsIgnoreCase(name)) {
				m_logger.debug(new StringBuilder("Markup Saved : ").append(value).toString());
				be.clbMarkupSaved(beSession, sClbSessionData, value);
			} else if ("CSI_UserJoined".equalsIgnoreCase(name)) {
				m_logger.debug(new StringBuilder("User Joined : ").append(value).toString());
				be.clbUserJoined(beSession, sClbSessionData, value);
			} else if ("CSI_UserLeft".equalsIgnoreCase(name)) {
				m_logger.debug(new StringBuilder("User Left : ").append(value).toString());
				be.clbUserLeft(beSession, sClbSessionData, value);
			}
		}
		// This path always returns true. Backend failures arrive as exceptions, which execute
		// wraps.
		return true;
	}
}
