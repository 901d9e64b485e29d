package com.melsanor.vuelink.wsclient;

/**
 * Where the DMS web service is. The backend sets it from the BLUE_PRINT_WS argument of each
 * connect; it is shared by all sessions.
 */
public class DMS {

	/** The WSDL address of the service; the default is the one BluePrint_Service names. */
	public static String WSDL = "http://localhost:9090/FakeWS4ISDK/BluePrint?wsdl";
}
