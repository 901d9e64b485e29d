package com.melsanor.vuelink.wsclient.backend;

import com.melsanor.vuelink.wsclient.artifact.BluePrint;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base SOAP handler. It keeps the proxy and the connect information, and
 * subclasses add authentication to the proxy request or to the SOAP message.
 * 
 * 
 */
public class WSHandler implements SOAPHandler<SOAPMessageContext>
{
	private static final Logger m_logger = LogManager.getLogger(WSHandler.class);

	protected static final String WSSE_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	protected static final  String WSU_NAMESPACE  = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	protected static final String UTP_PASSWRODTEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

	protected BluePrint proxy;
	/**
	 * Shared by reference with the caller; handlers read "username", "password", "cookie" and
	 * "Client" from it.
	 */
	protected Hashtable<String, Object> connectInfo; // a list of connect
														// information.

	/**
	 * list of anonymous session IDs
	 */
	public static ArrayList<String> m_anonymousSessions;
	/**
	 * backend session objects keyed by session ID
	 */
	public static Hashtable<String, DMSBackendSessionImp> m_Sessions = new Hashtable<String, DMSBackendSessionImp>();
	/**
	 * m_SessionsTickets store a set of session ticket . each session should
	 * only have one ticket
	 */
	public static Hashtable<String, String> m_SessionsTickets = new Hashtable<String, String>();

	public void setProxy(final BluePrint proxy)
	{
		this.proxy = proxy;
	}

	public void setConnectInfo(final Hashtable<String, Object> connectInfo)
	{
		this.connectInfo = connectInfo;
	}

	/**
	 * In this method, subclasses can add http authentication and so on to the
	 * proxy request. Does nothing here.
	 * 
	 */
	public void handleProxyRequest()
	{

	}

	/**
	 * judge if this session is in the anonymous session list
	 * 
	 * @return always true
	 */
	public static boolean IsAnonymousSession(final String strSession)
	{
		return true;
	}

	/**
	 * add a anonymous session. Currently does nothing.
	 * 
	 * @param strSession
	 *            anonymous session ID
	 */
	public static void AddAnonymousSession(final String strSession)
	{

	}

	/**
	 * set ticket for session.
	 * 
	 * @param strSession
	 *            string of the session id
	 * @param strTicket
	 *            string of the Ticket for this session
	 */
	public static void AddTicketForSession(final String strSession, String strTicket)
	{
		// Recreates the table if it was set to null, since the field is public and mutable.
		if (m_SessionsTickets == null)
		{
			m_SessionsTickets = new Hashtable<String, String>();
		}
		final String strTicketTmp = m_SessionsTickets.get(strSession);
		// Replaces the ticket only when absent or different, keeping one ticket per session.
		if (strTicketTmp == null || !strTicketTmp.equals(strTicket))
		{
			m_SessionsTickets.put(strSession, strTicket);
		}
	}

	@Override
	public Set<QName> getHeaders()
	{
		m_logger.debug("WSHandler: getHeader..");
		final Set<QName> qnames = new HashSet<QName>();
		// An empty set means this handler claims no mustUnderstand headers.
		return qnames;
	}

	@Override
	public void close(final MessageContext messageContext)
	{
		m_logger.debug("WSHandler close() called");
	}

	@Override
	public boolean handleFault(final SOAPMessageContext messageContext)
	{
		m_logger.debug("WSHandler handleFault() called");
		return true;
	}

	@Override
	public boolean handleMessage(final SOAPMessageContext messageContext)
	{
		m_logger.debug("WSHandler handleMessage() called");

		final Boolean outboundProperty = (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		messageContext.getMessage();

		// Unboxing throws NullPointerException when the outbound property is missing.
		if (outboundProperty)
		{
			m_logger.debug("\n (default protocol handler) Outbound message:");

		}
		else
		{
			m_logger.debug("\n (default protocol handler) Inbound message:");
		}

		if (m_logger.isDebugEnabled())
		{
			try
			{
				System.out.println("");
			}
			catch (final Exception e)
			{
				m_logger.warn("Exception in soap handler: ", e);
			}
		}

		return true;
	}
}
