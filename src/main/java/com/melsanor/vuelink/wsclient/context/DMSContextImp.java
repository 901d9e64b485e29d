package com.melsanor.vuelink.wsclient.context;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.context.GenericContext;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.core.Property;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.backend.DMSBackendImp;
import com.melsanor.vuelink.wsclient.backend.WSHandler;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DMSContextImp extends GenericContext {
	
	private static final Logger m_logger = LogManager.getLogger(DMSContextImp.class);
	
	/**
	 * Add ticket to the connectInfo if needed
	 * @param  connectInfo	
	 * @param  strTicket	session Ticket
	 */
	public static void addTicket (Hashtable<String, Object> connectInfo, String strTicket) {
		// A null map is silently ignored, and a ticket already present and non-empty is never
		// overwritten, so the first ticket stored wins.
		if (connectInfo != null) {
			String strTicketTmp = (String) connectInfo.get("ticket");
			if ((strTicketTmp == null) || (strTicketTmp.isEmpty())) {
				connectInfo.put("ticket", strTicket);
			}
		}
	}
	
	/**
	 * Extract an argument from the original URL
	 * @param  strInput		smart tag uri
	 * @param  strArg		argument to obtain
	 */
	public static String ExtractArgValue(String strInput, String strArg) {
		String strValue = "";
		if ((strInput != null) && (!strInput.isEmpty())) {
			// The match is a plain substring search, so "session=" also matches inside
			// "vueSeance=session=" or a longer key ending in it; the first occurrence is used.
			int nInd = strInput.indexOf(strArg);
			if (-1 != nInd) {
				nInd += strArg.length();
				int nInd2 = strInput.indexOf("&", nInd);
				// With no following '&' the value runs to the end of the string, e.g.
				// "a?session=42" gives "42".
				if (-1 == nInd2) {
					nInd2 = strInput.length();
				}
				// An argument present with no value, as in "session=&x=1", yields the empty
				// string, the same as a missing argument.
				if ((-1 != nInd2) && (nInd2 > nInd)) {
					strValue = strInput.substring(nInd, nInd2);
				}
			}
		}
		return strValue;
	}

	/**
	 * The user name, password and cookie of the request's Authorization, under the connectInfo keys
	 * the handlers read ("username", "password", "cookie").
	 * @param  query	the query
	 */
	private static Hashtable<String, Object> getAuthorizationInfo(DMSQuery query) {
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		Property authorization = query.getAuthorization();
		for (String name : new String[] {"username", "password", "Cookie"}) {
			Property entry = (authorization == null) ? null : authorization.getFirstChildWithName(name);
			if ((entry != null) && (entry.getValue() != null) && (!entry.getValue().isEmpty())) {
				info.put(name.toLowerCase(), entry.getValue());
			}
		}
		return info;
	}

	/**
	 * Returns a reference to the backend API that Vuelink can use to get data from the third-party DMS
	 * @throws VuelinkException If the Backend API has not been initialized
	 */
	@Override
	public DMSBackendImp getBackendAPI() throws VuelinkException {
		// m_backend must be registered before any property action runs; every action below reaches
		// the backend through this check.
		if (m_backend == null) {
			throw new VuelinkException(1, "Backend API not registered");
		}
		return (DMSBackendImp)m_backend;
	}
	
	/**
	 * Returns the backend session to be used with the Backend API
	 * @param session either the session supplied by the client or the session given by DMSLogin
	 * @param query the query
	 * @throws AuthorizationException If session is invalid
	 */
	@Override
	public DMSBackendSessionImp getBackendSession(DMSSession session, DMSQuery query) throws AuthorizationException {
		m_logger.debug("DMSSessionID : " + session.getID());
		// A backend session cached on the DMS session is reused, unless the request brings a user
		// name, password or cookie it lacks; only its ticket may be filled in, and no new connect
		// is made.
		Hashtable<String, Object> authorizationInfo = getAuthorizationInfo(query);
		if (session.getAttribute("BackendSession") != null) {
			DMSBackendSessionImp sessionCurrent = (DMSBackendSessionImp)session.getAttribute("BackendSession");
			Hashtable<String, Object> connectInfoTmp = (sessionCurrent == null) ? null : (Hashtable<String, Object>)sessionCurrent.getAttribute("ConnectInfo");
			if (sessionCurrent != null && (connectInfoTmp == null || connectInfoTmp.entrySet().containsAll(authorizationInfo.entrySet()))) {
				if (connectInfoTmp != null) {
					// Checking whether the connectInfo has 'ticket' or 'sessionID'
					String strTicketTmp = (String)connectInfoTmp.get("ticket");
					// The ticket lookup runs only when no ticket is stored yet, so a cached ticket
					// is never refreshed from the shared map.
					if ((strTicketTmp == null) || (strTicketTmp.isEmpty())) {
						String strSessionID = (String)connectInfoTmp.get("sessionID");
						if ((strSessionID == null) || (strSessionID.isEmpty())) {
							String strURL = query.getOriginalURL();
							if ((strURL != null) && (!strURL.isEmpty())) {
								// "session=" takes precedence; "vueSeance=" is tried only when the
								// first gives an empty value.
								strSessionID = ExtractArgValue(strURL, "session=");
								if ((strSessionID == null) || (strSessionID.isEmpty())) {
									strSessionID = ExtractArgValue(strURL, "vueSeance=");
								}
							}
						}
						if ((strSessionID != null) && (!strSessionID.isEmpty())) {
							// A session ID with no entry in the shared map leaves the ticket empty
							// and the cached session is returned without one.
							strTicketTmp = WSHandler.m_SessionsTickets.get(strSessionID);
						}
						if ((strTicketTmp != null) && (!strTicketTmp.isEmpty())) {
							addTicket(connectInfoTmp, strTicketTmp);
						}
					}
				}
				return sessionCurrent;
			}
		} 
		m_logger.debug("Creating backendSession for DMSSessionID : " + session.getID());
		// Initializing the connectInfo hashtable that contains all the needed connection information
		Hashtable<String, Object> connectInfo = new Hashtable<String, Object>();
		connectInfo.putAll(authorizationInfo);
		Property[] props = query.getDMSArgsProperties(); 
		if (props != null && props.length > 0) {
			int nLen = props.length;
			for (int i = 0; i < nLen ; i++) {
				String strDMSArgName = props[i].getName();
				// Only the first property named BLUE_PRINT_WS is used; later duplicates are
				// ignored.
				if ((strDMSArgName != null) && (strDMSArgName.equals("BLUE_PRINT_WS"))) {
					String strDMSArg = props[i].getValue();
					connectInfo.put("BluePrintWSDL", strDMSArg);
					break;
				}
			}
		}
		
		// Protocol
		String strOrigURL = query.getOriginalURL();
		if (strOrigURL != null){
			int nInd = strOrigURL.indexOf(":");
			if (-1 != nInd) {
				String protocol = strOrigURL.substring(0, nInd);
				// Only a scheme of "https", in any case, sets ssl; anything else leaves the key
				// absent.
				if(protocol.equalsIgnoreCase("https")) {
					connectInfo.put("ssl", "true");
				}
			}
		}
				
		// Session
		String strSession = "";
		String strOrigURL1 = query.getOriginalURL();
		if ((strOrigURL1 != null) && (!strOrigURL1.isEmpty())) {
			strSession = ExtractArgValue(strOrigURL1, "session=");
			if ((strSession == null) || (strSession.isEmpty())) {
				strSession = ExtractArgValue(strOrigURL1, "vueSeance=");
			}
			if ((strSession != null) && (!strSession.isEmpty())) {
				// The session ID is stored even when no ticket is found for it, so a later call on
				// the cached session can look the ticket up again.
				connectInfo.put("sessionID", strSession);
				String strTicketTmp = WSHandler.m_SessionsTickets.get(strSession);
				if ((strTicketTmp != null) && (!strTicketTmp.isEmpty())) {
					addTicket(connectInfo, strTicketTmp);
				}
			}
		}
		
		// Store the newly created backendSession in the session
		DMSBackendSessionImp backendSession = (DMSBackendSessionImp)m_backend.connect(connectInfo);
		session.setAttribute("BackendSession", backendSession);
		// Return the new backendSession
		return backendSession;	
	}	
}
