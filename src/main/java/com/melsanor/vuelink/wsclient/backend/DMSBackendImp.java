/*
 * Adapts the DMSBackend interface to a SOAP web service reached through a BluePrint proxy. connect
 * builds the proxy, attaches the authentication handlers and an optional cookie header, resolves a
 * ticket, and stores both the proxy and the connection info in a new backend session. Every later
 * call gets the proxy through getWSClient and a ticket-bearing SessionData through
 * buildSessionData from that session, so connect must run first. Service results are turned into
 * nested DMSProperty trees and DocID objects, and DocIDs are turned back into WsDocIDs for
 * requests. Downloads share one buffer owned by the instance, and SSL setup copies a keystore path
 * and password from a Jetty connector XML file into JVM-wide system properties.
 */
package com.melsanor.vuelink.wsclient.backend;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.authentication.BasicAuthorizationException;
import com.melsanor.vuelink.authentication.DecrypterFactory;
import com.melsanor.vuelink.backend.DMSBackend;
import com.melsanor.vuelink.defs.DocID;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.core.GUIElementCombo;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.GUIElementList;
import com.melsanor.core.Property;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSBackendSession;
import com.melsanor.vuelink.util.DMSUtil;
import com.melsanor.vuelink.wsclient.DMS;
import com.melsanor.vuelink.wsclient.artifact.Attribute;
import com.melsanor.vuelink.wsclient.artifact.BasicAttribute;
import com.melsanor.vuelink.wsclient.artifact.BluePrint;
import com.melsanor.vuelink.wsclient.artifact.BluePrint_Service;
import com.melsanor.vuelink.wsclient.artifact.DmsConfig;
import com.melsanor.vuelink.wsclient.artifact.DocAttribute;
import com.melsanor.vuelink.wsclient.artifact.DocList;
import com.melsanor.vuelink.wsclient.artifact.Field;
import com.melsanor.vuelink.wsclient.artifact.Intellistamp;
import com.melsanor.vuelink.wsclient.artifact.MarkupDisplayOption;
import com.melsanor.vuelink.wsclient.artifact.MarkupGui;
import com.melsanor.vuelink.wsclient.artifact.MarkupList;
import com.melsanor.vuelink.wsclient.artifact.OptionList;
import com.melsanor.vuelink.wsclient.artifact.RelatedDocument;
import com.melsanor.vuelink.wsclient.artifact.RendType;
import com.melsanor.vuelink.wsclient.artifact.Rendition;
import com.melsanor.vuelink.wsclient.artifact.RtcCollaboration;
import com.melsanor.vuelink.wsclient.artifact.RtcDisplayOption;
import com.melsanor.vuelink.wsclient.artifact.RtcGui;
import com.melsanor.vuelink.wsclient.artifact.RtcSession;
import com.melsanor.vuelink.wsclient.artifact.SessionData;
import com.melsanor.vuelink.wsclient.artifact.WsDocID;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.defs.ISDKDocID;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;
import com.melsanor.vuelink.xml.CData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of DMSBackend
 *
 */
public class DMSBackendImp implements DMSBackend {

	private static final Logger m_logger = LogManager.getLogger(DMSContextImp.class);
	private static final String CONNECTINFO = "ConnectInfo";
	/**
	 * One buffer per backend instance, shared by every download call; download hands this same
	 * object back to each caller, so what it holds always belongs to the most recent download.
	 */
	private MyByteArrayInputStream m_DownloadBuffer = null;

	/**
	 * Allocates the shared download buffer once, here, rather than per call; download resizes it
	 * for each document through SetVolume.
	 */
	public DMSBackendImp() {
		m_logger.debug("New DMSBackendImp");
		m_DownloadBuffer = new MyByteArrayInputStream(5120000);
	}

	/**
	 * Adds a Cookie HTTP header to every request made through the proxy when connectInfo carries a
	 * "cookie" entry; without that entry the request context is left untouched. The header map
	 * holds exactly one name with a one-element value list.
	 */
	private static void addCookieHttpheader(BluePrint proxy, Hashtable<String, Object> connectInfo) {
		if (connectInfo.get("cookie") != null) {
			Map<String, Object> request = ((BindingProvider)proxy).getRequestContext();
			request.put("javax.xml.ws.http.request.headers",
					Collections.singletonMap("Cookie", Collections.singletonList((String)connectInfo.get("cookie"))));
		}
	}

	/**
	 * Finds a Jetty SSL connector XML file and, when it parses, points the JVM trust store at the
	 * keystore named in it. The system properties it sets apply to the whole JVM, not only to this
	 * backend. Every failure is logged at debug level and swallowed, so connect goes on without
	 * SSL settings.
	 */
	public void PrepareSSLConnection() {
		String strSSLConnector = null;

		// Find server parameters
		Properties ps =  System.getProperties();
		if (ps != null) {
			m_logger.debug("Properies = " + ps.stringPropertyNames());
			// The launch command line is the first source of the connector path; the jetty.home
			// directory is used only when this property is missing.
			String strInfo = ps.getProperty("sun.java.command");
			if (strInfo == null) {
				String strJettyDir = ps.getProperty("jetty.home");
				if (strJettyDir != null) {
					// Builds the path with backslash separators, so the fallback location takes
					// that form on every platform.
					strSSLConnector = strJettyDir + "\\etc\\jetty-ssl-DMS.xml";
				}
			}

			if (strInfo != null) {
				m_logger.debug("sun.java.command = " + strInfo);
				// Splits the command line on single spaces and takes the third token, index 2; for
				// a command line "a b c" the path is "c". With fewer than three tokens no path is
				// found and the failure is logged below.
				String straArgs[] = strInfo.split(" ");
				if (straArgs.length >= 3) {
					strSSLConnector = straArgs[2];
				}
			}
			if ((strSSLConnector != null) && !strSSLConnector.isEmpty() ) {
				try {
					// A file that cannot be opened throws here and lands in the catch below,
					// leaving the SSL properties unchanged.
					InputStream fileInfo = new FileInputStream(strSSLConnector);
					if (fileInfo != null) {
						ConnectorInfo ci = new ConnectorInfo();
						if (ci != null) {
							if (ci.Init(fileInfo)) {
								// These are set only when Init returns true, which needs both a
								// keystore path and a password to be non-empty.
								System.setProperty("javax.net.ssl.trustStore", ci.m_strKeyStore);
								System.setProperty("javax.net.ssl.trustStorePassword", ci.m_strPassword);
							}
						}
					}
				} catch (Exception ex) {
					m_logger.debug("Exception on open SSL connector info " + ex.toString());
				}
			} else {
				m_logger.debug("Failed to get SSL connector string!!!");
			}
		}
	}

	/**
	 * Creates a backend session holding a ready BluePrint proxy and the caller's connectInfo. The
	 * keys read here are "BluePrintWSDL", "ssl", "cookie", "ticket" and "sessionID". Any exception
	 * on the way, including a malformed WSDL URL, is logged and rethrown as
	 * BasicAuthorizationException code 8019 carrying the decrypter's public key in Base64, so the
	 * caller can prompt for credentials again.
	 */
	@Override
	public DMSBackendSession connect(Hashtable<String, Object> connectInfo)
			throws AuthorizationException {
		m_logger.info("Connect to backend repository ... ");
		// The session starts with an empty table of its own; the caller's connectInfo object is
		// added later under CONNECTINFO, so changes made to it here and by the handlers stay
		// visible to buildSessionData.
		DMSBackendSessionImp bs = new DMSBackendSessionImp(new Hashtable<String, Object>());
		try {
			m_logger.debug("Enter getWebServicesClient() ......");
			BluePrint_Service service = null;
			String strWSDL = (String)connectInfo.get("BluePrintWSDL");
			if (strWSDL != null) {
				strWSDL = strWSDL.trim();
				// The trimmed WSDL address is stored in the static DMS.WSDL, which is shared by
				// all instances; the latest connect that supplies one decides its value.
				DMS.WSDL = strWSDL;
				m_logger.debug("Start creating BluePrint Service...");

				////////////////////////////////////////////////////////////////////////
				// Call SSL preparing implementation - load keyStore and set password //
				////////////////////////////////////////////////////////////////////////

				String strSSL = (String)connectInfo.get("ssl");
				// Only the string "true", in any letter case, triggers SSL setup, and it runs
				// before the service is built so the trust store properties are in place before
				// the first fetch.
				if (strSSL != null && !strSSL.isEmpty() && strSSL.equalsIgnoreCase("true")) {
					PrepareSSLConnection();
				}
				// The QName must match the service name and namespace declared in the WSDL,
				// otherwise the service cannot be created and connect fails with code 8019.
				service = new BluePrint_Service(
						new URL(DMS.WSDL),
						new QName("artifact.wsclient.vuelink.melsanor.com", "BluePrintService"));
				m_logger.debug("BluePrint Service had been created");
			} else {
				// Without a WSDL entry the service is built from the generated class's default
				// location.
				service = new BluePrint_Service();
			}
			BluePrint proxy = service.getBluePrint();

			m_logger.debug("Got BluePrint proxy service");
			BindingProvider bp = (BindingProvider) proxy;
			SOAPBinding binding = (SOAPBinding) bp.getBinding();
			m_logger.debug("Have binding");
			// MTOM lets the binary payloads of download and save calls travel as attachments
			// instead of inline Base64 text.
			binding.setMTOMEnabled(true);

			// The authentication handlers read the same connectInfo, so a ticket added below
			// still reaches them.
			HTTPBasicHandler basicHandler = new HTTPBasicHandler();
			basicHandler.setProxy(proxy);
			basicHandler.setConnectInfo(connectInfo);
			// The basic handler acts once, right now, on the proxy; unlike the token handler it is
			// not added to the handler chain.
			basicHandler.handleProxyRequest();
			UserNameTokenHandler tokenHandler = new UserNameTokenHandler();
			tokenHandler.setProxy(proxy);
			tokenHandler.setConnectInfo(connectInfo);
			// The chain list is fetched, extended and set back because changes to the returned
			// list only take effect through setHandlerChain.
			List<Handler> handlers = binding.getHandlerChain();
			handlers.add(tokenHandler);
			binding.setHandlerChain(handlers);
			addCookieHttpheader(proxy, connectInfo);

			// A ticket already present in connectInfo wins; the stored session-to-ticket table is
			// consulted only when it is missing or empty.
			String strTicketTmp = (String)connectInfo.get("ticket");
			if (strTicketTmp == null || strTicketTmp.isEmpty()) {
				// Can use sessionID as the cross-reference to ticket
				// It takes from m_SessionsTickets and if there is, write to the connectInfo

				String strSessionID = (String)connectInfo.get("sessionID");
				if (strSessionID != null && !strSessionID.isEmpty()) {
					// A ticket found for the session ID is removed from the shared table once it
					// is used, so each stored ticket is handed to only one connect call.
					strTicketTmp = WSHandler.m_SessionsTickets.get(strSessionID);
				}
				if (strTicketTmp != null && !strTicketTmp.isEmpty()) {
					WSHandler.m_SessionsTickets.remove(strSessionID);
					DMSContextImp.addTicket(connectInfo, strTicketTmp);
				}
			}

			// Later calls find the proxy under "WSClient" and the connection info under
			// CONNECTINFO; getWSClient and buildSessionData depend on these exact keys.
			bs.setAttribute("WSClient", proxy);
			bs.setAttribute(CONNECTINFO, connectInfo);

			return bs;
		} catch (Exception e) {
			m_logger.fatal("Failed to connect: ", e);
			// Every failure in connect, whether a bad URL, a service creation error or a handler
			// error, is reported to the caller as this same authorization error.
			throw new BasicAuthorizationException(8019,
					"Failed to stablish backend connection.",
					"Please enter valid username/password ",
					Base64.encode(DecrypterFactory.getDecrypter().getPublicKey()));
		}
	}

	/**
	 * Returns the proxy that connect stored in the session. A session without it yields null, and
	 * a value of another type makes the cast throw, which is turned into the same code 8019
	 * authorization error that connect uses.
	 */
	private BluePrint getWSClient(DMSBackendSession session) throws AuthorizationException {
		try {
			BluePrint bp = (BluePrint)session.getAttribute("WSClient");
			m_logger.debug("XXXXXXXXXXXXXXXXXXXXX : getWSClient");
			return bp;
		}catch(Exception e){
			m_logger.fatal(" failed to get web service proxy from session", e);
			throw new BasicAuthorizationException(8019, 
					"Failed to get web service proxy.", 
					"Please enter valid username/password ", 
					Base64.encode(DecrypterFactory.getDecrypter().getPublicKey()));			
		}
	}

	/**
	 * Always reports success; it does nothing to the proxy or the session.
	 */
	public boolean disconnect(DMSBackendSession session) {
		return true;
	}

	/**
	 * Opens a document by its URL on the service and converts the returned WsDocID; a null reply
	 * gives a null DocID.
	 */
	public DocID openFile(DMSBackendSession beSession, String orginalUrl)
			throws AuthorizationException {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = null;
		try{
			// A failure to build session data is ignored, so the request is then sent with null
			// session data and no ticket.
			data = buildSessionData(beSession);
		} catch (Exception e){

		}

		WsDocID docID = proxy.openFile(orginalUrl, data);
		return buildDocID(docID);
	}

	/**
	 * Like the other collaboration calls below, this one passes its arguments straight to the
	 * service together with the session's ticket data and returns the service's answer unchanged.
	 */
	public String getClbSessionID(DMSBackendSession beSession,
			String clbSessionData) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		return proxy.getClbSessionID(clbSessionData, data);
	}

	/**
	 * Asks the service to close the collaboration meeting described by clbSessionData, passing
	 * value through untouched.
	 */
	public boolean clbCloseMeeting(DMSBackendSession beSession,
			String clbSessionData, String value) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		return proxy.clbCloseMeeting(clbSessionData, value, data);
	}

	/**
	 * Forwards the document setting for the collaboration session to the service and returns its
	 * success flag.
	 */
	public boolean clbDocumentSet(DMSBackendSession beSession,
			String clbSessionData, String value) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		return proxy.clbDocumentSet(clbSessionData, value, data);
	}

	/**
	 * Forwards the start of a collaboration session to the service and returns its success flag.
	 */
	public boolean clbInitSession(DMSBackendSession beSession,
			String clbSessionData, String value) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		return proxy.clbInitSession(clbSessionData, value, data);
	}

	/**
	 * Tells the service that a markup with the given name was saved during the collaboration
	 * session.
	 */
	public boolean clbMarkupSaved(DMSBackendSession beSession,
			String clbSessionData, String markupDocName) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		return proxy.clbMarkupSaved(clbSessionData, markupDocName, data);
	}

	/**
	 * Returns the collaboration GUI as a three-slot array, or null when the service defines none.
	 */
	public DMSProperty[] clbGui(DMSBackendSession beSession,
			String clbSessionData) throws Exception {
		RtcGui rtcGui = null;
		// Slot 0 holds the display options and slot 1 the display labels; slot 2 stays null here
		// and is filled by getRtcCollaboration with the invitation list.
		DMSProperty[] guiProps = new DMSProperty[3];
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		rtcGui = proxy.clbGui(clbSessionData, data);
		// A null reply means no collaboration GUI at all, which differs from a GUI whose options
		// or labels are missing; those only leave their slot null.
		if (rtcGui == null) {
			m_logger.info("No RTC GUI is defined by web service");
			return null;
		}

		RtcDisplayOption options = rtcGui.getDisplayOption();
		if (options != null) {
			guiProps[0] = buildRtcGuiDisplayOption(options);
		}

		List<Field> label = rtcGui.getDisplayLabel();
		if (label != null && !label.isEmpty()) {
			guiProps[1] = buildGuiDisplay(label);
		}

		return guiProps;
	}

	/**
	 * Copies the four collaboration permission flags into a "DisplayOptions" property, in the
	 * fixed order AllowAdd, AllowAddNew, AllowRemove, AllowLayerColor.
	 */
	private DMSProperty buildRtcGuiDisplayOption(RtcDisplayOption opts) {
		DMSProperty[] dispOptArr = new DMSProperty[4];
		dispOptArr[0] = new DMSProperty("AllowAdd", Boolean.valueOf(opts.isAllowAdd()));
		dispOptArr[1] = new DMSProperty("AllowAddNew", Boolean.valueOf(opts.isAllowAddNew()));
		dispOptArr[2] = new DMSProperty("AllowRemove", Boolean.valueOf(opts.isAllowRemove()));
		dispOptArr[3] = new DMSProperty("AllowLayerColor", Boolean.valueOf(opts.isAllowLayerColor()));

		return new DMSProperty("DisplayOptions", dispOptArr);
	}

	/**
	 * Builds the "CSI_Collaboration" tree: a "GUI" child holding guiDisplay, then the invited
	 * users, then one "session" child per collaboration session. guiDisplay is expected to be the
	 * three-slot array from clbGui; its slot 2 is overwritten in place with the invitation list,
	 * so the caller's array changes too.
	 */
	public DMSProperty getRtcCollaboration(DMSBackendSession beSession,
			String clbSessionData, DMSProperty[] guiDisplay) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		RtcCollaboration rtc = null;

		// Slot 1 of guiDisplay holds the display labels; they are sent to the service as the label
		// fields to return for each session. An empty field list is sent when slot 1 is null.
		if (guiDisplay != null && guiDisplay.length > 1) {
			List<Field> label = new Vector<Field>();
			if (guiDisplay[1] != null) {
				label = buildFieldList(guiDisplay[1]);
			}
			rtc = proxy.getRtcCollaboration(clbSessionData, label, data);
		} else {
			rtc = proxy.getRtcCollaboration(clbSessionData, null, data);
		}

		Property[] canBeInvited = new Property[1];
		// With no collaboration data the result still carries the GUI, with an invitation list
		// that has no users, so the caller can show an empty dialog.
		if (rtc == null) {

			canBeInvited[0] = new GUIElementList("CSI_ClbUsers", "user", null, null, false);
			guiDisplay[2] = new DMSProperty("Invitation", canBeInvited);
			DMSProperty[] gui = {new DMSProperty("GUI", guiDisplay)};
			return new DMSProperty("CSI_Collaboration", gui);
		}

		Vector<DMSProperty> clbProps = new Vector<DMSProperty>();

		// Users who may still be invited fill the invitation list; the array passed to toArray is
		// only a type hint, and a new array of the list's size is returned when the list is
		// longer.
		List<String> toBeInvitedUser = rtc.getUserToBeInvited();
		if (toBeInvitedUser != null && !toBeInvitedUser.isEmpty()) {
			String[] tempUser = new String[1];
			canBeInvited[0] = new GUIElementList("CSI_ClbUsers", "user", null, toBeInvitedUser.toArray(tempUser), false);
			guiDisplay[2] = new DMSProperty("Invitation", canBeInvited);
		} else {
			canBeInvited[0] = new GUIElementList("CSI_ClbUsers", "user", null, null, false);
			guiDisplay[2] = new DMSProperty("Invitation", canBeInvited);
		}

		clbProps.add(new DMSProperty("GUI", guiDisplay));

		List<String> invitedUser = rtc.getUserInvited();
		if (invitedUser != null && !invitedUser.isEmpty()) {
			String[] tempUser = new String[1];
			// Users already invited become the values of a multi-valued "CSI_ClbUsers" property;
			// without any, the property is added with a name only.
			clbProps.add(new DMSProperty("CSI_ClbUsers", (Object[])(invitedUser.toArray(tempUser))));
		} else {
			clbProps.add(new DMSProperty("CSI_ClbUsers"));
		}

		List<RtcSession> rtcSessions = rtc.getRtcSession();
		if (rtcSessions != null && !rtcSessions.isEmpty()) {
			// Each session becomes one child with its ID, "public" or "private" type and save-chat
			// flag, followed by one property per label field in the order the service returns
			// them.
			for (RtcSession rtcSession : rtcSessions) {
				Vector<DMSProperty> rtcSessionSection = new Vector<DMSProperty>();
				rtcSessionSection.add(new DMSProperty("CSI_ClbSessionID", rtcSession.getClbSessionId()));
				rtcSessionSection.add(new DMSProperty("CSI_ClbSessionType",
						rtcSession.isClbSessionTypeIsPublic()?("public"):("private")));
				rtcSessionSection.add(new DMSProperty("CSI_ClbSaveChat", Boolean.valueOf(rtcSession.isClbSaveChat())));

				List<Field> attrs = rtcSession.getLabel();
				if (attrs != null && !attrs.isEmpty()) {
					for (int i = 0; i < attrs.size(); i++) {
						rtcSessionSection.add(new DMSProperty(attrs.get(i).getName(), attrs.get(i).getValue()));
					}
				}
				// The section always holds at least three entries, so toArray never returns the
				// one-slot hint with a null in it.
				DMSProperty[] tempSession = new DMSProperty[1];
				clbProps.add(new DMSProperty("session", rtcSessionSection.toArray(tempSession)));
			}
		}

		// The list always holds at least the GUI and user entries, so the returned array has no
		// trailing null.
		DMSProperty[] clbTemp = new DMSProperty[1];
		return new DMSProperty("CSI_Collaboration", clbProps.toArray(clbTemp));
	}

	/**
	 * Reports to the service that a user joined the collaboration session.
	 */
	public boolean clbUserJoined(DMSBackendSession beSession,
			String clbSessionData, String user) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		return proxy.clbUserJoined(clbSessionData, user, data);
	}

	/**
	 * Reports to the service that a user left the collaboration session.
	 */
	public boolean clbUserLeft(DMSBackendSession beSession,
			String clbSessionData, String user) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		return proxy.clbUserLeft(clbSessionData, user, data);
	}

	/**
	 * Deletes the markup document on the service and returns the service's success flag.
	 */
	public boolean deleteMarkup(DMSBackendSession beSession, DocID docID)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		return proxy.delete(buildWsDocID(docID), data);
	}

	/**
	 * Fetches the whole document into the shared buffer and returns that buffer positioned at
	 * zero. Documents up to 1024000 bytes come in one call; larger ones come in 1024000-byte
	 * chunks, the last chunk shortened to what remains. The declared size comes from a separate
	 * basic-attributes call made before the buffer is claimed.
	 */
	public synchronized InputStream download(DMSBackendSession beSession,
			DocID docID) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		// Stays zero when the service returns no attributes or no size, which leads to an empty
		// buffer being returned.
		int nDocSize = 0;

		// Read the document size from its basic attributes
		BasicAttribute docInfo = proxy.getBasicAttributes(buildWsDocID(docID), data);
		if (docInfo != null) {
			m_logger.info("Download (Session = " + beSession.getID() + " File: " + docInfo.getName()  );
			String sPropValue = docInfo.getSize();
			if (sPropValue != null && !sPropValue.isEmpty()) {
				// A size larger than the int range also throws here, before the buffer is touched.
				nDocSize = Integer.parseInt(sPropValue);
			}
		}

		// Wait for buffer be ready -- we must have only one call to download at the moment
		synchronized(m_DownloadBuffer.m_objLock){
			// Blocks until the buffer is marked ready; wait releases m_objLock while sleeping, and
			// the loop re-checks the flag after each wake-up.
			while (!m_DownloadBuffer.m_fReady){
				m_logger.info("Download wait until Buffer is ready");
				m_DownloadBuffer.m_objLock.wait();
			}
		}

		////////////////////////////////////////////////
		// Fill buffer in accordance with the         //
		// document size: call 'downloadChunk' until  //
		// the whole file has been read               //
		////////////////////////////////////////////////
		int     nBufSize = 1024000;

		// A missing, empty or zero size skips the fill entirely, and an empty buffer is returned.
		// A size string that is not a number makes the parseInt call above throw before this
		// point.
		// Sizes the shared buffer for this document before any bytes are written (and empties it,
		// so no bytes of an earlier download are handed out). The size comes from the document's
		// basic attributes, not from the bytes actually received.
		m_DownloadBuffer.SetVolume(nDocSize);
		// The same 1024000 threshold decides between one call and chunked reads: a document of
		// exactly 1024000 bytes still comes in a single call.
		if (nDocSize > 0) {
			try {

				// The single-call path writes whatever length the service returns, without
				// checking it against the declared size.
				if (nDocSize <= nBufSize) {
					byte[] bytes = proxy.download(buildWsDocID(docID), data);
					m_DownloadBuffer.write(bytes, 0, bytes.length);
				} else {
					// Read file by chunks
					int nStart = 0;
					int nLeft = nDocSize;
					String  strStart;
					String  strLen;
					byte[] bytesBuf;
					nBufSize = 1024000;

					// Example with a declared size of 2500000: chunks start at 0, 1024000 and
					// 2048000 with lengths 1024000, 1024000 and 452000, after which nLeft is 0 and
					// the loop ends. Start and length are sent as decimal strings.
					do {
						strStart = "" + nStart;
						strLen = "" + nBufSize;
						bytesBuf = proxy.downloadChunk(buildWsDocID(docID), data, strStart, strLen);
						// Only a chunk whose length exactly matches the request is written. A
						// short or missing chunk is logged and ends the download with an
						// exception.
						if (bytesBuf != null && bytesBuf.length == nBufSize) {
							String strMessage = "Start: " + nStart + " Length: " + nBufSize;
							m_logger.info("Download continue (Session = " + beSession.getID() + ") " + " File: " + docInfo.getName());
							m_DownloadBuffer.write(bytesBuf, 0, nBufSize);
						} else {
							String strError = (bytesBuf == null) ? "No buffer received." : "Downloaded " + bytesBuf.length + "instead of " + nBufSize;
							m_logger.info("Download (Session = " + beSession.getID() + ") Error:" + strError + " File: " + docInfo.getName());
							throw new Exception("Download incomplete: " + strError);
						}
						// nBufSize shrinks only once, when fewer bytes are left than a full chunk,
						// and that last, shorter length is also the exact length the final chunk
						// must have.
						nStart += nBufSize;
						nLeft -= nBufSize;
						if (nLeft < nBufSize) {
							nBufSize = nLeft;
						}
					} while(nLeft > 0);
				}

			} catch (Exception ex) {
				// Any failure is logged and rethrown unchanged; the buffer keeps the bytes written
				// so far and its ready flag stays set.
				m_logger.info("Download Error: " + ex.toString());
				throw ex;
			}
		}
		// Have to reset position to zero before return of buffer
		m_DownloadBuffer.SetPos(0);

		// Logs the declared size beside the count of bytes in the buffer, so a mismatch on the
		// single-call path shows up here.
		m_logger.info("Download Finished (Session = " + beSession.getID() + ") File size=" + nDocSize + " in Buffer - " + m_DownloadBuffer.m_count);

		// Clearing the flag makes the next download wait on m_objLock until the flag is true
		// again.
		m_DownloadBuffer.m_fReady = false;
		return m_DownloadBuffer;
	}

	/**
	 * Returns the IntelliStamp definition, with its images when there are any, or null when the
	 * service has no stamp or the definition is empty.
	 */
	public DMSProperty getIntelliStamp(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		Intellistamp stamp = proxy.getIntellistamp(data);
		if (stamp == null) {
			return null;
		}

		// An empty definition is treated as no stamp at all, even when images are present.
		String content = stamp.getDefinition();
		if (content == null || content.length() == 0) {
			return null;
		}

		// With images the result holds two children, the definition and a
		// "CSI_IntelliStamp_Images" list; without them it holds only the definition.
		List<RelatedDocument> images = stamp.getImage();
		DMSProperty ini = new DMSProperty("CSI_IntelliStamp_Definition", content);
		if (images == null || images.isEmpty()) {
			DMSProperty[] definitionOnly = new DMSProperty[1];
			definitionOnly[0] = ini;
			return new DMSProperty("CSI_IntelliStamp", definitionOnly);
		}

		// Each image becomes a child with its document name and its document ID in string form, in
		// the order the service lists them.
		DMSProperty[] imageProperties = new DMSProperty[images.size()];
		for (int i = 0; i < images.size(); i ++) {
			DMSProperty[] imagePro = new DMSProperty[2];
			imagePro[0] = new DMSProperty("CSI_DocName", images.get(i).getDocName());
			imagePro[1] = new DMSProperty("CSI_DocID",
					buildDocID(images.get(i).getDocID()).DocID2String());
			imageProperties[i] = new DMSProperty("CSI_IntelliStamp_Image", imagePro);
		}
		DMSProperty[] pro = new DMSProperty[2];
		pro[0] = ini;
		pro[1] = new DMSProperty("CSI_IntelliStamp_Images", imageProperties);
		return new DMSProperty("CSI_IntelliStamp", pro);
	}

	/**
	 * Returns the markup policy text as the single value of "CSI_MarkupPolicy", or null when the
	 * service returns none or an empty string.
	 */
	public DMSProperty getMarkupPolicy(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		String policy = proxy.getMarkupPolicy(data);
		if (policy == null || policy.length() == 0) {
			return null;
		}

		// Wrapping the policy in CData keeps its text unescaped when the property tree is written
		// out as XML.
		return new DMSProperty("CSI_MarkupPolicy", null, new Object[]{new CData(policy)}, null);
	}

	/**
	 * Answers one named property of the query's document from its basic attributes. Recognised
	 * names are CSI_DocID, CSI_DocName, CSI_IsMultiContent, CSI_DocSize and
	 * CSI_DocDateLastModified, matched exactly, and CSI_Folder, matched in any letter case; any
	 * other name, or a null attribute value, gives null.
	 */
	public DMSProperty getProperty(DMSBackendSession beSession,
			String propertyName, DMSQuery query) throws Exception {
		// The attributes are cached in the query under "attr", so asking the same query for
		// several properties costs one web service call.
		BasicAttribute docInfo = (BasicAttribute)query.getQueryData("attr");
		if (docInfo == null) {
			BluePrint proxy = getWSClient(beSession);
			SessionData data = buildSessionData(beSession);
			docInfo = proxy.getBasicAttributes(buildWsDocID(
					new ISDKDocID().String2DocID(query.getDocID())),
					data);
			// A null reply is not cached, so the next property request on the same query calls the
			// service again.
			if (docInfo != null) {
				query.setQueryData("attr", docInfo);
			}
		}

		String sPropValue = null;
		if (docInfo != null) {
			if ("CSI_DocID".equals(propertyName))
				sPropValue = buildDocID(docInfo.getDocID()).DocID2String();
			else if ("CSI_DocName".equals(propertyName))
				sPropValue = docInfo.getName();
			else if ("CSI_IsMultiContent".equals(propertyName))
				sPropValue = docInfo.getMultiContent();
			else if ("CSI_DocSize".equals(propertyName))
				sPropValue = docInfo.getSize();
			else if ("CSI_DocDateLastModified".equals(propertyName))
				sPropValue = docInfo.getLastModifiedDate();
			else if ("CSI_Folder".equalsIgnoreCase(propertyName))
				sPropValue = docInfo.getFolder();
		}

		m_logger.debug(propertyName + "=" + sPropValue);
		// A missing value yields no property at all rather than an empty one.
		if (sPropValue != null) {
			return new DMSProperty(propertyName, sPropValue);
		}

		return null;
	}

	/**
	 * Builds "CSI_ListAllProperties" from all attributes of the document: the fixed attributes
	 * that are not blank, then every optional field with its pick list, if it has one. Returns
	 * null when the service returns nothing or no property results.
	 */
	public DMSProperty listAllProperties(DMSBackendSession beSession,
			DocID docID) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		DocAttribute attrs = proxy.getAllAttributes(buildWsDocID(docID), data);
		if (attrs == null) {
			return null;
		}

		Vector<DMSProperty> props = new Vector<DMSProperty>();
		// Blank fixed attributes are left out rather than sent as empty values.
		if (!DMSUtil.isNullOrBlank(attrs.getName())) {
			props.add(new DMSProperty("CSI_DocName", attrs.getName()));
		}
		if (!DMSUtil.isNullOrBlank(attrs.getMultiContent())) {
			props.add(new DMSProperty("CSI_IsMultiContent", attrs.getMultiContent()));
		}
		if (!DMSUtil.isNullOrBlank(attrs.getSize())) {
			props.add(new DMSProperty("CSI_DocSize", attrs.getSize()));
		}
		if (!DMSUtil.isNullOrBlank(attrs.getLastModifiedDate())) {
			props.add(new DMSProperty("CSI_DocDateLastModified", attrs.getLastModifiedDate()));
		}
		if (!DMSUtil.isNullOrBlank(attrs.getFolder())) {
			props.add(new DMSProperty("CSI_Folder", attrs.getFolder()));
		}

		// Optional fields keep the service's order and are added even when they have no value.
		List<Attribute> fields = attrs.getOptionalFields();
		if (!fields.isEmpty()) {
			for (int i = 0 ; i < fields.size(); i++) {
				DMSProperty[] pickList = null;
				OptionList list = fields.get(i).getOptionList();
				if (list != null) {
					pickList = makePickList(list.getOptions(),
							list.isFixed(), fields.get(i).isMultiValues());
				}

				// Multi-valued fields carry all their values and a "multi" flag set to true;
				// single-valued fields take only the first value, or null when there is none.
				if (fields.get(i).isMultiValues()) {
					List<String> values = fields.get(i).getValues();
					String[] valueArray = new String[1];
					values.toArray(valueArray);
					Hashtable<String, Boolean> multiValue = new Hashtable<String, Boolean>();
					multiValue.put("multi", true);
					// A list with one value fills the one-slot array passed in; longer lists come
					// back in a new array of their own size.
					props.add(new DMSProperty(fields.get(i).getName(), values.toArray(valueArray),
							null, pickList, multiValue));
				} else {
					List<String> values = fields.get(i).getValues();
					String value = null;
					if (values != null && !values.isEmpty()) {
						value = fields.get(i).getValues().get(0);
					}
					props.add(new DMSProperty(fields.get(i).getName(), value, pickList));
				}
			}
		}

		// props is never null here, so only the empty case returns null.
		if (props == null || props.isEmpty()) {
			return null;
		}
		// The one-slot array is only a type hint; toArray returns an array sized to the list when
		// it holds more entries.
		DMSProperty[] aPL = new DMSProperty[1];
		return new DMSProperty("CSI_ListAllProperties", props.toArray(aPL));
	}

	/**
	 * Turns a list of options into a one-element array holding a "PickList" property, or null when
	 * there are no options. Example: options "A" and "B" with constrained true and multiValue
	 * false give a PickList with two "PickValue" children and the attributes constrained=true and
	 * multi=false.
	 */
	public DMSProperty[] makePickList(List<String> options, boolean constrained, boolean multiValue) {
		if (options == null || options.size() == 0) {
			return null;
		}

		// Each option becomes one "PickValue" child, in the order given.
		DMSProperty[] pickValue = new DMSProperty[options.size()];
		for (int k = 0; k < pickValue.length; k++) {
			pickValue[k] = new DMSProperty("PickValue", options.get(k));
		}
		Hashtable<String, Boolean> attrs = new Hashtable<String, Boolean>();
		attrs.put("constrained", Boolean.valueOf(constrained));
		attrs.put("multi", Boolean.valueOf(multiValue));
		// The pick list carries no value of its own; its content is entirely in its children and
		// attributes.
		DMSProperty pickList = new DMSProperty("PickList", null, (Object[])null, pickValue, attrs);
		DMSProperty[] aPL = new DMSProperty[1];
		aPL[0] = pickList;
		return aPL;
	}

	/**
	 * Reads the service configuration without session data and returns its browse flag; as a side
	 * effect all four configuration entries are cached in the session.
	 */
	public DMSProperty isAllowBrowse(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		DmsConfig config = proxy.getDmsConfig();

		// Caching happens on each call, so the session always holds the configuration of the
		// latest request.
		setCommonAttr(beSession, config);

		return new DMSProperty("CSI_AllowBrowse", Boolean.valueOf(config.isBrowseEnabled()));
	}

	/**
	 * Same pattern as isAllowBrowse, returning the search flag.
	 */
	public DMSProperty isAllowSearch(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		DmsConfig config = proxy.getDmsConfig();

		setCommonAttr(beSession, config);

		return new DMSProperty("CSI_AllowSearch", Boolean.valueOf(config.isSearchEnabled()));
	}

	/**
	 * Same pattern as isAllowBrowse, returning the redirect flag.
	 */
	public DMSProperty isRedirect(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		DmsConfig config = proxy.getDmsConfig();

		setCommonAttr(beSession, config);

		return new DMSProperty("CSI_Redirected", Boolean.valueOf(config.isRedirect()));
	}

	/**
	 * Lists the children of rootDocID as "CSI_DocID" entries, each with a row of name, version and
	 * item type followed by any extra columns named by the browse GUI stored in the session.
	 * Returns null only when the service returns null; an empty list gives an empty
	 * "CSI_ListItems".
	 */
	public DMSProperty listItems(DMSBackendSession beSession, DocID rootDocID)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		List<Field> gui = null;

		// The stored "browseGUI" property has the shape built by getBrowseGui; its "Display" child
		// names the extra columns to request. Without it gui stays null and only the three default
		// columns are built.
		if (beSession.getAttribute("browseGUI") != null) {
			DMSProperty prop = (DMSProperty)beSession.getAttribute("browseGUI");
			gui = buildFieldList(prop.getFirstChildWithName("Display"));
		}
		List<DocList> items = proxy.dmsBrowse(buildWsDocID(rootDocID), gui, data);
		if (items == null) {
			return null;
		}

		// Each result's value is the item's DocID in string form, and its children are the row
		// built below.
		DMSProperty[] result = new DMSProperty[items.size()];
		if (gui == null) {
			for (int i = 0; i < items.size(); i++) {
				DMSProperty[] row = new DMSProperty[3];
				buildDefaultResultForBrowseSearch(items.get(i), row);
				result[i] = new DMSProperty("CSI_DocID",
						buildDocID(items.get(i).getDocID()).DocID2String(), row);
			}
		} else {
			for (int i = 0; i < items.size(); i++) {
				// Example: with a GUI of two columns the row has five slots, the defaults at 0 to
				// 2 and the optional fields at 3 and 4.
				DMSProperty[] row = new DMSProperty[gui.size() + 3];
				buildDefaultResultForBrowseSearch(items.get(i), row);
				List<Field> optional = items.get(i).getOptionField();
				if (optional.size() != gui.size()) {
					m_logger.warn("Optional fields length does not match the one in GUI.");
				}

				// The optional fields are placed in the order the service returns them, not
				// matched to the GUI by name; slots beyond the returned fields stay null.
				for (int j = 0; j < optional.size(); j++) {
					row[j + 3] = new DMSProperty(optional.get(j).getName(), optional.get(j).getValue());
				}
				result[i] = new DMSProperty("CSI_DocID",
						buildDocID(items.get(i).getDocID()).DocID2String(), row);
			}
		}

		return new DMSProperty("CSI_ListItems", result);
	}

	/**
	 * Fills the first three slots of row with the name, version and "CSI_Folder" or "CSI_Document"
	 * item type, and returns the same array.
	 */
	private DMSProperty[] buildDefaultResultForBrowseSearch(DocList item, DMSProperty[] row) {
		row[0] = new DMSProperty("CSI_DocName", item.getName());
		row[1] = new DMSProperty("Version", item.getDocID().getVersion());
		row[2] = new DMSProperty("CSI_ItemType", item.getDocID().isFolder() ?
				"CSI_Folder" : "CSI_Document");
		return row;
	}

	/**
	 * Runs a search under docID with the given criteria and returns "CSI_Search" rows shaped like
	 * those of listItems. Unlike listItems, an empty result list also returns null.
	 */
	public DMSProperty listSearchResults(DMSBackendSession beSession,
			DocID docID, Property[] searchCriteria) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		List<Field> gui = null;
		// Here the stored "searchGUI" property itself supplies the columns through its children,
		// whereas listItems reads the "Display" child of its stored property.
		if (beSession.getAttribute("searchGUI") != null) {
			gui = buildFieldList((Property)beSession.getAttribute("searchGUI"));
		}

		// Each criterion with a non-empty name becomes one attribute with a single value; criteria
		// without a name are dropped.
		Vector<Attribute> criteria = new Vector<Attribute>();
		if (searchCriteria != null && searchCriteria.length > 0) {
			for (Property p : searchCriteria) {
				if (p.getName() != null && p.getName().length() > 0) {
					Attribute attr = new Attribute();
					attr.setName(p.getName());
					List<String> values = attr.getValues();
					values.add(p.getValue());
					criteria.add(attr);
				}
			}
		}

		List<DocList> items = proxy.dmsSearch(buildWsDocID(docID), gui, criteria, data);
		// No items and a null reply are both reported as null, so callers cannot tell them apart.
		if (items == null || items.size() == 0) {
			return null;
		}

		DMSProperty[] result = new DMSProperty[items.size()];
		if (gui == null) {
			for (int i = 0; i < items.size(); i++) {
				DMSProperty[] row = new DMSProperty[3];
				buildDefaultResultForBrowseSearch(items.get(i), row);
				result[i] = new DMSProperty("CSI_DocID",
						buildDocID(items.get(i).getDocID()).DocID2String(), row);
			}
		} else {
			for (int i = 0; i < items.size(); i++) {
				DMSProperty[] row = new DMSProperty[3 + gui.size()];
				buildDefaultResultForBrowseSearch(items.get(i), row);
				List<Field> optional = items.get(i).getOptionField();
				if (optional.size() != gui.size()) {
					m_logger.warn("Optional fields length does not match the one in GUI.");
				}
				for (int j = 0; j < optional.size(); j++) {
					row[j + 3] = new DMSProperty(optional.get(j).getName(), optional.get(j).getValue());
				}
				result[i] = new DMSProperty("CSI_DocID",
						buildDocID(items.get(i).getDocID()).DocID2String(), row);
			}
		}

		return new DMSProperty("CSI_Search", result);
	}

	/**
	 * Returns the search form as an "Edit" property built from the service's search criteria, or
	 * null when there are none.
	 */
	public DMSProperty buildSearchCriteria(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		List<Attribute> items = proxy.getSearchCriteria(data);
		if (items == null || items.isEmpty()) {
			return null;
		}

		return buildEditGui(items);
	}

	/**
	 * Builds one GUI element per attribute at the same index as in items: a combo box when the
	 * attribute has an option list, otherwise an edit field, each with the first value as default.
	 */
	private DMSProperty buildEditGui(List<Attribute> items) {
		Property[] props = new Property[items.size()];
		for (int i = 0; i < items.size(); i++) {
			OptionList optionList = items.get(i).getOptionList();
			String name = items.get(i).getName();
			// Attributes without a name are skipped, which leaves their slot in props null.
			if (name == null || name.length() == 0) {
				continue;
			}

			List<String> values = items.get(i).getValues();
			String defaultValue = null;
			if (values != null && values.size() > 0) {
				defaultValue = values.get(0);
			}
			if (optionList == null) {
				props[i] = new GUIElementEdit(name, name, defaultValue, false);
			} else {
				List<String> optionalValues = optionList.getOptions();
				String[] listValues = null;
				// An option list with no options still gives a combo box, with null as its list of
				// values.
				if (optionalValues != null && optionalValues.size() > 0) {
					String[] temp = new String[1];
					listValues = optionalValues.toArray(temp);
				}

				props[i] = new GUIElementCombo(name, name, defaultValue, listValues, false);
			}
		}

		return new DMSProperty("Edit", props);
	}

	/**
	 * Returns the search result columns as a "Display" property, one child per field name and
	 * value, or null when the service defines none.
	 */
	public DMSProperty getSearchGui(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		List<Field> gui = proxy.getSearchGui(data);
		if (gui == null || gui.isEmpty()) {
			m_logger.warn("no Search GUI is defined by web service");
			return null;
		}

		DMSProperty[] guiFields = new DMSProperty[gui.size()];
		for (int i = 0; i < gui.size(); i++) {
			guiFields[i] = new DMSProperty(gui.get(i).getName(), gui.get(i).getValue());
		}

		return new DMSProperty("Display", guiFields);
	}

	/**
	 * Returns the browse columns wrapped as a "GUI" property with value "Browse" whose only child
	 * is the "Display" list, or null when the service defines none.
	 */
	public DMSProperty getBrowseGui(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		List<Field> gui = proxy.getBrowseGui(data);
		if (gui == null || gui.isEmpty()) {
			m_logger.warn("no Browse GUI is defined by web service");
			return null;
		}

		DMSProperty[] guiFields = new DMSProperty[gui.size()];
		for (int i = 0; i < gui.size(); i++) {
			guiFields[i] = new DMSProperty(gui.get(i).getName(), gui.get(i).getValue());
		}
		DMSProperty[] displayGui = { new DMSProperty("Display", guiFields) };
		// The "Display" child is what listItems looks up when this property is stored in the
		// session as "browseGUI".
		return new DMSProperty("GUI", "Browse", displayGui);
	}

	/**
	 * Returns the markup GUI as three slots built from the service's display options, labels and
	 * edit attributes, or null when the service defines no markup GUI.
	 */
	public DMSProperty[] getMarkupGui(DMSBackendSession beSession)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		MarkupGui gui = proxy.getMarkupGui(data);
		if (gui == null) {
			m_logger.info("No markup GUI is defined by web service");
			return null;
		}

		// Slot 0 holds the display options, slot 1 the display labels and slot 2 the edit fields;
		// any slot may be null.
		DMSProperty[] guiProps = new DMSProperty[3];
		guiProps[0] = buildMarkupGuiDisplayOption(gui.getDisplayOption());
		guiProps[1] = buildGuiDisplay(gui.getDisplayLabel());
		guiProps[2] = buildMarkupGuiEdit(gui.getEditAttribute());
		return guiProps;
	}

	/**
	 * Turns label fields into a "Display" property with one name and value child per field; null
	 * or empty input gives null.
	 */
	private DMSProperty buildGuiDisplay(List<Field> labels) {
		if (labels == null || labels.isEmpty()) {
			m_logger.info("no markup GUIDisplay is defined.");
			return null;
		}

		DMSProperty[] dispArr = new DMSProperty[labels.size()];
		for (int i = 0; i < labels.size(); i++) {
			dispArr[i] = new DMSProperty(labels.get(i).getName(), labels.get(i).getValue());
		}

		return new DMSProperty("Display", dispArr);
	}

	/**
	 * Copies the seven markup permission flags into a "DisplayOptions" property in a fixed order;
	 * a null option object gives null.
	 */
	private DMSProperty buildMarkupGuiDisplayOption(MarkupDisplayOption option) {
		if (option == null) {
			m_logger.info("no markup GUIDisplayOption is  defined.");
			return null;
		}

		DMSProperty[] dispOptArr = new DMSProperty[7];
		dispOptArr[0] = new DMSProperty("AllowDelete", Boolean.valueOf(option.isAllowDelete()));
		dispOptArr[1] = new DMSProperty("ShowPreviousVersions", Boolean.valueOf(option.isShowPreviousVersions()));
		dispOptArr[2] = new DMSProperty("AllowNew", Boolean.valueOf(option.isAllowNew()));
		dispOptArr[3] = new DMSProperty("AllowImport", Boolean.valueOf(option.isAllowImport()));
		dispOptArr[4] = new DMSProperty("AllowExport", Boolean.valueOf(option.isAllowExport()));
		dispOptArr[5] = new DMSProperty("AllowNewLayers", Boolean.valueOf(option.isAllowNewLayers()));
		dispOptArr[6] = new DMSProperty("AllowModifyLayers", Boolean.valueOf(option.isAllowModifyLayers()));

		return new DMSProperty("DisplayOptions", dispOptArr);
	}

	/**
	 * Builds the markup edit form: a name field and a markup type combo always come first,
	 * followed by the elements for the service's attributes. Null or empty input gives null.
	 */
	private DMSProperty buildMarkupGuiEdit(List<Attribute> attrs) {
		if (attrs == null || attrs.isEmpty()) {
			m_logger.info("no markup GUIEdit option is  defined.");
			return null;
		}

		Vector<Property> editArr = new Vector<Property>();
		// The markup type combo offers "normal", "master" and "consolidated", with "normal"
		// preselected.
		editArr.add(new GUIElementEdit("CSI_DocName", "Name", "", false));
		editArr.add(new GUIElementCombo("CSI_MarkupType", "Markup Type", "normal",
				new String[] {"normal", "master", "consolidated"}, false));
		// Elements come from buildEditGui, so an unnamed attribute adds a null child to the form.
		Property[] children = buildEditGui(attrs).getChildren();
		if (children != null && children.length > 0) {
			for (Property child : children) {
				editArr.add(child);
			}
		}

		Property[] temp = new Property[1];
		return new DMSProperty("Edit", editArr.toArray(temp));
	}

	/**
	 * Lists the markups of a document, asking the service for the columns of the markup display
	 * GUI, or returns null when there are none.
	 */
	public DMSProperty[] listMarkups(DMSBackendSession beSession, DocID docID)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		// The columns asked for are those of the markup display GUI stored in the session.
		List<Field> gui = buildFieldList((Property)beSession.getAttribute("MarkupDisplay"));
		List<MarkupList> items = proxy.listMarkup(buildWsDocID(docID), gui, data);
		if (items == null || items.isEmpty()) {
			return null;
		}

		// Slot 0 is left for the GUI description the caller puts there.
		DMSProperty[] markups = new DMSProperty[items.size() + 1];
		for (int i = 0; i < items.size(); i++) {
			List<Field> optional = items.get(i).getOptionField();
			// Each row has five fixed columns followed by the optional fields of that markup;
			// example: two optional fields give a row of seven, with the extras at 5 and 6.
			DMSProperty[] row = new DMSProperty[5 + optional.size()];
			buildDefaultResultForMarkup(items.get(i), gui, row);
			for (int j = 0; j < optional.size(); j++) {
				row[j + 5] = new DMSProperty(optional.get(j).getName(), optional.get(j).getValue());
			}
			markups[i + 1] = new DMSProperty("Markup", row);
		}
		return markups;
	}

	/**
	 * Fills the five fixed columns: DocID string, name, markup type, base revision as version, and
	 * read-only flag. The gui argument is not read here.
	 */
	private DMSProperty[] buildDefaultResultForMarkup(MarkupList item, List<Field> gui, DMSProperty[] row) {
		row[0] = new DMSProperty("CSI_DocID",buildDocID(item.getDocID()).DocID2String());
		row[1] = new DMSProperty("CSI_DocName", item.getName());
		row[2] = new DMSProperty("CSI_MarkupType", item.getMarkupType());
		row[3] = new DMSProperty("CSI_Version", item.getBaseRevision());
		row[4] = new DMSProperty("CSI_DocReadOnly", Boolean.valueOf(item.isReadOnly()));

		return row;
	}

	/**
	 * Returns "CSI_Renditions" with the supported rendition type names as values and, when asked
	 * for and available, the stream file DocID as its child; null when the service returns no
	 * rendition.
	 */
	public DMSProperty listRenditions(DMSBackendSessionImp beSession,
			DocID docID, boolean validateStreamFile) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);

		Rendition rendition = proxy.getRendition(buildWsDocID(docID), data);

		if(rendition != null){
			List<RendType> renditionList = rendition.getSupportedRenditions();
			String[] supportedList = null; 
			// An empty list of supported renditions leaves the values null instead of an empty
			// array.
			if (!renditionList.isEmpty()) {
				supportedList = new String[renditionList.size()];
				for (int i = 0; i < renditionList.size(); i++) {
					supportedList[i] = renditionList.get(i).value();
				}
			}
			DMSProperty[] streamFile = new DMSProperty[1];
			// Without validation or a stream file the single child slot stays null.
			if (validateStreamFile && rendition.getWsDocID() != null) {
				streamFile[0] = new DMSProperty("CSI_DocID",
						buildDocID(rendition.getWsDocID()).DocID2String());
				m_logger.debug("Rendition: " + buildDocID(rendition.getWsDocID()).DocID2String());
			}

			return new DMSProperty("CSI_Renditions", supportedList, streamFile);
		}
		return null;
	}

	/**
	 * Lists the document's revisions as "VERSION" entries holding DocID string, version and name,
	 * in the service's order, or null when there are none.
	 */
	public DMSProperty listVersions(DMSBackendSession beSession, DocID docID)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		List<RelatedDocument> revisions = proxy.getRevisions(buildWsDocID(docID), data);
		if (revisions.isEmpty()) {
			return null;
		}

		DMSProperty props[] = new DMSProperty[revisions.size()];
		for (int i = 0; i < revisions.size(); i++) {
			// A failure while building one revision is logged and leaves only that slot null; the
			// remaining revisions are still listed.
			try{
				DMSProperty[] aRevision = new DMSProperty[3];
				aRevision[0] = new DMSProperty("CSI_DocID",
						buildDocID(revisions.get(i).getDocID()).DocID2String());

				aRevision[1]= new DMSProperty("CSI_Version", revisions.get(i).getDocID().getVersion());


				aRevision[2]= new DMSProperty("CSI_DocName", revisions.get(i).getDocName());
				props[i] = new DMSProperty("VERSION", aRevision);
			}catch(Exception e){
				m_logger.error("Exceptioin occurs in listVersions(). ", e);
			}
		}

		return new DMSProperty("CSI_Versions", props);
	}

	/**
	 * Lists cross-referenced documents as "XREF" entries with DocID string and name; a failure on
	 * one entry leaves its slot null, and an empty list returns null.
	 */
	public DMSProperty listXRefs(DMSBackendSession beSession, DocID docID)
			throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = buildSessionData(beSession);
		List<RelatedDocument> xrefs = proxy.getXrefs(buildWsDocID(docID), data);
		if (xrefs.isEmpty()) {
			return null;
		}

		DMSProperty props[] = new DMSProperty[xrefs.size()];
		for (int i = 0; i < xrefs.size(); i++) {
			try{
				DMSProperty[] xref = new DMSProperty[2];
				xref[0] = new DMSProperty("CSI_DocID",buildDocID(xrefs.get(i).getDocID()).DocID2String());
				xref[1] = new DMSProperty("Name", xrefs.get(i).getDocName());
				props[i] = new DMSProperty("XREF", xref);
			}catch(Exception e){
				m_logger.error("Exceptioin occurs in listXRefs(). ", e);
			}
		}

		return new DMSProperty("CSI_XREFS", props);
	}

	/**
	 * Reads the whole uploaded chat into memory and saves it on the service for the collaboration
	 * data given, returning the new DocID or null when the service returns none.
	 */
	public DocID saveChat(DMSBackendSession beSession, String clbData,
			InputStream uploadedData) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[16384];
		// Reads in 16384-byte blocks until end of stream; the stream is left open for the caller.
		while ((nRead = uploadedData.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		buffer.flush();

		SessionData sData = buildSessionData(beSession);
		WsDocID doc = proxy.saveChat(buffer.toByteArray(), clbData, sData);
		if (doc != null) {
			m_logger.debug("saving doc: " + doc.getID());
			return buildDocID(doc);
		}

		return null;
	}

	/**
	 * Reads the whole markup into memory and saves it against baseID with the given name, type and
	 * attributes, returning the saved DocID or null.
	 */
	public DocID saveMarkup(DMSBackendSession beSession,
			InputStream uploadedData, DocID baseID, DocID saveID, String docName,
			String markupType, String offlineAuthor, List<Field> attrs)
					throws Exception {
		BluePrint proxy = getWSClient(beSession);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] buff = new byte[16384];
		while ((nRead = uploadedData.read(buff, 0, buff.length)) != -1) {
			buffer.write(buff, 0, nRead);
		}
		buffer.flush();

		SessionData data = buildSessionData(beSession);
		// The second document ID sent to the service is always null; saveID and offlineAuthor are
		// not passed on.
		WsDocID doc = proxy.saveMarkup(buffer.toByteArray(),
				buildWsDocID(baseID),
				null,
				docName, markupType,
				attrs,
				data);
		if (doc != null) {
			m_logger.debug("saving doc: " + doc.getID());
			return buildDocID(doc);
		}

		return null;
	}

	/**
	 * Reads the whole rendition into memory and saves it for baseID under renditionType, returning
	 * the new DocID or null.
	 */
	public DocID saveRendition(DMSBackendSession beSession,
			InputStream uploadedData, DocID baseID, String renditionType)
					throws Exception {
		BluePrint proxy = getWSClient(beSession);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] buff = new byte[16384];
		while ((nRead = uploadedData.read(buff, 0, buff.length)) != -1) {
			buffer.write(buff, 0, nRead);
		}
		buffer.flush();

		SessionData data = buildSessionData(beSession);
		WsDocID doc = proxy.saveRendition(buffer.toByteArray(),
				buildWsDocID(baseID), renditionType, data);
		if (doc != null) {
			m_logger.debug("saving doc: " + doc.getID());
			return buildDocID(doc);
		}

		return null;
	}

	/**
	 * Converts the properties into service attributes and sends them in one call. Returns false
	 * without calling the service when no property has a value to send.
	 */
	public boolean setProperties(DMSBackendSessionImp beSession, DocID docID,
			Property[] props) throws Exception {
		Vector<Attribute> attributes = new Vector<Attribute>();
		for (Property prop : props) {
			// Print status properties are only logged here in addition; they are still sent like
			// any other property.
			if ("CSI_DocumentPrinted".equalsIgnoreCase(prop.getName())) {
				m_logger.debug("Current document print status : " + prop.getValue());
			} else if ("CSI_PagePrinted".equalsIgnoreCase(prop.getName())) {
				m_logger.debug("Current page printed : " + prop.getValue());
			}

			Attribute attr = new Attribute();
			// A single-valued property with a null value is dropped rather than sent as empty.
			if (prop.isSingleValue()) {
				if (prop.getValue() != null) {
					List<String> values = attr.getValues();
					values.add(prop.getValue());
					attr.setName(prop.getName());
					attributes.add(attr);
				}
			} else {
				// A multi-valued property is sent only when it has at least one value, keeping all
				// values in order.
				List<String> values = attr.getValues();
				String[] propValues = prop.getValues();
				if (propValues != null && propValues.length > 0) {
					for (int i = 0; i < propValues.length; i++) {
						values.add(propValues[i]);
					}
					attr.setName(prop.getName());
					attributes.add(attr);
				}
			}
		}

		// The proxy and session data are fetched only when there is something to send.
		if (!attributes.isEmpty()) {
			SessionData data = buildSessionData(beSession);
			BluePrint proxy = getWSClient(beSession);
			return proxy.setAttributes(buildWsDocID(docID), attributes, data);
		}

		return false;
	}

	/**
	 * Asks the service for the current user's name; as in openFile, a failure to build session
	 * data is ignored and the request goes out with null data.
	 */
	public String getUserName(DMSBackendSession beSession) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		SessionData data = null;
		try{
			data = buildSessionData(beSession);
		} catch (Exception e){

		}
		return proxy.getUserName(data);
	}

	/**
	 * Reads the service configuration, caches it in the session, and returns its DMS GUI as the
	 * value of a "GUI" property.
	 */
	public DMSProperty getGUIDMS(DMSBackendSessionImp beSession) throws Exception {
		BluePrint proxy = getWSClient(beSession);
		DmsConfig config = proxy.getDmsConfig();
		setCommonAttr(beSession, config);

		return new DMSProperty("GUI", config.getDmsGui());
	}

	/**
	 * Converts a service document ID into an ISDKDocID, mapping the folder flag to the type
	 * "CSI_Folder" or "CSI_Document"; null gives null.
	 */
	protected DocID buildDocID(WsDocID docID) {
		if (docID == null) {
			return null;
		}

		return new ISDKDocID(docID.getID(), docID.getVersion(), docID.getAssetID(),
				docID.getWorkflowID(), docID.isFolder()?("CSI_Folder"):("CSI_Document"));
	}

	/**
	 * Converts a DocID into the service form; only the type "CSI_Folder", in any letter case, sets
	 * the folder flag, so every other type is sent as a document. null gives null.
	 */
	protected WsDocID buildWsDocID(DocID docID) {
		if (docID == null) {
			return null;
		}

		WsDocID wsDocID = new WsDocID();
		wsDocID.setID(docID.getID());
		wsDocID.setVersion(docID.getVersion());
		wsDocID.setAssetID(docID.getAssetID());
		wsDocID.setWorkflowID(docID.getWorkflowID());
		wsDocID.setFolder("CSI_Folder".equalsIgnoreCase(docID.getType()));

		return wsDocID;
	}

	/**
	 * Builds the per-request session data holding one "ticket" field taken from the connection
	 * info stored by connect. A session without that info makes the get call throw, which openFile
	 * and getUserName absorb.
	 */
	private SessionData buildSessionData(DMSBackendSession beSession) throws Exception {
		SessionData data = new SessionData();
		Field ticketField;

		Hashtable<String, Object> connectInfo = (Hashtable<String, Object>)beSession.getAttribute(CONNECTINFO);

		ticketField = new Field();
		ticketField.setName("ticket");
		// The ticket is read on every request, so a ticket added to connectInfo after connect is
		// picked up by later calls.
		ticketField.setValue((String)connectInfo.get("ticket"));
		data.getData().add(ticketField);

		return data;
	}

	/**
	 * Stores browse, search and redirect flags and the DMS GUI in the session, each as a
	 * DMSProperty under its own name.
	 */
	private void setCommonAttr(DMSBackendSession bs, DmsConfig config) {
		bs.setAttribute("CSI_AllowBrowse", 
				new DMSProperty("CSI_AllowBrowse", Boolean.valueOf(config.isBrowseEnabled())));
		bs.setAttribute("CSI_AllowSearch", 
				new DMSProperty("CSI_AllowSearch", Boolean.valueOf(config.isSearchEnabled())));
		bs.setAttribute("CSI_Redirected", 
				new DMSProperty("CSI_Redirected", Boolean.valueOf(config.isRedirect())));
		bs.setAttribute("DMS", 
				new DMSProperty("DMS", config.getDmsGui()));
	}

	/**
	 * Turns the children of prop into service fields by name and value. A null prop gives null,
	 * which callers pass on to mean no column list, while a prop without children gives an empty
	 * list.
	 */
	private Vector<Field> buildFieldList(Property prop) {
		if (prop == null) {
			return null;
		}

		Vector<Field> list = new Vector<Field>();
		Property[] children = prop.getChildren();
		if (children != null && children.length > 0) {
			for (Property child: children) {
				Field field = new Field();
				field.setName(child.getName());
				field.setValue(child.getValue());
				list.add(field);
			}
			return list;
		}
		return list;
	}

	/**
	 * Reads the keystore path and password of an SSL connector from a Jetty configuration XML
	 * file.
	 */
	public class ConnectorInfo {
		/**
		 * Created on the first Init call and reused by later calls on the same object.
		 */
		private DocumentBuilder m_builder = null;

		/**
		 * Filled by Init from the connector's "keystore" and "password" settings; read directly by
		 * PrepareSSLConnection.
		 */
		public String m_strKeyStore = null;
		public String m_strPassword = null;

		/////////////////////////////////////////////////
		// Init method - read and parse the XML
		/////////////////////////////////////////////////
		public boolean Init(InputStream fileInfo) {
			// Returns true only when a matching connector with both settings non-empty is found.
			// Any exception, including a parse failure, is printed to standard output and gives
			// false.
			boolean fRes = false;
			try {
				if (m_builder == null) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities or load external DTDs
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					m_builder = factory.newDocumentBuilder();
					if (m_builder == null) {
						return false;
					}
				}

				Document  document = m_builder.parse(fileInfo);
				if (document != null) {
					document.toString();

					// The searched structure is a Call element named "addConnector" containing
					// exactly one New element whose class is the Jetty SSL socket connector, with
					// at least two Set elements inside it.
					NodeList lst = document.getElementsByTagName("Call");
					int nNum = lst.getLength();
					for (int nNode = 0; nNode < nNum; nNode++) {
						Node nodeTmp = lst.item(nNode);
						if (nodeTmp != null) {
							Element elemCall = (Element) nodeTmp;
							if (elemCall != null) {
								String strName = elemCall.getAttribute("name");
								// Call elements with any other name are skipped.
								if (strName != null && strName.equals("addConnector")) {
									NodeList lst2 = elemCall.getElementsByTagName("New");
									// A Call with zero or several New elements is skipped.
									if (lst2 != null && lst2.getLength() == 1) {
										Node nodeTmp2 = lst2.item(0);
										if (nodeTmp2 != null) {
											Element elemNew = (Element) nodeTmp2;
											if (elemNew != null) {
												String strClass = elemNew.getAttribute("class");
												// Looking for
												// <New class="org.mortbay.jetty.security.SslSocketConnector">
												if (strClass != null && strClass.equals("org.mortbay.jetty.security.SslSocketConnector")) {
													NodeList lst3 = elemNew.getElementsByTagName("Set");
													// Each Set is checked by its name attribute; a later
													// "keystore" or "password" Set overwrites an earlier
													// one.
													if (lst3 != null && (lst3.getLength() >= 2)) {
														int nn = lst3.getLength();
														for (int nSet = 0; nSet < lst3.getLength(); nSet++) {
															Element elTmp = (Element) lst3.item(nSet);
															if (elTmp != null) {
																String strNameTmp = elTmp.getAttribute("name");
																if (strNameTmp != null && !strNameTmp.isEmpty()) {
																	if (strNameTmp.equals("keystore")) {
																		// Looking for
																		// <Set name="keystore">path to keystore</Set>
																		m_strKeyStore = getTextValue(elTmp);
																	}
																	if (strNameTmp.equals("password")) {
																		m_strPassword = getTextValue(elTmp);
																	}
																}
															}
														}
														// The result is decided by the first connector that
														// passes all checks; the break stops the search
														// there, even when that connector lacks a setting.
														if ((m_strKeyStore.isEmpty()) || (m_strPassword.isEmpty())) {
															fRes = false;
														} else {
															fRes = true;
														}
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch(Exception ex) {
				// Errors are written to standard output rather than the logger, and the result
				// stays false.
				System.out.println("ConnectorInfo.Init Exception" + ex.toString());
			}
			return fRes;
		}
		/////////////////////////////////////////////////
		// Extracting string from node (tag)
		/////////////////////////////////////////////////
		private String getTextValue(Element elem) {
			// Returns the value of the element's first child node, which for a text-only element
			// is its text; an element without children gives an empty string, and a first child
			// that is an element gives null, as DOM defines.
			String strValue = "";
			Node nodeValue = elem.getFirstChild();
			if (nodeValue != null) {
				strValue = nodeValue.getNodeValue();
			}
			return strValue;
		}

		/**
		 * A SAX error handler that records the last error or fatal error and whether one occurred;
		 * warnings are only printed.
		 */
		private class Validator extends DefaultHandler {
			public boolean validationError = false;
			public SAXParseException saxParseException = null;

			/**
			 * Records the error instead of throwing, so parsing may continue and the caller can
			 * check validationError afterwards.
			 */
			@Override
			public void error(SAXParseException exception)
					throws SAXException {
				validationError = true;
				saxParseException = exception;
				System.out.println("Validator Error");
			}

			@Override
			public void fatalError(SAXParseException exception)
					throws SAXException {
				validationError = true;
				saxParseException = exception;
				System.out.println("Validator fatalError");
			}

			@Override
			public void warning(SAXParseException exception)
					throws SAXException {
				System.out.println("Validator Warning");
			}
		}
	}
}
