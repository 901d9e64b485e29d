// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.query;

import com.melsanor.core.Property;

import java.util.Hashtable;

/**
 * One CSIDATA request of Vue as the connector read it: the action, the document, the URL Vue
 * opened, the properties of the request and the DMS arguments configured for the DMS. Actions can
 * keep data on it for the rest of the request.
 */
public class DMSQuery {

	private final String m_actionName;
	private final String m_docID;
	private final String m_originalURL;
	private final String m_clbSessionData;
	private final Property m_authorization;
	private final Property[] m_properties;
	private final Property[] m_dmsArgsProperties;
	private final Hashtable<String, Object> m_queryData = new Hashtable<String, Object>();

	/**
	 * @param actionName the action (Open, Download, GetProperties, SetProperties, Save, Delete)
	 * @param docID the CSI_DocID of the request, or null
	 * @param originalURL the OriginalURL of the request, or null
	 * @param clbSessionData the CSI_ClbSessionData of the request, or null
	 * @param authorization the Authorization block, or null
	 * @param properties the properties of the request (those asked for by GetProperties)
	 * @param dmsArgsProperties the DMS arguments
	 */
	public DMSQuery(String actionName, String docID, String originalURL, String clbSessionData,
			Property authorization, Property[] properties, Property[] dmsArgsProperties) {
		m_actionName = actionName;
		m_docID = docID;
		m_originalURL = originalURL;
		m_clbSessionData = clbSessionData;
		m_authorization = authorization;
		m_properties = properties;
		m_dmsArgsProperties = dmsArgsProperties;
	}

	public String getActionName() {
		return m_actionName;
	}

	public String getDocID() {
		return m_docID;
	}

	public String getOriginalURL() {
		return m_originalURL;
	}

	public String getClbSessionData() {
		return m_clbSessionData;
	}

	public Property getAuthorization() {
		return m_authorization;
	}

	public Property[] getProperties() {
		return m_properties;
	}

	public Property[] getDMSArgsProperties() {
		return m_dmsArgsProperties;
	}

	public Object getQueryData(String key) {
		return m_queryData.get(key);
	}

	public void setQueryData(String key, Object value) {
		m_queryData.put(key, value);
	}
}
