// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.session;

import java.util.Hashtable;

/**
 * The session of one Vue client with the connector; it holds what the plug-in keeps between
 * requests, such as its backend session.
 */
public class DMSSession {

	private final String m_id;

	private final Hashtable<String, Object> m_attributes = new Hashtable<String, Object>();

	public DMSSession(String id) {
		m_id = id;
	}

	public String getID() {
		return m_id;
	}

	public Object getAttribute(String name) {
		return m_attributes.get(name);
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(String name, Object value) {
		if (value == null) {
			m_attributes.remove(name);
		} else {
			m_attributes.put(name, value);
		}
	}
}
