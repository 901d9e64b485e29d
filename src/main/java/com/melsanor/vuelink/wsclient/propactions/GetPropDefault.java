/*
 * Resolves one named property for the document a query points at. VueLinkID, CSI_MIMETypes and the
 * three CSI_ permission flags are answered directly, the flags from a backend-session attribute
 * when one is set and otherwise from the backend. Every other name is looked up in the document's
 * full property listing, which is fetched from the backend once per query and kept in the query's
 * data under "attrs". Authorization failures pass through unchanged, while any other failure, or a
 * name absent from the listing, becomes a VuelinkException with code 8002.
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

public class GetPropDefault implements DMSGetPropAction<DMSContextImp>, DMSDefs
{
	private final static Logger m_logger = LogManager.getLogger(GetPropDefault.class);
	private final static String[] MIME_TYPES = {"multipart/form-data","application/octet-stream",
		"application/x-gzip"};

	
	
	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args,
			Property property) throws VuelinkException {
		DMSProperty prop = null;
		String propName = property.getName();
		// Answered before the context is used, so this name needs no backend session and returns
		// an empty value.
		if ("VueLinkID".equals(property.getName())) {
			return new DMSProperty("VueLinkID", "");
		}
		try
		{
			DMSBackendImp be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session,query);
			// The backend session is obtained first, so a failure there still fails this request
			// even though the MIME list is a fixed constant.
			if ("CSI_MIMETypes".equals(propName)){
				return new DMSProperty(propName, MIME_TYPES);
			} else if ("CSI_AllowBrowse".equals(propName)) {
				// An attribute already set on the backend session wins; otherwise the backend
				// computes the flag. The backend's answer is returned without being stored here.
				if (beSession.getAttribute("CSI_AllowBrowse") == null) {
					return be.isAllowBrowse(beSession);
				}else{
					return (DMSProperty)beSession.getAttribute("CSI_AllowBrowse");
				}
			} else if ("CSI_AllowSearch".equals(propName)) {
				if (beSession.getAttribute("CSI_AllowSearch") == null) {
					return be.isAllowSearch(beSession);
				}else{
					return (DMSProperty)beSession.getAttribute("CSI_AllowSearch");
				}
			} else if ("CSI_Redirected".equals(propName)) {
				if (beSession.getAttribute("CSI_Redirected") == null) {
					return be.isRedirect(beSession);
				}else{
					return (DMSProperty)beSession.getAttribute("CSI_Redirected");
				}
			}
			
			// The listing is cached per query, so a second property request on the same query does
			// not call listAllProperties again.
			DMSProperty attrs = (DMSProperty)query.getQueryData("attrs");
			ISDKDocID docID = new ISDKDocID();
			// The instance made above only serves to call String2DocID; its result replaces it.
			docID = docID.String2DocID(query.getDocID());
			if (attrs==null){
				attrs = be.listAllProperties(beSession, docID);
				// A null listing is not cached, and the child lookup below then throws, which the
				// generic catch reports as code 8002.
				if(attrs != null){
					query.setQueryData("attrs",attrs);
				}
			}
			prop = (DMSProperty)attrs.getFirstChildWithName(propName);
		}
		catch (AuthorizationException ae)
		{
			// Rethrown ahead of the generic catch so callers can still tell authorization failures
			// apart from other errors.
			throw ae;
		}
		catch (Exception e)
		{
			m_logger.error("Exception:", e);
			throw new VuelinkException(8002, "Failed to Get Property " + propName);
		}
		// Reached when the listing has no child with this name.
		if (prop == null) {
			m_logger.error("Unsupported property: " + propName);
			throw new VuelinkException(8002, "Unsupported property: " + propName);
		}
		return prop;
	}

}
