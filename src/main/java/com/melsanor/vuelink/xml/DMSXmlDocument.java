package com.melsanor.vuelink.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the CSIDATA documents: the DOM document and the helpers that read and write its parts.
 * A subclass creates them.
 */
public abstract class DMSXmlDocument {

	/**
	 * All of these stay null until a subclass sets them.
	 */
	protected Document m_xmlDoc = null;
	protected DMSXmlAction m_dmsAction = null;
	protected DMSXmlElementsAttributes m_dmsXmlElmtsAttrs = null;
	protected DMSXmlProperties m_dmsXmlProperties = null;
	protected DMSXmlErrors m_dmsXmlErrors = null;

	/**
	 * @return the CSIDATA element, or null before it is added
	 */
	public Element getRoot() {
		// Null both before a document exists and before its root element is added.
		return (m_xmlDoc == null) ? null : m_xmlDoc.getDocumentElement();
	}

	public Document getXMLDoc() {
		return m_xmlDoc;
	}
}
