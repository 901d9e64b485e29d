/*
 * Acts as a JAX-WS SOAP handler that adds a wsse:Security UsernameToken to outbound messages. It
 * builds the token from the username, password, cookie and Client entries of the connect
 * information inherited from WSHandler. Inbound messages return at once and are left unchanged.
 * Errors while building the header are logged, and the message still goes on through the chain.
 */
package com.melsanor.vuelink.wsclient.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This SOAP handler extends the WSHandler class. For outbound messages it adds
 * a WS-Security UsernameToken to the SOAP header, carrying the user name,
 * password, cookie and client taken from the connect information.
 * 
 * 
 */
public class UserNameTokenHandler extends WSHandler
{

	private static final Logger m_logger = LogManager.getLogger(UserNameTokenHandler.class);

	@Override
	public boolean handleMessage(final SOAPMessageContext messageContext)
	{
		m_logger.debug("UserNameTokenHandler handleMessage() called");

		final Boolean outboundProperty = (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
		// An inbound message has this property set to false, so it returns here without any header
		// work.
		final Boolean fSkip = !outboundProperty;

		if (fSkip)
		{
			return true;// do nothing for non-outbound request
		}

		final SOAPMessage tmpmessage = messageContext.getMessage();
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Serialization errors are only printed to standard error and do not stop the handler.
		try {
			  tmpmessage.writeTo(bos);
			} catch (SOAPException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		final String sanitizedxml = new String(bos.toByteArray());
		if (outboundProperty)
		{
			m_logger.debug("\n (client protocol handler) Outbound message:");

			try
			{
				{
					final String user = (String) connectInfo.get("username");
					// With no username, no Security header is added, even if a password is set.
					if (user != null)
					{
						m_logger.debug("\n have user name");
						final SOAPEnvelope envelope = messageContext.getMessage().getSOAPPart().getEnvelope();
						SOAPHeader header = envelope.getHeader();
						// getHeader returns null when the envelope has no header, so one is
						// created to hold the Security element.
						if (header == null) {
							header = envelope.addHeader();
						}
						final String WSSEPreFix ="wsse";

						// The wsse prefix is bound to the WSSE namespace here, so the children
						// that give only the prefix resolve to the same namespace through this
						// parent.
						final SOAPElement security = header.addChildElement("Security", WSSEPreFix, WSHandler.WSSE_NAMESPACE);
						final SOAPElement usernameToken = security.addChildElement("UsernameToken", WSSEPreFix);
						usernameToken.addAttribute(new QName("xmlns:wsu"), WSHandler.WSU_NAMESPACE);
						final SOAPElement username = usernameToken.addChildElement("Username", WSSEPreFix);
						username.addTextNode(user);
						final String pass = (String) connectInfo.get("password");
						// A null password leaves out the Password element.
						if (pass != null)
						{
							final SOAPElement password = usernameToken.addChildElement("Password", WSSEPreFix);
							password.addTextNode(pass);
						}
						m_logger.debug("\n add all atributes (pass & username)");
						
						final String cookie = (String) connectInfo.get("cookie");
						if (cookie != null)
						{
							// Cookie and Client are added without a prefix, so they fall outside
							// the wsse namespace. The lookup key "Client" is case-sensitive,
							// unlike the lower-case keys above.
							final SOAPElement cookieElement = usernameToken.addChildElement("Cookie");
							cookieElement.addTextNode(cookie);
						}
						
						final String client = (String) connectInfo.get("Client");
						if (client != null)
						{
							final  SOAPElement element2 = usernameToken.addChildElement("Client");
							element2.addTextNode(client);
						}
					}
	
				}
					
			}
			catch (final Exception e)
			{
				// Any failure while building the header is logged, and the message may carry a
				// partly built token.
				m_logger.error("Failed to add username token profile security", e);
			}

		}
		else
		{
			m_logger.debug("\n (client protocol handler) Inbound message:");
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
		// Returning true lets the rest of the handler chain process the message.
		return true;
	}
	
	
}
