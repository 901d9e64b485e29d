// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.defs;

import java.io.Serializable;

/**
 * A document of the DMS as the plug-in names it: id, version, asset id, workflow id and type. The
 * plug-in decides how the five parts are written into the one string Vue keeps as CSI_DocID.
 */
public abstract class DocID implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String m_id;
	protected String m_version;
	protected String m_assetID;
	protected String m_workflowID;
	protected String m_type;

	protected DocID() {
	}

	protected DocID(String id, String version, String assetID, String workflowID, String type) {
		m_id = id;
		m_version = version;
		m_assetID = assetID;
		m_workflowID = workflowID;
		m_type = type;
	}

	public String getID() {
		return m_id;
	}

	public String getVersion() {
		return m_version;
	}

	public String getAssetID() {
		return m_assetID;
	}

	public String getWorkflowID() {
		return m_workflowID;
	}

	public String getType() {
		return m_type;
	}

	/**
	 * @return the string Vue keeps as CSI_DocID
	 */
	public abstract String DocID2String();

	/**
	 * @param docid a string made by DocID2String
	 * @return the document it names
	 */
	public abstract DocID String2DocID(String docid);
}
