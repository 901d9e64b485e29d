/*
 * Copies the username and password from the connect information into the JAX-WS request context of
 * the proxy, so that calls through it send HTTP basic credentials, and turns on session
 * maintenance. It acts only when both values are set, and needs setProxy and setConnectInfo to
 * have been called first.
 */
package com.melsanor.vuelink.wsclient.backend;

import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPBasicHandler extends WSHandler
{

	private static final Logger m_logger = LogManager.getLogger(HTTPBasicHandler.class);

	public HTTPBasicHandler()
	{
	}

	@Override
	public void handleProxyRequest()
	{
		m_logger.debug("HTTPBasicHandler , handleProxyRequest called");
		if ((connectInfo.get("username") == null) || (connectInfo.get("password") == null))
		{
			return;
		}
		Map<String, Object> request = ((BindingProvider) proxy).getRequestContext();
		// For HTTP mode
		if (connectInfo.get("username") != null)
		{
			request.put(BindingProvider.USERNAME_PROPERTY, (String) connectInfo.get("username"));
		}
		if (connectInfo.get("password") != null)
		{
			request.put(BindingProvider.PASSWORD_PROPERTY, (String) connectInfo.get("password"));
		}
		// Session maintenance makes the proxy keep the HTTP session cookie across its calls.
		request.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
	}
}
