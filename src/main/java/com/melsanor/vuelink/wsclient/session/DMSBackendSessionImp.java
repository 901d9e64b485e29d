/*
 * Keeps named attributes for one backend session in a Hashtable the creator supplies, and property
 * actions use them as a per-session cache. The ID defaults to the creation time in milliseconds
 * and can be replaced through setID.
 */
package com.melsanor.vuelink.wsclient.session;

import com.melsanor.vuelink.session.DMSBackendSession;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DMSBackendSessionImp implements DMSBackendSession 
{
	private Hashtable <String, Object> data;
	private String m_id = null;
	private final static Logger m_logger = LogManager.getLogger(DMSBackendSessionImp.class);

	public DMSBackendSessionImp(Hashtable <String, Object> attributes) 
	{
		m_logger.info("Create BackendSession... ");
	    // Two sessions created within the same millisecond receive the same default ID.
	    m_id = "" + System.currentTimeMillis();
	    // The table is kept by reference, so the creator and this session see each other's
	    // changes.
	    data = attributes;
	}

	@Override
	public Object getAttribute(String name) 
	{
		m_logger.debug("Get Attribute " + name + " from BackendSession... ");
		// Hashtable throws on a null key, so a null name throws here.
		return data.get(name);
	}

	@Override
	public String getID() 
	{
		return m_id;
	}
	public void setID(String strSessionID) 
	{
		m_id = strSessionID;
	}
	
	public HttpServletRequest getServletRequest() {
		return null;
	}

	public void removeAttribute(String name){
		m_logger.debug("Remove Attribute " + name + " from BackendSession... ");
		data.remove(name);
	}
	@Override
	public void setAttribute(String name, Object value) {
		// Hashtable rejects nulls, so null names or values are ignored. Passing null therefore
		// never clears an entry; removeAttribute does that.
		if (name != null && value != null) {
			m_logger.debug("Set Attribute " + name + " to BackendSession... ");
			data.put(name, value);
		}
	} 		
}
